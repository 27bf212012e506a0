package com.mivalio.view;

public class u {
}
