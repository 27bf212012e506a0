/*
 * Declares the coefficient set of a dispersed two-phase mixture flow model and the choices its
 * selectable settings offer. The constructor registers each coefficient with add at a dimension
 * level: dim for domain quantities, dim-1 for boundary quantities and 0 for point quantities. It
 * also pulls in turbulence and turbulent stabilization coefficients through the parent spec.
 * getDomainDiffValues names the boundary settings that may differ per domain. getValidValues maps
 * a setting name to its allowed values and display names, and hands any name it does not handle to
 * ASCompute.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlStringList;

public class MixtureModel_Spec extends CfdSpec {

  public MixtureModel_Spec(int dim, int type, ApplMode appl) {

    super(dim, type);

    // Direction names for the space dimensions; entries 0 to dim-1 tag the velocity variables u0,
    // v0 and w0 below, so dir must hold at least dim entries.
    String[] dir = appl.getSDim().sDimCompute();

    // global coeffs
    add(dim, "rhoc", "Density_of_continuous_phase", "density");
    add(dim, "etac", "Dynamic_viscosity_of_continuous_phase", "viscosity");
    add(dim, "rhod", "Density_of_dispersed_phase", "density");
    add(dim, "etad", "Dynamic_viscosity_of_dispersed_phase", "viscosity");
    add(dim, "diam", "Diameter_of_dispersed_phase_particles", "length");
    add(dim, "g", new MatrixCoeffSpec(dim, 1,"Gravity"), "acceleration");
    add(dim, "F", new MatrixCoeffSpec(dim, 1,"Volume_force,_x"), "force/volume");
    add(dim,"uslipud",new MatrixCoeffSpec(dim,1,"Slip_velocity"),"speed");
    add(dim, "phimax","Maximum_packing_concentration" , UnitSystem.DIMENSIONLESS);
    add(dim, "M", "Molecular_weight", "molecular weight");
    add(dim, "kc", "Mass_transfer_coefficient", "speed");
    add(dim, "concd","Concentration_dispersed_phase" , "concentration");
    add(dim, "concc","Concentration_continuous_phase" , "concentration");
    add(dim, "masstransud","Mass_transfer_rate" , "reaction rate");
    // Model-selection switches are bare scalar specs with no description or quantity;
    // getValidValues supplies the values each one may take.
    add(dim, "disptype", new ScalarCoeffSpec());
    add(dim, "slipStype", new ScalarCoeffSpec());
    add(dim, "slipLtype", new ScalarCoeffSpec());
    add(dim, "viscStype", new ScalarCoeffSpec());
    add(dim, "viscLtype", new ScalarCoeffSpec());
    add(dim, "masstype", new ScalarCoeffSpec());


    // The cast requires appl to be a CfdApplMode; any other ApplMode fails here with a
    // ClassCastException before the remaining coefficients are added.
    addTurbulenceCoeffs((CfdApplMode)appl, dim, type);
    addTurbulentStabilizationCoeffs(appl, dim, 1);

    // stabilization coefficients
    add(dim, "idon", new MatrixCoeffSpec(1,1,"Isotropic_diffusion_switch"));
    add(dim, "delid", new MatrixCoeffSpec(1,1,"Tuning_parameter"));
    add(dim, "sdon", new MatrixCoeffSpec(1,1,"Streamline_diffusion_switch"));
    add(dim, "sdtype", new MatrixCoeffSpec(1,1,"Streamline_diffusion_type"));
    add(dim, "delsd", new MatrixCoeffSpec(1,1,"Tuning_parameter"));

    add(dim, "idGon", new MatrixCoeffSpec(1,1,"Isotropic_diffusion_switch"));
    add(dim, "delGid1", new MatrixCoeffSpec(1,1,"Tuning_parameter"));
    add(dim, "delGid2", new MatrixCoeffSpec(1,1,"Scale_fraction_of_dispersed_phase"));
    add(dim, "delGid3", new MatrixCoeffSpec(1,1,"Scale_number_density"));

    add(dim, "sdGon", new MatrixCoeffSpec(1,1,"Streamline_diffusion_switch"));
    add(dim, "idGtype", new MatrixCoeffSpec(1,1,"Isotropic_diffusion_type"));
    add(dim, "sdGtype", new MatrixCoeffSpec(1,1,"Streamline_diffusion_type"));
    add(dim, "delGsd", new MatrixCoeffSpec(1,1,"Tuning_parameter"));

    // specific boundary conditions
    add(dim-1, "type", new ScalarCoeffSpec());
    add(dim-1, "gtype", new ScalarCoeffSpec());
    add(dim-1, "intype", new ScalarCoeffSpec());

    add(dim-1, "outtype", new ScalarCoeffSpec());

    add(dim-1, "walltype", new ScalarCoeffSpec());
    // symtype exists only in axisymmetric geometries, where getValidValues offers symmetry and
    // axial symmetry for it.
    if (appl.getSDim().isAxisymmetric())
      add(dim-1, "symtype", new ScalarCoeffSpec());
    add(dim-1, "inttype", new ScalarCoeffSpec());
    add(dim-1, "gtype", new ScalarCoeffSpec());
    add(dim-1, "gctype", new ScalarCoeffSpec());
    add(dim-1, "turbtype", new ScalarCoeffSpec());
    add(dim-1, "Uref", "Reference_velocity_scale", "speed");

    // variables
    add(dim-1, "p0", "Pressure", "pressure");
    add(dim-1, "u0", "x-velocity#" + dir[0], "speed");
    if (dim > 1)
      add(dim-1, "v0", "x-velocity#" + dir[1], "speed");
    if (dim > 2)
      add(dim-1, "w0", "x-velocity#" + dir[2], "speed");
    add(dim-1, "phid0", "Volume_fraction_of_dispersed_phase", UnitSystem.DIMENSIONLESS);
    add(dim-1, "n0", "Dispersed_phase_number_density", "1/volume");
    add(dim-1, "Nphi", "Dispersed_phase_flux", "speed");
    add(dim-1, "Nn","Number_density_flux" , "1/m^2/s");
    add(dim-1, "diam", "Diameter_of_dispersed_phase_particles", "length");
    // Pressure is registered on points as well, together with the pnton switch, whose allowed
    // values are 0 and 1.
    add(0, "p0", "Pressure", "pressure");
    add(0, "pnton", new ScalarCoeffSpec());

  }

  /**
   * Specifies the available component.
   */
  public String[] getDomainDiffValues(ApplMode appl, int type) {
    // Only the level one below the number of space dimensions gets per-domain settings; in a 2D
    // model type 1 returns type and gtype, while type 0 or 2 returns an empty array.
    if (type == appl.getNSDims() - 1)
      return new String[] {"type", "gtype"};
    else
      return new String[0];
  }


  /**
   * Each result holds the values in row 0 and their display names in row 1, except gctype, pnton,
   * dwType and TinType, which return only a value row.
   */
  public String[][] getValidValues(ApplMode appl, int dim, String name,
                                   int type) {
    // For type, setting types other than 0, 3 and 50 leave the switch without returning; since no
    // later branch matches type, they end at ASCompute.getValidValues.
    if (name.equals("type"))
      switch (type) {
      case 0: {
        FlStringList vals = new FlStringList();
        FlStringList names = new FlStringList();
        vals.addAll(new String[] {"walltype", "inlet", "outlet", "sym"});
        names.addAll(new String[] {"Wall", "Inlet", "Outlet", "Symmetry_boundary"});
        return new String[][] {vals.toArray(), names.toArray()};
      }
      case 3:
      case 50:
      {   // interior
        FlStringList vals = new FlStringList(new String[] {"int"});
        FlStringList names = new FlStringList(new String[] {"Interior_boundary"});
        return new String[][] {vals.toArray(), names.toArray()};
      }
      }
    if(name.equals("intype")){
        FlStringList vals = new FlStringList();
        FlStringList names = new FlStringList();
        vals.addAll(new String[] {"uv", "p"});
        names.addAll(new String[] {"Velocity", "Pressure"});
          return new String[][] {vals.toArray(), names.toArray()};
      }
      if(name.equals("outtype")){
        FlStringList vals = new FlStringList();
        FlStringList names = new FlStringList();
        vals.addAll(new String[] {"uv", "p", "novisc"});
        names.addAll(new String[] {"Velocity", "Pressure", "No_viscous_stress"});
          return new String[][] {vals.toArray(), names.toArray()};
      }else if(name.equals("walltype")){//wall
        FlStringList vals = new FlStringList(new String[] {"slip"});
        FlStringList names = new FlStringList(new String[] {"Slip"});
        // Wall choices depend on the turbulence model: with None the options are slip and no slip,
        // with any other model slip and a logarithmic wall function.
        if (((CfdApplMode)appl).getTurbulenceModel().equals("None")) {
          vals.add("noslip");
          names.add("No_slip");
        } else {
          vals.add("wall");
          names.add("Logarithmic_wall_function");
        }
        return new String[][] {vals.toArray(), names.toArray()};
      }else if(name.equals("symtype")){//sym
        FlStringList vals = new FlStringList(new String[] {"sym","ax"});
        FlStringList names = new FlStringList(new String[] {"Symmetry","Axial_symmetry"});
        return new String[][] {vals.toArray(), names.toArray()};
      }else if(name.equals("inttype")){//interior
        FlStringList vals = new FlStringList(new String[] {"cont","uv"});
        FlStringList names = new FlStringList(new String[] {"Continuity","Velocity"});
        return new String[][] {vals.toArray(), names.toArray()};
      }else if(name.equals("gtype")){
        // Unlike type, an unhandled setting type for gtype returns null instead of falling through
        // to ASCompute.
        switch (type) {
          case 0: {
            FlStringList vals = new FlStringList(new String[] {"C", "Nc", "N", "N0"});
            FlStringList names = new FlStringList(new String[] {"Dispersed_phase_concentration", "Dispersed_phase_outlet", "Dispersed_phase_flux",
              "Insulation/Symmetry"});
            // Axial symmetry is appended as a fifth choice only for axisymmetric geometries.
            if(appl.getSDim().isAxisymmetric()){
              vals.add("ax");
              names.add("Axial_symmetry");
            }
            return new String[][] {vals.toArray(), names.toArray()};
          }
          case 3:
          case 50:
          {   // interior
            FlStringList vals = new FlStringList(new String[] {"cont", "C"});
            FlStringList names = new FlStringList(new String[] {"Continuity", "Dispersed_phase_concentration"});
            return new String[][] {vals.toArray(), names.toArray()};
          }
          default:
            return null;
        }
      }else if(name.equals("disptype")){
        return new String[][] {
                             {"solid", "liquid"},
                             {"Solid_particles", "Liquid_droplets/bubbles"}
        };
      }else if(name.equals("slipStype")){
        return new String[][] {
          {"uslip0", "HR", "SN", "userdef"},
          {"Homogeneous_flow", "Hadamard-Rybczynski,solid_particles", "Schiller-Naumann", "User_defined"}
        };
      }else if(name.equals("slipLtype")){
        return new String[][] {
          {"uslip0", "HR", "SN", "userdef"},
          {"Homogeneous_flow", "Hadamard-Rybczynski,liquid_droplets/bubbles", "Schiller-Naumann", "User_defined"}
        };
      }else if(name.equals("viscStype")){
        return new String[][] {
                             {"krieger"},
                             {"Krieger_type_model"}
        };
      }else if(name.equals("viscLtype")){
        return new String[][] {
                               {"krieger", "vol"},
                               {"Krieger_type_model", "Volume_average"}
        };
      }else if(name.equals("masstype")){
        FlStringList vals = new FlStringList(new String[] {"no", "twofilm", "userdef"});
        FlStringList names = new FlStringList(new String[] {"No_mass_transfer", "Two-film_theory_model", "User_defined_mass_transfer"});
        return new String[][] {vals.toArray(), names.toArray()};
      }else if(name.equals("turbtype")){
          FlStringList vals = new FlStringList(new String[] {"inlet", "outlet", "open"});
          FlStringList names = new FlStringList(new String[] {"Inlet", "Outlet","Open_boundary"});
          return new String[][] {vals.toArray(), names.toArray()};
      }
      else if(name.equals("gctype")){
          return new String[][] {
                               {"n", "d"}
          };
      }else if (name.equals("pnton")) {
        return new String[][] {{"0","1"}};
      }else if (name.equals("dwType")) {
        return new String[][] {{"dw","dwplus"}};
      }else if (name.equals("TinType")) {
        return new String[][] {{"k0d0","LTIT"}};
      }

    // Names not handled above are resolved by ASCompute, which receives appl, dim and name but not
    // the setting type.
    return ASCompute.getValidValues(appl, dim, name);
  }


}
