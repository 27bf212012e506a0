package com.mivalio.util;

public class Prop {
}
