package com.mivalio.api;

public class ConductiveMediaDCPntTab {
}
