/*
 * Fills the weak and constraint coefficients of the edge-level Navier-Stokes equation of a CFD
 * application mode. When laminar inflow is used, compute first merges its own indices with those
 * of the target equation and of the inlet data. It then sets default coefficients everywhere and
 * velocity constraints on inflow edges. Electroosmotic and semislip boundary conditions add shared
 * setup in computeCommon and connecting edge-point work after the loop.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.mems.GeneralLaminarFlow_EoSv;
import com.mivalio.mems.GeneralLaminarFlow_Pnt;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;

public class NavierStokes_Edge extends ApplEqu {



  public NavierStokes_Edge(CfdApplMode app, AppSpec spec) {
    super(app, spec, 1);
  }

  public void defaults(SDim sdim) {
//  nothing happens
  }

  // Return dimension naming depending on sdim
  public String[] dimCompute() {
    // Takes the names from the equation at index nsdim-1, so in a 2D model this reads equation 1.
    int nsdim = app.getNSDims();
    return app.getEqu(nsdim-1).dimCompute();
  }

  // Compute values common to all tensor fields:
  // mesh, grid and frame data
  public void computeCommon(Fem fem, FemEqu fmequ) throws FlException
  {
    super.computeCommon(fem, fmequ);

    CfdApplMode version = (CfdApplMode)app;

    if (version.useElectroosmoticFlowBc() || version.useSemislipBc()) {
      GeneralLaminarFlow_EoSv.computeCommon(fem, fmequ, app,this);
    }
  }


  /**
   * Top level compute method of Navier Stokes model.
   */
  public void compute(Fem fem, FemEqu fmequ) throws FlException {

    // At the init_time analysis no coefficient is set at all.
    if (app.getAnalysisProp().equals("init_time")) return;

    Coeff weakc = fmequ.get("weak");
    Coeff constc = fmequ.get("constr");
    Coeff constfc = fmequ.get("constrf");

    //modify ind if necessary (for inlet BC)
    int ninds = getInd().length;
    String dim[] = fmequ.getDim();
    int edgeType[];
    // mergeInds returns the merged index in row 0, reorder maps for this equation and for fmequ in
    // rows 1 and 2, and one edge type per merged entry in row 3, where 1 marks an inflow edge.
    if (((CfdApplMode)app).useLaminarInflowBc()) {
      int inletInds[] = ((CfdApplMode)app).inletData.getInds();
      int[][] merged = mergeInds(
      		new int[][] {
      				getInd(),       // Default equation
      				fmequ.getInd(), // GeneralLaminarFlow_BC
      				inletInds });    // LaminarInflow_BC
      setInd(merged[0]);
      reorder(merged[1]);
      fmequ.setInd(merged[0]);
      fmequ.reorder(merged[2]);
      edgeType = merged[3];
    }
    else
      edgeType = new int[length()];

    String zeroes[];

    for (int ei=0; ei<length(); ei++) {
      // Default initialization
      weakc.set(ei, weakc.getDefault());
      constc.set(ei, constc.getDefault());
      constfc.set(ei, constfc.getDefault());

      // Modify for inflow edges
      zeroes = FlApiUtil.zeroStringArray(dim.length);
      String[] zeroes2 = FlApiUtil.zeroStringArray(dim.length);

      // Only the first getNSDims variables are constrained; with variables u, v, p in 2D, constr
      // becomes -u, -v and the third zeroStringArray entry, and constrf wraps each as test(-u) and
      // test(-v).
      if (edgeType[ei] == 1) {
        for (int vi=0; vi<app.getNSDims(); vi++) {
          zeroes[vi] = "-" + dim[vi];
          zeroes2[vi] = "test(-" + dim[vi] + ")";
        }
        constc.set(ei, new CoeffValue(zeroes));
        constfc.set(ei, new CoeffValue(zeroes2));
      }

    } // for loop over edge indices

    // Compute connecting edge-point settings for electroosmotic BC
    if (((CfdApplMode)app).useElectroosmoticFlowBc() || ((CfdApplMode)app).useSemislipBc()) {
      GeneralLaminarFlow_EoSv.computeConnectingEdgePnt(fem, fmequ, this, app);

      // computePairs runs on the equation at index 0, which must be a GeneralLaminarFlow_Pnt, and
      // only when fmequ has pairs and the electroosmotic condition is on.
      if ((fmequ.getPairs().length > 0) &&
           !app.getAnalysisProp().equals("init_time") &&
           ((CfdApplMode)app).useElectroosmoticFlowBc())
      {
          ((GeneralLaminarFlow_Pnt)app.getEqu(0)).computePairs(fem, fmequ,
                                                          dimCompute());
      }
    }
  }
}
