package com.mivalio.view;

public class i {
}
