package com.mivalio.util;

import java.io.File;
import java.io.Serializable;

/**
 * A version of the program: its release name ("3.5"), its maintenance number (major, 0 for 3.5,
 * 1 for 3.5a …) and its build number. Stored in model files and used by the importers to update
 * models of older versions.
 */
public class FlVersion implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final FlVersion CURRENT = new FlVersion("3.5", 0, 603);

    private final String name;
    private final int major;
    private final int build;

    public FlVersion(String name, int major, int build) {
        this.name = name;
        this.major = major;
        this.build = build;
    }

    /** The version of the running program. */
    public static FlVersion currentVersion() {
        return CURRENT;
    }

    /** The tag of the running version in names of settings and environments, e.g. "Mivalio35". */
    public static String getCurrentVersionTag() {
        return "Mivalio" + CURRENT.name.replace(".", "");
    }

    /**
     * True when the program runs from an installation, i.e. its root holds the version file
     * that installations carry (<code>uninstall/fl.ver</code>); false in a development tree.
     */
    public static boolean isVersion() {
        return new File(new File(FlUtil.getFLRoot(), "uninstall"), "fl.ver").isFile();
    }

    public String name() {
        return name;
    }

    public int major() {
        return major;
    }

    public int build() {
        return build;
    }

    /** True for a version later than the running one (its files can't be read). */
    public boolean laterVersion() {
        int c = Double.compare(number(), CURRENT.number());
        if (c == 0)
            c = major != CURRENT.major ? Integer.compare(major, CURRENT.major) : Integer.compare(build, CURRENT.build);
        return c > 0;
    }

    /** The release as a number, 3.2 for "3.2". */
    private double number() {
        return Double.parseDouble(name);
    }

    private boolean is(double release) {
        return number() == release;
    }

    public boolean isMivalio23() {
        return is(2.3);
    }

    public boolean isMivalio30() {
        return is(3.0);
    }

    public boolean isMivalio31() {
        return is(3.1);
    }

    public boolean isMivalio32() {
        return is(3.2);
    }

    public boolean isMivalio33() {
        return is(3.3);
    }

    public boolean isMivalio34() {
        return is(3.4);
    }

    public boolean isMivalio35() {
        return is(3.5);
    }

    public boolean isMivalio31Orolder() {
        return number() <= 3.1;
    }

    public boolean isMivalio32OrOlder() {
        return number() <= 3.2;
    }

    public boolean isMivalio33OrOlder() {
        return number() <= 3.3;
    }

    public boolean isMivalio34OrOlder() {
        return number() <= 3.4;
    }
}
