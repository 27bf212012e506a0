package com.mivalio.util;

public class FlStringUtil {
}
