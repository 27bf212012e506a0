package com.mivalio.aco;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.HelmholtzElem;
import com.mivalio.api.server.KernelElem;
import com.mivalio.em.FarFieldElemBuilder;

/**
 * Helmholtz kernel element settings for the pressure formulation.
 */
public class HelmholtzPressure extends FarFieldElemBuilder{
/**
 * Creates the Helmholtz kernel element for the given application mode.
 * The element type gets an "axi" suffix in axisymmetric geometries.
 * @param app                 This application mode.
 * @param type                The element type.
 * @param space               The far-field type ("fartype").
 * @param kVar                Not used.
 * @param ind                 The symmetry type of each direction.
 * @param sOrder              The number of space dimensions; one less, the dimension of
 *                            the boundaries the kernel integrates over, is passed on.
 * @param fem                 The model, used for the maximal order.
 * @return                    A Helmholtz element for this application mode.
 */
protected KernelElem createKernelElem(ApplMode app, String type, 
                                      String space, String kVar,
                                      int[] ind, int sOrder, Fem fem) {
  HelmholtzElem hl = new HelmholtzElem();
  // Axisymmetric geometries use the "axi" element type variant.
  String axistr = (app.getSDim().isAxisymmetric() ? "axi" : "");
  // The third argument is twice the model's maximal order. kVar is ignored.
  hl.setHelmholtz(type + axistr, space, app.maxSOrder(fem)*2, app.getAssign("k0"), ind, sOrder - 1);
  return hl;
}

/**
 * Returns the prefix to use for each element class. 
 * @return               An empty prefix.
 */
public String getPrefix() {
  // Element classes get no prefix.
  return "";  
}

/**
 * Get the names used in visualization for symmetric and anti-symmetric projections.
 * @return  An array of length two: symmetric and antisymmetric parts, respectively. 
 */
public String[] getSymmetryOptions() {
  return new String[]{"Symmetric_pressure", "Antisymmetric_pressure"};
}

/**
 * Returns the variable names used for the pressure and its normal gradient.  
 * @param  mode        The application mode.
 * @return             An array with four components: empty, the pressure variable,
 *                     the normal pressure gradient variable, and empty.
 */
public String[] getBoundaryExprs(ApplMode mode) {
  // radialPos holds the assigned name of the normal pressure gradient.
  String radialPos = mode.getAssign("ngradp");     
  // Entries 1 and 2 are the pressure and its normal gradient; entries 0 and 3 stay empty.
  return new String[] {"", mode.getDim()[0], radialPos, ""};
}

/**
 * @return true: the kernel reads the far-field type ("fartype") of the boundaries.
 */
public boolean usesFarType() {
  return true;
}
}
