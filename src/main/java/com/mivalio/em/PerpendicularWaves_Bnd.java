/*
 * Builds the boundary conditions of the PerpendicularWaves application mode as expression strings.
 * compute walks every boundary group and reads its type value. From it, compute builds a
 * constraint matrix, a weak contribution and constraint-element settings. These go into the FemEqu
 * coefficients h and weak and into the constraint equations of new constraint elements. Which
 * strings are built depends on the formulation and on flags from the application mode: H or E
 * field, two- or three-component equation, mode analysis, the divergence term and vector weak
 * constraints. The other methods supply defaults, component names shared with the domain equation,
 * constraint dimension lists, a material-name map, and the upgrade of enumerated types and
 * isotropic coefficients in older models.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class PerpendicularWaves_Bnd extends VectorEqu {

    /**
     * Descriptors for the boundary material coefficients. Each holds the scalar coefficient name,
     * its tensor coefficient, the type selector, a label, the default value and a display label.
     * They use the same name triples that backCompatibility passes to
     * Anisotropy.updateIsoToAnisoCoeff.
     */
    protected static final Anisotropy refractiveIndex =
        new Anisotropy("nbnd", "ntensorbnd", "ntype", "Refractive_index", "1", "n");
    protected static final Anisotropy relativePermittivity =
        new Anisotropy("epsilonrbnd", "epsrtensorbnd", "epstype",
                       "Relative_permittivity", "1",
                       "<html>\u03b5<sub>r");
    protected static final Anisotropy relativePermeability =
        new Anisotropy("murbnd", "murtensorbnd", "mutype",
                       "Relative_permeability", "1",
                       "<html>\u03bc<sub>r");
    protected static final Anisotropy electricalConductivity =
        new Anisotropy("sigmabnd", "sigmatensorbnd", "sigtype",
                       "Electrical_conductivity", "0", "\u03c3");

    public PerpendicularWaves_Bnd(ApplMode app, AppSpec spec) {
        // The base class receives getNSDims()-1, one level below the space dimension count of the
        // application mode.
        super(app, spec, app.getNSDims()-1);
    }

    /**
     * The default type follows the dependent field. It is H0 only for the two-component H-field
     * equation; every other case, including all three-component ones, gets E0. The entries
     * selected by 3 and 50 are given cont instead. Relative material values default to 1 and
     * conductivity to 0, in the form Anisotropy.getDefaultValue builds.
     */
    public void defaults(SDim dim) {
        if (((PerpendicularWaves) app).twoCompEquation() &&
            ((PerpendicularWaves) app).isHfield())
            get("type").setDefault(new CoeffValue("H0"));
        else
            get("type").setDefault(new CoeffValue("E0"));

        get("type").setDefault(3, new CoeffValue("cont"));
        get("type").setDefault(50, new CoeffValue("cont"));
        int shapeDim = 3;
        get("nbnd").setDefault(Anisotropy.getDefaultValue(shapeDim, "1"));
        get("epsilonrbnd").setDefault(Anisotropy.getDefaultValue(shapeDim, "1"));
        get("murbnd").setDefault(Anisotropy.getDefaultValue(shapeDim, "1"));
        get("sigmabnd").setDefault(Anisotropy.getDefaultValue(shapeDim, "0"));
        get("eta").setDefault(new CoeffValue("1"));
        get("matparams").setDefault(new CoeffValue("epsr"));
        get("wavetype").setDefault(new CoeffValue("plane"));
    }

    /**
     * All four material type selectors default to iso; their names match the selectors in the
     * static Anisotropy descriptors.
     */
    public void oldDefaults(SDim dim) {
      get("mutype")   .setDefault(new CoeffValue("iso"));
      get("epstype")  .setDefault(new CoeffValue("iso"));
      get("sigtype")  .setDefault(new CoeffValue("iso"));
      get("ntype")    .setDefault(new CoeffValue("iso"));
    }

    public String[] dimCompute() {
        // Reuses the component names of the top-level domain equation. In the three-component
        // equation the first getNSDims() names get a t prefix, so a name u becomes tu; any later
        // names stay unchanged.
        String[] dims = app.getEqu(app.getSDimMax()).dimCompute();
        // Prefix with t in the three-component equation
        if (((PerpendicularWaves) app).threeCompEquation())
            for (int ii = 0; ii < app.getNSDims(); ii++)
                dims[ii] = "t" + dims[ii];
        return dims;
    }

    /**
     * Fills h, weak and the constraint coefficients for each boundary group ii in turn. Every term
     * is a string assembled from assigned names, so nothing is evaluated numerically here. The
     * pair reorder must run before the loop, because the loop indexes fe, this object and the
     * pairs array with the same ii.
     */
    public void compute(Fem fem, FemEqu fe) {

        String eqForm = ((PerpendicularWaves) app).getEquationFormulation();
        Coeff type = get("type");
        Coeff h = fe.get("h");
        Coeff weak = fe.get("weak");
        // dim is the coefficient size of the domain equation. hVec is a dim-by-dim array and wVec
        // has dim entries. In the three-component terms, index sDims of wVec holds the
        // out-of-plane part.
        int dim = app.getCoeffDims(app.getSDimMax());
        int sDims = app.getNSDims();
        ApplEqu applEqu = app.getEqu(app.getSDimMax());
        // omegaMinD holds the in-plane coordinate names and transComp the full coordinate list;
        // transComp[2] serves as the out-of-plane coordinate throughout.
        String[] omegaMinD = app.getSDim().sDimCompute();
        String[] transComp = app.getSDim().getSDim();
        // TE and TM are recognized only by these exact formulation strings; any other formulation
        // leaves both flags false.
        boolean teForm = eqForm.equals("TEBETA") || eqForm.equals("TEK0");
        boolean tmForm = eqForm.equals("TMBETA") || eqForm.equals("TMK0");
        boolean isHfield = ((PerpendicularWaves) app).isHfield();
        boolean twoCompEq = ((PerpendicularWaves) app).twoCompEquation();
        boolean threeCompEq = ((PerpendicularWaves) app).threeCompEquation();
        boolean modeAn = ((PerpendicularWaves) app).isModeAnalysis();
        boolean usingDiv = ((PerpendicularWaves) app).divOn();
        boolean useVC = ((PerpendicularWaves) app).vectorWeakConstraints();

        // Assigned names of the angular-frequency factor and the vacuum constants, reused by
        // several weak terms below.
        String jw = getAssign("jomega");
        String eps0 = getAssign("epsilon0");
        String mu0 = getAssign("mu0");
        // Reorder equation if pairs are used
        if (twoCompEq && handlingPairs()) {
            // newInds become the new group indices, one per pair. This is why the continuity
            // branch can read pairs[ii] directly.
            int[] newInds = FlArrayUtil.range(0, 1, pairs.length - 1);
            // Merge the indices of the equation, this object and the pairs
            int[][] pairInd = Equ.mergeInds(
                new int[][] {
                fe.getInd(),
                getInd(),
                newInds
            });
            // Reorder and set indices
            fe.reorder(pairInd[1]);
            // fe is reordered with row 1 of the merged index table and this object with row 2, and
            // then both get the same new index list. This keeps group positions aligned between
            // the two.
            fe.setInd(newInds);
            reorder(pairInd[2]);
            setInd(newInds);
        }

        // Use shcurl?
        int sDim2 = app.getSDimMax();
        // Constraint shapes are set to 1 below only when Em_Util.usingShcurl reports shcurl for
        // the domain equation.
        boolean noShcurl = !Em_Util.usingShcurl(app,
                                                app.getEqu(sDim2));

        // Two constraint elements are created: the first carries the field constraint and the
        // second the Psi constraint. Both are edited through their equations one level below
        // sDim2.
        Elem[] elems = initConstrElems(fem, getInd());
        Elem constrElem = elems[0];
        Elem constrElemPsi = elems[1];
        Equ constrEqu = constrElem.getEqu(sDim2-1);
        Equ constrEquPsi = constrElemPsi.getEqu(sDim2-1);
        Coeff coeffConstr = constrEqu.get("constr");
        // Only constr and cshape are filled in the loop; constrf is removed from the field
        // constraint equation.
        constrEqu.remove("constrf");
        Coeff coeffConstrPsi = constrEquPsi.get("constr");
        Coeff cShapes = constrEqu.get("cshape");
        Coeff cShapesPsi = constrEquPsi.get("cshape");

        // In three-component models these names carry the t prefix, and test and derivative names
        // below are built by appending to them.
        String[] componentNames = dimCompute();

        // These three collections gather the per-boundary scattering rows, keyed by group index
        // ii, for FlApiUtil.extendInd after the loop.
        FlIntList weakInds = new FlIntList();
        HashMap pairIndMap = new HashMap();
        HashMap extVecsMap = new HashMap();

        for (int ii =0; ii < length(); ii++) {
            // Type values are compared in parenthesised form, for example "(H0)" for the H0
            // default.
            String eqType = type.get(ii).get();
            // Each group starts from all-zero constraint and weak vectors, so a type that matches
            // no branch below contributes zeros.
            String[] hVec = FlApiUtil.zeroStringArray(dim * dim);
            String[] wVec = FlApiUtil.zeroStringArray(dim);
            // Set the constraint and shape defaults
            String[][] constrVec = FlApiUtil.zeroStringArray(1, sDims);
            // constrVec and cShapeVec are 1-by-sDims and stay zero unless a three-component source
            // branch fills them.
            String[][] cShapeVec = FlApiUtil.zeroStringArray(1, sDims);
            // Normal vector with zero out-of-plane component
            String[] norm = FlApiUtil.getAssign(app, FlApiUtil.addString(transComp, "n"));
            norm[2] = "0";
            // testZ is the test function of the out-of-plane dependent variable, taken from depH
            // or depE according to the field.
            String testZ = "test(" + (isHfield ?
                        app.getAssign("depH" + transComp[2]) :
                        app.getAssign("depE" + transComp[2])) + ")";

            // Set source constraint for TE case
            if (eqType.equals("(H0)")) {
                // In a TE formulation, H0 constrains the first component alone, with hVec[0] set
                // to 1.
                if (teForm) // Enforce TE mode constraint
                   hVec[0] = "1";
                else {
                    // Outside TE, H0 acts only on H-field models; an E-field model with H0 gets no
                    // constraint here.
                    if (isHfield) {
                        if (twoCompEq) {
                            // In the two-component equation, entries 0 and 2 of the matrix hold
                            // minus the second and plus the first in-plane normal component.
                            hVec[0] = "-" + getAssign("n" + omegaMinD[1]);
                            hVec[2] = getAssign("n" + omegaMinD[0]);
                        }
                        else {
                            // Three-component case: hVec[8], the last entry when dim is 3,
                            // constrains the out-of-plane component, and the vector constraint
                            // lists each in-plane component name. With the divergence term on,
                            // each Psi shape is the last component name followed by T and the
                            // coordinate; a last name w and coordinate x give wTx.
                            hVec[8] = "1";
                            for (int kk = 0; kk < sDims; kk++) {
                                constrVec[0][kk] = componentNames[kk];
                                if (usingDiv)
                                    cShapeVec[0][kk] = componentNames[componentNames.length-1] +
                                    "T" + omegaMinD[kk];
                            }
                        }
                    }
                }
            }

            // Set source constraint for TM case
            if (eqType.equals("(E0)")) {
                // E0 mirrors H0 with the fields swapped. TM formulations constrain the first
                // component, and otherwise only E-field models receive constraints.
                if (tmForm) // Enforce TM mode constraint
                   hVec[0] = "1";
                else {
                    if (!isHfield) {
                        if (twoCompEq) {
                            hVec[0] = "-" + getAssign("n" + omegaMinD[1]);
                            hVec[2] = getAssign("n" + omegaMinD[0]);
                        }
                        else {
                            hVec[8] = "1";
                            for (int kk = 0; kk < sDims; kk++) {
                                constrVec[0][kk] = componentNames[kk];
                                if (usingDiv)
                                    cShapeVec[0][kk] = componentNames[componentNames.length-1] +
                                    "T" + omegaMinD[kk];
                            }
                       }
                    }
                }
            }

            // The continuity condition
            if (eqType.equals("(cont)") && twoCompEq && handlingPairs()) {
                // Continuity couples the two sides of pair ii; pairName is the destination
                // operator of that pair, applied to expressions from the other side.
                String pairName =
                    pairs[ii].getDstOperator().getName();
                // Force continuity
                // test var * n/(relative permittivity)
                String[] confLaplace = {pairName, ""};
                for (int jj = 0; jj < 2; jj++) {
                    confLaplace[jj] += "((";
                    for (int kk = 0; kk < omegaMinD.length; kk++) {
                        for (int ll = 0; ll < omegaMinD.length; ll++) {
                            String weakTerm;
                            // The flux weight depends on the model. It is mur for H fields, the
                            // complex permittivity epsilonr + sigma/(jomega*epsilon0) in E-field
                            // mode analysis, and epsilonr otherwise.
                            if (isHfield)
                                weakTerm = getAssign("mur" + omegaMinD[kk] +
                                                     omegaMinD[ll]);
                            else if (modeAn)
                                weakTerm = "(" + getAssign("epsilonr" +
                                                           omegaMinD[kk] +
                                                           omegaMinD[ll]) +
                                     "+" +
                                     getAssign("sigma" +
                                               omegaMinD[kk] +
                                               omegaMinD[ll]) +
                                     "/((" + getAssign("jomega") + ")*" +
                                     getAssign("epsilon0") + "))";
                            else
                                weakTerm = getAssign("epsilonr" +
                                                     omegaMinD[kk] +
                                                     omegaMinD[ll]);
                            // Each (kk, ll) pair adds the product-rule terms d(weight,
                            // coordinate)*component and weight*derivative. The derivative name is
                            // the component name followed by the coordinate. With two in-plane
                            // coordinates this adds 2*2*2 = 8 terms.
                            confLaplace[jj] += "+d(" + weakTerm + "," +
                                                  omegaMinD[kk] + ")*" +
                                                  componentNames[ll] +
                                "+" +
                                                  weakTerm + "*" +
                                                  componentNames[ll] +
                                                  omegaMinD[kk];
                        }
                    }
                    String weakTerm;
                    if (isHfield)
                        weakTerm = getAssign("mur" + transComp[2] +
                                             transComp[2]);
                    else if (modeAn)
                        weakTerm = "(" + getAssign("epsilonr" +
                                                   transComp[2] +
                                                   transComp[2]) +
                                     "+" +
                                     getAssign("sigma" +
                                               transComp[2] +
                                               transComp[2]) +
                                     "/((" + getAssign("jomega") + ")*" +
                                     getAssign("epsilon0") + "))";
                    else
                        weakTerm = getAssign("epsilonr" +
                                             transComp[2] + transComp[2]);
                    // The sum is divided by the out-of-plane diagonal weight, chosen by the same
                    // rule as the in-plane weights.
                    confLaplace[jj] += ")/" + weakTerm + ")";

                }
                // For each in-plane component kk, both sides' fluxes multiply the kk test function
                // and a normal-weighted factor; for the second side that factor is wrapped in
                // pairName.
                for (int kk = 0; kk < omegaMinD.length; kk++) {
                    for (int ll = 0; ll < 2; ll++) {
                        wVec[kk] += "+" + confLaplace[ll] + "*" +
                            componentNames[kk] + "_test*";
                        if (ll == 1)
                            wVec[kk] += pairName;
                        // n*(2 tensor)^-1*
                        String[] nameArray2 = new String[sDims*sDims];
                        for (int k1 = 0; k1 < sDims; k1++)
                            for (int m1 = 0; m1 < sDims; m1++) {
                                if (!isHfield) {
                                    nameArray2[sDims*m1 + k1] =
                                        getAssign("mur" + omegaMinD[k1] +
                                                  omegaMinD[m1]);
                                }
                                else if (modeAn) {
                                    nameArray2[sDims*m1 + k1] =
                                    "(" + getAssign("epsilonr" +
                                                    omegaMinD[k1] +
                                                    omegaMinD[m1]) +
                                    "+" +
                                    getAssign("sigma" +
                                                   omegaMinD[k1] +
                                                   omegaMinD[m1]) +
                                    "/((" + getAssign("jomega") + ")*" +
                                    getAssign("epsilon0") + "))";
                                }
                                else {
                                    nameArray2[sDims*m1 + k1] =
                                        getAssign("epsilonr" +
                                                  omegaMinD[k1] +
                                                  omegaMinD[m1]);
                                }
                            }
                        wVec[kk] += "(";
                        // Transpose divided by the determinant
                        nameArray2 = Em_Util.transposeDividedByDeterminant(nameArray2);
                        for (int k2 = 0; k2 < omegaMinD.length; k2++) {
                            wVec[kk] += "+" + nameArray2[sDims*k2 + kk] +
                                "*" + "n" + omegaMinD[k2];
                        }
                        wVec[kk] += ")";
                    }
                }
            }

        // Surface current
            if (eqType.equals("(Js)") && threeCompEq && !isHfield) {
               // Vector contribution
               String[] surfaceCurrent = Em_Util.tangentialProjection(
                                                         app,
                                                         this,
                                                         "Js0",
                                                         transComp,
                                                         ii);
               // Each in-plane test function gets -jomega*dVolbnd*mu0 times the matching
               // tangential Js0 component. Index sDims pairs the out-of-plane component with
               // testZ.
               for (int jj=0; jj < sDims; jj++) {
                    wVec[jj] = "-" + jw + "*" + app.getAssign("dVolbnd") +
                               "*" + mu0 + "*(" + surfaceCurrent[jj] +
                               ")*" + componentNames[jj] + "_test";
               }
               wVec[sDims] = "-" + jw + "*" + app.getAssign("dVolbnd") +
                             "*" + mu0 + "*(" + surfaceCurrent[sDims] +
                             ")*" + testZ;
            }

        // Surface magnetic field
            if (eqType.equals("(H)") && threeCompEq && !isHfield) {
               // Vector contribution
               // (n x H0)
               String[] surfaceMagneticField = FlApiUtil.cross(
                           norm,
                           FlApiUtil.getAssign(app,
                               FlApiUtil.addString(transComp, "H0")));
                // Same layout as the surface-current term, but with a positive sign and the
                // components of n x H0.
                for (int jj = 0; jj < sDims; jj++)
                    wVec[jj] = jw + "*" + app.getAssign("dVolbnd") +
                               "*" + mu0 + "*(" + surfaceMagneticField[jj] +
                               ")*" + componentNames[jj] + "_test";
                wVec[sDims] = jw + "*" + app.getAssign("dVolbnd") +
                              "*" + mu0 + "*(" + surfaceMagneticField[sDims] +
                              ")*" + testZ;
            }

       // Impedance boundary condition
            if (eqType.equals("(IM)") && threeCompEq) {
               if (!isHfield) {
                 // ET is the out-of-plane field name and stands in for a component name in the
                 // last weak entry.
                 String ET = app.getAssign("E" + transComp[2]);
                 String epsilon = RefractiveIndex.normalProjectionOfComplexEpsilon(this,
                                         app, ii, "nbnd",
                                         "epsilonrbnd",
                                         "sigmabnd", sDims+1, true);
                 String nthMur = RefractiveIndex.normalProjectionOfMurInverse(this, app,
                                           "murbnd", ii, sDims+1, true);
                 // The impedance factor is -jomega*sqrt(epsilon0*mu0) times two normal projections
                 // from the boundary coefficients: the complex permittivity and the inverse
                 // permeability. It multiplies the field plus the tangential Es source.
                 String impedance = "-" + jw + "*sqrt(" + eps0 + "*" + mu0 + ")*" + epsilon + "*" + nthMur;
                 String[] surfaceMagneticField = Em_Util.tangentialProjection(app,
                                                               this,
                                                               "Es",
                                                               transComp,
                                                               ii);
                 for (int jj=0; jj < sDims; jj++)
                     wVec[jj] = impedance + "*(" +
                                componentNames[jj] + "+" + surfaceMagneticField[jj] + ")*" +
                                app.getAssign("dVolbnd") + "*" +
                                componentNames[jj] + "_test";
                 wVec[sDims] = impedance + "*(" + ET + "+" +
                               surfaceMagneticField[sDims] + ")*" +
                               app.getAssign("dVolbnd") + "*" +
                               testZ;
               }
               else {
                 String HT = app.getAssign("H" + transComp[2]);
                 String epsilon = RefractiveIndex.normalProjectionOfComplexEpsilonInverse(this,
                                           app, ii, "nbnd",
                                           "epsilonrbnd",
                                           "sigmabnd", sDims+1, true);
                 // The H-field impedance uses the permeability projection and the inverse complex
                 // permittivity. It has no source term, so only the field itself is weighted.
                 String impedance = "-" + jw + "*sqrt(" + eps0 + "*" +
                                    mu0 + ")*" +
                                    RefractiveIndex.normalProjectionOfMur(this, app, "murbnd",ii, true)
                                    + "*" + epsilon;
                 for (int jj=0; jj < sDims; jj++)
                     wVec[jj] = impedance + "*" + componentNames[jj] + "*" + app.getAssign("dVolbnd") +
                                "*" + componentNames[jj] + "_test";
                 wVec[sDims] = impedance + "*" + HT + "*" + app.getAssign("dVolbnd") +
                               "*" +testZ;
               }
            }

            if (eqType.equals("(sIM)")  && threeCompEq) {
               // Simple Scattering condition without off diagonal terms
               if (!isHfield) {
                           String ET = app.getAssign("E" + transComp[2]);
                           // Simple scattering for E fields weights with -jomega*mu0 divided by
                           // eta of group ii, whose default is 1.
                           String firstFactor = "-" + jw + "*" + mu0 + "/" +
                                                getAssignOrZero("eta", ii);
                   String[] surfaceMagneticField = Em_Util.tangentialProjection(app,
                                                                 this,
                                                                 "Es",
                                                                 transComp,
                                                                 ii);
                   for (int jj=0; jj < sDims; jj++) {
                      wVec[jj] = firstFactor +
                           "*(" + componentNames[jj] + "+" + surfaceMagneticField[jj] + ")*" +
                          app.getAssign("dVolbnd") + "*"  +
                          componentNames[jj] + "_test";
                   }
                   wVec[sDims] = firstFactor +
                                 "*(" + ET + "+" + surfaceMagneticField[sDims] + ")*" +
                                 app.getAssign("dVolbnd") + "*" + testZ;
               }
               else {
               // Simple Scattering condition without off diagonal terms
               String HT = app.getAssign("H" + transComp[2]);

               // The H-field variant multiplies by eta instead of dividing, giving
               // -jomega*epsilon0*eta, and has no source term.
               String firstFactor = "-" + jw + "*" + eps0 + "*" + getAssignOrZero("eta", ii);
               for (int jj=0; jj < sDims; jj++) {
                  wVec[jj] = firstFactor + "*" + componentNames[jj] + "*" + app.getAssign("dVolbnd") + "*"
                             + componentNames[jj] + "_test";
               }
               wVec[sDims] = firstFactor + "*" + HT + "*" + app.getAssign("dVolbnd") + "*" + testZ;
               }
            }
            // Scattering boundary condition
            if (eqType.equals("(SC)") && threeCompEq) {
               Coeff waveType = get("wavetype");
               // idxs comes from FlArrayUtil.find on getInd() for ii, and weakPoint has one row of
               // dim entries for each of its elements.
               int[] idxs = FlArrayUtil.find(getInd(), ii);
               String[][] weakPoint = new String[ idxs.length ][dim];
               String waveT = waveType.get(ii).get();
               String fieldComp = isHfield ? app.getAssign("H" + transComp[2]) :
                                             app.getAssign("E" + transComp[2]);
               String radial = "";
               // The cylindrical term needs the distance to the source point. Each in-plane
               // coordinate adds +(x-srcpnt)^2, the leading + is then stripped, and the sum goes
               // into sqrt. Two coordinates give sqrt((x-x0)^2+(y-y0)^2), where x0 and y0 are the
               // srcpnt values.
               if (waveT.equals("(cyl)")) {
                  for (int jj = 0; jj < sDims; jj++) {
                      radial += "+(" + omegaMinD[jj] + "-" +
                                getAssignOrZero("srcpnt" + omegaMinD[jj], ii) + ")^2";
                  }
                  radial = radial.substring(1);
                  radial = "sqrt(" + radial + ")";
              }
              // The SC branch leaves wVec at zero. Its terms reach fe only through the extra
              // vectors passed to FlApiUtil.extendInd after the loop.
              for (int jj = 0; jj < idxs.length; jj++) {
                  weakPoint[jj] = FlApiUtil.zeroStringArray(dim);
                  // Pick the first neighbouring domain
                  int[] nbrs = FlApiUtil.adjacentSubdomains(fem, app, idxs[jj]);
                  // A boundary with no adjacent subdomain falls back to subdomain index 0.
                  int nbrIndex = nbrs.length > 0 ? nbrs[0] : 0;
                      // magPerm and inverVec are normal projections called with a last argument of
                      // true, and inverVecDental is the inverse projection called with false. For
                      // E fields they come from the complex permittivity and inverse permeability;
                      // for H fields, from the permeability and inverse complex permittivity.
                      String magPerm = !isHfield ?
                          RefractiveIndex.normalProjectionOfComplexEpsilon(applEqu, app, nbrIndex,
                                "n", "epsilonr",
                                "sigma", sDims+1, true) :
                          RefractiveIndex.normalProjectionOfMur(applEqu, app, "mur", nbrIndex, true);
                      String inverVec = !isHfield ?
                          RefractiveIndex.normalProjectionOfMurInverse(applEqu, app, "mur", nbrIndex, sDims+1, true) :
                          RefractiveIndex.normalProjectionOfComplexEpsilonInverse(applEqu, app, nbrIndex, "n",
                               "epsilonr", "sigma", sDims+1, true);
                      String inverVecDental = !isHfield ?
                          RefractiveIndex.normalProjectionOfMurInverse(applEqu, app, "mur", nbrIndex, sDims+1, false) :
                          RefractiveIndex.normalProjectionOfComplexEpsilonInverse(applEqu, app, nbrIndex, "n",
                               "epsilonr", "sigma", sDims+1, false);
                      // confEst is (-jomega*sqrt(epsilon0*mu0)*magPerm*inverVec). For cylindrical
                      // waves it also has -1/(2*r)*inverVecDental inside the same parentheses.
                      String confEst =  "(-" + jw + "*sqrt(" +
                                        eps0 + "*" +
                                        mu0 + ")*" +
                                        magPerm + "*" +
                                        inverVec;
                      // Extra term for cylindrical waves
                      if (waveT.equals("(cyl)"))
                         confEst += "-1/(2*" + radial + ")" + "*" + inverVecDental;

                      confEst += ")";
                      for (int kk = 0; kk < sDims; kk++) {
                           weakPoint[jj][kk] = confEst + "*" + app.getAssign("dVolbnd") +
                               "*" + componentNames[kk] + "*" +
                               componentNames[kk] + "_test";
                      }
                      weakPoint[jj][sDims] = confEst + "*" + app.getAssign("dVolbnd") +
                                             "*" + fieldComp + "*" + testZ;
                      // The map stores the weakPoint array object itself, so rows written in later
                      // iterations are also visible through it.
                      weakInds.add(ii);
                      pairIndMap.put(new Integer(ii), idxs);
                      extVecsMap.put(new Integer(ii), new String[][][] {weakPoint});
                  }
            }
            // Set coefficients
            h.set(ii, new CoeffValue(hVec));
            // Need to set the full weak term
            weak.set(ii,  new CoeffValue(wVec));

            // cShape is set to 1 only with shcurl elements; the Psi shape also needs the
            // divergence term on.
            if (!noShcurl)
                cShapes.set(ii, new CoeffValue(1));
            if (!noShcurl && usingDiv)
                cShapesPsi.set(ii, new CoeffValue(1));

            // Constraint rows are written for every group, so groups without a source constraint
            // get all-zero rows.
            coeffConstr.set(ii, new CoeffValue(constrVec));
            // Set Psi constraint
            coeffConstrPsi.set(ii, new CoeffValue(cShapeVec));
        }
        // Set extra vector
        FlApiUtil.extendInd(weakInds.toArray(), pairIndMap,
                       new Coeff[] {weak}, extVecsMap, fe);

        // The constraint elements are added to fe only for the three-component equation. The
        // vector weak constraint and the Psi element each depend on their own flag.
        if (isThreeCompEquation()) {
            // Add constraint elements
            fe.addElement("constr", constrElem);

            if (useVC)
                addConstrElement("constr");

            if (usingDiv)
                fe.addElement("psiconstr", constrElemPsi);
        }

        // When pairs are handled, Scaling.setBoundaryDvol is not called for this equation.
        if (!handlingPairs())
            Scaling.setBoundaryDvol(app, fem, fe, null);
    }

    /**
     * In the three-component equation, every name except the last (out-of-plane) one is blanked.
     * In the two-component equation all names are returned.
     */
    protected String[] scalarConstraintDims() {
        String[] allDims = dimCompute();
        if (isThreeCompEquation())
            for (int ii = 0; ii < allDims.length-1; ii++)
                allDims[ii] = "";

        return allDims;
    }

    /**
     * In the three-component equation, all names except the last form the vector constraint. Other
     * equations have none and get null.
     */
    protected String[] vectorConstraintDims() {
        String[] allDims = dimCompute();
        if (isThreeCompEquation()) {
            String[] dims = new String[allDims.length-1];
            System.arraycopy(allDims, 0, dims, 0, allDims.length-1);
            return dims;
        }
        else
            return null;
    }

    protected boolean addPsiElement() {
        // Psi elements follow the divergence flag of the application mode.
        return ((RfApplMode) app).divOn();
    }
    private boolean isThreeCompEquation() {
        return ((PerpendicularWaves) app).threeCompEquation();
    }

    protected Object[][] updateEnumerated(XFemImporter xim, HashMap nameMap,
                                          Fem fem, String meshName) {

        // Maps old enumerated type values to current ones through
        // UpdateModelUtil.updateBoundaryBorder, with one settings row per transverse set.
        boolean is23 = app.madeFrom23Model(xim);
        Coeff type = get("type");
        String form = ((PerpendicularWaves) app).getEquationFormulation();
        boolean inplaneBETA = FlStringUtil.contains(new String[] { "H2BETA", "H2K0", "E2BETA", "E2K0" }, form);
        boolean threeCompBETA = FlStringUtil.contains(new String[] { "H3BETA", "H3K0", "E3BETA", "E3K0" }, form);
        // nTransverals is 2 only when madeFrom23Model is true and the formulation is in one of the
        // two lists, for example H2BETA. Every formulation tested further down is in one of those
        // lists, so settings[1] exists whenever it is written.
        int nTransverals = 1;
        if (is23 && (inplaneBETA || threeCompBETA))
            nTransverals++;

        Object settings[][] = new Object[nTransverals][0];
        // First row: tE0 and tH0 become E0 and H0, with cont passed as the third array.
        settings[0] = UpdateModelUtil.updateBoundaryBorder(this, app, type, new String[] {
                "tE0", "tH0"
            }, new String[] {
                "E0", "H0"
            }, new String[] {
                "cont", "cont"
            }, fem);

        if (is23)
            if (form.equals("H3BETA") || form.equals("H3K0") ||
                form.equals("H2BETA") || form.equals("H2K0")) {
                // H formulations: three-component ones map E0 to itself, and in-plane ones map
                // both E0 and H0 to H0.
                if (threeCompBETA)
                    settings[1] = UpdateModelUtil.updateBoundaryBorder(this, app, type, new String[] {
                          "E0"
                        }, new String[] {
                          "E0"
                        }, new String[] {
                          "cont"
                        }, fem);
                else
                    settings[1] = UpdateModelUtil.updateBoundaryBorder(this, app, type, new String[] {
                          "E0", "H0"
                        }, new String[] {
                          "H0", "H0"
                        }, new String[] {
                          "cont", "cont"
                        }, fem);
            } else if (form.equals("E3BETA") || form.equals("E3K0") ||
                       form.equals("E2BETA") || form.equals("E2K0")) {
                // E formulations mirror this: three-component ones map H0 to itself, and in-plane
                // ones map both H0 and E0 to E0.
                if (threeCompBETA)
                    settings[1] =  UpdateModelUtil.updateBoundaryBorder(this, app, type, new String[] {
                          "H0"
                        }, new String[] {
                          "H0"
                        }, new String[] {
                          "cont"
                        }, fem);
                else
                    settings[1] = UpdateModelUtil.updateBoundaryBorder(this, app, type, new String[] {
                          "H0", "E0"
                        }, new String[] {
                          "E0", "E0"
                        }, new String[] {
                          "cont", "cont"
                        }, fem);
            }

        return settings;
    }

    /**
     * Maps domain material names, scalar and 3D tensor alike, to the boundary coefficient holding
     * them; both epsilonr and epsilonrtensor3D resolve to epsilonrbnd.
     */
    public FlHashMap getMaterialParams() {
        FlHashMap h = new FlHashMap();
        h.put("n", "nbnd");
        h.put("mur", "murbnd");
        h.put("epsilonr", "epsilonrbnd");
        h.put("sigma", "sigmabnd");
        h.put("epsilonrtensor3D", "epsilonrbnd");
        h.put("sigmatensor3D", "sigmabnd");
        h.put("murtensor3D", "murbnd");
        h.put("ntensor3D", "nbnd");
        return h;
    }

    public int[] getVecPosInDim() {
       // Positions 0 and 1 are reported only in the three-component equation; other equations
       // report an empty array.
       if (((PerpendicularWaves) app).threeCompEquation())
          return new int[]{0, 1};
       else
          return new int[]{};
    }

    // Backward compatibility
    protected void backCompatibility(Fem fem, XFemImporter xim, String appName) throws FlException {
      // Each scalar coefficient is paired with its tensor coefficient and type selector, the same
      // triples as the static Anisotropy descriptors. Anisotropy.updateIsoToAnisoCoeff then
      // converts each of the four.
      String mu = "murbnd";
      String epsilonr = "epsilonrbnd";
      String sigma = "sigmabnd";
      String n = "nbnd";
      String mutype="mutype";
      String epstype="epstype";
      String sigtype="sigtype";
      String ntype="ntype";
      String mutensor="murtensorbnd";
      String epsilonrtensor="epsrtensorbnd";
      String sigmatensor="sigmatensorbnd";
      String ntensor="ntensorbnd";
      Anisotropy.updateIsoToAnisoCoeff(this, mu, mutensor, mutype);
      Anisotropy.updateIsoToAnisoCoeff(this, epsilonr, epsilonrtensor, epstype);
      Anisotropy.updateIsoToAnisoCoeff(this, sigma, sigmatensor, sigtype);
      Anisotropy.updateIsoToAnisoCoeff(this, n, ntensor, ntype);
    }
}
