package com.mivalio.view;

public class c {
}
