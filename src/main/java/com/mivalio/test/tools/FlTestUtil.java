package com.mivalio.test.tools;

/**
 * Test settings of the running server.
 */
public class FlTestUtil {
    /** Name of the variation the tests run in (e.g. a solver or platform setup), or null. */
    private static String serverVariation;

    public static void setServerVariation(String variation) {
        serverVariation = variation;
    }

    public static String getServerVariation() {
        return serverVariation;
    }
}
