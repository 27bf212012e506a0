package com.mivalio.gui;

import com.mivalio.controls.FlMenu;
import com.mivalio.gui.actions.FlAction;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The menus of the main window, one menu bar per space dimension (1 to 3), each with the menus
 * File, Edit, Draw, Physics, Mesh, Solve and Postprocessing. A part adds an item with one line:
 * <pre>
 *   MenuManager.add("Draw", new FlAction("rect", "Rectangle", new String[] {"Width=1", "Height=1"},
 *                   args -> new GeomCreateCmd(...)));
 * </pre>
 * (all space dimensions) or add(menu, action, nsdims) for one.
 */
public class MenuManager {
    static final String[] MENUS = {"File", "Edit", "Draw", "Physics", "Mesh", "Solve", "Postprocessing"};

    private static final JMenuBar[] bars = new JMenuBar[3];
    private static final Map<String, FlMenu>[] menus = newMenus();

    private MenuManager() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, FlMenu>[] newMenus() {
        Map<String, FlMenu>[] m = new Map[3];
        for (int d = 0; d < 3; d++) {
            m[d] = new LinkedHashMap<String, FlMenu>();
            bars[d] = new JMenuBar();
            for (String name : MENUS) {
                FlMenu menu = new FlMenu(name);
                m[d].put(name, menu);
                bars[d].add(menu);
            }
        }
        return m;
    }

    /** The menu called name of the menu bar for nsdims space dimensions, or null. */
    public static FlMenu getMenu(String name, int nsdims) {
        return nsdims < 1 || nsdims > 3 ? null : menus[nsdims - 1].get(name);
    }

    /** Adds an item for action to the menu called menu, for every space dimension. */
    public static void add(String menu, FlAction action) {
        for (int d = 1; d <= 3; d++)
            add(menu, action, d);
    }

    /** Adds an item for action to the menu called menu of the menu bar for nsdims. */
    public static JMenuItem add(String menu, FlAction action, int nsdims) {
        return add(menu, new JMenuItem(action), nsdims);
    }

    /** Adds item (e.g. a check box item) to the menu called menu of the menu bar for nsdims. */
    public static JMenuItem add(String menu, JMenuItem item, int nsdims) {
        getMenu(menu, nsdims).add(item);
        return item;
    }

    static JMenuBar getMenuBar(int nsdims) {
        return bars[nsdims - 1];
    }
}
