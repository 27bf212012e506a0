package com.mivalio.mems;

public class PhaseFieldUtil {
}
