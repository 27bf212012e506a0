/*
 * Maps each node key to the list of names recorded for it; a null name registers the node without
 * adding any name.
 */
package com.mivalio.em.io;

import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;

public class Nodes extends FlHashMap {

    public void addEntry(Object node, String mod) {
        FlStringList ne = (FlStringList) get(node);
        if (ne == null) {
            put(node, mod == null ? null : new FlStringList(new String[]{mod}));
        } else {
            if (mod != null)
                ne.add(mod);
        }
    }
}
