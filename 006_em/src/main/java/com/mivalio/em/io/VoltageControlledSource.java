package com.mivalio.em.io;

public class VoltageControlledSource {
}
