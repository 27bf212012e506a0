package com.mivalio.util;

import java.io.Serializable;

/** Marks the program's classes that are written to model files by Java serialisation. */
public interface FlSerializable extends Serializable {
}
