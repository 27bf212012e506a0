package com.mivalio.mems;

public class GeneralLaminarFlow_EoSv {
}
