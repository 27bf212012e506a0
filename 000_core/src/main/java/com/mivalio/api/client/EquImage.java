package com.mivalio.api.client;

public class EquImage {
}
