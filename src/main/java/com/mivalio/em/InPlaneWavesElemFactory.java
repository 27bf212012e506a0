/*
 * Element factory for in-plane wave modes that builds shape-function strings. Scalar shape names
 * become shlag terms. Names flagged as vector are gathered into one shcurl or shvec term placed
 * first, or dropped entirely when the mode does not use vector weak constraints.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlStringList;

public class InPlaneWavesElemFactory extends WeakConstraintProp {

    public InPlaneWavesElemFactory(int[] originalIndex, ApplMode amd) {
        super(originalIndex, amd);
    }

    @Override
  public ElemInfo elemInfo(ApplMode amd, int j) {
        return new WaveElemInfo((InPlaneWaves)amd) {
            @Override
      public String[] getShape(String desc, String[] shN) {
                int nlag = getOrderIndex(desc);
                int lagr = getLagIndex(desc);
                FlStringList descr = new FlStringList();

                boolean vector = inPlaneWaves.vectorWeakConstraints();
                String weak = "";
                for (int i = 0; i < shN.length; i++) {
                    if (InPlaneWavesElemFactory.this.isVector(shN[i])) {
                        if (vector) {
                            // Strips the first character of each vector name. Each name gets a
                            // leading comma, which is removed when the list is assembled.
                            weak += ",'" + shN[i].substring(1) + "'";
                        }
                    }
                    else
                        descr.add("shlag(" + lagr + ",'" + shN[i] + "')");
                }
                if (weak.length() > 0) {
                    // Vec_lag1 or bare Vec gives shvec with no order argument. Anything else gives
                    // shcurl with order nlag. For example, weak ",'a','b'" with nlag 2 becomes
                    // shcurl(2,{'a','b'}).
                    String curlOrVec = desc.equals("Vec_lag1") || desc.equals("Vec") ?
                        "shvec" : "shcurl";
                    descr.insert(0, curlOrVec + "("
                            + (curlOrVec.equals("shvec") ? "" : nlag + ",")
                            + "{" + weak.substring(1) + "})");
                }
                return descr.toArray();
            }
        };
    }

}
