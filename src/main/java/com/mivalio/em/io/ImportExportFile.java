package com.mivalio.em.io;

import com.mivalio.api.client.FlProperties;
import com.mivalio.controls.FlLocale;
import com.mivalio.gui.Gui;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlStringUtil;

/**
 * Base class for importing or exporting a file.
 */
public abstract class ImportExportFile {

    /** Property container */
    private FlProperties props = new FlProperties();

    /**
     * Returns the value of property <code>name</code>.
     */
    public String getProp(String name) {
        // The name is used as given here and in hasProp, so it must be lowercase to match stored
        // properties.
        return this.props.getString(name);
    }

    /**
     * Sets the value of property <code>name</code> to <code>val</code>.
     * It is tested that <code>val</code> is a valid value of property <code>name</code>.
     */
    public void setProp(String name, String val) throws FlException {
        setProp(name, val, false);
    }

    /**
     * Set the value of property <code>name</code> to <code>val</code>.
     * If <code>force</code> is <code>false</code>, it is tested that <code>val</code> is a valid
     * value of property <code>name</code>.
     */
    public void setProp(String name, String val, boolean force) throws FlException {
        // All tags are automatically converted to lower case.
        FlException e;
        // Matching is case-insensitive for the name and, unless force is set, for the value
        // against the valid strings.
        name = name.toLowerCase();

        if (this.props.getData(name) != null) {
            if (force || FlStringUtil.constainsIgnoreCase(this.props.validStrings(name), val) != null) {
                this.props.init(name, val);
                return;
            }

            e = new FlException("Invalid_property_value");
            e.addParameterPair("Property name", name);
            e.addParameterPair("Property value", val);
            throw e;
        }

        e = new FlException("Unknown_or_unsupported_property");
        e.addParameterPair("Property", name);
        throw e;
    }

    /**
     * Add a property to the property container. All property names are converted to lower case.
     */
    public void addProp(String name, String[] vnames, String def) {
        name = name.toLowerCase();
        // The default is added to the valid values if missing, so the default is always accepted.
        if (FlStringUtil.constainsIgnoreCase(vnames, def) == null) {
            vnames = FlStringUtil.merge(vnames, new String[]{def});
        }
        this.props.addProp(name, def, FlApiUtil.emptyStringArray(vnames.length), vnames, 6);
    }

    /**
     * Add a property to the property container. All property names are converted to lower case.
     */
    public void addProp(String name, String def) {
        this.props.addProp(name.toLowerCase(), def, 6);
    }

    /**
     * Check if a property are defined.
     */
    public boolean hasProp(String name) {
        return getProp(name) != null;
    }

    /**
     * Signals whether any messages should be returned to the GUI or written to the console.
     * By default all output is written to the console.
     */
    public boolean toGUI() {
        return false;
    }

    /**
     * Print a message to the GUI or to the console window.
     *
     * @param msg The message to print.
     */
    public void println(String msg) {
        // Subclasses that return true from toGUI send messages to the GUI message log.
        if (toGUI())
            Gui.getMainGui().getMessageLog().addMessage(msg);
        else
            FlLogger.println(FlLocale.getString(msg));
    }
}
