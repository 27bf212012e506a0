/*
 * Turns a parsed capacitor model statement into a two-pin block and registers it in the
 * repository. Every parsed parameter becomes a block parameter. The block gets a harmonic model
 * and a transient model, both giving the current from the voltage. The default parameter values
 * and the default name list hold the same seven keys in the same order, and T_ABS takes the
 * importer's current temperature.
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
 * parsed capacitor models into MIVALIO blockmodels and blocks.
 * 
 */
public class CapacitorModel extends ModelObject {

	/**
	 * 
	 * @param s Spice statement representing model command
	 * @param i Spice import object that is used 
	 * @throws FlException
	 */
	public CapacitorModel(Statement s, SpiceImport i) throws FlException {
		
		super(s, null, i);
	}
	
	public Block createBlock(Repository blockRep) throws FlException {

		Block b;
		
		b = new Block(name, "TwoPin", false);
		
		// Each value is looked up again by its short name, so the block parameter carries the
		// parsed or defaulted scalar under the same name the equations use.
		for (int i = 0; i < params.size(); i++) {
			BlockParam p = new BlockParam(params.getShortName(i), "");
			p.setValue(params.getScalarValue(params.getShortName(i)));
			b.addParam(p);
		}
		
		BlockModel bm = new BlockModel(b, "harmonic");
		// This is the frequency-domain form of i = C·dv/dt: with VALUE = C, the current is
		// C·j·omega·v. The importer's suffix is appended to the omega variable name, so the
		// equation refers to whichever omega variable that suffix selects.
		bm.addEq(new Equation("i", "VALUE*fem.j*fem.omega" + importer.getSuffix() + "*v"));
		b.addModel(bm);
		bm = new BlockModel(b, "transient");
		// The time-domain counterpart of the harmonic equation is VALUE times the derivative of v
		// with respect to t.
		bm.addEq(new Equation("i", "VALUE*d(v,t)"));
		b.addModel(bm);

		// The block is added to the repository before it is returned, so the caller receives the
		// registered instance.
		blockRep.addBlock(b);
    
		return b;
	}

	public String[] getPinNames()  throws FlException {
		// These names match the p and n pin variables that NetlistParser declares on the TwoPin
		// block this block extends.
		return new String[] {"p", "n"};
	}
    
    public FlHashMap getDefaultValues() {

        FlHashMap result = new FlHashMap();

        // The values are strings, and VALUE defaults to 0 while C defaults to 1.
        result.put("VALUE", "0");
        result.put("C", "1");
        result.put("TC1", "0");
        result.put("TC2", "0");
        result.put("VC1", "0");
        result.put("VC2", "0");
        // T_ABS reflects whatever temperature the importer holds when this is called; a
        // temperature statement parsed earlier changes it.
        result.put("T_ABS", importer.getTemp());
        
        return result;
    }
    
    public String[] getDefaultParamNames() {
        return new String[] {"VALUE", "C", "TC1", "TC2", "VC1", "VC2", "T_ABS"};
    }        
	
}
