package com.mivalio.api;

public class ConstitutiveRelationElectric {
}
