/*
 * Evaluates expressions on a mesh prepared for symbol plotting and returns the point coordinates
 * with expression, normal, local-mask and domain values. The constructor captures the current
 * model's coordinate names, space-dimension tags, mesh time and element syntax strings.
 * evalOnServer uses those captured fields to extend a mesh and runs one postEval call after
 * another, each into a new PostData. Only command type 1 produces output; any other type returns
 * null.
 */
package com.mivalio.commands;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFem;
import com.mivalio.geom.Geom;
import com.mivalio.gui.Gui;
import com.mivalio.post.PostData;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.VSparseExch;
import com.mivalio.xmesh.Xmesh;

public class SymbolCommand extends FlCommand {
  private int commandType;
  private int sDim;
  private int evalEDim;
  private String[][] sDimNames;
  private String[] sDimTags;
  private String meshtime;
  private String femTag;
  private String[] exprs;
  private String[] normalExprs;
  private String localExpr;
  private boolean isConstant;
  private boolean needToCreateMesh;
  private String[][] elements;
  private String[][] eleminit;
  
  public SymbolCommand(int ct, String[] expressions, String[] normalsExpressions,
          String localExpression, int ed, boolean constant, boolean meshcreation)
          throws FlException {
    super(false, false, "");
    this.commandType = ct;
    this.exprs = expressions;
    this.normalExprs = normalsExpressions;
    this.localExpr = localExpression;
    this.evalEDim = ed;
    this.isConstant = constant;
    this.needToCreateMesh = meshcreation;
    
    femTag = Gui.getCurrFem();
    Fem fem = CoreUtil.getCurrFem();
    sDimNames = fem.getCoordinates();
    sDimTags = fem.getSdimTags();
    meshtime = fem.getMeshTime();
    
    // The space dimension is the length of the first row of coordinate names, so a row x, y, z
    // gives sDim 3, which later selects between the 3D and 2D normal handling.
    sDim = sDimNames[0].length;
    int meshIdx = Gui.getModelManager().b().getIndex();
    XFem xfem = Gui.getXFem();
    
    // Fills eleminit and elements for the model manager's current mesh index; evalOnServer passes
    // both unchanged to the mesh extension.
    initElements(xfem, meshIdx);
  }

  public CommandOutput evalOnServer() throws FlException {
    CommandOutput out = null;
    
    switch (commandType) {
    case 1:
      // Slot 0 holds points, 1 expression values, 2 normals, 3 local values and 4 domain values.
      out = new CommandOutput(5);
      double[][] exprValue = null, normalsValue = null, localValue = null;

      Prop prop = new Prop();
      prop.initInt("refine", 0);
      Xmesh mesh = CoreUtil.meshExtendForSymbolPlot(sDimNames, sDimTags, meshtime,
        eleminit, elements, needToCreateMesh, femTag);
      prop.initString("frame", mesh.getReferenceFrame(1));
      
      PostData pd = new PostData(sDim, evalEDim);
      // Evaluating "dom" first gives the point set p, whose column count nspat sizes every
      // fallback array below; dom is returned only when expressions are not evaluated, as when
      // isConstant is true.
      mesh.postEval(new String[]{ "dom" }, prop, pd);
      double[] dom = pd.getD()[0];
      float[][] p = pd.getP();
      int nspat = p[0].length;
      
      pd = new PostData(sDim, evalEDim);
      if (!isConstant) {
        try {
          mesh.postEval(exprs, prop, pd);
          exprValue = pd.getD();
          dom = null;
        } catch (FlException exc) {            
          // On evaluation failure each expression gets a row of nspat zeros, so the output still
          // has one row per expression and one column per point.
          exprValue = new double[exprs.length][];
          for (int i = 0; i < exprValue.length; i++)
            exprValue[i] = FlArrayUtil.array(nspat, 0.0);
          pd.setD(exprValue);
          exprValue = pd.getD();
          dom = null;
        }
      }
      
      if (normalExprs != null) {
        // Instead of evaluating normalExprs, constant normals (1,0,0) or (1,0) are given to every
        // point when a 3D geometry has an entity with no adjacency or a 2D mesh reports no groups
        // from getNMeGrps(1, 1, 0).
        if ((sDim == 3) && hasOpenBoundary(mesh.getGeom(1))) {
          double[] fa = FlArrayUtil.array(nspat, 1.0);
          double[] za = FlArrayUtil.array(nspat, 0.0);
          // The single zero array za fills both trailing rows.
          normalsValue = new double[][] {fa, za, za};
        } else if ((sDim == 2) && (mesh.getNMeGrps(1, 1, 0) == 0))
        {
          double[] fa = FlArrayUtil.array(nspat, 1.0);
          double[] za = FlArrayUtil.array(nspat, 0.0);
          normalsValue = new double[][] {fa, za};
        }
        else
        {
        
          pd = new PostData(sDim, evalEDim);
          mesh.postEval(normalExprs, prop, pd);
          normalsValue = pd.getD();
        }
      }
      
      if (localExpr != null) {
        pd = new PostData(sDim, evalEDim);
        mesh.postEval(new String[] { localExpr }, prop, pd);
        localValue = pd.getD();
      }
      
      if (localExpr != null) {
        // Zero the expression values wherever localExpr is nonzero.
        for (int nd = 0; nd < localValue[0].length; nd++) {
          if (localValue[0][nd] != 0) {
            for (int i = 0; i < exprValue.length; i++)
              exprValue[i][nd] = 0;
          }
        }
      }
      
      out.set(0, p);
      out.set(1, exprValue);
      out.set(2, normalsValue);
      out.set(3, localValue);
      out.set(4, dom);
      
      break;
    }

    return out;
  }
    
  /**
   * Counts, for each of the m rows of the adjacency matrix, the stored entries with a positive
   * value, and returns true at the first row with none. Example: ia = {0, 0, 2}, all ra positive
   * and m = 3 give counts {2, 0, 1}, so row 1 makes the result true.
   */
  private static boolean hasOpenBoundary(Geom geom) throws FlException {
    VSparseExch adj = geom.adj(new int[][] { {1}, {2} }).getVSparse("adj");
    int[] ia = adj.getIdx(0)[0];
    double[] ra = adj.getReal(0);
    int m = adj.getM(0);
    int[] hasAdj = new int[m];
    for (int i = 0; i < ia.length; i++) {
      if (ra[i] > 0)
        hasAdj[ia[i]]++;
    }
    for (int i = 0; i < m; i++) {
      if (hasAdj[i] == 0)
        return true;
    }
    return false;
  }
  
  /**
   * Converts the element-init and element syntax for the single mesh index, using only the first
   * mesh case, into one string array per returned name.
   */
  private void initElements(XFem xfem, int meshIdx) throws FlException {
    int[] meshIdxs = new int[]{ meshIdx };

    String[] initNames = xfem.toElemInitSyntax(meshIdxs);

    eleminit = new String[initNames.length][];
    for (int i = 0; i < initNames.length; i++)
      eleminit[i] = FlStringUtil.makeStringArray(initNames[i]);
    
    String[] elementNames = xfem.toElemSyntax(meshIdxs, new int[]{xfem.getMeshCases()[0]}, true, -1);  
    
    elements = new String[elementNames.length][];
    for (int i = 0; i < elementNames.length; i++)
      elements[i] = FlStringUtil.makeStringArray(elementNames[i]);
  }
  
  public boolean clearReferences() {
    return true;
  }
}
