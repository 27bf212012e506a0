/*
 * Builds, as expression strings, the derived variables of a two-dimensional electromagnetic wave
 * mode: field components, curls, incident and scattered parts, material tensors, energies,
 * heating, power flow, surface currents, skin depth, far-field, wave-port and lumped-port
 * quantities. It also answers plot and dimension queries about those variables. The constructor
 * reads the equation formulation once into nine boolean flags, and every later method branches on
 * those flags, so they must be set before any query method runs. Inside the constructor the order
 * is periodic regrouping, domain variables, boundary variables, wave ports for non-time-dependent
 * runs, boundary scaling, lumped ports, and registration last. Many sums are built as strings that
 * begin with "+" and are trimmed with substring(1) once complete.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.VarDataAssignOrZero;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.view.GeomAdj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Extends EmWaveMode and relies on its inherited state as given: nSDims, sDimMax, sDim, dims,
 * dimVars, harmonic, timeDependent, curlFlags, radialScale, app, fem, rfMode and the periodic,
 * port and lumped-port info objects. All variables are registered through the inherited addVar,
 * addCoeffVar, addVectorComponent and setDimension calls, keyed by the space dimension that
 * sDimMax or sDimMax - 1 selects.
 */
public class ElectromagneticMode
  extends EmWaveMode
{
  /**
   * The eight named flags come from distinct formulation strings, so at most one of them is true.
   * isFullFormulation is true exactly when none of them match. TE covers both "TEE" and "TEH", and
   * TM covers both "TME" and "TMH".
   */
  private boolean isTEFormulation;
  private boolean isTMFormulation;
  private boolean isFullFormulation;
  private boolean isTETFormulation;
  private boolean isTMTFormulation;
  private boolean isTETMTFormulation;
  private boolean isTESFormulation;
  private boolean isTMSFormulation;
  private boolean isTETMSFormulation;
  /**
   * Set during the constructor's boundary loop when any boundary has type "(IM)".
   * getScalarPlotNames then offers "deltabnd" only for the formulations it lists.
   */
  private boolean hasSkinDepthBoundary;
  /**
   * Positions of the in-plane coordinates and of the out-of-plane coordinate in the full
   * coordinate list. TETMT uses them to pick the matching entry of dimVars, because there the
   * dependent variables follow the full coordinate order rather than in-plane-first.
   */
  private int[] inPlaneIndices;
  private int outOfPlaneIndex;
  /**
   * The three names below are reused as plot names after construction. electricFieldVar and
   * magneticFieldVar become "E" or "H" plus the out-of-plane name when that component is derived
   * from a potential or a scattered field; otherwise they are dims[0] and dims[1].
   */
  private String electricFieldVar;
  private String magneticFieldVar;
  private String potentialVar;
  /**
   * Holds a one-element placeholder unless the formulation is TMT or TETMT, where
   * Em_Util.curlVariables fills it. Its first entry becomes the out-of-plane curl of A and the
   * out-of-plane B. getDimDescr strips a leading "-" from it to get a variable name.
   */
  private String[] curlVariables;
  /**
   * Stays null unless the far-field branch of the constructor runs; getScalarPlotNames checks for
   * null before listing far-field names.
   */
  private String[] farFieldNames;

  /**
   * In pair mode (pairMode true) the constructor skips periodic regrouping, hands boundary sources
   * to Scaling.setBoundaryCurrentPairs instead of setBoundaryDvol, sends global port variables to
   * the application's var data, and does not register itself in varDataRegistry.
   */
  public ElectromagneticMode(Fem fem, ApplMode mode, boolean pairMode)
    throws FlException
  {
    super(fem, mode, pairMode);
    // Periodic conditions (in the maximal number of dimensions, not on pairs) regroup the
    // boundaries first.
    if (this.nSDims == this.sDimMax && !isHandlingPair())
      this.periodicInfo.setVarData(this);

    // domainEqu holds one entry per domain and boundaryEqu one per boundary. Their lengths size
    // every per-domain and per-boundary expression array built below.
    ApplEqu domainEqu = getEqu(this.sDimMax);
    ApplEqu boundaryEqu = getEqu(this.sDimMax - 1);

    String[] inPlane = this.sDim.sDimCompute();
    String outOfPlane = this.sDim.getOutOfPlane();
    boolean axisymmetric = this.sDim.isAxisymmetric();
    this.inPlaneIndices = this.sDim.inPlaneIndices();
    this.outOfPlaneIndex = this.sDim.outOfPlaneIndex();
    String eName = this.dims[0];
    String hName = this.dims[1];
    // Example: "TETMS" sets only isTETMSFormulation; an unrecognised string such as "FULL" leaves
    // all eight named flags false, so the full formulation applies and both out-of-plane E and H
    // are solved for.
    String formulation = this.rfMode.getEquationFormulation();
    this.isTETFormulation = formulation.equals("TET");
    this.isTMTFormulation = formulation.equals("TMT");
    this.isTETMTFormulation = formulation.equals("TETMT");
    this.isTEFormulation = ((formulation.equals("TEE")) || (formulation.equals("TEH")));
    this.isTMFormulation = ((formulation.equals("TME")) || (formulation.equals("TMH")));
    this.isTESFormulation = formulation.equals("TES");
    this.isTMSFormulation = formulation.equals("TMS");
    this.isTETMSFormulation = formulation.equals("TETMS");
    // any other formulation solves for both the out-of-plane E and H fields
    this.isFullFormulation = !this.isTEFormulation && !this.isTMFormulation && !this.isTETFormulation && !this.isTMTFormulation && !this.isTETMTFormulation && !this.isTESFormulation && !this.isTMSFormulation && !this.isTETMSFormulation;

    // The coordinate list the loops below iterate over. With in-plane x, y and out-of-plane z: TE,
    // TM, TET, TMT, TES and TMS give {x, y}; TETMT gives sDim.getSDim() in its own order; full and
    // TETMS give {x, y, z}, built explicitly with the in-plane names first so that index 2 is
    // out-of-plane.
    String[] fieldDims = !this.isFullFormulation && !this.isTETMSFormulation ? (this.isTETMTFormulation ? this.sDim.getSDim() : inPlane) : new String[] { inPlane[0], inPlane[1], outOfPlane };

    // The full formulation has tensor material properties, so the out-of-plane diagonal entry is
    // named with a doubled suffix, for example epsilon + "zz". Every other formulation uses the
    // bare name such as "epsilon".
    String diagSuffix = this.isFullFormulation ? outOfPlane : "";
    this.electricFieldVar = ((this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation) ? "E" + outOfPlane : eName);
    this.magneticFieldVar = ((this.isTMTFormulation) || (this.isTETMTFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation) ? "H" + outOfPlane : hName);
    // In TETMT the out-of-plane potential sits at outOfPlaneIndex among dimVars; in every other
    // formulation the first dependent variable is used.
    this.potentialVar = (this.isTETMTFormulation ? this.dimVars[this.outOfPlaneIndex] : this.dimVars[0]);
    // Each call ties a formulation-level name to a dependent variable so that getAssign and
    // derivative names resolve to it. For example, full maps E plus out-of-plane to eName and H
    // plus out-of-plane to hName; TETMS maps scE to dimVars[0] and scH to dimVars[1], while TMS
    // maps scH to dimVars[0].
    if ((this.isTEFormulation) || (this.isFullFormulation)) {
      this.rfMode.setAssignAndDerivatives("E" + outOfPlane, eName);
    }
    if ((this.isTMFormulation) || (this.isFullFormulation)) {
      this.rfMode.setAssignAndDerivatives("H" + outOfPlane, hName);
    }
    if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
      this.rfMode.setAssignAndDerivatives("A" + outOfPlane, this.isTETMTFormulation ? this.dimVars[this.outOfPlaneIndex] : this.dimVars[0]);
    }
    if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
      // TMT uses dimVars in order, while TETMT looks up each in-plane component through
      // inPlaneIndices because its dependent variables follow the full coordinate order.
      for (int i = 0; i < this.sDimMax; i++)
        this.rfMode.setAssignAndDerivatives("A" + inPlane[i], this.dimVars[(this.isTETMTFormulation ? this.inPlaneIndices[i] : i)]);
    }
    if ((this.isTESFormulation) || (this.isTETMSFormulation)) {
      this.rfMode.setAssignAndDerivatives("scE" + outOfPlane, this.dimVars[0]);
    }
    if ((this.isTMSFormulation) || (this.isTETMSFormulation)) {
      this.rfMode.setAssignAndDerivatives("scH" + outOfPlane, this.dimVars[(this.isTETMSFormulation ? 1 : 0)]);
    }

    int nDomains = domainEqu.length();
    // sizeN and sizeO are passed as the matrix sizes for the permittivity-side and
    // permeability-side material data. The out-of-plane component alone needs size 1 and the
    // in-plane pair needs 2. TE-type takes (1, 2), TM-type takes (2, 1), and every mixed or full
    // formulation takes (3, 3).
    if ((this.isTEFormulation) || (this.isTETFormulation) || (this.isTESFormulation)) {
      this.sizeN = 1; this.sizeO = 2;
    }
    else if ((this.isTMFormulation) || (this.isTMTFormulation) || (this.isTMSFormulation)) {
      this.sizeN = 2; this.sizeO = 1;
    }
    else {
      this.sizeN = 3; this.sizeO = 3;
    }
    this.curlVariables = new String[1];
    if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
      // The last argument picks the second in-plane dependent variable: index 1 for TMT, or
      // inPlaneIndices[1] in TETMT's full-order list.
      this.curlVariables = Em_Util.curlVariables(mode, domainEqu, 0, this.isTETMTFormulation ? this.inPlaneIndices[1] : 1);
    }

    // Incident fields exist only for time-harmonic, non-axisymmetric runs. The initial one-element
    // arrays keep the plain assigned E0i and H0i names for the case of no domains.
    if ((this.harmonic) && (!axisymmetric))
    {
      String[] incidentE = new String[] { mode.getAssign("E0i" + outOfPlane) };
      String[] incidentH = new String[] { mode.getAssign("H0i" + outOfPlane) };
      if (nDomains > 0)
      {
        // Per-domain expressions start at zero. Only domains whose curlFlags entry is false get
        // the incident amplitude multiplied by exp(j*phase); flagged domains keep zero.
        incidentE = FlApiUtil.zeroStringArray(nDomains);
        incidentH = FlApiUtil.zeroStringArray(nDomains);
        for (int i = 0; i < nDomains; i++)
          if (!this.curlFlags[i]) {
            incidentE[i] = (mode.getAssign("E0i" + outOfPlane) + "*exp(j*phase)");
            incidentH[i] = (mode.getAssign("H0i" + outOfPlane) + "*exp(j*phase)");
          }
      }
      if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
      {
        addVar("Ei" + outOfPlane, this.sDimMax, "Incident_electric_field", incidentE);
        setDimension("Ei" + outOfPlane, this.sDimMax, "electric field");
        // The boundary copy of the incident field uses the plain amplitude, without the per-domain
        // phase factor or domain masking.
        addVar("Ei" + outOfPlane, this.sDimMax - 1, "Incident_electric_field", new String[] { mode.getAssign("E0i" + outOfPlane) });
      }

      if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
      {
        addVar("Hi" + outOfPlane, this.sDimMax, "Incident_magnetic_field", incidentH);
        setDimension("Hi" + outOfPlane, this.sDimMax, "magnetic field");
        addVar("Hi" + outOfPlane, this.sDimMax - 1, "Incident_magnetic_field", new String[] { mode.getAssign("H0i" + outOfPlane) });
      }
    }

    // Each row holds per-domain derivative expressions of one field with respect to one in-plane
    // coordinate: dE[0] with respect to the first in-plane name, dE[1] with respect to the second.
    // They are built for every formulation, but only the branches below that match a formulation
    // use them.
    String[][] dE = { derivativeExpr(mode.getAssign("E" + outOfPlane), inPlane[0]), derivativeExpr(mode.getAssign("E" + outOfPlane), inPlane[1]) };

    String[][] dH = { derivativeExpr(mode.getAssign("H" + outOfPlane), inPlane[0]), derivativeExpr(mode.getAssign("H" + outOfPlane), inPlane[1]) };

    String[][] dScE = { derivativeExpr(mode.getAssign("scE" + outOfPlane), inPlane[0]), derivativeExpr(mode.getAssign("scE" + outOfPlane), inPlane[1]) };

    String[][] dScH = { derivativeExpr(mode.getAssign("scH" + outOfPlane), inPlane[0]), derivativeExpr(mode.getAssign("scH" + outOfPlane), inPlane[1]) };

    // Rows hold the in-plane components of the curl of an out-of-plane field. With E = Ez in the z
    // direction, the curl is (dEz/dy, -dEz/dx), so row 0 differentiates with respect to the second
    // in-plane name and row 1 differentiates the negated field with respect to the first.
    String[][] curlEi = { derivativeExpr(mode.getAssign("Ei" + outOfPlane), inPlane[1]), derivativeExpr("-" + mode.getAssign("Ei" + outOfPlane), inPlane[0]) };

    String[][] curlHi = { derivativeExpr(mode.getAssign("Hi" + outOfPlane), inPlane[1]), derivativeExpr("-" + mode.getAssign("Hi" + outOfPlane), inPlane[0]) };

    // In axisymmetric geometry addDerivativeVars defines the field, its curl and its test variable
    // together, so the plain Cartesian curl formulas further down are skipped by their
    // !axisymmetric guards.
    if ((axisymmetric) && ((this.isTMFormulation) || (this.isFullFormulation))) {
      addDerivativeVars("H", "curlH", "depH", hName, outOfPlane, "Magnetic_field", "Curl_of_magnetic_field", "Magnetic_field_test_variable", "current density");
    }
    if ((axisymmetric) && ((this.isTEFormulation) || (this.isFullFormulation))) {
      addDerivativeVars("E", "curlE", "depE", eName, outOfPlane, "Electric_field", "Curl_of_electric_field", "Electric_field_test_variable", "electric field/length");
    }
    if ((axisymmetric) && ((this.isTETFormulation) || (this.isTETMTFormulation))) {
      addDerivativeVars("A", "curlA", "depA", this.dimVars[this.isTETFormulation ? 0 : this.outOfPlaneIndex], outOfPlane, "Magnetic_potential", "Curl_of_magnetic_potential", "Magnetic_potential_test_variable", "magnetic flux density");
    }
    if ((!axisymmetric) && ((this.isTEFormulation) || (this.isFullFormulation)))
    {
      // curlE along the first in-plane axis is the derivative along the second axis, and along the
      // second axis it is the negated derivative along the first. FlApiUtil.addString prefixes "-"
      // to each per-domain entry of dE[0].
      addVar("curlE" + inPlane[0], this.sDimMax, "Curl_of_electric_field_x#" + inPlane[0], dE[1]);

      addVar("curlE" + inPlane[1], this.sDimMax, "Curl_of_electric_field_x#" + inPlane[1], FlApiUtil.addString(dE[0], "-"));

      addVar("depE" + outOfPlane, this.sDimMax, "Electric_field_test_variable_x#" + outOfPlane, new String[] { mode.getAssign("E" + outOfPlane) });
    }

    if ((this.isTESFormulation) || (this.isTETMSFormulation))
    {
      // Scattered-field formulations take the curl from the scattered dependent variable, so curlE
      // and depE here refer to scE rather than the total field.
      String[][] curlScE = { derivativeExpr(mode.getAssign("scE" + outOfPlane), inPlane[1]), derivativeExpr("-" + mode.getAssign("scE" + outOfPlane), inPlane[0]) };

      addVar("curlE" + inPlane[0], this.sDimMax, "Curl_of_electric_field_x#" + inPlane[0], curlScE[0]);

      addVar("curlE" + inPlane[1], this.sDimMax, "Curl_of_electric_field_x#" + inPlane[1], curlScE[1]);

      addVar("depE" + outOfPlane, this.sDimMax, "Electric_field_test_variable_x#" + outOfPlane, new String[] { mode.getAssign("scE" + outOfPlane) });
    }

    if ((!axisymmetric) && ((this.isTMFormulation) || (this.isFullFormulation)))
    {
      addVar("curlH" + inPlane[0], this.sDimMax, "Curl_of_magnetic_field_x#" + inPlane[0], dH[1]);

      addVar("curlH" + inPlane[1], this.sDimMax, "Curl_of_magnetic_field_x#" + inPlane[1], FlApiUtil.addString(dH[0], "-"));

      addVar("depH" + outOfPlane, this.sDimMax, "Magnetic_field_test_variable_x#" + outOfPlane, new String[] { mode.getAssign("H" + outOfPlane) });
    }

    if ((this.isTMSFormulation) || (this.isTETMSFormulation))
    {
      String[][] curlScH = { derivativeExpr(mode.getAssign("scH" + outOfPlane), inPlane[1]), derivativeExpr("-" + mode.getAssign("scH" + outOfPlane), inPlane[0]) };

      addVar("curlH" + inPlane[0], this.sDimMax, "Curl_of_magnetic_field_x#" + inPlane[0], curlScH[0]);

      addVar("curlH" + inPlane[1], this.sDimMax, "Curl_of_magnetic_field_x#" + inPlane[1], curlScH[1]);

      addVar("depH" + outOfPlane, this.sDimMax, "Magnetic_field_test_variable_x#" + outOfPlane, new String[] { mode.getAssign("scH" + outOfPlane) });
    }

    if ((!axisymmetric) && ((this.isTETFormulation) || (this.isTETMTFormulation)))
    {
      // The name "A" + out + in[1] is the derivative of the out-of-plane potential along the
      // second in-plane coordinate, so this is the curl (dAz/dy, -dAz/dx) written through
      // derivative names instead of derivativeExpr.
      addVar("curlA" + inPlane[0], this.sDimMax, "Curl_of_magnetic_potential_x#" + inPlane[0], new String[] { mode.getAssign("A" + outOfPlane + inPlane[1]) });

      addVar("curlA" + inPlane[1], this.sDimMax, "Curl_of_magnetic_potential_x#" + inPlane[1], new String[] { "-" + mode.getAssign("A" + outOfPlane + inPlane[0]) });

      addVar("depA" + outOfPlane, this.sDimMax, "Magnetic_potential_test_variable_x#" + outOfPlane, new String[] { mode.getAssign("A" + outOfPlane) });
    }

    if ((this.isTMTFormulation) || (this.isTETMTFormulation))
    {
      // For in-plane potentials the curl has only an out-of-plane component, taken from
      // curlVariables[0].
      addVar("curlA" + outOfPlane, this.sDimMax, "Curl_of_magnetic_potential_x#" + outOfPlane, new String[] { this.curlVariables[0] });

      addVar("depA" + inPlane[0], this.sDimMax, "Magnetic_potential_test_variable_x#" + inPlane[0], new String[] { mode.getAssign("A" + inPlane[0]) });

      addVar("depA" + inPlane[1], this.sDimMax, "Magnetic_potential_test_variable_x#" + inPlane[1], new String[] { mode.getAssign("A" + inPlane[1]) });
    }

    if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
      // E equals minus the time derivative of A; the trailing "t" forms the time-derivative name
      // of the potential component.
      addVar("E" + outOfPlane, this.sDimMax, "Electric_field_x#" + outOfPlane, new String[] { "-" + mode.getAssign("A" + outOfPlane + "t") });
    }

    if ((this.isTMTFormulation) || (this.isTETMTFormulation))
    {
      for (int i = 0; i < this.sDimMax; i++) {
        addVar("E" + inPlane[i], this.sDimMax, "Electric_field_x#" + inPlane[i], new String[] { "-" + mode.getAssign("A" + inPlane[i] + "t") });
      }
    }

    if ((this.isTESFormulation) || (this.isTETMSFormulation)) {
      // In scattered formulations the total field is rebuilt as scattered plus incident; the
      // branch at 250 defines the reverse relation for total-field formulations.
      addVar("E" + outOfPlane, this.sDimMax, "Electric_field_x#" + outOfPlane, new String[] { mode.getAssign("scE" + outOfPlane) + "+" + mode.getAssign("Ei" + outOfPlane) });
    }

    if ((!axisymmetric) && ((this.isTEFormulation) || (this.isFullFormulation)) && (this.harmonic)) {
      addVar("scE" + outOfPlane, this.sDimMax, "Scattered_electric_field_x#" + outOfPlane, new String[] { mode.getAssign("E" + outOfPlane) + "-" + mode.getAssign("Ei" + outOfPlane) });
    }

    if ((this.isTMSFormulation) || (this.isTETMSFormulation)) {
      addVar("H" + outOfPlane, this.sDimMax, "Magnetic_field_x#" + outOfPlane, new String[] { mode.getAssign("scH" + outOfPlane) + "+" + mode.getAssign("Hi" + outOfPlane) });
    }

    if ((!axisymmetric) && ((this.isTMFormulation) || (this.isFullFormulation)) && (this.harmonic)) {
      addVar("scH" + outOfPlane, this.sDimMax, "Scattered_magnetic_field_x#" + outOfPlane, new String[] { mode.getAssign("H" + outOfPlane) + "-" + mode.getAssign("Hi" + outOfPlane) });
    }

    String[] outOfPlaneOnly = new String[] { outOfPlane };
    // Component lists for the time-dependent constitutive relations: TMT has an out-of-plane B and
    // H, TETMT has all components, and the rest fall back to the in-plane pair. The electric list
    // mirrors this with TET using only the out-of-plane E.
    String[] magneticDims = this.isTMTFormulation ? outOfPlaneOnly : this.isTETMTFormulation ? fieldDims : inPlane;

    String[] electricDims = this.isTETFormulation ? outOfPlaneOnly : this.isTETMTFormulation ? fieldDims : inPlane;

    if (this.timeDependent) {
      ConstitutiveRelationMagnetic.Instance().addVectorVarData(this, domainEqu, mode, "", magneticDims, magneticDims, this.sDimMax, this.sizeO, false, false);

      ConstitutiveRelationElectric.Instance().addVectorVarData(this, domainEqu, mode, "", electricDims, electricDims, this.sDimMax, this.sizeN, false, false);

      ConstitutiveRelationMagnetic.Instance().addMagneticFieldVarData(this, domainEqu, mode, "mur", magneticDims, magneticDims, this.sDimMax, this.sizeO);
    }

    if (!this.timeDependent) {
      // Without time dependence, hysteresis losses are 0.5*real(j*omega*B . conj(H)). The vectors
      // are first reduced to their in-plane parts for TE-type and to the out-of-plane part for
      // TM-type so that only solved components enter the dot product.
      VectorVariable fluxDensity = new VectorVariable(mode, "B", this.sDim.getSDim());
      VectorVariable magneticField = new VectorVariable(mode, "H", this.sDim.getSDim());
      if ((this.isTEFormulation) || (this.isTESFormulation)) {
        magneticField = magneticField.inPlaneVector(mode);
        fluxDensity = fluxDensity.inPlaneVector(mode);
      }
      else if ((this.isTMFormulation) || (this.isTMSFormulation))
      {
        magneticField = new VectorVariable(new String[] { magneticField.outOfPlane(mode) });
        fluxDensity = new VectorVariable(new String[] { fluxDensity.outOfPlane(mode) });
      }

      new VectorVariable(new String[] { fluxDensity.mul("0.5*j*" + mode.getAssign("omega")).dotconj(magneticField) }).op("real").addVar(this, this.sDimMax, new String[] { "Qmav" }, new String[] { "Magnetic_hysteresis_losses" }, "volumetric heat source");
    }

    // Refractive index and the epsilon and mu tensors are defined once over the domains with sizes
    // sizeN and sizeO. The D, B and heating expressions below read the resulting epsilon, mu and
    // sigma component names.
    RefractiveIndex.addVarData(this, domainEqu, mode, "n", "epsilonr", "sigma", "mur", this.sDimMax, this.sizeN, this.sizeO, true, false);

    Anisotropy.addMatrixVarData(this, mode, "epsilon", "Permittivity", mode.getAssign("epsilon0"), "epsilonr", null, this.sDimMax, this.sizeN);

    Anisotropy.addMatrixVarData(this, mode, "mu", "Permeability", mode.getAssign("mu0"), "mur", null, this.sDimMax, this.sizeO);

    if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
      addGaugeScaling("mur");
    }
    // Each accumulator collects "+term" pieces across the loop and is trimmed with substring(1)
    // before use. The guards that fill a sum match the guards that later read it, so substring
    // never meets an empty string; changing one guard without the other would throw
    // StringIndexOutOfBoundsException.
    String normESum = "";
    String normDSum = "";
    String normBSum = "";
    String normHSum = "";
    String normPoavSum = "";
    String normPoSum = "";
    String magEnergySum = "";
    String elEnergySum = "";
    String heatingSum = "";
    String powerOutflowSum = "";
    String normScESum = "";
    String normScDSum = "";
    String normScBSum = "";
    String normScHSum = "";
    // Runs over fieldDims, which has two or three entries. Index i below 2 is an in-plane
    // component, and i = 2 (full and TETMS only) is the out-of-plane one. Several inner steps are
    // restricted to i < inPlane.length for that reason.
    for (int i = 0; i < fieldDims.length; i++)
    {
      if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
      {
        normBSum = normBSum + "+abs(" + mode.getAssign("B" + fieldDims[i]) + ")^2";

        normHSum = normHSum + "+abs(" + mode.getAssign("H" + fieldDims[i]) + ")^2";

        if ((this.harmonic) && (!axisymmetric)) {
          normScBSum = normScBSum + "+abs(" + mode.getAssign("scB" + fieldDims[i]) + ")^2";

          normScHSum = normScHSum + "+abs(" + mode.getAssign("scH" + fieldDims[i]) + ")^2";
        }
      }

      if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMTFormulation) || (this.isTETMTFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
      {
        normESum = normESum + "+abs(" + mode.getAssign("E" + fieldDims[i]) + ")^2";

        normDSum = normDSum + "+abs(" + mode.getAssign("D" + fieldDims[i]) + ")^2";

        if ((this.harmonic) && (!axisymmetric)) {
          normScESum = normScESum + "+abs(" + mode.getAssign("scE" + fieldDims[i]) + ")^2";

          normScDSum = normScDSum + "+abs(" + mode.getAssign("scD" + fieldDims[i]) + ")^2";
        }
      }

      // The power-flow norm sums instantaneous components when time-dependent and the "av"
      // time-averaged components otherwise, matching the names defined later in each branch.
      if (this.timeDependent)
        normPoSum = normPoSum + "+abs(" + mode.getAssign("Po" + fieldDims[i]) + ")^2";
      else {
        normPoavSum = normPoavSum + "+abs(" + mode.getAssign("Po" + fieldDims[i] + "av") + ")^2";
      }

      // These per-component strings are reset on every pass, so each D, Jd and Ji component gets
      // only its own row of the tensor product.
      String dExpr = "";
      String scDExpr = "";
      String jdExpr = "";
      String jiExpr = "";
      // Displacement current is jomega*D for frequency-domain TM-type formulations and the
      // mesh-time derivative of D for TMT and TETMT. For the TE-type formulations jdExpr stays
      // empty, but they never reach the Jd definition at 391.
      if ((!this.isTMTFormulation) && (!this.isTETMTFormulation))
      {
        if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation | this.isTETMSFormulation)) {
          jdExpr = mode.getAssign("jomega") + "*" + mode.getAssign("D" + fieldDims[i]);
        }
      }
      else jdExpr = "d(" + mode.getAssign("D" + fieldDims[i]) + "," + fem.getMeshTime() + ")";

      for (int comp = 0; comp < inPlane.length; comp++) {
        if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
        {
          // Builds row i of epsilon times in-plane E, for example with i = 0: epsilonxx*Ex +
          // epsilonxy*Ey.
          dExpr = dExpr + "+" + mode.getAssign("epsilon" + fieldDims[i] + inPlane[comp]) + "*" + mode.getAssign("E" + inPlane[comp]);

          if (!axisymmetric)
            scDExpr = scDExpr + "+" + mode.getAssign("epsilon" + fieldDims[i] + inPlane[comp]) + "*" + mode.getAssign("scE" + inPlane[comp]);

          // Adds the row-i part of conj(E) . sigma . E for the time-averaged heating, only for
          // in-plane rows so that sigma is indexed with in-plane names on both sides.
          if ((this.harmonic) && (i < inPlane.length))
            heatingSum = heatingSum + "+" + mode.getAssign("sigma" + inPlane[i] + inPlane[comp]) + "*" + mode.getAssign("E" + inPlane[comp]) + "*conj(" + mode.getAssign("E" + inPlane[i]) + ")";
        }

        if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation) || (this.isTMTFormulation) || (this.isTETMTFormulation))
        {
          jiExpr = jiExpr + "+" + mode.getAssign("sigma" + fieldDims[i] + inPlane[comp]) + "*" + mode.getAssign("E" + inPlane[comp]);
        }
      }

      if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) {
        // The term -j*real(omega)*E*conj(D) is added to heatingSum, which later enters Qav only
        // through 0.5*real(...); its real part picks up loss from a complex permittivity.
        heatingSum = heatingSum + "-j*real(" + mode.getAssign("omega") + ")*" + mode.getAssign("E" + fieldDims[i]) + "*conj(" + mode.getAssign("D" + fieldDims[i]) + ")";
      }

      // In full and TETMS the out-of-plane D is defined after the loop from the diagonal
      // permittivity, so here only in-plane rows are added; TM and TMS have only in-plane rows
      // anyway.
      if ((this.isTMFormulation) || (this.isTMSFormulation) || (((this.isFullFormulation) || (this.isTETMSFormulation)) && (i < inPlane.length))) {
        addVar("D" + fieldDims[i], this.sDimMax, "Electric_displacement_x#" + fieldDims[i], new String[] { dExpr.substring(1) });
      }

      if ((this.harmonic) && (!axisymmetric) && ((this.isTMFormulation) || (this.isTMSFormulation) || (((this.isFullFormulation) || (this.isTETMSFormulation)) && (i < inPlane.length)))) {
        addVar("scD" + fieldDims[i], this.sDimMax, "Scattered_electric_displacement_x#" + fieldDims[i], new String[] { scDExpr.substring(1) });
      }

      if ((this.isTMFormulation) || (this.isTMSFormulation) || (((this.isFullFormulation) || (this.isTETMSFormulation)) && (i < inPlane.length)) || (this.isTMTFormulation) || (this.isTETMTFormulation))
      {
        addVar("Jd" + fieldDims[i], this.sDimMax, "Displacement_current_density_x#" + fieldDims[i], new String[] { jdExpr });

        addVar("Ji" + fieldDims[i], this.sDimMax, "Induced_current_density_x#" + fieldDims[i], new String[] { jiExpr });
      }

      // Gauge variables for the potential formulations: the out-of-plane entry (reachable only in
      // TETMT) gets zero for both Gf and psi, while in-plane entries get a gradient projection of
      // A weighted by epsilonr, at the position of this coordinate within inPlane.
      if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
        if (fieldDims[i].equals(outOfPlane))
        {
          addVar("Gf" + fieldDims[i], this.sDimMax, "Gauge_fixed_field_x#" + fieldDims[i], new String[] { "0" });

          setDimension("Gf" + fieldDims[i], this.sDimMax, "magnetic potential");

          addVar("psi" + fieldDims[i], this.sDimMax, "Gauge_fixing_variable_x#" + fieldDims[i], new String[] { "0" });

          setDimension("psi" + fieldDims[i], this.sDimMax, "current density");
        }
        else
        {
          addVar("Gf" + fieldDims[i], this.sDimMax, "Gauge_fixed_field_x#" + fieldDims[i], gradientProjection("epsilonr", Em_Util.getVectorAssign(mode, "A", inPlane), FlStringUtil.indexOf(inPlane, fieldDims[i])));
        }
      }

      // Per-domain arrays for in-plane H and E and their incident and scattered parts. The loop
      // condition skips filling when i is the out-of-plane index, and every use of these arrays is
      // guarded by i < inPlane.length or by a formulation whose fieldDims is purely in-plane.
      String[] jwHExprs = new String[nDomains];
      String[] hiExprs = new String[nDomains];
      String[] jwEExprs = new String[nDomains];
      String[] eiExprs = new String[nDomains];
      String[] scHExprs = new String[nDomains];
      String[] scEExprs = new String[nDomains];
      for (int dom = 0; (i < inPlane.length) && (dom < nDomains); dom++) {
        if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
        {
          // murInverse is read as a flattened matrix with stride sDimMax: entry (sDimMax*comp +
          // i). With sDimMax = 2, i = 0 and comp = 1, index 2 is used.
          String[] murInverse = RefractiveIndex.murInverse(domainEqu, mode, "mur", this.sDimMax, dom);

          // jwH is mu0^-1 times the inverse relative permeability applied to jwB, and the incident
          // H is -murInverse . curl(Ei) / (mu0*jomega), from Faraday's law curl E = -j*omega*B.
          jwHExprs[dom] = "(";
          hiExprs[dom] = "-(";
          for (int comp = 0; comp < inPlane.length; comp++) {
            jwHExprs[dom] += "+" + murInverse[(this.sDimMax * comp + i)] + "*" + mode.getAssign("jwB" + inPlane[comp]);

            hiExprs[dom] += "+" + murInverse[(this.sDimMax * comp + i)] + "*(" + curlEi[comp][dom] + ")";
          }

          jwHExprs[dom] = (jwHExprs[dom] + ")/" + mode.getAssign("mu0"));
          hiExprs[dom] = (hiExprs[dom] + ")/(" + mode.getAssign("mu0") + "*" + mode.getAssign("jomega") + ")");

          scHExprs[dom] = "(";
          for (int comp = 0; comp < inPlane.length; comp++) {
            scHExprs[dom] += "+" + murInverse[(this.sDimMax * comp + i)] + "*" + mode.getAssign("scB" + inPlane[comp]);
          }

          scHExprs[dom] = (scHExprs[dom] + ")/" + mode.getAssign("mu0"));
        }

        if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
        {
          // epsilonInverse inverts a complex permittivity that includes n, epsilonr and sigma, so
          // conduction current is folded into Ampere's law curl H = j*omega*eps*E. Entry i
          // multiplies the first in-plane curl and entry sDimMax + i the second.
          String[] epsilonInverse = RefractiveIndex.complexEpsilonInverse(domainEqu, mode, "n", "epsilonr", "sigma", true, dom, this.sDimMax);

          // In TMS and TETMS the dependent variable is the scattered H, so the incident curl is
          // added to recover the total curl before inverting.
          jwEExprs[dom] = ("(" + epsilonInverse[i] + "*(" + mode.getAssign("curlH" + inPlane[0]) + ((!this.isTMSFormulation) && (!this.isTETMSFormulation) ? "" : "+" + curlHi[0][dom]) + ")+" + epsilonInverse[(this.sDimMax + i)] + "*(" + mode.getAssign("curlH" + inPlane[1]) + ((!this.isTMSFormulation) && (!this.isTETMSFormulation) ? "" : "+" + curlHi[1][dom]) + "))/" + mode.getAssign("epsilon0"));

          eiExprs[dom] = ("(" + epsilonInverse[i] + "*(" + curlHi[0][dom] + ")+" + epsilonInverse[(this.sDimMax + i)] + "*(" + curlHi[1][dom] + "))/(" + mode.getAssign("jomega") + "*" + mode.getAssign("epsilon0") + ")");

          // Scattered E uses the rotated derivatives of scH (dScH_y, -dScH_x), which are the
          // in-plane curl of an out-of-plane scattered H, divided by epsilon0 and jomega.
          scEExprs[dom] = ("(" + epsilonInverse[i] + "*" + dScH[1][dom] + "-" + epsilonInverse[(this.sDimMax + i)] + "*" + dScH[0][dom] + ")/" + mode.getAssign("epsilon0") + "/" + mode.getAssign("jomega"));
        }
      }

      if ((this.isTEFormulation) || (this.isTESFormulation) || (((this.isFullFormulation) || (this.isTETMSFormulation)) && (i < inPlane.length))) {
        addVar("jwH" + inPlane[i], this.sDimMax, "Magnetic_field_times_jomega_x#" + inPlane[i], jwHExprs);

        // H is recovered from jwH by dividing by jomega, so jwH must exist before this expression
        // is evaluated.
        addVar("H" + inPlane[i], this.sDimMax, "Magnetic_field_x#" + inPlane[i], new String[] { mode.getAssign("jwH" + inPlane[i]) + "/" + mode.getAssign("jomega") });
      }

      if ((!axisymmetric) && (this.harmonic) && ((this.isTESFormulation) || (this.isTEFormulation) || (((this.isTETMSFormulation) || (this.isFullFormulation)) && (i < inPlane.length)))) {
        addVar("scH" + inPlane[i], this.sDimMax, "Scattered_magnetic_field_x#" + inPlane[i], scHExprs);

        addVar("Hi" + inPlane[i], this.sDimMax, "Incident_magnetic_field_x#" + inPlane[i], hiExprs);
      }

      if ((this.isTMFormulation) || (this.isTMSFormulation) || (((this.isFullFormulation) || (this.isTETMSFormulation)) && (i < inPlane.length))) {
        addVar("E" + inPlane[i], this.sDimMax, "Electric_field_x#" + inPlane[i], new String[] { mode.getAssign("jwE" + inPlane[i]) + "/" + mode.getAssign("jomega") });

        addVar("jwE" + inPlane[i], this.sDimMax, "Electric_field_times_jomega_x#" + inPlane[i], jwEExprs);

        setDimension("E" + inPlane[i], this.sDimMax, "electric field");
      }

      if ((!axisymmetric) && (this.harmonic) && ((this.isTMSFormulation) || (this.isTMFormulation) || (((this.isTETMSFormulation) || (this.isFullFormulation)) && (i < inPlane.length)))) {
        addVar("scE" + inPlane[i], this.sDimMax, "Scattered_electric_field_x#" + inPlane[i], scEExprs);

        addVar("Ei" + inPlane[i], this.sDimMax, "Incident_electric_field_x#" + inPlane[i], eiExprs);
      }

      if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
        // Time-averaged energy sums H*conj(B) and E*conj(D) over the components each formulation
        // solves; TM-type and TE-type replace these after the loop because their loop terms are
        // missing.
        magEnergySum = magEnergySum + "+" + mode.getAssign("H" + fieldDims[i]) + "*conj(" + mode.getAssign("B" + fieldDims[i]) + ")";
      }

      if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) {
        elEnergySum = elEnergySum + "+" + mode.getAssign("E" + fieldDims[i]) + "*conj(" + mode.getAssign("D" + fieldDims[i]) + ")";
      }

      if (i < inPlane.length) {
        // Power outflow is the normal component n . Po over the in-plane directions, using
        // instantaneous names when time-dependent and "av" names otherwise.
        powerOutflowSum = powerOutflowSum + "+" + mode.getAssign("n" + inPlane[i]) + "*" + mode.getAssign("Po" + inPlane[i] + (this.timeDependent ? "" : "av"));
      }
    }

    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
      // Example with full formulation and out-of-plane z: D_z = epsilonzz*E_z; with TE it is
      // epsilon*E_z through the empty diagSuffix.
      addVar("D" + outOfPlane, this.sDimMax, "Electric_displacement_x#" + outOfPlane, new String[] { mode.getAssign("epsilon" + diagSuffix + diagSuffix) + "*" + mode.getAssign("E" + outOfPlane) });

      addVar("Jd" + outOfPlane, this.sDimMax, "Displacement_current_density_x#" + outOfPlane, new String[] { mode.getAssign("jomega") + "*" + mode.getAssign("D" + outOfPlane) });

      addVar("Ji" + outOfPlane, this.sDimMax, "Induced_current_density_x#" + outOfPlane, new String[] { mode.getAssign("sigma" + diagSuffix + diagSuffix) + "*" + mode.getAssign("E" + outOfPlane) });
    }

    if ((!axisymmetric) && (this.harmonic) && ((this.isTESFormulation) || (this.isTETMSFormulation) || (this.isTEFormulation) || (this.isFullFormulation))) {
      addVar("scD" + outOfPlane, this.sDimMax, "Scattered_electric_displacement_x#" + outOfPlane, new String[] { mode.getAssign("epsilon" + diagSuffix + diagSuffix) + "*" + mode.getAssign("scE" + outOfPlane) });
    }

    if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
      // Potential formulations are time-domain, so displacement current uses
      // FlApiUtil.timeDerivative of D instead of jomega*D.
      addVar("Jd" + outOfPlane, this.sDimMax, "Displacement_current_density_x#" + outOfPlane, new String[] { FlApiUtil.timeDerivative(mode, fem, mode.getAssign("D" + outOfPlane)) });

      addVar("Ji" + outOfPlane, this.sDimMax, "Induced_current_density_x#" + outOfPlane, new String[] { mode.getAssign("sigma" + diagSuffix + diagSuffix) + "*" + mode.getAssign("E" + outOfPlane) });
    }

    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
    {
      if ((this.isTESFormulation) || (this.isTETMSFormulation))
      {
        // jwB = -curl(E) by Faraday's law. In scattered formulations curlE holds only the
        // scattered curl, so the incident curl is added per domain inside the parentheses.
        addVar("jwB" + inPlane[0], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[0], FlApiUtil.addString("-(" + mode.getAssign("curlE" + inPlane[0]) + "+", curlEi[0], ")"));

        addVar("jwB" + inPlane[1], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[1], FlApiUtil.addString("-(" + mode.getAssign("curlE" + inPlane[1]) + "+", curlEi[1], ")"));
      }
      else
      {
        addVar("jwB" + inPlane[0], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[0], new String[] { "-" + mode.getAssign("curlE" + inPlane[0]) });

        addVar("jwB" + inPlane[1], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[1], new String[] { "-" + mode.getAssign("curlE" + inPlane[1]) });
      }

      // B is jwB divided by jomega, so it follows the sign and source choice made for jwB above.
      addVar("B" + inPlane[0], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[0], new String[] { mode.getAssign("jwB" + inPlane[0]) + "/" + mode.getAssign("jomega") });

      addVar("B" + inPlane[1], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[1], new String[] { mode.getAssign("jwB" + inPlane[1]) + "/" + mode.getAssign("jomega") });

      setDimension("B" + inPlane[0], this.sDimMax, "magnetic flux density");
      setDimension("B" + inPlane[1], this.sDimMax, "magnetic flux density");
      if ((this.isTESFormulation) || (this.isTETMSFormulation)) {
        // Scattered B comes directly from the scattered E derivatives: -dScE_y/jomega and
        // dScE_x/jomega, the in-plane curl divided by -jomega.
        addVar("scB" + inPlane[0], this.sDimMax, "Scattered_magnetic_flux_density_x#" + inPlane[0], FlApiUtil.addString(dScE[1], "-1/" + mode.getAssign("jomega") + "*"));

        addVar("scB" + inPlane[1], this.sDimMax, "Scattered_magnetic_flux_density_x#" + inPlane[1], FlApiUtil.addStringAfter(dScE[0], "/" + mode.getAssign("jomega")));
      }

      if ((!axisymmetric) && (this.harmonic) && ((this.isTEFormulation) || (this.isFullFormulation))) {
        addVar("scB" + inPlane[0], this.sDimMax, "Scattered_magnetic_flux_density_x#" + inPlane[0], FlApiUtil.addString(dScE[1], "-1/" + mode.getAssign("jomega") + "*"));

        addVar("scB" + inPlane[1], this.sDimMax, "Scattered_magnetic_flux_density_x#" + inPlane[1], FlApiUtil.addStringAfter(dScE[0], "/" + mode.getAssign("jomega")));
      }
    }

    if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
      addVar("B" + inPlane[0], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[0], new String[] { mode.getAssign("curlA" + inPlane[0]) });

      addVar("B" + inPlane[1], this.sDimMax, "Magnetic_flux_density_x#" + inPlane[1], new String[] { mode.getAssign("curlA" + inPlane[1]) });
    }

    if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) {
      // Out-of-plane B uses the diagonal permeability entry chosen through diagSuffix, as D_z does
      // with permittivity.
      addVar("B" + outOfPlane, this.sDimMax, "Magnetic_flux_density_x#" + outOfPlane, new String[] { mode.getAssign("mu" + diagSuffix + diagSuffix) + "*" + mode.getAssign("H" + outOfPlane) });
    }

    if ((this.isTMSFormulation) || (this.isTETMSFormulation) || ((this.harmonic) && (!axisymmetric) && ((this.isTMFormulation) || (this.isFullFormulation)))) {
      addVar("scB" + outOfPlane, this.sDimMax, "Scattered_magnetic_flux_density_x#" + outOfPlane, new String[] { mode.getAssign("mu" + diagSuffix + diagSuffix) + "*" + mode.getAssign("scH" + outOfPlane) });
    }

    if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
      addVar("B" + outOfPlane, this.sDimMax, "Magnetic_flux_density_x#" + outOfPlane, this.curlVariables);
    }

    // For formulations with a single electric (or, below, magnetic) component the norm is just the
    // absolute value of that component, with no sum.
    if ((this.isTEFormulation) || (this.isTETFormulation) || (this.isTESFormulation))
    {
      addVar("normE", this.sDimMax, "Electric_field_norm", new String[] { "abs(" + mode.getAssign("E" + outOfPlane) + ")" });

      addVar("normD", this.sDimMax, "Electric_displacement_norm", new String[] { "abs(" + mode.getAssign("D" + outOfPlane) + ")" });

      if ((this.harmonic) && (!axisymmetric)) {
        addVar("normscE", this.sDimMax, "Scattered_electric_field_norm", new String[] { "abs(" + mode.getAssign("scE" + outOfPlane) + ")" });

        addVar("normscD", this.sDimMax, "Scattered_electric_displacement_norm", new String[] { "abs(" + mode.getAssign("scD" + outOfPlane) + ")" });
      }
    }

    if ((this.isTMFormulation) || (this.isTMTFormulation) || (this.isTMSFormulation))
    {
      addVar("normH", this.sDimMax, "Magnetic_field_norm", new String[] { "abs(" + mode.getAssign("H" + outOfPlane) + ")" });

      addVar("normB", this.sDimMax, "Magnetic_flux_density_norm", new String[] { "abs(" + mode.getAssign("B" + outOfPlane) + ")" });

      if ((this.harmonic) && (!axisymmetric)) {
        addVar("normscH", this.sDimMax, "Scattered_magnetic_field_norm", new String[] { "abs(" + mode.getAssign("scH" + outOfPlane) + ")" });

        addVar("normscB", this.sDimMax, "Scattered_magnetic_flux_density_norm", new String[] { "abs(" + mode.getAssign("scB" + outOfPlane) + ")" });
      }
    }

    // Multi-component norms are sqrt of the accumulated squared magnitudes; substring(1) drops the
    // leading "+" of the first term.
    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
    {
      addVar("normB", this.sDimMax, "Magnetic_flux_density_norm", new String[] { "sqrt(" + normBSum.substring(1) + ")" });

      addVar("normH", this.sDimMax, "Magnetic_field_norm", new String[] { "sqrt(" + normHSum.substring(1) + ")" });

      if ((this.harmonic) && (!axisymmetric)) {
        addVar("normscB", this.sDimMax, "Scattered_magnetic_flux_density_norm", new String[] { "sqrt(" + normScBSum.substring(1) + ")" });

        addVar("normscH", this.sDimMax, "Scattered_magnetic_field_norm", new String[] { "sqrt(" + normScHSum.substring(1) + ")" });
      }
    }

    if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMTFormulation) || (this.isTETMTFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
    {
      addVar("normE", this.sDimMax, "Electric_field_norm", new String[] { "sqrt(" + normESum.substring(1) + ")" });

      addVar("normD", this.sDimMax, "Electric_displacement_norm", new String[] { "sqrt(" + normDSum.substring(1) + ")" });

      if ((this.harmonic) && (!axisymmetric)) {
        addVar("normscE", this.sDimMax, "Scattered_electric_field_norm", new String[] { "sqrt(" + normScESum.substring(1) + ")" });

        addVar("normscD", this.sDimMax, "Scattered_electric_displacement_norm", new String[] { "sqrt(" + normScDSum.substring(1) + ")" });
      }
    }

    if (this.timeDependent) {
      addVar("normPo", this.sDimMax, "Power_flow_norm", new String[] { "sqrt(" + normPoSum.substring(1) + ")" });
    }
    else
    {
      addVar("normPoav", this.sDimMax, "Power_flow_time_average_norm", new String[] { "sqrt(" + normPoavSum.substring(1) + ")" });
    }

    // Time-dependent energy densities are 1/2 E . D and 1/2 B . H over the solved components. The
    // out-of-plane term is used alone unless the potential formulation has in-plane components,
    // and TETMT adds both.
    if (this.timeDependent)
    {
      String weSum = "1/2*(";
      String weExpr;
      if ((!this.isTMTFormulation) && (!this.isTETMTFormulation)) {
        weExpr = weSum + mode.getAssign("E" + outOfPlane) + "*" + mode.getAssign("D" + outOfPlane) + ")";
      }
      else {
        for (int i = 0; i < inPlane.length; i++) {
          weSum = weSum + "+" + mode.getAssign("E" + inPlane[i]) + "*" + mode.getAssign("D" + inPlane[i]);
        }

        if (this.isTETMTFormulation) {
          weSum = weSum + "+" + mode.getAssign("E" + outOfPlane) + "*" + mode.getAssign("D" + outOfPlane);
        }

        weExpr = weSum + ")";
      }

      addVar("We", this.sDimMax, "Electric_energy_density", new String[] { weExpr });

      String wmSum = "1/2*(";
      String wmExpr;
      if ((!this.isTETFormulation) && (!this.isTETMTFormulation)) {
        wmExpr = wmSum + mode.getAssign("B" + outOfPlane) + "*" + mode.getAssign("H" + outOfPlane) + ")";
      }
      else {
        for (int i = 0; i < inPlane.length; i++) {
          wmSum = wmSum + "+" + mode.getAssign("B" + inPlane[i]) + "*" + mode.getAssign("H" + inPlane[i]);
        }

        if (this.isTETMTFormulation) {
          wmSum = wmSum + "+" + mode.getAssign("B" + outOfPlane) + "*" + mode.getAssign("H" + outOfPlane);
        }

        wmExpr = wmSum + ")";
      }

      addVar("Wm", this.sDimMax, "Magnetic_energy_density", new String[] { wmExpr });

      addVar("W", this.sDimMax, "Total_energy_density", new String[] { mode.getAssign("We") + "+" + mode.getAssign("Wm") });

      String heating = "";
      if ((!this.isTMTFormulation) && (!this.isTETMTFormulation)) {
        // Instantaneous resistive heating is (sigma*E + dD/dt) . E; for TMT and TETMT it expands
        // the in-plane sigma tensor and adds the out-of-plane term only in TETMT.
        heating = heating + "(" + mode.getAssign("sigma") + "*" + mode.getAssign("E" + outOfPlane) + "+" + FlApiUtil.timeDerivative(mode, fem, mode.getAssign("D" + outOfPlane)) + ")*" + mode.getAssign("E" + outOfPlane);
      }
      else
      {
        for (int i = 0; i < inPlane.length; i++) {
          for (int comp = 0; comp < inPlane.length; comp++) {
            heating = heating + "+" + mode.getAssign("sigma" + inPlane[i] + inPlane[comp]) + "*" + mode.getAssign("E" + inPlane[comp]) + "*" + mode.getAssign("E" + inPlane[i]);
          }

          heating = heating + "+" + FlApiUtil.timeDerivative(mode, fem, mode.getAssign("D" + inPlane[i])) + "*" + mode.getAssign("E" + inPlane[i]);
        }

        if (this.isTETMTFormulation) {
          heating = heating + "+" + mode.getAssign("sigma" + outOfPlane + outOfPlane) + "*" + mode.getAssign("E" + outOfPlane) + "*" + mode.getAssign("E" + outOfPlane) + "+" + FlApiUtil.timeDerivative(mode, fem, mode.getAssign("D" + outOfPlane)) + "*" + mode.getAssign("E" + outOfPlane);
        }
      }

      addVar("Q", this.sDimMax, "Resistive_heating", new String[] { heating });

      // Poynting vector E x H. With E = (0, 0, Ez) and in-plane H, S_x = -Ez*Hy and S_y = Ez*Hx;
      // the axisymmetric branch uses opposite signs. TETMT also needs an out-of-plane component,
      // so its array has three entries.
      String[] powerFlow = new String[this.isTETMTFormulation ? 3 : 2];
      if (this.isTETFormulation) {
        powerFlow[0] = ((axisymmetric ? "" : "-") + mode.getAssign("H" + inPlane[1]) + "*" + mode.getAssign("E" + outOfPlane));

        powerFlow[1] = ((axisymmetric ? "-" : "") + mode.getAssign("H" + inPlane[0]) + "*" + mode.getAssign("E" + outOfPlane));
      }
      else if (this.isTMTFormulation) {
        powerFlow[0] = ((axisymmetric ? "-" : "") + mode.getAssign("E" + inPlane[1]) + "*" + mode.getAssign("H" + outOfPlane));

        powerFlow[1] = ((axisymmetric ? "" : "-") + mode.getAssign("E" + inPlane[0]) + "*" + mode.getAssign("H" + outOfPlane));
      }
      else
      {
        powerFlow[0] = ((axisymmetric ? "-" : "") + mode.getAssign("E" + inPlane[1]) + "*" + mode.getAssign("H" + outOfPlane) + (axisymmetric ? "+" : "-") + mode.getAssign("H" + inPlane[1]) + "*" + mode.getAssign("E" + outOfPlane));

        powerFlow[1] = ((axisymmetric ? "-" : "") + mode.getAssign("H" + inPlane[0]) + "*" + mode.getAssign("E" + outOfPlane) + (axisymmetric ? "+" : "-") + mode.getAssign("E" + inPlane[0]) + "*" + mode.getAssign("H" + outOfPlane));

        powerFlow[2] = ((axisymmetric ? "-" : "") + mode.getAssign("E" + inPlane[0]) + "*" + mode.getAssign("H" + inPlane[1]) + (axisymmetric ? "+" : "-") + mode.getAssign("H" + inPlane[0]) + "*" + mode.getAssign("E" + inPlane[1]));
      }

      addVar("Po" + inPlane[0], this.sDimMax, "Power_flow_x#" + inPlane[0], new String[] { powerFlow[0] });

      addVar("Po" + inPlane[1], this.sDimMax, "Power_flow_x#" + inPlane[1], new String[] { powerFlow[1] });

      if (this.isTETMTFormulation) {
        addVar("Po" + outOfPlane, this.sDimMax, "Power_flow_x#" + outOfPlane, new String[] { powerFlow[2] });
      }
    }
    else
    {
      if ((this.isTMFormulation) || (this.isTMSFormulation)) {
        // TM and TMS accumulate no magnetic terms in the loop, so the magnetic energy is rebuilt
        // from the single out-of-plane H and B; TE and TES do the same for the electric energy at
        // 724.
        magEnergySum = "+" + mode.getAssign("H" + outOfPlane) + "*conj(" + mode.getAssign("B" + outOfPlane) + ")";
      }

      addVar("Wmav", this.sDimMax, "Magnetic_energy_density_time_average", new String[] { "0.25*real(" + magEnergySum.substring(1) + ")" });

      if ((this.isTEFormulation) || (this.isTESFormulation)) {
        elEnergySum = "+" + mode.getAssign("E" + outOfPlane) + "*conj(" + mode.getAssign("D" + outOfPlane) + ")";
      }

      addVar("Weav", this.sDimMax, "Electric_energy_density_time_average", new String[] { "0.25*real(" + elEnergySum.substring(1) + ")" });

      addVar("Wav", this.sDimMax, "Total_energy_density_time_average", new String[] { mode.getAssign("Wmav") + "+" + mode.getAssign("Weav") });

      if ((this.harmonic) && ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)))
      {
        heatingSum = heatingSum + "+" + mode.getAssign("sigma" + diagSuffix + diagSuffix) + "*abs(" + mode.getAssign("E" + outOfPlane) + ")^2";
      }

      if ((this.isTEFormulation) || (this.isTESFormulation)) {
        heatingSum = heatingSum + "-j*real(" + mode.getAssign("omega") + ")*" + mode.getAssign("E" + outOfPlane) + "*conj(" + mode.getAssign("D" + outOfPlane) + ")";
      }

      // Time-averaged heating is 0.5*real(heatingSum). The sum itself may start with "+" or "-",
      // so it is not trimmed.
      addVar("Qav", this.sDimMax, "Resistive_heating_time_average", new String[] { "0.5*real(" + heatingSum + ")" });

      setDimension("Qav", this.sDimMax, "volumetric heat source");

      String powerFlowX = "";
      String powerFlowY = "";
      if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
      {
        // Time-averaged power flow 0.5*real(E x conj(H)): the out-of-plane-E contribution is set
        // first and the out-of-plane-H contribution is appended, so the full and TETMS
        // formulations get both.
        powerFlowX = (axisymmetric ? "" : "-") + mode.getAssign("E" + outOfPlane) + "*conj(" + mode.getAssign("H" + inPlane[1]) + ")";

        powerFlowY = (axisymmetric ? "-" : "") + mode.getAssign("E" + outOfPlane) + "*conj(" + mode.getAssign("H" + inPlane[0]) + ")";
      }

      if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
      {
        powerFlowX = powerFlowX + (axisymmetric ? "-" : "+") + mode.getAssign("E" + inPlane[1]) + "*conj(" + mode.getAssign("H" + outOfPlane) + ")";

        powerFlowY = powerFlowY + (axisymmetric ? "+" : "-") + mode.getAssign("E" + inPlane[0]) + "*conj(" + mode.getAssign("H" + outOfPlane) + ")";
      }

      addVar("Po" + inPlane[0] + "av", this.sDimMax, "Power_flow_time_average_x#" + inPlane[0], new String[] { "0.5*real(" + powerFlowX + ")" });

      addVar("Po" + inPlane[1] + "av", this.sDimMax, "Power_flow_time_average_x#" + inPlane[1], new String[] { "0.5*real(" + powerFlowY + ")" });

      if ((this.isFullFormulation) || (this.isTETMSFormulation))
      {
        String powerFlowZ = ((axisymmetric ? "-" : "") + mode.getAssign("E" + inPlane[0]) + "*conj(" + mode.getAssign("H" + inPlane[1]) + ")" + (axisymmetric ? "+" : "-") + mode.getAssign("E" + inPlane[1]) + "*conj(" + mode.getAssign("H" + inPlane[0]) + ")");

        addVar("Po" + outOfPlane + "av", this.sDimMax, "Power_flow_time_average_x#" + outOfPlane, new String[] { "0.5*real(" + powerFlowZ + ")" });
      }
    }

    // When shcurl elements are not in use, explicit curl variables are added for the in-plane
    // potential components so that curlVariables[0] resolves to a defined variable.
    if ((!Em_Util.usingShcurl(mode, domainEqu)) && ((this.isTMTFormulation) || (this.isTETMTFormulation))) {
      Em_Util.addCurlVariables(this, mode, this.curlVariables, domainEqu, this.sDimMax, 0, this.isTETMTFormulation ? this.inPlaneIndices[1] : 1);
    }

    // Boundary integration weight, taken from radialScale so that axisymmetric boundary integrals
    // can carry the radial factor.
    addVar("dVolbnd", this.sDimMax - 1, "Area_integration_contribution", new String[] { this.radialScale });

    if ((this.isTESFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
    {
      // Placeholder surface source variables set to zero with a dimension; the actual source
      // expressions are handed to Scaling through sourceTerms under the same names near the end of
      // the constructor.
      addVar("Qsj1", this.sDimMax - 1, "Surface_current_source_term", new String[] { "0" });

      setDimension("Qsj1", this.sDimMax - 1, this.isTMSFormulation ? "current density" : "electric field/length");
    }

    if (this.isTETMSFormulation) {
      addVar("Qsj2", this.sDimMax - 1, "Surface_current_source_term", new String[] { "0" });

      setDimension("Qsj2", this.sDimMax - 1, "current density");
    }

    // Boundary material data uses the "bnd" names; the flag argument !timeDependent mirrors the
    // value true passed for domains in frequency-domain runs.
    RefractiveIndex.addVarData(this, boundaryEqu, mode, "nbnd", "epsilonrbnd", "sigmabnd", "murbnd", this.sDimMax - 1, this.sizeN, this.sizeO, !this.timeDependent, false);

    if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMTFormulation) || (this.isTETMTFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) {
      // Registers only the H0 and E0 components the formulation can use: out-of-plane H0 when H is
      // out-of-plane, in-plane H0 when E is out-of-plane, and E0 the other way round.
      addVectorComponent("H0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "H0"), this.outOfPlaneIndex);
    }

    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
      addVectorComponent("H0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "H0"), this.inPlaneIndices[0]);

      addVectorComponent("H0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "H0"), this.inPlaneIndices[1]);
    }

    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
      addVectorComponent("E0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "E0"), this.outOfPlaneIndex);
    }

    if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMTFormulation) || (this.isTETMTFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
    {
      addVectorComponent("E0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "E0"), this.inPlaneIndices[0]);

      addVectorComponent("E0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "E0"), this.inPlaneIndices[1]);
    }

    if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
      addVectorComponent("A0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "A0"), this.outOfPlaneIndex);
    }

    if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
      addVectorComponent("A0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "A0"), this.inPlaneIndices[0]);

      addVectorComponent("A0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "A0"), this.inPlaneIndices[1]);
    }

    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
      addVectorComponent("Js0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "Js0"), this.outOfPlaneIndex);
    }

    if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
      addVectorComponent("Js0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "Js0"), this.inPlaneIndices[0]);

      addVectorComponent("Js0", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "Js0"), this.inPlaneIndices[1]);
    }

    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
    {
      // Surface current from the jump in tangential H across the boundary, Js = n x (H_down -
      // H_up), reduced to its out-of-plane component un_x*(dHy) - un_y*(dHx); the sign flips in
      // axisymmetric geometry.
      addVar("Js" + outOfPlane, this.sDimMax - 1, "Surface_current_density_x#" + outOfPlane, new String[] { (axisymmetric ? "-" : "") + "(un" + inPlane[0] + "*(" + mode.getAssign("H" + inPlane[1]) + "_down-" + mode.getAssign("H" + inPlane[1]) + "_up)-un" + inPlane[1] + "*(" + mode.getAssign("H" + inPlane[0]) + "_down-" + mode.getAssign("H" + inPlane[0]) + "_up))" });
    }

    if ((this.isTMTFormulation) || (this.isTETMTFormulation))
    {
      addVar("Js" + inPlane[0], this.sDimMax - 1, "Surface_current_density_x#" + inPlane[0], new String[] { (axisymmetric ? "-" : "") + "un" + inPlane[1] + "*(" + mode.getAssign("H" + outOfPlane) + "_down-" + mode.getAssign("H" + outOfPlane) + "_up)" });

      addVar("Js" + inPlane[1], this.sDimMax - 1, "Surface_current_density_x#" + inPlane[1], new String[] { (axisymmetric ? "" : "-") + "un" + inPlane[0] + "*(" + mode.getAssign("H" + outOfPlane) + "_down-" + mode.getAssign("H" + outOfPlane) + "_up)" });
    }

    this.hasSkinDepthBoundary = false;
    String[] skinDepths = new String[boundaryEqu.length()];
    // Skin depth is 1/real(sqrt(j*omega*mu*(sigma + j*omega*eps))), the inverse of the attenuation
    // part of the propagation constant, built from the boundary material names. Boundaries of
    // other types get an empty string, and the variable is added only when at least one "(IM)"
    // boundary exists.
    String boundaryMu = mode.getAssign("mu0") + "*" + mode.getAssign("murbnd");

    String boundaryEpsilon = mode.getAssign("epsilon0") + "*" + mode.getAssign("epsilonrbnd");

    for (int i = 0; i < boundaryEqu.length(); i++)
      if (boundaryEqu.get("type").get(i).get().equals("(IM)")) {
        this.hasSkinDepthBoundary = true;
        skinDepths[i] = ("1/real(sqrt(j*" + mode.getAssign("omega") + "*" + boundaryMu + "*(" + mode.getAssign("sigmabnd") + "+j*" + mode.getAssign("omega") + "*" + boundaryEpsilon + ")" + "))");
      }
      else
      {
        skinDepths[i] = "";
      }

    if (this.hasSkinDepthBoundary) {
      addVar("deltabnd", this.sDimMax - 1, "Skin_depth", skinDepths);

      setDimension("deltabnd", this.sDimMax - 1, "length");
    }

    if (this.isTETFormulation) {
      // Surface heating is Js . E, instantaneous for time-dependent formulations and
      // 0.5*real(Js*conj(E)) for the frequency-domain ones.
      addVar("Qs", this.sDimMax - 1, "Surface_resistive_heating", new String[] { mode.getAssign("Js" + outOfPlane) + "*" + mode.getAssign("E" + outOfPlane) });
    }

    if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
      addVar("Qsav", this.sDimMax - 1, "Surface_resistive_heating_time_average", new String[] { "0.5*real(" + mode.getAssign("Js" + outOfPlane) + "*conj(" + mode.getAssign("E" + outOfPlane) + "))" });
    }

    if (this.isTETMTFormulation) {
      addVar("Qs", this.sDimMax - 1, "Surface_resistive_heating", new String[] { mode.getAssign("Js" + outOfPlane) + "*" + mode.getAssign("E" + outOfPlane) + "+" + mode.getAssign("Js" + inPlane[0]) + "*" + mode.getAssign("E" + inPlane[0]) + "+" + mode.getAssign("Js" + inPlane[1]) + "*" + mode.getAssign("E" + inPlane[1]) });
    }

    if (this.isTMTFormulation) {
      addVar("Qs", this.sDimMax - 1, "Surface_resistive_heating", new String[] { mode.getAssign("Js" + inPlane[0]) + "*" + mode.getAssign("E" + inPlane[0]) + "+" + mode.getAssign("Js" + inPlane[1]) + "*" + mode.getAssign("E" + inPlane[1]) });
    }

    if (this.timeDependent) {
      String normalH = "";
      if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
        for (int i = 0; i < this.sDimMax; i++) {
          // Tangential H is H - (n . H) n, built from the summed normal component.
          normalH = normalH + "+" + mode.getAssign("n" + inPlane[i]) + "*" + mode.getAssign("H" + inPlane[i]);
        }

        for (int i = 0; i < this.sDimMax; i++) {
          addVar("tH" + inPlane[i], this.sDimMax - 1, "Tangential_magnetic_field_x#" + inPlane[i], new String[] { mode.getAssign("H" + inPlane[i]) + "-(" + normalH + ")*" + mode.getAssign("n" + inPlane[i]) });
        }
      }

      if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
        for (int i = 0; i < this.sDimMax; i++) {
          // The expression is minus the time-derivative name of "t" plus the dependent variable, a
          // boundary potential component that getDimDescr describes as magnetic potential, so tE
          // follows E = -dA/dt on the boundary.
          addVar("tE" + inPlane[i], this.sDimMax - 1, "Tangential_electric_field_x#" + inPlane[i], new String[] { "-t" + this.dimVars[(this.isTMTFormulation ? i : this.inPlaneIndices[i])] + "t" });

          setDimension("tE" + inPlane[i], this.sDimMax - 1, "electric field");
        }
      }

      addVar("nPo", this.sDimMax - 1, "Power_outflow", new String[] { powerOutflowSum.substring(1) });

      addVector("kdir", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "kdir"));
    }
    else {
      // Frequency-domain boundaries also get source point and wave direction vectors when not
      // axisymmetric, plus far-field and port variables below.
      addVar("nPoav", this.sDimMax - 1, "Power_outflow_time_average", new String[] { powerOutflowSum.substring(1) });
      if (!axisymmetric) {
        addVector("srcpnt", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "srcpnt"));
        addVector("kdir", this.sDimMax - 1, mode.getCoeffDescr(this.sDimMax - 1, "kdir"));
      }
      if (mode.farField() != null) {
        Coeff farFieldCoeff = boundaryEqu.get("farfield");
        if (farFieldCoeff != null) {
          // Collects far-field names from every component of every boundary's "farfield"
          // coefficient; FlUniqueStrList drops duplicates, so a name shared by several boundaries
          // yields one set of variables.
          FlUniqueStrList farFieldList = new FlUniqueStrList();
          for (int i = 0; i < farFieldCoeff.length(); i++)
            for (int comp = 0; comp < farFieldCoeff.get(i).length(); comp++) {
              farFieldList.add(farFieldCoeff.get(i).getPlain(comp, 0));
            }

          this.farFieldNames = farFieldList.toArray();
          checkFarFieldNames(this.farFieldNames);

          // Comma-separated in-plane coordinate list, for example "x,y", used as the argument list
          // of each far-field function call.
          String coordList = "";
          for (int i = 0; i < this.sDimMax; i++) {
            if (i > 0) {
              coordList = coordList + ",";
            }
            coordList = coordList + inPlane[i];
          }

          Coeff[] farFieldTypes = new Coeff[farFieldList.size()];
          for (int i = 0; i < farFieldList.size(); i++) {
            // An empty name makes no variables, but still gets a normal-coefficient entry below so
            // that farFieldTypes stays aligned with farFieldList.
            if (farFieldList.get(i).length() > 0) {
              if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
              {
                addVar(farFieldList.get(i) + outOfPlane, this.sDimMax, "Far-field_variable#" + farFieldList.get(i) + outOfPlane, new String[] { farFieldList.get(i) + outOfPlane + "(" + coordList + ")" });

                setDimension(farFieldList.get(i) + outOfPlane, this.sDimMax, "electric field");

                addVar("norm" + farFieldList.get(i), this.sDimMax, "Far-field_variable#norm" + farFieldList.get(i), new String[] { "abs(" + mode.getAssign(farFieldList.get(i) + outOfPlane) + ")" });

                setDimension("norm" + farFieldList.get(i), this.sDimMax, "electric field");

                // Level in decibels is 20*log10 of the norm; for example a norm of 10 gives 20.
                addVar("norm" + farFieldList.get(i) + "dB", this.sDimMax, "Far-field_variable_dB#norm" + farFieldList.get(i), new String[] { "20*log10(" + mode.getAssign("norm" + farFieldList.get(i)) + ")" });

                setDimension("norm" + farFieldList.get(i) + "dB", this.sDimMax, "dimensionsless");
              }

              if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
              {
                VectorVariable farFieldVector = new VectorVariable(mode, farFieldList.get(i), inPlane);

                new VariableExpression(mode, inPlane.length).appendVector(farFieldVector).append("(").append(coordList).append(")").addVar(this, this.sDimMax, farFieldList.get(i), "Far-field_variable_xy#" + farFieldList.get(i), inPlane, "electric field");

                addVar("norm" + farFieldList.get(i), this.sDimMax, "Far-field_variable#norm" + farFieldList.get(i), new String[] { farFieldVector.norm() });

                setDimension("norm" + farFieldList.get(i), this.sDimMax, "electric field");

                addVar("norm" + farFieldList.get(i) + "dB", this.sDimMax, "Far-field_variable_dB#norm" + farFieldList.get(i), new String[] { "20*log10(" + farFieldVector.norm() + ")" });

                setDimension("norm" + farFieldList.get(i) + "dB", this.sDimMax, "dimensionsless");
              }
            }

            farFieldTypes[i] = mode.farField().createNormalCoeff(mode, farFieldList.get(i), boundaryEqu, fem, farFieldCoeff, this);
          }

          // For each boundary, the type comes from the normal coefficient of whichever far-field
          // name that boundary lists. When a boundary lists several names the last match in list
          // order wins, and boundaries with none keep 0.
          int[] farFieldType = new int[boundaryEqu.length()];
          for (int i = 0; i < farFieldList.size(); i++) {
            for (int bnd = 0; bnd < boundaryEqu.length(); bnd++) {
              CoeffValue value = farFieldCoeff.get(bnd);
              String[] names = new String[value.length()];
              for (int comp = 0; comp < value.length(); comp++) {
                names[comp] = value.getPlain(comp, 0);
              }
              if (FlStringUtil.indexOf(names, farFieldList.get(i)) != -1) {
                farFieldType[bnd] = farFieldTypes[i].get(bnd).getInt();
              }
            }
          }
          // The sign index is farFieldType + i (or 1 - i when axisymmetric). With type 0 and not
          // axisymmetric, i = 0 picks "" and i = 1 picks "-". With type 1 these flip, so the type
          // reverses the orientation of the cross products. Types outside 0 and 1 would index past
          // the arrays.
          String[] signs = { "", "-", "" };

          String[] crossSigns = { "+", "-", "+" };

          String[][] nxE = FlApiUtil.zeroStringArray(3, boundaryEqu.length());
          String[][] nxCurlE = FlApiUtil.zeroStringArray(3, boundaryEqu.length());
          for (int i = 0; i < 2; i++) {
            for (int bnd = 0; bnd < boundaryEqu.length(); bnd++) {
              if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
                // n x E for an out-of-plane E is (n_y*Ez, -n_x*Ez); the scattered formulations use
                // scE instead of the total field.
                nxE[i][bnd] = (mode.getAssign(((!this.isTESFormulation) && (!this.isTETMSFormulation) ? "E" : "scE") + outOfPlane) + "*" + signs[(farFieldType[bnd] + (axisymmetric ? 1 - i : i))] + mode.getAssign("n" + inPlane[(1 - i)]));

                nxCurlE[2][bnd] = nxCurlE[2][bnd] + crossSigns[(farFieldType[bnd] + (axisymmetric ? 1 - i : i))] + mode.getAssign("n" + inPlane[i]) + "*" + mode.getAssign("curlE" + inPlane[(1 - i)]);
              }

              if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) {
                nxE[2][bnd] = nxE[2][bnd] + crossSigns[(farFieldType[bnd] + (axisymmetric ? 1 - i : i))] + mode.getAssign("n" + inPlane[i]) + "*" + mode.getAssign(((!this.isTMSFormulation) && (!this.isTETMSFormulation) ? "E" : "scE") + inPlane[(1 - i)]);

                // Since curl E = -j*omega*mu*H, the in-plane n x curl(E) for an out-of-plane H is
                // -jomega*mu*(n x H) with the same sign pattern as nxE.
                nxCurlE[i][bnd] = ("-" + mode.getAssign("jomega") + "*" + mode.getAssign("mu") + "*(" + signs[(farFieldType[bnd] + (axisymmetric ? 1 - i : i))] + mode.getAssign("n" + inPlane[(1 - i)]) + "*" + mode.getAssign(((!this.isTMSFormulation) && (!this.isTETMSFormulation) ? "H" : "scH") + outOfPlane) + ")");
              }
            }
          }

          for (int i = 0; i < 2; i++) {
            addVar("nxE" + inPlane[i], this.sDimMax - 1, "Tangential_electric_field#" + inPlane[i], nxE[i]);

            setDimension("nxE" + inPlane[i], this.sDimMax - 1, "electric field");

            addVar("nxcurlE" + inPlane[i], this.sDimMax - 1, "Tangential_curl_of_E#" + inPlane[i], nxCurlE[i]);

            setDimension("nxcurlE" + inPlane[i], this.sDimMax - 1, "electric field/length");
          }

          addVar("nxE" + outOfPlane, this.sDimMax - 1, "Tangential_electric_field#" + outOfPlane, nxE[2]);

          setDimension("nxE" + outOfPlane, this.sDimMax - 1, "electric field");

          addVar("nxcurlE" + outOfPlane, this.sDimMax - 1, "Tangential_curl_of_E#" + outOfPlane, nxCurlE[2]);

          setDimension("nxcurlE" + outOfPlane, this.sDimMax - 1, "electric field/length");
        }
      }

      // Port wave impedances use betaport: TE omega*mu/beta, TM beta/(omega*epsilon), TEM
      // sqrt(mu/epsilon).
      addVar("Z_TE", this.sDimMax - 1, "Wave_impedance_TE_waves", new String[] { mode.getAssign("omega") + "*" + mode.getAssign("mu") + "/" + mode.getAssign("betaport") });

      addVar("Z_TM", this.sDimMax - 1, "Wave_impedance_TM_waves", new String[] { mode.getAssign("betaport") + "/(" + mode.getAssign("omega") + "*" + mode.getAssign("epsilon") + ")" });

      addVar("Z_TEM", this.sDimMax - 1, "Wave_impedance_TEM_waves", new String[] { "sqrt(" + mode.getAssign("mu") + "/" + mode.getAssign("epsilon") + ")" });

      // Port variables are created only on this frequency-domain path, after betaport's consumers
      // above have been defined by name.
      addPortVariables(pairMode);
    }

    FlStringList incidentNames = new FlStringList();

    FlHashMap sourceTerms = new FlHashMap();

    // incidentNames lists the incident fields present so that Scaling can include them in the
    // boundary setup.
    if ((!axisymmetric) && (this.harmonic)) {
      if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
        incidentNames.add("Ei" + outOfPlane);
      }
      if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) {
        incidentNames.add("Hi" + outOfPlane);
      }
    }
    if ((!axisymmetric) && ((this.isTESFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))) {
      VectorVariable normal = new VectorVariable("#N", inPlane);
      int sourceIndex = 1;
      if ((this.isTESFormulation) || (this.isTETMSFormulation)) {
        // Surface source for scattered E: n x Hi scaled by dVolbnd, jomega and mu0, as a 2D cross
        // product. "#N" and "#OP" are placeholder tokens used as they stand.
        sourceTerms.put("Qsj" + sourceIndex++, normal.mul(mode.getAssign("dVolbnd")).mul(mode.getAssign("jomega")).mul(mode.getAssign("mu0")).cross2D(new VectorVariable(mode, "Hi", inPlane).op("#OP")));
      }
      if ((this.isTMSFormulation) || (this.isTETMSFormulation)) {
        // Surface source for scattered H uses -epsilon0 and the incident E. sourceIndex
        // increments, so in TETMS the E source is Qsj1 and the H source is Qsj2, matching the two
        // placeholders defined earlier.
        sourceTerms.put("Qsj" + sourceIndex++, normal.mul(mode.getAssign("dVolbnd")).mul(mode.getAssign("jomega")).mul(mode.getAssign("epsilon0")).mul("-1").cross2D(new VectorVariable(mode, "Ei", inPlane).op("#OP")));
      }

      String[] powerFlowNames = FlStringUtil.append("av", new VectorVariable("Po", inPlane).toArray());

      sourceTerms.put("nPoav", normal.dot(new VectorVariable(mode, powerFlowNames).op("#OP")));
    }

    if (!pairMode) {
      // Non-pair objects scale boundary contributions with dVolbnd and the radial axis; pair
      // objects route the same sourceTerms through the pair-current path instead.
      Scaling.setBoundaryDvol(mode, this, fem, getEqu(this.sDimMax - 1), sourceTerms, incidentNames.toArray(), "dVolbnd", "Stype", mode.getSDim().getRadialAxis());
    }
    else {
      Scaling.setBoundaryCurrentPairs(mode, getEqu(this.sDimMax - 1), fem, this, sourceTerms);
    }

    // Lumped ports run last because they overwrite per-boundary Js components and reuse E0norm
    // entries defined earlier; registration follows so that the registered object is complete.
    addLumpedPortVariables(pairMode);
    if (!pairMode)
      this.varDataRegistry.register(this);
  }

  /**
   * Groups field component names into plot vectors for the domain (edim == sDimMax) or boundary
   * (edim == sDimMax - 1) level. Any other edim returns an empty Variables.
   */
  @SneakyThrows
  public Variables getVectorPlotData(int edim)
  {
    boolean axisymmetric = this.sDim.isAxisymmetric();
    String[] components = new String[this.sDimMax];
    String[] inPlane = this.sDim.sDimCompute();
    Variables variables = new Variables();

    String[] fieldNames = getVectorFieldNames();
    String[] descriptions;
    // Description order must match getVectorFieldNames: entry k describes fieldNames[k], and entry
    // fieldNames.length + k describes its scattered counterpart. For example, TE has fieldNames
    // {H, B}, so the scattered H description sits at index 2.
    if ((this.isTEFormulation) || (this.isTETFormulation) || (this.isTESFormulation))
      descriptions = new String[] { "Magnetic_field", "Magnetic_flux_density", "Scattered_magnetic_field", "Scattered_magnetic_flux_density" };
    else if ((this.isTMFormulation) || (this.isTMTFormulation) || (this.isTMSFormulation))
      descriptions = new String[] { "Electric_field", "Electric_displacement", "Scattered_electric_field", "Scattered_electric_displacement" };
    else {
      descriptions = new String[] { "Electric_field", "Electric_displacement", "Magnetic_field", "Magnetic_flux_density", "Scattered_electric_field", "Scattered_electric_displacement", "Scattered_magnetic_field", "Scattered_magnetic_flux_density" };
    }

    if (edim == this.sDimMax) {
      for (int k = 0; k < fieldNames.length; k++) {
        for (int i = 0; i < this.sDimMax; i++)
          components[i] = (fieldNames[k] + inPlane[i]);

        // components is reused across iterations, so each stored vector is a clone; without it
        // every entry would end up with the last field's names.
        variables.set(descriptions[k], components.clone());
      }

      if ((this.harmonic) && (!axisymmetric)) {
        for (int k = 0; k < fieldNames.length; k++) {
          for (int i = 0; i < this.sDimMax; i++)
            components[i] = ("sc" + fieldNames[k] + inPlane[i]);

          variables.set(descriptions[(fieldNames.length + k)], components.clone());
        }
      }

      if (!this.timeDependent) {
        variables.set("Power_flow_time_average", new String[] { "Po" + inPlane[0] + "av", "Po" + inPlane[1] + "av" });
      }
      else {
        variables.set("Power_flow", new String[] { "Po" + inPlane[0], "Po" + inPlane[1] });
      }

      if (this.isTMTFormulation) {
        // For TMT the first two dependent variables are the in-plane potential components, offered
        // as the magnetic potential vector on both domains and boundaries.
        variables.set("Magnetic_potential", new String[] { getEqu(this.sDimMax).dimCompute()[0], getEqu(this.sDimMax).dimCompute()[1] });
      }
    }

    if ((edim == this.sDimMax - 1) && (this.isTMTFormulation)) {
      variables.set("Magnetic_potential", new String[] { getEqu(this.sDimMax).dimCompute()[0], getEqu(this.sDimMax).dimCompute()[1] });

      variables.set("Surface_current_density", new String[] { "Js" + inPlane[0], "Js" + inPlane[1] });
    }

    return variables;
  }

  /**
   * H and B for TE-type formulations, E and D for TM-type, and all four for the rest. Both vector
   * and scalar plot listings rely on this order.
   */
  private String[] getVectorFieldNames()
  {
    String[] names;
    if ((this.isTEFormulation) || (this.isTETFormulation) || (this.isTESFormulation))
      names = new String[] { "H", "B" };
    else if ((this.isTMFormulation) || (this.isTMTFormulation) || (this.isTMSFormulation))
      names = new String[] { "E", "D" };
    else {
      names = new String[] { "E", "D", "H", "B" };
    }
    return names;
  }

  /**
   * The domain default is the magnetic field for TE-type formulations and the electric field
   * otherwise; on boundaries only TMT has a default.
   */
  public String getVectorPlotDefaults(int edim)
  {
    if (edim == this.sDimMax) {
      return (this.isTEFormulation) || (this.isTETFormulation) || (this.isTESFormulation) ? "Magnetic_field" : "Electric_field";
    }

    return this.isTMTFormulation ? "Magnetic_potential" : null;
  }

  /**
   * Lists scalar plot names for a given entity dimension. Names may repeat across sections, since
   * FlStringList is used without a uniqueness check. edim == 0 appends every variable name.
   */
  public String[] getScalarPlotNames(int edim)
  {
    FlStringList list = new FlStringList();
    String[] fieldNames = getVectorFieldNames();
    // The full formulation plots all three coordinates; the others plot only the in-plane pair.
    String[] dimNames = this.isFullFormulation ? this.sDim.getSDim() : this.sDim.sDimCompute();

    String outOfPlane = this.sDim.getOutOfPlane();
    boolean axisymmetric = this.sDim.isAxisymmetric();
    String[] depVars = getEqu(this.sDimMax).dimCompute();
    // Dependent and field variables are listed below the top dimension, except at points (edim ==
    // 0) in axisymmetric geometry.
    if ((edim < this.sDimMax) && ((!axisymmetric) || (edim > 0))) {
      if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
        list.add(this.electricFieldVar);
      }

      if ((this.harmonic) && (!axisymmetric) && ((this.isTEFormulation) || (this.isFullFormulation))) {
        list.add("scE" + outOfPlane);
      }
      else if ((this.harmonic) && ((this.isTESFormulation) || (this.isTETMSFormulation))) {
        list.add(depVars[0]);
      }

      if ((this.isTMFormulation) || (this.isFullFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) {
        list.add(this.magneticFieldVar);
      }

      if ((this.harmonic) && (!axisymmetric) && ((this.isTMFormulation) || (this.isFullFormulation))) {
        list.add("scH" + outOfPlane);
      }
      else if ((this.harmonic) && ((this.isTMSFormulation) || (this.isTETMSFormulation))) {
        list.add(depVars[(this.isTMSFormulation ? 0 : 1)]);
      }

      if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
        list.add(this.potentialVar);
      }

      if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
        for (int i = 0; i < this.sDimMax; i++) {
          list.add(depVars[(this.isTMTFormulation ? i : this.inPlaneIndices[i])]);
        }
      }
    }

    if (edim == this.sDimMax) {
      list.addAll(new String[] { "n", "epsilonr", "mur" });

      if ((this.harmonic) || (this.timeDependent))
        list.add("sigma");

      if ((this.isTETFormulation) || (this.isTETMTFormulation)) {
        list.addAll(new String[] { this.potentialVar });
      }

      if ((this.isTEFormulation) || (this.isTETFormulation) || (this.isTETMTFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation))
      {
        list.addAll(new String[] { this.electricFieldVar, "normE", "D" + outOfPlane, "normD" });

        if ((this.harmonic) && (!axisymmetric)) {
          list.addAll(new String[] { "scD" + outOfPlane });
        }
      }

      if ((this.harmonic) && (!axisymmetric) && ((this.isTEFormulation) || (this.isFullFormulation)))
        list.add("scE" + outOfPlane);
      else if ((this.harmonic) && ((this.isTESFormulation) || (this.isTETMSFormulation))) {
        list.add(depVars[0]);
      }

      if ((this.isTMFormulation) || (this.isTMTFormulation) || (this.isTETMTFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation))
      {
        list.addAll(new String[] { this.magneticFieldVar, "normH", "B" + outOfPlane, "normB" });

        if ((!axisymmetric) && (this.harmonic)) {
          list.addAll(new String[] { "scB" + outOfPlane });
        }
      }

      if ((this.harmonic) && (!axisymmetric) && ((this.isTMFormulation) || (this.isFullFormulation)))
        list.add("scH" + outOfPlane);
      else if ((this.harmonic) && ((this.isTMSFormulation) || (this.isTETMSFormulation))) {
        list.add(depVars[(this.isTMSFormulation ? 0 : 1)]);
      }

      if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
        list.addAll(new String[] { depVars[(this.isTMTFormulation ? 0 : this.inPlaneIndices[0])], depVars[(this.isTMTFormulation ? 1 : this.inPlaneIndices[1])] });
      }

      if (!this.timeDependent)
        list.addAll(new String[] { "Weav", "Wmav", "Wav", "Qav", "Qmav", "delta" });
      else {
        list.addAll(new String[] { "We", "Wm", "W", "Q" });
      }
      // The out-of-plane component of E or H is listed under electricFieldVar or magneticFieldVar
      // rather than the composed name, because that component may be a dependent variable or a
      // potential-derived variable.
      for (int i = 0; i < fieldNames.length; i++) {
        for (int k = 0; k < dimNames.length; k++)
          if ((dimNames[k].equals(outOfPlane)) && (fieldNames[i].equals("E")))
            list.add(this.electricFieldVar);
          else if ((dimNames[k].equals(outOfPlane)) && (fieldNames[i].equals("H")))
            list.add(this.magneticFieldVar);
          else
            list.add(fieldNames[i] + dimNames[k]);

        list.add("norm" + fieldNames[i]);
      }
      if ((this.harmonic) && (!axisymmetric)) {
        for (int i = 0; i < fieldNames.length; i++) {
          for (int k = 0; k < dimNames.length; k++) {
            list.add("sc" + fieldNames[i] + dimNames[k]);
          }

          list.add("normsc" + fieldNames[i]);
        }
      }

      for (int i = 0; i < dimNames.length; i++)
        list.add("Po" + dimNames[i] + (this.timeDependent ? "" : "av"));

      list.add("normPo" + (this.timeDependent ? "" : "av"));
    }

    // Boundary names: surface currents, tangential fields, power outflow, skin depth when any
    // "(IM)" boundary exists, surface heating, and far-field names when far-field variables were
    // built.
    if (edim == this.sDimMax - 1) {
      if ((this.isTEFormulation) || (this.isFullFormulation) || (this.isTETFormulation)) {
        list.add("Js" + outOfPlane);
      }

      for (int i = 0; i < this.sDimMax; i++) {
        if (this.isTMTFormulation) {
          list.add("Js" + dimNames[i]);
          list.add("tE" + dimNames[i]);
        }
        if (this.isTETFormulation)
          list.add("tH" + dimNames[i]);
      }
      if (!this.timeDependent)
        list.add("nPoav");
      else {
        list.add("nPo");
      }

      if (((this.isTEFormulation) || (this.isTMFormulation) || (this.isFullFormulation) || (this.isTESFormulation) || (this.isTMSFormulation) || (this.isTETMSFormulation)) && (this.hasSkinDepthBoundary))
        list.add("deltabnd");

      // Surface heating is offered for every formulation except TM and TMS.
      if ((!this.isTMFormulation) && (!this.isTMSFormulation)) {
        if (this.timeDependent)
          list.add("Qs");
        else {
          list.add("Qsav");
        }
      }

      if ((this.app.farField() != null) && ((edim == this.sDimMax - 1) || (edim == 1)) && (this.farFieldNames != null))
      {
        for (int i = 0; i < this.farFieldNames.length; i++) {
          if ((this.isTEFormulation) || (this.isTESFormulation) || (this.isFullFormulation) || (this.isTETMSFormulation)) {
            list.add(this.farFieldNames[i] + outOfPlane);
          }

          if ((this.isTMFormulation) || (this.isTMSFormulation) || (this.isFullFormulation) || (this.isTETMSFormulation)) {
            for (int k = 0; k < dimNames.length; k++) {
              list.add(this.farFieldNames[i] + dimNames[k]);
            }
          }

          list.add("norm" + this.farFieldNames[i]);
          list.add("norm" + this.farFieldNames[i] + "dB");
        }
      }
    }

    // Point level lists every variable known to this object via getGlobalPlotNames.
    if (edim == 0) {
      list.addAll(getGlobalPlotNames());
    }
    return list.toArray();
  }

  public String[] getGlobalPlotNames()
  {
    return this.vars.getNames();
  }

  public String getScalarPlotDefaults(int edim)
  {
    // Operator precedence groups this as (axisymmetric && edim <= 0) || TMT || TMS || TES ||
    // TETMS. In those cases the first variable name is returned, or the first dependent variable
    // when no variables exist.
    if ((this.sDim.isAxisymmetric()) && (edim <= 0) || (this.isTMTFormulation) || (this.isTMSFormulation) || (this.isTESFormulation) || (this.isTETMSFormulation)) {
      if (this.vars.size() > 0)
        return this.vars.getNames()[0];
      return getEqu(this.sDimMax).dimCompute()[0];
    }

    // Otherwise TM defaults to the magnetic field variable, TET and TETMT to the potential, and
    // the rest to the electric field variable.
    return this.isTMFormulation ? this.magneticFieldVar : (!this.isTETFormulation) && (!this.isTETMTFormulation) ? this.electricFieldVar : this.potentialVar;
  }

  /**
   * Adds descriptions and dimensions for dependent variables and their "t"-prefixed forms on top
   * of the inherited ones, with separate axisymmetric and Cartesian branches, then appends
   * Lagrange multiplier dimensions.
   */
  public Variables getDimDescr()
  {
    String[] depVars = getEqu(this.sDimMax).dimCompute();
    Variables dimDescr = super.getDimDescr();
    if (this.sDim.isAxisymmetric()) {
      if (this.isTETFormulation) {
        dimDescr.set(depVars[0], "", "Magnetic_potential_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[0], "magnetic potential");

        dimDescr.set("E" + this.sDim.getOutOfPlane(), "", "Electric_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension("E" + this.sDim.getOutOfPlane(), "electric field");
      }
      if ((this.isTEFormulation) || (this.isFullFormulation)) {
        dimDescr.set(depVars[0], "", "Electric_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[0], "electric field");
      }
      if ((this.isTMFormulation) || (this.isFullFormulation)) {
        // In the full formulation E is the first dependent variable and H the second; in TM, H is
        // the only one.
        dimDescr.set(depVars[(this.isFullFormulation ? 1 : 0)], "", "Magnetic_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[(this.isFullFormulation ? 1 : 0)], "magnetic field");
      }
      if (this.isTETMTFormulation) {
        dimDescr.set("t" + depVars[0], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[0]);

        dimDescr.set("t" + depVars[2], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[1]);

        dimDescr.setDimension("t" + depVars[0], "magnetic potential");
        dimDescr.setDimension("t" + depVars[2], "magnetic potential");
        for (int i = 0; i < this.sDim.getSDim().length; i++) {
          dimDescr.set(depVars[i], "", "Magnetic_potential_x#" + this.sDim.getSDim()[i]);

          dimDescr.setDimension(depVars[i], "magnetic potential");
          dimDescr.set("E" + this.sDim.getSDim()[i], "", "Electric_field_x#" + this.sDim.getSDim()[i]);

          dimDescr.setDimension("E" + this.sDim.getSDim()[i], "electric field");
        }
      }
    }
    else {
      if (this.isTETFormulation) {
        dimDescr.set(depVars[0], "", "Magnetic_potential_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[0], "magnetic potential");

        dimDescr.set("E" + this.sDim.getOutOfPlane(), "", "Electric_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension("E" + this.sDim.getOutOfPlane(), "electric field");
      }
      if ((this.isTEFormulation) || (this.isFullFormulation)) {
        dimDescr.set(depVars[0], "", "Electric_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[0], "electric field");
      }
      if ((this.isTMFormulation) || (this.isFullFormulation)) {
        dimDescr.set(depVars[(this.isFullFormulation ? 1 : 0)], "", "Magnetic_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[(this.isFullFormulation ? 1 : 0)], "magnetic field");
      }
      if (this.isTETMTFormulation) {
        dimDescr.set(depVars[0], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[0]);

        dimDescr.set(depVars[1], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[1]);

        dimDescr.set(depVars[2], "", "Magnetic_potential_x#" + this.sDim.getOutOfPlane());

        dimDescr.set("t" + depVars[0], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[0]);

        dimDescr.set("t" + depVars[1], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[1]);

        dimDescr.setDimension(depVars[0], "magnetic potential");
        dimDescr.setDimension(depVars[1], "magnetic potential");
        dimDescr.setDimension(depVars[2], "magnetic potential");
        dimDescr.setDimension("t" + depVars[0], "magnetic potential");
        dimDescr.setDimension("t" + depVars[1], "magnetic potential");
        for (int i = 0; i < this.sDim.getSDim().length; i++) {
          dimDescr.set("E" + this.sDim.getSDim()[i], "", "Electric_field_x#" + this.sDim.getSDim()[i]);

          dimDescr.setDimension("E" + this.sDim.getSDim()[i], "electric field");
        }
      }
      if ((this.isTESFormulation) || (this.isTETMSFormulation)) {
        dimDescr.set(depVars[0], "", "Scattered_electric_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[0], "electric field");
      }
      if ((this.isTMSFormulation) || (this.isTETMSFormulation)) {
        dimDescr.set(depVars[(this.isTETMSFormulation ? 1 : 0)], "", "Scattered_magnetic_field_x#" + this.sDim.getOutOfPlane());

        dimDescr.setDimension(depVars[(this.isTETMSFormulation ? 1 : 0)], "magnetic field");
      }
    }

    if (this.isTMTFormulation) {
      dimDescr.set(depVars[0], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[0]);

      dimDescr.set(depVars[1], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[1]);

      dimDescr.setDimension(depVars[0], "magnetic potential");
      dimDescr.setDimension(depVars[1], "magnetic potential");
      dimDescr.set("t" + depVars[0], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[0]);

      dimDescr.set("t" + depVars[1], "", "Magnetic_potential_x#" + this.sDim.sDimCompute()[1]);

      dimDescr.setDimension("t" + depVars[0], "magnetic potential");
      dimDescr.setDimension("t" + depVars[1], "magnetic potential");
      for (int i = 0; i < 2; i++) {
        dimDescr.set("E" + this.sDim.sDimCompute()[i], "", "Electric_field_x#" + this.sDim.sDimCompute()[i]);

        dimDescr.setDimension("E" + this.sDim.sDimCompute()[i], "electric field");
      }
    }
    // With shcurl elements the curl is a named variable of its own; a leading minus in
    // curlVariables[0] is removed to get that name.
    if ((Em_Util.usingShcurl(this.app, getEqu(this.sDimMax))) && ((this.isTMTFormulation) || (this.isTETMTFormulation))) {
      String curlName = this.curlVariables[0].startsWith("-") ? this.curlVariables[0].substring(1) : this.curlVariables[0];

      dimDescr.set(curlName, "");
      dimDescr.setDimension(curlName, "magnetic flux density");
    }

    // Neither time-dependent nor harmonic means an eigenvalue study, so the eigenvalue lambda is
    // described.
    if ((!this.timeDependent) && (!this.harmonic)) {
      dimDescr.set("lambda", "lambda");
      dimDescr.setDimension("lambda", "frequency");
    }
    if ((this.isTMTFormulation) || (this.isTETMTFormulation)) {
      // In TMT and TETMT the last dependent variable is the divergence condition variable;
      // addDerivativeVariable also treats that last position specially.
      dimDescr.set(depVars[(depVars.length - 1)], "", "Divergence_condition_variable");

      dimDescr.setDimension(depVars[(depVars.length - 1)], "magnetic flux density");

      dimDescr.set(depVars[(depVars.length - 1)] + "t", "", "Divergence_condition_variable_x#t");
    }

    if (this.sDim.isAxisymmetric()) {
      ArrayList list = new ArrayList();
      // Each case supplies three Lagrange multiplier entries: dimension-power arrays in
      // axisymmetric geometry and dimension names otherwise, chosen by time dependence and, for
      // eigen studies, by whether the mode is set to the electric field.
      if (this.timeDependent) {
        list.add(new int[] { -1, 1, -2, -1, 0, 0, 0, 0 });

        list.add(new int[] { 1, 1, -2, -1, 0, 0, 0, 0 });

        list.add(new int[] { 1, 1, -2, -1, 0, 0, 0, 0 });
      }
      else if (((RfApplMode)this.app).isEfield()) {
        list.add(new int[] { -1, 1, -3, -1, 0, 0, 0, 0 });

        list.add(UnitSystem.DIMENSIONLESS);
        list.add(UnitSystem.DIMENSIONLESS);
      }
      else
      {
        list.add(new int[] { -3, 0, 0, 1, 0, 0, 0, 0 });

        list.add(UnitSystem.DIMENSIONLESS);
        list.add(UnitSystem.DIMENSIONLESS);
      }
      addLagrangeMultipliersPowers(dimDescr, list.toArray());
    }
    else {
      FlStringList list = new FlStringList();
      if (this.timeDependent) {
        list.add("magnetic flux density");
        list.add("magnetic flux density");
        list.add("magnetic potential");
      }
      else if (((RfApplMode)this.app).isEfield()) {
        list.add("electric field/length");
        list.add("dimensionsless");
        list.add("dimensionsless");
      }
      else {
        list.add("current density");
        list.add("dimensionsless");
        list.add("dimensionsless");
      }
      addLagrangeMultipliers(dimDescr, list.toArray());
    }

    return dimDescr;
  }

  /**
   * Builds wave-port variables per boundary: propagation constants alpha and beta, mode fields E0
   * and H0, their power-normalized forms, and S-parameters when exactly one port is excited. Each
   * boundary index m fills entry m of every array.
   */
  private void addPortVariables(boolean pairMode)
    throws FlException
  {
    ApplEqu equ = getEqu(this.sDimMax - 1);

    String outOfPlane = this.app.getSDim().getOutOfPlane();
    String radialAxis = this.app.getSDim().getRadialAxis();
    int outOfPlaneIndex = this.app.getSDim().outOfPlaneIndex();

    Coeff portnrCoeff = equ.get("portnr");
    Coeff typeCoeff = equ.get("type");
    Coeff betaportCoeff = equ.get("betaport");
    Coeff modespecCoeff = equ.get("modespec");
    Coeff modenumCoeff = equ.get("modenum");
    Coeff applmodeCoeff = equ.get("applmode");
    Coeff cutoffOrBetaCoeff = equ.get("curofforbeta");
    Coeff e0Coeff = equ.get("E0");
    Coeff h0Coeff = equ.get("H0");
    Coeff inportCoeff = equ.get("inport");
    String[] betaExprs = new String[equ.length()];
    String[] alphaExprs = new String[equ.length()];
    String[] e0Exprs = new String[equ.length()];
    String[] h0Exprs = new String[equ.length()];
    String[] e0NormExprs = new String[equ.length()];
    String[] h0NormExprs = new String[equ.length()];
    String[] inPlane = this.sDim.sDimCompute();
    double[][] vtxCoord = this.fem.getGeomInfo().getVtxCoord();

    // classifyPorts groups boundaries with type "port" by the "portnr" coefficient; the maps and
    // names read next come from that classification.
    this.portInfo.classifyPorts(equ, pairMode, "portnr", "port");

    HashMap portBoundaries = this.portInfo.getMap(0);
    HashMap pairBoundaries = this.portInfo.getMap(5);
    HashMap pairFlags = this.portInfo.getMap(6);
    HashMap excludedBoundaries = this.portInfo.getMap(1);
    HashMap inports = this.portInfo.getMap(3);
    String[] portNumbers = this.portInfo.getNames();
    // A default Pin_port from Pport is defined first; with exactly one inport it is redefined at
    // the end from that port's power.
    addVar("Pin_port", this.sDimMax - 1, "Port_power_level_for_the_inport", new String[] { this.app.getAssign("Pport") });

    setDimension("Pin_port", this.sDimMax - 1, "power");
    GeomAdj adj = this.fem.getGeomInfo().getAdj();

    HashMap scratch = new HashMap();
    // For each port number, checks that its boundaries form one connected port and that in pair
    // mode its boundaries are not split between pairs and ordinary boundaries. Either violation
    // raises a boundary error.
    for (int k = 0; k < portNumbers.length; k++) {
      scratch.clear();
      boolean duplicate = false;

      int[] boundaries = ((FlIntList)portBoundaries.get(portNumbers[k])).toArray();
      if (boundaries.length > 0) duplicate = Em_Util.portConnection(this.fem, portNumbers[k], boundaries, this.nSDims);

      if (duplicate) {
        throwBoundaryError("More_than_one_port_with_the_same_port_number.", new String[] { "Port_number" }, new String[] { portNumbers[k] }, boundaries);
      }

      int[] pairs = ((FlIntList)pairBoundaries.get(portNumbers[k])).toArray();
      if (pairMode && pairs.length > 0 && !(Boolean)pairFlags.get(portNumbers[k])) {
        FlIntList combined = new FlIntList(boundaries);
        combined.addAll(pairs);
        this.portInfo.raisePortError("Port_boundaries_cannot_be_shared_between_pairs_and_ordinary_boundaries", new String[] { portNumbers[k] }, combined.toArray());
      }
    }

    HashMap inportByPort = new HashMap();
    HashMap analyticByPort = new HashMap();
    HashMap modeSpecByPort = new HashMap();
    // Boundaries that are not ports, or that were excluded, take beta and E0/H0 from their own
    // coefficients (else branch). Port boundaries are checked for consistency with the first
    // boundary seen under the same port number.
    for (int m = 0; m < equ.length(); m++) {
      String portNr = portnrCoeff.get(m).getPlain(0, 0);
      if (typeCoeff.get(m).get().equals("(port)") && !excludedBoundaries.containsKey(new Integer(m))) {
        // The phase factor collapses to "1" when Pphase simplifies to zero, keeping expressions
        // shorter.
        String phase = simplifiedExpr("Pphase", m, false).equals("0") ? "1" : "exp(j*" + this.app.getAssign("Pphase") + ")";

        String modeType = ((InPlaneWaves_Bnd)equ).getModeType(m);
        String modeSpec = modespecCoeff.get(m).getPlain(0, 0);
        int inport = inportCoeff.get(m).getInt();
        Integer prevInport = (Integer)inportByPort.get(portNr);
        if (prevInport == null) {
          inportByPort.put(portNr, new Integer(inport));
        }
        else if (inport != prevInport.intValue()) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Wave_excitation_only_at_some_boundaries.", new String[] { "Port_number" }, new String[] { portNr }, ((FlIntList)portBoundaries.get(portNr)).toArray());
        }

        String prevModeSpec = (String)modeSpecByPort.get(portNr);
        if (prevModeSpec == null) {
          modeSpecByPort.put(portNr, modeSpec);
        }
        else if (!prevModeSpec.equals(modeSpec)) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Mode_specifications_differ.", new String[] { "Port_number" }, new String[] { portNr }, ((FlIntList)portBoundaries.get(portNr)).toArray());
        }

        if (modeSpec.equals("userdef")) {
          // User-defined ports derive alpha from the chosen input: "beta" subtracts the given beta
          // from a free-space term, "beta1" gives j*beta directly, and any other choice uses the
          // cutoff frequency. In all three, beta is set to -j*alpha afterwards.
          if (cutoffOrBetaCoeff.get(m).getPlain(0, 0).equals("beta")) {
            alphaExprs[m] = ("sqrt(-(" + betaportCoeff.get(m).get() + "^2-4*pi^2*" + this.app.getAssign("nu0") + "^2*" + this.app.getAssign("epsilon0") + "*" + this.app.getAssign("mu0") + "+" + this.app.getAssign("k") + "^2))");
          }
          else if (cutoffOrBetaCoeff.get(m).getPlain(0, 0).equals("beta1")) {
            alphaExprs[m] = ("j*" + betaportCoeff.get(m).get());
          }
          else {
            alphaExprs[m] = ("sqrt(-(" + this.app.getAssign("k") + "^2-4*pi^2*" + this.app.getAssign("epsilon0") + "*" + this.app.getAssign("mu0") + "*" + this.app.getAssign("nucutoff") + "^2))");
          }

          betaExprs[m] = ("-j*" + alphaExprs[m]);
          e0Exprs[m] = e0Coeff.get(m).getPlain(outOfPlaneIndex, 0);
          h0Exprs[m] = h0Coeff.get(m).getPlain(outOfPlaneIndex, 0);
        }
        else if (!modeSpec.equals("analytic") && !modeSpec.equals("cylindric") && !modeSpec.equals("coaxial"))
        {
          // Numeric modes come from the port excitation of the application mode named by the
          // "applmode" coefficient; its names provide alpha, beta and the E0 and H0 fields,
          // multiplied by the phase factor.
          NameMapper portExcitation = ((RfApplMode)((InPlaneWaves)this.app).findAppByAbbrev(applmodeCoeff.get(m).getPlain(0, 0))).getPortExcitation();

          alphaExprs[m] = portExcitation.makeName(modeType, this.app.getAssign("k"), true);
          betaExprs[m] = portExcitation.getNameWith(modeType, this.app.getAssign("k"));

          String[] eModes = portExcitation.getVarNames(modeType);
          String[] hModes = portExcitation.getCoeffNames(modeType);
          e0Exprs[m] = (eModes[0] + "*" + phase);
          h0Exprs[m] = (hModes[0] + "*" + phase);
        }
        else
        {
          String modeNum = modenumCoeff.get(m).getPlain(0, 0);
          int[] boundaries = ((FlIntList)portBoundaries.get(portNr)).toArray();
          // Analytic, cylindric and coaxial results are computed once per port and cached by port
          // number together with mode type and mode number; a later boundary with different values
          // raises a boundary error.
          String[] cached = (String[])analyticByPort.get(portNr);
          if (cached != null) {
            if (!cached[0].equals(modeType) || !cached[1].equals(modeNum)) {
              throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Inconsistent_definition_of_analytic_port.", new String[] { "Port_number" }, new String[] { portNr }, boundaries);
            }
            alphaExprs[m] = cached[2];
            betaExprs[m] = cached[3];
            e0Exprs[m] = cached[4];
            h0Exprs[m] = cached[5];
          }
          else {
            int[] exterior = Em_Util.portExterior(boundaries, adj, this.nSDims).toArray();
            // With fewer than two exterior vertices, vertices 0 and 1 are used as the port end
            // points.
            if (exterior.length < 2) exterior = new int[] { 0, 1 };

            double[] start = new double[this.sDimMax];
            double[] end = new double[this.sDimMax];
            if (modeSpec.equals("analytic")) {
              // projection/lengthSquared runs from 0 at the start vertex to 1 at the end vertex.
              // Example: start (0,0), end (2,0), at x = 1 the ratio is 2/4 = 0.5, so mode 1 gives
              // sin(pi/2) = 1 for E0 and cos(pi/2) = 0 for H0.
              String projection = "(";
              String lengthSquared = "(";
              for (int c = 0; c < this.sDimMax; c++) {
                start[c] = vtxCoord[c][exterior[0]];
                end[c] = vtxCoord[c][exterior[1]];
                projection = projection + "+(" + inPlane[c] + "-" + start[c] + ")*(" + end[c] + "-" + start[c] + ")";

                lengthSquared = lengthSquared + "+(" + end[c] + "-" + start[c] + ")^2";
              }
              String projectionExpr = projection + ")";
              String lengthSquaredExpr = lengthSquared + ")";

              e0Exprs[m] = ("sin(pi*" + projectionExpr + "/" + lengthSquaredExpr + "*" + modenumCoeff.get(m).getPlain(0, 0) + ")*" + phase);

              h0Exprs[m] = ("cos(pi*" + projectionExpr + "/" + lengthSquaredExpr + "*" + modenumCoeff.get(m).getPlain(0, 0) + ")*" + phase);

              // Alpha uses cutoff wavenumber modenum*pi/L, since lengthSquared is L^2: alpha =
              // sqrt(-(k^2 - pi^2*m^2/L^2)), and beta = -j*alpha.
              alphaExprs[m] = ("sqrt(-(" + this.app.getAssign("k") + "^2-pi^2*" + modenumCoeff.get(m).getPlain(0, 0) + "^2/" + lengthSquaredExpr + "))");

              betaExprs[m] = ("-j*" + alphaExprs[m]);
            }
            else if (modeSpec.equals("coaxial"))
            {
              // Coaxial ports carry only H0, falling off as 1/r on the radial axis, and propagate
              // with beta = k.
              e0Exprs[m] = "0";
              h0Exprs[m] = ("1/" + radialAxis + "*" + phase);
              betaExprs[m] = this.app.getAssign("k");
              alphaExprs[m] = ("j*" + betaExprs[m]);
            }
            else {
              // Cylindric ports use the radial span between the exterior vertices as the radius
              // and J1 Bessel profiles; TE modes take the cutoff from the derivative zero and
              // other modes from the plain zero.
              start[0] = vtxCoord[0][exterior[0]];
              end[0] = vtxCoord[0][exterior[1]];

              String radius = "abs(" + end[0] + "-" + start[0] + "+eps)";

              int modeIndex = modenumCoeff.get(m).getInt();
              double besselPrimZero = FlApiUtil.besselPrimZero(0, modeIndex);
              double besselZero = FlApiUtil.besselZero(0, modeIndex);

              e0Exprs[m] = ("besselj(1," + besselPrimZero + "/" + radius + "*" + radialAxis + ")*" + phase);

              h0Exprs[m] = ("besselj(1," + besselZero + "/" + radius + "*" + radialAxis + ")*" + phase);

              if (modeType.equals("TE"))
                alphaExprs[m] = ("sqrt(-(" + this.app.getAssign("k") + "^2-(" + besselPrimZero + "/" + radius + ")^2))");
              else {
                alphaExprs[m] = ("sqrt(-(" + this.app.getAssign("k") + "^2-(" + besselZero + "/" + radius + ")^2))");
              }

              betaExprs[m] = ("-j*" + alphaExprs[m]);
            }
          }
          analyticByPort.put(portNr, new String[] { modeType, modeNum, alphaExprs[m], betaExprs[m], e0Exprs[m], h0Exprs[m] });
        }
        // E0norm and H0norm scale the mode by sqrt(Pin_port / P), where P is the port's power-flow
        // quantity named through geomSuffix, so the port carries the requested power.
        e0NormExprs[m] = ("(" + e0Exprs[m] + ")*sqrt(" + this.app.getAssign("Pin_port") + "/" + this.portInfo.geomSuffix("power_flow_" + portNr) + ")");

        h0NormExprs[m] = ("(" + h0Exprs[m] + ")*sqrt(" + this.app.getAssign("Pin_port") + "/" + this.portInfo.geomSuffix("power_flow_" + portNr) + ")");
      }
      else
      {
        // Non-port boundaries use the user's betaport and out-of-plane E0 and H0 directly, with
        // alpha = j*beta and no normalization.
        betaExprs[m] = betaportCoeff.get(m).getPlain(0, 0);
        alphaExprs[m] = ("j*" + betaExprs[m]);
        e0Exprs[m] = e0Coeff.get(m).getPlain(outOfPlaneIndex, 0);
        h0Exprs[m] = h0Coeff.get(m).getPlain(outOfPlaneIndex, 0);
        e0NormExprs[m] = e0Exprs[m];
        h0NormExprs[m] = h0Exprs[m];
      }
    }

    addCoeffVar("alphaport", this.sDimMax - 1, "Propagation_constant", this.app.getCoeffSpec(this.sDimMax - 1, "betaport"), alphaExprs);

    addCoeffVar("betaport", this.sDimMax - 1, "Propagation_constant", this.app.getCoeffSpec(this.sDimMax - 1, "betaport"), betaExprs);

    addCoeffVar("E0norm" + outOfPlane, this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "E0") + "_x#" + outOfPlane, this.app.getCoeffSpec(this.sDimMax - 1, "E0"), e0NormExprs);

    addCoeffVar("H0norm" + outOfPlane, this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "H0") + "_x#" + outOfPlane, this.app.getCoeffSpec(this.sDimMax - 1, "H0"), h0NormExprs);

    addCoeffVar("E0" + outOfPlane, this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "E0") + "_x#" + outOfPlane, this.app.getCoeffSpec(this.sDimMax - 1, "E0"), e0Exprs);

    addCoeffVar("H0" + outOfPlane, this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "H0") + "_x#" + outOfPlane, this.app.getCoeffSpec(this.sDimMax - 1, "H0"), h0Exprs);

    // S-parameters are defined only when exactly one port is excited. Each port with boundaries
    // gets S<port><inport> and its dB form, on the application's var data in pair mode.
    if (inports.size() == 1) {
      EmWaveMode target = (EmWaveMode)(pairMode ? this.app.getVarData() : this);

      String inportNr = (String)inports.keySet().iterator().next();
      String inportPower = ((String[])inports.get(inportNr))[0];
      addVar("Pin_port", this.sDimMax - 1, "Port_power_level_for_the_inport", new String[] { inportPower });

      for (int i = 0; i < portNumbers.length; i++)
        if (((FlIntList)portBoundaries.get(portNumbers[i])).size() > 0) {
          String sName = "S" + portNumbers[i] + inportNr;

          target.addGlobalVar(sName, "S-parameter#(S" + portNumbers[i] + inportNr + ")", this.portInfo.geomSuffix("S_parameter_integral_" + portNumbers[i]));

          target.setGlobalDimension(sName, "dimensionsless");
          target.addGlobalVar(sName + "dB", "S-parameter_dB#(S" + portNumbers[i] + inportNr + ")", "20*log10(abs(" + this.portInfo.geomSuffix("S_parameter_integral_" + portNumbers[i]) + "))");

          target.setGlobalDimension(sName + "dB", "dimensionsless");
        }
    }
  }

  /**
   * Builds lumped-port (lport) and coaxial-type (cport) boundary variables: port width and height,
   * unit direction ah, reference impedance eta_ref and E0norm drive terms. It also overwrites
   * per-boundary surface current components and defines voltage-based S-parameters and port
   * impedances.
   */
  private void addLumpedPortVariables(boolean pairMode)
    throws FlException
  {
    ApplEqu boundaryEqu = getEqu(this.sDimMax - 1);
    ApplEqu appBoundaryEqu = this.app.getEqu(this.sDimMax - 1);

    Coeff portnrCoeff = boundaryEqu.get("portnr");
    Coeff typeCoeff = boundaryEqu.get("type");
    Coeff lportTypeCoeff = boundaryEqu.get("lporttype");
    Coeff inportCoeff = boundaryEqu.get("inport");
    Coeff wportCoeff = boundaryEqu.get("wport");
    Coeff hportCoeff = boundaryEqu.get("hport");
    Coeff ahCoeff = boundaryEqu.get("ah");

    String[][] ahExprs = FlApiUtil.emptyStringArray(this.nSDims, boundaryEqu.length());
    String[] wportExprs = FlApiUtil.emptyStringArray(boundaryEqu.length());
    String[] hportExprs = FlApiUtil.emptyStringArray(boundaryEqu.length());
    String[] etaExprs = FlApiUtil.emptyStringArray(boundaryEqu.length());
    String[] inPlane = this.sDim.sDimCompute();
    boolean axisymmetric = this.sDim.isAxisymmetric();

    // Makes sure an in-plane E0norm exists for each in-plane direction, starting with empty
    // entries, then takes its expression array so that entries set below for port boundaries
    // update it.
    String[][] e0NormExprs = new String[inPlane.length][0];
    for (int j = 0; j < inPlane.length; j++)
    {
      if (!FlStringUtil.contains(getNames(this.sDimMax - 1), "E0norm" + inPlane[j])) {
        addCoeffVar("E0norm" + inPlane[j], this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "E0") + "_x#" + inPlane[j], this.app.getCoeffSpec(this.sDimMax - 1, "E0"), FlApiUtil.emptyStringArray(boundaryEqu.length()));
      }

      e0NormExprs[j] = getExpr(this.sDimMax - 1, "E0norm" + inPlane[j]);
    }
    double[][] vtxCoord = this.fem.getGeomInfo().getVtxCoord();

    // Both "lport" and "cport" boundaries are classified into lPortInfo under "portnr", so the two
    // kinds share port numbering.
    this.lPortInfo.classifyPorts(boundaryEqu, pairMode, "portnr", "lport");
    this.lPortInfo.classifyPorts(boundaryEqu, pairMode, "portnr", "cport");

    HashMap portBoundaries = this.lPortInfo.getMap(0);
    HashMap pairBoundaries = this.lPortInfo.getMap(5);
    HashMap pairFlags = this.lPortInfo.getMap(6);
    HashMap inports = this.lPortInfo.getMap(3);
    HashMap excludedBoundaries = this.lPortInfo.getMap(1);
    String[] portNumbers = this.lPortInfo.getNames();

    boolean allLumped = true;
    GeomAdj adj = this.fem.getGeomInfo().getAdj();
    // Same per-port connectivity and pair-sharing checks as for wave ports.
    for (int k = 0; k < portNumbers.length; k++)
    {
      boolean duplicate = false;

      int[] boundaries = ((FlIntList)portBoundaries.get(portNumbers[k])).toArray();
      if (boundaries.length > 0) duplicate = Em_Util.portConnection(this.fem, portNumbers[k], boundaries, this.nSDims);

      if (duplicate) {
        throwBoundaryError("More_than_one_port_with_the_same_port_number.", new String[] { "Port_number" }, new String[] { portNumbers[k] }, boundaries);
      }

      int[] pairs = ((FlIntList)pairBoundaries.get(portNumbers[k])).toArray();
      if (pairMode && pairs.length > 0 && !(Boolean)pairFlags.get(portNumbers[k])) {
        FlIntList combined = new FlIntList(boundaries);
        combined.addAll(pairs);
        this.lPortInfo.raisePortError("Port_boundaries_cannot_be_shared_between_pairs_and_ordinary_boundaries", new String[] { portNumbers[k] }, combined.toArray());
      }
    }

    HashMap inportByPort = new HashMap();
    HashMap firstBoundaryByPort = new HashMap();
    HashMap portTypeByPort = new HashMap();

    for (int b = 0; b < boundaryEqu.length(); b++) {
      String portNr = portnrCoeff.get(b).getPlain(0, 0);

      boolean isLport = typeCoeff.get(b).get().equals("(lport)");
      boolean isCport = typeCoeff.get(b).get().equals("(cport)");
      if ((isLport || isCport) && !excludedBoundaries.containsKey(new Integer(b))) {
        // Time-dependent runs always use a phase factor of "1"; frequency-domain runs use
        // exp(j*Pphase) unless Pphase simplifies to zero.
        String phase = !simplifiedExpr("Pphase", b, false).equals("0") && !this.timeDependent ? "exp(j*" + this.app.getAssign("Pphase") + ")" : "1";

        // Port type combines the boundary type with the lumped-port subtype, so boundaries of one
        // port must agree on both.
        String portType = typeCoeff.get(b).getPlain(0, 0) + "_" + lportTypeCoeff.get(b).getPlain(0, 0);

        int inport = inportCoeff.get(b).getInt();
        Integer prevInport = (Integer)inportByPort.get(portNr);
        if (prevInport == null) {
          inportByPort.put(portNr, new Integer(inport));
        }
        else if (inport != prevInport.intValue()) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Voltage_generator_only_at_some_boundaries.", new String[] { "Port_number" }, new String[] { portNr }, ((FlIntList)portBoundaries.get(portNr)).toArray());
        }

        String prevPortType = (String)portTypeByPort.get(portNr);
        if (prevPortType == null) {
          portTypeByPort.put(portNr, portType);
        }
        else if (!prevPortType.equals(portType)) {
          throwBoundaryError("All_boundaries_belonging_to_one_port_do_not_have_equal_settings_Lumped_port_type_differ.", new String[] { "Port_number" }, new String[] { portNr }, ((FlIntList)portBoundaries.get(portNr)).toArray());

          typeCoeff.get(b).set(0, 0, prevPortType.substring(0, 5));
          isLport = typeCoeff.get(b).get().equals("(lport)");
          isCport = typeCoeff.get(b).get().equals("(cport)");
        }

        String lportType = lportTypeCoeff.get(b).getPlain(0, 0);
        // allLumped stays true only while every port boundary seen is an lport; voltage
        // S-parameters require it.
        allLumped &= isLport;

        // expression starts empty and receives the in-plane current terms; it is used only for
        // cport boundaries.
        VariableExpression expression = new VariableExpression(this.app, new VarDataAssignOrZero(this, b, this.sDimMax - 1), this.nSDims);

        VectorVariable ahVector = new VectorVariable(this.app, "ah", inPlane);
        if (!lportType.equals("uniform") && !lportType.equals("coaxial")) {
          if (lportType.equals("userdef")) {
            hportExprs[b] = hportCoeff.get(b).getPlain(0, 0);
            wportExprs[b] = wportCoeff.get(b).getPlain(0, 0);
            // User-defined ports take width and height from the user. Reference impedance is
            // Z_ref*wport/hport, and E0norm along each direction is V0*ah/hport*phase for the
            // excited port and 0 otherwise.
            etaExprs[b] = (this.app.getAssign("Z_ref") + "*" + this.app.getAssign("wport") + "/" + this.app.getAssign("hport"));

            String ahSquares = "";
            for (int c = 0; c < this.nSDims; c++) {
              ahExprs[c][b] = ahCoeff.get(b).get(c, 0);
              e0NormExprs[c][b] = (inport > 0 ? this.app.getAssign("V0") + "*" + this.app.getAssign("ah" + inPlane[c]) + "/" + this.app.getAssign("hport") + "*" + phase : "0");

              ahSquares = ahSquares + "+" + ahExprs[c][b] + "^2";
            }
            // The given direction is normalized to unit length. Example: ah = (3, 4) becomes (3/5,
            // 4/5).
            for (int c = 0; c < this.nSDims; c++) {
              ahExprs[c][b] = ahExprs[c][b] + "/sqrt(" + ahSquares + ")";
            }

            expression.append("-1*").appendVector(ahVector).append("*").appendAssignOrZero("I0");
          }
        }
        else {
          // Uniform and coaxial ports compute geometry once per port from its first boundary;
          // later boundaries copy its direction, E0norm, width, height, eta and surface current.
          Integer firstBoundary = (Integer)firstBoundaryByPort.get(portNr);
          if (firstBoundary != null) {
            for (int c = 0; c < inPlane.length; c++) {
              ahExprs[c][b] = ahExprs[c][firstBoundary.intValue()];

              e0NormExprs[c][b] = e0NormExprs[c][firstBoundary.intValue()];
            }

            wportExprs[b] = wportExprs[firstBoundary.intValue()];
            hportExprs[b] = hportExprs[firstBoundary.intValue()];
            etaExprs[b] = etaExprs[firstBoundary.intValue()];

            String[] currentExprs = new String[this.nSDims];
            for (int c = 0; c < this.nSDims; c++) {
              currentExprs[c] = getExpr(this.sDimMax - 1, "Js" + inPlane[c])[firstBoundary.intValue()];
            }

            expression.appendEach(currentExprs);
          }
          else {
            FlIntList boundaries = (FlIntList)portBoundaries.get(portNr);
            FlIntList terminals = Em_Util.portExterior(boundaries.toArray(), adj, this.nSDims);
            // Both terminal vertices must touch boundaries with the electromagnetic boundary
            // coefficient. In pair mode the pair's terminals are used when only they qualify, and
            // if neither set qualifies a boundary error is raised.
            boolean terminalsMetallic = hasEmBoundaryCoeff(appBoundaryEqu, adj, terminals.get(0), boundaries) && hasEmBoundaryCoeff(appBoundaryEqu, adj, terminals.get(1), boundaries);

            new FlIntList();
            FlIntList pairTerminals = new FlIntList();
            boolean pairTerminalsMetallic = false;
            if (pairMode) {
              FlIntList pairs = (FlIntList)pairBoundaries.get(portNr);
              pairTerminals = Em_Util.portExterior(pairs.toArray(), adj, this.nSDims);

              pairTerminalsMetallic = hasEmBoundaryCoeff(appBoundaryEqu, adj, pairTerminals.get(0), pairs) && hasEmBoundaryCoeff(appBoundaryEqu, adj, pairTerminals.get(1), pairs);
            }
            if (!terminalsMetallic && pairTerminalsMetallic) {
              terminals = pairTerminals;
            }
            else if (!terminalsMetallic && !pairTerminalsMetallic)
            {
              throwBoundaryError("Lumped_port_has_not_two_metallic_terminals", new String[] { "Port_number" }, new String[] { portNr }, ((FlIntList)portBoundaries.get(portNr)).toArray());
            }

            // Terminal separation: delta is the difference of the two terminal vertices and its
            // length becomes hport.
            double distanceSquared = 0.0D;
            double[] delta = new double[this.nSDims];
            for (int c = 0; c < this.nSDims; c++) {
              delta[c] = (vtxCoord[c][terminals.get(0)] - vtxCoord[c][terminals.get(1)]);

              distanceSquared += delta[c] * delta[c];
            }

            // A coaxial port must be radial. If the second coordinate changes by more than 0.01 of
            // the terminal distance, a boundary error is raised.
            if (lportType.equals("coaxial") && Math.abs(delta[1] / Math.sqrt(distanceSquared)) > 0.01D)
            {
              throwBoundaryError("Port_is_not_coaxial.", new String[] { "Port_number" }, new String[] { portNr }, ((FlIntList)portBoundaries.get(portNr)).toArray());
            }

            // |ln(r0/r1)| of the terminal radii; zero is replaced by 1. Axisymmetric width is
            // 2*pi*hport/logRatio. Example: radii 1 and e give logRatio 1, so wport = 2*pi*hport.
            double logRatio = Math.abs(Math.log(vtxCoord[0][terminals.get(0)] / vtxCoord[0][terminals.get(1)]));
            if (logRatio == 0.0D) logRatio = 1.0D;

            wportExprs[b] = (axisymmetric ? "2*pi*" + this.app.getAssign("hport") + "/" + Double.toString(logRatio) : "1");

            hportExprs[b] = Double.toString(Math.sqrt(distanceSquared));

            expression.append("-1*").appendVector(ahVector).append("*").appendAssignOrZero("I0");

            for (int c = 0; c < this.nSDims; c++) {
              // Unit direction between the terminals, or "0" when they coincide, so that no
              // division by zero occurs.
              ahExprs[c][b] = (distanceSquared == 0.0D ? "0" : Double.toString(delta[c] / Math.sqrt(distanceSquared)));

              e0NormExprs[c][b] = (inport > 0 ? this.app.getAssign("V0") + "*" + this.app.getAssign("ah" + inPlane[c]) + "/" + this.app.getAssign("hport") + "*" + phase : "0");
            }

            etaExprs[b] = (this.app.getAssign("Z_ref") + "*" + this.app.getAssign("wport") + "/" + this.app.getAssign("hport"));

            firstBoundaryByPort.put(portNr, new Integer(b));
          }
        }

        // lport boundaries take their surface current from tangentialExpr; cport boundaries use
        // the current terms gathered in expression. The out-of-plane component is set to zero for
        // both.
        if (isLport)
        {
          String[] columnExprs = tangentialExpr(boundaryEqu, b);

          for (int c = 0; c < this.nSDims; c++) {
            setExprComponent("Js" + inPlane[c], this.sDimMax - 1, columnExprs[c], b);
          }
        }
        else
        {
          String[] currentExprs = expression.toArray();

          for (int c = 0; c < this.nSDims; c++) {
            setExprComponent("Js" + inPlane[c], this.sDimMax - 1, currentExprs[c], b);
          }
        }

        setExprComponent("Js" + this.app.getSDim().getOutOfPlane(), this.sDimMax - 1, "0", b);
      }
    }

    // Global port variables go to the application's var data in pair mode and to this object
    // otherwise.
    EmWaveMode target = (EmWaveMode)(pairMode ? this.app.getVarData() : this);

    for (String inportNr : (Set<String>)inports.keySet()) {
      // Voltage S-parameters apply only in the frequency domain with exactly one excited port and
      // every boundary an lport. S_nk = (V_n - Vin)/Vin for the excited port itself and V_n/Vin
      // for the others.
      if (!this.timeDependent && inports.size() == 1 && allLumped) {
        target.addGlobalVar("Vin_port", "Port_voltage_level_for_the_inport", ((String[])inports.get(inportNr))[0]);

        target.setGlobalDimension("Vin_port", "voltage");
      }

      for (int n = 0; n < portNumbers.length; n++)
        if (((FlIntList)portBoundaries.get(portNumbers[n])).size() > 0) {
          if (!this.timeDependent && inports.size() == 1 && allLumped)
          {
            String sName = "S" + portNumbers[n] + inportNr;

            String inputVoltage = this.app.getAssign("Vin_port");

            String reflected = "(" + this.lPortInfo.geomSuffix("Vport_" + portNumbers[n]) + (inportNr.equals(portNumbers[n]) ? "-(" + inputVoltage + "))" : ")");

            target.addGlobalVar(sName, "S-parameter#(" + sName + ")", reflected + "/(" + inputVoltage + ")");

            target.setGlobalDimension(sName, "dimensionsless");
            target.addGlobalVar(sName + "dB", "S-parameter_dB#(" + sName + ")", "20*log10(abs(" + reflected + "/(" + inputVoltage + ")))");

            target.setGlobalDimension(sName + "dB", "dimensionsless");
          }

          // Every lumped port with boundaries gets an impedance V/I from its port voltage and
          // current quantities, regardless of the S-parameter conditions.
          target.addGlobalVar("Zport_" + portNumbers[n], "Port_impedance#" + portNumbers[n], this.lPortInfo.geomSuffix("Vport_" + portNumbers[n]) + "/" + this.lPortInfo.geomSuffix("Iport_" + portNumbers[n]));

          target.setGlobalDimension("Zport_" + portNumbers[n], "resistance");
        }
    }
    // Per-boundary width, height, direction and eta arrays hold empty entries for non-port
    // boundaries.
    addVar("wport", this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "wport"), wportExprs);

    setDimension("wport", this.sDimMax - 1, "length");

    addVar("hport", this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "hport"), hportExprs);

    setDimension("hport", this.sDimMax - 1, "length");
    for (int c = 0; c < this.nSDims; c++) {
      addVar("ah" + inPlane[c], this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "ah") + "_x#" + inPlane[c], ahExprs[c]);

      setDimension("ah" + inPlane[c], this.sDimMax - 1, "dimensionsless");
    }
    addCoeffVar("eta_ref", this.sDimMax - 1, this.app.getCoeffDescr(this.sDimMax - 1, "eta"), this.app.getCoeffSpec(this.sDimMax - 1, "eta"), etaExprs);
  }

  /**
   * Only TMT and TETMT need boundary time derivatives: TMT returns all boundary dependent
   * variables, TETMT only the two in-plane ones chosen by inPlaneIndices. This reads the
   * formulation from the application mode, not from the cached flags.
   */
  protected String[] getBoundaryDimForTimeDerivatives()
  {
    String formulation = ((InPlaneWaves)this.app).getEquationFormulation();
    if (!formulation.equals("TMT") && !formulation.equals("TETMT")) {
      return new String[0];
    }
    String[] depVars = getEqu(this.app.getSDimMax() - 1).dimCompute();
    if (formulation.equals("TMT")) {
      return depVars;
    }
    int[] inPlaneIdx = this.app.getSDim().inPlaneIndices();
    String[] inPlaneVars = new String[2];
    for (int i = 0; i < inPlaneVars.length; i++)
      inPlaneVars[i] = depVars[inPlaneIdx[i]];

    return inPlaneVars;
  }

  /**
   * For TMT no derivative-of-derivative variables are requested; for TETMT only the out-of-plane
   * position is. Other formulations defer to the parent.
   */
  protected boolean[] addDerivativeDerivativeVariable(String[] names)
  {
    String formulation = ((InPlaneWaves)this.app).getEquationFormulation();
    if (!formulation.equals("TMT") && !formulation.equals("TETMT")) {
      return super.addDerivativeDerivativeVariable(names);
    }
    boolean[] flags = new boolean[names.length];
    if (formulation.equals("TETMT")) flags[this.app.getSDim().outOfPlaneIndex()] = true;

    return flags;
  }

  /**
   * In TMT and TETMT without gauge fixing, the last dependent variable, the divergence condition
   * variable, is excluded from derivative variables.
   */
  protected boolean[] addDerivativeVariable(String[] names) {
    boolean[] flags = super.addDerivativeVariable(names);
    String formulation = ((InPlaneWaves)this.app).getEquationFormulation();
    if (((formulation.equals("TMT")) || (formulation.equals("TETMT"))) && (!((GaugeConstraints)this.app).gaugeFixing()))
      flags[(names.length - 1)] = false;

    return flags;
  }
}
