package com.mivalio.em;

public interface RfParameters {
}
