package com.mivalio.util;

public class EvalConst {
}
