/*
 * Declares the aeroacoustics coefficients for each geometric level and supplies the choice lists
 * that dialogs show. The constructor registers domain quantities at geoDimMax, boundary quantities
 * one level down, edge sources two levels down and point sources at level 0. Some of these exist
 * only for full-dimension, axisymmetric or 3D models. getDomainDiffValues and getValidValues use
 * the same level numbering. getValidValues answers with a pair of code and description arrays.
 */
package com.mivalio.aco;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class Aeroacoustics_Spec extends AcoSpec {

    public Aeroacoustics_Spec(ApplMode app, int geoDimMax, int eDimMax) {
        super(geoDimMax, eDimMax);
        int nSDim = app.getNSDims();
        this.add(geoDimMax, "cs", "Mean_flow_speed_of_sound", "speed");
        this.add(geoDimMax, "rho", "Fluid_density", "density");
        // The mean flow velocity has two components in axisymmetry, one in 1D and three otherwise,
        // so a 2D Cartesian model still gets three.
        int vdim = app.getSDim().isAxisymmetric() ? 2 : (geoDimMax == 1 ? 1 : 3);
        this.add(geoDimMax, "V", new FullCoeffSpec(vdim, 1, "Mean_flow_velocity"), "speed");
        this.add(geoDimMax, "dinit", new TensorCoeffSpec(eDimMax, true, "Initial_value"));
        // A normal vector is declared only when the geometry has fewer dimensions than space.
        if (geoDimMax < nSDim) {
            this.add(geoDimMax, "normal", new FullCoeffSpec(nSDim, 1, "Normal"), UnitSystem.DIMENSIONLESS);
        }
        int zoffset = 1;
        this.add(geoDimMax - zoffset, "nm", "Normal_mass_flow", "mass flux");
        this.add(geoDimMax - zoffset, "phi0", "Velocity_potential", "potential flow");
        this.add(geoDimMax - zoffset, "nm", "Normal_mass_flow", "mass flux");
        this.add(geoDimMax - zoffset, "nv", "Normal_velocity", "speed");
        // Wave direction, impedance and the PML settings further down exist only when the geometry
        // fills the space dimension.
        if (geoDimMax == nSDim) {
            this.add(geoDimMax - zoffset, "kdir", new FullCoeffSpec(nSDim, 1, "Wave_direction"), UnitSystem.DIMENSIONLESS);
            this.add(geoDimMax - zoffset, "Z", "Input_impedance", "impedance (acoustic)");
        }
        this.add(geoDimMax - zoffset, "type", new ScalarCoeffSpec());
        // For a 2D geometry geoDimMax - 2 is 0, so this edge source lands on points. A 1D geometry
        // has no such level and gets no mdot.
        if (geoDimMax > 1) {
            this.add(geoDimMax - 2, "mdot", "Mass_flow_rate", "mass flux on edge");
            if (app.getSDim().isAxisymmetric()) {
                this.add(geoDimMax - 2, "pntaxitype", new ScalarCoeffSpec());
            }
        }
        // Only 3D geometries declare a separate point source, because their edge level is 1 rather
        // than 0.
        if (geoDimMax == 3) {
            this.add(0, "mdot", "Mass_flow_rate", "mass flux in point");
        }
        if (geoDimMax == nSDim) {
            this.addPMLSettings(app);
        }
    }

    /**
     * Only the boundary level, one below the maximum, reports a value that differs per domain,
     * namely "type". Every other level gets an empty array.
     */
    public String[] getDomainDiffValues(ApplMode app, int domaintype) {
        if (domaintype == app.getSDimMax() - 1) {
            String[] props = new String[]{"type"};
            return props;
        }
        return new String[0];
    }

    public String[][] getValidValues(ApplMode app, int domaintype, String namestr, int oldVal) {
        SDim defSDim = app.getSDim().defaultSDim();
        String[] sdim = defSDim.sDimCompute();
        // These names are built from the default coordinate names, e.g. "coordOnx" for x. Each one
        // is offered as 0 or 1, with no descriptions.
        FlStringList names = new FlStringList();
        names.add("rOn");
        for (int i = 0; i < sdim.length; ++i) {
            names.add(new StringBuffer().append("coordOn").append(sdim[i]).toString());
        }
        if (namestr.equals("type")) {
            // A geometry smaller than space counts as modal. That drops RAD, and because analysis
            // then reads "modal", it also drops the harmonic-only entries.
            boolean modal = app.getSDimMax() < app.getNSDims();
            String analysis = modal ? "modal" : app.getAnalysisProp().get();
            // oldVal picks the list. Values other than 0, 3 and 50 fall through to null. Example:
            // a harmonic, axisymmetric, non-modal model with oldVal 0 gets SH, SS, NM, phi0, RAD,
            // IMP, NV and ax.
            switch (oldVal) {
                case 0: {
                    FlStringList bctypes11 = new FlStringList(new String[]{"SH", "SS", "NM", "phi0"});
                    FlStringList bcdescr = new FlStringList(new String[]{"Sound_hard_boundary_(wall)", "Sound_soft_boundary", "Normal_mass_flow", "Velocity_potential"});
                    if (!modal) {
                        bctypes11.add("RAD");
                        bcdescr.add("Radiation_condition");
                    }
                    if (analysis.equals("harm")) {
                        bctypes11.add("IMP");
                        bcdescr.add("Impedance_boundary_condition");
                        bctypes11.add("NV");
                        bcdescr.add("Normal_velocity");
                    }
                    if (app.getSDim().isAxisymmetric()) {
                        bctypes11.add("ax");
                        bcdescr.add("Axial_symmetry");
                    }
                    return new String[][]{bctypes11.toArray(), bcdescr.toArray()};
                }
                case 3:
                case 50: {
                    FlStringList bctypes12 = new FlStringList(new String[]{"cont", "SS", "phi0"});
                    FlStringList bcdescr = new FlStringList(new String[]{"Continuity", "Sound_soft_boundary", "Velocity_potential"});
                    // 50 extends the list for 3 with SH and, for harmonic analysis, pIMP and VSH.
                    if (oldVal == 50) {
                        bctypes12.add("SH");
                        bcdescr.add("Sound_hard_boundary_(wall)");
                        if (analysis.equals("harm")) {
                            bctypes12.add("pIMP");
                            bcdescr.add("Impedance_boundary_condition");
                            bctypes12.add("VSH");
                            bcdescr.add("Vortex_sheet");
                        }
                    }
                    return new String[][]{bctypes12.toArray(), bcdescr.toArray()};
                }
            }
        } else {
            // A 2D axisymmetric model gets none, cyl, sph and userdef; a 1D Cartesian model gets
            // only none, coord and userdef.
            if (namestr.equals("PMLtype")) {
                FlStringList bctypes12 = new FlStringList(new String[]{"none"});
                FlStringList bcdescr = new FlStringList(new String[]{"None"});
                if (!app.getSDim().isAxisymmetric()) {
                    bctypes12.add("coord");
                    bcdescr.add("Cartesian");
                }
                if (app.getSDimMax() > 1 || app.getSDim().isAxisymmetric()) {
                    bctypes12.add("cyl");
                    bcdescr.add("Cylindrical");
                }
                if (app.getSDimMax() == 2 && app.getSDim().isAxisymmetric() || app.getSDimMax() == 3) {
                    bctypes12.add("sph");
                    bcdescr.add("Spherical");
                }
                bctypes12.add("userdef");
                bcdescr.add("User_defined");
                return new String[][]{bctypes12.toArray(), bcdescr.toArray()};
            }
            if (FlStringUtil.contains(names.toArray(), namestr)) {
                return new String[][]{{"0", "1"}, {}};
            }
            if (namestr.equals("pntaxitype")) {
                SDim sd = app.getSDim();
                // The labels carry the first coordinate name and the out-of-plane direction after
                // a "#" separator.
                return new String[][]{{"pnt", "edg"}, {new StringBuffer().append("Point_at_r#").append(sd.sDimCompute()[0]).toString(), new StringBuffer().append("Edge_in_direction#").append(sd.getOutOfPlane()).toString()}};
            }
        }
        // Any other name also returns null.
        return null;
    }
}
