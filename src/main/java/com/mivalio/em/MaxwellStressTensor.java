/*
 * Builds symbolic expression strings for the exterior Maxwell stress on the boundaries that
 * enclose named stress tensor sources, and turns them into force and torque integration couplings.
 * collectSourceLists first finds, for each source name, its domains and enclosing boundaries, and
 * most public methods start from that result. boundaryVariables regroups the boundary settings,
 * merges identity pair contributions and adds one nT variable per source, field and axis, built by
 * maxwellStressExpressions. forceVariables and torqueVariables then integrate those nT variables
 * by their assigned names. Torque expressions also use the srcpnt variables that
 * addTorqueVariables defines, and addMissingStressTensors fills in total, electric and magnetic nT
 * variables that no other method added.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlIntList;
import com.mivalio.view.GeomAdj;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class MaxwellStressTensor {

	private MaxwellStressTensor() {
	}

	// Returns the names of the sources for which stress tensor variables were added
	public static String[] boundaryVariables(Fem fem, ApplMode mode, VarData vData,String[] srcpnt, String[] srcaxis, String field) {
		// The boundary settings are read from vData at dimension sdMax-1, and pair settings from
		// the mode. The method reorders both of them and the boundary variables in vData to a
		// merged grouping before it adds variables.
		int sdMax = mode.getNSDims();
		ApplEqu equ = vData.getEqu(sdMax-1);
		ApplEqu dstEqu = mode.getPairEqu(sdMax-1);
		// Group types come from the "type" coefficient, or from "magtype" when "type" is absent;
		// only "(tg)" and "(tl)" are treated specially below.
		Coeff dstType;
		if (equ.get("type") != null)
			dstType = equ.get("type");
		else
			dstType = equ.get("magtype");
		Coeff pairType;
		if (dstEqu.get("type") != null)
			pairType = dstEqu.get("type");
		else
			pairType = dstEqu.get("magtype");
		int[] bnds = equ.getInd();

		// After collectSourceLists, hm maps each source name to its domain list and hu maps it to
		// its enclosing boundary list, because the call passes them in swapped parameter order.
		HashMap hm = new HashMap();
		HashMap hu = new HashMap();
		collectSourceLists(hm, hu, mode, fem);

		Pair[] pairs = dstEqu.getPairs();
		Object[] as = mode.prepareMergeCompute(fem, pairs, sdMax - 1, bnds.length, mode.getPairEqu(sdMax - 1).getPairUsage());
		int[][] mergeMap = (int[][])as[0];
		boolean[] constraints = (boolean[])as[1];
		int[][] ud = fem.getGeomInfo().getUD();

		String[] names = new String[hu.size()];
		// Rows are bnds, one per source, then mergeMap rows 1 onward, so the total is 1 +
		// hu.size() + mergeMap.length - 1 = hu.size() + mergeMap.length.
		int[][] inds = new int[hu.size() + mergeMap.length][];
		inds[0] = bnds;
		int ct = 0;
		String[] sdimName = mode.getSDim().sDimCompute();
		for (Iterator it = hu.keySet().iterator(); it.hasNext(); ) {
			String s = (String)it.next();
			names[ct] = s;
			int[] destdoms = ((FlIntList)hu.get(s)).toArray();
			int[] sourcedoms = ((FlIntList)hm.get(s)).toArray();

			// Source side gets index 1
			HashSet sourceSet = new HashSet();
			for (int i = 0; i < sourcedoms.length; i++)
				sourceSet.add(new Integer(sourcedoms[i]));
			// Boundaries that do not enclose this source keep 0, which later selects the empty
			// mask row.
			int[] reorderInd = new int[bnds.length];
			for (int i = 0; i < destdoms.length; i++)
				if (sourceSet.contains(new Integer(ud[0][destdoms[i]])))
					reorderInd[destdoms[i]] = 1;
				else
					reorderInd[destdoms[i]] = 2;
			inds[ct+1] = reorderInd;
			ct++;
		}
		// Add the pairs
		for (int i = 1; i < mergeMap.length; i++) {
			inds[ct+1] = mergeMap[i];
			ct++;
		}

		// Do the merge
		inds = Equ.mergeInds(inds);
		// After mergeInds, row 0 is the new boundary grouping, row 1 maps new groups to old ones
		// for reorder, and row i+2 gives per new group the mark of source i.
		equ.setInd(inds[0]);
		equ.reorder(inds[1]);
		vData.reorder(sdMax-1, inds[1]);

		// Pairs
		FlIntList[][] lis = Equ.pairsOfSourceAndDest(pairs, constraints, inds[0], equ.length());
		FlIntList[] srcList = lis[0];
		FlIntList[] dstList = lis[1];

		String[] masks = new String[sdimName.length];
		for (int i = 0; i < sdimName.length; i++)
			masks[i] = "";
		// Rows are indexed by the marks 0, 1 and 2, so unmarked groups get an empty expression and
		// the two sides get srcaxis or srcpnt entries.
		String[][] isdiff = new String[][] {masks, srcaxis, srcpnt};

		Equ mergeEqu = new Equ(sdMax-1);
		mergeEqu.setInd(equ.getInd());

		Equ dEqu = new Equ(sdMax-1);
		// One group per pair, so dEqu and sEqu coefficients are indexed by pair number.
		int[] range = FlArrayUtil.range(0, 1, pairs.length - 1);
		dEqu.setInd(range);

		Equ sEqu = new Equ(sdMax-1);
		sEqu.setInd(range);
		// dests has no suffix; ndiffs rows 1 and 2 use the "_up" and "_down" forms, picked by the
		// same 1/2 marks as isdiff.
		String[] dests = maxwellStressExpressions(mode, field, !field.equals("E"), "");

		String[][] ndiffs = new String[3][];
		ndiffs[0] = masks;
		ndiffs[1] = maxwellStressExpressions(mode, field, !field.equals("E"), "_up");
		ndiffs[2] = maxwellStressExpressions(mode, field, !field.equals("E"), "_down");

		// Add stress tensor coefficients on all boundaries.
		for (int i = 0; i < names.length; i++)
			for (int dir = 0; dir < sdimName.length; dir++) {
				Coeff c = new Coeff(names[i] + sdimName[dir], new ScalarCoeffSpec());
				for (int grp = 0; grp < equ.length(); grp++) {
					// "(tg)" and "(tl)" groups get the stress expression of their side; all other
					// groups take the isdiff string.
					if (dstType.get(grp).get().equals("(tg)"))
						c.set(grp, new CoeffValue(ndiffs[inds[i+2][grp]][dir]));
					else if (dstType.get(grp).get().equals("(tl)"))
						c.set(grp, new CoeffValue(ndiffs[inds[i+2][grp]][dir]));
					else
						c.set(grp, new CoeffValue(isdiff[inds[i+2][grp]][dir]));
				}
				mergeEqu.set(names[i] + sdimName[dir], c);
				c = new Coeff(names[i] + sdimName[dir], new ScalarCoeffSpec());
				for (int grp = 0; grp < pairs.length; grp++) {
					// For a pair whose destination group is neither "(tg)" nor "(tl)", the value
					// wraps srcpnt+srcaxis in the pair's destination operator; the source-side
					// loop below uses the source operator instead.
					if (pairType.get(dstEqu.getInd()[grp]).get().equals("(tg)"))
						c.set(grp, new CoeffValue(dests[dir]));
					else if (pairType.get(dstEqu.getInd()[grp]).get().equals("(tl)"))
						c.set(grp, new CoeffValue(dests[dir]));						
					else
						c.set(grp, new CoeffValue(pairs[grp].getDstOperator().getName()+"("+srcpnt[dir]+"+"+srcaxis[dir]+")"));
				}
				dEqu.set(names[i] + sdimName[dir], c);

				c = new Coeff(names[i] + sdimName[dir], new ScalarCoeffSpec());
				for (int grp = 0; grp < pairs.length; grp++) {
					if (pairType.get(dstEqu.getInd()[grp]).get().equals("(tg)"))
						c.set(grp, new CoeffValue(dests[dir]));
					else if (pairType.get(dstEqu.getInd()[grp]).get().equals("(tl)"))
						c.set(grp, new CoeffValue(dests[dir]));
					else				
						c.set(grp, new CoeffValue(pairs[grp].getSrcOperator().getName()+"("+srcpnt[dir]+"+"+srcaxis[dir]+")"));
				}
				sEqu.set(names[i] + sdimName[dir], c);
			}

		for (int i = 0; i < names.length; i++)
			for (int grp = 0; grp < equ.length(); grp++) {
				// Merging only runs where the source encloses the group and the group takes part
				// in a pair.
				if (inds[i+2][grp] > 0 && (srcList[grp] != null || dstList[grp] != null)) {
					String[] allnames = new String[sdimName.length];
					for (int j = 0; j < sdimName.length; j++)
						allnames[j] = names[i] + sdimName[j];
					mergeEqu.mergeCoeffs(dEqu, sEqu, srcList[grp], dstList[grp], pairs, grp, allnames, true);
				}
			}
		// Add variables
		for (int i = 0; i < names.length; i++)
			for (int dir = 0; dir < sdimName.length; dir++) {
				Coeff c = mergeEqu.get(names[i] + sdimName[dir]);
				String[] exprs = new String[c.length()];
				for (int grp = 0; grp < c.length(); grp++)
					exprs[grp] = c.get(grp).getPlain(0, 0);
				// For example, source "u" with field "E" and axis name "x" gives "u_nTEx"; the
				// description depends on whether field is "E", "M" or other.
				vData.addVar(names[i] + "_nT" + field + sdimName[dir], sdMax - 1, field.equals("E") ? "Exterior_electric_Maxwell_stress_tensor" : field.equals("M") ? "Exterior_magnetic_Maxwell_stress_tensor" : "Exterior_Maxwell_stress_tensor_x#"+names[i]+"#"+sdimName[dir]+"#"+field, exprs);
				vData.setDimension(names[i] + "_nT" + field + sdimName[dir], sdMax - 1, "pressure");
			}
		return names;
	}

	/**
	 * Builds one integration coupling per source and axis that integrates the nT variable over
	 * that source's enclosing boundaries; each variable is marked global.
	 */
	public static ScalarElemCpl forceVariables(Fem fem, ApplMode mode, String field, String r) {
		String[] sdimName = mode.getSDim().sDimCompute();
		int nbnds = mode.getEqu(mode.getNSDims() - 1).getInd().length;
		HashMap hm = new HashMap();
		HashMap hu = new HashMap();
		collectSourceLists(hm, hu, mode, fem);

		ScalarElemCpl elc = new ScalarElemCpl();
		// Define one Equ that stores the source for all forces on the boundaries
		Equ equ = new CplEqu(mode.getNSDims() - 1) {
			// Passes an all-true array so that every group is zeroed, whatever cnstr holds.
			public void zeroOut(Fem fem, boolean[] cnstr, boolean[] pnt) {
				boolean[] b = new boolean[cnstr.length]; // zero out all groups
				for (int i = 0; i < b.length; i++) b[i] = true; 
				super.zeroOut(fem, b, pnt);
			}
		};
		// Integration order is twice the highest shape order, e.g. maxSOrder 2 gives "4".
		String order = String.valueOf(2 * mode.maxSOrder(fem));
		HashMap global = new HashMap();
		String[] names = new String[hu.size()];
		int[][] inds = new int[hu.size() + 1][];
		inds[0] = new int[nbnds];
		int ct = 0;
		// Axisymmetric models integrate with the 2*pi*radius factor in place of r.
		String factor2;
		if (mode.getSDim().isAxisymmetric())
			factor2 = "2*pi*"+mode.getSDim().getRadialAxis();
		else
			factor2 = r;
		for (Iterator it = hu.keySet().iterator(); it.hasNext(); ) {
			String s = (String)it.next();
			names[ct] = s;
			// Force variable for every structure source.
			for (int i = 0; i < sdimName.length; i++) {
				String name = s+"_force"+field+sdimName[i]+mode.getAssignSuffix();
				Coeff c = new Coeff(name, new FullCoeffSpec(3, 1, ""));
				c.set(0, new CoeffValue(new String[] {name, "", ""}));			
				// In axisymmetric models the first (radial) component is fixed at "0".
				String expr = (mode.getSDim().isAxisymmetric() && (i == 0)) ? "0" : factor2+"*"+mode.getAssign(s+"_nT" + field + sdimName[i]);			
				c.set(1, new CoeffValue(new String[] {name, expr, order}));
				equ.set(name, c);
				global.put(name, new Boolean(true));
			}
			int[] b = new int[nbnds];
			int[] a = ((FlIntList)hu.get(s)).toArray();
			for (int i = 0; i < a.length; i++)
				b[a[i]] = 1;
			// Row ct marks with 1 every boundary enclosing source s; row 0 is all zeros over nbnds
			// boundaries.
			inds[++ct] = b;
		}
		// Each coefficient is reordered with row i+2, the merged form of source i's marks.
		inds = Equ.mergeInds(inds);
		equ.setInd(inds[0]);
		for (int i = 0; i < names.length; i++)
			for (int dir = 0; dir < sdimName.length; dir++)
				equ.get(names[i]+"_force"+field+sdimName[dir]+mode.getAssignSuffix()).reorder(inds[i+2]);

		elc.addSource(equ, mode.getNSDims());
		elc.setGlobal(global);
		return elc;
	}

	/**
	 * Builds torque couplings as the cross product of (coordinate minus source point) and r times
	 * the nT stress, one variable per out-of-plane direction.
	 */
	public static ScalarElemCpl torqueVariables(Fem fem, ApplMode mode, String field, String r) {
		String[] sdimName = mode.getSDim().getSDim();
		int[] inPlaneDirs;
		int[] outPlaneDirs;
		// Below three dimensions only in-plane components feed the cross product and only the
		// single out-of-plane component becomes a variable; in 3D all three are used both ways.
		if (mode.getNSDims() < 3) {
			inPlaneDirs = mode.getSDim().inPlaneIndices();
			outPlaneDirs = new int[] {mode.getSDim().outOfPlaneIndex()};
		} else {
			inPlaneDirs = new int[]{0, 1, 2};
			outPlaneDirs = new int[]{0, 1, 2};
		}
		
		int nbnds = mode.getEqu(mode.getNSDims() - 1).getInd().length;
		HashMap hm = new HashMap();
		HashMap hu = new HashMap();
		collectSourceLists(hm, hu, mode, fem);

		ScalarElemCpl elc = new ScalarElemCpl();
		Equ equ = new CplEqu(mode.getNSDims() - 1) {
			public void zeroOut(Fem fem, boolean[] cnstr, boolean[] pnt) {
				boolean[] b = new boolean[cnstr.length]; // zero out all groups
				for (int i = 0; i < b.length; i++) b[i] = true; 
				super.zeroOut(fem, b, pnt);
			}
		};
		String order = String.valueOf(2 * mode.maxSOrder(fem));
		HashMap global = new HashMap();
		String[] names = new String[hu.size()];
		int[][] inds = new int[hu.size() + 1][];
		inds[0] = new int[nbnds];
		int ct = 0;
		for (Iterator it = hu.keySet().iterator(); it.hasNext(); ) {
			String s = (String)it.next();
			String[] orig = FlApiUtil.zeroStringArray(sdimName.length);
			String[] force = FlApiUtil.zeroStringArray(sdimName.length);			
			names[ct] = s;
			for (int i = 0; i < inPlaneDirs.length; i++) {
				int tmp = inPlaneDirs[i];
				// Components outside inPlaneDirs keep the initial values given by
				// FlApiUtil.zeroStringArray.
				orig[tmp] =sdimName[tmp]+"-"+mode.getAssign(s+"_srcpnt"+sdimName[tmp]);
				force[tmp] = (mode.getSDim().isAxisymmetric() && (tmp == 0)) ? "0" : r + "*" + mode.getAssign(s + "_nT" + field + sdimName[tmp]);
			}
			String[] crossp = FlApiUtil.cross(orig, force);
			// Torque variable for every structure source.
			for (int i = 0; i < outPlaneDirs.length; i++) {
				String name = s+"_torque"+field+sdimName[outPlaneDirs[i]] + mode.getAssignSuffix();
				Coeff c = new Coeff(name, new FullCoeffSpec(3, 1, ""));
				c.set(0, new CoeffValue(new String[] {name, "", ""}));
				c.set(1, new CoeffValue(new String[] {name, crossp[outPlaneDirs[i]], order}));
				equ.set(name, c);
				global.put(name, new Boolean(true));
			}
			// Same boundary marking and merge as in forceVariables, so torque groups match force
			// groups.
			int[] b = new int[nbnds];
			int[] a = ((FlIntList)hu.get(s)).toArray();
			for (int i = 0; i < a.length; i++)
				b[a[i]] = 1;
			inds[++ct] = b;
		}
		inds = Equ.mergeInds(inds);
		equ.setInd(inds[0]);
		for (int i = 0; i < names.length; i++)
			for (int dir = 0; dir < outPlaneDirs.length; dir++) {
				int tmp = outPlaneDirs[dir];
				equ.get(names[i] + "_torque" + field + sdimName[tmp] + mode.getAssignSuffix()).reorder(inds[i + 2]);
			}
		elc.addSource(equ, mode.getNSDims());
		elc.setGlobal(global);
		return elc;
	}


	/**
	 * Adds hidden global variables for each source's torque origin and, in 3D, its axis, then the
	 * axial torque (axis·torque)/|axis|.
	 */
	public static void addTorqueVariables(ApplMode mode, VarData vData, String name, String[] sources) {
		String[] ax = mode.getSDim().sDimCompute();
		int sd = mode.getSDimMax();
		ApplEqu equ = mode.getEqu(sd);
		int nsd = mode.getNSDims();
		String descr = "";
		if (name.equals("E")) descr = "Electric_torque";
		else if (name.equals("M")) descr = "Magnetic_torque";
		else descr = "Electromagnetic_torque";
		Coeff c_nt_srcpnt = equ.get("nTsrcpnt");
		String c_nt_srcpnt_descr = mode.getCoeffDescr(sd, "nTsrcpnt");
		Coeff c_nt_srcaxis = equ.get("nTsrcaxis");
		String c_nt_srcaxis_descr = (nsd == 3) ? mode.getCoeffDescr(sd,"nTsrcaxis") : "";
		for (int i = 0; i < sources.length; i++) {
			String[] c_nta = new String[nsd];
			String[] t_ta = new String[nsd];
			for (int j = 0; j < nsd; j++) {
				String expr1 = "";
				String expr2 = "";
				for (int grp = 0; grp < equ.length(); grp++) {
					// The first subdomain group whose maxwell list names the source supplies the
					// values; if none does, expr1 and expr2 stay "".
					int idx = findMaxwellIndex(mode, sources[i], grp);
					if (idx >= 0) {
						expr1 = c_nt_srcpnt.get(grp).getPlain(idx, j);
						if (nsd == 3)
							expr2 = c_nt_srcaxis.get(grp).getPlain(idx, j);
						break;
					}
				}
				// Add coefficent of torque source origin
				((AcdcBaseVarData)vData).addGlobalVar(sources[i] + "_" + "srcpnt" + ax[j], c_nt_srcpnt_descr, expr1);
				((AcdcBaseVarData)vData).setGlobalDimension(sources[i] + "_" + "srcpnt" + ax[j], "length");
				((AcdcBaseVarData)vData).hideGlobalVar(sources[i] + "_" + "srcpnt" + ax[j]);
				if (nsd == 3) {
					// Add coefficents for torque source direction and axial torque variables
					((AcdcBaseVarData)vData).addGlobalVar(sources[i] + "_" + "srcaxis" + ax[j], c_nt_srcaxis_descr, expr2);
					((AcdcBaseVarData)vData).setGlobalDimension(sources[i] + "_" +"srcaxis" + ax[j], "dimensionsless");
					((AcdcBaseVarData)vData).hideGlobalVar(sources[i] + "_" + "srcaxis" + ax[j]);
					c_nta[j] = mode.getAssign(sources[i] + "_" + "srcaxis" + ax[j]);
					t_ta[j] = mode.getAssign(sources[i] + "_" + "torque" + name + ax[j]);
				}
			}
			if (nsd == 3) {
				// Axial torque
				String expr = "(" + FlApiUtil.scalarProd(c_nta, t_ta) + ")/" + FlApiUtil.magnitude(c_nta);
				((AcdcBaseVarData)vData).addGlobalVar(sources[i] + "_" + "torque" + name + "ax", descr + "_ax#" + sources[i], expr);
				((AcdcBaseVarData)vData).setGlobalDimension(sources[i] + "_" + "torque" + name + "ax", "moment");
			}
		}
	}

	/**
	 * Uses the default sources "u" and "d" with no separator.
	 */
	public static void addMissingStressTensors(ApplMode mode, VarData vData) {
		addMissingStressTensors(mode, vData, null);
	}
	
	public static void addMissingStressTensors(ApplMode mode, VarData vData, String[] sources) {
		String[] ax = mode.getSDim().sDimCompute();
		int sd = mode.getSDimMax();
		String suff = "_";
		// Without explicit sources, names read "unTx"; with a source list, a "_" separator gives
		// names like "a_nTx".
		if (sources == null) {
			sources = new String[] {"u", "d"};
			suff = "";
		}
		for (int i = 0; i < sources.length; i++) {
			// Existence is checked only for the first axis name and is taken to hold for all axes.
			boolean addntaxis = vData.getDescr(sd - 1, sources[i] + suff + "nT" + ax[0]) == null;
			boolean addnetaxis = vData.getDescr(sd - 1, sources[i] + suff + "nT" + "E" + ax[0]) == null;
			boolean addnmataxis = vData.getDescr(sd - 1, sources[i] + suff + "nT" + "M" + ax[0]) == null;
			// The total is added as electric plus magnetic, and the electric and magnetic
			// placeholders "0" are only added when the total was missing too.
			if (addntaxis) {
				for (int j = 0; j < ax.length; j++) {
					vData.addVar(sources[i] + suff + "nT" + ax[j], sd - 1, "Exterior_Maxwell_stress_tensor_x#" + sources[i] + "#" + ax[j], new String[] {mode.getAssign(sources[i] + suff + "nT" + "E" + ax[j]) +"+"+ mode.getAssign(sources[i] + suff + "nT" + "M" + ax[j])});
					vData.setDimension(sources[i] + suff + "nT" + ax[j], sd-1, "pressure");
					if (addnetaxis) {
						vData.addVar(sources[i] + suff + "nT" + "E" + ax[j], sd - 1, "Exterior_electric_Maxwell_stress_tensor_x#" + sources[i] + "#" + ax[j] + "#" + "E", new String[] {"0"});
						vData.setDimension(sources[i] + suff + "nT" + "E" + ax[j], sd - 1, "pressure");
					}
					if (addnmataxis) {
						vData.addVar(sources[i] + suff + "nT" + "M" + ax[j], sd - 1, "Exterior_magnetic_Maxwell_stress_tensor_x#" + sources[i] + "#" + ax[j] + "#" + "M", new String[] {"0"});
						vData.setDimension(sources[i] + suff + "nT" + "M" + ax[j], sd - 1, "pressure");						
					}
				}
			}
		}
	}

	/**
	 * The first map argument receives, per source name, the domains whose subdomain group has
	 * nonzero usage and lists that name in "maxwell". The second receives the boundaries kept by
	 * the adjacency filter.
	 */
	private static void collectSourceLists(HashMap hu, HashMap hm, ApplMode mode, Fem fem) {
		// Collect the domains of every stress tensor source and the boundaries enclosing them.
		int sd = mode.getNSDims();
		ApplEqu equ = mode.getEqu(sd);
		Coeff usage = equ.get("usage");
		int[] inds = equ.getInd();
		Coeff objsubdom = equ.get("maxwell");
		GeomAdj ga = fem.getGeomInfo().getAdj();
		for (int grp = 0; grp < equ.length(); grp++) {
			int d = usage.get(grp).getInt();
			if (d != 0) {
				CoeffValue cv = objsubdom.get(grp);
				for (int i = 0; i < cv.length(); i++) {
					String struct = cv.getPlain(i, 0);
					FlIntList b = (FlIntList)hu.get(struct);
					if (b == null) {
						b = new FlIntList();
						hu.put(struct, b);
					}
					// A name listed in several groups accumulates domains from each.
					b.add(FlArrayUtil.find(inds, grp));
				}
			}
		}
		// Keep only the boundaries that are adjacent to exactly one domain of the source
		for (Iterator iter = hu.keySet().iterator(); iter.hasNext(); ) {
			HashSet all = new HashSet();
			HashSet doubles = new HashSet();
			String key = (String)iter.next();
			int[] bnds = ((FlIntList)hu.get(key)).toArray();
			for (int i = 0; i < bnds.length; i++) {
				// A boundary met twice is shared by two domains of the same source, so it is
				// interior to the source and is dropped.
				int[] verts = ga.getAdjacent(sd, sd - 1, bnds[i]);
				for (int j = 0; j < verts.length; j++) {
					Integer I = new Integer(verts[j]);
					if (all.contains(I))
						doubles.add(I);
					all.add(I);
				}
			}
			// Kept boundaries come in HashSet iteration order, not sorted.
			FlIntList toKeep = new FlIntList();
			for (Iterator it = all.iterator(); it.hasNext(); ) {
				Integer I = (Integer)it.next();
				if (!doubles.contains(I))
					toKeep.add(I.intValue());
			}
			hm.put(key, toKeep);
		}
	}

	/**
	 * Returns the last position of name in the group's maxwell list, or -1 if absent; e.g. list
	 * {"u","d","u"} and "u" gives 2.
	 */
	private static int findMaxwellIndex(ApplMode mode, String name, int grp) {
		CoeffValue cv = mode.getEqu(mode.getSDimMax()).get("maxwell").get(grp);
		int idx = -1;
		for (int i = 0; i < cv.length(); i++)
			if (cv.getPlain(i, 0).equals(name))
					idx = i;
		return idx;
	}

	/**
	 * Returns one expression per axis for the stress on the boundary normal. With e1 = (n·u)n +
	 * nu*v2 and e2 = (n·u)/nu*n + v2, where v2 is the tangential part of v, it gives
	 * -1/2*(e1·e2)*n + (n·e2)*e1. Time-harmonic models use real(-1/4*(e1·conj(e2))*n +
	 * 1/2*(n·e2)*conj(e1)).
	 */
	private static String[] maxwellStressExpressions(ApplMode mode, String field, boolean rel, String suff) {
		String[] sdimName = mode.getSDim().sDimCompute();
		boolean jwform = ((AcdcApplMode)mode).isHarmonic();
		boolean elfield = field.equals("E");
		String[] u = new String[sdimName.length];
		String[] v = new String[sdimName.length];
		String[] n = new String[sdimName.length];
		for (int i = 0; i < sdimName.length; i++) {
			// The suffix goes after the assigned name, e.g. the D or B component plus "_up".
			u[i] = mode.getAssign((elfield ? "D" : "B")+sdimName[i])+suff;
			v[i] = mode.getAssign((elfield ? "E" : "H")+sdimName[i])+suff;
			// The normal name takes the first letter after the underscore: "_up" gives "unx" for
			// axis "x", "_down" gives "dnx", and no suffix gives "nx".
			n[i] = (suff.length() == 0 ? "" : suff.substring(1, 2))+"n"+sdimName[i];
		}
		// Callers pass rel as false only when field is "E", so the electric branch always uses
		// epsilonrbnd here.
		String factor = rel ? "1" : mode.getAssign("epsilonrbnd");
		String nu = field.equals("E") ? "(" + mode.getAssign("epsilon0") + "*" + factor + ")" : "(" + mode.getAssign("mu0") + "*" + mode.getAssign("murext") + ")";

		String nu2 = FlApiUtil.scalarProd(n, u);
		// Subtracting (n·v)n leaves the tangential part of v.
		String[] v2 = FlApiUtil.vecCompOp(v, "-", FlApiUtil.scalarVectorMul("("+FlApiUtil.scalarProd(n,v)+")", n));
		String[] e1 = FlApiUtil.vecCompOp(FlApiUtil.scalarVectorMul(nu2, n), "+", FlApiUtil.scalarVectorMul(nu, v2));
		String[] e2 = FlApiUtil.vecCompOp(FlApiUtil.scalarVectorMul(nu2 + "/" +nu, n), "+", v2);
		// Harmonic fields conjugate e2, so the product gives a time-averaged form.
		String ns = FlApiUtil.scalarProd(e1, jwform ? FlApiUtil.vecCompFunc("conj", e2) : e2);
		String nes = FlApiUtil.scalarProd(n, e2);

		// The operator "+1/2*" joins each pair of components as a+1/2*b in the harmonic case, and
		// as plain a+b otherwise.
		return FlApiUtil.vecCompFunc(jwform ? "real" : "", FlApiUtil.vecCompOp(FlApiUtil.scalarVectorMul((jwform ? "-1/4*" : "-1/2*") + "(" + ns +")", n), "+" + (jwform ? "1/2*" : ""), FlApiUtil.scalarVectorMul(nes, jwform ? FlApiUtil.vecCompFunc("conj", e1) : e1)));
	}

}
