package com.mivalio.simulation.blocks;

public class Equation {
}
