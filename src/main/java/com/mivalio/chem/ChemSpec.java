/*
 * Registers coefficient specifications for chemistry modes. Domain coefficients go on level nd and
 * boundary coefficients on nd-1. Each one is sized by the component count and tagged with either a
 * unit name or an eight-entry dimension exponent array. The capability flags of the passed
 * ChemApplMode decide which optional coefficients are added, so a mode's overrides decide its spec
 * set. addMassTransportSpecs and addMaxwellStefanSpecs both add "R", "N" and "type", with
 * different sizes and units.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;

/**
 * Used to fill in coefficient specs.
 */
public class ChemSpec extends AppSpec
{
  public ChemSpec(int nd, int nc)
  {
    super(nd, nc);
  }

  /**
   * Non-pseudo modes get a time scaling tensor. Pseudo modes get a dimensionless velocity tensor
   * unless they are diffusion modes, in which case neither is added.
   */
  protected void addMassTransportSpecs(ChemApplMode mode, Anisotropy anis, int nd, int nComp)
  {
    // Diffusion
    anis.addSpec(this, nd, nComp, nd, "diffusion coefficient");
    // Rate
    add(nd, "R", new MatrixCoeffSpec(nComp, 1, "Reaction_rate"), new int[] {-3, 0, -1, 0, 0, 0, 1, 0} );
    // Time coeff
    if ( !mode.isPseudo() )
      add(nd, "Dts", new TensorCoeffSpec(nComp, true, "Time_scaling_coefficient"), UnitSystem.DIMENSIONLESS);
    else
      if ( !mode.isDiffusion() )
        add(nd, "udl", new TensorCoeffSpec(nComp, true, "Dimensionless_velocity"), UnitSystem.DIMENSIONLESS);

    // Flux bc
    add(nd-1, "N", new MatrixCoeffSpec(nComp, 1, "Inward_flux"), "molar flux");
    // Only diffusion modes get a film boundary, with a mass transfer coefficient and a bulk
    // concentration for each component.
    if (mode.isDiffusion())
    {
      add(nd-1, "kc", new MatrixCoeffSpec(nComp, 1, "Mass_transfer_coefficient"), "mass transfer coefficient");
      add(nd-1, "cb", new MatrixCoeffSpec(nComp, 1, "Bulk_concentration"), "concentration");
    }
    // Diffusion, convection-diffusion and electrokinetic modes get a boundary diffusion
    // coefficient plus one scalar thickness shared by all components.
    if (mode.isDiffusion() || mode.isConvDiff() || mode.isElectroKF())
    {
      add(nd-1, "Dbnd", new MatrixCoeffSpec(nComp, 1, "Diffusion_coefficient"), "diffusion coefficient");
      add(nd-1, "d", "Thickness", "length");
    }
    // Concentration bc
    add(nd-1, "c0", new MatrixCoeffSpec(nComp, 1, "Concentration"), "concentration");
    // Unlike the other boundary specs, this one has a null description and no unit argument.
    add(nd-1, "type", new MatrixCoeffSpec(nComp, 1, null));
  }

  /**
   * Adds one velocity per space dimension: u always, v when nd is at least 2, and w only when nd
   * exceeds 2.
   */
  protected void addVelocitySpecs(ChemApplMode cm, int nd)
  {
    add(nd, "u", "x-velocity", "speed");
    if ( nd > 1 )
      add(nd, "v", "y-velocity", "speed");
    if ( nd > 2 )
      add(nd, "w", "z-velocity", "speed");
  }

  /**
   * Works like addVelocitySpecs, but each velocity is a per-component column. Its description
   * appends the k-th name from sDimCompute after '#' to the x-velocity key, so that array needs as
   * many entries as nd.
   */
  protected void addVelocityComponentSpecs(ChemApplMode cm, int nd, int nComp)
  {
    String [] vComp = cm.getSDim().sDimCompute();
    add(nd, "u", new MatrixCoeffSpec(nComp, 1, "x-velocity#" + vComp[0]), "speed");
    if ( nd > 1 )
      add(nd, "v", new MatrixCoeffSpec(nComp, 1, "x-velocity#" + vComp[1]), "speed");
    if ( nd > 2 )
      add(nd, "w", new MatrixCoeffSpec(nComp, 1, "x-velocity#" + vComp[2]), "speed");
  }

  /**
   * Mobility is given an explicit exponent vector instead of a unit name. The potential is added
   * only for electrokinetic modes.
   */
  protected void addIonSpecs(ChemApplMode cm, int nd, int nComp)
  {
    add(nd, "um", new MatrixCoeffSpec(nComp, 1, "Mobility"), new int[] { 0, -1, 1, 0, 0, 0, 1, 0});
    add(nd, "z", new MatrixCoeffSpec(nComp, 1, "Charge_number"), UnitSystem.DIMENSIONLESS);
    if (cm.isElectroKF())
    {
      add(nd, "V", new MatrixCoeffSpec(nComp, 1, "Potential"), "voltage");
    }
  }

  /**
   * Adds per-component on/off switches, type selectors and tuning parameters for isotropic,
   * streamline and crosswind diffusion, all without units.
   */
  protected void addStabilizationSpecs(int nd, int nComp)
  {
    add(nd, "idon", new MatrixCoeffSpec(nComp, 1, "Isotropic_diffusion_switch"));
    add(nd, "delid", new MatrixCoeffSpec(nComp, 1, "Tuning_parameter"));
    add(nd, "sdon", new MatrixCoeffSpec(nComp, 1, "Streamline_diffusion_switch"));
    add(nd, "sdtype", new MatrixCoeffSpec(nComp, 1, "Streamline_diffusion_type"));
    add(nd, "delsd", new MatrixCoeffSpec(nComp, 1, "Tuning_parameter"));
    add(nd, "cdon", new MatrixCoeffSpec(nComp, 1, "Crosswind_diffusion_switch"));
    add(nd, "cdtype", new MatrixCoeffSpec(nComp, 1, "Crosswind_diffusion_type"));
    add(nd, "delcd", new MatrixCoeffSpec(nComp, 1, "Tuning_parameter"));
  }

  /**
   * The binary diffusion matrix is nComp by nComp. The rate, initial value and all boundary specs
   * have nComp-1 entries, one fewer than the species count. For example, 3 species give a 3x3 Dij
   * and 2-entry w0, N and type.
   */
  protected void addMaxwellStefanSpecs(ChemApplMode mode, int nd, int nComp)
  {
    add(nd, "Dij", new MatrixCoeffSpec(nComp, nComp, "Maxwell-Stefan_diffusion_coefficient"), "diffusion coefficient");
    add(nd, "DiT", new MatrixCoeffSpec(nComp, 1, "Multicomponent_thermal_diffusion_coefficient"), new int[] {-1, 1, -1, 0, 0, 0, 0, 0});
    add(nd, "M", new MatrixCoeffSpec(nComp, 1, "Molecular_weight"), "molecular weight");
    add(nd, "R", new MatrixCoeffSpec(nComp - 1, 1, "Reaction_rate"), new int[] {-3, 1, -1, 0, 0, 0, 0, 0} );
    add(nd, "T", "Temperature", "temperature");
    add(nd, "rho", "Density", "density");
    add(nd, "P", "Pressure", "pressure");
    add(nd, "init", new TensorCoeffSpec(nComp - 1, true, "Initial_value"));
    // Boundary
    add(nd - 1, "w0", new MatrixCoeffSpec(nComp - 1, 1, "Mass_fraction"), UnitSystem.DIMENSIONLESS);
    add(nd - 1, "N", new MatrixCoeffSpec(nComp - 1, 1, "Inward_mass_flux"), "mass flux");
    add(nd - 1, "type", new MatrixCoeffSpec(nComp - 1, 1, null));
    // Non-pseudo modes get a scalar time scaling and per-dimension velocities. Pseudo modes get
    // only a scalar dimensionless velocity.
    if (!mode.isPseudo())
    {
      add(nd, "Dts", new ScalarCoeffSpec(), UnitSystem.DIMENSIONLESS);
      add(nd, "u", "x-velocity", "speed");
      if ( nd > 1 )
        add(nd, "v", "y-velocity", "speed");
      if ( nd > 2 )
        add(nd, "w", "z-velocity", "speed");
    }
    else
    {
      add(nd, "udl", new ScalarCoeffSpec(), UnitSystem.DIMENSIONLESS);
    }
  }
}// end of class ChemSpec
