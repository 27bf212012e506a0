package com.mivalio.api.client;

import com.mivalio.api.server.ApplProp;

/**
 * A navigator entry that creates the coupled application modes of a multiphysics coupling: one
 * mode per class of the coupling, each with its licence module (null for none) and application
 * mode properties.
 */
public class MultiphysicsNode extends NewApplNode {

  private final MultiphysicsCpl coupling;
  private final String[] modules;
  private final ApplProp[][] modeProps;
  private SegCompInfo segCompInfo;

  public MultiphysicsNode(MultiphysicsCpl coupling, String[] modules, ApplProp[][] modeProps,
                          String tag, String parent, String label, String icon, String descr,
                          int position) {
    super(modeProps.length > 0 ? modeProps[0] : null, tag, parent, label, icon, descr, position);
    this.coupling = coupling;
    this.modules = modules;
    this.modeProps = modeProps;
  }

  public MultiphysicsCpl getCoupling() {
    return coupling;
  }

  /** The licence module of each coupled mode. */
  public String[] getModules() {
    return modules;
  }

  /** The application mode properties of each coupled mode. */
  public ApplProp[][] getModeProps() {
    return modeProps;
  }

  /** How a segregated solver splits the coupled problem. */
  public void setSegCompInfo(SegCompInfo segCompInfo) {
    this.segCompInfo = segCompInfo;
  }

  /** How a segregated solver splits the coupled problem, or null when it is solved as one. */
  public SegCompInfo getSegCompInfo() {
    return segCompInfo;
  }
}
