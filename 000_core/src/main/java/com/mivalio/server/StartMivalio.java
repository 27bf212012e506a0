package com.mivalio.server;

public class StartMivalio {
}
