package com.mivalio.api.server;

public class VarDataAssignOrZero {
}
