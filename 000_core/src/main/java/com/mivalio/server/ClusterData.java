package com.mivalio.server;

public class ClusterData {
}
