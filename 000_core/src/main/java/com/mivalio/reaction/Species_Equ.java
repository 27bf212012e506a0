package com.mivalio.reaction;

public class Species_Equ {
}
