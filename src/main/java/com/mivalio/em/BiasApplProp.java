/*
 * Holds which other bias mode a mode takes its bias from, stored as an abbreviation, with a map
 * from each abbreviation to its mode object. updateChoices rebuilds the choices from the model's
 * modes and installs a new instance on the ApplMode. The map and choice lists therefore change
 * only when the property is replaced. fromNode and checkValue check imported values against the
 * current choices.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;

public class BiasApplProp extends ApplProp {
	
	/**
	 * Null for the no-argument constructor (a mode's default, "none"), until updateChoices.
	 */
	private HashMap modeMap;

	public BiasApplProp() {
		super("biasapplmode", "Bias_application_mode", new String[]{"none"}, new String[]{"None"}, "none");
	}

	public BiasApplProp(HashMap modeMap, String[] allowedVals, 
			String [] desc, String def) {
		super("biasapplmode",
				"Bias_application_mode",
				allowedVals, desc, def);
		this.modeMap = modeMap;
	}
	
	public AcdcApplMode getBiasApplMode() {
		// The none key maps to null, so a missing map and the none choice both give null.
		return modeMap == null ? null : (AcdcApplMode)modeMap.get(get());
	}

	public void fromNode(XFemImporter imp, ModelFileNode nod, ApplMode amd, String propName) throws FlException {
		if (nod.isString()) {
			// updateValues gives null when the imported string matches no choice. That case is
			// reported as an error and the current value is kept.
			String val = updateValues(imp, nod.getValue());
			if (val != null) {
				set(val);
			} else {
				imp.error("has_an_unknown_value#" + propName);
			}
		} else {
			imp.error("must_be_a_string#" + propName);
		}
		
	}

	/**
	 * Only AcdcApplModes flagged as bias modes (and with a biasing spec) are listed, and a mode with
	 * the same abbreviation is excluded.
	 */
	public void updateChoices(Fem fem, ApplMode amd) {
		HashMap modeMap = new HashMap();

		// none is always the first choice, and every list built here starts with it.
		modeMap.put("none", null);
		FlStringList fl = new FlStringList(new String[]{"none"});

		FlStringList dw = new FlStringList(new String[]{"None"});
		ApplMode[] amds = fem.getAppl();
		for (int i = 0; i < amds.length; i++) {
			if (amds[i] instanceof AcdcApplMode && ((AcdcApplMode)amds[i]).isBiasApplMode()
					&& ((AcdcApplMode)amds[i]).getBiasing() != null) { // what it biases with
				
				// Do not include itself
				if (!amds[i].getAbbrev().equals(amd.getAbbrev())) {
					modeMap.put(amds[i].getAbbrev(), amds[i]);
					fl.add(amds[i].getAbbrev());
					dw.add("#" + amds[i].getFullName());
				}
			}
			
		}
		// The current value is passed as the new default without checking it against the new
		// choices. The new instance replaces this one, so later calls must go through the mode's
		// property rather than this object.
		BiasApplProp prop = new BiasApplProp(modeMap, fl.toArray(), dw.toArray(), get());
		amd.replaceProp(prop);

	}
	public void checkValue(XFemImporter imp, String _name) throws FlException {
		if (!FlStringUtil.contains(this.allowedValues(), this.get())) {
			imp.error("has_an_unknown_value#" + _name);
			// An unknown value is reported and then reset to none, which both constructors' choice
			// lists contain.
			this.set("none");
		} 		
		
				
	}


}
