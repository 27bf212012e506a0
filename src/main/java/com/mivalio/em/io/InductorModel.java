/*
 * Turns a parsed inductor model statement into a two-pin block and registers it in the repository.
 * Every parsed parameter is copied into a block parameter. The block gets a harmonic model and a
 * transient model, both giving the voltage from the current. The default values and the default
 * name list hold the same seven keys, with T_ABS taken from the importer's current temperature.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockParam;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

/**
 * This class is responsible for creating rules necessary for converting
 * parsed inductor models into MIVALIO blockmodels and blocks.
 * 
 */
public class InductorModel extends ModelObject {
	
    /**
     * Standard constructor.
     * @param s SPICE statement representing model command
     * @param i SPICE import object used
     * @throws FlException
     */
	public InductorModel(Statement s, SpiceImport i) throws FlException {
		
		super(s, null, i);
	}
		
	public Block createBlock(Repository blockRep) throws FlException {

		Block b;
		
		b = new Block(name, "TwoPin", false);
		
		// Each value is fetched again by its short name, so the equations below can refer to
		// parameters such as VALUE directly.
		for (int i = 0; i < params.size(); i++) {
			BlockParam p = new BlockParam(params.getShortName(i), "");
			p.setValue(params.getScalarValue(params.getShortName(i)));
			b.addParam(p);
		}
		
		BlockModel bm = new BlockModel(b, "harmonic");
		// This is the frequency-domain form of v = L·di/dt: with VALUE = L, the voltage is
		// L·j·omega·i. The importer's suffix picks the omega variable name.
		bm.addEq(new Equation("v", "VALUE*fem.j*fem.omega" + importer.getSuffix() + "*i"));
		b.addModel(bm);
		bm = new BlockModel(b, "transient");
		// In the time domain, the voltage is VALUE times the derivative of the branch current with
		// respect to t.
		bm.addEq(new Equation("v", "VALUE*d(i,t)"));
		b.addModel(bm);

		// The block is registered before it is returned, so the caller holds the same instance the
		// repository does.
		blockRep.addBlock(b);
    
		return b;
	}

	public String[] getPinNames() throws FlException {

		// The pin names match the p and n variables of the TwoPin block this block is based on.
		return new String[] {"p", "n"};
	}
    
    public FlHashMap getDefaultValues() {

        FlHashMap result = new FlHashMap();

        // The defaults are strings; VALUE starts at 0 and L at 1.
        result.put("VALUE", "0");
        result.put("L", "1");
        result.put("TC1", "0");
        result.put("TC2", "0");
        result.put("IL1", "0");
        result.put("IL2", "0");
        // T_ABS reflects the temperature the importer holds at call time.
        result.put("T_ABS", importer.getTemp());
        
        return result;
    }
    
    public String[] getDefaultParamNames() {
        return new String[] {"VALUE", "L", "TC1", "TC2", "IL1", "IL2", "T_ABS"};
    }        

	
}
