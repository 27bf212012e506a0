package com.mivalio.api.client;

import com.mivalio.api.server.Fem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The unit system of a model, and quantities and units. A quantity has base dimension powers in
 * the order length, mass, time, current, temperature, luminous intensity, amount of substance and
 * one spare slot, e.g. pressure {-1, 1, -2, 0, 0, 0, 0, 0}. Model expressions are in SI units,
 * the only unit system there is ("SI").
 */
public final class UnitSystem implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The base dimension powers of a dimensionless quantity. */
  public static final int[] DIMENSIONLESS = new int[8];

  private static final Map<String, int[]> QUANTITIES = new HashMap<>();
  private static final Map<String, Double> UNITS = new HashMap<>();

  static {
    q("dimensionsless");
    q("dimensionless");
    q("plane angle");
    q("length", 1);
    q("area", 2);
    q("volume", 3);
    q("mass", 0, 1);
    q("time", 0, 0, 1);
    q("frequency", 0, 0, -1);
    q("speed", 1, 0, -1);
    q("acceleration", 1, 0, -2);
    q("density", -3, 1);
    q("pressure", -1, 1, -2);
    q("force", 1, 1, -2);
    q("energy", 2, 1, -2);
    q("energy per mass", 2, 0, -2);
    q("energy density", -1, 1, -2);
    q("power", 2, 1, -3);
    q("power on edge", 1, 1, -3);
    q("volumetric heat source", -1, 1, -3);
    q("viscosity", -1, 1, -1);
    q("permeability", 2);
    q("diffusion coefficient", 2, 0, -1);
    q("potential flow", 2, 0, -1);
    q("mass flux", -2, 1, -1);
    q("mass flux on edge", -1, 1, -1);
    q("mass flux in point", 0, 1, -1);
    q("mass transfer coefficient", 1, 0, -1);
    q("flux on edge", 2, 0, -1);
    q("flux in point", 3, 0, -1);
    q("acoustic monopole", 0, 0, -2);
    q("turbulent kinetic energy", 2, 0, -2);
    q("turbulent dissipation rate", 2, 0, -3);
    q("specific rate of turbulent dissipation", 0, 0, -1);
    q("propagation constant", -1);
    q("temperature", 0, 0, 0, 0, 1);
    q("temperature gradient", -1, 0, 0, 0, 1);
    q("current", 0, 0, 0, 1);
    q("current density", -2, 0, 0, 1);
    q("surface current density", -1, 0, 0, 1);
    q("charge", 0, 0, 1, 1);
    q("charge density", -3, 0, 1, 1);
    q("surface charge density", -2, 0, 1, 1);
    q("line charge density", -1, 0, 1, 1);
    q("electric displacement", -2, 0, 1, 1);
    q("voltage", 2, 1, -3, -1);
    q("electric field", 1, 1, -3, -1);
    q("electric conductivity", -3, -1, 3, 2);
    q("conductance density", -4, -1, 3, 2);
    q("resistance", 2, 1, -3, -2);
    q("resistivity", 3, 1, -3, -2);
    q("magnetic field", -1, 0, 0, 1);
    q("scalar magnetic potential", 0, 0, 0, 1);
    q("magnetic flux density", 0, 1, -2, -1);
    q("magnetic potential", 1, 1, -2, -1);
    q("electroosmotic mobility", 0, -1, 2, 1);
    q("concentration", -3, 0, 0, 0, 0, 0, 1);
    q("reaction rate", -3, 0, -1, 0, 0, 0, 1);
    q("molar flux", -2, 0, -1, 0, 0, 0, 1);
    q("molecular weight", 0, 1, 0, 0, 0, 0, -1);
    q("enthalpy", 2, 1, -2, 0, 0, 0, -1);

    u("m", 1);
    u("km", 1e3);
    u("dm", 1e-1);
    u("cm", 1e-2);
    u("mm", 1e-3);
    u("um", 1e-6);
    u("nm", 1e-9);
    u("in", 0.0254);
    u("ft", 0.3048);
    u("yd", 0.9144);
    u("mi", 1609.344);
    u("s", 1);
    u("ms", 1e-3);
    u("min", 60);
    u("h", 3600);
    u("kg", 1);
    u("g", 1e-3);
    u("lb", 0.45359237);
    u("N", 1);
    u("kN", 1e3);
    u("Pa", 1);
    u("kPa", 1e3);
    u("MPa", 1e6);
    u("GPa", 1e9);
    u("bar", 1e5);
    u("psi", 6894.757293168);
    u("rad", 1);
    u("deg", Math.PI / 180);
    u("J", 1);
    u("W", 1);
    u("V", 1);
    u("A", 1);
    u("Hz", 1);
  }

  private static final String[] BASE_UNITS = {"m", "kg", "s", "A", "K", "cd", "mol", ""};
  private static final Map<String, String> DERIVED = new HashMap<>();

  static {
    DERIVED.put("pressure", "Pa");
    DERIVED.put("force", "N");
    DERIVED.put("energy", "J");
    DERIVED.put("power", "W");
    DERIVED.put("voltage", "V");
    DERIVED.put("frequency", "Hz");
    DERIVED.put("charge", "C");
    DERIVED.put("resistance", "\u03a9");
    DERIVED.put("magnetic flux density", "T");
  }

  private final String name;

  /** The unit system with a name; "SI" is the one there is. */
  public UnitSystem(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The unit of a quantity, e.g. "Pa" for pressure; null for an unknown quantity. */
  public String getUnit(String quantity) {
    String derived = DERIVED.get(quantity);
    if (derived != null) {
      return derived;
    }
    int[] dims = getBaseDims(quantity);
    return dims == null ? null : getUnit(dims);
  }

  /** The unit of base dimension powers, e.g. "kg/(m*s^2)"; "1" when dimensionless. */
  public String getUnit(int[] powers) {
    StringBuilder num = new StringBuilder();
    StringBuilder den = new StringBuilder();
    int nden = 0;
    for (int i = 0; i < powers.length && i < BASE_UNITS.length; i++) {
      int p = powers[i];
      if (p == 0 || BASE_UNITS[i].isEmpty()) {
        continue;
      }
      StringBuilder sb = p > 0 ? num : den;
      sb.append(sb.length() > 0 ? "*" : "").append(BASE_UNITS[i]);
      if (Math.abs(p) != 1) {
        sb.append('^').append(Math.abs(p));
      }
      if (p < 0) {
        nden++;
      }
    }
    String n = num.length() > 0 ? num.toString() : "1";
    if (nden == 0) {
      return n;
    }
    return n + "/" + (nden > 1 ? "(" + den + ")" : den.toString());
  }

  private static void q(String quantity, int... powers) {
    QUANTITIES.put(quantity, java.util.Arrays.copyOf(powers, 8));
  }

  private static void u(String unit, double factor) {
    UNITS.put(unit, factor);
  }

  /** The base dimension powers of a quantity, or null for an unknown quantity. */
  public static int[] getBaseDims(String quantity) {
    int[] p = QUANTITIES.get(quantity);
    return p == null ? null : p.clone();
  }

  /**
   * Writes a value given with units, e.g. "2.5[mm]" or "10[deg]+1", in SI units of the model,
   * e.g. "2.5*0.001": each bracketed unit becomes its factor. A unit that is not known is left
   * as it is.
   */
  public static String interpretUnit(String value, Fem fem) {
    if (value == null) {
      return null;
    }
    Matcher m = Pattern.compile("\\[([^\\]]*)\\]").matcher(value);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      Double f = UNITS.get(m.group(1).trim());
      m.appendReplacement(sb, Matcher.quoteReplacement(f == null ? m.group() : "*" + f));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
