package com.mivalio.api;

public class WeakConstrProp {
}
