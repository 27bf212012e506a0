/*
 * Reads and updates the solution state held in the server workspace, with the integer type code
 * choosing the operation in evalOnServer. Three codes finish on the client in evalOnClient: code 5
 * records the solve time for logging, code 6 keeps the solution numbers the server used, and code
 * 9 refreshes the mesh view when the server reports a changed mesh. Each constructor fills only
 * the fields its code needs. Code 2 takes its frequency expression and geometry number from an
 * XFem's ruling mode, code 9 needs geomNum and meshTag, and code 6 needs solnum. toMatlab writes
 * script text only for code 6.
 */
package com.mivalio.commands;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFem;
import com.mivalio.gui.Gui;
import com.mivalio.gui.ModeManager;
import com.mivalio.gui.bp;
import com.mivalio.jni.FlNativeException;
import com.mivalio.mesh.Mesh;
import com.mivalio.post.PostPlot;
import com.mivalio.server.FL;
import com.mivalio.server.WorkSpace;
import com.mivalio.solver.FlSolver;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlNumberUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;
import com.mivalio.xfiles.XUtil;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class SolutionInfoCmd extends FlCommand {
  
    /**
     * Expression evaluated for each parameter value by evalFrequencies; it stays null unless the
     * XFem constructor found a ruling mode, which turns that conversion off.
     */
    private String freqExpr;
    private String lambdaExpr;
    /**
     * Zero-based geometry index; evalFrequencies passes geomNum + 1, and it defaults to 0 when no
     * constructor sets it.
     */
    private int geomNum;
    /**
     * Set on the client for code 5 and read by getLogMessage; being transient, Java serialization
     * skips it.
     */
    private transient double solutionTime;
    private int type;
    /**
     * Zero-based solution indices to keep for code 6 (toMatlab adds 1); evalOnClient replaces it
     * with the array the server returned.
     */
    private int[] solnum;
    private String femTag;
    private String meshTag;
    
    public SolutionInfoCmd( int type, int geomNum, String femTag, String meshTag ) {
        // Passes a null XFem, so the lambda fields stay unset; geomNum and meshTag are what
        // meshChanged reads.
        this( type, femTag, null );
        this.geomNum = geomNum;
        this.meshTag = meshTag;
    }    
    
    public SolutionInfoCmd( int type ) {
        // Uses the fixed tag "fem0" and the restart XFem from CoreUtil.
        this( type, "fem0", CoreUtil.getXFem().getRestartXFem() );
    }
    
    public SolutionInfoCmd( int type, String femTag ) {
        this.type = type;
        this.femTag = femTag;
    }
    
    public SolutionInfoCmd( int type, String femTag, XFem xfem ) {
        this.type = type;
        this.femTag = femTag;
    
        // For code 2 only, elements 2 and 3 of the ruling mode's lambda info become the frequency
        // and lambda expressions.
        if (type == 2) {
            ApplMode appl = xfem.getRulingMode();
            if (appl != null) {
                Fem fem = xfem.getRulingFem();
                String[] uNameType = appl.getLambdaInfo();
                freqExpr = uNameType[2];
                lambdaExpr = uNameType[3];
                geomNum = xfem.getGeomNum( fem, xfem.getXMeshCases());
            }
        }
    }
    
    public SolutionInfoCmd(int type, int[] solnum, String femTag) {
        super(null,true,false,null);
        this.type = type;
        this.solnum = solnum;
        this.femTag = femTag;
    }
    
    public CommandOutput evalOnServer() throws FlException {
        switch (type) {
        case 1: // '\001'
            return solverResult();
        case 2: // '\002'
            return solutionData();
        case 3: // '\003'
            {
            // Three slots: whether a solution exists, its full DOF count and its parameter-list
            // size, with zeros when there is none.
            CommandOutput out = new CommandOutput(3);
            Solution sol = FL.getWorkSpace().getSolution( femTag );
            out.set(0,(sol!=null));
            out.set(1,(sol==null ? 0 : sol.getNGdofFull()));
            out.set(2,(sol==null ? 0 : sol.sizeTList()));
            return out;
            }
        case 4: // '\004'
            {
            CommandOutput out = new CommandOutput(1);
            Solution sol = FL.getWorkSpace().getSolution( femTag );
            // -1 tells the caller no solution is stored for femTag.
            out.set(0,(sol!=null ? sol.getType() : -1));
            return out;
            }
        case 5: // '\005'
            return elapsedSeconds();
        case 6: // '\006'
            {
            CommandOutput out = new CommandOutput(1);
            WorkSpace ws = FL.getWorkSpace();
            Solution sol = ws.getSolution();
            Xmesh xmesh = ws.getXmesh( "fem0" );
            // The solution is rebuilt by xmesh.assemInit from the solnum selection only when it
            // holds more parameter values than solnum lists, and solnum is echoed back; otherwise
            // an empty array tells the client nothing was selected.
            if (sol.sizeTList() > solnum.length) {
                Prop prop = new Prop();
                prop.initSolution("init", sol);
                prop.initVectorInt("solnum", solnum);
                sol = xmesh.assemInit(prop);
                out.set(0,(solnum));
            }
            else {
                out.set(0,(new int[0]));
            }
            // In both branches the default-slot solution (rebuilt or not) and the "fem0" xmesh are
            // stored under femTag.
            ws.setSolution( femTag, sol );
            ws.setXmesh(femTag, xmesh);
            return out;
            }
        case 7: // '\007'
            {
            CommandOutput out = new CommandOutput(1);
            String pName[];
            Solution sol = FL.getWorkSpace().getSolution( femTag );
            if (sol != null) {
                pName = sol.getPName();
            }
            else{
                // With no solution the client still gets a one-element array holding an empty
                // name.
                pName = new String[1];
                pName[0] = "";
            }
            out.set(0,(pName));
            return out;
            }
        case 8: // '\b'
            CommandOutput out = new CommandOutput(1);
            out.set(0, FL.getWorkSpace().getSolution( femTag ).getMCase());
            return out;
        case 9: // '\t'
            return meshChanged();
        case 10: // '\n'
            out = new CommandOutput(1);
            Xmesh xm = FL.getWorkSpace().getXmesh();
            // Reports true when the geometry's reference and spatial frames are equal.
            out.set(0, xm.getReferenceFrame(geomNum).equals(xm.getSpatialFrame(geomNum)));
            return out;
        case 11: // '\013'
            out = new CommandOutput(1);
            Solution sol = FL.getWorkSpace().getSolution(femTag);
            if (sol != null) {
                out.set(0,(sol.hasReacf()));
            } else {
                // With no solution this reports true; code 12 likewise reports all three flags
                // true.
                out.set(0,true);
            }
            return out;
        case 12: // '\f'
            out = new CommandOutput(3);
            sol = FL.getWorkSpace().getSolution(femTag);
            if (sol != null) {
                // The three slots hold, in order, hasAdj, hasSens and hasFsens of the solution.
                out.set(0,sol.hasAdj());
                out.set(1,sol.hasSens());
                out.set(2,sol.hasFsens());                
            } else {
                out.set(0,true);
                out.set(1,true);
                out.set(2,true);                                
            }            
            return out;
        }
        return null;
    }

    public CommandOutput evalOnClient() throws FlException {
        if (type == 5) {
            // The server sent elapsed seconds as a double in slot 0.
            solutionTime = getCommandOutput().getDouble(0);
            XUtil.docSolutionTime( solutionTime );
            return null;
        }
        if (type == 6) {
            solnum = (int[])getCommandOutput().get(0);
            return null;
        }
        // Only a true meshChanged result triggers the GUI refresh; a false one falls through to
        // the superclass.
        if (type == 9 && getCommandOutput().getBoolean(0)) {
            final bp geomNode = Gui.getModelManager().getModelByFemTag(femTag);
            final ModeManager gpanel = geomNode.a();
            // The mesh mode invalidation and the meshChanged call run later through
            // FlUtil.invokeLater, not inside this call.
            FlUtil.invokeLater(new Runnable() {

                public void run() {
                    gpanel.getMode("mesh").invalidate(4);
                    geomNode.meshChanged(null, (int[][]) null);
                }
            }
);
            return null;
        } else {
            return super.evalOnClient();
        }
    }

    private CommandOutput solutionData() throws FlException {
        Solution sol = FL.getWorkSpace().getSolution( femTag );
        double re[];
        double im[];
        String pname[];
        // Missing solutions produce three empty arrays, so the client never receives null arrays.
        if (sol == null) {
			re = new double[0];
			im = new double[0];
			pname = new String[0];
        }
		else {
            re = sol.getTListRe();
            im = sol.getTListIm();
            // Type 3 solutions have their parameter values converted in place before the labels
            // are built, so the labels show converted values.
            if (sol.getType() == 3)
                evalFrequencies(re, im);
            pname = solutionStrings(sol, re, im);
        }
        CommandOutput out = new CommandOutput(3);
        out.set(0,(re));
        out.set(1,(im));
        out.set(2,(pname));
        return out;
    }

    private String[] solutionStrings(Solution sol, double re[], double im[])
                       throws FlException {
        String pname[];
        // Only type 1 solutions with more than one parameter name get per-name labels; all others
        // use the generic list strings.
        if (sol.getType() == 1) {
            pname = sol.getPName();
            if(pname == null || pname.length <= 1)
                return FlNumberUtil.getSolListStrings(re, im);
            else
                return solutionStringsByPName(pname, re, im);
        } else
        {
            return FlNumberUtil.getSolListStrings(re, im);
        }
    }

    private String[] solutionStringsByPName(String pname[], double re[], double im[]) {
        int npname = pname.length;
        // Values are interleaved per name, entry (i, j) at i*npname + j: names {a,b} with re
        // {1,2,3,4} give two labels "1: a=…,b=…"; integer division drops trailing values that
        // don't fill a row.
        int nt = re.length / npname;
        String str[] = new String[nt];
        for (int i = 0; i < nt; i++) {
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < npname; j++) {
                int ij = i * npname + j;
                String allstr = FlNumberUtil.complexString(re[ij], im[ij]);
                buf.append(pname[j] + "=" + allstr);
                if (j < npname - 1)
                    buf.append(",");
            }
            str[i] = String.valueOf(1 + i) + ": " + buf.toString();
        }
        return str;
    }

    private void evalFrequencies(double re[], double im[])
        throws FlException {
        // Leaves the values untouched when no frequency expression exists or geomNum is negative.
        if (freqExpr==null || geomNum < 0) return;
        Xmesh xmesh = FL.getWorkSpace().getXmesh();
        Prop prop = new Prop();
        prop.initXmesh("xmesh", xmesh);
        prop.initInt("geomnum", geomNum + 1);
        for (int i = 0; i < re.length; i++) {
            // Binds lambda to the current value, written "re+i*im" when the imaginary part is
            // nonzero, e.g. 2 and 3 give "2.0+i*3.0"; freqExpr is then evaluated and the result
            // overwrites re[i].
            if (im[i] != 0.0)
                prop.init("const", new String[] {
                    "lambda", 
                    re[i] + "+i*" + im[i]
                });
            else
                prop.init("const", new String[] {
                    "lambda", String.valueOf(re[i])
                });
            double p[][][] = PostPlot.geomEval(new String[] {
                freqExpr
            }, prop);
            re[i] = p[0][0][0];
            // An imaginary result replaces im[i]; otherwise any nonzero imaginary part is cleared,
            // so a real result leaves a real value.
            if (p[0].length > 1)
                im[i] = p[0][1][0];
            else
            if (im[i] != 0.0)
                im[i] = 0.0;
        }

    }

    private CommandOutput solverResult() throws FlException {
        CommandOutput out = new CommandOutput(2);
        // Refuses to read results while the runner still reports a running job.
        if( RunnerCmd.takeRunInfo().isRunning())
            throw new RuntimeException( "Solver is still running." );

        FlSolver fls = (FlSolver) FL.getRunner().getRunnable();
        WorkSpace ws = FL.getWorkSpace();
        
        Object sol = fls.getSolution();
        if (sol == null)
            throw new RuntimeException("No_solution_exists.");

        // The solver's result becomes the default workspace solution, and the current xmesh is
        // stored again under "fem0".
        ws.setSolution( (Solution)sol);
        ws.setXmesh( "fem0", ws.getXmesh());
        
        Prop prop = fls.getOutProp();
        // Slot 0 is set only when the solver stopped with stop == 1 and supplied messages; a
        // pending MATLAB exception is appended as the last message and then cleared, so it is
        // reported once.
        if (prop.got("stop") && prop.getInt("stop") == 1 &&
            prop.got("msg")) {
            String ms[] = prop.getVectorString("msg");
            FlException e = FlNativeException.getMatlabException();
            if (e != null) {
                String nms[] = new String[ms.length + 1];
                for( int i=0; i<ms.length; i++ )
                    nms[i] = ms[i];
                nms[ms.length] = e.toString2();
                out.set(0,(nms));
                FlNativeException.setMatlabException( null );
            } else {
                out.set(0,(ms));
            }
        }
        ws.setParticlePlotMesh( null );
        // Slot 1 carries the solution object's hashCode.
        out.set(1,(sol.hashCode()));
        
        return out;
    }

    private CommandOutput meshChanged() throws FlException {
        CommandOutput out = new CommandOutput(1);
        if( RunnerCmd.takeRunInfo().isRunning())
            throw new RuntimeException( "Solver is still running." );

        FlSolver fls = (FlSolver) FL.getRunner().getRunnable();
        WorkSpace ws = FL.getWorkSpace();
        
        // When the solver changed the mesh, the mesh for geomNum and the solution's mcase is
        // stored under meshTag, its visualization xmesh is cleared, and the client receives true.
        if( fls.isMeshChanged()) {
            int mcase = ws.getSolution().getMCase();
            Xmesh xmesh = ws.getXmesh();
            Mesh mesh = xmesh.getMesh(geomNum, mcase);
            ws.setMesh(meshTag, mesh);
            FL.getWorkSpace().clearMeshVisXmesh( meshTag );
            out.set(0,true);
        } else {
            out.set(0,false);
        }
        
        return out;
    }
    
    private CommandOutput elapsedSeconds() throws FlException {
        // Divides the runner's elapsed time by 1000, e.g. 2500 becomes 2.5.
        double secs =FL.getRunner().elapsedTime() / 1000.0;
        CommandOutput out = new CommandOutput(1);
        out.set(0,(secs));
        return out;
    }

    public String getLogMessage() {
        // Uses the time evalOnClient recorded, which is 0.0 until that has run.
        if (type == 5)
            return "Solution_time_X_s#" + solutionTime;
        else
            return super.getLogMessage();
    }

    public String toMatlab() {
        return toMatlab( false );
    }

    public String toMatlab( boolean omitComment ) {
        String bs = "";
        // Only code 6 produces script, and assumes solnum is set. It assigns femTag from the
        // restart fem name and, for a non-empty solnum, adds an asseminit call with one-based
        // indices, e.g. {0,2} becomes {1,3}.
        if (type == 6) {
          String csn = getRestartFemName();
          // omitComment drops the "% Store solution" header line.
          if( !omitComment ) bs += ( "\n% Store solution\n" );
          bs += femTag +" = " + csn + ";\n";
          if (solnum.length > 0) {
            int bsn[] = new int[solnum.length];
            for (int i = 0; i < solnum.length; i++)
                    bsn[i] = solnum[i] + 1;
            bs += femTag + ".sol = asseminit(" + csn + ",'init',"
                + csn + ".sol,'solnum'," + CommandUtil.array(bsn) + ");\n";
          }
        }
        return bs;
    }
}
