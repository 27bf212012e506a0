/*
 * Supplies the point-level equations of a Navier–Stokes application mode: a pressure constraint p
 * = p0 on points where pnton is on and, with the laminar inflow boundary condition active,
 * velocity constraints and a weak inflow term on an extra dependent variable. dimCompute reuses
 * the dim names of the equation at index sdim-1 and appends that extra variable. computeCommon
 * merges the inlet points into the index lists of this object and the FemEqu, then appends a
 * Lagrange shape function for the extra variable. compute merges the index lists the same way and
 * fills weak, constr and constrf for each point. Under the init_time analysis both stop after the
 * base work.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ShapeFcn;
import com.mivalio.mems.GeneralLaminarFlow_EoSv;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public class NavierStokes_Pnt extends ApplEqu {

    public NavierStokes_Pnt(final NavierStokes fsmode, final AppSpec spec) {

        super(fsmode,spec,0);
    }

    /**
     * With laminar inflow on and analysis not init_time, the first name from getDimNames(...,50)
     * is appended after the base names, e.g. {u,v,p} becomes {u,v,p,X}.
     */
    public String[] dimCompute() {
        int sdim = app.getNSDims();
        String[] dim = app.getEqu(sdim - 1).dimCompute();

        if (((CfdApplMode) app).useLaminarInflowBc() &&
            !app.getAnalysisProp().equals("init_time")) {
           dim = FlStringUtil.addString(dim,
              ((NavierStokes) app).getDimInfo().getDimNames((CfdApplMode) app,50)[0],
              dim.length);
        }

        return dim;
    }

    public void compute(Fem fem, FemEqu equ) {

        Coeff weak = equ.get("weak");
        Coeff constr = equ.get("constr");
        Coeff constrf = equ.get("constrf");
        // Non-ideal constraints keep p0 in constr but drop it from constrf.
        boolean nonideal = app.getProp("constrtype").equals("non-ideal");
        int ndim = app.getNSDims();
        String[] feq = equ.getDim();
        String[] veq;
        // Taken before any merge, so this is the original point count; in three dimensions poffset
        // is an all-zero array of that size.
        int npoint = getInd().length;
        if (!app.getAnalysisProp().equals("init_time")) {
            int[][] itemp;
            int[] poffset;
            int[] parr;
            if (((CfdApplMode) app).useLaminarInflowBc()) {
                poffset =  (ndim < 3) ?
                           ((CfdApplMode) app).inletData.getVelocityConstrPoints() : new int[npoint];
                parr = ((CfdApplMode) app).inletData.getInletPoints();
                // The merged point list comes back in [0]; [1] and [2] reorder this object and
                // equ, and [3] and [4] are the inlet and velocity-constraint flags aligned to the
                // merged list.
                itemp = mergeInds(new int[][]
                                  {getInd(),equ.getInd(),parr,poffset});
                // This object and equ get the same merged index so that entry i names the same
                // point in both.
                setInd(itemp[0]);
                reorder(itemp[1]);
                equ.setInd(itemp[0]);
                equ.reorder(itemp[2]);
                parr = itemp[3];
                poffset = itemp[4];
            } else {
                // With no inflow condition, all flags are zero and the loop below only applies p0.
                parr = new int[length()];
                poffset = new int[length()];
            }
            veq = fem.getEqu(ndim).getDim();
            CfdDimInfo dimInfo = ((NavierStokes) app).getDimInfo();
            int[] equIndices = dimInfo.getEquIndices((NavierStokes) app, 1, 0);
            for (int i = 0; i < length(); i++) {
                // Each component starts as a zero string, so any component not set below adds
                // nothing.
                String[] constrpt = FlApiUtil.zeroStringArray(feq.length);
                String[] constrfpt = FlApiUtil.zeroStringArray(feq.length);
                String[] weakpt = FlApiUtil.zeroStringArray(feq.length);

                if (get("pnton").get(i).get().
                    equals("(1)")) {
                    // E.g. feq entry "p" and p0 "1e5" give constr "-p+1e5" and constrf
                    // "test(-p+1e5)", or "test(-p)" when non-ideal.
                    constrpt[equIndices[0]] = "-" + feq[equIndices[0]] + "+" +
                        getAssignOrZero("p0", i);
                    constrfpt[equIndices[0]] = "test(-" + feq[equIndices[0]] +
                        (nonideal ?
                         "" : "+" + getAssignOrZero("p0", i)) + ")";
                }

                if (((CfdApplMode) app).useLaminarInflowBc()) {
                    // A flag of 1 pins every velocity component named in veq: constr "-u" and
                    // constrf "test(-u)".
                    if (poffset[i] == 1) {
                        for (int j = 0; j < app.getNSDims(); j++) {
                           constrpt[j] = "-" + veq[j];
                           constrfpt[j] = "test(-" + veq[j] + ")";
                        }
                    }
                    if (parr[i] > 0) {

                        // A positive flag is an inlet point id, resolved to the inlet's own index.
                        int pntind = ((CfdApplMode) app).inletData.getInletIndex(parr[i]);
                        int veindex = ((CfdApplMode) app).inletData.getBoundaryIndices(pntind)[0];
                        // Maps the first boundary index into the coefficient lists of the equation
                        // at ndim-1, where U0 or V0 is read.
                        veindex = app.getEqu(app.getNSDims() - 1).getInd()[veindex];
                        int ttype = ((CfdApplMode) app).inletData.getInletType(pntind);
                        String tdeind = dimInfo.getDimNames((CfdApplMode) app, 50)[0];
                        int tveind = dimInfo.getEquIndices((NavierStokes) app, 50, 0)[0];

                        // The inflow term takes "+" on boundaries typed "inlet" and "-" on any
                        // other type.
                        String plsmin = ( ( (CfdApplMode) app).inletData.getBoundaryType(pntind).
                                         equals("inlet")) ?
                            "+" : "-";

                        // Type 1 gives test(X)*(+Vinl-Ainl*U0) using the assigned names; type 2
                        // drops Ainl and uses V0; any other type leaves the weak term at zero.
                        if (ttype == 1) {
                            String vstring = app.getEqu(app.getNSDims() - 1).get("U0").get(
                                veindex).get();
                            weakpt[tveind] = "test(" + tdeind + ")*(" +
                                plsmin + app.getAssign("Vinl") + "-" +
                                app.getAssign("Ainl") + "*" + vstring + ")";
                        } else if (ttype == 2) {
                            String vstring = app.getEqu(app.getNSDims() - 1).get("V0").get(
                                veindex).get();
                            weakpt[tveind] = "test(" + tdeind + ")*(" +
                                plsmin + app.getAssign("Vinl") + "-" +
                                vstring + ")";
                        }
                    }
                }

                weak.set(i, new CoeffValue(weakpt));
                constr.set(i, new CoeffValue(constrpt));
                constrf.set(i, new CoeffValue(constrfpt));
            }

            // Runs once, after every point is set, and only below three dimensions.
            if ( (((CfdApplMode) app).useElectroosmoticFlowBc() || ((CfdApplMode) app).useSemislipBc()) &&
                ndim < 3) {
                GeneralLaminarFlow_EoSv.computeConnectingEdgePnt(fem, equ, this,
                    app);
            }
        }

    }

    public void computeCommon(Fem fem, FemEqu equ) throws FlException {

        super.computeCommon(fem, equ);
        if (app.getAnalysisProp().equals("init_time")) {
            return;
        }

        if (((CfdApplMode) app).useLaminarInflowBc()) {
            int[] parr = ((CfdApplMode) app).inletData.getInletPoints();
            int[] pntind;
            pntind = getInd();
            // Same merge as in compute but without velocity flags, so sretur[3] holds the inlet
            // flags.
            int[][] sretur = mergeInds(new int[][]
                                       {pntind, equ.getInd(), parr});
            setInd(sretur[0]);
            reorder(sretur[1]);
            equ.setInd(sretur[0]);
            equ.reorder(sretur[2]);
            parr = sretur[3];

            int nblocks = app.getShapeMeshCase().getNCases();
            // This branch runs only with laminar inflow outside init_time, so dim already ends
            // with the appended inflow variable.
            String[] dim = dimCompute();
            String[] sdim = app.getSDim().sDimCompute();
            Coeff pcoeff = equ.get("shape");

            String pinl = app.getAssign("Pinl");
            int[] equIndices = ((CfdApplMode) app).getDimInfo().getEquIndices((CfdApplMode) app, 1, getEDim());
            int pint = equIndices[0];
            for (int i = 0; i < length(); i++) {
                for (int j = 0; j < nblocks; j++) {
                    if (parr[i] > 0) {
                        int pindex = -1;
                        // Looks in the shape list of case j for an entry naming the quoted
                        // variable; a hit replaces the indexOf result with that entry's position.
                        for (int pi = 0; pi < pcoeff.get(i).length(j); pi++) {
                            pindex = pcoeff.get(i).get(j, pi).indexOf("'" +
                                dim[pint] + "'");
                            if (pindex != -1) {
                                pindex = pi;
                                break;
                            }
                        }
                        // With no match, falls back to position pint if the list is long enough;
                        // otherwise pindex stays -1 and nothing is appended.
                        if (pindex == -1 && pcoeff.get(i).length(j) > pint) {
                            pindex = pint;
                        }
                        if (pindex >= 0) { // 'p' is used in some case
                            String tshape = pcoeff.get(i).getPlain(j, pindex);
                            try {
                                ShapeFcn shapeObj = ShapeFcn.getShapeObj(sdim, tshape);
                                Object order = shapeObj.getParamValue("order", int.class);
                                // E.g. an order-2 shape gives shlag('order',2,'basename','<Pinl>'
                                // with a frame added if one is set; it is then closed, parsed
                                // again and written back through toMatlab.
                                String tshape2 = "shlag(" +
                                                 "'order'," +
                                                 (order != null ? order : "1") +
                                                 "," + "'basename','" + pinl + "'";

                                Object frame = shapeObj.getParamValue("frame", String.class);

                                if (frame != null) {
                                    tshape2 = tshape2 + ",'frame','" + frame + "'";
                                }
                                tshape = ShapeFcn.getShapeObj(sdim,
                                    tshape2 + ")").toMatlab();
                            } catch (FlException tfe) {
                                // If parsing fails, a first-order shape on the Pinl name is used
                                // instead.
                                tshape = "shlag(1,'" + pinl + "')";
                            }
                            int len = pcoeff.get(i).length(j);
                            // Setting index len appends the new shape, so the list grows by one
                            // for each case that has an inlet point.
                            pcoeff.get(i).set(j, len, tshape);
                        }
                    }
                }
            }
        }
    }

    public void defaults(SDim size) {
    }

}
