package com.mivalio.api;

public class ConductiveMediaDCEquTab {
}
