package com.mivalio.api;

public class CurrentsAnalysis_Prop {
}
