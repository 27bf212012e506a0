/*
 * Represents a controlled source whose third node token actually names the controlling device. The
 * model name is the id joined to the statement's model or, if none is given, to the first
 * polynomial kind. validate checks that the controlling device exists and has exactly two nodes.
 * addToBlock ties this device's ctrl variable to the controlling device's current in both analysis
 * models.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.util.FlException;

public class ControlledSource extends DeviceObject {

	private String controlName;
    private NetlistParser importer = null;
    private String defaultName;
    
	public ControlledSource(Statement statement, String id, NetlistParser importer) throws FlException {
		super(statement.getCommand(), "ARG", statement, 3, null);        
        // For example, with id IDEPISRC and no model, modelName becomes IDEPISRC_ followed by
        // polynomialKinds[0]. That is the same name addDefaultModels registers, so a default model
        // exists for it.
        defaultName = (modelName == null)? SpiceConstants.polynomialKinds[0]:modelName;
        modelName = id + "_" + defaultName;
		// The third token names the controlling device, not a node: it is taken off the nodes.
		controlName = nodes2.remove(2);
        this.importer = importer;
	}

	/**
	 * NetlistParser calls this right after construction, so the controlling device must appear
	 * earlier in the netlist than this source.
	 */
	public void validate() throws FlException {
		super.validate();
        if (importer != null && !importer.getDevices().containsKey(controlName)) {
            throw new FlException("The_controlling_device_x_was_not_found_for_an_y_device#" + controlName + 
                    "#" + deviceType);
        }
        // The controlling device must have exactly two nodes, because only a two-pin device has
        // the single branch current i used below.
        if (((DeviceObject) importer.getDevices().get(controlName)).getNodes().size() != 2) {
            throw new FlException("The_controlling_device_x_is_not_a_two-pin_device#" + controlName);
        }
	}	
	
	/**
	 * Both the transient and harmonic models are fetched by name. buildBlock creates them before
	 * it calls addToBlock on any device.
	 */
	public BlockVar addToBlock(Block b) throws FlException {

		BlockVar bv = super.addToBlock(b);
		
        BlockModel bm = b.getModel(null, "transient");
		// The same equation goes into both models, so the control current follows the controlling
		// device in either analysis.
		bm.addEq(new Equation(deviceName + ".ctrl", controlName + ".i"));
		bm = b.getModel(null, "harmonic");
		bm.addEq(new Equation(deviceName + ".ctrl", controlName + ".i"));

        return bv;
	}

}
