package com.mivalio.em;

public class WeakConstrElem {
}
