/*
 * Derives the fixed scales of an animation's plot types in two passes. The constructor collects,
 * per element dimension 0 to 3, the expressions whose value ranges are needed. The server pass
 * evaluates each expression's min and max over the movie's solutions, along with mesh bounds and
 * element counts. The client pass turns those numbers into color ranges, isosurface levels,
 * particle radii, and arrow, deform and height scales, written into each plot type's
 * PostFixedMovieParam. Both passes index the per-dimension lists built in the constructor in the
 * same order, so that order is state they share.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.gui.Gui;
import com.mivalio.mesh.Mesh;
import com.mivalio.post.PlotType;
import com.mivalio.post.PostDeformData;
import com.mivalio.post.PostFixedMovieParam;
import com.mivalio.post.PostGeneralData;
import com.mivalio.post.PostMovieParam;
import com.mivalio.post.PostUtil;
import com.mivalio.post.PostUtilServer;
import com.mivalio.server.FL;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlDoubleList;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

import java.util.ArrayList;

public class PostMovieParamCmd extends FlCommand {
  
  // Expressions
  private FlStringList[] exprs = new FlStringList[4];
  /**
   * Positions within exprs[edim] of arrow expressions to be evaluated on a regular grid instead of
   * on the mesh; filled only for the grid edim.
   */
  private FlIntList[] interpExprInd = new FlIntList[4];
  /**
   * Kind code per expression, parallel to exprs: 0 color, 1 height, 2 isosurface, 3 particle
   * radius, 7 arrow, 10 deform; evalOnClient switches on it.
   */
  private transient FlIntList[] exprKinds = new FlIntList[4];
  /**
   * Property key each expression came from; evalOnServer appends "unit" to it to look up the
   * expression's unit.
   */
  private FlStringList[] exprPropName = new FlStringList[4];
  /**
   * Index into plotTypes of the plot type that contributed each expression, parallel to exprs.
   */
  private FlIntList[] plotTypeInd = new FlIntList[4];
  
  // Resolution parameters
  private int[][][] dlMultiple = new int[4][][];

  private transient ArrayList plotTypes;
  private FlStringList plotTypeNames = new FlStringList();
  private int nPlotTypes;
  
  // Properties of each plot type
  private FlProperties[] allProperties;
  /**
   * Same object as allProperties[0]; evalOnServer adds the movie's solution numbers, times and
   * phases to it and uses it for every mesh evaluation.
   */
  private FlProperties firstProperties;
  
  private PostMovieParam movieParam;

  public PostMovieParamCmd(ArrayList plotTypes, PostGeneralData postGenData, 
      PostDeformData deformData) {
    this.plotTypes = plotTypes;
    this.movieParam = postGenData.getMovieParam();
    
    for (int edim = 0; edim < 4; edim++) {
      this.exprs[edim] = new FlStringList();
      this.interpExprInd[edim] = new FlIntList();
      this.exprKinds[edim] = new FlIntList();
      this.exprPropName[edim] = new FlStringList();
      this.plotTypeInd[edim] = new FlIntList();
    }
    
    // Must run after the lists above are allocated, since initPlotTypes appends to them.
    initPlotTypes(postGenData, deformData);
  }
  
  // Collects, per edim, the expressions whose ranges have to be computed
  private void initPlotTypes(PostGeneralData postGenData, 
      PostDeformData deformData) {
    nPlotTypes = plotTypes.size();
    
    allProperties = new FlProperties[nPlotTypes];
    for (int i = 0; i < nPlotTypes; i++) {
      PlotType cpt = (PlotType) plotTypes.get(i);
      plotTypeNames.add(cpt.getName());
      PostFixedMovieParam varScale = cpt.getMovieParam();
      
      if (deformData != null) {
        // Deformation settings are merged into the plot type's movie parameters before deciding
        // which ranges to fix.
        deformData.applyTo(varScale);
      }
      
      // Stored back so later calls to getMovieParam see the merged settings.
      cpt.setMovieParam(varScale);
      
      // Multiphysics arrow and principal plots use the principal value 
      // expressions of all three property sets
      boolean arrowMultiphysOpt = cpt.getTypeCode() == 11 || 
      cpt.getTypeCode() == 12;
      
      FlProperties[] typeProps = PostUtil.createPlotFlProperties(cpt, 
          postGenData, deformData);
      int edim = cpt.getEDim();
      allProperties[i] = typeProps[0];
      
      // Only one dl setting is kept per edim, so a later plot type of the same dimension replaces
      // an earlier one's.
      this.dlMultiple[edim] = typeProps[0].getVector2Int("dl");
      
      String colorExpr = typeProps[0].getString("colorexpr");  
      // Each check below appends one entry to all four parallel lists, keeping them the same
      // length; an expression is collected only when its scale is to be computed.
      if (colorExpr != null && varScale.isColorRangeFixed()) {
        this.exprs[edim].add(colorExpr);
        this.exprKinds[edim].add(0); // Kind 0
        this.exprPropName[edim].add("colorexpr");
        this.plotTypeInd[edim].add(i);
      }
      
      String heightExpr = typeProps[0].getString("heightexpr");
      if (heightExpr != null && varScale.isHeightRangeFixed()) {
        this.exprs[edim].add(heightExpr);
        this.exprKinds[edim].add(1); // Kind 1
        this.exprPropName[edim].add("heightexpr");
        this.plotTypeInd[edim].add(i);
      }
      
      String isosurfExpr = typeProps[0].getString("isoexpr");
      // The isosurface expression can be collected twice, once for automatic levels and once for a
      // fixed color range, giving two kind-2 entries with the same min and max.
      if (isosurfExpr != null) {
        if (varScale.isAutoLevels()) {
          this.exprs[edim].add(isosurfExpr);
          this.exprKinds[edim].add(2); // Kind 2
          this.exprPropName[edim].add("isoexpr");
          this.plotTypeInd[edim].add(i);
        }
        if (varScale.isColorRangeFixed()) {
          this.exprs[edim].add(isosurfExpr);
          this.exprKinds[edim].add(2); // Kind 2
          this.exprPropName[edim].add("isoexpr");
          this.plotTypeInd[edim].add(i);
        }
      }
      
      String particleXExpr = typeProps[0].getString("flowxexpr");
      String initStr = typeProps[0].getString("partmasstype");
      if ((particleXExpr != null || initStr != null) && 
          (varScale.isAutoParticleRadius() || varScale.isFixedParticleRadius())) {
        String particleRadius = typeProps[0].getString("radiusexpr");
        // Without a radius expression the constant "0" is evaluated, so its range is 0 to 0 and
        // the client pass sees maxVal 0.
        if (particleRadius != null) {
          this.exprs[edim].add(particleRadius);
        } else {
          this.exprs[edim].add("0");
        }
        this.exprKinds[edim].add(3); // Kind 3
        this.exprPropName[edim].add("radiusexpr");
        this.plotTypeInd[edim].add(i);
      }
      
      String arrowPlotExpr = typeProps[0].getString("arrowxexpr");
      if (arrowPlotExpr != null && varScale.isArrowScaleFixed()) {
        String sqrtExpr;
        if (arrowMultiphysOpt)
          sqrtExpr = buildSqrtExpr(typeProps[0], typeProps[1], typeProps[2], 
              "princvalexpr", "princvalexpr", "princvalexpr");
        else
          sqrtExpr = buildSqrtExpr(typeProps[0], typeProps[0], typeProps[0], 
              "arrowxexpr", "arrowyexpr", "arrowzexpr");
        this.exprs[edim].add(sqrtExpr);
        // Only arrows on edim postGenData.getGridEDim() are marked for grid evaluation. The index is the
        // expression just appended.
        if (edim == postGenData.getGridEDim())
          this.interpExprInd[edim].add(this.exprs[edim].size() - 1);
        this.exprKinds[edim].add(7); // Kind 7
        this.exprPropName[edim].add("arrowxexpr");
        this.plotTypeInd[edim].add(i);
      }
      
      String deformPlotXExpr = typeProps[0].getString("deformxexpr");
      if (deformPlotXExpr != null && varScale.isDeformScaleFixed()) {
        // Deform plots are ranged by displacement magnitude; components u, v and w give
        // sqrt((u)*(u)+(v)*(v)+(w)*(w)).
        String sqrtExpr = buildSqrtExpr(typeProps[0], typeProps[0], 
            typeProps[0], "deformxexpr", "deformyexpr", "deformzexpr");
        this.exprs[edim].add(sqrtExpr);
        this.exprKinds[edim].add(10); // Kind 10
        this.exprPropName[edim].add("deformxexpr");
        this.plotTypeInd[edim].add(i);
      }
    }
    
    // Store properties common to all plot types
    firstProperties = allProperties[0];
  }

  // Return: [minmax, boxDim, resol, dofMinmax]
  public CommandOutput evalOnServer() throws FlException {
    // A null list of solution numbers or times removes that key instead of writing a value for it.
    int[] solNums = movieParam.getSolNums();
    double[] phases = movieParam.getPhases();
    double[] times = movieParam.getTimes();
    if (solNums == null)
      firstProperties.removeProp("solnum");
    else
      firstProperties.addProp("solnum", CommandUtil.delimitedString(solNums, 
          ","), 2);
    if (times == null)
      firstProperties.removeProp("t");
    else
      firstProperties.addProp("t", CommandUtil.delimitedString(times, ","), 
          9);
    firstProperties.addProp("moviephase", CommandUtil.delimitedString(
        phases, ","), 9);
      
    
    // Converted only after the movie keys are added, so the Prop carries them.
    Prop prop = firstProperties.toProp();
    prop.check("geomnum");
    int[] geomNums;
    // geomnum may hold a single integer or a vector; both become an array, and sdim is taken from
    // the first geometry.
    if (prop.isInt("geomnum"))
      geomNums = new int[]{prop.getInt("geomnum")};
    else
      geomNums = prop.getVectorInt("geomnum");
    Solution sol = FL.getWorkSpace().getSolution();
    int mCase = sol.getMCase();
    Xmesh mesh = FL.getWorkSpace().getXmesh();
    int sdim = mesh.getGeomSDimNames(geomNums[0]).length;
    prop.initSolution("u", sol);
    prop.initXmesh("xmesh", mesh);
    
    // Collect max/min data
    double[][] minmax = new double[4][];

    for (int edim = 0; edim < 4; edim++) {
      String[] lexprs = exprs[edim].toArray();
      String[] lexprNames = exprPropName[edim].toArray();
      if (lexprs.length > 0) {
        // Two slots per expression: entry i fills positions 2i and 2i+1 with its min and max.
        FlDoubleList minmaxList = new FlDoubleList(2 * lexprs.length);
        int[] interpInd = interpExprInd[edim].toArray();
        
        String[] units = new String[lexprNames.length];
        for (int i = 0; i < lexprNames.length; i++) {
          // The unit key is the property name plus "unit", e.g. "colorexprunit"; a missing unit
          // falls back to "1".
          units[i] = prop.getJString(lexprNames[i] + "unit");
          if (units[i] == null)
            units[i] = "1";
        }
        
        for (int i = 0; i < lexprs.length; i++) {
          // Is current expression supposed to be interpolated?
          int[] index = FlArrayUtil.find(interpInd, i);
          
          // The same prop is reused for every expression, so the unit is reset each time.
          prop.init("unit", new String[] {units[i]});
          if (index.length > 0) {
            // Evaluate on a regular grid built from the plot type's properties
            Prop tpProp = allProperties[plotTypeInd[edim].get(i)].toProp();
            tpProp.initSolution("u", sol);
            tpProp.initXmesh("xmesh", mesh);
            // Passes an array of edim null rows together with the three arrow level keys.
            double[][] xlim = PostUtilServer.regularGrid(tpProp, edim, 
                new double[edim] [], new String[] {"arrowxlevels", 
                "arrowylevels", "arrowzlevels"});
            double[] exprMinMax = mesh.postMinMax(lexprs[i], xlim, prop);
            minmaxList.addAll(exprMinMax);
          } else {
            prop.init("edim", edim);
            
            // Resolution setting
            prop.initVector2Int("dl", dlMultiple[edim]);
            
            // Principal and arrow plots below sdim are evaluated with 
            // 'refine' set to 0
            prop.check("refine");
            // A string-valued refine counts as no numeric setting; if reset below, it is restored
            // as "auto".
            boolean noInterp = prop.isString("refine");
            int refine = noInterp ? 1 : prop.getInt("refine");
            boolean doReset = false;
            // Plot type name found through the entry's plot type index.
            String pt = plotTypeNames.get(plotTypeInd[edim].get(i));
            if ((pt.equals("Principal") || pt.equals("Arrow")) && edim < sdim) {
              prop.initInt("refine", 0);
              doReset = true;
            }
            
            // Returns one [min, max] row per expression; with a single expression only row 0
            // exists.
            double[][] exprMinMax = mesh.postMinMax(new String[] {lexprs[i]}, 
                new String[0], prop);

            // Restore the previous 'refine' setting
            if (doReset)
              if (noInterp)
                prop.initString("refine", "auto");
              else
                prop.initInt("refine", refine);
            
            minmaxList.addAll(exprMinMax[0]);
          }
        }
        minmax[edim] = minmaxList.toArray();
      }
    }
    
    // Bounds come as [min, max] pairs per space dimension, e.g. [0, 2, 0, 1] for a 2-by-1 box.
    double[] dofMinmax = PostUtilServer.computeMeshBounds(prop);
    
    // resol[g][d] is the number of elements of dimension d in geometry g for the solution's case.
    int[][] resol = new int[geomNums.length][4];
    for (int geomCount = 0; geomCount < geomNums.length; geomCount++) {
      Mesh geom = FL.getWorkSpace().getXmesh().getMesh(geomNums[geomCount], 
          mCase);
      for (int i = 0; i < 4; i++)
        resol[geomCount][i] = geom.getNumElemEdim(i);
    }
    
    // Side lengths of the bounding box; bounds [0, 2, 0, 1] give [2, 1].
    float[] boxDim = new float[sdim];
    for (int i = 0; i < sdim; i++)
      boxDim[i] = (float) (dofMinmax[2 * i + 1] - dofMinmax[2 * i]);

    // evalOnClient reads these slots back by position.
    CommandOutput out = new CommandOutput(4);
    out.set(0, minmax); 
    out.set(1, boxDim);
    out.set(2, resol);
    out.set(3, dofMinmax);
    return out;
  }
  
  public CommandOutput evalOnClient() throws FlException {
    // Reads the server pass's output; each minmax row follows the same entry order as exprKinds
    // for its edim.
    CommandOutput out = getCommandOutput();
    double[][] minmax = (double[][]) out.get(0);
    float[] boxDim = (float[]) out.get(1);
    int[][] resol = (int[][]) out.get(2);
    // [min max] per dimension
    double[] dofMinmax = (double[]) out.get(3);
    
    int nBoxDim = boxDim.length;
    
    // Average side length, e.g. 1.5 for sides 2 and 1, feeds the particle, arrow and deform
    // scales.
    float avgBoxDim = FlArrayUtil.mean(boxDim);
    
    // Calculate scaling factor(s)
    boolean needToInitHeight = false;
    boolean needToInitDeform = false;
    // Deform and height results are gathered across all entries and applied to the plot types
    // after the loop.
    double deformMin = Double.MAX_VALUE;
    double heightMin = Double.MAX_VALUE;
    double heightMax = -Double.MAX_VALUE;
    for (int edim = 0; edim < 4; edim++) {
      for (int i = 0; i < exprKinds[edim].size(); i++) {
        // Get the PostFixedMovieParam here
        PlotType cpt = (PlotType) this.plotTypes.get(
            plotTypeInd[edim].get(i));
        PostFixedMovieParam varScale = cpt.getMovieParam();
        
        double minVal = minmax[edim][2 * i];
        double maxVal = minmax[edim][2 * i + 1];
        double delta = 0;
        // A zero-width range is widened: min = max = 5 gives delta 5e-6 and range [5 - 5e-6, 5 +
        // 5e-6], while min = max = 0 gives [-1e-6, 1e-6].
        if (maxVal == minVal) {
          if (maxVal == 0)
            delta = 1e-6;
          else
            delta = Math.abs(1e-6 * maxVal);
        }
        switch (exprKinds[edim].get(i)) {      
        case 0: // colorexprs
          varScale.setColorRange(new double[] {minVal - delta, 
              maxVal + delta});
          break;
        case 1:
          // Height ranges from every plot type and dimension merge into one overall min and max.
          needToInitHeight = true;
          if (minVal < heightMin)
            heightMin = minVal;
          if (maxVal > heightMax)
            heightMax = maxVal;
          break;
        case 2: // isosurf
          double[] levels;
          // Automatic levels are spread between min and max, with the count taken from
          // varScale.getNLevels(). A fixed range is kept if one is set; otherwise the widened min/max is
          // used. Without fixed range the extent of the levels is used.
          if (varScale.isAutoLevels()) {
            // Need to automatically compute new levels
            levels = PostUtilServer.positioningArray(minVal, maxVal, varScale.getNLevels());
            varScale.setLevels(levels);
          } else
            levels = varScale.getLevels();
          // Set new range
          double[] newRange;
          if (varScale.isColorRangeFixed()) {
            newRange = varScale.getColorRange();
            if (newRange == null)
              newRange = new double[] {minVal - delta, maxVal + delta};
          } else {
            newRange = new double[] {FlArrayUtil.min(levels), 
                FlArrayUtil.max(levels)};
          }
          varScale.setColorRange(newRange);
          break;
        case 3: // particles
          double radius;
          // A fixed radius is 1 percent of the average side, e.g. 0.015 for an average of 1.5.
          if (varScale.isFixedParticleRadius())
            radius = (0.01 * avgBoxDim);
          else
            radius = PostUtilServer.computeRadiusAutoScale(avgBoxDim, maxVal);
          varScale.setParticleRadius(radius);
          break;
        case 7: // "arrow"
          // Estimate the number of data points from the resolution settings
          FlProperties prop = allProperties[plotTypeInd[edim].get(i)];
          String[] ltens = {"arrowxlevels", "arrowylevels","arrowzlevels"};
          int nNodes;
          // With level settings the node count is the product of level counts over the box's
          // dimensions; 10 and 20 levels in 2D give 200 nodes.
          if (prop.getString(ltens[0]) != null) {
            nNodes = 1;
            for (int k = 0; k < nBoxDim; k++) {
              String levelExpr = prop.getString(ltens[k]);
              ParserCommand parseCmd = new ParserCommand(new String[] {levelExpr});
              CommandOutput parsedOut = Gui.getCommandManager().execute(parseCmd);
              int nLevels;
              // A level setting of type 1 is read as a count from its first parsed value;
              // otherwise the parsed values are the levels themselves and their number is used.
              if (prop.getType(ltens[k]) == 1) {
                double lly = ((double[]) parsedOut.get(0))[0];
                nLevels = (int) lly;
              } else
                nLevels = ((double[]) parsedOut.get(0)).length;
              nNodes *= nLevels;
            }
          } else {
            // Without level settings the count is the number of edim elements summed over all
            // geometries.
            nNodes = 0;
            for (int k = 0; k < resol.length; k++)
              nNodes += resol[k][edim]; 
          }
          radius = PostUtilServer.computeArrowAutoScale(
              avgBoxDim, nNodes, nBoxDim, maxVal);
          varScale.setArrowScale(radius);
          break;
        case 10: // deform
          prop = allProperties[plotTypeInd[edim].get(i)];
          needToInitDeform = true;
          // Any deformscale type other than 3 means automatic scaling; type 3 is parsed as a fixed
          // number.
          boolean autoScale = (prop.getType("deformscale") != 3);
          double scale = 0;
          if (!autoScale)
            scale = CoreUtil.parseDouble(
                prop.getString("deformscale"));
          scale = PostUtilServer.computeDeformScale(avgBoxDim, maxVal, 
              autoScale, scale);
          // Keeps the smallest scale across all deform entries.
          if (scale < deformMin)
            deformMin = scale;
          break;
        }
      }
    }
    
    // The smallest deform scale is set on every plot type that contributed any expression, not
    // only on deform plots.
    if (needToInitDeform) // Need to bring over the smallest scale factor
      for (int edim = 0; edim < 4; edim++)
        for (int i = 0; i < plotTypeInd[edim].size(); i++) {
          PlotType cpt = (PlotType) plotTypes.get(plotTypeInd[edim].get(i));
          PostFixedMovieParam varScale = cpt.getMovieParam();
          varScale.setDeformScale(deformMin);
        }
    if (needToInitHeight) {
      for (int edim = 0; edim < 4; edim++)
        for (int i = 0; i < plotTypeInd[edim].size(); i++) {
          // Get the PostFixedMovieParam
          PlotType cpt = (PlotType) this.plotTypes.get(
              plotTypeInd[edim].get(i));
          PostFixedMovieParam varScale = cpt.getMovieParam();
          // Set the height range
          double[] heightRange;
          // A one-dimensional box gives [xmin, xmax, hmin, hmax]; otherwise the first two space
          // ranges come first, e.g. [0, 2, 0, 1, hmin, hmax].
          if (nBoxDim == 1)
            heightRange = new double[] {dofMinmax[0], dofMinmax[1], 
              heightMin, heightMax};
          else
            heightRange = new double[] {dofMinmax[0], dofMinmax[1], 
              dofMinmax[2], dofMinmax[3], heightMin, heightMax};
            varScale.setHeightRange(heightRange);
        }
    }
    
    // Results live in the plot types' movie parameters, so no output is returned.
    return null;
  }
  
  /**
   * Generate an expression for the square root of a sum of squares.
   */
  private String buildSqrtExpr(FlProperties prop1, FlProperties prop2, 
      FlProperties prop3, String xName, String yName, String zName) {
    // Each present component adds its squared, parenthesised form; x = "u" and y = "v" with no z
    // give "sqrt((u)*(u)+(v)*(v))".
    String sqrtExpr = "";
    String dataPart = prop1.getString(xName);
    if (dataPart != null) {
      String sub = "(" + dataPart + ")";
      sqrtExpr += sub + "*" + sub;
    }
    dataPart = prop2.getString(yName);
    if (dataPart != null) {
      String sub = "(" + dataPart + ")";
      sqrtExpr += "+" + sub + "*" + sub;
    }
    dataPart = prop3.getString(zName);
    if (dataPart != null) {
      String sub= "(" + dataPart + ")";
      sqrtExpr += "+" + sub + "*" + sub;
    }
    return "sqrt(" + sqrtExpr + ")";
  }
  
}
