package com.mivalio.em;

public class FarField {
}
