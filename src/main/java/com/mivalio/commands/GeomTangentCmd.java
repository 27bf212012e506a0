/*
 * Builds 2D tangent lines and answers related queries, in one of four modes chosen by the
 * constructor: a tangent from a point to an object (1), a tangent between two objects (2), edge
 * inversion of points (3), and a query for the tangent defaults (4). For modes 1 and 2,
 * evalOnServer passes the inputs to Geom2.getTangent, stores the resulting geometry under a new
 * tag and returns that tag with the domain, parameter and coordinates read back from the output
 * Prop. evalOnClient then creates the view object under a unique label. Undo and redo reuse the
 * same tag and label. toMatlab writes an option only when it differs from the static defaults,
 * which mode 4 fills.
 */
package com.mivalio.commands;

import com.mivalio.geom.Geom2;
import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

public class GeomTangentCmd extends GeomCommand {

  /**
   * Shared by all instances and -1 until a mode-4 evalOnServer caches the real defaults. Until
   * then toMatlab treats every option as non-default and writes it out.
   */
  private static int defaultEdim = -1;
  private static int defaultDom = -1;
  private static double defaultStart = -1;

  /*
   * Command types:
   * 1: line
   * 2: tangent from pairs
   * 3: compute edge-plane coordinates
   * 4: defaults
   */
  private int type;

  // The input data
  private int edim1;
  /**
   * Edge indices are zero-based here. They are sent to getTangent as one-based "dom" values.
   */
  private int edim2;
  private String tag1;
  private String tag2;
  private int edge1;
  private int edge2;
  private String parameter1;
  private String parameter2;
  /**
   * Only the first row is used: it is parsed as the point's coordinates and written verbatim into
   * the script.
   */
  private String[][] pointExpr;  

  // Input data for edge invert command
  private double[][][] point;

  // The new tag
  private String newTag;

  /**
   * Set in evalOnClient and reused by getLogMessage and redoOnClient. It is not serialized, so it
   * exists only on the client side.
   */
  private transient String label;

  /**
   * Constructor for command for getting tangent from point. 
   * String[][] pointExpr is used to keep the expression string around for 
   * Matlab code generation.
   */
  public GeomTangentCmd(String tag1, int edim1, 
                        int edge1, String parameter1, String[][] pointExpr) {
    super(true, true, "Tangent");
    type = 1;
    this.edim1 = edim1;
    this.tag1 = tag1;
    this.edge1 = edge1;
    this.parameter1 = parameter1;
    this.pointExpr = pointExpr;
  }

  public GeomTangentCmd(String tag1, int edim1, 
                        int edge1, String parameter1, 
                        String tag2, int edim2, int edge2, String parameter2) {
    super(true, true, "Tangent");
    type = 2;
    this.tag1 = tag1;
    this.tag2 = tag2;
    this.edim1 = edim1;
    this.edim2 = edim2;
    this.edge1 = edge1;
    this.edge2 = edge2;
    this.parameter1 = parameter1;
    this.parameter2 = parameter2;
  }

  /**
   * Mode 3 only inverts the given points against one edge of tag1. It creates no geometry, so
   * there is nothing to undo.
   */
  public GeomTangentCmd(String tag1, int edge1, double[][][] point) {
    type = 3;
    this.tag1 = tag1;
    this.edge1 = edge1;
    this.point = point;
  }

  public GeomTangentCmd() {
    type = 4;
  }

  /*
   * String: Adding line with label T1
   */
  public String getLogMessage() {
    switch (type) {
      case 1: 
      // Modes 1 and 2 share this message because both add a line.
      case 2: return "Adding_line_with_label_X#" + label;
      default: return super.getLogMessage();
    }
  }

  /*
   * Returns CommandOutput objects with different content depending on which
   * type of tangent we are doing.
   */
  public CommandOutput evalOnServer() throws FlException {

    Prop p = new Prop();
    Geom2 tangent;

    // Call getTangent and parse results based on the type of command
    switch (type) {
      case 1:
        // line
        JGeom line = buildLineTangent(p);
        double dbParam1;
        int dim1;
        // For a point (edim1 0), buildLineTangent requests only coord2, so dom1 and param1 are
        // absent from p. The edge index is then reported as given, with parameter 0.
        if (edim1 == 0) {
          dbParam1 = 0;
          dim1 = edge1;
        } else {
          dbParam1 = p.getDouble("param1");
          // getTangent reports one-based domains. For example, dom1 3 becomes edge index 2.
          dim1 = p.getInt("dom1") - 1;
        }
        CommandOutput output1 = new CommandOutput(4);
        output1.set(0, newTag = addGeom(line));
        output1.set(1, dim1);
        output1.set(2, dbParam1);
        output1.set(3, p.getVectorDouble("coord2"));
        return output1;
      case 2:
        // general
        JGeom tan = buildPairTangent(p);
        // Same rule as the line case, applied per object: a point side reports domain 0 and
        // parameter 0 and reads nothing from p.
        int dom1 = edim1 == 0 ? 0 : p.getInt("dom1") - 1;
        int dom2 = edim2 == 0 ? 0 : p.getInt("dom2") - 1;
        dbParam1 = edim1 == 0 ? 0 : p.getDouble("param1");
        double dbParam2 = edim2 == 0 ? 0 : p.getDouble("param2");
        CommandOutput output2 = new CommandOutput(7);
        output2.set(0, newTag = addGeom(tan));
        output2.set(1, dom1);
        output2.set(2, dbParam1);
        output2.set(3, dom2);
        output2.set(4, dbParam2);
        output2.set(5, p.getVectorDouble("coord1"));
        output2.set(6, p.getVectorDouble("coord2"));
        return output2;
      case 3:
        // compute edge-plane coordinates
        tangent = (Geom2) getGeom(tag1).getGeom();
        // Both rows of the result are returned as separate outputs.
        double[][] edgeInv = tangent.edgeInvert(edge1, point);
        CommandOutput output3 = new CommandOutput(2);
        output3.set(0, edgeInv[0]);
        output3.set(1, edgeInv[1]);
        return output3;
      case 4:
        // Default values
        CommandOutput output4 = new CommandOutput(3);
        // Computed once per JVM by running getTangent on an empty Geom2 with empty input options.
        // The defaults are then read from the output Prop p.
        if (defaultEdim == -1) {
          Geom2 d = new Geom2();
          d.getTangent(null, null, new Prop(), p);
          defaultEdim = p.getInt("edim1");
          defaultDom = p.getInt("dom1");
          defaultStart = p.getDouble("param1");
        }
        output4.set(0, defaultStart);
        output4.set(1, defaultDom);
        output4.set(2, defaultEdim);
        return output4;
    }

    return null;
  }

  public CommandOutput evalOnClient() throws FlException {
    CommandOutput out = getCommandOutput();
    switch (type) {
      case 1: 
      case 2:
        // The tag comes from the server output and must be stored before undo or redo, which both
        // rely on it.
        newTag = (String) out.get(0);
        label = getViewSet().getUniqueLabel(codeForDim2(1));
        createObjects(new String[] {newTag}, new String[] {label});
        break;
      case 3:
      case 4:
        return out;
    }
    return null;
  }

  public void undoOnServer() throws FlException {
    // Removes the geometry that evalOnServer or redoOnServer stored under newTag.
    removeGeom(newTag);
  }

  public void undoOnClient() throws FlException {
    deleteObjects(new String[] {newTag});
  }

  public void redoOnServer() throws FlException {
    Prop p = new Prop();
    switch (type) {
      case 1:
        // Rebuilds from the stored inputs and reuses newTag, so client objects created earlier
        // still match. The output Prop is not needed here.
        setGeom(newTag, buildLineTangent(p));
        break;
      case 2:
        setGeom(newTag, buildPairTangent(p));
        break;
    }
  }

  public void redoOnClient() throws FlException {
    createObjects(new String[] {newTag}, new String[] {label});
  }

  /*  
   * getTangent with same options as if used from COMSOL Script.
   */
  public String toMatlab() throws FlException {
    StringBuffer cmd = new StringBuffer();
    switch (type) {   
      case 1:
        cmd.append(newTag).append("=tangent(").append(tag1).
            append(",[").append(pointExpr[0][0]).append(" ").
            append(pointExpr[0][1]).append("]");
        if (edim1 != defaultEdim) 
          cmd.append(",'edim1',").append(edim1);
        // The comparison uses edge1 + 1 because defaultDom holds a one-based value read from
        // getTangent. For example, edge1 0 against a defaultDom of 1 omits 'dom1'.
        if (edge1 + 1 != defaultDom)
          cmd.append(",'dom1',").append(edge1 + 1);
        // The comparison is textual: the stored expression must equal the default's
        // FlStringUtil.valueOf form to be treated as the default.
        if (!parameter1.equals(FlStringUtil.valueOf(defaultStart)))
          cmd.append(",'start1',").append(parameter1);
        cmd.append(");");
        break;
      case 2:
        cmd.append(newTag).append("=tangent(").append(tag1).
            append(",").append(tag2);
        if (edim1 != defaultEdim) 
          cmd.append(",'edim1',").append(edim1);
        if (edge1 + 1 != defaultDom)
          cmd.append(",'dom1',").append(edge1 + 1);
        if (!parameter1.equals(FlStringUtil.valueOf(defaultStart)))
          cmd.append(",'start1',").append(parameter1);
        if (edim2 != defaultEdim) 
          cmd.append(",'edim2',").append(edim2);
        if (edge2 + 1 != defaultDom)
          cmd.append(",'dom2',").append(edge2 + 1);
        if (!parameter2.equals(FlStringUtil.valueOf(defaultStart)))
          cmd.append(",'start2',").append(parameter2);
        cmd.append(");");
        break;
      default:
        return super.toMatlab();
    }
    return cmd.toString();
  }

  /* Builds the JGeom that results from working with the line.
   */
  private JGeom buildLineTangent(Prop p) throws FlException {
    // Construct indata-prop to pass info about which handles to work
    Prop indata1 = new Prop();
    indata1.set("edim1", edim1);
    indata1.set("dom1", edge1 + 1);
    // The parameter expression is parsed on every build, so redo parses the same text again.
    indata1.set("start1", FlParser.parseDouble(parameter1));
    // A point has no edge parameter, so only the tangent's point on the line is requested.
    if (edim1 == 0)    // point
      indata1.setVectorString("out", new String[] {"coord2"});
    else
      indata1.setVectorString("out", new String[] {"coord2", "dom1", "param1"});
    Geom2 geom2 = (Geom2) getGeom(tag1).getGeom();
    // Get tangent
    double[] p2 = FlParser.parseDouble(pointExpr[0]);
    return new JGeom(geom2.getTangent(null, p2, indata1, p));
  }


  /* Builds the JGeom that results from working with the two objects.
   */  
  private JGeom buildPairTangent(Prop p) throws FlException {
    // Construct indata-prop to pass info about which handles to work
    Prop indata1 = new Prop();
    indata1.set("edim1", edim1);
    indata1.set("dom1", edge1 + 1);
    indata1.set("start1", FlParser.parseDouble(parameter1));
    indata1.set("edim2", edim2);
    indata1.set("dom2", edge2 + 1);
    indata1.set("start2", FlParser.parseDouble(parameter2));
    // Both contact coordinates are always requested. param and dom are added only for edge sides,
    // matching what evalOnServer reads when edim is not 0.
    FlStringList out = new FlStringList(new String[] {"coord1", "coord2"});
    if (edim1 == 1)
      out.addAll(new String[] {"param1", "dom1"});
    if (edim2 == 1)
      out.addAll(new String[] {"param2", "dom2"});
    indata1.setVectorString("out", out.toArray());

    // Both inputs must be Geom2 objects. The second is passed as the other object and the point
    // argument is null.
    Geom2 geom2a = (Geom2) getGeom(tag1).getGeom();
    Geom2 geom2b = (Geom2) getGeom(tag2).getGeom();

    // Get tangent
    return new JGeom(geom2a.getTangent(geom2b, null, indata1, p));
  }
}
