package com.mivalio.reaction;

public class RelData {
}
