package com.mivalio.commands;

public interface a {
}
