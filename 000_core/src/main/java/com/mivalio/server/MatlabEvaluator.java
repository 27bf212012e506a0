package com.mivalio.server;

public class MatlabEvaluator {
}
