package com.mivalio.api;

public class ConductiveMediaDC_Spec {
}
