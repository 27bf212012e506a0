package com.mivalio.api.server;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.util.FlException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A property of an application mode (analysis type, element, ...): a name, one of a list of
 * values, and rules that switch off other properties or some of their values while this one has
 * a given value. A property equals a String when its value does, so callers may write
 * getProp("analysis").equals("time").
 */
public class ApplProp implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String descr;
    private final String[] values;
    private final String[] valueDescr;
    private String value;
    /** Each rule: {my value, other property, values of it that are off (null: all)}. */
    private ArrayList<Object[]> disabling = new ArrayList<Object[]>();

    public ApplProp(String name, String descr, String[] values, String[] valueDescr, String def) {
        this.name = name;
        this.descr = descr;
        this.values = values == null ? new String[0] : values.clone();
        this.valueDescr = valueDescr == null ? new String[0] : valueDescr.clone();
        this.value = def;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public String[] getValues() {
        return values.clone();
    }

    /** Same as getValues(): the values the property may take. */
    public String[] allowedValues() {
        return getValues();
    }

    public String[] getValueDescr() {
        return valueDescr.clone();
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
    }

    /** While this property has the value, the listed properties do not apply. */
    public void disableProp(String myValue, String[] props) {
        for (int i = 0; i < props.length; i++)
            disabling.add(new Object[] {myValue, props[i], null});
    }

    /** While this property has the value, the listed values of property prop are not allowed. */
    public void disableProp(String myValue, String prop, String[] propValues) {
        disabling.add(new Object[] {myValue, prop, propValues.clone()});
    }

    /**
     * Whether value of property prop is switched off by this property when it has myValue (a null
     * value asks for the property as a whole).
     */
    boolean disables(String myValue, String prop, String propValue) {
        for (Object[] r : disabling) {
            if (!r[0].equals(myValue) || !r[1].equals(prop))
                continue;
            if (r[2] == null)
                return true;
            if (propValue != null && java.util.Arrays.asList((String[]) r[2]).contains(propValue))
                return true;
        }
        return false;
    }

    /** The dependent variables the property adds to a mode; none by default. */
    public String[] getDim(ApplMode mode) {
        return new String[0];
    }

    /** The dependent variables the property adds at an entity dimension; none by default. */
    public String[] dimCompute(ApplMode mode, int edim) {
        return new String[0];
    }

    /** Whether changing the value invalidates the element settings of the mode. */
    public boolean needElementReset() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    /** The solver the mode needs with this value; null when the property does not decide it. */
    public GuiDefaults getSolverSettings(ApplMode mode) {
        return null;
    }

    /**
     * Converts the mode's settings after the value changed from oldValue; props maps the names of
     * all properties to their values.
     */
    public void propConvert(Fem fem, ApplMode mode, String oldValue, HashMap props) {
    }

    /** Adds terms to the equations of entity dimension edim after the mode computed them. */
    public void compute(Fem fem, Equ equ, ApplMode mode, int edim) throws FlException {
    }

    /** Adds terms to the source side of pairs. */
    public void masterCompute(Fem fem, Equ equ, ApplMode mode, int edim) throws FlException {
    }

    /** Adds terms to the destination side of pairs. */
    public void slaveCompute(Fem fem, Equ equ, ApplMode mode, int edim) throws FlException {
    }

    /** Extra settings tabs the property adds to the dialog of an entity dimension. */
    public EquDlgTab[] getEquTabs(EquDlg dlg, ApplMode mode, int edim) {
        return new EquDlgTab[0];
    }

    /** The property as a MATLAB assignment into the struct varName. */
    public String toMatlab(String varName) {
        return varName + "." + name + " = '" + value + "';\n";
    }

    /** The value to use for one read from an older model; the same value by default. */
    protected String updateValues(XFemImporter importer, String value) {
        return value;
    }

    /** Reads the value from a model file node. */
    public void fromNode(XFemImporter importer, ModelFileNode node, ApplMode mode, String context)
        throws FlException {
        if (!node.isString()) {
            importer.error("must_be_a_string#" + context);
            return;
        }
        String v = updateValues(importer, node.getValue());
        if (v != null)
            set(v);
        else
            importer.error("has_an_unknown_value#" + context);
    }

    /** A property equals a String holding its value, and a property of the same name and value. */
    public boolean equals(Object o) {
        if (o instanceof String)
            return o.equals(value);
        if (o instanceof ApplProp)
            return ((ApplProp) o).name.equals(name)
                && (value == null ? ((ApplProp) o).value == null : value.equals(((ApplProp) o).value));
        return false;
    }

    public int hashCode() {
        return name.hashCode();
    }

    public Object clone() {
        try {
            ApplProp p = (ApplProp) super.clone();
            p.disabling = new ArrayList<Object[]>(disabling);
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return value;
    }
}
