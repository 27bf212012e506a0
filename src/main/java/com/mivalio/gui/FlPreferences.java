package com.mivalio.gui;

import java.util.HashMap;
import java.util.Map;

/**
 * A store of named settings with their defaults: the user preferences, a model's registry and
 * the program-wide registry are each one. A key that was never set gives its default, an unknown
 * key gives "" or false.
 */
public class FlPreferences {
    private final Map<String, String> defaults = new HashMap<String, String>();
    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Default values as key/value pairs, e.g. {"mesh.geomdetail", "normal"}.
     */
    public FlPreferences(String[][] defaults) {
        for (String[] kv : defaults)
            this.defaults.put(kv[0], kv[1]);
    }

    /** Whether the key has a value or a default. */
    public boolean contains(String key) {
        return values.containsKey(key) || defaults.containsKey(key);
    }

    public String getString(String key) {
        String value = values.get(key);
        if (value == null)
            value = defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return value.equals("true") || value.equals("on");
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, Boolean.toString(value));
    }

    /** Same as putBoolean. */
    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }
}
