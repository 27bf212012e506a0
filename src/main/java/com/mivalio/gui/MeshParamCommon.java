package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;
import com.mivalio.util.Prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a meshing operation: its properties with their defaults, and the properties
 * of the refinement it may be followed by. Script arguments leave out the properties at their
 * defaults unless defaults are included.
 */
public class MeshParamCommon implements Serializable, Cloneable {
    private FlProperties props = new FlProperties();
    private FlProperties refinement = new FlProperties();
    private HashMap<String, String> defaults = new HashMap<String, String>();
    private boolean inclDefaults;

    /** Adds a property with its default value (type as FlProperties: DOUBLE, STRING, ...). */
    protected void addDefault(String name, String value, int type) {
        defaults.put(name, value);
        props.addProp(name, value, type);
    }

    /** The properties, for the subclasses to add theirs. */
    protected FlProperties props() {
        return props;
    }

    /** Sets a property. */
    public void set(String name, String value) {
        props.init(name, value);
    }

    public String getString(String name) {
        return props.getString(name);
    }

    public void setInclDefaults(boolean inclDefaults) {
        this.inclDefaults = inclDefaults;
    }

    /** The properties as the mesher takes them. */
    public Prop getProp() {
        return props.toProp();
    }

    /** The properties of the refinement. */
    public FlProperties getRefinementProp() {
        return refinement;
    }

    /**
     * Property/value pairs for a script, without the properties named in omit (those the domain
     * selection gives itself) and, unless defaults are included, without those at their default.
     */
    public String[] toPropertyValues(String[] omit) {
        List<String> names = new ArrayList<String>();
        for (String name : props.getNames()) {
            boolean skip = false;
            for (int k = 0; omit != null && k < omit.length; k++)
                skip |= omit[k].equals(name);
            String def = defaults.get(name);
            if (!inclDefaults && def != null && def.equals(props.getString(name)))
                skip = true;
            if (!skip)
                names.add(name);
        }
        return props.toPropertyValues(names.toArray(new String[names.size()]));
    }

    /** A copy that shares nothing with this one. */
    @SuppressWarnings("unchecked")
    public MeshParamCommon getCopy() {
        try {
            MeshParamCommon c = (MeshParamCommon) super.clone();
            c.props = (FlProperties) props.clone();
            c.refinement = (FlProperties) refinement.clone();
            c.defaults = (HashMap<String, String>) defaults.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Object clone() {
        return getCopy();
    }
}
