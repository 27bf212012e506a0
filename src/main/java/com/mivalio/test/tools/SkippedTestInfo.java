package com.mivalio.test.tools;

import java.io.Serializable;

/**
 * A test that the skip list leaves out, with the reason given there. Sent from the server to the
 * client.
 */
public class SkippedTestInfo implements Serializable {
    private final String test;
    private final String reason;

    public SkippedTestInfo(String test, String reason) {
        this.test = test;
        this.reason = reason;
    }

    public String toString() {
        return test + ": " + reason;
    }
}
