package com.mivalio.heat;

public class GeneralHeat {
}
