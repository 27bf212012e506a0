/*
 * Holds the coordinate-name tables of an application mode and uses them to match variable names
 * between this mode and a biasing mode, then build derivative expressions from those matches. The
 * constructor derives every name array once from the mode's space dimension. mapName and
 * findPortName translate a name, plain or in suffixed form, into its counterpart. addPortVarsDescr
 * and addBiasingExprs turn those matches into expressions on a VarData. Subclasses supply the
 * keyed tables that decide which names take part.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;
import java.util.Iterator;

public abstract class AcdcBase implements java.io.Serializable {

  protected AcdcApplMode mode;
  protected String[] sdimNames;
  protected String[] outOfPlaneNames; // one entry: the out-of-plane coordinate name
  protected String[] blankNames; // one entry: ''
  protected String[] computeNames; // coordinate names from sDimCompute
  protected String[] pairNames; // pairwise concatenations of computeNames
  protected String[] doubledOutOfPlane; // out-of-plane name written twice
  protected String[] dimNames;
  protected boolean is2D;
  protected boolean axisymmetric;

  public AcdcBase(AcdcApplMode mode) {
    this.mode = mode;
    sdimNames = mode.getSDim().getSDim();
    outOfPlaneNames = new String[] {sdimNames[mode.getSDim().outOfPlaneIndex()]};
    doubledOutOfPlane = new String[] {outOfPlaneNames[0] + outOfPlaneNames[0]};
    blankNames = new String[] {""};
    computeNames = mode.getSDim().sDimCompute();
    is2D = (computeNames.length == 2);
    axisymmetric = mode.getSDim().isAxisymmetric();
    // pairNames is column-major: with computeNames {x, y} it holds xx, yx, xy, yy, so entry i +
    // j*n is computeNames[i] followed by computeNames[j].
    pairNames = new String[computeNames.length * computeNames.length];
    dimNames = mode.getDim();
    for (int i = 0; i < computeNames.length; i++)
      for (int j = 0; j < computeNames.length; j++)
        pairNames[i + j * computeNames.length] = computeNames[i] + computeNames[j];
  }

  /**
   * Builds one name per compute coordinate with FlApiUtil.addString, but only when mapName
   * recognises name; an unknown name gives an empty array rather than null, so callers can search
   * the result directly.
   */
  public String[] getSuffixed(String name) throws FlException {
    if (mapName(name) != null)
      return FlApiUtil.addString(name, computeNames, "");
    else
      return new String[0];
  }

  public String[] getSuffixedFor(AcdcApplMode prev, String current) throws FlException {
    String other = findPortName(prev, current);
    if (other != null)
      return getSuffixed(other);
    else
      return new String[0];
  }

  /**
   * Gives the factor "1" for equal names and null otherwise; addBiasingExprs treats null as no
   * contribution.
   */
  public String matchUnit(String key, String name) {
    return (key.equals(name)) ? "1" : null;
  }

  public String getJOmega() {
    return "j*" + mode.getAssign("omega");
  }

  /**
   * Values of the base, extra and override maps are cast to String[] of suffixes by their callers,
   * while only the keys of the coupled map are read.
   */
  public abstract HashMap getBaseMap();

  public abstract HashMap getExtraMap();

  public abstract HashMap getOverrideMap();

  public abstract HashMap getCoupledMap();

  public String[] getSDimMaxNames() {
    return mode.getEqu(mode.getSDimMax()).dimCompute();
  }

  /**
   * Translates a name from the compute names of the equation at getSDimMax into the level-0
   * default names. Four lookups run in order: exact compute name to the place name at the same
   * index, exact place name unchanged, suffixed compute name to the suffixed place name at the
   * same position, suffixed place name unchanged; otherwise null. The nested getSuffixed calls end
   * at once, because their argument always hits an exact-match step.
   */
  public String mapName(String name) throws FlException {
    String[] check = getSDimMaxNames();
    String[] place = mode.defaultDim(0);
    int ind = FlStringUtil.indexOf(check, name); // exact match
    if (ind >= 0)
      return place[ind];
    if (FlStringUtil.contains(place, name)) // exact match
      return name;
    for (int i = 0; i < check.length; i++) {
      ind = FlStringUtil.indexOf(getSuffixed(check[i]), name);
      if (ind >= 0)
        return getSuffixed(place[i])[ind];
    }
    for (int i = 0; i < place.length; i++) {
      ind = FlStringUtil.indexOf(getSuffixed(place[i]), name);
      if (ind >= 0)
        return name;
    }
    return null;
  }

  /**
   * Only keys found both in amode's coupled map and in this override map are used; each listed
   * suffix becomes a coefficient variable at amode's top dimension, reusing that coefficient's
   * spec and taking amode's assigned name as its expression.
   */
  public void addCoeffVars(AcdcApplMode amode, AcdcBaseVarData data) {
    HashMap map = amode.getBiasing().getCoupledMap();
    HashMap required = getOverrideMap();
    Iterator iterator = map.keySet().iterator();
    while (iterator.hasNext()) {
      String key = (String) iterator.next();
      if (required.containsKey(key)) {
        String[] variables = (String[]) required.get(key);
        CoeffSpec spec = amode.getEqu(amode.getSDimMax()).get(key).getSpec();
        for (int i = 0; i < variables.length; i++) {
          data.addCoeffVar(key + variables[i], amode.getSDimMax(), spec.getDescr(), spec,
              new String[] {amode.getAssign(key + variables[i])});
        }
      }
    }
  }

  public String[] diffEach(String[] assign, String portName) {
    String[] result = new String[assign.length];
    for (int i = 0; i < assign.length; i++) {
      result[i] = FlApiUtil.diffOrZero(assign[i], portName);
    }
    return result;
  }

  public String[] addPortVars(ApplMode appl, VarData data, int level, String portPrefix,
      String[] line, String s0mat, String unit) {
    String descr = (s0mat != null) ? mode.getCoeffDescr(level, s0mat) : null;
    return addPortVarsDescr(appl, data, level, portPrefix, line, s0mat, descr, unit);
  }

  public String[] addPortVarsDescr(ApplMode appl, VarData data, int level,
      String portPrefix, String[] line, String s0mat, String descr, String unit) {
    // A single-entry line uses only the out-of-plane name and gives a 1x1 result; otherwise line
    // needs at least as many entries as computeNames.
    String[] buildNames = (line.length > 1) ? computeNames : outOfPlaneNames;
    String[] result = new String[buildNames.length * buildNames.length];
    String[] matcher = FlApiUtil.getAssign(mode, FlApiUtil.addString(portPrefix,
        buildNames, ""));
    // Row j differentiates every matcher entry by line[j]. For example, with {x, y}, offset 1
    // holds the derivative of the second entry by line[0], times unit, and is stored as s0mat +
    // "yx", matching the pairNames layout.
    for (int j = 0; j < buildNames.length; j++) {
      String[] row = diffEach(matcher, line[j]);
      for (int k = 0; k < buildNames.length; k++) {
        int offset = k + j * buildNames.length;
        result[offset] = "(" + row[k] + ")*(" + unit + ")";
        if (s0mat != null) {
          // overwrite an existing variable in place, otherwise add it
          String[] valiated = data.getExpr(level, s0mat + buildNames[k] + buildNames[j]);
          if (valiated == null)
            data.addVar(s0mat + buildNames[k] + buildNames[j], level, descr,
                new String[] {result[offset]});
          else
            for (int v = 0; v < valiated.length; v++)
              valiated[v] = result[offset];
        }
      }
    }
    return result;
  }

  public void addBiasingExprs(AcdcBaseVarData data, AcdcApplMode param, String portNumber,
      int level, String coeff, boolean isTime) throws FlException {
    String baseLine = findPortName(param, coeff);
    AcdcBase base = param.getBiasing();
    String jOmega = base.getJOmega();
    if (baseLine != null) {
      HashMap[] mapList = new HashMap[] {getBaseMap(), getExtraMap()};
      for (int j = 0; j < mapList.length; j++) {
        Iterator iterator = mapList[j].keySet().iterator();
        while (iterator.hasNext()) {
          String nextLine = (String) iterator.next();
          // skip keys already handled by an earlier map
          int flag = 1;
          // flag stays 1 only if no earlier map holds the key, so a key present in both maps is
          // taken from the base map alone.
          for (int k = 0; k < j; k++)
            flag &= !mapList[k].containsKey(nextLine) ? 1 : 0;
          if (flag != 0) {
            String[] resultTest = (String[]) mapList[j].get(nextLine);
            String match = base.matchUnit(nextLine, portNumber);
            if (match != null) {
              for (int i = 0; i < resultTest.length; i++) {
                // Each suffix gets the derivative of the assigned key+suffix by baseLine, times
                // match and coeff; in the time case a second expression differentiates by baseLine
                // + "t" and multiplies by the biasing mode's j*omega.
                data.addVarExpr(portNumber + resultTest[i], level, null, 
                    diffEach(new String[] {mode.getAssign(nextLine
                    + resultTest[i])}, baseLine)[0] + "*(" + match + ")*" + coeff);
                if (isTime)
                  data.addVarExpr(portNumber + resultTest[i], level,
                      null, diffEach(new String[] {mode.getAssign(nextLine
                              + resultTest[i])}, baseLine + "t")[0] + "*" + jOmega + "*(" + match
                              + ")*" + coeff);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Maps nextLine through the biasing mode's mapName, then scans the local compute names: a name
   * whose mapped form equals that key is returned directly, or a key found among the mapped name's
   * suffixed forms yields the local suffixed name at the same position; null if nothing matches.
   */
  public String findPortName(AcdcApplMode param, String nextLine) throws FlException {
    String[] arrayA = getSDimMaxNames();
    String key = param.getBiasing().mapName(nextLine);
    for (int i = 0; i < arrayA.length; i++) {
      String s = mapName(arrayA[i]);
      if (s.equals(key))
        return arrayA[i];
      int index = FlStringUtil.indexOf(getSuffixed(s), key);
      if (index >= 0)
        return getSuffixed(arrayA[i])[index];
    }
    return null;
  }

}
