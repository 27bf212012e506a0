package com.mivalio.commands;

import com.mivalio.geom.WorkPlane;
import com.mivalio.geom.WorkPlaneHelper;
import com.mivalio.util.FlException;

/**
 * Command that evaluates a work plane on the server and copies the resulting
 * matrix and local system back to the client's work plane.
 */
public class GeomWorkPlaneCmd extends GeomCommand {

  // This exists only on the client-side.
  private transient WorkPlane sourcePlane;

  // This is here both on the client and the server
  private WorkPlane workPlane;

  public GeomWorkPlaneCmd(WorkPlane wp) {
    this.sourcePlane = wp;
    // The matrix and local system are cleared so the server derives them from the plane
    // definition. The client's plane changes only in evalOnClient.
    this.workPlane = (wp).getCopy(true); 
    this.workPlane.setMatrix((double[][]) null);
    this.workPlane.setLocalSys((double[][]) null);
  }

  /*
   * This will evaluate the work plane and return it with the local system and
   * the system matrix.
   */
  public CommandOutput evalOnServer() throws FlException {  
    workPlane = WorkPlaneHelper.evalWorkPlane(workPlane);
    return new CommandOutput(workPlane);
  }

  public CommandOutput evalOnClient() throws FlException {
    // Copy back the results from building the WorkPlane on the server 
    CommandOutput output = getCommandOutput();
    workPlane = (WorkPlane) output.get(0);
    // sourcePlane is transient, so this write-back can only happen on the client that created the
    // command.
    sourcePlane.setMatrix(workPlane.getMatrix());
    sourcePlane.setLocalSys(workPlane.getLocalSys());
    return null;
  }

}
