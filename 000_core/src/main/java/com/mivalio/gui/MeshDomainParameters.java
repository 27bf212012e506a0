package com.mivalio.gui;

public class MeshDomainParameters {
}
