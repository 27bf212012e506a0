package com.mivalio.api.client;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A coupling of application modes, given by the classes of the coupled modes in their order.
 * Creating the coupled model (from a MultiphysicsNode) makes one mode per class and hands them to
 * setModes; addNamedIndGroups then lets the coupling add its named domain groups to each mode's
 * equations. A coupling with a combined element gives it in getElemInfo, and
 * getMappedShortDescr maps a combined element to the element of one mode.
 */
public class MultiphysicsCpl {

  private final Class[] modeClasses;
  private final String name;
  private ApplMode[] modes;

  public MultiphysicsCpl(Class[] modeClasses, String name) {
    this.modeClasses = modeClasses;
    this.name = name;
  }

  public Class[] getModeClasses() {
    return modeClasses.clone();
  }

  public String getName() {
    return name;
  }

  public void setModes(ApplMode[] modes) {
    this.modes = modes;
  }

  /** The coupled modes, in the order of the classes; null before the model is created. */
  public ApplMode[] getModes() {
    return modes;
  }

  /** The combined element of the coupled modes, or null when each keeps its own. */
  public ElemInfo getElemInfo() {
    return null;
  }

  /** The element of mode i for the combined element shortDescr; the same name by default. */
  public String getMappedShortDescr(int i, String shortDescr) {
    return shortDescr;
  }

  /**
   * Adds the coupling's named domain groups to equ, the equation of mode modeIdx among modes.
   * A coupling without named groups adds none.
   */
  public void addNamedIndGroups(int modeIdx, ApplEqu equ, ApplMode[] modes) {
  }

  /** The dependent variables of the coupled modes, in mode order. */
  public String[] getDim() {
    List<String> dims = new ArrayList<>();
    if (modes != null) {
      for (ApplMode m : modes) {
        dims.addAll(Arrays.asList(m.getDim()));
      }
    }
    return dims.toArray(new String[0]);
  }
}
