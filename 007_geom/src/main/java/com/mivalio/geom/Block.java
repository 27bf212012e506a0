package com.mivalio.geom;

public class Block {
}
