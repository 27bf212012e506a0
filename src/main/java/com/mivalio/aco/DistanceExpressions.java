/*
 * Builds a distance expression for a source condition. The spherical type measures from the source
 * point, the cylindrical type from the source axis. A one-dimensional axisymmetric mode always
 * gets the radial axis, and any other case returns an empty string.
 */
package com.mivalio.aco;

import com.mivalio.api.server.ApplMode;

public class DistanceExpressions {
	private DistanceExpressions() { }

	protected static String distanceExpression(ApplMode app, int id, String type) {
		String expr = "";
		String[] coords = app.getSDim().sDimCompute();
		String[] defCoords = app.getSDim().defaultSDim().sDimCompute();
		boolean isAxi = app.getSDim().isAxisymmetric();
		int scos = app.getSDimMax();
		String radialAxis = app.getSDim().getRadialAxis();
		if (type.equals("(SPH)")) {
			if (isAxi && scos==1) {
				expr = radialAxis;
			} else if (isAxi) {
				// The first coordinate enters without offset; the second is measured from the
				// source's position along it.
				expr = "sqrt("+coords[0]+"^2+("+coords[1]+"-"+
				app.getAssign(defCoords[1]+"0")+")^2)";
			} else {
				expr = "sqrt(";
				for (int i=0; i<coords.length; i++) {
					expr += "+("+coords[i]+"-"+app.getAssign(defCoords[i]+"0")+")^2";            
				}
				expr += ")";
			}
		} else if (type.equals("(CYL)") || (scos==1&&isAxi)) {
			if (isAxi) {
				expr = radialAxis;
			} else if (scos==2) {
				expr = "sqrt((" + coords[0]+"-"+app.getAssign(defCoords[0]+"0")+")^2+(" +
				coords[1]+"-"+app.getAssign(defCoords[1]+"0")+")^2)";
			} else if (scos>2) {
				// Distance from the line through the source point along srcaxis: |(r - r0) × a| /
				// |a|, written as the root of the summed squared cross-product components over
				// a·a.
				expr = "sqrt((" +
				"(("+coords[1]+"-"+app.getAssign(defCoords[1]+"0")+")*"+
				app.getAssign("srcaxis"+coords[2])+"-("+
				coords[2]+"-"+app.getAssign(defCoords[2]+"0")+")*"+
				app.getAssign("srcaxis"+coords[1])+")^2+" +
				"(("+coords[2]+"-"+app.getAssign(defCoords[2]+"0")+")*"+
				app.getAssign("srcaxis"+coords[0])+"-("+
				coords[0]+"-"+app.getAssign(defCoords[0]+"0")+")*"+
				app.getAssign("srcaxis"+coords[2])+")^2+" +
				"(("+coords[0]+"-"+app.getAssign(defCoords[0]+"0")+")*"+
				app.getAssign("srcaxis"+coords[1])+"-("+
				coords[1]+"-"+app.getAssign(defCoords[1]+"0")+")*"+
				app.getAssign("srcaxis"+coords[0])+")^2)/(" +
				app.getAssign("srcaxis"+coords[0])+"^2+" +
				app.getAssign("srcaxis"+coords[1])+"^2+" +
				app.getAssign("srcaxis"+coords[2])+"^2))";
			}
		}
		return expr;
	}

}
