package com.mivalio.api;

public class ConductiveMediaDCEdgTab {
}
