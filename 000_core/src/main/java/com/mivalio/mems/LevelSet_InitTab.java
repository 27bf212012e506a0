package com.mivalio.mems;

public class LevelSet_InitTab {
}
