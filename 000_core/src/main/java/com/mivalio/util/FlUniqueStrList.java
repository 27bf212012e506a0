package com.mivalio.util;

public class FlUniqueStrList {
}
