package com.mivalio.view.util;

import com.mivalio.util.FlException;
import com.mivalio.view.aa;
import com.mivalio.view.u;

/**
 * Client-side updates of draw objects after their geometries changed on the server.
 */
public class DrawUtil {

  public static String[] getLabels(u[] objs) {
    String[] res = new String[objs.length];
    for (int k = 0; k < objs.length; k++)
      res[k] = objs[k].m();
    return res;
  }

  public static String[] getTags(u[] objs) {
    String[] res = new String[objs.length];
    for (int k = 0; k < objs.length; k++)
      res[k] = objs[k].g().getTag();
    return res;
  }

  /**
   * Copies of objs under the tags names, with the same labels. setHistory is whether their
   * creation belongs to the model history, which the commands write themselves.
   */
  public static u[] createCopies(u[] objs, String[] names, boolean setHistory)
      throws FlException {
    u[] res = new u[objs.length];
    for (int k = 0; k < objs.length; k++)
      res[k] = objs[k].getCopy(names[k], null);
    return res;
  }

  /**
   * Moves objs by dist and adds them to views when given.
   */
  public static void paste(aa views, u[] objs, double[] dist) throws FlException {
    for (u o : objs)
      translate(o, dist);
    if (views != null)
      views.add(objs, null);
  }

  public static void move(aa views, u[] objs, double[] dist) throws FlException {
    for (u o : objs)
      translate(o, dist);
    views.getDrawLayer().getViewPanel().refresh();
  }

  /**
   * Objects rotated on the server: their display data is fetched again.
   */
  public static void rotate(aa views, u[] objs, double angle, double[] axis, double[] center)
      throws FlException {
    reload(views, objs);
  }

  /**
   * Objects scaled on the server: their display data is fetched again.
   */
  public static void scale(aa views, u[] objs, double[] factors, double[] center)
      throws FlException {
    reload(views, objs);
  }

  private static void translate(u o, double[] dist) throws FlException {
    o.getMesh().getPlacement().translate(dist);
    o.g().invalidateSnapPoints();
  }

  private static void reload(aa views, u[] objs) throws FlException {
    for (u o : objs) {
      o.g().initMesh(true);
      o.g().invalidateSnapPoints();
    }
    views.getDrawLayer().getViewPanel().refresh();
  }
}
