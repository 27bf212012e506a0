package com.mivalio.xfiles;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The recording of a GUI session as a script of dialog actions (for replaying it as a test):
 * each action and each solution time is appended to the file named by the setting
 * "fl.xrecord". Without that setting nothing is recorded.
 */
public class XUtil {
    /** Appends a line of the script. */
    public static synchronized void record(String line) {
        String file = System.getProperty("fl.xrecord");
        if (file == null)
            return;
        try (PrintWriter w = new PrintWriter(new FileWriter(file, true))) {
            w.println(line);
        } catch (IOException e) {
            System.err.println("Cannot record to " + file + ": " + e.getMessage());
        }
    }

    /** Records the time a solution took, as a comment of the script. */
    public static void docSolutionTime(double seconds) {
        record("% Solution time: " + seconds + " s");
    }
}
