package com.mivalio.util;

public class FlVersion {
}
