package com.mivalio.chem;

public class ReactingFlowCoupling {
}
