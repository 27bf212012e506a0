package com.mivalio.em;

public class PortExcitation {
}
