package com.mivalio.util.xml;

public class MivalioXMLWriter {
}
