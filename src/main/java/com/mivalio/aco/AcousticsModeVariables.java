/*
 * Builds the derived variables of an acoustics mode from its velocity potential, all as expression
 * strings. The constructor reads the space dimensions and analysis type once and stores the type
 * and coordinate names in fields. It then defines frequency and wave-number variables, pressure,
 * sound level, velocity, mean-flow and intensity at the top dimension, and pressure one dimension
 * lower. The getters reuse those fields to list plot names, plot defaults, vector plots and the
 * descriptions of the dependent variables.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlStringList;

public class AcousticsModeVariables extends PmlVarData {
    /**
     * Set only in the constructor: "modal" whenever getSDimMax is below getNSDims, otherwise the
     * mode's analysis property. getScalarPlotNames reads it to leave out omega for "trans".
     */
    private String analysisType;
    private String[] coordNames;
    
    public AcousticsModeVariables(Fem fem, ApplMode mode, boolean genVars) {
        super(fem, mode, genVars);
        int sco = mode.getSDimMax();
        int dimo = mode.getNSDims();
        String returnPhys = (mode.getDim())[0];
        String[] sDim = mode.getSDim().getSDim();
        boolean isAxi = mode.getSDim().isAxisymmetric();
        // True for two-dimensional non-axisymmetric or one-dimensional axisymmetric geometry; the
        // pressure expressions then gain an ikz term, which uses the third entry of sDim when sco
        // equals dimo.
        boolean damping = ((sco==2 && !isAxi) || (sco==1&&isAxi));
        
        analysisType = sco<dimo ? "modal" : mode.getAnalysisProp().get();
        coordNames = mode.getSDim().sDimCompute();
        
        ApplEqu equ = getEqu(sco);
        
        if (analysisType.equals("harm") || analysisType.equals("modal")) {
            addVar("omega", "Angular_frequency", "2*pi*"+mode.getAssign("freq"));
            setDimension("omega", -1, "rad/s");
        }                
        // In modal runs the eigenvalue lambda gives kz = i*lambda and vp = omega/(i*lambda); kzinv
        // and vpinv turn these back into eigenvalue form.
        if (analysisType.equals("modal")) {
            String eigLabel = dimo==1 ? "Axial_wave_number" : "Out-of-plane_wave_number";
            addVar("kz", eigLabel, "i*lambda");
            addVar("kzinv", "Eigenvalue", "-i*"+mode.getAssign("kz"));
            addVar("vp", "Phase_velocity", mode.getAssign("omega")+"/(i*lambda)");
            addVar("vpinv", "Eigenvalue", mode.getAssign("omega")+"/(i*"+mode.getAssign("vp")+")");            
        } else if (analysisType.equals("harm") && damping) {
            String eigLabel = dimo==1 ? "Imaginary_axial_wave_number" : "Imaginary_out-of-plane_wave_number";
            addVar("ikz", eigLabel, "i*"+mode.getAssign("kz"));
        }
        
        String uTimeSto = "";
        // timeInd is "t" when sco < dimo, so vTimeSto then reads the tangential mean flow tV
        // defined further down. With coordinates x, y and potential phi: uTimeSto =
        // "+Vx*phix+Vy*phiy", and vTimeSto = "+tVx*phiTx+tVy*phiTy" (assigned names).
        String vTimeSto = "", timeInd = (sco<dimo ? "t":"");
        for (int i=0; i<dimo; i++) {
            uTimeSto += "+" + mode.getAssign("V"+coordNames[i])+"*"+returnPhys+coordNames[i];
            vTimeSto += "+" + mode.getAssign(timeInd+"V"+coordNames[i])+"*"+returnPhys+"T"+coordNames[i];
        }
        
        String expuTimeSto = "";
        // Non-transient pressure is rho*(-i*omega*phi - (V·grad phi)), plus phi*ikz times the
        // normal or out-of-plane mean flow when damping holds. The transient form replaces
        // -i*omega*phi with the potential's time derivative.
        if(!analysisType.equals("trans")) {
            if(sco<dimo) {
            expuTimeSto =
                mode.getAssign("rho")+"*(-i*"+mode.getAssign("omega")+"*"+returnPhys+"-("+vTimeSto+")" +
                (damping ? "+"+returnPhys+"*"+mode.getAssign("ikz")+"*"+mode.getAssign("nV") : "")+")";           
            } else {
                expuTimeSto =
                    mode.getAssign("rho")+"*(-i*"+mode.getAssign("omega")+"*"+returnPhys+"-("+uTimeSto+")" +
                    (damping ? "+"+returnPhys+"*"+mode.getAssign("ikz")+"*"+mode.getAssign("V"+sDim[2]) : "")+")";                
            }
        } else {
            // transient case
            expuTimeSto = mode.getAssign("rho")+"*(-"+returnPhys+"t-("+uTimeSto+"))";
        }
        
        addVar("p", sco, "Pressure", new String[] {expuTimeSto});
        
        setDimension("p", sco, "pressure");        
        // Lp = 10*log10(p*conj(p)/(2*p_ref^2)), so a complex pressure still gives a real level.
        addVar("Lp", sco, "Sound_pressure_level", 
        		new String[] {"10*log10(("+mode.getAssign("p")+"*conj("+mode.getAssign("p")+"))/(2*"+
        		mode.getAssign("p_ref")+"^2))"});
        
        setDimension("Lp", sco, "dimensionsless");
    
        String uCurveTimeSto = "sqrt(";
        // Velocity components are the potential's derivatives, with the T-prefixed names when sco
        // < dimo; normv is the root of their summed squared magnitudes.
        String timeIndSte = (sco < dimo) ? "T" : "";
        for (int i=0; i<dimo; i++) {
            String uStringSte = returnPhys+timeIndSte+coordNames[i];
            addVar("v"+coordNames[i], sco, "Local_velocity_x#"+coordNames[i], new String[] {uStringSte});
            uCurveTimeSto += "+abs("+mode.getAssign("v"+coordNames[i])+")^2";
        }                
        uCurveTimeSto += ")";
        addVar("normv", sco, "Local_velocity_norm", new String[] {uCurveTimeSto});
        
        addVector("V", sco, "Mean_flow_velocity");
               
        // Row sco, column 0 of each equation's V entry becomes the out-of-plane mean-flow
        // component, keeping the coefficient's spec.
        if (damping && sco==dimo) {
            // out-of-plane mean flow component
            Coeff coeff = equ.get("V");
            String[] val = new String[equ.length()];
            for (int i=0; i<equ.length(); i++)
                val[i] = coeff.get(i).getPlain(sco,0);
            addCoeffVar("V"+sDim[2], sco, "Mean_flow_velocity_x#"+sDim[2], 
                    coeff.getSpec(), val);
        }
        
        // Below the top geometric dimension the mean flow splits into nV = V·normal and tV = V -
        // nV*normal; vTimeSto and the damping term refer to these names.
        if(sco<dimo) {
            addVector("normal", sco, "Normal");
            String nonDamping = ""; 
            for (int i=0; i<dimo; i++) {
                nonDamping += "+"+mode.getAssign("V"+coordNames[i])+"*"+mode.getAssign("normal"+coordNames[i]);
            } 
            
            addVar("nV", sco, "Normal_mean_velocity", new String[] {nonDamping});
            setDimension("nV", sco, "speed");
            for (int i=0; i<dimo; i++) {
                addVar("tV"+coordNames[i], sco, "Tangential_mean_velocity_x#"+coordNames[i],
                        new String[] {mode.getAssign("V"+coordNames[i])+"-"+
                        mode.getAssign("nV")+"*"+mode.getAssign("normal"+coordNames[i])});
                setDimension("tV"+coordNames[i], sco, "speed");
            }
        }

        String intensityCurTimeSto = "sqrt(";
        String velocityTimeSto = "";
        for (int i=0; i<dimo; i++) {
            velocityTimeSto += "+"+mode.getAssign("V"+coordNames[i])+"*"+mode.getAssign("v"+coordNames[i]);
        }
        // Each component is 1/2*real((p/rho + V·v)*conj(rho*v_i + p/cs^2*V_i)), with the V·v sum
        // built once before the loop; normI is the root of the squared magnitudes.
        for (int i=0; i<dimo; i++) {
            String intensityStringSte =
                "1/2*real(("+mode.getAssign("p")+"/"+mode.getAssign("rho")+"+"+velocityTimeSto+")*conj("+
                mode.getAssign("v"+coordNames[i])+"*"+mode.getAssign("rho")+"+"+
                mode.getAssign("p")+"/"+mode.getAssign("cs")+"^2*"+mode.getAssign("V"+coordNames[i])+"))";
            
            addVar("I"+coordNames[i], sco, "Intensity_x#"+coordNames[i], new String[] {intensityStringSte});
            intensityCurTimeSto += "+abs("+mode.getAssign("I"+coordNames[i])+")^2";
        }
        intensityCurTimeSto += ")";
        addVar("normI", sco, "Intensity_norm", new String[] {intensityCurTimeSto});
    
        // Pressure one dimension lower always uses vTimeSto; its damping term takes the
        // out-of-plane mean flow when sco equals dimo and nV otherwise.
        String expuTimeSto$ = "";
        if(!analysisType.equals("trans")) {
            expuTimeSto$ = mode.getAssign("rho")+"*(-i*"+mode.getAssign("omega")+"*"+returnPhys+"-("+vTimeSto+")"+
                    (damping ? (dimo==sco ? "+"+returnPhys+"*"+mode.getAssign("ikz")+"*"+mode.getAssign("V"+sDim[2]) : "+"+returnPhys+"*"+mode.getAssign("ikz")+"*"+mode.getAssign("nV")) : "")+")";
        } else {
            // transient case
            expuTimeSto$ = ""+mode.getAssign("rho")+"*(-"+returnPhys+"t-("+vTimeSto+"))";
        }
        
        addVar("p", sco-1, "Pressure", new String[] {expuTimeSto$});        
        setDimension("p", sco-1, "pressure");
        
        if (dimo==sco) addVector("kdir", sco-1, "Wave_direction");
        
        // PML variables are defined only for non-transient analysis on a mode spanning every space
        // dimension.
        if(!analysisType.equals("trans") && sco==dimo) definePmlVariables(equ, mode);
    }
    
    /**
     * Describes the potential (first getDim name), its time derivative with suffix t, and lambda,
     * whose base dimension powers hold -1 in the last slot; the weak-constraint dimension depends
     * on axisymmetry.
     */
    public Variables getDimDescr() {
        ApplMode mode = app;
        boolean isAxi = mode.getSDim().isAxisymmetric();
        
        Variables vars = new Variables();
        vars.set((app.getDim())[0], "", "Velocity_potential");
        vars.setDimension((app.getDim())[0], "potential flow");
        vars.set((app.getDim())[0]+"t", "", "Velocity_potential_time_derivative");
        vars.setDimension((app.getDim())[0]+"t", "potential flow per time");
        vars.set("lambda", "", "");
        vars.setBaseDimPowers("lambda", new int[] {0,0,0,0,0,0,0,-1});
        setWeakContraintDims(vars, isAxi ? "mass flux times length" : "mass flux");
        return vars;
    }
    
    public String getScalarPlotDefaults(int sco) {
        return (app.getDim())[0];
    }
    
    public String getVectorPlotDefaults(int sco) {
        return "Local_velocity";
    }
    
    public String[] getScalarPlotNames(int sco) {
        FlStringList names = new FlStringList();
        names.add((app.getDim())[0]);
        names.add("p");
        names.add("Lp");
        if(!analysisType.equals("trans")) names.add("omega");
        for (int i=0; i<coordNames.length; i++)
            names.add("v"+coordNames[i]);
        names.add("normv");
     
        for (int i=0; i<coordNames.length; i++)
            names.add("I"+coordNames[i]);
        names.add("normI");
        return names.toArray();
    }
    
    public Variables getVectorPlotData(int sco) {
        Variables vars = new Variables();
        int dimo = app.getNSDims();
        
        if(sco==app.getSDimMax()) {     
            String[] exp = new String[dimo];
            String[] prefix = new String[] {"v","I"};
            String[] name = new String[] {"Local_velocity","Intensity"};
            // velocity and intensity vectors
            for (int k=0; k<prefix.length; k++) {
                for (int i=0; i<dimo; i++) {
                    exp[i] = prefix[k]+coordNames[i];
                }
                // exp is refilled for each prefix, so a clone is stored to keep the velocity and
                // intensity names in separate arrays.
                vars.set(name[k], exp.clone());
            }
        }
        return vars;
    }
}
