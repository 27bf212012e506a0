/*
 * Holds the features of one ODB++(X) layer and merges them into solids. The group inherits
 * polarity, net and text attributes from its parent, and during parsing startElement collects
 * attributes and adds pad, line and surface children. getGeoms walks runs of consecutive features
 * that share a polarity, turns lines into solids, merges each run per net or per polarity, and
 * adds or subtracts it from the running result. A negative layer is finally cut out of the board
 * outline, and shouldImportLayer decides which layers take part for a given drill span.
 */
package com.mivalio.geom.ecad;

import com.mivalio.controls.FlLocale;
import com.mivalio.geom.Geom;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.util.Prop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ODBppFeatureGroup extends ODBppBaseObject {

  /**
   * Operation code passed to EquGeom.csgByCoeff when merging the features of one net or one
   * polarity.
   */
  public static final int CSG_OPERATION = 2;

  protected int layer;
  protected static int counter;

  /**
   * POL, NET and TEXT are copied from the parent when it has them, so children created by this
   * group can read them as parent attributes.
   */
  public ODBppFeatureGroup(ECADObject parent, int layer) throws FlException {
    super(parent);
    // Inherit relevant attributes
    if (hasParentAttr("POL"))
      setAttr.put("POL", getParentAttr("POL"));
    if (hasParentAttr("NET"))
      setAttr.put("NET", getParentAttr("NET"));
    if (hasParentAttr("TEXT"))
      setAttr.put("TEXT", getParentAttr("TEXT"));

    this.layer = layer;

  }

  public ODBppObject startElement(String qName, HashMap atts) throws FlException {
    ODBppSurfaceObject newObj;
    int currelt = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, qName);
    // In quick-reading mode no content is collected, but element indices are still pushed so that
    // the nesting stays balanced.
    if (!getFile().isQuickReading()) {
      switch (currelt) {
        // All XML attributes of element 18 are copied, overwriting inherited values that have the
        // same key.
        case 18:
          for (Iterator it = atts.keySet().iterator();it.hasNext();) {
            Object o = it.next();
            setAttr.put(o, atts.get(o));
          }
          break;
        case 19:
          addChild(new ODBppPadObject(this, layer, atts));
          break;
        case 20:
        case 21:
          addChild(new ODBppLineObject(this, layer, atts));
          break;
        // A surface gets its own object, which is returned so that it receives the nested
        // elements. Its index is not pushed here, and its endElement hands control back to this
        // group once its own stack is empty.
        case 22:
          newObj = new ODBppSurfaceObject(this, layer);
          addChild(newObj);
          return newObj;
      }
    }
    hierarchy.add(currelt);
    return this;
  }

  /**
   * Returns the objects from this group. This is done in two steps. First,
   * the lines are converted to solids and merged with the other objects, and then
   * the results are merged with each other.
   * If the provided layer is class "DRILL", then only geoms in it that overlap
   * drlspan will be added.
   */
  public EquGeom [] getGeoms(int drlspan) throws FlException {
    counter = 0;
    EquGeom [] geoms;
    FlIORunnable fio = getFile().getRunnable();
    if (shouldImportLayer(drlspan)) {
      
      BasicRunLog log = new BasicRunLog(fio, "Importing_layer_number_X#"+layer);
      geoms = super.getGeoms(drlspan);
      try {
        EquGeom result = null;
        Prop fProp = getFile().getProp();
        // With one geometry, or with grouping set to none, the children's geometries are returned
        // unmerged.
        if (geoms.length > 1 && !fProp.getString("grouping").equals("none")) {
          ArrayList customSolids = new ArrayList();
          ArrayList edges = new ArrayList();
          ArrayList others = new ArrayList();
          ArrayList lines = new ArrayList();
          // Each pass of the outer loop handles one run of features; result carries the merged
          // solid from one run to the next.
          for (int i = 0; i < geoms.length; i++) {
            edges.clear();
            lines.clear();
            FlUniqueStrList nList = new FlUniqueStrList();
            String pos = geoms[i].getEqu().get("pol").get(0).getPlain(0,0);
            
            // Collect the consecutive objects with the same polarity
            if (pos.equals("N") || drlspan < 0) {
              nList.add("none");              
            }
            for (; i < geoms.length; i++) {
              if (geoms[i].getEqu().get("pol").get(0).getPlain(0,0).equals(pos)) {
                if (pos.equals("P") && drlspan >= 0)
                  nList.add(geoms[i].getEqu().get("net").get(0).getPlain(0,0));
                // Type 1 geometries are lines, which must be made solid first; all other
                // geometries go straight to the merge list.
                if (geoms[i].getGeom().getType() == 1) {
                  lines.add(geoms[i]);
                } else {
                  edges.add(geoms[i]);
                }
              } else {
                break;
              }
            }
            // The inner loop stops on the first feature of a different polarity, and stepping back
            // lets the outer i++ land on it so it starts the next run. At the end of the array
            // there is no step back, which ends the outer loop.
            if (i < geoms.length) i--;

            // Process geometries
            
            int len2 = edges.size()+lines.size();
            
            Prop prop = Geom.getEmptyInProp();
            if (fProp.getInt("repair") == 1) {
              prop.init("repairtol", fProp.getDouble("repairtol"));
            }
            
            // Convert the line objects to solids.
            EquGeom [] legs = new EquGeom [lines.size()];
            lines.toArray(legs);
            // Line solids join the merge list; customSolids gathers extra solids that are returned
            // separately at the end.
            legs = ECADUtil.convertToSolidLines(legs, prop, customSolids);
            for (int j = 0; j < legs.length; j++) {
              edges.add(legs[j]);
            }
            
            // Perform CSG operation
            prop = Geom.getEmptyInProp();
            if (fProp.getInt("repair") == 1) {
              prop.init("repairtol", fProp.getDouble("repairtol"));
            }
            for (int nn = 0; nn < nList.size(); nn++) {
              if (drlspan >= 0 && pos.equals("P")) {
                EquGeom.csgByCoeff(edges, "net", nList.get(nn), CSG_OPERATION, 0, 0,
                    prop, false);
              } else {
                EquGeom.csgByCoeff(edges, "pol", "*", CSG_OPERATION, 0, 0, prop,
                    false);
              }
              if (drlspan >= 0)
                log.setProgress((double)(i - len2*(nList.size()-nn-1)/nList.size())/geoms.length);
              if (log.wasCancelled())
                throw new FlException(FlLocale.getErrorString("Import_cancelled."));
            }
            // The result of earlier runs becomes g0, so this run's pieces are combined with it.
            if (result != null)
              edges.add(0, result);
            EquGeom [] gg = new EquGeom [edges.size()];
            edges.toArray(gg);

            if (gg.length > 1) {
              // Create unique names and perform the union operation
              
              String [] ns = new String [gg.length];
              String sf = "";
              for (int n = 0; n < gg.length; n++) {
                // Positive runs build g0+g1+... as a union, and negative runs build g0-g1-...,
                // which removes them from g0. For runs P(a,b) then N(c), the first pass gives a+b
                // and the second gives that result minus c; if the first run is negative, its
                // first piece is g0.
                if (n > 0) sf += pos.equals("N") ? "-" : "+";
                ns[n] = "g"+n;
                sf += ns[n];
                
              }
              Prop empty = Geom.getEmptyInProp();
              if (fProp.getInt("repair") == 1) {
                empty.init("repairtol", fProp.getDouble("repairtol"));
              }              
              empty.setVectorString("ns", ns);
              empty.set("sf", sf);
              result = EquGeom.csg(gg, 2, empty, customSolids).del();
            } else if (gg.length == 1) {
              result = gg[0];
            }
          }
          
          // For a negative layer, subtract the result from the board outline
          
          if (drlspan >= 0 && layer == drlspan &&
              getTable("layers").getRow(drlspan).getCol(7).equals("N")) {
            // When the imported layer is the drill span itself and column 7 of its row is N, the
            // merged copper is cut out of the board outline. If the step has no outline, a
            // dielectric block over the result's bounds is used instead, tagged with net
            // NEGATIVE_LAYER plus the layer number.
            EquGeom anti = ((ODBppStep)parent).getBoardOutline(1);
            if (anti == null) {
              anti = ECADUtil.getDielectric(ECADUtil.getBounds(new EquGeom [] { result }, null), fProp, 1);
            }
            ECADUtil.initCoeffs(anti, drlspan);
            ECADUtil.initNetCoeff(anti, "NEGATIVE_LAYER"+drlspan);
            EquGeom [] g2 = new EquGeom [] { anti, result };
            Prop empty = Geom.getEmptyInProp();
            if (fProp.getInt("repair") == 1) {
              empty.init("repairtol", fProp.getDouble("repairtol"));
            }
            String [] ns = new String [] { "g1", "g2" };
            empty.setVectorString("ns", ns);
            empty.set("sf", "g1-g2");
            result = EquGeom.csg(g2, 2, empty, customSolids);
          }
          // The merged solid comes first, followed by the custom solids gathered during line
          // conversion.
          geoms = new EquGeom [1+customSolids.size()];
          geoms[0] = result;
          for (int i1 = 0; i1 < customSolids.size(); i1++) {
            geoms[i1+1] = (EquGeom)customSolids.get(i1);
          }
          if (log.wasCancelled())
            throw new FlException(FlLocale.getErrorString("Import_cancelled."));
        }
      } finally {
        // The finally block runs also when an exception or a cancellation leaves early, so
        // progress is completed and the log closed.
        if (drlspan >= 0)
          log.setProgress(1);
        log.finished();
      }
    } else {
      geoms = new EquGeom [0];
    }
    return geoms;
  }

  /**
   * Checks if the layer should be imported or not. It is either specified explicitly, or
   * implicitly because it is a drill layer and is overlapping the specified drill layer
   * span.
   */
  protected boolean shouldImportLayer(int drlspan) {
    ECADTable layers = getTable("layers");
    // Without a drill span or a layer number, every layer is imported; otherwise a span that is
    // itself a drill layer, or a layer not marked for import, is skipped.
    if (drlspan >= 0 && layer >= 0) {
      String col2 = layers.getRow(drlspan).getCol(2);
      if (col2.equals("DRILL") || !layers.getRow(layer).doImport()) {
        return false;
      }
      // A drill layer is imported when drlspan lies within its span: column 8 holds two layer
      // names separated by a colon, each resolved through column 1 to the number in column 0. If
      // the names map to 2 and 5, drlspan 3 imports and drlspan 6 does not; a layer with no span
      // is imported.
      if (layers.getRow(layer).getCol(2).equals("DRILL")) {
        String span = layers.getRow(layer).getCol(8);
        if (span != null) {
          String [] tokens = FlStringUtil.strSplit(span,':');
          int ctop = layers.getRow(tokens[0],1).toInt(0);
          int cbot = layers.getRow(tokens[1],1).toInt(0);
          if (drlspan < ctop || drlspan > cbot) {
            return false;
          }
        }
      } else {
        // Any other layer is imported only when it is the span layer itself.
        return layer == drlspan;
      }
      return true;
    
    } else {
      return true;
    }
  }

}
