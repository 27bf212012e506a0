package com.mivalio.solver;

import com.mivalio.jni.CPointer;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

import java.util.Arrays;

/**
 * A solver run on an extended mesh: it hands the solver properties (with the initial value
 * "init") to the native solver and keeps the solution and the solver's output properties.
 * The kind: 0 stationary, 1 parametric, 2 eigenvalue, 3 time dependent, 4 stationary
 * segregated, 5 time dependent segregated.
 */
public class FlSolver extends FlRunnable {
    protected final Xmesh xmesh;
    protected final Prop prop;
    protected final Prop iprop;
    private final int type;
    /** The solution of the run, null until it has run. */
    protected Solution result;
    private Prop outProp = new Prop();

    public FlSolver(Xmesh xmesh, Prop prop, Prop iprop) {
        this(0, xmesh, prop, iprop);
    }

    protected FlSolver(int type, Xmesh xmesh, Prop prop, Prop iprop) {
        this.type = type;
        this.xmesh = xmesh;
        this.prop = prop;
        this.iprop = iprop;
    }

    /** The solver of a kind. */
    public static FlSolver getSolver(int type, Xmesh xmesh, Prop prop, Prop iprop) {
        switch (type) {
            case 0:
            case 4:
                return new FemStatic(xmesh, prop, iprop);
            case 3:
            case 5:
                return new FemTime(xmesh, prop, iprop);
            default:
                return new FlSolver(type, xmesh, prop, iprop);
        }
    }

    public void run() throws FlException {
        if (xmesh == null)
            throw new FlException("No_extended_mesh_exists.");
        int mcase = xmesh.getSolverMCase(prop);
        int n = xmesh.getNDofs(mcase);
        Prop out = new Prop();
        prop.initInt("ndofs", n);
        prop.initInt("solvertype", type);
        if (prop.got("init") && prop.getJObject("init") instanceof Solution) {
            Solution init = (Solution) prop.getJObject("init");
            prop.initVectorDouble("u0", init.getValues(init.sizeTList() - 1));
        }
        outProp = out; // the solutions reached while it runs (getSolutionReached)
        solveNative(type, xmesh.getCPointer(), prop.getCPointer(), out.getCPointer(), getRunInfoCPtr(this));
        result = solution(out, mcase);
        result.setResults(flag(out, "reacf"), flag(out, "adj"), flag(out, "sens"), flag(out, "fsens"));
    }

    /** The solution of the rows "sol" of out, at the first of "tlist" ("tlistim"; put before "sol" while running). */
    private Solution solution(Prop out, int mcase) throws FlException {
        double[][] u = out.getArray2DDouble("sol");
        double[] tl = out.got("tlist") ? Arrays.copyOf(out.getVectorDouble("tlist"), u.length) : new double[u.length];
        double[] ti = out.got("tlistim") ? out.getVectorDouble("tlistim") : null;
        String[] pname = prop.got("pname") ? prop.getVectorString("pname") : null;
        int solType = type == 1 ? 1 : type == 2 ? 3 : type == 3 || type == 5 ? 2 : 0;
        return new Solution(solType, mcase, u, tl, ti, pname);
    }

    /**
     * The solutions the run has reached: while a time-dependent or parametric run goes on, those of
     * its steps so far (as the native solver publishes them in its output); null before the first.
     */
    public Solution getSolutionReached() throws FlException {
        return result != null || !outProp.got("sol") ? result : solution(outProp, xmesh.getSolverMCase(prop));
    }

    private static boolean flag(Prop p, String name) throws FlException {
        return p.got(name) && p.getInt(name) == 1;
    }

    /**
     * Native: solves the equations of the extended mesh. Receives the solver kind and prop (the
     * solver properties, "ndofs", "u0": the initial values, "tlist" of time-dependent, "plist" of
     * parametric and "neigs" of eigenvalue solvers). Fills out: "sol" (double matrix, one row of
     * ndofs values per solution), "tlist" (double vector: the time, parameter or eigenvalue of
     * each row), optional "tlistim" (imaginary parts of eigenvalues), "stop" (int, 1 if stopped
     * early) with "msg" (string vector), "meshchanged" (int, 1 if the solver changed the mesh),
     * and the ints "reacf", "adj", "sens", "fsens" (1 where the solution also holds reaction
     * forces, the adjoint, sensitivities, functional sensitivities). Reports progress through
     * runInfo; once a stop is requested (a positive stop level), time-dependent and parametric
     * stepping ends at the next step with the solutions reached and "stop" 1.
     */
    private native void solveNative(int type, CPointer xmesh, CPointer prop, CPointer out, CPointer runInfo)
            throws FlException;

    public Solution getSolution() {
        return result;
    }

    /** The solver's output properties ("stop", "msg", ...). */
    public Prop getOutProp() {
        return outProp;
    }

    /** Whether the solver changed the mesh (adaptive solving). */
    public boolean isMeshChanged() throws FlException {
        return outProp.got("meshchanged") && outProp.getInt("meshchanged") == 1;
    }

    public String getLogHeader() {
        return "Solver_log";
    }
}
