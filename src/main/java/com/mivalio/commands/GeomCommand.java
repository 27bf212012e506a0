/*
 * Gives geometry commands shared helpers on top of FlCommand. Some helpers read, write, add and
 * remove JGeom objects in the FL workspace by tag. Others build and remove objects in the view set
 * reached through Gui's draw layer. Static helpers map a dimension and type to a short code, and
 * the class also writes the "% Geometry" history header. Commands are kept on reset unless a
 * subclass overrides keepWhenReset.
 */
package com.mivalio.commands;

import com.mivalio.controls.FlLocale;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.Gui;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.server.FL;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.view.DrawLayer;
import com.mivalio.view.aa;
import com.mivalio.view.u;

import java.util.ArrayList;

public abstract class GeomCommand extends FlCommand {

  public GeomCommand() {
    super();
  }

  public GeomCommand(boolean oper, boolean plottesse, String actionName) {
    super(oper, plottesse, actionName);
  }

  public GeomCommand(String name, boolean oper, boolean plottesse, String actionName) {
    super(name, oper, plottesse, actionName);
  }

  // -------------------------------------------------------------------------
  //  Geometry access
  // -------------------------------------------------------------------------
  protected JGeom getGeom(String geomTag) {
    // Looks the tag up in the current workspace on every call; nothing is cached.
    WorkSpace ws = FL.getWorkSpace();
    return ws.getJGeom(geomTag);
  }

  protected JGeom[] getGeoms(String[] geomTags) {
    JGeom[] res = new JGeom[geomTags.length];
    for (int i = 0; i < geomTags.length; i++)
      res[i] = FL.getWorkSpace().getJGeom(geomTags[i]);
    return res;
  }

  protected void setGeom(String tag, JGeom geom) {
    FL.getWorkSpace().setJGeom(tag, geom);
  }

  protected void setGeoms(String[] tags, JGeom[] geoms) {
    // Loops over geoms.length, so tags must be at least as long.
    for (int i = 0; i < geoms.length; i++) {
      setGeom(tags[i], geoms[i]);
    }
  }


  protected String addGeom(JGeom geom) {
    return FL.getWorkSpace().addJGeom(geom);
  }

  protected String[] addGeoms(JGeom[] geoms) {
    // The returned tags are in the same order as the input geometries.
    String[] tags = new String[geoms.length];
    for (int i = 0; i < geoms.length; i++)
      tags[i] = addGeom(geoms[i]);
    return tags;
  }

  protected void removeGeom(String tag) {
    FL.getWorkSpace().removeJGeom(tag);
  }

  protected void removeGeoms(String[] tags) {
    for (int i = 0; i < tags.length; i++)
      FL.getWorkSpace().removeJGeom(tags[i]);
  }

  // Returns a copy of each geometry - the copies are unnamed.
  protected JGeom[] copyGeoms(String[] geomTags) throws FlException {
    JGeom[] res = new JGeom[geomTags.length];
    for (int i = 0; i < geomTags.length; i++) {
      JGeom copy = getGeom(geomTags[i]).getCopy(false);
      res[i] = copy;
    }
    return res;
  }

  // -------------------------------------------------------------------------
  //  GUI/visualization
  // -------------------------------------------------------------------------
  protected DrawLayer getDrawLayer() {
    return Gui.getDrawLayer();
  }

  protected aa getViewSet() {
    // Every view helper below goes through this, so they all act on the draw layer Gui currently
    // returns.
    return getDrawLayer().x();
  }

  protected u[] getGeomObjects(String[] geomTags) {
    return getViewSet().a(geomTags);
  }

  protected int[] getObjectIds(String[] geomTags) {
    // Returns one h() value per object that a() gives back, in that order.
    u[] viewObjects = getViewSet().a(geomTags);
    int[] objIds = new int[viewObjects.length];
    for (int i = 0; i < viewObjects.length; i++) 
      objIds[i] = viewObjects[i].h();
    return objIds;
  }


  protected void createObjects(String[] tags, String[] prefixes) throws FlException {
    createObjects(getDrawLayer(), tags, prefixes, false, false);
  }

  protected void createObjects(String[] tags, String[] prefixes, boolean setHistory) 
      throws FlException {
    createObjects(getDrawLayer(), tags, prefixes, false, setHistory);
  }

  protected void createObjects(DrawLayer drawLayer, String[] tags, String[] prefixes, 
                               boolean select, boolean setHistory)
      throws FlException
  {
    // A null or empty tag array is a no-op.
    if (tags == null || tags.length == 0)
      return;

    aa views = drawLayer.x();
    ArrayList drawObjList = new ArrayList(tags.length);
    FlStringList msgList = new FlStringList();
    // Saves the ignore-next flag so each iteration can suppress dialogs and restore the flag in
    // finally, even when the exception is rethrown.
    boolean showWAS = MessageDlg.getIgnoreNext();
    for(int i=0; i < tags.length; i++) {
      // Cleared before each construction so that lastError reflects only this tag.
      MessageDlg.clearLastError();
      MessageDlg.setIgnoreNext(true);
      try {
        u drawObj = new u(views, drawLayer, tags[i], prefixes[i]);
        drawObjList.add(drawObj);
        if(MessageDlg.lastError() != null) {          
          msgList.add(MessageDlg.lastError());
        }
      } catch(FlException e) {
        // With one tag the original exception propagates. With several tags its message is
        // collected and the loop goes on.
        if(tags.length == 1) {
          throw e;
        } else {
          msgList.add(e.getMessage());
        }
      } finally {
        MessageDlg.setIgnoreNext(showWAS);
      }

    }
    int sz = tags.length;
    int nOk = drawObjList.size();
    // All the objects that were built are added in one call. The view panel is refreshed only when
    // they are selected.
    if(nOk > 0) {
      u[] drawObjs = new u[nOk];
      drawObjList.toArray(drawObjs);
      views.add(drawObjs, null, select, setHistory);
      if (select) {
        views.getDrawLayer().getViewPanel().refresh();
      }
    }

    // For example, with 5 tags and 3 built, the pair reads "2/3" and the summary is shown later.
    // If none were built, it is thrown. When every object was built but warnings were recorded,
    // only the last warning is shown.
    if(nOk != sz) {
      FlException failMsg = new FlException("Failed_to_create_geometry_objects.");
      failMsg.addParameterPair("Failed/Created", (sz-nOk)+"/"+nOk);
      final StringBuffer errMsgs = new StringBuffer();
      for(int i=0; i < msgList.size(); i++) {
        errMsgs.append("\n    ").append(FlLocale.getErrorString(msgList.get(i)));
      }
      failMsg.addParameterPair("Error_messages", errMsgs.toString());
      if (nOk == 0)
        throw failMsg;
      else
        MessageDlg.showLater(failMsg);
    } else if (msgList.size() > 0) {
      MessageDlg.showLater(msgList.get(msgList.size()-1));
    }
  }


  protected void deleteObjects(String[] tags) {
    getViewSet().remove(tags);
  }

  // -------------------------------------------------------------------------
  //  Dimension/type code handling
  // -------------------------------------------------------------------------
  protected static String typeCode(int dim, int type) {
    // For example, typeCode(3, 2) gives "F" and typeCode(2, 2) gives "CO". Dimension 1 maps type 0
    // to "PT" and every other type to "I". Any dimension outside 1–3 gives "CO".
    switch(dim) {
    case 1:
      return codeForDim1(type);
    case 2:
      return codeForDim2(type);
    case 3:
      return codeForDim3(type);            
    default:
      return "CO";
    }
  }

  protected static String codeForDim1(int type) {
    switch (type) {
    case 0:
      return "PT";
    default:
      return "I";
    }
  }
  protected static String codeForDim2(int type) {
    switch (type) {
    case 0:
      return "PT";
    case 1:
      return "B";
    default:
      return "CO";
    }
  }

  protected static String codeForDim3(int type) {
    switch (type) {
    case 0:
      return "PT";
    case 1:
      return "B";
    case 2:
      return "F";
    default:
      return "CO";
    }
  }


  /**
   * Writes a "% Geometry" header only when lastCommand is not a GeomCommand or has a different fem
   * index. A run of geometry commands on one geometry therefore shares one header. The number
   * appears only for multiple geometries.
   */
  public String addGetFemFemHist() {
    String h = "";
    // For example, when isMultiGeom is true and the fem index is 1, the header reads "% Geometry
    // 2".
    int idx = getFemIdx();
    if (!(lastCommand instanceof GeomCommand) || idx != lastCommand.getFemIdx()) {
      h += "\n% Geometry";
      if (isMultiGeom()) {
        h += " " + getGeomNumber();
      }
      h += "\n";
    }

    return h + super.addGetFemFemHist();
  }

  protected int getGeomNumber() {
    // Turns the zero-based fem index into a one-based number.
    return getFemIdx() + 1;
  }

  public boolean keepWhenReset() {
    return true;
  }
}
