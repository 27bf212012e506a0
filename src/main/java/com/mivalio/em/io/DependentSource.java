/*
 * Builds a dependent source device with four node tokens; without a model, its name joins the id
 * to the first controlled-source type.
 */
package com.mivalio.em.io;

import com.mivalio.util.FlException;

public class DependentSource extends DeviceObject {


    private String defaultName;
    
	public DependentSource(Statement statement, String id) throws FlException {
		super(statement.getCommand(), "ARG", statement, 4, null);
        defaultName = (modelName == null)? SpiceConstants.controlledSourceTypes[0]:modelName;
        modelName = id + "_" + defaultName;
	}
	
}
