package com.mivalio.api;

public class ConstitutiveRelation {
}
