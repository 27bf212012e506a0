package com.mivalio.mems;

public class PhaseField_InitTab {
}
