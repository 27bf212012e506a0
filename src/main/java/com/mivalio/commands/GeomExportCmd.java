/*
 * Resolves object names to internal tags when the command is built, then sends each tagged
 * geometry with its name to the geometry server. tags and labels are parallel arrays in input
 * order.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.view.aa;

import java.util.StringTokenizer;

/**
 * 	Analyzes the input string, looks up which geometrical object each
 * 	label represents and exports these objects through the geometry server.
 */
public class GeomExportCmd extends GeomCommand {
	private String[] tags;
	private String[] labels;
	
	public GeomExportCmd(String tagString) throws FlException {
		// Space, comma, parentheses and tab all separate names, so "(c1, c2)" yields c1 and c2; an
		// empty string yields no objects, and evalOnServer then does nothing.
		StringTokenizer st = new StringTokenizer(tagString," ,()\t");
		FlStringList outTags = new FlStringList();
		FlStringList outLabels = new FlStringList();
		aa view = getViewSet();
		
		while (st.hasMoreTokens()) {
			String usrTag = st.nextToken();
			String tag = view.getTag(usrTag);
			// The first unknown name stops construction, with that name recorded as the Object
			// parameter.
			if (tag==null) {
				FlException e = new FlException("Not_a_geometry_object.");
				e.addParameterPair("Object",usrTag);
				throw e;
			}	
			outTags.add(tag);
			outLabels.add(usrTag);
		}
		tags = outTags.toArray();
		labels = outLabels.toArray();
	}
	
	public CommandOutput evalOnServer() throws FlException {
		// One argument array is reused, and slots 1 and 2 are overwritten for each object before
		// its eval call.
		Object[] args = new Object[] {"geomexport",null,null};
        for (int i=0;i<tags.length;i++) {
        	JGeom g = getGeom(tags[i]);
        	args[1] = g.getGeom();
        	args[2] = labels[i];
        	MatlabEvaluator.eval("geomserver",args,1);
        }
		return null;
    }
}
