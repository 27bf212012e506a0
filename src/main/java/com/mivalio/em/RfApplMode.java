/*
 * Base for RF electromagnetic application modes. Subclasses answer which analysis kind and field
 * formulation they use, and this class builds on those answers. Helpers write assignment names for
 * a variable together with its time and space derivatives. Holders for port, lumped-port and
 * periodic-boundary data are cleared by appl2Fem and created lazily by their setters during the
 * step. Import hooks adjust eigenvalue and solver settings, carry old dimension names, and repair
 * boundary types that make variable computation fail.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemElConst;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Subclasses supply the analysis predicates; gauge fixing and vector weak constraints are off here
 * until a subclass overrides them.
 */
public abstract class RfApplMode extends ApplMode implements GaugeConstraints {
    /**
     * Null means no port excitation; portExcitation() tests exactly this.
     */
    private NameMapper portExcitation;
    /**
     * Transient, so it is not serialized; while set, getVarData returns it instead of the
     * inherited data.
     */
    private transient EmWaveMode registered;
    protected FloatingPotential portInfo;
    protected FloatingPotential lPortInfo;
    protected PeriodicBoundary periodicInfo;

    /**
     * Together with oldDim, this is copied from the source mode in readEmptyApplMode and read by
     * the import hooks below.
     */
    protected boolean numberOfDimsChanged;
    /**
     * Maps current dimension names to the names they had in the imported model; read by
     * updateSolverSettingsAtImport to rename solver components.
     */
    protected FlHashMap oldDim;

    public RfApplMode(ApplModeArgs aArgs, int nDim) {
        super(aArgs, nDim);
    }

    public RfApplMode(EmptyApplModeArgs ema, int dim) {
        super(ema, dim);
    }

    public abstract boolean isHarmonic();

    public abstract boolean isTime();

    public abstract boolean isScattering();

    public abstract boolean isEigen();

    public abstract boolean isEfield();

    public abstract boolean isHfield();

    /**
     * Follows gaugeFixing, which is false here, so the divergence term stays off unless a subclass
     * enables gauge fixing.
     */
    public boolean divOn() {
        return this.gaugeFixing();
    }

    public boolean gaugeFixing() {
        return false;
    }

    /**
     * Checks every pair-equation dimension with no early exit, skipping null equations; true as
     * soon as any one has at least one pair.
     */
    public boolean hasPair() {
        int[] edims = this.getPairEDims();
        boolean ispair = false;

        for (int i = 0; i < edims.length; ++i) {
            ApplEqu pairequ = this.getPairEqu(edims[i]);
            if (pairequ != null) {
                ispair |= pairequ != null && pairequ.getPairs().length > 0;
            }
        }
        return ispair;
    }

    public boolean vectorWeakConstraints() {
        return false;
    }

    public ApplProp getVecWeakConstrProp() {
        return null;
    }

    public boolean isNuInput() {
        return this.getProp("inputvar").equals("nu");
    }

    public abstract String getEquationFormulation();

    public String[] getModules() {
        return new String[]{"RF"};
    }

    /**
     * Final, so a subclass whose getModules leaves out "RF" makes this false rather than
     * overriding it.
     */
    public final boolean isModule() {
        return FlStringUtil.contains(this.getModules(), "RF");
    }

    /**
     * Example with var "A", rhs "B" and space names {x, y}: A, At, Att, Ax and Ay get the
     * assignments of B, Bt, Btt, Bx and By. The loop runs to getSDimMax, so sDimCompute must
     * return at least that many names.
     */
    public final void setAssignAndDerivatives(String var, String rhs) {
        String[] sdims = this.getSDim().sDimCompute();
        int sDimMax = this.getSDimMax();
        this.setAssign(var, this.getAssign(rhs));
        this.setAssign(var + "t", this.getAssign(rhs + "t"));
        this.setAssign(var + "tt", this.getAssign(rhs + "tt"));
        for (int sd = 0; sd < sDimMax; ++sd) {
            this.setAssign(var + sdims[sd], this.getAssign(rhs + sdims[sd]));
        }
    }

    /**
     * Same naming as setAssignAndDerivatives, but every target gets the literal "0".
     */
    public final void setZeroAssignAndDerivatives(String var) {
        String[] sdims = this.getSDim().sDimCompute();
        int sDimMax = this.getSDimMax();
        this.setAssign(var, "0");
        this.setAssign(var + "t", "0");
        this.setAssign(var + "tt", "0");
        for (int sd = 0; sd < sDimMax; ++sd) {
            this.setAssign(var + sdims[sd], "0");
        }
    }

    /**
     * Pairs the space names with rhs entries and stops at the shorter array, so extra entries in
     * either are ignored.
     */
    public final void setVectorAssignAndDerivatives(String var, String[] rhs) {
        String[] sdims = this.getSDim().sDimCompute();
        for (int sd = 0; sd < sdims.length && sd < rhs.length; ++sd) {
            this.setAssignAndDerivatives(var + sdims[sd], rhs[sd]);
        }
    }

    /**
     * Components that are not selected keep the zero strings from zeroStringArray.
     */
    public final String[] getVectorAssign(String var, boolean outInPlane) {
        boolean inPlane = outInPlane == true;
        // Vector elements on the top equation flip the requested plane. For example, asking for
        // in-plane components of a 2D mode that uses vector elements yields only the out-of-plane
        // one.
        inPlane ^= Em_Util.usingVectorElems(this, this.getEqu(this.getSDimMax()));
        String[] sdims = this.getSDim().sDimCompute();
        String[] result = FlApiUtil.zeroStringArray(sdims.length);
        int[] doit = null;
        // In 2D either the in-plane indices or the single out-of-plane index are filled; otherwise
        // indices 0, 1 and 2 are.
        if (this.getNSDims() == 2) {
            doit = inPlane ? this.getSDim().inPlaneIndices() : new int[]{this.getSDim().outOfPlaneIndex()};
        } else {
            doit = new int[]{0, 1, 2};
        }
        for (int i = 0; i < doit.length; ++i) {
            result[doit[i]] = this.getAssign(var + sdims[doit[i]]);
        }
        return result;
    }

    public final String[] getVectorAssign(String var, String[] xyz) {
        // Builds names by appending each entry of xyz to var, then looks up their assignments.
        return FlApiUtil.getAssign(this, FlApiUtil.addString(var, xyz, ""));
    }

    /** Keeps the variables of the whole model, the ones getVarData returns. */
    public void register(EmWaveMode varData) {
        this.registered = varData;
    }

    public VarData getVarData() {
        return registered != null ? registered : super.getVarData();
    }

    public final NameMapper getPortExcitation() {
        return this.portExcitation;
    }

    protected final void setPortExcitation(NameMapper pe) {
        this.portExcitation = pe;
    }

    public final boolean portExcitation() {
        return this.portExcitation != null;
    }

    public int[] getEDims() {
        return FlArrayUtil.range(0, 1, this.getSDimMax());
    }

    /**
     * Returns the index of the first field name that fits the scalar fields, falling back to 0.
     * "energy density" needs any energy variable among them; "pressure" needs none of them; "heat
     * flux" needs any power-flow or loss variable.
     */
    public int getPreferredDimension(String[] fieldNames, HashSet scalarFields) {
        for (int i = 0; i < fieldNames.length; ++i) {
            if (fieldNames[i].equals("energy density") && (scalarFields.contains(this.getAssign("We")) || scalarFields.contains(this.getAssign("Wm")) || scalarFields.contains(this.getAssign("W")) || scalarFields.contains(this.getAssign("Weav")) || scalarFields.contains(this.getAssign("Wmav")) || scalarFields.contains(this.getAssign("Wav")))) {
                return i;
            }
            if (fieldNames[i].equals("pressure") && !scalarFields.contains(this.getAssign("We")) && !scalarFields.contains(this.getAssign("Wm")) && !scalarFields.contains(this.getAssign("W")) && !scalarFields.contains(this.getAssign("Weav")) && !scalarFields.contains(this.getAssign("Wmav")) && !scalarFields.contains(this.getAssign("Wav"))) {
                return i;
            }
            String[] sdims = null;
            boolean sdimScalar = false;
            sdims = this.getSDim().getSDim();
            // Per-component power-flow names such as "Po" + x and "Po" + x + "av" count toward the
            // heat-flux test; the result does not depend on i.
            for (int j = 0; j < sdims.length; ++j) {
                sdimScalar |= scalarFields.contains(this.getAssign("Po" + sdims[j] + "av"));
                sdimScalar |= scalarFields.contains(this.getAssign("Po" + sdims[j]));
            }
            if (fieldNames[i].equals("heat flux") && (scalarFields.contains(this.getAssign("normPoav")) || scalarFields.contains(this.getAssign("normPo")) || scalarFields.contains(this.getAssign("nPo")) || scalarFields.contains(this.getAssign("nPoav")) || scalarFields.contains(this.getAssign("Ponav")) || sdimScalar || scalarFields.contains(this.getAssign("Qs")) || scalarFields.contains(this.getAssign("Qsav")))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns true after converting eigenfrequency and eigenvalue data with Em_Util when the
     * version checks flag the import as old (for the one release check, a build below 45). Returns
     * false otherwise, including when no version is known.
     */
    protected boolean updateEigenvalue(ModelImporter mo, UnitSystem to, double[] newEigFreq, double[] newEigVal) {
        if (mo.getMivalioVersion() != null && (mo.getMivalioVersion().isMivalio32OrOlder() || mo.getMivalioVersion().isMivalio33() && mo.getMivalioVersion().build() < 45)) {
            Em_Util.eigenFreqLambdaUpdate(to, newEigFreq, newEigVal);
            return true;
        }
        return false;
    }

    protected void weakConstraints() {
        super.weakConstraints();
        // Without a weakconstr property nothing happens. If vecweakconstr is absent, the
        // subclass's vector property is appended when it has one. If vecweakconstr is present, the
        // weak-constraint property is bound to this mode.
        WeakConstraintProp wc = (WeakConstraintProp)this.getProp("weakconstr");
        if (wc != null) {
            if (this.getProp("vecweakconstr") == null) {
                ApplProp vprop = this.getVecWeakConstrProp();
                if (vprop != null) {
                    this.appendProp(vprop);
                }
            } else {
                wc.setAppl(this);
            }
        }
    }

    public int[] getWeakDimList() {
        // One zero per entry of getDim(); new int arrays are already zero, so the loop only makes
        // that explicit.
        int[] ret = new int[this.getDim().length];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = 0;
        }
        return ret;
    }

    public String getForm() {
        return "coefficient";
    }

    /**
     * Each equation step gathers the ports, lumped ports and periodic boundaries of the model
     * anew: their holders collect the boundaries over the step's calls.
     */
    public Fem appl2Fem(Fem fem, int[] edims) throws FlException {
        this.portInfo = null;
        this.lPortInfo = null;
        this.periodicInfo = null;
        // Clearing before the inherited call makes the setters below build fresh holders during
        // this step instead of reusing last step's boundaries.
        return super.appl2Fem(fem, edims);
    }

    public FloatingPotential getPortInfo() {
        return this.portInfo;
    }

    public FloatingPotential getLPortInfo() {
        return this.lPortInfo;
    }

    public PeriodicBoundary getPeriodicInfo() {
        return this.periodicInfo;
    }

    public FloatingPotential setPortInfo(Fem fem) {
        // Created on first use in a step; later calls return the same holder whatever fem they
        // pass, unlike setPeriodicInfo.
        if (this.portInfo == null) {
            this.portInfo = new FloatingPotential(fem, this);
            return this.portInfo;
        }
        return this.portInfo;
    }

    public FloatingPotential setLPortInfo(Fem fem) {
        if (this.lPortInfo == null) {
            this.lPortInfo = new FloatingPotential(fem, this);
            return this.lPortInfo;
        }
        return this.lPortInfo;
    }

    /**
     * Created for each model fem: the boundaries classified for an earlier one would add up with
     * these.
     */
    public PeriodicBoundary setPeriodicInfo(Fem fem) {
        // Compared by reference, so a different Fem object always gets a new holder even when it
        // is equal in content.
        if (this.periodicInfo == null || this.periodicInfo.fem != fem) {
            this.periodicInfo = new PeriodicBoundary(fem, this);
            return this.periodicInfo;
        }
        return this.periodicInfo;
    }

    /**
     * A missing coefficient is created with FullCoeffSpec(4, 1, ""). It is then padded to len
     * entries, each holding {name, "", "", frame}. For example, length 2 and len 5 fill indices 2
     * to 4, while existing entries and longer coefficients stay untouched.
     */
    protected Coeff getOrCreateCoeff(Equ equ, String name, int len) {
        Coeff coeff = equ.get(name);
        if (coeff == null) {
            equ.set(name, new Coeff(name, new FullCoeffSpec(4, 1, "")));
            coeff = equ.get(name);
        }
        String frame = this.getProp("frame").get();
        for (int i = coeff.length(); i < len; ++i) {
            coeff.set(i, new CoeffValue(new String[]{name, "", "", frame}));
        }
        return coeff;
    }

    public Elem[] elemCompute(Fem fem, int[] dimList) throws FlException {
        ArrayList<ElemElConst> ae = new ArrayList<ElemElConst>();
        ElemElConst elem = new ElemElConst();
        // The cast needs getVarData to yield an EmWaveMode, which holds once register has been
        // called.
        Variables vlocal = ((EmWaveMode)this.getVarData()).getVariables();
        String[] vars = vlocal.getNames();
        // Puts every variable, with the assignment suffix, into one element. With no variables the
        // result is an empty array; fem and dimList are not used.
        if (vars.length > 0) {
            for (int i = 0; i < vars.length; ++i) {
                elem.addVar(vars[i] + this.getAssignSuffix(), vlocal.getScalarValue(vars[i]));
            }
            ae.add(elem);
        }
        Elem[] elemArray = new Elem[ae.size()];
        ae.toArray(elemArray);
        return elemArray;
    }

    /**
     * Runs varData on a clone as a trial so this mode is not altered. Each failure that names
     * boundaries resets their "type" coefficient to the default for their classified domain type,
     * then the trial repeats. The loop ends when varData succeeds or a failure names no
     * boundaries.
     */
    public void fixInvalidTypes(Fem fem) {
        try {
            super.fixInvalidTypes(fem);
            boolean first = true;
            while (first) {
                first = false;
                RfApplMode ap = (RfApplMode)this.clone();
                try {
                    ap.varData(fem, new int[0], false);
                }
                catch (FlException fe) {
                    ArrayList pairs = fe.getParameterPairs();
                    for (int i = 0; i < pairs.size(); ++i) {
                        String[][] strs = (String[][])pairs.get(i);
                        for (int j = 0; j < strs.length; ++j) {
                            if (!strs[j][0].equals("Boundaries")) continue;
                            first = true;
                            String[] bst = FlStringUtil.strSplit(strs[j][1], ',');
                            ApplEqu lastSdimEqu = this.getEqu(this.getSDimMax() - 1);
                            int[] bTypes = this.domainClassifier().getDomainTypes(this, fem, this.getSDimMax() - 1);
                            int[] inds = lastSdimEqu.getInd();
                            int[] boundary = new int[bst.length];
                            for (int k = 0; k < boundary.length; ++k) {
                                // Boundary numbers in the message are 1-based, so "3,7" gives
                                // indices 2 and 6; inds maps each boundary to its coefficient
                                // slot.
                                boundary[k] = Integer.parseInt(bst[k]) - 1;
                                Coeff acoeff = lastSdimEqu.get("type");
                                acoeff.set(inds[boundary[k]], acoeff.getDefault(bTypes[boundary[k]], this.domainClassifier()));
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable, including checked ones from the inherited call, leaves unchanged and
            // undeclared.
            throw sneakyThrow(t);
        }
    }

    public void updateSolverSettingsAtImport(ModelImporter mo, FlProperties updateProps) {
        String[] solcomp;
        FlVersion importedVersion = mo.getMivalioVersion();
        // Older imports, as judged by the version checks, get complexfun set to "on".
        if (importedVersion != null && (importedVersion.isMivalio33OrOlder() || importedVersion.isMivalio34() && importedVersion.build() < 210)) {
            updateProps.init("complexfun", "on");
        }
        // Only axisymmetric modes with recorded old names rename components. For example, oldDim
        // {"u2" → "u"} turns solcomp "u,v" into "u2,v", and outcomp is renamed the same way.
        if (this.getSDim().isAxisymmetric() && this.oldDim != null && this.oldDim.size() > 0) {
            try {
                String[] dims;
                int i;
                Equ eq = this.getEqu(this.getSDimMax());
                dims = eq.dimCompute();
                solcomp = FlParser.parseStringVector(updateProps.getString("solcomp"));
                String[] outcomp = FlParser.parseStringVector(updateProps.getString("outcomp"));
                for (i = 0; i < dims.length; ++i) {
                    if (!this.oldDim.containsKey(dims[i])) continue;
                    String oldDimName = (String)this.oldDim.get(dims[i]);
                    for (int j = 0; j < solcomp.length; ++j) {
                        if (!solcomp[j].equals(oldDimName)) continue;
                        solcomp[j] = dims[i];
                    }
                    for (int j = 0; j < outcomp.length; ++j) {
                        if (!outcomp[j].equals(oldDimName)) continue;
                        outcomp[j] = dims[i];
                    }
                }
                updateProps.init("solcomp", CommandUtil.delimitedString(solcomp, ","));
                updateProps.init("outcomp", CommandUtil.delimitedString(outcomp, ","));
            }
            catch (FlException e) {
            }
        }
    }

    public boolean numberOfDimsHaveChanged(XFemImporter mo) {
        // True if the inherited check or the flag carried from the source mode reports a change.
        if (super.numberOfDimsHaveChanged(mo)) {
            return true;
        }
        return this.numberOfDimsChanged;
    }

    protected void readEmptyApplMode(ApplMode from) {
        // The cast requires the source to be an RfApplMode; the map reference is shared, not
        // duplicated.
        this.oldDim = ((RfApplMode)from).oldDim;
        this.numberOfDimsChanged = ((RfApplMode)from).numberOfDimsChanged;
    }

    public FlHashMap getOldDim() {
        return this.oldDim;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original object is thrown as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
