package com.mivalio.api;

public class NoDescription_EquDescr {
}
