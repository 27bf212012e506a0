package com.mivalio.mems;

public class LevelSetUtil {
}
