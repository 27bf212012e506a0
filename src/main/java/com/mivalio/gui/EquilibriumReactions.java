package com.mivalio.gui;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.chem.EquilibriumProp;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

/**
 * Physics > Equilibrium Reactions: the equilibrium equations of the selected mass balance (a mode
 * with the equilibrium property): the stoichiometry (a row per reaction, one coefficient per
 * species, ";" between rows), the reactions in equilibrium (numbers from 1), their slave species
 * (names, in the same order), the slave species' equilibrium equations and the kinetic reactions'
 * rates (";" between them). With equations set, Application Mode Properties offers the property.
 */
final class EquilibriumReactions {

    private EquilibriumReactions() {
    }

    /** Sets the equations of the arguments; a mode with the property on gets its equations anew. */
    static void set(String[] a) throws FlException {
        ApplMode am = PhysicsSettings.mode();
        EquilibriumProp p = prop(am);
        String[] rows = list(a[0]);
        double[][] stoich = new double[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] v = rows[i].split("\\s+");
            stoich[i] = new double[v.length];
            for (int j = 0; j < v.length; j++)
                stoich[i][j] = number(v[j]);
        }
        String[] eq = a[1].isEmpty() ? new String[0] : a[1].split("\\s+");
        int[] equil = new int[eq.length];
        for (int i = 0; i < eq.length; i++)
            equil[i] = (int) number(eq[i]) - 1;
        String[] sl = a[2].isEmpty() ? new String[0] : a[2].split("\\s+");
        int[] slaves = new int[sl.length];
        for (int i = 0; i < sl.length; i++)
            slaves[i] = FlStringUtil.indexOf(am.getDim(), sl[i]); // an unknown name (-1) is inconsistent
        p.setEquations(stoich, slaves, equil, list(a[3]), list(a[4]), am.getDim().length);
        if (p.get().equals("on")) {
            Fem fem = CoreUtil.getFem(Gui.getCurrFem());
            if (fem.getGeomInfo() != null)
                CoreUtil.setFem(fem.multiphysics());
            Gui.getModelManager().fireEquationsChanged();
        }
    }

    private static EquilibriumProp prop(ApplMode am) throws FlException {
        if (!(am.getProp("equilibrium") instanceof EquilibriumProp))
            throw new FlException("The_application_mode_has_no_equilibrium_reactions.");
        return (EquilibriumProp) am.getProp("equilibrium");
    }

    private static String[] list(String s) {
        if (s.isEmpty())
            return new String[0];
        String[] l = s.split(";");
        for (int i = 0; i < l.length; i++)
            l[i] = l[i].trim();
        return l;
    }

    private static double number(String s) throws FlException {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new FlException("Equilibrium_equations_are_not_consistent.");
        }
    }
}
