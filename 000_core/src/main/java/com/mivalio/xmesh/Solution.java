package com.mivalio.xmesh;

public class Solution {
}
