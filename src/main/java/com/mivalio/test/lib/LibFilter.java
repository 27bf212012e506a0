package com.mivalio.test.lib;

import com.mivalio.test.tools.FlTestUtil;
import com.mivalio.test.tools.SkippedTestInfo;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The list of tests to skip on this server. It is read from the file named by the system property
 * "mivalio.skiplist", one test a line: the test name, then the reason. A name written
 * "variation:test" applies only while the server runs that variation
 * (FlTestUtil.setServerVariation). Empty lines and lines starting with '#' are ignored.
 */
public class LibFilter {

    /** Names of the tests to skip in the current variation; empty without a list. */
    public static String[] getSkipList(boolean warnIfNoList) throws FlException {
        String[][] entries = readEntries(warnIfNoList);
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++)
            names[i] = entries[i][0];
        return names;
    }

    /** The skip entry of the test, or null when the test runs. */
    public static SkippedTestInfo getSkipInfo(String test) throws FlException {
        String[][] entries = readEntries(false);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0].equals(test))
                return new SkippedTestInfo(test, entries[i][1]);
        }
        return null;
    }

    /** Entries {name, reason} that apply to the current variation. */
    private static String[][] readEntries(boolean warnIfNoList) throws FlException {
        String path = System.getProperty("mivalio.skiplist");
        if (path == null || !new File(path).isFile()) {
            if (warnIfNoList)
                FlLogger.println("No test skip list" + (path == null ? "" : " at " + path) + ".");
            return new String[0][];
        }
        String variation = FlTestUtil.getServerVariation();
        ArrayList list = new ArrayList();
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#"))
                        continue;
                    int sp = line.indexOf(' ');
                    String name = sp < 0 ? line : line.substring(0, sp);
                    String reason = sp < 0 ? "" : line.substring(sp + 1).trim();
                    int colon = name.indexOf(':');
                    if (colon >= 0) {
                        if (!name.substring(0, colon).equals(variation))
                            continue;
                        name = name.substring(colon + 1);
                    }
                    list.add(new String[] {name, reason});
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            FlException ex = new FlException("Failed_to_read_file.", e);
            ex.addParameterPair("File_name", path);
            throw ex;
        }
        return (String[][]) list.toArray(new String[list.size()][]);
    }
}
