/*
 * Element info for perpendicular wave modes that switches between the parent's standard elements
 * and three vector elements. With formulation TEK0, TEBETA, TMK0 or TMBETA, or a two-component
 * equation, descriptions, defaults and allowed values come from the parent. Otherwise they come
 * from the vector lists, with the legacy Vec_lag1 accepted as well. The getAll methods and
 * allAllowedValues list both families whatever the formulation. Order and shape queries turn a
 * vector short description into an index with vectorIndex and defer to the parent when it is -1.
 */
package com.mivalio.em;

import com.mivalio.api.BackComp_ElemInfo;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

public class PerpendicularWavesElemInfo extends FlPDE_ElemInfo implements BackComp_ElemInfo {

    protected PerpendicularWaves waves;

    /**
     * Entry k is the vector element of order k+1, matching vectorDescr entry by entry.
     */
    protected static String[] vectorShortDescr =
        {"Vec1_lag1", "Vec2_lag2", "Vec3_lag3"};
    
    private String[] vectorDescr = {"Vector_Lagrange_Linear",
                                    "Vector_Lagrange_Quadratic",
                                    "Vector_Lagrange_Cubic"};

    public PerpendicularWavesElemInfo(PerpendicularWaves waves) {
        this.waves = waves;
    }

    public String[] getDescriptions() {
      if (usesStandardFormulation()) {
        return super.getDescriptions();
      }
      return vectorDescr;
    }
    

    public String[] getShortDescr() {
      if (usesStandardFormulation()) {
        return super.getShortDescr();
      }
      
      return vectorShortDescr;
    }

    public String[] getAllDescriptions() {
      // Parent entries come first and vector entries after, in the same order as getAllShortDescr.
      FlStringList fsl = new FlStringList(super.getDescriptions());
      fsl.addAll(vectorDescr);
      return fsl.toArray();
    }

    
    public String[] getAllShortDescr() {
      FlStringList fsl = new FlStringList(super.getShortDescr());
      fsl.addAll(vectorShortDescr);
      return fsl.toArray();
    }


    public String getDefault() {
      return defaultValue(null);
    }
    
    
    public String defaultAtImport(ModelImporter imp) {
      return defaultValue(imp);
    }
    
    
    /**
     * getDefault passes null, so only an import can select the legacy Vec_lag1.
     */
    private String defaultValue(ModelImporter imp) {
      if (usesStandardFormulation()) {
        return super.getDefault();
      }
      
      // Models from 3.1 or older, or 3.2 before build 233, use "Vec_lag1"
      FlVersion fv = (imp == null ? null : imp.getMivalioVersion());
      // Needs both a known version and an old build. An importer that reports no version falls
      // through to the normal default.
      if (fv != null && 
          (fv.isMivalio31Orolder() ||
           fv.isMivalio32() && fv.build() < 233)
          ) {
        return "Vec_lag1";
      }
      
      // The default vector element is Vec2_lag2, the quadratic one.
      return vectorShortDescr[1];
    }
    

    public int[] getCPOrder(String shD, int nN) {
      int ind = vectorIndex(shD);
      
      if (ind < 0) {
        return super.getCPOrder(shD, nN);
      }
        
      // Every one of the nN entries gets order ind+1, so Vec3_lag3 gives 3.
      int[] ord = new int[nN];
      for (int i = 0; i < ord.length; i++) {
        ord[i] = ind+1;    
      }
      return ord;
    }
    
    
    public int[] getGPOrder(String shD, int nN) {
      int ind = vectorIndex(shD);
      
      if (ind < 0) {
        return super.getGPOrder(shD, nN);
      }
        
      // Each entry is twice the element order, so Vec2_lag2 gives 4.
      int[] ord = new int[nN];
      for (int i = 0; i < ord.length; i++) {
        ord[i] = 2*(ind+1);    
      }
      return ord;
    }


    public String[] getShape(String desc, String[] shN) {
        int ind = vectorIndex(desc);
        if ( ind < 0 ) {
          return super.getShape(desc, shN);
        }
        
        FlStringList descr = new FlStringList();
        
        String weak = "";

        // The first nComp names form the vector term, with their first character stripped only
        // when there are three space dims. shN must have at least nComp+1 entries. With two dims,
        // names {a,b,c} and Vec2_lag2, the result is shcurl(2,{'a','b'}) and shlag(2,'c').
        int nComp = waves.getNSDims();
        for (int i = 0; i < nComp; i++) {
          weak += ",'" + (nComp == 3 ? shN[i].substring(1) : shN[i]) + "'";
        }

        String curlOrVec = desc.equals("Vec_lag1") ? "shvec" : "shcurl";
        descr.add(curlOrVec + "("
                + (curlOrVec.equals("shvec") ? "" : (ind+1) + ",")
                + "{" + weak.substring(1) + "})");
        
        // The name right after the vector components becomes a Lagrange term of the same order.
        descr.add("shlag("+(ind+1)+",'" + shN[nComp] + "')");
        if ( waves.divOn() ) {
          // When divOn is set, the last name adds one more Lagrange term.
          descr.add("shlag("+(ind+1)+",'" + shN[shN.length-1] + "')");
        }  
        
        return descr.toArray();
    }
    
    
    /**
     * Calls equals on the mode's formulation, so that formulation must not be null.
     */
    private boolean usesStandardFormulation() {
      String formulation = waves.getEquationFormulation();
      return (formulation.equals("TEK0") || formulation.equals("TEBETA")
              || formulation.equals("TMK0") || formulation.equals("TMBETA")
              || waves.twoCompEquation()
              );
    }

  @Override
  public String[] allowedValues() {
    if (usesStandardFormulation()) {
      return super.allowedValues();
    }
    
    // Outside the standard formulations, Vec_lag1 is accepted alongside the parent's values.
    return FlStringUtil.merge(super.allowedValues(), new String[]{"Vec_lag1"});
  }
  

  public String[] allAllowedValues() {
    // Accepts every short description from both families plus Vec_lag1, whatever the current
    // formulation.
    String[] shortLags = getAllShortDescr();
    return FlStringUtil.merge(shortLags, new String[]{"Vec_lag1"});
  }


  // Returns 0 for "Vec_lag1", otherwise the index in vectorShortDescr (or -1)
  protected int vectorIndex(String desc) {
    // Vec_lag1 shares index 0 with Vec1_lag1, so both get element order 1.
    return desc.equals("Vec_lag1") ? 0 :
      FlStringUtil.indexOf(vectorShortDescr, desc);
  }
  

}
