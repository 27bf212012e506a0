/*
 * Element factory for perpendicular wave modes that overrides the element info's shapes for vector
 * element types. Scalar shape names become shlag terms, and names flagged as vector are collected
 * into one leading shcurl or shvec term. Other element types fall back to the parent's shapes.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlStringList;

public class PerpendicularWavesElemFactory extends WeakConstraintProp {

    public PerpendicularWavesElemFactory(int[] originalIndex, ApplMode amd) {
        super(originalIndex, amd);
    }

  public ElemInfo elemInfo(ApplMode amd, int j) {
    return new PerpendicularWavesElemInfo((PerpendicularWaves)amd) {

      public String[] getShape(String desc, String[] shN) {

        int ind = vectorIndex(desc);
      
        // vectorIndex is -1 for non-vector short descriptions such as Lag2. Vec2_lag2 gives 1, so
        // both terms use order 2.
        if ( ind < 0 ) {
          return super.getShape(desc, shN);
        }
      
        FlStringList descr = new FlStringList();
        
        String weak = "";
        // Unlike the parent's shape, vector names are dropped when the mode does not use vector
        // weak constraints.
        boolean vector = waves.vectorWeakConstraints();
        for (int i = 0; i < shN.length; i++) {
          if (PerpendicularWavesElemFactory.this.isVector(shN[i])) {
            if (vector) {
              weak += ",'" + shN[i].substring(1) + "'";
            }
          }
          else {
            descr.add("shlag(" + (ind+1) + ",'" + shN[i] + "')");
          }
        }

        if (weak.length() > 0) {
          // Only Vec_lag1 gives shvec without an order. Vec1_lag1 has the same index but still
          // gives shcurl(1,...).
          String curlOrVec = desc.equals("Vec_lag1") ? "shvec" : "shcurl";
          descr.insert(0, curlOrVec + "("
                  + (curlOrVec.equals("shvec") ? "" : (ind+1) + ",")
                  + "{" + weak.substring(1) + "})");
        }
        return descr.toArray();
      }
    };

  }

}
