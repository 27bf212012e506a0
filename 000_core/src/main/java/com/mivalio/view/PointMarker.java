package com.mivalio.view;

public class PointMarker {
}
