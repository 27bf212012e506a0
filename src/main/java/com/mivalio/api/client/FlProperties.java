package com.mivalio.api.client;

import com.mivalio.util.CommandUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.xml.MivalioXMLWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Named properties with a type each, in the order they were added: the solver settings of a
 * model, plot settings and the like. The type says how a value goes to a solver Prop and into a
 * script: an expression (EXPR) is written as it is, a string (STRING) quoted, numbers (INT,
 * DOUBLE) as numbers; vectors, integer matrices and nested properties have their own types.
 * EXTRA properties belong to the client side and are left out of toProp, toPropertyValues and
 * toMatlab. A property may list its valid strings (and their descriptions).
 */
public class FlProperties implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  public static final int EXTRA = 0;
  public static final int EXPR = 1;
  public static final int INT = 2;
  public static final int DOUBLE = 3;
  public static final int STRING = 6;
  public static final int STRING_VECTOR = 7;
  public static final int PROP = 8;
  public static final int DOUBLE_VECTOR = 9;
  public static final int INT_MATRIX = 10;
  public static final int PROP_VECTOR = 18;

  /** One property: its value, type and valid strings. */
  public static class Data implements Serializable {
    private static final long serialVersionUID = 1L;
    Object value;
    int type;
    String[] validValues = new String[0];
    String[] descriptions = new String[0];

    Data(Object value, int type) {
      this.value = value;
      this.type = type;
    }

    public Object getValue() {
      return value;
    }

    public int getType() {
      return type;
    }
  }

  private LinkedHashMap<String, Data> props = new LinkedHashMap<>();

  /**
   * Sets a property. A new property is a DOUBLE when the value reads as a number and a STRING
   * otherwise; an existing one keeps its type.
   */
  public void init(String name, String value) {
    Data d = props.get(name);
    if (d != null) {
      d.value = typed(value, d.type);
    } else {
      props.put(name, new Data(value, isNumber(value) ? DOUBLE : STRING));
    }
  }

  /** Sets a property with a type; a STRING_VECTOR given as text holds its blank-separated words. */
  public void init(String name, String value, int type) {
    Object v = typed(value, type);
    Data d = props.get(name);
    if (d != null) {
      d.value = v;
      d.type = type;
    } else {
      props.put(name, new Data(v, type));
    }
  }

  /** Adds a STRING property. */
  public void addProp(String name, String value) {
    addProp(name, value, STRING);
  }

  public void addProp(String name, String value, int type) {
    props.put(name, new Data(typed(value, type), type));
  }

  /** Adds a property with its valid strings and their descriptions. */
  public void addProp(String name, String value, String[] descriptions, String[] validValues,
                      int type) {
    Data d = new Data(typed(value, type), type);
    d.validValues = validValues == null ? new String[0] : validValues.clone();
    d.descriptions = descriptions == null ? new String[0] : descriptions.clone();
    props.put(name, d);
  }

  /** Adds nested properties. */
  public void addProp(String name, FlProperties value) {
    props.put(name, new Data(value, PROP));
  }

  /** Adds an integer matrix. */
  public void addProp(String name, int[][] value) {
    props.put(name, new Data(value, INT_MATRIX));
  }

  public void addPropVecStr(String name, String[] value) {
    props.put(name, new Data(value.clone(), STRING_VECTOR));
  }

  public void removeProp(String name) {
    props.remove(name);
  }

  public String[] getNames() {
    return props.keySet().toArray(new String[0]);
  }

  /** The type of a property, or -1 when there is none. */
  public int getType(String name) {
    Data d = props.get(name);
    return d == null ? -1 : d.type;
  }

  /** The data of a property, or null when there is none. */
  public Data getData(String name) {
    return props.get(name);
  }

  /** The valid strings of a property (empty when any string is valid or there is none). */
  public String[] validStrings(String name) {
    Data d = props.get(name);
    return d == null ? new String[0] : d.validValues.clone();
  }

  /** The value as text: vectors are blank-separated; null when there is no such value. */
  public String getString(String name) {
    Data d = props.get(name);
    if (d == null || d.value == null) {
      return null;
    }
    if (d.value instanceof String) {
      return (String) d.value;
    }
    if (d.value instanceof String[]) {
      return String.join(" ", (String[]) d.value);
    }
    if (d.value instanceof int[][]) {
      StringBuilder sb = new StringBuilder();
      for (int[] row : (int[][]) d.value) {
        for (int v : row) {
          sb.append(sb.length() > 0 ? " " : "").append(v);
        }
      }
      return sb.toString();
    }
    return null;
  }

  /** A client-side setting: the value as text, whatever its type. */
  public String getExtraProp(String name) {
    return getString(name);
  }

  /** The value as strings: a vector's entries, or the one value. */
  public String[] getStringArray(String name) {
    Data d = props.get(name);
    if (d == null || d.value == null) {
      return null;
    }
    if (d.value instanceof String[]) {
      return ((String[]) d.value).clone();
    }
    String s = getString(name);
    return s == null ? null : new String[] {s};
  }

  public int[][] getVector2Int(String name) {
    Data d = props.get(name);
    return d != null && d.value instanceof int[][] ? (int[][]) d.value : null;
  }

  public FlProperties getProp(String name) {
    Data d = props.get(name);
    return d != null && d.value instanceof FlProperties ? (FlProperties) d.value : null;
  }

  public FlProperties[] getPropVec(String name) {
    Data d = props.get(name);
    return d != null && d.value instanceof FlProperties[] ? (FlProperties[]) d.value : null;
  }

  /** All properties except EXTRA ones as a solver Prop. */
  public Prop toProp() {
    return toProp(null);
  }

  /** The named properties (all but EXTRA ones when names is null) as a solver Prop. */
  public Prop toProp(String[] names) {
    Prop p = new Prop();
    fill(p, names);
    return p;
  }

  private void fill(Prop p, String[] names) {
    for (Map.Entry<String, Data> e : selected(names)) {
      String name = e.getKey();
      Data d = e.getValue();
      if (d.value == null) {
        continue;
      }
      switch (d.type) {
        case INT:
          double[] iv = parseVector((String) d.value);
          if (isNumber((String) d.value)) {
            p.initInt(name, (int) Double.parseDouble((String) d.value));
          } else if (iv != null) { // a list, e.g. the solution numbers "0,5,10" of a movie
            int[] ints = new int[iv.length];
            for (int i = 0; i < ints.length; i++) {
              ints[i] = (int) iv[i];
            }
            p.initVectorInt(name, ints);
          } else {
            p.init(name, (String) d.value);
          }
          break;
        case DOUBLE:
          if (isNumber((String) d.value)) {
            p.initDouble(name, Double.parseDouble((String) d.value));
          } else {
            p.init(name, (String) d.value);
          }
          break;
        case STRING_VECTOR:
          p.initVectorString(name, getStringArray(name));
          break;
        case DOUBLE_VECTOR:
          double[] v = parseVector((String) d.value);
          if (v != null) {
            p.initVectorDouble(name, v);
          } else {
            p.init(name, (String) d.value);
          }
          break;
        case INT_MATRIX:
          p.initVector2Int(name, (int[][]) d.value);
          break;
        case PROP:
          p.check(name, false);
          ((FlProperties) d.value).fill(p.getProp(name), null);
          break;
        case PROP_VECTOR:
          // The steps of a property vector are set up one by one by their users (see getPropVec).
          break;
        default:
          p.init(name, (String) d.value);
      }
    }
  }

  /** Property/value pairs for a script: 'name', value; all but EXTRA ones. */
  public String[] toPropertyValues() {
    return toPropertyValues(null);
  }

  /** Property/value pairs of the named properties. */
  public String[] toPropertyValues(String[] names) {
    List<String> out = new ArrayList<>();
    for (Map.Entry<String, Data> e : selected(names)) {
      if (e.getValue().value != null) {
        out.add(quote(e.getKey()));
        out.add(script(e.getValue()));
      }
    }
    return out.toArray(new String[0]);
  }

  /** One assignment line per property: prefix + name = value; nested ones with prefix + name + ".". */
  public String toMatlab(String prefix) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Data> e : selected(null)) {
      Data d = e.getValue();
      if (d.value == null) {
        continue;
      }
      if (d.type == PROP) {
        sb.append(((FlProperties) d.value).toMatlab(prefix + e.getKey() + "."));
      } else {
        sb.append(prefix).append(e.getKey()).append(" = ").append(script(d)).append(";\n");
      }
    }
    return sb.toString();
  }

  /** Writes every property as an XML tag; nested properties as a parent element. */
  public void toXML(MivalioXMLWriter writer) throws SAXException {
    for (Map.Entry<String, Data> e : props.entrySet()) {
      String name = e.getKey();
      Data d = e.getValue();
      if (d.value == null) {
        continue;
      }
      if (d.value instanceof FlProperties) {
        writer.startParentElement(name);
        ((FlProperties) d.value).toXML(writer);
        writer.endElement();
      } else if (d.value instanceof FlProperties[]) {
        writer.startParentElement(name);
        FlProperties[] steps = (FlProperties[]) d.value;
        for (int i = 0; i < steps.length; i++) {
          writer.startParentElement(name + (i + 1));
          steps[i].toXML(writer);
          writer.endElement();
        }
        writer.endElement();
      } else if (d.value instanceof String[]) {
        writer.stringVectorTag(name, (String[]) d.value);
      } else if (d.value instanceof int[][]) {
        int[][] m = (int[][]) d.value;
        double[][] dm = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
          dm[i] = new double[m[i].length];
          for (int j = 0; j < m[i].length; j++) {
            dm[i][j] = m[i][j];
          }
        }
        writer.doubleArrayTag(name, dm);
      } else {
        writer.stringTag(name, (String) d.value);
      }
    }
  }

  @Override
  public Object clone() {
    FlProperties c = new FlProperties();
    for (Map.Entry<String, Data> e : props.entrySet()) {
      Data d = e.getValue();
      Object v = d.value;
      if (v instanceof FlProperties) {
        v = ((FlProperties) v).clone();
      } else if (v instanceof FlProperties[]) {
        FlProperties[] a = ((FlProperties[]) v).clone();
        for (int i = 0; i < a.length; i++) {
          a[i] = (FlProperties) a[i].clone();
        }
        v = a;
      } else if (v instanceof String[]) {
        v = ((String[]) v).clone();
      } else if (v instanceof int[][]) {
        int[][] m = ((int[][]) v).clone();
        for (int i = 0; i < m.length; i++) {
          m[i] = m[i].clone();
        }
        v = m;
      }
      Data copy = new Data(v, d.type);
      copy.validValues = d.validValues;
      copy.descriptions = d.descriptions;
      c.props.put(e.getKey(), copy);
    }
    return c;
  }

  private List<Map.Entry<String, Data>> selected(String[] names) {
    List<Map.Entry<String, Data>> out = new ArrayList<>();
    if (names == null) {
      for (Map.Entry<String, Data> e : props.entrySet()) {
        if (e.getValue().type != EXTRA) {
          out.add(e);
        }
      }
    } else {
      for (String n : names) {
        Data d = props.get(n);
        if (d != null) {
          out.add(Map.entry(n, d));
        }
      }
    }
    return out;
  }

  private static String script(Data d) {
    switch (d.type) {
      case STRING:
      case EXTRA:
        return quote((String) d.value);
      case STRING_VECTOR:
        return CommandUtil.cellArrayOfStrings((String[]) d.value);
      case DOUBLE_VECTOR:
        return "[" + d.value + "]";
      case INT_MATRIX:
        StringBuilder sb = new StringBuilder("[");
        int[][] m = (int[][]) d.value;
        for (int i = 0; i < m.length; i++) {
          for (int j = 0; j < m[i].length; j++) {
            sb.append(j > 0 ? "," : "").append(m[i][j]);
          }
          sb.append(i < m.length - 1 ? ";" : "");
        }
        return sb.append("]").toString();
      case PROP:
        return "struct(" + String.join(",", ((FlProperties) d.value).toPropertyValues()) + ")";
      case PROP_VECTOR:
        FlProperties[] steps = (FlProperties[]) d.value;
        String[] s = new String[steps.length];
        for (int i = 0; i < steps.length; i++) {
          s[i] = "struct(" + String.join(",", steps[i].toPropertyValues()) + ")";
        }
        return "{" + String.join(",", s) + "}";
      default:
        return (String) d.value;
    }
  }

  private static Object typed(String value, int type) {
    if (type == STRING_VECTOR && value != null) {
      String t = value.trim();
      return t.isEmpty() ? new String[0] : t.split("\\s+");
    }
    if (type == INT_MATRIX && value != null) {
      int[][] m = parseIntMatrix(value);
      return m != null ? m : value;
    }
    return value;
  }

  /** The rows (separated by ";") of an integer matrix, or null when one entry is not a number. */
  private static int[][] parseIntMatrix(String s) {
    String t = s.trim();
    if (t.startsWith("[") && t.endsWith("]")) {
      t = t.substring(1, t.length() - 1);
    }
    if (t.trim().isEmpty()) {
      return new int[0][];
    }
    String[] rows = t.split(";");
    int[][] m = new int[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      double[] r = parseVector(rows[i]);
      if (r == null) {
        return null;
      }
      m[i] = new int[r.length];
      for (int j = 0; j < r.length; j++) {
        m[i][j] = (int) r[j];
      }
    }
    return m;
  }

  private static String quote(String s) {
    return "'" + s.replace("'", "''") + "'";
  }

  private static boolean isNumber(String s) {
    if (s == null) {
      return false;
    }
    try {
      Double.parseDouble(s.trim());
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** The numbers of a blank- or comma-separated list, or null when one is not a number. */
  private static double[] parseVector(String s) {
    String t = s.trim();
    if (t.startsWith("[") && t.endsWith("]")) {
      t = t.substring(1, t.length() - 1);
    }
    if (t.isEmpty()) {
      return new double[0];
    }
    String[] parts = t.split("[\\s,]+");
    double[] v = new double[parts.length];
    for (int i = 0; i < parts.length; i++) {
      if (!isNumber(parts[i])) {
        return null;
      }
      v[i] = Double.parseDouble(parts[i]);
    }
    return v;
  }
}
