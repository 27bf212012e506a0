package com.mivalio.commands;

public class SaveCommand {
}
