package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.SDim;
import com.mivalio.geom.GeomInfo;
import com.mivalio.server.FL;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlNumberUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Xmesh;

import java.util.HashMap;
import java.util.Map;

public class GeometricPropCmd extends FlCommand {

  /**
   * The contained properties.
   */
  private FlProperties properties = new FlProperties();

  /**
   * The domain/boundary/edge dimension to compute on
   */
  private int eDim;

  /**
   * The domains/boundaries/edges to compute on
   */
  private int[] dl;

  /**
   * The density expression
   */
  private String density;

  /**
   * The area expression
   */
  private String area;

  /**
   * The boundaries to be used in the case volume or surface area
   */
  private int[] bnds;

  /**
   * The sdim for axisymmetric goodies.
   */
  private SDim sdim;

  /**
   * Do we use full precision in the output expressions.
   */
  private boolean fullPrecision;

  /**
   * Sets up the computation of the properties
   */
  public GeometricPropCmd(GeomInfo geomInfo, int geomIndex, int eDim, int[] dl, String frame,
      String density, String area, SDim sdim, boolean fullPrecision) {
    // Stored 1-based, as the server expects.
    properties.addProp("geomnum", Integer.toString(geomIndex + 1), 2);
    if (frame != null)
      properties.addProp("frame", frame, 6);
    this.eDim = eDim;
    this.dl = dl;
    this.sdim = sdim;
    this.density = "(" + density + ")";
    this.area = "(" + area + ")";
    this.fullPrecision = fullPrecision;
    // Below 3D the area expression scales the mass density. Mass and moments are then weighted by
    // it, while the volume integral "1" is not.
    if (eDim < 3)
      this.density += "*(" + area + ")";

    if (eDim > 1) {
      // Compute the bnds of the domain in case we compute the volume
      int[][] bd = geomInfo.getAdj().getAdjacency(eDim, eDim - 1);
      // Counts, for each entity of dimension eDim-1, how many selected domains it bounds. This
      // lets bnds tell a boundary between two selected domains from an outer one.
      int[] marks = new int[geomInfo.getNDom()[eDim - 1]];
      for (int i = 0; i < dl.length; i++)
        for (int j = 0; j < bd[dl[i]].length; j++)
          marks[bd[dl[i]][j]]++;
      bnds = FlArrayUtil.find(marks, 1);
    }
  }

  public CommandOutput evalOnServer() throws FlException {

    Xmesh geomreader = FL.getWorkSpace().getXmesh();

    Prop p = properties.toProp();
    p.check("geomnum");
    int[] geomnum = p.getVectorInt("geomnum");

    // Copy solution if the frame have changed
    p.check("frame");
    // The solution is supplied only when the requested frame differs from the geometry's reference
    // frame.
    if (p.got("frame")) {
      String uframe = p.getVectorString("frame")[0];
      if (!uframe.equals(geomreader.getReferenceFrame(geomnum[0])))
        p.initSolution("u", FL.getWorkSpace().getSolution());
    }
    p.initInt("edim", eDim);

    String[] coords = sdim.sDimCompute();
    boolean axisymm = sdim.isAxisymmetric();
    if (eDim == 0) {
      return evalPoint(geomreader, coords, p);
    } else {
      // Domain numbers go to the server 1-based.
      p.initVectorInt("dl", FlArrayUtil.add(dl, 1));

      // Compute additional stuff like center of mass and inertia
      FlStringList lst = new FlStringList();

      // Volume
      lst.add("1");
      lst.add(density); // mass
      for (int i = 0; i < coords.length; i++)
        lst.add(density + "*" + coords[i]); // integral(density*x^i)
      /*
       * The axisymmetric expressions are read back from the end of the
       * result list, so their order here must match the order below.
       */
      if (axisymm) {
        lst.add("2*pi*" + coords[0]); // volume in axisymmetric coords
        lst.add(density + "*2*pi*" + coords[0] + "^3"); // I00
        if (coords.length == 1)
          lst.add(area + "*2*pi*" + coords[0]); // area in axisymmetric coords
      }

      // vint follows lst order: 0 volume, 1 mass, 2..1+n the first moments, then the axisymmetric
      // extras at the end.
      double[][][] vint = geomreader.postInt(lst.toArray(), p);

      // Get the volume and the mass
      String volume = formatValue(vint[0][0][0]);
      double mass = vint[1][0][0];

      // Compute the center of mass
      double[] com = new double[coords.length];
      String cc = "(";
      for (int i = 0; i < coords.length; i++) {
        // Mass 0 gives NaN, which is printed as such in cc. It is then reset to 0, so the inertia
        // expressions stay numeric.
        com[i] = vint[2 + i][0][0] / mass;
        // In axisymmetric geometry the radial center of mass lies on the axis.
        if (axisymm && i == 0)
          com[i] = 0;
        if (i > 0)
          cc += ", ";
        cc += formatValue(com[i]);
        if (Double.isNaN(com[i]))
          com[i] = 0;
      }
      cc += ")";

      // base counts back from the end of vint. With one axisymmetric coordinate the list has 6
      // entries: 5 is the area term, 4 I00, 3 the volume.
      int base = 1;
      String vol1Daxi = "", vol2Daxi = "", I00 = "";
      if (axisymm) {
        if (coords.length == 1) {
          vol2Daxi = formatValue(vint[vint.length - base++][0][0]);
        }
        I00 = formatValue(vint[vint.length - base++][0][0]);
        vol1Daxi = formatValue(vint[vint.length - base][0][0]);
      }

      Map outMap = new HashMap();

      // Compute inertia tensor only if we compute the volume
      if (eDim == coords.length && eDim > 1) {
        addInertiaProps(outMap, geomreader, coords, com, p, 3);
      }

      outMap.put("volume", volume);
      outMap.put("centerofmass", cc);
      outMap.put("volumeaxi", vol1Daxi);
      if (axisymm) {
        outMap.put("I00", I00);
        if (coords.length == 1) {
          outMap.put("volume1Daxi", vol2Daxi);
        }
      }

      // Compute surface area in case we compute the volume
      if (eDim > 1) {
        // p is switched to the boundaries here and no longer describes the selected domains.
        p.initVectorInt("dl", FlArrayUtil.add(bnds, 1));
        p.initInt("edim", eDim - 1);

        double[][][] surfi = null;
        if (axisymm) {
          surfi = geomreader.postInt(new String[] { "1", "2*pi*" + coords[0] }, p);
        } else {
          surfi = geomreader.postInt(new String[] { "1" }, p);
        }
        double surfaceArea = surfi[0][0][0];
        outMap.put("surfacearea", formatValue(surfaceArea));
        if (axisymm) {
          double axisSurfaceArea = surfi[1][0][0];
          outMap.put("areaaxi", formatValue(axisSurfaceArea));
        }
      }

      CommandOutput outData = new CommandOutput(1);
      outData.set(0, outMap);
      return outData;
    }
  }

  /**
   * Compute the inertia tensor in the space dimensions. Only designed for domain
   * integration
   */
  private void addInertiaProps(Map outMap, Xmesh geomreader, String[] coords, double[] com,
      Prop p, int maxDim) throws FlException {
    int nX = coords.length;

    // Expressions to compute inertia tensor in the magnitudes
    // ixx = m*((y-ycm)^2+(z-zcm)^2)
    // ixy = -m*(x-xcm)*(y-ycm)
    // iyy = m*((x-xcm)^2+(z-zcm)^2)
    // Note that the order of the expressions in this list MUST correspond with
    // the order that they are interpreted below.
    FlStringList lst = new FlStringList();
    // 3D order per i: diagonal (i,i), then off-diagonal (i,i+1). That gives xx, xy, yy, yz, zz, zx
    // in vint 0..5.
    if (nX == 3) {
      for (int i = 0; i < nX; i++) {
        lst.add(density + "*((" + coords[(i + 1) % 3] + "-(" + com[(i + 1) % 3] + "))^2+("
            + coords[(i + 2) % 3] + "-(" + com[(i + 2) % 3] + "))^2)");
        lst.add("-" + density + "*(" + coords[i] + "-(" + com[i] + "))*("
            + coords[(i + 1) % 3] + "-(" + com[(i + 1) % 3] + "))");
      }
    } else {
      // 2D case
      lst.add(density + "*(" + coords[1] + "-(" + com[1] + "))^2");
      lst.add("-" + density + "*(" + coords[0] + "-(" + com[0] + "))*(" + coords[1] + "-("
          + com[1] + "))");
      lst.add(density + "*(" + coords[0] + "-(" + com[0] + "))^2");
      // we need to add the radial distance for 2D
      lst.add(density + "*((" + coords[0] + "-(" + com[0] + "))^2+" + "("
          + coords[1] + "-(" + com[1] + "))^2)");
    }

    double[][][] vint = geomreader.postInt(lst.toArray(), p);
    String[] inertia = new String[nX * 2];
    for (int i = 0; i < inertia.length; i++) {
      inertia[i] = formatValue(vint[i][0][0]);
    }

    // The inertia tensor is symmetric matrix
    // For 3D we represent the tensor as a vector of the diagonal elements
    // followed by the off diagonal elements in the order (1,2), (2,3), (3,1).
    double[] A = new double[nX * (nX + 1) / 2];
    // A is filled as xx, xy, yy, zx, yz, zz, i.e. rows of the lower triangle
    // (0,0),(1,0),(1,1),(2,0),(2,1),(2,2). In 2D only the first three are used.
    A[0] = vint[0][0][0];
    A[1] = vint[1][0][0];
    A[2] = vint[2][0][0];
    if (nX == 3) {
      A[3] = vint[5][0][0];
      A[4] = vint[3][0][0];
      A[5] = vint[4][0][0];
    }

    // Compute the eigenvalues for the modes
    double[] eigs = new double[nX];
    double[][] eigv = new double[nX][nX];
    FlArrayUtil.eigSymmetric(A, eigs, eigv);

    // Store the inertia tensor
    String[] labels = new String[nX * 2];
    int cnt = 0;
    for (int i = 0; i < nX; i++) {
      for (int j = 0; j <= i; j++) {
        // Compute the J index
        int jind = j;
        // Row 2 shifts j so the labels follow vint order: I00, I10, I11, I21, I22, I20.
        if (i == 2) {
          jind = (j + 1) % 3;
        }
        labels[cnt++] = "I" + i + jind;
      }
    }
    if (nX == 2) {
      // In 2D the fourth integral, the radial term, is stored as I22.
      labels[3] = "I22"; // Add radial distance
    }
    for (int i = 0; i < inertia.length; i++) {
      outMap.put(labels[i], inertia[i]);
    }
    // Store the eigenvalues
    for (int i = 0; i < nX; i++) {
      outMap.put("I" + i, formatValue(eigs[i]));
    }
    // Store the eigenvectors
    for (int i = 0; i < nX; i++) {
      String exp = "(";
      double[] ev = new double[nX];
      double nrm = 0;
      for (int j = 0; j < nX; j++) {
        ev[j] = eigv[j][i];
        nrm += ev[j] * ev[j];
      }
      // Column i of eigv is the i-th eigenvector. It is scaled to unit length before formatting.
      nrm = 1 / Math.sqrt(nrm);
      for (int j = 0; j < nX; j++) {
        if (j > 0)
          exp += ", ";
        exp += formatValue(ev[j] * nrm);
      }
      exp += ")";
      outMap.put("e" + i, exp);
    }
  }

  private CommandOutput evalPoint(Xmesh geomreader, String[] coords, Prop p)
      throws FlException {

    // We can do max two points but it may be one
    double[][][][] loc = new double[Math.min(2, dl.length)][][][];
    for (int i = 0; i < loc.length; i++) {
      p.initInt("dl", dl[i] + 1);
      // Integrating the coordinate expressions over a point yields its coordinates.
      // loc[i][k][0][0] is coordinate k of point i.
      loc[i] = geomreader.postInt(coords, p);
    }

    // Get perimeter
    boolean axisymm = sdim.isAxisymmetric();
    double perimeter = 0;
    if (axisymm) {
      p.initInt("dl", dl[0] + 1);
      // 2*pi*r at the first point is the circle it sweeps around the axis.
      double[][][] intinfo = geomreader.postInt(new String[] { "2*pi*" + coords[0] },
          p);
      perimeter = intinfo[0][0][0];
    }

    // Compute the diff and the diffnorm when we have two points.
    String dnorm = "";
    // Without two points, the per-axis distances stay null and "distance" is the empty string.
    String[] diff = new String[coords.length];
    if (dl.length == 2) {
      double nr = 0;
      for (int i = 0; i < loc[0].length; i++) {
        double x = loc[0][i][0][0];
        double y = loc[1][i][0][0];
        nr += (x - y) * (x - y);
        diff[i] = formatValue(Math.abs(x - y));
      }
      dnorm = formatValue(Math.sqrt(nr));
    }
    Map outMap = new HashMap();
    outMap.put("distance", dnorm);
    String[] sLabels = new String[] { "x", "y", "z" };
    for (int i = 0; i < coords.length; i++) {
      outMap.put(sLabels[i], formatValue(loc[0][i][0][0]));
      outMap.put(sLabels[i] + "distance", diff[i]);
    }

    if (axisymm)
      outMap.put("perimeter", formatValue(perimeter));

    // Only slot 0 is filled; all results travel in the map.
    CommandOutput outData = new CommandOutput(coords.length + 1);
    outData.set(0, outMap);
    return outData;
  }

  private String formatValue(double d) {
    // Full precision uses Java's shortest round-trip form. Otherwise the value is shortened for
    // display.
    if (fullPrecision)
      return String.valueOf(d);
    else
      return FlNumberUtil.labelString(d);
  }
}
