package com.mivalio.view;

public class aj {
}
