package com.mivalio.view;

public class aa {
}
