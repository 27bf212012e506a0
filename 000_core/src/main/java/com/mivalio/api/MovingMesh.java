package com.mivalio.api;

public class MovingMesh {
}
