package com.mivalio.mesh;

public class a {
}
