package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;
import com.mivalio.util.Prop;

import java.io.Serializable;

/**
 * The settings of a CAD or ECAD import (repair, tolerances, layers, margins, ...), as
 * properties.
 */
public class CadImportParameters implements Serializable, Cloneable {
    private FlProperties props = new FlProperties();

    /** Sets a setting (type as FlProperties: DOUBLE, STRING, ...). */
    public void addProp(String name, String value, int type) {
        props.addProp(name, value, type);
    }

    /** Sets a setting with its valid values and their descriptions (message keys). */
    public void addProp(String name, String value, String[] descriptions, String[] validValues, int type) {
        props.addProp(name, value, descriptions, validValues, type);
    }

    public String getString(String name) {
        return props.getString(name);
    }

    /**
     * The named settings as the importer takes them, for a model of dim space dimensions: the
     * space dimension of the result is the model's unless a setting gives it.
     */
    public Prop toProp(int dim, String[] names) {
        Prop p = props.toProp(names);
        if (props.getString("sdim") == null)
            p.initInt("sdim", dim);
        return p;
    }

    /** The named settings as the importer takes them. */
    public Prop toProp(String[] names) {
        return props.toProp(names);
    }

    /** The named settings as property/value pairs for a script. */
    public String[] toPropertyValues(String[] names) {
        return props.toPropertyValues(names);
    }

    public Object clone() {
        try {
            CadImportParameters c = (CadImportParameters) super.clone();
            c.props = (FlProperties) props.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
