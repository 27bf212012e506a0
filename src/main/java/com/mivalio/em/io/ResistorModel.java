package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockParam;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

/**
 *  This class is solely responsible for creating rules necessary for converting
 *  parsed resistor models into MIVALIO blockmodels and their blocks.
 *  
 */
public class ResistorModel extends ModelObject {
					
	/**
	 * 
	 * @param s Spice statement representing model command
	 * @param i Spice import object that is used 
	 * @throws FlException
	 */
	public ResistorModel(Statement s, SpiceImport i) throws FlException {
		
		super(s, null, i);
	}

	public Block createBlock(Repository blockRep) throws FlException {

		Block b;
		
		b = new Block(name, "TwoPin", false);
		
		// Every parameter is copied to the block with its scalar value; only VALUE takes part in
		// the equation.
		for (int i = 0; i < params.size(); i++) {
			BlockParam p = new BlockParam(params.getShortName(i), "");
			p.setValue(params.getScalarValue(params.getShortName(i)));
			b.addParam(p);
		}
		
		BlockModel bm = new BlockModel(b, "");
		// Ohm's law on the v and i inherited from TwoPin. One model with an empty name serves both
		// analyses, and the default VALUE of 0 forces v to 0.
		bm.addEq(new Equation("VALUE*i", "v"));
		b.addModel(bm);
		
		blockRep.addBlock(b);

		return b;
	}

	public String[] getPinNames() throws FlException {

		return new String[] {"p", "n"};
	}

    public FlHashMap getDefaultValues() {

        FlHashMap result = new FlHashMap();

        result.put("VALUE", "0");
        result.put("R", "1");
        result.put("TC1", "0");
        result.put("TC2", "0");
        result.put("TCE", "0");
        // The temperature is read from the importer when the defaults are built, not when the
        // model was parsed.
        result.put("T_ABS", importer.getTemp());
        
        return result;
    }
    
    public String[] getDefaultParamNames() {
        return new String[] {"VALUE", "R", "TC1", "TC2", "TCE", "T_ABS"};
    }    

	
}
