package com.mivalio.api;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.server.ApplMode;
import com.mivalio.opt.Sensitivity;

/**
 * Virtual work: forces from the sensitivity of the energy of a physics mode to the displacement
 * of a deformed geometry. The coupled modes are, in order, the geometry (moving mesh or
 * parameterized geometry), the sensitivity analysis and the physics mode.
 */
public class VirtualWork extends MultiphysicsCpl {

    public VirtualWork(Sensitivity sensitivity, ApplMode geometry, ApplMode physics, String sdimType) {
        super(new Class[] {geometry.getClass(), sensitivity.getClass(), physics.getClass()}, "Virtual_Work");
    }

    /** The solver (stationary, or segregated stationary with the groups named segregated). */
    public void setSolverDefaults(GuiDefaults gd, String solver, String segregated) {
        gd.setSolver(solver);
    }
}
