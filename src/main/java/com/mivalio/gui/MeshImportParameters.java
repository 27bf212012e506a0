package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;
import com.mivalio.util.Prop;

import java.io.Serializable;

/**
 * The settings of a mesh import, as properties.
 */
public class MeshImportParameters implements Serializable, Cloneable {
    private FlProperties props = new FlProperties();

    /** Sets a setting (type as FlProperties: DOUBLE, STRING, ...). */
    public void addProp(String name, String value, int type) {
        props.addProp(name, value, type);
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
            MeshImportParameters c = (MeshImportParameters) super.clone();
            c.props = (FlProperties) props.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
