package com.mivalio.view;

public class l {
}
