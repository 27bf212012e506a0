package com.mivalio.em;

public class PortInfo {
}
