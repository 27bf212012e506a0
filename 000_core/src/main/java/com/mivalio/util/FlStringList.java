package com.mivalio.util;

public class FlStringList {
}
