package com.mivalio.util;

public class UpdateModelUtil {
}
