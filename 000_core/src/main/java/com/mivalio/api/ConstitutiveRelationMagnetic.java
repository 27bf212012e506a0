package com.mivalio.api;

public class ConstitutiveRelationMagnetic {
}
