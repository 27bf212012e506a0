package com.mivalio.commands;

import com.mivalio.api.server.MeshCase;
import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.util.CommandUtil;

public class MeshCaseChgCmd extends FlCommand {

  /** Used to represent the new mesh cases. The "map" array contains the
   ** index of the old mesh case for each new case, i.e. map[i] has a value
   ** j if new case i should be the same as old case j. If map[i] is -1
   ** there is no correspondence between the old and the new cases. */    
  private int[] map;
  private int defidx, olddefidx;
  private int[][] mind;
  private boolean wasstruct;
  private boolean isstruct;
  
  public MeshCaseChgCmd(MeshMeshCase newmc, MeshMeshCase oldmc, int gidx) {
    // The first argument is true only when the case names or index rows differ.
    super(!sameCases(newmc, oldmc), false, null);
    this.gidx = gidx;
    defidx = newmc.getIndFor(0);
    olddefidx = oldmc.getIndFor(0);
    // A mesh counts as a struct when it has more than one case or when no case covers index 0.
    wasstruct = oldmc.getNCases() > 1 || olddefidx < 0;
    isstruct  = newmc.getNCases() > 1 || defidx < 0;
    map = new int[newmc.getNCases()];
    // Each new case maps to the first old case with an equal name. Null names and unmatched names
    // stay -1.
    for (int i = 0; i < map.length; i++) {
      String name = (String)newmc.getCase(i);
      map[i] = -1;
      if (name == null) {
        continue;
      }
      for (int j = 0; j < oldmc.getNCases(); j++) {
        if (name.equals(oldmc.getCase(j))) {
          map[i] = j;
          break;
        }
      }
    }
    // Rows are copied so the command keeps its own index arrays.
    int[][] ind = newmc.getInd();
    mind = new int[ind.length][];
    for (int i = 0; i < ind.length; i++) {
      mind[i] = new int[ind[i].length];
      for (int j = 0; j < ind[i].length; j++) {
        mind[i][j] = ind[i][j];
      }
    }
  }
    
  /**
   * Cases are equal only when the count, the names (null equals only null) and every index row
   * match.
   */
  private static boolean sameCases(MeshCase newmc, MeshCase oldmc) {
    if (newmc.getNCases() != oldmc.getNCases()) {
      return false;
    }
    int[][] indnew = newmc.getInd();
    int[][] indold = oldmc.getInd();
    for (int i = 0; i < newmc.getNCases(); i++) {
      Object occnew = newmc.getCase(i);
      Object occold = oldmc.getCase(i);
      if (occnew == null) {
        if (occold != null) {
          return false;
        }
      } else if (!occnew.equals(occold)) {
        return false;
      }
      if (indnew[i].length != indold[i].length) {
        return false;
      }
      for (int j = 0; j < indnew[i].length; j++) {
        if (indnew[i][j] != indold[i][j]) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean isFemFemLevel() {
    return true;
  }

  public String toMatlab() {
    String femstr = getFemName();
    String s = "";
    
    if (isstruct || wasstruct) {
      s += "\n% Update mesh cases"
        + (isMultiGeom() ? " for geometry "+(gidx+1) : "") + "\n";
    }

    if (wasstruct && !isstruct) {
      // Here isstruct is false, so defidx is at least 0.
      if (map[defidx] < 0) {  // old case no longer exists
        s += femstr + "=rmfield(" + femstr + ",'mesh')";
      } else {
        s += femstr + ".mesh=" + caseExpr(femstr, defidx) + ";";
      }
    } else if (isstruct) {
      s += "clear meshcase\n";
      if (defidx >= 0) {
        s += "meshcase.default = " +
          caseExpr(femstr, defidx) + ";\n";
      }
      // The default case is left out of both the case list and mind. Both lists skip defidx, so
      // their orders match.
      if (map.length > 1 || defidx < 0) {
        s += "meshcase.case = {";
        int cnt = 0;
        for (int i = 0; i < map.length; i++) {
          if (i != defidx) {
            if (cnt > 0) {
              s += ",";
            }
            s += caseExpr(femstr, i);
            cnt++;
          }
        }
        s += "};\n" +
          "meshcase.mind = " + mindExpr() + ";\n";
      }
      s += femstr + ".mesh = meshcase;";
    }
    return s;
  }

  private String caseExpr(String femstr, int idx) {
    String s;
    if (map[idx] < 0) {
      s = "[]";
    } else if (map[idx] == olddefidx){
      if (wasstruct) {
        s = femstr + ".mesh.default";
      } else {
        // the old mesh is not a struct, so just copy the mesh directly
        s = femstr + ".mesh";
      }
    } else {
      if (wasstruct) {
        // Note that mesh cases in FEMDATA have been reordered so that default
        // is first, while for GUI they're not. If defcase lies after map[idx]
        // the map[idx] must be incremented by 1 to match the GUI order.
        s = femstr + ".mesh.case{" + 
          (map[idx]+(olddefidx <= map[idx] && olddefidx >= 0 ? 0 : 1)) +
          "}";
      } else {
        // An old non-struct mesh has only one mesh, so every matched case copies it.
        s = femstr + ".mesh";
      }
    }
    return s;
  }
  
  private String mindExpr() {
    String s = "{";
    int cnt = 0;
    for (int i = 0; i < mind.length; i++) {
      if (i != defidx) {
        if (cnt > 0) {
          s += ",";
        }
        s += CommandUtil.array(mind[i]);
        cnt++;
      }
    }
    s += "}";
    return s;
  }

}
