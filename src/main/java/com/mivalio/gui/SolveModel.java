package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.SegCompInfo;
import com.mivalio.api.client.Solver;
import com.mivalio.api.client.SolverTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.CoreUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

/**
 * The solve settings of a model: the current solver (its type and properties, as the model
 * navigator's entry sets them up) and the eigenvalue selected among an eigenvalue solution's.
 */
public class SolveModel {
    private Solver currSolver = new TypeSolver(this, "stationary");
    private final EigenSolver eigenSolver = new EigenSolver();

    public Solver getCurrSolver() {
        return currSolver;
    }

    /**
     * Makes a solver of the type and with the properties that defaults give current; a segregated
     * one gets the groups of the current model's modes.
     */
    public void setCurrSolver(GuiDefaults defaults) {
        setCurrSolver(defaults, null, CoreUtil.getCurrFem().getAppl());
    }

    /**
     * As setCurrSolver(defaults), with the segregated groups of seg: group k (from 1) becomes the
     * nested property "seggrpk", holding its dependent variables "segcomp" (seg's indices into the
     * modes' dependent variables, in mode order) and the settings that defaults give as
     * "prefix_seggrpk.name". Without seg, a segregated solver (types 4 and 5) takes the modes'
     * own groups (ApplMode.getSegComp), in mode order, each with its mode's abbreviation as prefix.
     */
    public void setCurrSolver(GuiDefaults defaults, SegCompInfo seg, ApplMode[] modes) {
        Solver s = new TypeSolver(this, defaults.getSolver());
        s.setProperties((FlProperties) defaults.getSolverDefaults().clone());
        if ((s.getSolverType() == 3 || s.getSolverType() == 5) && s.getProperties().getString("tlist") == null)
            s.getProperties().init("tlist", "0:0.1:1", FlProperties.DOUBLE_VECTOR); // the output times, unless the entry gives them
        currSolver = s;
        List<String[]> groups = new ArrayList<String[]>();
        List<String> prefixes = new ArrayList<String>();
        if (seg != null) {
            List<String> dims = new ArrayList<String>();
            for (ApplMode am : modes)
                dims.addAll(Arrays.asList(am.getDim()));
            for (int[] grp : seg.getGroups()) {
                String[] comps = new String[grp.length];
                for (int i = 0; i < comps.length; i++)
                    comps[i] = dims.get(grp[i]);
                groups.add(comps);
                prefixes.add(seg.getPrefix());
            }
        } else if (s.getSolverType() == 4 || s.getSolverType() == 5) {
            for (ApplMode am : modes)
                for (String[] comps : am.getSegComp(CoreUtil.getCurrFem())) {
                    groups.add(comps);
                    prefixes.add(am.getAbbrev());
                }
        }
        FlProperties p = s.getProperties();
        for (int k = 0; k < groups.size(); k++) {
            String grp = "seggrp" + (k + 1);
            String prefix = prefixes.get(k) + "_" + grp + ".";
            FlProperties g = new FlProperties();
            g.addPropVecStr("segcomp", groups.get(k));
            for (String name : p.getNames())
                if (name.startsWith(prefix)) {
                    g.init(name.substring(prefix.length()), p.getString(name), p.getType(name));
                    p.removeProp(name);
                }
            p.addProp(grp, g);
        }
    }

    public EigenSolver getEigenSolver() {
        return eigenSolver;
    }

    /** The eigenvalue solver's selection of eigenvalues; the first is selected at start. */
    public static class EigenSolver {
        private final ListSelectionModel selection = new DefaultListSelectionModel();

        EigenSolver() {
            selection.setSelectionInterval(0, 0);
        }

        public ListSelectionModel getSelection() {
            return selection;
        }
    }

    /**
     * A solver of one type ("stationary", "lin", "nonlin", "param", "eig", "time",
     * "stationaryseg", "timeseg"), which is also its abbreviation.
     */
    private static class TypeSolver extends Solver {
        private final String type;

        TypeSolver(SolveModel model, String type) {
            super(model);
            this.type = type;
        }

        public String getName() {
            return FlLocale.getString(Character.toUpperCase(type.charAt(0)) + type.substring(1));
        }

        public String getAbbrev() {
            return type;
        }

        public String getType() {
            return type;
        }

        public String getMatlabCommand() {
            switch (getSolverType()) {
            case 2:
                return "femeig";
            case 3:
            case 5:
                return "femtime";
            default:
                return type.equals("lin") ? "femlin" : type.equals("nonlin") ? "femnlin" : "femstatic";
            }
        }

        protected SolverTab[] tabs() {
            return new SolverTab[0];
        }
    }
}
