/*
 * Turns a SPICE netlist, read from a file or from a string, into a simulation Block and then
 * writes that circuit's equations and constants into an XFem model. parseNetlist parses the text,
 * stores the Repository and builds the block, and appendFields later reads that stored repository,
 * so an import must run before appendFields. The temp, freq, ac and suffix properties control the
 * constants that are written and the kind of equations. restore strips sim_ constants, and
 * expressions and ODEs that carry the suffix or a sim_ prefix. toMatlab emits a script that
 * rebuilds the model and copies draw, geom and mesh data from appended model files.
 */
package com.mivalio.em.io;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFem;
import com.mivalio.gui.Gui;
import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

public class SpiceImport extends ImportExportFile implements SpiceConstants
{
  /**
   * Model that appendFields writes into and restore clears: the GUI's current model by default, or
   * the model passed to the second constructor.
   */
  private XFem femModel;
  /**
   * True for the no-argument constructor; it is passed on when the equations are added and decides
   * whether model-change events are fired.
   */
  private boolean guiMode;
  /**
   * Maps Integer model indices to model file names, read by toMatlab and getMphModel; this class
   * adds no entries itself, so callers fill it through getAppendedFems.
   */
  private FlHashMap appendedFems;
  /**
   * Null until parseNetlist runs, and appendFields dereferences it, so appendFields needs a prior
   * import.
   */
  private Repository repository;
  /**
   * Name of the built block and of its equations; file imports replace the default with the file
   * name.
   */
  private String circuitName;

  public SpiceImport()
  {
    // Temperature in degrees Celsius: appendFields adds 273.15 K to it.
    this.addProp("temp", "27.2");

    this.addProp("freq", "1e3");

    this.addProp("ac", new String[] { "on", "off" }, "off");

    this.addProp("param", new String[] { "on", "off" }, "off");

    // Appended to every generated constant name and used by restore to find old entries, e.g.
    // "freq" becomes "freq_cir".
    this.addProp("suffix", "_cir");

    this.femModel = CoreUtil.getXFem();
    this.guiMode = true;
    this.appendedFems = new FlHashMap();

    this.circuitName = "SPICECircuit";
  }

  public SpiceImport(XFem xfem)
  {
    // Runs the defaults first, then switches to the given model without GUI notification.
    this();
    this.guiMode = false;
    this.femModel = xfem;
  }

  public Block importNetlistFromFile(String fileName, Repository repository)
    throws Exception
  {
    try
    {
      // E.g. "amp.cir" gives "amp" and "a.b.cir" gives "a"; because the check is for an index
      // above 0, a name such as ".net" is kept whole.
      this.circuitName = new File(fileName).getName();
      if (this.circuitName.indexOf(".") > 0) {
        this.circuitName = this.circuitName.substring(0, this.circuitName.indexOf("."));
      }
      return parseNetlist(new NetlistParser(fileName, this), repository);
    }
    catch (IOException e)
    {
      throw new FlException(e);
    }
  }

  public Block importNetlist(String netlist, Repository repository)
    throws FlException
  {
    return parseNetlist(new NetlistParser(new StringReader(netlist), this), repository);
  }

  private Block parseNetlist(NetlistParser parser, Repository repository)
    throws FlException
  {
    try
    {
      parser.parse();
    }
    catch (Exception e)
    {
      // Any parse failure, of whatever type, reaches callers as an FlException.
      throw new FlException(e);
    }

    // Stored before the block is built, so that appendFields can later create equations from the
    // same repository.
    this.repository = repository;

    return parser.buildBlock(this.circuitName, repository);
  }

  public void appendFields()
    throws FlException
  {
    String suffix = getSuffix();

    Variables variables = this.femModel.getConst();

    variables.set("qe" + suffix, "1.602E-19[C]");

    variables.set("kB" + suffix, "1.38E-23[J/K]");

    variables.set("freq" + suffix, getFrequency() + "[Hz]");

    // Stored as an expression, e.g. the default gives "27.2[K]+273.15[K]", which is 300.35 K.
    variables.set("T" + suffix, getTemp() + "[K]+" + "273.15" + "[K]");

    // Refers to the suffixed freq constant, so omega follows any later change to freq.
    variables.set("omega" + suffix, "2*pi*freq" + suffix);

    // A harmonic equation set when the ac property is "on", otherwise a transient one.
    this.repository.createEquations(this.circuitName, getAC() ? "harmonic" : "transient").addToXFem(this.femModel, this.guiMode);

    if (this.guiMode)
    {
      CoreUtil.invalidateSolComp();

      Gui.getModelManager().fireModelChanged();
      Gui.getModelManager().fireEquationsChanged();
      Gui.getModelManager().fireSolutionChanged();
    }
  }

  public String toMatlab(String femName)
    throws FlException
  {
    // Each call writes the constants and equations into the model again before they are exported.
    appendFields();
    StringBuffer buffer = new StringBuffer();

    buffer.append(this.femModel.toMatlab(femName, 4, null, true, false, false));

    // The temporary script variable must differ from femName, or loading a model file would
    // overwrite the model being built.
    String modelVar = femName.equals("mphfem") ? "mphfem2" : "mphfem";

    for (Iterator iterator = this.appendedFems.keySet().iterator(); iterator.hasNext(); )
    {
      Integer index = (Integer)iterator.next();
      // E.g. index 0 in a model with 3 fems gives ".fem{1}", because script indices start at 1; a
      // single fem gives "", so the fields are set on the model itself.
      String femIndex = getNFems() > 1 ? ".fem{" + (index.intValue() + 1) + "}" : "";

      buffer.append("clear " + modelVar + ";\n");

      buffer.append(modelVar + "=flload('" + getMphModel(index.intValue()) + "');\n");

      // If the loaded file holds a fem list, each of its entries goes to femName.fem{index+ind};
      // otherwise its top-level fields go to the indexed target.
      buffer.append("if isfield(" + modelVar + ",'fem')\n");

      buffer.append("for ind=1:length(" + modelVar + ".fem)\n");

      buffer = appendIfField(buffer, femName + ".fem{" + index.intValue() + "+ind}", modelVar + ".fem{ind}", "draw");

      buffer = appendIfField(buffer, femName + ".fem{" + index.intValue() + "+ind}", modelVar + ".fem{ind}", "geom");

      buffer = appendIfField(buffer, femName + ".fem{" + index.intValue() + "+ind}", modelVar + ".fem{ind}", "mesh");

      buffer.append("end\n");

      buffer.append("else\n");

      buffer = appendIfField(buffer, femName + femIndex, modelVar, "draw");

      buffer = appendIfField(buffer, femName + femIndex, modelVar, "geom");

      buffer = appendIfField(buffer, femName + femIndex, modelVar, "mesh");

      buffer.append("end\n");
    }

    buffer.append("clear " + modelVar + ";\n");

    return buffer.toString();
  }

  /**
   * Emits a guarded script assignment: target.field is set only when source has that field.
   */
  private StringBuffer appendIfField(StringBuffer buffer, String target, String source, String field)
  {
    buffer.append("if isfield(" + source + ",'" + field + "')\n");

    buffer.append(target + "." + field + "=" + source + "." + field + ";\n");

    buffer.append("end\n");

    return buffer;
  }

  public void restore()
    throws FlException
  {
    Variables variables = this.femModel.getConst();
    String[] names = FlStringUtil.copy(variables.getNames());
    for (int i = 0; i < names.length; i++)
      if (names[i].startsWith("sim_"))
      {
        variables.remove(names[i]);
        this.femModel.getConstDescr().remove(names[i]);
      }
    // Writes the reduced constant set back into the model.
    this.femModel.setConst(variables, this.guiMode);

    names = FlStringUtil.copy(this.femModel.getExpr().getNames());
    for (int i = 0; i < names.length; i++)
      if ((names[i].endsWith(getSuffix())) || (names[i].startsWith("sim_")))
      {
        this.femModel.getExpr().remove(names[i]);
        this.femModel.getExprDescr().remove(names[i]);
      }
    String[] odeNames = FlStringUtil.copy(this.femModel.getODENames());
    for (int i = 0; i < odeNames.length; i++)
      if ((odeNames[i].endsWith(getSuffix())) || (odeNames[i].startsWith("sim_")))
      {
        // The description and initial-value tables may be null, so each is checked before removal.
        this.femModel.getODEEquations().remove(odeNames[i]);
        if (this.femModel.getODEDescr() != null)
          this.femModel.getODEDescr().remove(odeNames[i]);
        if (this.femModel.getODEInits() != null)
          this.femModel.getODEInits().remove(odeNames[i]);
        if (this.femModel.getODEdInits() != null) {
          this.femModel.getODEdInits().remove(odeNames[i]);
        }
      }
    Fem[] fems = this.femModel.getFem();
    for (int i = 0; i < fems.length; i++)
    {
      // Only the expression equation of the highest dimension is touched; each application mode's
      // Iterm coefficient, keyed by its assign suffix, is reset to empty values.
      Equ expr = fems[i].getEqu(fems[i].getNSDims() - 1).getExpr();
      if (expr != null)
      {
        ApplMode[] appls = fems[i].getAppl();
        for (int j = 0; j < appls.length; j++)
        {
          Coeff coeff = expr.get("Iterm" + appls[j].getAssignSuffix());
          if (coeff != null)
            for (int k = 0; k < coeff.length(); k++)
              coeff.set(k, new CoeffValue(new String[0]));
        }
      }
    }
  }

  public String getFrequency() {
    return getProp("freq"); } 
  /**
   * Matches "on" case-insensitively; any other value means transient.
   */
  public boolean getAC() { return getProp("ac").equalsIgnoreCase("on"); } 
  public String getSuffix() { return getProp("suffix"); } 
  public String getTemp() { return getProp("temp"); } 
  public XFem getXFem() { return this.femModel; } 
  public int getNFems() { return this.femModel.getFem().length; }

  /**
   * If setting the property fails with FlException, it is added with the new value instead.
   */
  public void setFrequency(String value)
  {
    try
    {
      setProp("freq", value, true);
    }
    catch (FlException e) {
      addProp("freq", value);
    }
  }
  /**
   * Same fallback as the other setters, but re-adds the on/off choice list.
   */
  public void setAC(boolean on) {
    try {
      setProp("ac", on ? "on" : "off");
    }
    catch (FlException e) {
      addProp("ac", new String[] { "on", "off" }, on ? "on" : "off");
    }
  }
  public void setSuffix(String value) {
    try {
      setProp("suffix", value, true);
    }
    catch (FlException e) {
      addProp("suffix", value);
    }
  }
  public void setTemp(String value) {
    try {
      setProp("temp", value, true);
    }
    catch (FlException e) {
      addProp("temp", value);
    }
  }
  public void setXFem(XFem xfem) { this.femModel = xfem; }

  public FlHashMap getAppendedFems()
  {
    return this.appendedFems;
  }

  public String getMphModel(int index)
  {
    // Keys are Integer objects; an index with no entry gives "".
    if (this.appendedFems.containsKey(new Integer(index))) {
      return (String)this.appendedFems.get(new Integer(index));
    }

    return "";
  }

  public boolean toGUI() {
    return this.guiMode;
  }

  /**
   * E.g. "V1" gives "V1_cir" with the default suffix.
   */
  public String getAssign(String name)
  {
    return name + getSuffix();
  }
}
