package com.mivalio.gui;

import com.mivalio.util.Prop;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The domains a meshing operation works on, per level ("subdomain", "boundary", "edge",
 * "point"; domain numbers 1-based). With none selected, the whole geometry is meshed anew.
 */
public class MeshDomainParameters implements Serializable {
    private final LinkedHashMap<String, int[]> selection = new LinkedHashMap<String, int[]>();

    public MeshDomainParameters() {
    }

    /** Selects the domains of a level ("subdomain", "boundary", "edge", "point"). */
    public void select(String level, int[] domains) {
        selection.put(level, domains.clone());
    }

    /** The levels with selected domains: the properties that toPropertyValues() gives. */
    public String[] getLevels() {
        return selection.keySet().toArray(new String[selection.size()]);
    }

    /** Puts the selected domains into the mesher's properties. */
    public void addToProp(Prop p) {
        for (Map.Entry<String, int[]> e : selection.entrySet())
            p.initVectorInt(e.getKey(), e.getValue());
    }

    /** True when no domain is selected: the whole geometry is meshed, from an empty mesh. */
    public boolean isEmpty() {
        return selection.isEmpty();
    }

    /** The selection as property/value pairs for a script: 'subdomain', [1 2], ... */
    public String[] toPropertyValues() {
        String[] pv = new String[2 * selection.size()];
        int k = 0;
        for (Map.Entry<String, int[]> e : selection.entrySet()) {
            pv[k++] = "'" + e.getKey() + "'";
            StringBuffer sb = new StringBuffer("[");
            int[] d = e.getValue();
            for (int j = 0; j < d.length; j++)
                sb.append(j > 0 ? " " : "").append(d[j]);
            pv[k++] = sb.append(']').toString();
        }
        return pv;
    }
}
