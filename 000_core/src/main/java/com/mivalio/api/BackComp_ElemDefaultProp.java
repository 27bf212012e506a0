package com.mivalio.api;

public class BackComp_ElemDefaultProp {
}
