/*
 * Builds an independent source with two nodes; without a model, its name is the id joined to
 * sourceTypes[1], which addDefaultModels registers.
 */
package com.mivalio.em.io;

import com.mivalio.util.FlException;

public class IndependentSource extends DeviceObject {

    private String defaultName;
    
	public IndependentSource(Statement statement, String id) throws FlException {
		super(statement.getCommand(), "ARG", statement, 2, null);
        defaultName = (modelName == null)? SpiceConstants.sourceTypes[1]:modelName;
        modelName = id + "_" + defaultName;
	}
	
	

}
