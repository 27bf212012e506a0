/*
 * Turns the boundary settings of a chemistry application mode into the g and r coefficient strings
 * of a FemEqu, and converts boundary data read from older saved models. compute reads one cpType
 * code and one sType code per species for each boundary index. It writes the potential condition
 * into entry 0 and species j into entry j-1, and adds convective flux terms when the equform
 * property is "noncons". Import is split over updateBeforeExpanding, updateEnumerated and
 * updateAfterExpanding, which share the cpExist, sExist and oldFluxes fields, so the later two
 * depend on the first having run on the same map.
 */
package com.mivalio.chem;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class NernstPl_Bnd extends ApplEqu {

    /**
     * N values saved by updateBeforeExpanding before N is truncated: one first-level entry per
     * boundary, or "(0)" where the entry was empty. Read by updateAfterExpanding and left null
     * unless an old "type" coefficient was converted.
     */
    private FlStringList oldFluxes;
    /**
     * Set from isField in updateBeforeExpanding; when either flag is true the model already has
     * the split type coefficients, so the old-format conversions are skipped.
     */
    private boolean cpExist;
    private boolean sExist;

    public NernstPl_Bnd(ChemApplMode appModeIn, AppSpec appSpecIn) {
        // Boundary equation: its dimension is one below the mode's space dimension count, for
        // example 2 in a 3D geometry.
        super(appModeIn, appSpecIn, appModeIn.getNSDims()-1);
    }

    public void defaults(SDim sdim) {
        get("cpType").setDefault(new CoeffValue("i"));
        get("cpType").setDefault(3, new CoeffValue("di0"));
        get("cpType").setDefault(50, new CoeffValue("di0"));
        // One sType column per species, taken as the dim names after the first two; a getDim of
        // length 5 gives 3 columns.
        String[] types = new String[app.getDim().length - 2];
        
        for (int i=0; i < types.length; i++)
            types[i] = "C";
        get("sType").setDefault(new CoeffValue(types));
        for (int i=0; i < types.length; i++)
            types[i] = "dN0";
        get("sType").setDefault(3, new CoeffValue(types));
        get("sType").setDefault(50, new CoeffValue(types));
    }
    
    /**
     * Borrows the dimension names of the equation at the highest space dimension.
     */
    public String[] dimCompute() {
        return app.getEqu(app.getSDimMax()).dimCompute();
    }
    
    /**
     * Fills g and r for every boundary index i; entries a branch does not touch keep the defaults
     * set at the top of the loop.
     */
    public void compute(Fem fem, FemEqu equ) {
        Coeff cpType = get("cpType");
        Coeff sType = get("sType");
        Coeff g = equ.get("g");
        Coeff r = equ.get("r");
        
        int nsDims = app.getNSDims();
        String[] sDimCompute = app.getSDim().sDimCompute();
        int nDim = app.getDim().length;
        String[] dimCompute = app.getDim();
        String[] vNames = {"u", "v", "w"};
        String raxName = app.getSDim().getRadialAxis();
        String pNameNod = new String();

        String equform = new String();
        // Without the property equform stays empty, so no flux terms are added and "(Nc)" writes
        // nothing.
        if (app.getProp("equform")!=null)
            equform = app.getProp("equform").get();
        // Aligns the indices of equ and of this equation with eqinds, so that index i in both
        // matches pairs[i] used in the loop below.
        if (equform.equals("noncons") && handlingPairs()) {
            int[] eqinds = FlArrayUtil.range(0,1,pairs.length-1);
            int[][] indlist = Equ.mergeInds(new int[][]{equ.getInd(),
                                                        getInd(),
                                                        eqinds});
            equ.reorder(indlist[1]);
            equ.setInd(eqinds);
            reorder(indlist[2]);
            setInd(eqinds);
        }
        
        for (int i=0; i<length(); i++) {
            // Resetting to defaults first clears values left over from an earlier run before the
            // chosen branches overwrite single entries.
            g.set(i, g.getDefault());
            r.set(i, r.getDefault());
            String valCode = cpType.get(i).get();
            CoeffValue gv = g.get(i);
            CoeffValue rv = r.get(i);
            // Current codes set the flux entry 0, with J scaled by raxName; "(V0)" instead writes
            // a constraint r = V0 minus the potential name, for example "V0_1-V" when
            // dimCompute[0] is "V".
            if (valCode.equals("(i)") || valCode.equals("(di)")) {
                gv.set(0, raxName + "*" + getAssignOrZero("J", i));
            } else if (valCode.equals("(i0)") || valCode.equals("(di0)")
                       || valCode.equals("(iax)"))
                gv.set(0, "0");
            else if (valCode.equals("(V0)"))
                rv.set(0, getAssignOrZero("V0", i) + "-" + dimCompute[0]);
            
            // Species start at dim index 2; for j=2 the g/r entry is 1 and the sType column is 0.
            for (int j=2; j<nDim; j++) {
                String valType = sType.get(i).get(j - 2);
                if (valType.equals("(N)") || valType.equals("(dN)")) {
                    pNameNod = new String();
                    String val = raxName + "*"
                        + getAssignOrZero("N_"+dimCompute[j], i);
                    // In the noncons form the convective flux is added to the boundary flux,
                    // either as the up/down pair from fluxTerm or with the pair operator of
                    // pairs[i].
                    if (equform.equals("noncons")) {
                        if (!handlingPairs())
                            val += "+" + fluxTerm(raxName, sDimCompute,
                                                  dimCompute, j, vNames);
                        else {
                            val += "+"
                                + pairFluxTerm(raxName, sDimCompute,
                                               dimCompute, j, vNames,
                                               new String[] {pairs[i].getDstOperator().getName(),""},
                                               new String[] {"",""},
                                               new String[] {"",""});
                        }
                    }
                    gv.set(j - 1, val);
                } else if (valType.equals("(N0)") || valType.equals("(dN0)")
                           || valType.equals("(cax)")) {
                    // Starting from "0" keeps the expression valid whether or not a flux term is
                    // appended.
                    String val = "0";
                    if (equform.equals("noncons")) {
                        if (!handlingPairs())
                            val += "+"
                                + fluxTerm(raxName, sDimCompute, dimCompute,
                                           j, vNames);
                        else
                            val += "+"
                                + pairFluxTerm(raxName, sDimCompute,
                                               dimCompute, j, vNames,
                                               new String[] {pairs[i].getDstOperator().getName(),""},
                                               new String[] {"",""},
                                               new String[] {"",""});
                    };
                    gv.set(j - 1, val);
                } else if (valType.equals("(Nc)")) {
                    // Nc writes a flux only in the "cons" form; otherwise entry j-1 keeps its
                    // default.
                    if (equform.equals("cons")) {
                        pNameNod = new String();
                        // Builds -raxName*c*(0+u*nx+v*ny...), summing over nsDims space dimensions
                        // with names passed through getAssign.
                        String expr = "-" + raxName + "*" + dimCompute[j] + "*(0";
                        for (int k = 0; k < nsDims; k++)
                            expr += "+" + getAssign(vNames[k]) + "*"
                                + getAssign("n" + sDimCompute[k]);
                        expr += ")";
                        gv.set(j - 1, expr);
                    }
                } else if (valType.equals("(C)")) {
                    // Fixed concentration becomes a constraint r = c0 minus the species name,
                    // leaving g untouched.
                    pNameNod = new String();
                    String val = getAssignOrZero("c0_"+dimCompute[j], i) + "-" + dimCompute[j];
                    rv.set(j - 1, val);
                }
            }
            g.set(i, gv);
            r.set(i, rv);
        }
        
    }

  /**
   * Builds the up/down convective term; with sDimCompute {"x"} and species "c1" the result is
   * raxName*c1*(0+(unx*up(U))+(dnx*down(U))), where U is getAssign("u").
   */
  public String fluxTerm(String raxName,
                        String[] sDimCompute,
                        String[] dimCompute,
                        int j,
                        String[] vNames) {
        return pairFluxTerm(raxName,sDimCompute,dimCompute,j,vNames,
                            new String[] {"",""},
                            new String[] {"up","down"},
                            new String[] {"u","d"});
  }
  
    /**
     * For each space direction k, appends two products of a normal component and a velocity, each
     * wrapped in valBase, valDir and a valCode prefix on the normal name. vNames has three
     * entries, so sDimCompute may have at most three names.
     */
    private String pairFluxTerm(String raxName,
                        String[] sDimCompute,
                        String[] dimCompute,
                        int j,
                        String[] vNames,
                        String[] valBase,
                        String[] valDir,
                        String[] valCode) {
        String val = raxName + "*" + dimCompute[j] + "*(0";
        for (int k=0; k<sDimCompute.length; k++) {
            val += "+" + valBase[0] +
                    "(" + valCode[0] + "n" + sDimCompute[k] + "*" +
                            valDir[0] + "(" + getAssign(vNames[k]) + "))" +
                    "+" + valBase[1] +
                    "(" + valCode[1] + "n" + sDimCompute[k] + "*" +
                            valDir[1] + "(" + getAssign(vNames[k]) + "))";
        }
        val += ")";
        return val;
    }
    
    protected void updateBeforeExpanding(final XFemImporter importer,
                                         HashMap map, String eqname) 
                                         throws FlException {
        // Records whether the imported model already has the split fields; updateEnumerated and
        // updateAfterExpanding read these flags later.
        cpExist = isField("cpType");
        sExist =  isField("sType");
        
        // Only the first value of the old "type" is kept before it is copied into both new
        // coefficients.
        if (app.madeFrom23Model(importer) && !cpExist && !sExist) {
            Coeff type = (Coeff)map.get("type");
            if (type!=null)
                UpdateModelUtil.pickFirstValue(type);
        }
        
        // The single old "type" is copied into both cpType and sType. If either new field already
        // exists, an old "type" is reported and ignored.
        if (!cpExist && !sExist) {
            UpdateModelUtil.updateCoeffToNewName(this, importer, "type", "cpType", map, eqname);
            UpdateModelUtil.updateCoeffToNewName(this, importer, "type", "sType", map, eqname);
        } else {
            if (map.get("type")!=null)
                importer.error("Both_and_are_defined_Ignoring#" +
                               eqname + ".type#" +
                               eqname + "." + (cpExist ? "cpType" : "sType"));
        }
        
        FlVersion version = importer.getMivalioVersion();
        int ndim = dimCompute().length;        
        // MIVALIO 3.0 before build 200 stored c0 with too many levels. For 2.3 models the legacy
        // "c" is truncated instead.
        if (version!=null && version.isMivalio30() && version.build()<200)
            UpdateModelUtil.truncateFirstLevel2(get("c0"), ndim);
        else if (app.madeFrom23Model(importer)) {
            // For models that madeFrom23Model reports as older, the legacy "c" coefficient is
            // truncated instead of c0.
            Coeff cCoeff = (Coeff)map.get("c");
            if (cCoeff!=null)
                UpdateModelUtil.truncateFirstLevel2(cCoeff, ndim);
        }

        // Saves the first-level N values before truncation, because updateAfterExpanding needs
        // them to rebuild J.
        if (map.get("type")!=null && !cpExist && !sExist) {
            oldFluxes = new FlStringList();
            Coeff fluxes = get("N");
            for (int i=0; i<fluxes.length(); i++)
                if (fluxes.get(i).length()>0)
                    oldFluxes.add(fluxes.get(i).get(0,0));
                else 
                    oldFluxes.add("(0)");
            ndim = dimCompute().length;
            UpdateModelUtil.truncateFirstLevel2(fluxes, ndim);
        }
    }

    /**
     * Renames enumerated type codes and returns the from/to pairs that updateBoundaryBorder
     * produces for older models, or an empty array.
     */
    protected Object[][] updateEnumerated(XFemImporter importer, HashMap map, Fem fem, String eqname) {
        Object[][] fromTo = new Object[0][0];
        boolean madeFrom23Model = app.madeFrom23Model(importer);
        
        Coeff cptypes = get("cpType");
        Coeff stypes = get("sType");
        // "c" is renamed to "C" before the remapping below, so an old cpType "c" ends up as "V0"
        // through "C".
        UpdateModelUtil.updateEnumeratedValue(cptypes, "c", "C");
        UpdateModelUtil.updateEnumeratedValue(stypes, "c", "C");
       
        if (madeFrom23Model) {
            fromTo = new Object[][] {
                    UpdateModelUtil.updateBoundaryBorder(this, app, cptypes, 
                            new String[] {"N", "Nc", "i"}, new String[] {"N", "Nc", "i"}, new String[] {"di", "di0", "di0"}, fem),
                    UpdateModelUtil.updateBoundaryBorder(this, app, stypes, 
                            new String[] {"N", "Nc", "i"}, new String[] {"N", "Nc", "i"}, new String[] {"dN", "dN0", "dN0"}, fem)
            };
        }
        // Models that already had cpType or sType use the new codes, so only the shared renames
        // above apply.
        if (cpExist || sExist)
            return fromTo;
        
        // Maps the single old type list onto current/potential codes; old species codes such as
        // "N" become current codes such as "i".
        UpdateModelUtil.updateEnumeratedValue(cptypes, "C", "V0");
        UpdateModelUtil.updateEnumeratedValue(cptypes, "N", "i");
        UpdateModelUtil.updateEnumeratedValue(cptypes, "N0", "i0");
        UpdateModelUtil.updateEnumeratedValue(cptypes, "Nc", "i0");
        UpdateModelUtil.updateEnumeratedValue(cptypes, "cont", "di0");
        
        UpdateModelUtil.updateEnumeratedValue(cptypes, "dN", "di");
        UpdateModelUtil.updateEnumeratedValue(cptypes, "ax", "iax");

        UpdateModelUtil.updateEnumeratedValue(stypes, "i", "C");
        UpdateModelUtil.updateEnumeratedValue(stypes, "cont", "dN0");
        UpdateModelUtil.updateEnumeratedValue(stypes, "ax", "cax");

        return fromTo;
    }

    /**
     * Renames old coefficients. For converted models it also rebuilds J as the charge flux -F*(sum
     * of z times N) on boundaries whose species type is N or dN.
     */
    protected void updateAfterExpanding(XFemImporter importer, HashMap map, String eqname) throws FlException {
    	UpdateModelUtil.updateCoeffToNewName(this, importer, "c", "c0", map, eqname);
        UpdateModelUtil.updateCoeffToNewName(this, importer, "i", "J", map, eqname);
        UpdateModelUtil.updateCoeffToNewName(this, importer, "V", "V0", map, eqname);
        if (map.get("type")!=null && !cpExist && !sExist) {
            Coeff j = this.get("J");
            Coeff stypes = this.get("sType");
            Coeff fluxes = this.get("N");
            String[] dimcomp = dimCompute();
            boolean updated = false;
            
            for (int i=0; i<j.length(); i++) {
                if (stypes.get(i).getPlain(0,0).equals("N")
                    || stypes.get(i).getPlain(0,0).equals("dN")) {
                    // With flux length 2 the expression becomes -F*(+z_A*N0+z_B*N1+z_c1*old),
                    // where A and B are dimcomp[1] and dimcomp[2] and names pass through
                    // getAssign.
                    String expr = "-"+getAssign("F")+"*(";
                    CoeffValue flux = fluxes.get(i);
                    for (int k=0; k<flux.length(); k++)
                        expr += "+" + getAssign("z_"+dimcomp[k+1])
                            + "*" +flux.get(k,0);
                    String oldflux;
                    // A single saved flux is shared by every boundary; an index beyond the saved
                    // list falls back to "(0)".
                    if (oldFluxes.size()==1)
                        oldflux = oldFluxes.get(0);
                    else
                        if (oldFluxes.size()>i)
                            oldflux = oldFluxes.get(i);
                        else
                            oldflux = "(0)";
                    expr += "+"+getAssign("z_c1")+"*"+oldflux+")";
                    // If simplification fails, the unsimplified expression is stored.
                    try {
                        expr = CoreUtil.simplify(expr);
                    } catch (FlException e) {
                    }
                    j.get(i).set(expr);
                    updated = true;
                }
            }
            // J is marked as updated only when at least one boundary was rewritten.
            if (updated)
                markAsUpdated("J");
        }
    }

}
