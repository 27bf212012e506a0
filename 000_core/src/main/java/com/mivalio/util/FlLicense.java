package com.mivalio.util;

public class FlLicense {
}
