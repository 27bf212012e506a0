/*
 * Assembles, for every subdomain, the string expressions of the da, ga, f and weak coefficients of
 * a coupled system whose rows follow the variable order from dimCompute. That order is the
 * velocity components first, then pressure at index nsDims, then a gas variable at nsDims+1, then
 * k and epsilon at nsDims+2 and nsDims+3 only under k-epsilon, and last an interfacial variable
 * only when the interfacial property is on. compute fills each row from names given by getAssign
 * and getAssignOrZero, adds ASCompute stabilization where the per-subdomain flags are 1, and then,
 * under k-epsilon, lets setTurbulenceCoeffs fill the turbulence rows before appending bubble
 * sources to them. defaults supplies fallback values, and getMaterialParams maps generic material
 * names to this mode's names.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringUtil;

public class BubblyFlow_Equ extends CfdApplEqu
{

    /**
     * The number of space dimensions from the application mode is handed to the base class
     * together with the mode and spec.
     */
    public BubblyFlow_Equ(ApplMode applmode, AppSpec appspec)
    {
        super(applmode, appspec, applmode.getNSDims());
    }

    /**
     * Loops over every subdomain index i below length(), fills four zero-filled arrays and stores
     * them into the matching coefficient, so every entry not written here keeps the value zero.
     */
    public void compute(Fem fem, FemEqu femequ)
        throws FlException
    {
        // The rows of every coefficient array are indexed by this trimmed list, not by
        // app.getDim(), so dimCount already excludes k, epsilon or the interfacial variable when
        // they are switched off.
        String dims[] = dimCompute();
        String sDims[] = app.getSDim().sDimCompute();
        int dimCount = dims.length;
        int nsDims = app.getNSDims();
        String pressure = dims[nsDims];
        // Every term below is multiplied by radialAxis, so the same strings serve both the planar
        // and the axisymmetric case.
        String radialAxis = app.getSDim().getRadialAxis();
        boolean axisymmetric = app.getSDim().isAxisymmetric();
        String sizeName = app.getSizeName(fem);
        // gasVel and slipVel always hold three names, but only the first nsDims are read.
        String gasVel[] = {
            getAssign("ug"), getAssign("vg"), getAssign("wg")
        };
        String slipVel[] = {
            getAssign("uslip"), getAssign("vslip"), getAssign("wslip")
        };
        // Holds the velocity variable names only, so it is two or three entries long; it is handed
        // to ASCompute and setTurbulenceCoeffs.
        String velocity[] = {
            dims[0], dims[1]
        };
        if(nsDims > 2)
            velocity = (new String[] {
                dims[0], dims[1], dims[2]
            });
        // These four objects are written per subdomain below; da and f are read back and changed
        // again after setTurbulenceCoeffs.
        Coeff coeff = femequ.get("da");
        Coeff coeff1 = femequ.get("ga");
        Coeff coeff2 = femequ.get("f");
        Coeff coeff3 = femequ.get("weak");
        for(int i = 0; i < length(); i++)
        {
            // daTerms is a flattened dimCount by dimCount matrix where entry (row r, column c)
            // sits at r*dimCount+c, so with dimCount 6 the diagonal of row 1 is index 7; gaTerms
            // has dimCount rows of nsDims flux components.
            String daTerms[] = FlApiUtil.zeroStringArray(dimCount * dimCount);
            String gaTerms[][] = FlApiUtil.zeroStringArray(dimCount, nsDims);
            String fTerms[] = FlApiUtil.zeroStringArray(dimCount);
            String weakTerms[] = FlApiUtil.zeroStringArray(dimCount);
            String viscosity = getAssign("etal");
            // Under k-epsilon the viscosity becomes the sum of etal and etaT, and stressCoeff
            // carries the factor -(viscosity)*phil into every stress term.
            if(((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon"))
                viscosity = (new StringBuilder()).append(viscosity).append("+").append(getAssign("etaT")).toString();
            String stressCoeff = (new StringBuilder()).append("-(").append(viscosity).append(")*").append(getAssign("phil")).toString();
            for(int comp = 0; comp < nsDims; comp++)
            {
                // A mass matrix entry exists only for time-dependent analysis; stationary runs
                // keep the diagonal at zero.
                if(app.getAnalysisProp().equals("time"))
                    daTerms[comp * dimCount + comp] = (new StringBuilder()).append(radialAxis).append("*").append(getAssign("phil")).append("*").append(getAssignOrZero("rhol", i)).toString();
                // The diagonal flux divides pressure by stressCoeff inside the bracket, so after
                // the outer multiplication it is radialAxis times pressure plus the doubled
                // gradient term; for comp 0, j 1 with dims u,v and sDims x,y the off-diagonal
                // entry is radialAxis*stressCoeff*(uy+vx).
                for(int j = 0; j < nsDims; j++)
                    if(comp == j)
                        gaTerms[comp][j] = (new StringBuilder()).append(radialAxis).append("*").append(stressCoeff).append("*(").append(pressure).append("/(").append(stressCoeff).append(")+2*").append(dims[comp]).append(sDims[comp]).append(")").toString();
                    else
                        gaTerms[comp][j] = (new StringBuilder()).append(radialAxis).append("*").append(stressCoeff).append("*(").append(dims[comp]).append(sDims[j]).append("+").append(dims[j]).append(sDims[comp]).append(")").toString();

                // When lowgc is off, a -2/3 correction with the sum of dims[j]sDims[j] (plus
                // dims[0]/radialAxis if axisymmetric) is appended to each diagonal flux; the
                // bracket opens before the loop so the first term starts with a plus sign.
                if(app.getProp("lowgc").equals("off"))
                {
                    gaTerms[comp][comp] = (new StringBuilder()).append(gaTerms[comp][comp]).append("-2/3*").append(radialAxis).append("*").append(stressCoeff).append("*(").toString();
                    for(int j = 0; j < nsDims; j++)
                        gaTerms[comp][comp] = (new StringBuilder()).append(gaTerms[comp][comp]).append("+").append(dims[j]).append(sDims[j]).toString();

                    if(axisymmetric)
                        gaTerms[comp][comp] = (new StringBuilder()).append(gaTerms[comp][comp]).append("+").append(dims[0]).append("/").append(radialAxis).toString();
                    gaTerms[comp][comp] = (new StringBuilder()).append(gaTerms[comp][comp]).append(")").toString();
                }
                // The source is built as radialAxis*(-phil*rhol*(sum over j of
                // dims[j]*dims[comp]sDims[j]) + body force term + F term); the closing bracket is
                // added only after the F term.
                fTerms[comp] = (new StringBuilder()).append(radialAxis).append("*(").append("-").append(getAssign("phil")).append("*").append(getAssignOrZero("rhol", i)).append("*(").toString();
                for(int j = 0; j < nsDims; j++)
                    fTerms[comp] = (new StringBuilder()).append(fTerms[comp]).append("+").append(dims[j]).append("*").append(dims[comp]).append(sDims[j]).toString();

                fTerms[comp] = (new StringBuilder()).append(fTerms[comp]).append(")").toString();
                // In the axisymmetric case the g term is left out of row 0 only.
                if(comp != 0 || !axisymmetric)
                    fTerms[comp] = (new StringBuilder()).append(fTerms[comp]).append("+").append(getAssign("phil")).append("*").append(getAssignOrZero("rhol", i)).append("*").append(getAssignOrZero((new StringBuilder()).append("g").append(sDims[comp]).toString(), i)).toString();
                fTerms[comp] = (new StringBuilder()).append(fTerms[comp]).append("+").append(getAssignOrZero((new StringBuilder()).append("F").append(sDims[comp]).toString(), i)).append(")").toString();
                // The (h1) stabilization overwrites the zero weak entry, and streamline
                // stabilization below appends to it, so the order of the two blocks matters.
                if(get("idon").get(i).getInt() == 1)
                    weakTerms[comp] = (new StringBuilder()).append(radialAxis).append("*").append(ASCompute.compute(dims[comp], sDims, "(h1)", getAssign((new StringBuilder()).append("res_").append(dims[comp]).toString()), null, null, null, velocity, get("delid").get(i).get(), (new StringBuilder()).append(sizeName).append("*abs(").append(getAssign("phil")).append("*").append(getAssignOrZero("rhol", i)).append(")").toString())[0]).toString();
                if(get("sdon").get(i).getInt() == 1)
                {
                    String sdType = get("sdtype").get(i).get();
                    weakTerms[comp] = (new StringBuilder()).append(weakTerms[comp]).append("+").append(radialAxis).append("*").append(ASCompute.compute(dims[comp], sDims, sdType, getAssign((new StringBuilder()).append("res_").append(dims[comp]).toString()), null, null, (new StringBuilder()).append("(").append(viscosity).append(")").toString(), "1", velocity, get("delsd").get(i).get(), sizeName, getAssign("rhol"), "1")[0]).toString();
                }
            }

            // Axisymmetric row 0 gets extra terms in stressCoeff/radialAxis times dims[0] and in
            // the pressure variable that the flux form cannot express.
            if(axisymmetric)
                fTerms[0] = (new StringBuilder()).append(fTerms[0]).append("+2*").append(stressCoeff).append("/").append(radialAxis).append("*").append(dims[0]).append("+").append(dims[nsDims]).toString();
            // This correction names only dims[0] and dims[1], which matches the two-dimensional
            // axisymmetric case.
            if(app.getProp("lowgc").equals("off"))
                if(axisymmetric)
                    fTerms[0] = (new StringBuilder()).append(fTerms[0]).append("-2*").append(stressCoeff).append("/3").append("*(").append(dims[0]).append(sDims[0]).append("+").append(dims[1]).append(sDims[1]).append("+").append(dims[0]).append("/").append(radialAxis).append(")").toString();
            // With lowgc on, the pressure row is -radialAxis times the sum of the dims[j]sDims[j]
            // terms (minus dims[0] if axisymmetric); otherwise it is a mixture balance with the
            // time derivative in f rather than in da.
            if(app.getProp("lowgc").equals("on"))
            {
                fTerms[nsDims] = (new StringBuilder()).append("-").append(radialAxis).append("*(").toString();
                for(int j = 0; j < nsDims; j++)
                    fTerms[nsDims] = (new StringBuilder()).append(fTerms[nsDims]).append("+").append(dims[j]).append(sDims[j]).toString();

                fTerms[nsDims] = (new StringBuilder()).append(fTerms[nsDims]).append(")").toString();
                if(axisymmetric)
                    fTerms[nsDims] = (new StringBuilder()).append(fTerms[nsDims]).append("-").append(dims[0]).toString();
            } else
            {
                fTerms[nsDims] = (new StringBuilder()).append(radialAxis).append("*").append(FlApiUtil.timeDerivative(app, fem, (new StringBuilder()).append(getAssignOrZero("rhol", i)).append("*").append(getAssign("phil")).append("+").append(getAssignOrZero("rhog", i)).append("*").append(getAssign("phig")).toString())).toString();
                for(int j = 0; j < nsDims; j++)
                    fTerms[nsDims] = (new StringBuilder()).append(fTerms[nsDims]).append("+").append(radialAxis).append("*d(").append(getAssignOrZero("rhol", i)).append("*").append(getAssign("phil")).append("*").append(dims[j]).append("+").append(getAssignOrZero("rhog", i)).append("*").append(getAssign("phig")).append("*").append(gasVel[j]).append(",").append(sDims[j]).append(")").toString();

                if(axisymmetric)
                    fTerms[nsDims] = (new StringBuilder()).append(fTerms[nsDims]).append("+").append(getAssignOrZero("rhol", i)).append("*").append(getAssign("phil")).append("*").append(dims[0]).append("+").append(getAssignOrZero("rhog", i)).append("*").append(getAssign("phig")).append("*").append(gasVel[0]).toString();
            }
            // Gas phase transport equation
            int gasComp = nsDims + 1;
            // The gas row is a transport equation whose flux carries the gas variable with gasVel
            // and whose source is -radialAxis*masstrans.
            if(app.getAnalysisProp().equals("time"))
                daTerms[gasComp * dimCount + gasComp] = radialAxis;
            for(int j = 0; j < nsDims; j++)
                gaTerms[gasComp][j] = (new StringBuilder()).append(radialAxis).append("*").append(dims[nsDims + 1]).append("*").append(gasVel[j]).toString();

            fTerms[gasComp] = (new StringBuilder()).append("-").append(radialAxis).append("*").append(getAssign("masstrans")).toString();
            String gasSpeed = "sqrt(";
            for(int j = 0; j < nsDims; j++)
                gasSpeed = (new StringBuilder()).append(gasSpeed).append("+").append(gasVel[j]).append("^2").toString();

            gasSpeed = (new StringBuilder()).append(gasSpeed).append(")").toString();
            // relVel pairs each velocity with its slip velocity, e.g. (u+uslip), and is the
            // velocity passed to the gas and interfacial stabilization.
            String relVel[] = new String[nsDims];
            for(int j = 0; j < nsDims; j++)
                relVel[j] = (new StringBuilder()).append("(").append(dims[j]).append("+").append(slipVel[j]).append(")").toString();

            // The step size is delGid1/delGid2 only when the type string equals "(h2)" exactly;
            // any other type uses delGid1 alone.
            if(get("idGon").get(i).getInt() == 1)
            {
                String idType = get("idGtype").get(i).get();
                String delta1 = get("delGid1").get(i).get();
                String delta2 = get("delGid2").get(i).get();
                String delta = idType.equals("(h2)") ? (new StringBuilder()).append(delta1).append("/").append(delta2).toString() : delta1;
                weakTerms[gasComp] = (new StringBuilder()).append(radialAxis).append("*").append(ASCompute.compute(dims[gasComp], sDims, idType, getAssign((new StringBuilder()).append("res_").append(dims[gasComp]).toString()), null, null, null, relVel, delta, sizeName)[0]).toString();
            }
            // Streamline stabilization is appended after the isotropic term and also receives the
            // viscosity expression.
            if(get("sdGon").get(i).getInt() == 1)
            {
                String sdType = get("sdGtype").get(i).get();
                weakTerms[gasComp] = (new StringBuilder()).append(weakTerms[gasComp]).append("+").append(radialAxis).append("*").append(ASCompute.compute(dims[gasComp], sDims, sdType, getAssign((new StringBuilder()).append("res_").append(dims[gasComp]).toString()), null, viscosity, "1", relVel, get("delGsd").get(i).get(), sizeName)[0]).toString();
            }
            // Interfacial area (last dependent variable)
            if(app.getProp("interfacial").equals("on"))
            {
                int interfaceComp = dims.length - 1;
                if(app.getAnalysisProp().equals("time"))
                    daTerms[interfaceComp * dimCount + interfaceComp] = radialAxis;
                for(int j = 0; j < nsDims; j++)
                    gaTerms[interfaceComp][j] = (new StringBuilder()).append(radialAxis).append("*").append(dims[interfaceComp]).append("*").append(gasVel[j]).toString();

                if(get("idGon").get(i).getInt() == 1)
                {
                    String idType = get("idGtype").get(i).get();
                    String delta1 = get("delGid1").get(i).get();
                    String delta3 = get("delGid3").get(i).get();
                    // Same rule as for the gas row but with delGid3 as the divisor.
                    String delta = idType.equals("(h2)") ? (new StringBuilder()).append(delta1).append("/").append(delta3).toString() : delta1;
                    weakTerms[interfaceComp] = (new StringBuilder()).append(radialAxis).append("*").append(ASCompute.compute(dims[interfaceComp], sDims, idType, getAssign((new StringBuilder()).append("res_").append(dims[interfaceComp]).toString()), null, null, null, relVel, delta, sizeName)[0]).toString();
                }
                if(get("sdGon").get(i).getInt() == 1)
                {
                    String sdType = get("sdGtype").get(i).get();
                    weakTerms[interfaceComp] = (new StringBuilder()).append(weakTerms[interfaceComp]).append("+").append(radialAxis).append("*").append(ASCompute.compute(dims[interfaceComp], sDims, sdType, getAssign((new StringBuilder()).append("res_").append(dims[interfaceComp]).toString()), null, viscosity, "1", relVel, get("delGsd").get(i).get(), sizeName)[0]).toString();
                }
            }
            // Each subdomain's arrays replace the entry at index i of the matching coefficient.
            coeff.set(i, new CoeffValue(daTerms));
            coeff1.set(i, new CoeffValue(gaTerms));
            coeff2.set(i, new CoeffValue(fTerms));
            coeff3.set(i, new CoeffValue(weakTerms));
        }

        // Must run after the loop above: setTurbulenceCoeffs writes the k and epsilon rows, which
        // are then read back and extended.
        if(((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon"))
        {
            setTurbulenceCoeffs(fem, femequ, velocity, nsDims + 1, "rhol");
            // Bubble-induced turbulence sources for k and epsilon
            for(int i = 0; i < length(); i++)
            {
                CoeffValue daValue = coeff.get(i);
                CoeffValue fValue = coeff2.get(i);
                String kSource = fValue.getPlain(nsDims + 2, 0);
                String epsSource = fValue.getPlain(nsDims + 3, 0);
                // The bubble source is -radialAxis*Ck*phig*(sum of the pressure variable's
                // coordinate name times slip velocity)*exp(-k variable); its leading minus lets it
                // be appended straight after the existing source.
                String bubbleSource = (new StringBuilder()).append("-").append(radialAxis).append("*").append(getAssign("Ck")).append("*").append(getAssign("phig")).append("*(").toString();
                for(int j = 0; j < nsDims; j++)
                    bubbleSource = (new StringBuilder()).append(bubbleSource).append("+").append(dims[nsDims]).append(sDims[j]).append("*").append(slipVel[j]).toString();

                bubbleSource = (new StringBuilder()).append(bubbleSource).append(")*exp(-").append(dims[nsDims + 2]).append(")").toString();
                String kTerm = (new StringBuilder()).append(kSource).append(bubbleSource).toString();
                // The epsilon row gets the same bubble source scaled by Ce.
                String epsTerm = (new StringBuilder()).append(epsSource).append(bubbleSource).append("*").append(getAssign("Ce")).toString();
                fValue.set(nsDims + 2, kTerm);
                fValue.set(nsDims + 3, epsTerm);
                // For time-dependent analysis, the k and epsilon diagonals are set to
                // radialAxis*rhol; with nsDims 2 and dimCount 7 these are indices 32 and 40.
                if(app.getAnalysisProp().equals("time"))
                {
                    daValue.set((nsDims + 2) * dimCount + nsDims + 2, (new StringBuilder()).append(radialAxis).append("*").append(getAssignOrZero("rhol", i)).toString());
                    daValue.set((nsDims + 3) * dimCount + nsDims + 3, (new StringBuilder()).append(radialAxis).append("*").append(getAssignOrZero("rhol", i)).toString());
                }
            }

        }
    }

    /**
     * Registers fallback values for the coefficients this mode reads, including the on/off flags
     * and step sizes used for stabilization.
     */
    public void defaults(SDim sdim)
    {
        int nsDims = app.getNSDims();
        get("etal").setDefault(new CoeffValue("1e-3"));
        get("rhol").setDefault(new CoeffValue("1000"));
        get("T").setDefault(new CoeffValue("293"));
        get("M").setDefault(new CoeffValue("2e-2"));
        get("diam").setDefault(new CoeffValue("1e-3"));
        get("sigma").setDefault(new CoeffValue("0.07"));
        get("sliptype").setDefault(new CoeffValue("uslip0"));
        get("dragtype").setDefault(new CoeffValue("small"));
        get("masstype").setDefault(new CoeffValue("no"));
        get("delid").setDefault(new CoeffValue("0.5"));
        get("sdtype").setDefault(new CoeffValue("ad"));
        get("delsd").setDefault(new CoeffValue("0.25"));
        get("delGid1").setDefault(new CoeffValue("0.25"));
        get("delGid2").setDefault(new CoeffValue("0.01"));
        get("delGid3").setDefault(new CoeffValue("1000"));
        get("sdGtype").setDefault(new CoeffValue("ad"));
        get("idGtype").setDefault(new CoeffValue("h2"));
        get("delGsd").setDefault(new CoeffValue("0.25"));
        get("delidT").setDefault(new CoeffValue("0.25"));
        get("delsdT").setDefault(new CoeffValue("0.5"));
        get("sdTtype").setDefault(new CoeffValue("ad"));
        get("idTon").setDefault(new CoeffValue("1"));
        get("sdTon").setDefault(new CoeffValue("1"));
        get("sdon").setDefault(new CoeffValue("1"));
        get("idGon").setDefault(new CoeffValue("1"));
        get("sdGon").setDefault(new CoeffValue("1"));
        // init is sized to the full variable list from app.getDim(), not to dimCompute, so indices
        // nsDims+2 and nsDims+3 are the k and epsilon slots; every other entry stays zero.
        String init[] = FlApiUtil.zeroStringArray(app.getDim().length);
        init[nsDims + 2] = "-8";
        init[nsDims + 3] = "-8";
        get("init").setDefault(new CoeffValue(init));
    }

    /**
     * Returns a copy of the mode's variable names with the switched-off variables removed; compute
     * relies on this order for all its indices.
     */
    public String[] dimCompute()
    {
        String dims[];
        // Drop the k and epsilon variables when k-epsilon is not active
        for(dims = app.getDim().clone(); app.getProp("turbmodel") != null && !((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon");)
        {
            int nsDims = app.getNSDims();
            // Removing index nsDims+2 twice drops two neighbours, since after the first removal
            // the next name shifts into that slot; with nsDims 2, indices 4 and 5 go.
            dims = FlStringUtil.removeString(dims, nsDims + 2);
            dims = FlStringUtil.removeString(dims, nsDims + 2);
            break;
        }

        // The interfacial variable is the last name, so it is removed last to keep the earlier
        // indices unchanged.
        if(app.getProp("interfacial").equals("off"))
        {
            int last = dims.length - 1;
            dims = FlStringUtil.removeString(dims, last);
        }
        return dims;
    }

    /**
     * Maps the generic names rho and eta to rhol and etal.
     */
    public FlHashMap getMaterialParams()
    {
        FlHashMap map = new FlHashMap();
        map.put("rho", "rhol");
        map.put("eta", "etal");
        return map;
    }
}
