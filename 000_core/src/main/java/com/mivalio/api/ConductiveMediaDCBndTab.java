package com.mivalio.api;

public class ConductiveMediaDCBndTab {
}
