/*
 * Pairs a geometry with an array of Equ records, each tagged with an entity dimension (eDim) and
 * kept in ascending eDim order, whose named coefficients hold per-entity values such as a layer
 * number. Each operation builds a new EquGeom around the Geom it gets back from the geometry call.
 * It then either keeps the cloned Equ data unchanged or calls handleAssociations.
 * handleAssociations uses the association output of that Geom call to map every source entity onto
 * the result and merge coefficient values. When csg or coerce fails for a whole group, it falls
 * back to folding the inputs pairwise into the first one.
 */
package com.mivalio.geom.ecad;

import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.controls.FlLocale;
import com.mivalio.geom.ECADReader;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.WorkPlane;
import com.mivalio.geom.WorkPlaneHelper;
import com.mivalio.server.BasicRunLog;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.util.SparseExch;
import com.mivalio.view.GeomAdj;

import java.util.ArrayList;
import java.util.Arrays;

public class EquGeom
{
  private Geom geometry;
  private Equ[] equs;
  /**
   * Nested EquGeom objects, deep-copied by clone; transforms such as move act only on geometry and
   * equs.
   */
  private ArrayList children;
  
  /**
   * Marker value of a coefficient made by emptyCoeff; handleAssociations treats an entry whose
   * first plain value equals this string as unset and overwrites it instead of appending to it.
   */
  public static final String DEF = "DEFAULT";
  public static final double WEIGHTSTEP = 0.01;
  public static final double  ARCFAIL_LIMIT = 0.004;
  
  
  /**
   * Keeps one Equ for the highest dimension that has at least one domain; e.g. getNDom() = {8, 12,
   * 0} gives ind = 1 because the last entry is empty. Throws when no dimension has a domain, so
   * clone and every operation built on this constructor also fail on an empty result.
   */
  public EquGeom(Geom geom) throws FlException
  {
    geometry = geom;
    int[] ndom = geom.getNDom();
    int ind = ndom.length - 1;
    while (ind >= 0 && ndom[ind] <= 0)
      --ind;
    if(ind < 0){
      throw new FlEquGeomException("Operation_resulted_in_empty_geometry_object.");
    }
    initEqu(new int[]{ind});
    children = new ArrayList();
  }  
  
  
  /**
   * Creates one Equ per entry of orders; each must be a valid index into getNDom(), and they
   * should be ascending so getEqu() and setEqu find the highest Equ and insert in order.
   */
  public EquGeom(Geom geom, int[] orders) throws FlException
  {
    geometry = geom;
    initEqu(orders);
    children = new ArrayList();
  }
  
  
  /**
   * Copies the geometry, then swaps the single Equ made by the constructor for clones of all of
   * this object's Equs, so the copy shares no Equ with this one. Any FlException, including the
   * empty-geometry error, is rethrown unchecked.
   */
  public Object clone()
  {
    EquGeom g;
    try {
      g = new EquGeom(geometry.getCopy());
      g.equs = new Equ[equs.length];
      for (int i = 0; i < equs.length; ++i)
        g.equs[i] = (Equ)equs[i].clone();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    for (int i = 0; i < children.size(); ++i)
      g.children.add(((EquGeom)children.get(i)).clone());
      
    return g;
  }
  
  
  /**
   * Discards existing coefficient data: each new Equ gets an all-zero index array sized to the
   * domain count of its dimension.
   */
  public void initEqu(final int[] orders) throws FlException {
    int[] ndom = geometry.getNDom();
    equs = new Equ[orders.length];
    for (int i = 0; i < equs.length; ++i) {
      equs[i] = new Equ(orders[i]);
      equs[i].setInd(new int[ndom[orders[i]]]);
    }
  }
  
  
  /**
   * Returns the last Equ, which is the highest-dimension one while the array stays sorted; fails
   * on an empty array.
   */
  public Equ getEqu() {
    return equs[equs.length - 1];
  }
  
  
  /**
   * Linear search; returns null when no Equ has that dimension.
   */
  public Equ getEqu(int eDim)
  {
    for (int i = 0; i < equs.length; ++i)
      if (equs[i].getEDim() == eDim)
        return equs[i];
  
    return null;
  }
  
  
  public Equ[] getEqus() {
    return equs;
  }
  
  
  /**
   * Replaces the Equ of dimension eDim, or inserts e before the first Equ of higher dimension.
   * Example: dimensions [0, 2] and eDim 1 give a length-3 array; i = 0 copies the 0 Equ, i = 1
   * meets dimension 2 and inserts e, i = 2 copies equs[1], giving [0, 1, 2].
   */
  public void setEqu(int eDim, Equ e)
  {
    Equ oldE = getEqu(eDim);
    Equ[] newEqus = (oldE == null) ? new Equ[equs.length + 1] : 
                                     new Equ[equs.length];
    int nline = 0;
    for (int i = 0; i < newEqus.length; ++i) {
      // nline counts the inserted Equ, so after it later slots read one position back when the
      // array grew.
      if (nline <= 0 && (i >= equs.length || equs[i].getEDim() >= eDim)) {
        newEqus[i] = e;
        ++nline;
      }  
      else
        newEqus[i] = (oldE == null) ? equs[i - nline] : equs[i];
    }
    equs = newEqus;
  }
  
  
  /**
   * The new array has one slot fewer, matching the single Equ per dimension that setEqu keeps.
   */
  public void removeEqu(int eDim)
  {
    if (getEqu(eDim) == null)
      return;

    int nEqu = 0;
    Equ[] newEqus = new Equ[equs.length - 1];
    for (int i = 0; i < equs.length; ++i) {
      if (equs[i].getEDim() != eDim) {
        newEqus[nEqu++] = equs[i];
      }  
    }
    equs = newEqus;
  }
  
  
  public Geom getGeom() {
    return geometry;
  }
  
  
  public EquGeom del() throws FlException
  {
    return del(null, new int[0]);
  }
  
  
  /**
   * Deletes the entities selected in inProp under key s with association output requested, then
   * rebuilds Equs of the same dimensions on the result by mapping this object's coefficients
   * through handleAssociations. Duplicate domains are removed first; with s null no selection
   * vector is set.
   */
  public EquGeom del(String s, int[] domains) throws FlException
  {
    Prop inProp = Geom.getEmptyInProp();
    Prop outProp = Geom.getOutProp();
    inProp.set("geomassoc", 1);
    if (s != null) {
      domains = FlArrayUtil.unique(domains);
      inProp.initVectorInt(s, domains);
    }  
    
    EquGeom g = new EquGeom(geometry.del(inProp, outProp));
    FlIntList edims = new FlIntList();
    for (int i = 0; i < equs.length; ++i)
      edims.add(equs[i].getEDim());
    
    // With no Equs the result keeps the single top-dimension Equ its constructor made.
    if (edims.size() > 0) {
      g.initEqu(edims.toArray());
      g.handleAssociations(new EquGeom[]{this}, 
                           inProp, outProp);
    }
    
    return g;
  }
  
  
  /**
   * Drops Equs above dim before coercing, so only dimensions that can still exist are remapped;
   * the clone's copied coefficient values are then merged with this object's through the
   * associations.
   */
  public EquGeom coerceTo(int dim) throws FlException
  {
    EquGeom g = (EquGeom)this.clone();
    for (int i = 0; i < equs.length; ++i) {
      if (equs[i].getEDim() > dim) {
        g.removeEqu(equs[i].getEDim());
      }
    }  
    
    Prop inProp = Geom.getEmptyInProp();
    Prop outProp = Geom.getOutProp();
    inProp.set("geomassoc", 1);
    g.geometry = Geom.coerce(new Geom[]{geometry}, 
                             geometry.getSDim(), dim,
                             inProp, outProp);
    
    g.handleAssociations(new EquGeom[]{this},
                         inProp, outProp);
    
    return g;
  }
  
  
  /**
   * Moves only the geometry; the cloned Equ indices and coefficients are kept as they are, with no
   * association step.
   */
  public EquGeom move(final double[] d) throws FlException
  {
    EquGeom moved = (EquGeom)clone();
    moved.geometry = moved.geometry.move(d, 
                                         Geom.getEmptyInProp(), 
                                         Geom.getOutProp());
    
    return moved;
  }
  
  
  /**
   * As with move, only the geometry changes and the cloned Equs are not remapped.
   */
  public EquGeom scale(final double[] t, final double[] d) throws FlException
  {
    EquGeom scaled = (EquGeom)clone();
    scaled.geometry = scaled.geometry.scale(t, d, 
                                            Geom.getEmptyInProp(), 
                                            Geom.getOutProp());
    
    return scaled;
  }
  
  
  /**
   * Unlike move, requests association output and remaps the cloned Equs through it; the rotation
   * is applied to this object's geometry and replaces the clone's.
   */
  public EquGeom rotate(final double angle, final double[] d, final double[] d2) throws FlException
  {
    EquGeom rotated = (EquGeom)clone();
    Prop inProp = Geom.getEmptyInProp();
    Prop outProp = Geom.getOutProp();
    inProp.set("geomassoc", 1);
    
    rotated.geometry = geometry.rotate(angle, d, d2,
                                       inProp, outProp);
    
    rotated.handleAssociations(new EquGeom[]{this},
                               inProp, outProp);
    
    return rotated;
  }
  
  
  /**
   * As with move, only the geometry changes and the cloned Equs are not remapped.
   */
  public EquGeom mirror(double[] d1, double[] d2) throws FlException
  {
    EquGeom mirrored = (EquGeom)clone();
    mirrored.geometry = mirrored.geometry.mirror(d1, d2, 
                                                 Geom.getEmptyInProp(), 
                                                 Geom.getOutProp());
    
    return mirrored;
  }
  
  
  /**
   * Each array copy gets clones of this object's Equs; the children list is not copied.
   */
  public EquGeom[] rectArray(final double[] d, final int[] n) throws FlException
  {
    Geom[] geoms = geometry.rectArray(d, n);
    EquGeom[] res = new EquGeom[geoms.length];
    
    for (int i = 0; i < geoms.length; ++i) {
      res[i] = new EquGeom(geoms[i]);
      res[i].equs = new Equ[equs.length];
      for (int j = 0; j < equs.length; ++j)
        res[i].equs[j] = (Equ)equs[j].clone();
    }
    
    return res;
  }
  
  
  /**
   * Reads the layer coefficient of the highest Equ, so that coefficient must exist.
   */
  public String toString()
  {
    return "Geometry object with Equ info\n" + getGeom().toString() +
           "\nind groups: " + getEqu().length() + 
           "1st layer: " + getEqu().get("layer").get(0).getPlain(0,0) +"\n";
  }

  
  /**
   * Merges coefficient data from the source objects into this object's Equs, which must already
   * exist (initEqu), while geometry must be the Geom result whose association output is in
   * outProp. Coefficient names come from children[0] only. Dimensions whose mapping fails are
   * collected, and after all dimensions are processed they are removed and an FlEquGeomException
   * carrying this object is thrown.
   */
  protected void handleAssociations(final EquGeom[] children, 
                                    final Prop inProp, final Prop outProp) 
                                    throws FlException
  {
    int sdim = geometry.getSDim();
    FlIntList failedEDims = new FlIntList();

    for (int eq = 0; eq < equs.length; ++eq) {
      int[] ind;
      int eDim = equs[eq].getEDim();
      Equ child = children[0].getEqu(eDim);
      if (child == null)
        continue;
      String[] names = child.getNames();
      if (names.length == 0)
        continue;
      
      // Creates any missing coefficient with the DEF default and a zero reorder array, so every
      // entity points at that default entry.
      for (int i = 0; i < names.length; ++i) {
        if(equs[eq].get(names[i]) == null) {
          Coeff c = emptyCoeff(names[i]);
          c.set(0, c.getDefault());
          c.reorder(new int[equs[eq].length()]);
          equs[eq].set(names[i], c);
        }
      }

      int[][] ctind = null;
      // For edges, when the caller asked for ct output, its sparse entries give the index per
      // source object: an entry at row r, column c with value v sets ctind[c][r] = v.
      if (FlStringUtil.contains(inProp.getVectorString("out"), "ct") && 
                               (eDim == 1)) 
      {
        SparseExch ct = outProp.getSparse("ct"); 
        int[][] ctIdx = ct.getIdx();
        double[] ctVal = ct.getReal();
        ctind = new int[children.length][equs[eq].getInd().length];
        for (int i = 0; i < ctVal.length; ++i)
          ctind[ctIdx[1][i]][ctIdx[0][i]] = (int)ctVal[i];
      }  
        
      for (int i = 0; i < children.length; ++i) {
        Equ childEqu = children[i].getEqu(eDim);
        int[] childInd = childEqu.getInd();
        
        // Inverse association index from the source geometry into this one; an empty mapping marks
        // the whole dimension as failed and stops processing further sources for it.
        int[] invInd = children[i].getGeom().getAssocInvertInd(geometry, eDim);
        if (invInd == null || invInd.length == 0) {
          failedEDims.add(eDim);
          break;
        }
        // At full dimension the first inverse entry is skipped, e.g. invInd {a, b, c} gives {b,
        // c}; at lower dimensions the inverse indices are shifted up by one unless ct supplied
        // them.
        if (eDim == sdim)
          ind = FlArrayUtil.arrayInd(invInd, 
                                     FlArrayUtil.range(1,1, invInd.length-1));
        else
          ind = (ctind != null) ? ctind[i] :
                                  FlArrayUtil.add(invInd, 1);
        
        // The mapping needs one entry per entity of this Equ; otherwise the dimension counts as
        // failed.
        if (ind.length != equs[eq].getInd().length) {
          failedEDims.add(eDim);
          break;
        }
        
        // ai[0] becomes the new index array and ai[1] the coefficient reorder; ai[2] is used as a
        // 1-based position into the source Equ's index, nonzero only for entities this source
        // contributes to, and find collects those entities.
        int[][] ai = Equ.mergeInds(new int[][]{equs[eq].getInd(), ind});
        equs[eq].reorder(ai[1]);
        equs[eq].setInd(ai[0]);
        ind = FlArrayUtil.find(ai[2]);

        for (int j = 0; j < ind.length; ++j) {
          for (int l = 0; l < names.length; ++l) {
            Coeff mc = equs[eq].get(names[l]);
            Coeff childC = childEqu.get(names[l]);
            CoeffValue tw = 
                    (childC != null) ? childC.get(childInd[ai[2][ind[j]] - 1]) :
                                       mc.getDefault();
            
            // An entry still at DEF takes the source value; otherwise each source value not
            // already present is appended, so merging {1, 2} into {1} gives {1, 2}.
            if(mc.get(ind[j]).getPlain(0,0).equals(DEF)) {
              mc.set(ind[j], tw);
            }  
            else {
              CoeffValue cw = mc.get(ind[j]);
              for (int r = 0; r < tw.length(); ++r) {
                boolean add = false;
                for (int s = 0; s < cw.length(); ++s)
                  add |= Arrays.equals(cw.getPlain(s), tw.getPlain(r));
                
                if (!add)
                  cw.set(cw.length(), tw.getPlain(r, 0));
              }
            }
          }
        }
      }
      // compact runs once per Equ after all sources are merged.
      equs[eq].compact();
    }
    
    // Failed dimensions are removed before throwing, so the attached EquGeom holds only
    // successfully mapped Equs.
    if(failedEDims.size() > 0)
    {
      for (int i = 0; i < failedEDims.size(); ++i)
        removeEqu(failedEDims.get(i));
      FlEquGeomException e = new FlEquGeomException(FlLocale.getErrorString("Failed_to_handle_associative_information."));
      e.setEquGeom(this);
      throw e;
    }
  }
  
  
  /**
   * Rebuilds this object's Equs from g's. With shift, each Equ moves up one dimension, and its
   * index is reordered by sorting g's entities on the lowest dimension-0 entity adjacent to each.
   * A dimension-0 Equ is then built from g's with ECADUtil.mergeEqus, since none is left after
   * shifting. Without shift the Equs are plain clones.
   */
  public void shiftEdim(EquGeom g, boolean shift) throws FlException 
  {
    equs = new Equ[g.equs.length];
    GeomAdj ga = new JGeom(g.geometry).geomAdj();
    
    for(int i = 0; i < equs.length; ++i)
    {
      if(shift)
      {
        int eDim = g.equs[i].getEDim();
        int[][] a = ga.getAdjacent(eDim, 0);
        
        int[] ind;
        // Dimension 0, and dimensions with no adjacency data, keep g's index order.
        if(a.length > 0 && eDim > 0)
        {
          double[] newInd = new double[a.length];
          for(int l = 0; l < a.length; ++l)
            newInd[l] = FlArrayUtil.min(a[l]);
          
          int[] s = FlArrayUtil.sort(newInd);
          ind = FlArrayUtil.arrayInd(g.equs[i].getInd(), s);
        }
        else
          ind = g.equs[i].getInd();
        
        equs[i] = new Equ(eDim + (shift ? 1 : 0));
        equs[i].setInd(ind);
        String[] names = g.equs[i].getNames();
        
        for(int k = 0; k < names.length; ++k)
          equs[i].set(names[k], (Coeff)g.equs[i].get(names[k]).clone());
      }
      else
        equs[i] = (Equ)g.equs[i].clone();
    }
    
    if(shift && g.equs.length > 0 && g.equs[0].getEDim() == 0)
    {
      Equ ne = ECADUtil.mergeEqus(g.equs[0], g.equs[0]);
      setEqu(0, ne);
    }
  }
  
  
  /**
   * Combines all inputs in one Geom.csg call, keeping an Equ for each dimension up to maxdim only
   * when every input has one. On any FlException, including an association failure, inputs are
   * folded into the first one at a time. A pair that still fails keeps its first object and adds
   * the second to fails. A single failing input yields a clone of itself.
   */
  public static EquGeom csg(EquGeom[] inGeoms, int maxdim, 
                            Prop inProp, ArrayList fails) 
                            throws FlException 
  {
    String[] names = null;
    String file = null;
    EquGeom result;
    
    // ns and sf are only narrowed for pairwise retries, and only when both are present.
    if(inProp.got("ns") && inProp.got("sf"))
    {
      names = inProp.getVectorString("ns");
      file = inProp.getString("sf");
    }
    
    try 
    {
      Prop outProp = Geom.getOutProp();
      
      result = new EquGeom(Geom.csg(toGeomArray(inGeoms), maxdim, inProp, 
                                outProp, true));
      FlIntList eqind = new FlIntList();
      
      for (int j = 0; j < (maxdim + 1); ++j) {
        boolean add = true;
        for (int l = 0; add && l < inGeoms.length; ++l)
          add &= (inGeoms[l].getEqu(j) != null);
        
        if (add)
          eqind.add(j);
      }
      if (eqind.size() > 0) {
        result.initEqu(eqind.toArray());
        result.handleAssociations(inGeoms, inProp, outProp);
      }
    }
    catch (FlException ex) 
    {
      result = (EquGeom)inGeoms[0].clone();
      BasicRunLog log = ECADReader.getRunLog();
      
      if (inGeoms.length > 2) 
      {
        log.addWarning(FlLocale.getErrorString("Failed_to_coerce_a_group_of_objects_Trying_to_coerce_them_sequentially"));
        for (int i = 1; i < inGeoms.length; ++i) 
        {
          if (log.wasCancelled())
            throw new FlException(FlLocale.getErrorString("Import_cancelled."));

          if(names != null)
          {
            // Narrows the caller's inProp in place: ns to names i-1 and i, sf to the text from the
            // first occurrence of names[i-1] through the end of names[i].
            inProp.setVectorString("ns", FlStringUtil.arrayInd(names, new int[]{i-1, i}));
            inProp.set("sf", file.substring(file.indexOf(names[i-1]), file.indexOf(names[i]) + names[i].length()));
          }
          
          // Each pairwise call re-enters this method, so its own catch handles a failing pair.
          result = EquGeom.csg(new EquGeom[]{result, inGeoms[i]}, maxdim, 
                               inProp, fails); // skip this one if failed
        }
      }
      else if(inGeoms.length == 2)
      {
        log.addWarning(FlLocale.getErrorString("Failed_to_coerce_two_objects_Ignores_the_second_object"));
        fails.add(inGeoms[1]);
      }
    }

    return result;
  }
  
  
  /**
   * Same pattern as csg with Geom.coerce and association output on, but with no failure list: with
   * two or fewer inputs a failure only logs a warning and returns a clone of the first.
   */
  public static EquGeom coerce(EquGeom[] inGeoms, 
                               int sdim, int maxdim) 
                               throws FlException 
  {
    EquGeom result;

    Prop inProp = Geom.getEmptyInProp();
    Prop outProp = Geom.getOutProp();
    inProp.set("geomassoc", 1);
    
    try {
      result = new EquGeom(Geom.coerce(toGeomArray(inGeoms), sdim, 
                                       maxdim, inProp, 
                                       outProp));
      FlIntList eqind = new FlIntList();
      for (int j = 0; j < (maxdim + 1); ++j) {
        boolean add = true;
        for (int l = 0; add && l < inGeoms.length; ++l)
          add &= (inGeoms[l].getEqu(j) != null);
        if (add)
          eqind.add(j);
      }
      if (eqind.size() > 0) {
        result.initEqu(eqind.toArray());
        result.handleAssociations(inGeoms, inProp, outProp);
      }
    }
    catch (FlException ex) 
    {
      BasicRunLog log = ECADReader.getRunLog();
      result = (EquGeom)inGeoms[0].clone();
      if (inGeoms.length > 2) {
        log.addWarning(FlLocale.getErrorString("Failed_to_coerce_a_group_of_objects_Trying_to_coerce_them_sequentially"));
        for (int i = 1; i < inGeoms.length; ++i) {
          if (log.wasCancelled())
            throw new FlException(FlLocale.getErrorString("Import_cancelled."));
          result = EquGeom.coerce(new EquGeom[]{result, inGeoms[i]}, sdim, maxdim);       
        }
      }
      else
        ECADReader.getRunLog().addWarning(FlLocale.getErrorString("Failed_to_coerce_two_objects_Ignores_the_second_object"));
    }

    return result;
  }
  
  
  /**
   * Uses workplane code 10, which is placed by moving along z.
   */
  public EquGeom to3D(double thickness, double height) throws FlException
  {
    return to3D(thickness, height, 10);
  }
  
  
  /**
   * Only 2D geometries are converted; others return a clone. The geometry is extruded by thickness
   * when positive, else embedded, on the quick workplane for proj, and the Equs shift up a
   * dimension only when extruded. The result is then moved by height along z for proj 10 or along
   * x for proj 11; any other proj throws after the geometry was built.
   */
  public EquGeom to3D(double thickness, double height, int proj) throws FlException 
  {
    if (geometry.getSDim() != 2)
      return (EquGeom)this.clone();

    Prop inProp = new Prop();
    WorkPlane wplane = 
        WorkPlaneHelper.evalQuickWorkPlane(proj, 0.0);

    wplane.getQuickType();
    wplane.getMatrix();
    inProp.setArray2DDouble("wrkpln", wplane.getMatrix());
    
    EquGeom result;
    if (thickness > 0) {
      inProp.setArray2DDouble("distance", new double[][]{{thickness}});
      result = new EquGeom(((Geom2)geometry).extrude(inProp));
    }
    else
      result = new EquGeom(((Geom2)geometry).embed(inProp));
    
    result.shiftEdim(this, thickness > 0);
    if (proj == 10)
      result = result.move(new double[]{0, 0, height});
    else if (proj == 11)
      result = result.move(new double[]{height, 0, 0});
    else
      throw new FlException("Internal_error_Invalid_workplane_parameters");
    
    return result;
  }
  
  
  public static Geom[] toGeomArray(final EquGeom[] input) throws FlException
  {
    Geom[] out = new Geom[input.length];
    for (int i = 0; i < out.length; i++)
      out[i] = input[i].getGeom();
    return out;
  }
  
  
  /**
   * Clones the highest-dimension Equ of each input.
   */
  public static Equ[] toEquArray(final EquGeom[] input) throws FlException
  {
    Equ[] out = new Equ[input.length];
    for (int i = 0; i < out.length; i++)
      out[i] = (Equ)input[i].getEqu().clone();
    return out;
  }
  
  
  /**
   * Collects objects through ECADUtil.findGeoms and unites them with csg, adding the result, or
   * the single match itself, to geoms; with geomassoc false the united object is also passed
   * through del() with no domains. Returns true when nothing matched.
   */
  public static boolean csgByCoeff(final ArrayList geoms,
                                   final String name, 
                                   final String value, 
                                   final int tdim, int blockdim, int verb,
                                   final Prop prop, final boolean geomassoc) 
                                   throws FlException 
  { 
    int prev = geoms.size(); 
    ArrayList cg = ECADUtil.findGeoms(geoms, name, value, blockdim, 
                                      verb, true); 
    if (cg.size() > 1) { 
      EquGeom[] arr = new EquGeom[cg.size()]; 
      cg.toArray(arr);
      geoms.add(geomassoc ? 
            EquGeom.csg(arr, tdim, prop, geoms) : 
            (EquGeom.csg(arr, tdim, prop, geoms)).del());
    } 
    else if (cg.size() == 1) { 
        geoms.add(cg.get(0)); 
    }
    else 
      return true;
    
    // True only when geoms ends with prev - cg.size() + 1 entries; csg uses geoms as its failure
    // list, so each object it drops is appended and makes this false. E.g. prev 10 with 3 matches
    // needs 8 entries.
    return (prev == cg.size() + geoms.size() - 1);
  }
  
  
  /**
   * Builds an Equ for dim with one coefficient whose entry 0 is layer_number, which the all-zero
   * index points every entity at; replaces any Equ of that dimension.
   */
  public void createEqu(int dim, String name, int layer_number) throws FlException
  {
    Equ u = new Equ(dim);
    u.setInd(new int[geometry.getNDom()[dim]]);
    Coeff c = emptyCoeff(name);
    c.set(0, new CoeffValue(layer_number));
    u.set(name, c);
    setEqu(dim, u);
  }
  
  
  /**
   * Requires an Equ of dimension dim; writes val into entries 0 through equ.length() - 1,
   * replacing any coefficient of that name.
   */
  public void addCoeff(int dim, String name, String val) throws FlException {
    Equ equ = getEqu(dim);
    Coeff c = emptyCoeff(name);
    for(int i = 0; i < equ.length(); ++i)
      c.set(i, new CoeffValue(val));
    equ.set(name, c);
  }
  
  
  /**
   * Scalar coefficient (TensorCoeffSpec of size 1) whose default is the DEF marker.
   */
  public static Coeff emptyCoeff(String name) 
  {
    return new Coeff(name, new TensorCoeffSpec(1, true, ""), 
                     new CoeffValue(DEF));
  }
  
  /**
   * Clone of equ whose index array is narrowed to the given positions; null input gives null.
   */
  public static Equ subEqu(Equ equ, int[] ind)
  {
    if(equ != null)
    {
      Equ equ_ = (Equ)equ.clone();
      equ_.setInd(FlArrayUtil.arrayInd(equ.getInd(), ind));
      return equ_;
    }
    else
      return null;
  }
  
  
  /**
   * Wherever an entry of the dimension-0 layer coefficient already contains layer, appends
   * layerNum; e.g. {3, 5} with layer 5 and layerNum 7 becomes {3, 5, 7}. Requires that Equ and
   * coefficient to exist.
   */
  public void addLayerNumber(int layerNum, int layer)
  {
    Coeff c = getEqu(0).get("layer");
    for(int i = 0; i < c.length(); ++i)
    {
      CoeffValue cw = c.get(i);
      boolean add = false;
      
      for(int j = 0; j < cw.length(); ++j)
        add |= layer == cw.getInt(j);
      
      if(add)
        cw.setInt(cw.length(), layerNum);
    }
  }
}
