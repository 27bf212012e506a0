package com.mivalio.api;

public class ImpedanceBndTab {
}
