/*
 * Tracks named floating-potential ports and turns them into coupling variables, constraints and
 * weak terms for a finite-element model. classifyPorts scans one boundary-level equation for
 * entries whose port type matches, collects the used elements under each port name, and merges
 * them into the seven state slots and the pairLists and fixedValues maps. Later calls read that
 * state by name. addBoundaryTerms defines boundary integrals and sums and sets the constraint V =
 * Vpnt. addPotentialSigned and addShapeLags add a point-level unknown Vconstr per name and its
 * weak term at the first active point. classifyPorts must run before these, since they look up
 * names in pairLists.
 */
package com.mivalio.em;

import com.mivalio.api.QuasiStatics;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.SumElemCpl;
import com.mivalio.api.server.VarData;
import com.mivalio.sme.PiezoUtil;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;

import java.util.HashMap;
import java.util.Iterator;

public class FloatingPotential {
    /**
     * Seven slots filled through mergeState. 0 maps a name to its used element indices. 1 maps an
     * Integer entry index to "" for port entries with no used element. 2 is the name list. 3 maps
     * a name to port parameter strings. 4 maps a name to a Boolean that is true when the
     * constraint type is non-ideal. 5 maps a name to vertex element indices. 6 maps a name to its
     * merge flag.
     */
    protected Object[] maps;
    protected ApplMode mode;
    protected Fem fem;
    /**
     * Collects every mType passed to classifyPorts that got past the type-coefficient check.
     */
    protected FlUniqueStrList types;
    /**
     * Maps a port name to two FlIntLists. Index 0 holds element indices from non-merge
     * classification and index 1 holds pair indices from merge classification. The map is never
     * cleared, so repeated classifyPorts calls keep appending.
     */
    protected FlHashMap pairLists;
    /**
     * Maps a port name to a fixed potential string, "0" for term or fp ports whose I0 is nan. Such
     * names get a constant constraint instead of a Vpnt variable and are skipped in the shape,
     * point and weak terms.
     */
    protected FlHashMap fixedValues;
    /**
     * Integration coupling source of boundary dimension. It is rebuilt by setupSources, and the
     * define methods add coefficients to it.
     */
    protected ScalarElemCpl intBnd;
    /**
     * This initial value is replaced by setupSources during construction.
     */
    protected SumElemCpl sumBnd = new SumElemCpl();

    public FloatingPotential(Fem fem, ApplMode mode) {
        maps = new Object[7];
        for(int i=0; i<maps.length; i++) {
            // Slot 2 is the only list; the other six are HashMaps, and mergeEntry and getMap cast
            // them by index.
            if(i==2) {
                maps[i] = new FlUniqueStrList();
            } else {
                maps[i] = new HashMap();
            }
        }
        this.fem = fem;
        this.mode = mode;
        types = new FlUniqueStrList();
        pairLists = new FlHashMap();
        fixedValues = new FlHashMap();
        // The boundary-level equation (space dimensions minus one) gives the index the coupling
        // sources start from.
        ApplEqu equ = mode.getEqu(mode.getNSDims()-1);
        setupSources(equ);
    }

    /**
     * Replaces both coupling sources with fresh ones whose boundary equation takes equ's index and
     * whose global maps are empty. Any coefficients defined on the previous sources are dropped.
     */
    protected void setupSources(ApplEqu equ) {
        intBnd = new ScalarElemCpl();
        sumBnd = new SumElemCpl();
        int nsd = mode.getNSDims();
        Equ coeffEqu = new CplEqu(nsd-1);
        coeffEqu.setInd(equ.getInd());
        intBnd.addSource((Equ)coeffEqu.clone(), nsd);
        intBnd.setGlobal(new HashMap());
        sumBnd.addSource(coeffEqu, nsd);
        sumBnd.setGlobal(new HashMap());
    }

    /**
     * Merges each entry of the given state array into the stored maps.
     * @param subState State entries, one per map number
     */
    public void mergeState(Object[] subState) {
        // Entry i goes to slot i, so callers must order the array as classifyPorts does.
        if (subState==null) return;
        for(int i=0; i<subState.length; i++) {
            mergeEntry(i, subState[i]);
        }
    }

    /**
     * Merge subState into map #i. 
     * @param i An int in the range 0 to 6, refering to map number.
     * @param subState HashMap to merge (or FlStringList for entry 2).
     */
    public void mergeEntry(int i, Object subState) {
        // For the name list, incoming names are added to the stored list and nothing is replaced.
        if (i==2) { // Name list
            FlStringList state = (FlStringList)subState;
            ((FlUniqueStrList)maps[i]).addAll(state.toArray());
            return;
        }
        // Common code for maps 0,1,3,4,5,6:
        HashMap state = (HashMap)subState;
        Object oKey, oValue;
        for(Iterator it = state.keySet().iterator(); it.hasNext(); ) {
            oKey = it.next();
            oValue = state.get(oKey);
            // Element lists are concatenated into the stored list in place. For example, stored
            // {3,4} plus incoming {7} becomes {3,4,7}.
            if ( (i==0 || i==5) && ((HashMap)maps[i]).containsKey(oKey)) {
                // Concatenate lists:
                FlIntList list = (FlIntList)((HashMap)maps[i]).get(oKey);
                list.addAll(((FlIntList)oValue).toArray());
                oValue = list;
            } else if ( (i==4) && ((HashMap)maps[i]).containsKey(oKey)) {
                // Call a flag true if it was true in either place:
                boolean val = ((Boolean)((HashMap)maps[i]).get(oKey)).booleanValue()|
                                ((Boolean)oValue).booleanValue();
                // OR of the two flags: stored false and incoming true gives true.
                oValue = new Boolean(val);
            } else if ( (i==6) && ((HashMap)maps[i]).containsKey(oKey)) {
                // Null suppresses the put below, so the first merge flag recorded for a name
                // stays.
                oValue = null; // Keep the existing entry
            }
            // For slots 1 and 3, and for keys not yet stored, the incoming value is put under the
            // key.
            if(oValue != null) {
                ((HashMap)maps[i]).put(oKey, oValue);
            }
        }
    }

    public HashMap getMap(int nr) {
        // Slot 2 is a list, so asking for it returns null rather than a HashMap.
        return nr==2 ? null : (HashMap)maps[nr];
    }

    /**
     * Builds flags in getNames order, reading slot 4. A name with no entry counts as false.
     */
    public boolean[] getFlags() {
        HashMap map = (HashMap)maps[4];
        String[] names = getNames();
        // The flags follow the order of the name list returned by getNames.
        boolean[] flags = new boolean[names.length];
        for(int i=0; i<names.length; i++) {
            Boolean flag = (Boolean)map.get(names[i]);
            flags[i] = flag != null && flag.booleanValue();
        }
        return flags;
    }

    public String[] getNames() {
        return ((FlUniqueStrList)maps[2]).toArray();
    }

    /**
     * Only the name list changes; pairLists and the other slots get no entry for the name.
     */
    public String[] addName(String name) {
        ((FlUniqueStrList)maps[2]).insert(name);
        return getNames();
    }

    public boolean hasName(String name) {
        return ((FlUniqueStrList)maps[2]).contains(name);
    }

    /**
     * Returns "energy" when the modespec entry n is "circular", otherwise the sparammethod entry
     * n. Returns "" if either coefficient is missing from equ.
     */
    public static String sParamMethod(ApplEqu equ, int n) {
        Coeff spc = equ.get("modespec");
        Coeff spm = equ.get("sparammethod");
        if(spc != null && spm != null) {
            CoeffValue cv = spc.get(n);
            if(cv.getPlain(0,0).equals("circular")) {
                return "energy";
            } else {
                return spm.get(n).getPlain(0,0);
            }
        }
        return "";
    }

    /**
     * Classifies the entries of equ whose port type equals mType. Each port name is collected with
     * its used elements, pairs, vertices, parameters and fixed values, and the result is merged
     * into the stored state. With merge set, elements come from the merge computation over equ's
     * pairs instead of from the boundary equation index.
     */
    public void classifyPorts(ApplEqu equ, boolean merge, String tag,
            String mType) throws FlException {
        // Its index maps each boundary element to an entry; the non-merge branch searches it for
        // entry i.
        ApplEqu dimEqu = mode.getEqu(mode.getSDimMax()-1); // sdim-1 
        
        boolean[] allUses = mode.getEqu(mode.getSDimMax()).getUsage();
        boolean[][] allUsesForAll = new boolean[1][];
        allUsesForAll[0] = allUses;
        boolean[] ptrUses = new boolean[1];
        ptrUses[0] = mode.getBorder();
        // Marks which boundary elements are used, derived from the top-dimension usage and the
        // border flag.
        boolean[] uses = DomainClassifier.domainUsage(fem, allUsesForAll, ptrUses, 
                                            mode.getSDimMax()-1, mode.getSDimMax())[0];
        // isElectricalOn returns false here, so this restriction applies only where that method is
        // overridden, and only without merge.
        if ( isElectricalOn() && !merge ) {
            boolean[] eluses = PiezoUtil.domainUsage(mode, fem, mode.getSDimMax()-1,
                                                     mode.getSDimMax(),
                                                     "electricalon");
            for (int k=0; k<uses.length; k++)
                uses[k] &= eluses[k];
        }
            
        int[] dimEquInd = dimEqu.getInd();
        int[] mEqInd = equ.getInd();
        Coeff cNames = equ.get(tag);
        Coeff ptypem = equ.get("type");
        Coeff ptype = equ.get("magtype");
        if (ptypem == null) ptypem = equ.get("eltype");
        if (ptypem == null) ptypem = equ.get("electrictype");
        // With none of the three type coefficients present, the method returns before changing any
        // state, including types.
        if (ptypem == null) return;
        Coeff cInPort = equ.get("inport");
        Coeff cInC = equ.get("I0");
        Coeff cPC = equ.get("Pport");
        Coeff cPH = equ.get("Pphase");
        Coeff ccV0 = equ.get("V0");
        // starting element index lists:
        FlIntList[] mergeStartEls = new FlIntList[equ.length()], 
                mergeVertStartEls = new FlIntList[equ.length()];
        // Builds per-entry start element lists from the merge computation. Entries in keep[k]
        // equal to 1 become start elements, and those equal to 2 become vertex elements.
        if(merge) {
            Pair[] pair = equ.getPairs();
            boolean[] used = new boolean[pair.length];
            boolean[] pairUses;
            if(isElectricalOn()) {
                pairUses = PiezoUtil.pairUsageByCoeff(mode, fem, pair, 
                                                "electricalon");
            } else {
                pairUses = equ.getPairUsage();
            }
            Object[] eMap = mode.prepareMergeCompute(fem, pair, 
                    mode.getSDimMax()-1, dimEquInd.length, pairUses);
            int[][] keep = (int[][])eMap[0];
            boolean[] isKept = (boolean[])eMap[1];
            // k starts at 1 and advances only on kept pairs, so keep rows line up with kept pairs
            // in order. For example, with isKept {false,true,true}, pair 1 reads keep[1] and pair
            // 2 reads keep[2].
            for (int i = 0, k = 1; i < pair.length; i++) {
                if(mergeStartEls[mEqInd[i]] == null) mergeStartEls[mEqInd[i]] = new FlIntList();
                if(mergeVertStartEls[mEqInd[i]] == null) mergeVertStartEls[mEqInd[i]] = new FlIntList();
                if (isKept[i]) {
                    int[] first = FlArrayUtil.find(keep[k], 1);
                    int[] second = FlArrayUtil.find(keep[k++], 2);
                    mergeStartEls[mEqInd[i]].addAll(first);
                    mergeVertStartEls[mEqInd[i]].addAll(second);
                }
            }
        }
        HashMap rv = new HashMap();
        FlUniqueStrList usedNames = new FlUniqueStrList();
        HashMap hashMap = new HashMap();
        HashMap mergeFlags = new HashMap();
        HashMap subDomainLists = new HashMap();
        HashMap vertList = new HashMap();
        HashMap constParam = new HashMap();
        for(int i=0; i<equ.length(); i++) {
            // Ports on magnetic Neumann boundaries are skipped
            boolean ptypeIsNeumann = ptype != null
                    && ((QuasiStatics)mode).isMagneticNeumann(ptype.get(i).get());
            
            // Is this boundary a port? Then process it:
            boolean fAmPort = ptypem.get(i).getPlain(0,0).equals(mType) && !ptypeIsNeumann ||
                                (ptype!=null && ptype.get(i).getPlain(0,0).equals(mType));
            if (fAmPort)
            {
                // Without a name coefficient the entry index is the port name, so entry 3 is named
                // "3".
                String num = (cNames != null ? cNames.get(i).getPlain(0,0) : 
                    Integer.toString(i));
                // isIdentifier prefixes "x", so a name like "3" is tested as "x3".
                if(!isIdentifier(num)) {
                    throw new FlException("The_index_x_is_not_a_valid_identifier#"+num);
                }
                int[] eq = new int[0], vertEq = new int[0];
                if(merge) {
                    eq = mergeStartEls[i].toArray();
                    vertEq = mergeVertStartEls[i].toArray();
                } else {
                    eq = FlArrayUtil.find(dimEquInd, i);
                }
                // The port counts only if at least one of its elements is in the used set.
                boolean isS = false;
                for(int j=0; j<eq.length; j++) {
                    if(uses[eq[j]]) isS = true;
                }
                if (isS) {
                    usedNames.add(num);
                    mergeFlags.put(num, new Boolean(merge));
                    // The pair list for a name is created once and reused across calls and entries
                    // sharing the name.
                    FlIntList[] list = (FlIntList[])pairLists.get(num);
                    if(list == null) {
                        list = new FlIntList[] {new FlIntList(), new FlIntList()};
                        pairLists.put(num, list); 
                    }
                    if(merge) {
                        // With merge, the pair indices whose entry is i are recorded instead of
                        // elements.
                        list[1].addAll(FlArrayUtil.find(mEqInd, i));
                    }
                    FlIntList ilist = (FlIntList)subDomainLists.get(num);
                    if(ilist == null) {
                        ilist = new FlIntList();
                        subDomainLists.put(num, ilist);
                    }
                    FlIntList vilist = (FlIntList)vertList.get(num);
                    if(vilist == null) {
                        vilist = new FlIntList();
                        vertList.put(num, vilist);
                    }
                    for(int j=0; j<eq.length; j++) {
                        if(uses[eq[j]]) {
                            ilist.add(eq[j]);
                            if (!merge)
                                list[0].add(eq[j]);
                        }
                    }
                    for(int j=0; j<vertEq.length; j++) {
                        if(uses[vertEq[j]]) vilist.add(vertEq[j]);
                    }
                    // The constraint type is a mode property, so every name in one call gets the
                    // same value.
                    boolean cType = mode.getProp("constrtype").equals("non-ideal");
                    constParam.put(num, new Boolean(cType));
                    // The parameters stored under a name depend on mType. A port entry with inport
                    // set gives Pport, Pphase and the S-parameter method. An lport gives V0 and
                    // Pphase, and any other inport case gives {""}. Sector types store their own
                    // type. A later entry with the same name overwrites earlier parameters.
                    if(cInPort != null && cInPort.get(i).getInt() == 1) {
                        if(mType.equals("port") && cPC != null) {
                            hashMap.put(num, new String[] {cPC.get(i).getPlain(0,0), 
                                    cPH.get(i).getPlain(0,0), sParamMethod(equ, i)});
                        } else if(mType.equals("lport") && ccV0 != null) {
                            hashMap.put(num, new String[] {ccV0.get(i).getPlain(0,0), 
                                    cPH.get(i).getPlain(0,0)});
                        } else {
                            hashMap.put(num, new String[] {""});
                        }
                    } else if(mType.equals("sector") || mType.equals("antisector")) {
                        hashMap.put(num, new String[] {mType});
                    } else if((mType.equals("term") || mType.equals("fp")) && cInC!=null &&
                              cInC.get(i).getPlain(0,0).equalsIgnoreCase("nan")) {
                        // A term or fp port whose I0 is nan gets its potential fixed at "0".
                        fixedValues.put(num, "0");
                    }
                } else {
                    // Port entries with no used element are recorded by index in slot 1.
                    rv.put(new Integer(i), "");
                }
            }
        }
        types.add(mType);
        // The array order matches the slot layout of maps.
        mergeState(new Object[] 
                {subDomainLists, rv, usedNames, hashMap, constParam, vertList, mergeFlags});
    }

    /**
     * Appends one shlag Lagrange shape per non-fixed name to each shape list of the active point's
     * equation entry. With prefix "Vconstr", name "1", shape order 2, geometry number 0 and assign
     * suffix "_a", it appends shlag(2,'Vconstr1_g1_a').
     */
    public void addShapeLags(Equ equation, String prefix) {
        String[] names = getNames();
        if(names.length>0) {
            int[] eq = equation.getInd();
            // The point index from findActivePntInd is mapped through the equation index to get
            // the coefficient entry.
            int index = eq[findActivePntInd(fem, mode, isElectricalOn())];
            Coeff shapec = equation.get("shape");
            CoeffValue shape = shapec.get(index);
            String[][] out = new String[shape.length()][];
            int[] shapeOrder = FlApiUtil.getShapeOrder(mode);
            for(int i=0; i<out.length; i++) {
                int sl = shape.length(i);
                FlStringList bnd = new FlStringList();
                for(int j=0; j<sl; j++) {
                    bnd.add(shape.getPlain(i, j));
                }
                for(int j=0; j<names.length; j++) {
                    if(!fixedValues.containsKey(names[j])) {
                        bnd.add("shlag("+shapeOrder[i]+",'"+geomSuffix(prefix+names[j])+"')");
                    }
                }
                out[i] = bnd.toArray();
            }
            shapec.set(index, new CoeffValue(out));
        }
    }

    /**
     * Defines one coupling coefficient per name on either the sum or the integration source. At
     * active entries its expression is onBnd; at other entries the expression is empty. It also
     * marks the coefficient as global in the source's store.
     */
    public void defineCoefficients(ApplEqu equ, String onBnd, String suffixedName, 
                                    String frame, boolean sum) {
        String[] names = getNames();
        Equ coeffEqu = sum ? sumBnd.getEqu(mode.getNSDims()-1) : 
                               intBnd.getEqu(mode.getNSDims()-1);
        HashMap store = sum ? sumBnd.getGlobal() : intBnd.getGlobal();
        for(int i=0; i<names.length; i++) {
            Coeff coeff = 
                new Coeff(suffixedName+"coeff"+names[i]+"_"+mode.getAbbrev(),
                    sum ? new FullCoeffSpec(2, 1, "") : new FullCoeffSpec(4, 1, ""));
            // Integration values carry variable name, expression, integration order "4" and frame;
            // sum values carry only name and expression.
            CoeffValue off = new CoeffValue(sum ? 
                new String[] {geomSuffix(suffixedName+names[i]), "" } :
                new String[] {geomSuffix(suffixedName+names[i]), "", "", frame});
            CoeffValue on = new CoeffValue(sum ? 
                new String[] {geomSuffix(suffixedName+names[i]), onBnd } :
                new String[] {geomSuffix(suffixedName+names[i]), onBnd, "4", frame});
            for(int j=0; j<equ.length(); j++) {
                if(isActiveAt(names[i], equ, j)) {
                    coeff.set(j, on);
                } else {
                    coeff.set(j, off);
                }
            }
            // The coupling equation takes equ's index, so coefficient entries line up with equ's
            // entries.
            coeffEqu.setInd(equ.getInd());
            coeffEqu.set(suffixedName+"coeff"+names[i]+"_"+mode.getAbbrev(), coeff);
            store.put(suffixedName+"coeff"+names[i]+"_"+mode.getAbbrev(), new Boolean(true));
        }
    }

    /**
     * Builds a point coupling that defines name+port (for example Vpnt1) as the value of
     * suffixedName+port (Vconstr1) at point i only. Fixed-value names are skipped.
     */
    public Elem buildPointElem(String name, String suffixedName, String frame, int i) {
        String[] names = getNames();
        ScalarElemCpl ret = new ScalarElemCpl();
        Equ coeffEqu = new CplEqu(0);
        HashMap store = new HashMap();
        for(int j=0; j<names.length; j++) {
            if(!fixedValues.containsKey(names[j])) {
                Coeff coeff = 
                    new Coeff(name+"coeff"+names[j]+"_"+mode.getAbbrev(),
                                                    new FullCoeffSpec(4, 1, "")); 
                coeff.set(0, new CoeffValue(new String[] {
                               geomSuffix(name+names[j]), "" , "", frame }));
                coeff.set(1, new CoeffValue(new String[] {
                               geomSuffix(name+names[j]), 
                               geomSuffix(suffixedName+names[j]), "1", frame }));
                // The point index gets value 1 at point i and 0 at all other points, so
                // coefficient entry 1 applies at that point and entry 0 elsewhere.
                int[] cEqInd = new int[mode.getEqu(0).getInd().length];
                cEqInd[i] = 1;
                coeffEqu.setInd(cEqInd);
                coeffEqu.set(name+"coeff"+names[j]+"_"+mode.getAbbrev(), coeff);
                store.put(name+"coeff"+names[j]+"_"+mode.getAbbrev(), new Boolean(true));
            }
        }
        ret.addSource(coeffEqu, mode.getNSDims());
        ret.setGlobal(store);
        return(ret);
    }

    /**
     * Returns the distinct values of the mType coefficient for entries whose tag coefficient
     * equals val. When mType is null it returns the entry indices as strings. Only entries with at
     * least one used boundary element that are not magnetic Neumann are included.
     */
    public static String[] floatingIndex(Fem fem, ApplMode mode, ApplEqu equ,
                                  String val, String mType, String tag) {
        Coeff ptypem = equ.get("magtype");
        FlStringList dialogList = new FlStringList();
        boolean[] uses = mode.getEqu(mode.getNSDims()).getUsage();
        boolean[][] allUses = new boolean[1][];
        allUses[0] = uses;
        boolean[] ptrUses = new boolean[1];
        ptrUses[0] = mode.getBorder();
        boolean[] sConstrType =
            DomainClassifier.domainUsage(fem, allUses, ptrUses,
                                         mode.getNSDims()-1, mode.getNSDims())[0];
        boolean isS = false;
        for(int i=0; i<equ.length(); i++) {
            // Ports on magnetic Neumann boundaries are skipped
            boolean ptypemIsNeumann = ptypem != null
                    && ((QuasiStatics)mode).isMagneticNeumann(ptypem.get(i).get());
            
            if (equ.get(tag).get(i).getPlain(0,0).equals(val) && !ptypemIsNeumann) {
                isS = false;
                int[] eq = FlArrayUtil.find(equ.getInd(), i);
                for(int j=0; j<eq.length; j++) {
                    // Stops at the first used element; isS then stays true for this entry.
                    isS = sConstrType[eq[j]];
                    if(isS) break;
                }
                if(isS) {
                    if(mType != null) {
                        if(!dialogList.contains(equ.get(mType).get(i).getPlain(0,0)))
                            dialogList.add(equ.get(mType).get(i).getPlain(0,0));
                    } else {
                        if(!dialogList.contains(String.valueOf(i)))
                            dialogList.add(String.valueOf(i));
                    }
                }
            }
        }
        return dialogList.toArray();
    }

    public void addPotential(FemEqu equation, String name) {
        addPotentialSigned(equation, name, true);
    }

    /**
     * Adds, at the first active point, the weak term for each non-fixed name, with the given sign.
     * The terms use the point unknowns defined by the Vpnt coupling.
     */
    public void addPotentialSigned(FemEqu equation, String name, boolean positive) {
        String sign = positive ? "+" : "-";
        int index = FloatingPotential.findActivePntInd(fem, mode, isElectricalOn());
        int[] eq = equation.getInd();
        int[] newEq = new int[eq.length];
        int cIndex = 0;
        if(eq.length>0) {
            // Activate a new equation element at the point with global equation
            newEq[index] = 1;
            int[][] newE = ApplEqu.mergeInds(new int[][] {eq, newEq});
            equation.setInd(newE[0]);
            equation.reorder(newE[1]);
            // cIndex is the position of value 1 in the third array that mergeInds returns; it
            // stays 0 when the equation had no index.
            cIndex = FlArrayUtil.indexOf(newE[2], 1);
        }
    
        Coeff weak = equation.get("weak");
        // An empty weak coefficient is first filled with defaults so entry cIndex exists.
        if(weak.length() == 0) {
            for(int i=0; i<equation.length(); i++) {
                weak.set(i, weak.getDefault());
            }
        }
        CoeffValue rc = weak.get(cIndex);
        String exp = rc.get();
        String fact = mode.getSDim().isAxisymmetric() ? "2*pi" : "1";
        String frame = fem.getReferenceTag();
        String[] names = getNames();
        if(names.length>0) {
            equation.addElement("Vpnt", buildPointElem("Vpnt", "Vconstr", frame, index));
            boolean[] flags = getFlags();
            for(int i=0; i<names.length; i++) {
                if(!fixedValues.containsKey(names[i])) {
                    // The boundary integral of the ty expression divided by the boundary measure,
                    // that is, its mean over the port.
                    String integral =
                        geomSuffix(name+"0bnd"+names[i])+
                        "/"+geomSuffix("IntOne"+names[i]);
                    String sub =
                        name+"_int"+names[i];
                    // A non-ideal name subtracts the integral named by sub from the mean;
                    // otherwise the mean is divided by 2*pi for axisymmetric models or by 1.
                    if(flags[i]) {
                        exp += sign+geomSuffix("Vconstr"+names[i])+"_test*("+
                                integral+"-"+geomSuffix(sub)+")";
                    } else {
                        exp += sign+geomSuffix("Vconstr"+names[i])+"_test*"+
                                integral+"/("+fact+")";
                    }
                }
            }
            rc.set(0, exp);
        }
    }

    /**
     * Rebuilds the coupling sources on bound and defines four per-name boundary quantities: the e0
     * integral, the reaction sum, the ty integral and the boundary measure IntOne. It then sets
     * constr on each active entry so that V equals the port potential.
     */
    public void addBoundaryTerms(FemEqu equation, ApplEqu bound,
                    String prefix, String integralName, String e0, String ty) {
        String fact = mode.getSDim().isAxisymmetric() ? "2*pi" : "1";
        String dVol = fact+"*"+mode.getAssign("dVolbnd");  
        String frame = mode.getProp("frame").get();      
        String reacf = mode.getAssign("reacf"+mode.defaultDim(1)[0]);
        Coeff g = equation.get("g");
        Coeff constr = equation.get("constr");
        Coeff cnrf = equation.get("constrf");
        boolean override = false;
        if(constr.length() == 0) override = true;
        boolean cargs = false;
        if(cnrf.length() > 0) cargs = true;
        boolean oi = false;
        if(g.length() == 0) oi = true; 
        String[] names = getNames();

        // Resetting here drops coefficients that earlier define calls put on intBnd or sumBnd.
        setupSources(bound);

        if(names.length>0) {
            defineCoefficients(bound, mode.getAssign(e0)+"*"+dVol, 
                prefix+"_int", frame, false);
            defineCoefficients(bound, reacf+"*"+fact, 
                prefix+"_sum", frame, true);
            defineCoefficients(bound, mode.getAssign(ty), 
                prefix+"0bnd", frame, false);
            defineCoefficients(bound, "1", "IntOne", frame, false);
            equation.addElement("intBndFp"+mode.getAssignSuffix(), intBnd);
            equation.addElement("sumBndFp"+mode.getAssignSuffix(), sumBnd);
        }

        // Empty g and constr coefficients are filled with defaults entry by entry before
        // constraint 0 is edited.
        for(int i=0; i<bound.length(); i++) {
            if (oi) {
                g.set(i, g.getDefault());
            }
            if (override) {
                constr.set(i, constr.getDefault());
            }
            CoeffValue temp = constr.get(i);
            for(int j=0; j<names.length; j++) {
                // If several names are active on one entry, the last name in list order sets the
                // constraint.
                if(isActiveAt(names[j], bound, i)) {
                    if(fixedValues.containsKey(names[j])) {
                        temp.set(0, (String)fixedValues.get(names[j])+"-"+mode.getAssign("V"));
                    } else {
                        temp.set(0, geomSuffix("Vpnt"+names[j])+"-"+mode.getAssign("V"));
                    }
                    // When constrf had values, it is emptied at every constrained entry.
                    if(cargs) {
                        cnrf.set(i, new CoeffValue(new String[] {}));
                    } 
                }
            }
        }
    }

    public static int findActivePntInd(Fem fem, ApplMode mode) {
        return findActivePntInd(fem, mode, false);
    }

    /**
     * Returns the first used point (dimension 0), optionally restricted to points where
     * electricalon is set. Returns 0 when no point qualifies.
     */
    public static int findActivePntInd(Fem fem, ApplMode mode, boolean withElOn) {
        boolean[] uses = mode.getEqu(mode.getSDimMax()).getUsage();
        boolean[][] allUses = new boolean[1][];
        allUses[0] = uses;
        boolean[] ptrUses = new boolean[1];
        ptrUses[0] = true;
        boolean[] flags = DomainClassifier.domainUsage(fem, allUses, ptrUses, 0, mode.getSDimMax())[0];
        int[] iusage = FlArrayUtil.boolean2Int(flags);
        if (withElOn) {
            boolean[] elflags = PiezoUtil.domainUsage(mode, fem, 0, mode.getSDimMax(), 
                                    "electricalon");
            for (int k=0; k<elflags.length; k++)
                iusage[k] = iusage[k]==1 && elflags[k] ? 1 : 0;
        }
        int[] nKept = FlArrayUtil.find(iusage);
        int cIndex = (nKept.length>0)?nKept[0]:0;    
        return(cIndex);
    }
    
    public void setVarData(VarData varData) throws FlException {
    }

    /**
     * Uses the same usage array for every name in pFName.
     */
    public void defineCoeffs(ApplMode mode, ApplEqu aEquation, String[] bnd, 
            String[] pFName, boolean[] usage, String sFrame) {
        boolean[][] pusage = new boolean[pFName.length][];
        for(int i=0; i<pusage.length; i++) pusage[i] = usage;
        defineCoeffsPerEqu(mode, aEquation, bnd, pFName, pusage, sFrame);
    }

    /**
     * Defines one integration coefficient per pFName on intBnd with expression bnd[i] where
     * usage[i][j] is true, and an empty expression elsewhere. Each usage[i] must cover every entry
     * of aEquation.
     */
    public void defineCoeffsPerEqu(ApplMode mode, ApplEqu aEquation, 
                         String[] bnd, String[] pFName, boolean[][] usage, String sFrame) {
        Equ coeffEqu = intBnd.getEqu(mode.getNSDims()-1);
        HashMap store = intBnd.getGlobal();

        for(int i=0; i<pFName.length; i++) {
            Coeff coeff = 
                new Coeff(pFName[i]+"coeff"+"_"+mode.getAbbrev(), new FullCoeffSpec(4, 1, ""));
            for(int j=0; j<aEquation.length(); j++) {
                if(usage[i][j]) {
                    coeff.set(j, new CoeffValue(new String[] {geomSuffix(pFName[i]),
                                                             bnd[i], "4", sFrame }));
                } else {
                    coeff.set(j, new CoeffValue(new String[] {geomSuffix(pFName[i]),
                                                  "", "", sFrame }));
                }
            }
            coeffEqu.setInd(aEquation.getInd());
            coeffEqu.set(pFName[i]+"coeff"+"_"+mode.getAbbrev(), coeff);
            store.put(pFName[i]+"coeff"+"_"+mode.getAbbrev(), new Boolean(true));
        }
    }

    /**
     * Same fallback order as in classifyPorts: type, then eltype, then electrictype. Returns null
     * if none exist.
     */
    public Coeff getTypeCoeff(ApplEqu equ) {
        Coeff type = equ.get("type");
        if (type==null) type = equ.get("eltype");  
        if (type==null) type = equ.get("electrictype");
        return type;
    }

    public static boolean isIdentifier(String ident) {
        return  FlStringUtil.isVariableName("x"+ident); 
    }

    /**
     * Appends the 1-based geometry number and the assign suffix. With geometry number 0 and suffix
     * "_a", base "Vpnt1" becomes "Vpnt1_g1_a".
     */
    public String geomSuffix(String base) {
        return base+"_g"+(fem.getGeomNumber()+1)+mode.getAssignSuffix();
    }

    /**
     * True if any stored name is active at entry i.
     */
    public boolean isActive(ApplEqu equ, int i) {
        String[] names = getNames();
        for(int j=0; j<names.length; j++) {
            if(isActiveAt(names[j], equ, i)) {
                return true;
            }
        }
        return false;
    }

    public boolean isActiveAt(String name, ApplEqu equ, int i) {
        int[] eq = FlArrayUtil.find(equ.getInd(), i);
        // Pair-handling equations are checked against the pair list and others against the element
        // list. This matches the index that find searches above.
        int ind = equ.handlingPairs()?1:0;
        FlIntList[] list = (FlIntList[])pairLists.get(name);
        int[] slist = list[ind].toArray();
        if(FlArrayUtil.intersect(slist, eq).length > 0) return true;
        return false;
    }

    /**
     * Joins the port numbers with commas into a single Port_number parameter.
     */
    public void raisePortError(String name, String[] param, int[] boundaries) throws FlException {
        raiseError(name, 
                new String[] { "Port_number" },
                new String[] { CommandUtil.delimitedString(param, ",")},
                boundaries);
    }

    public void raiseError(String name, String[] param, String[] value,
                             int[] boundaries) throws FlException {
        // Returns without throwing when isTApplModes is true.
        if(mode.isTApplModes())
            return;
        FlException ex = new FlException(name);
        for(int i=0; i<param.length; i++) {
            ex.addParameterPair(param[i],value[i]);
        }
        if(boundaries.length > 0) {
            // The boundary indices are converted to 1-based in the caller's array itself. For
            // example, {0,4} becomes "1,5".
            for(int i = 0; i < boundaries.length; i++)
                boundaries[i]++;
            String sBnd = CommandUtil.delimitedString(boundaries, ",");
            ex.addParameterPair("Boundaries",sBnd);
        }
        throw ex;
    }
    /*
     * When true, domains are restricted to those where "electricalon" is set.
     */
    public boolean isElectricalOn() { return false; }
    
}
