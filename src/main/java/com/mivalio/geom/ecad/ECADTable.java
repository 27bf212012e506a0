/*
 * Holds an ECAD layer stack as rows keyed by layer number, each a list of upper-cased text cells
 * (number, name, type, thickness, elevation, material). getImportedLayers applies the layers
 * property, then updateAfterReading turns column 4 of every row into an index into the doubles
 * elevation list and splits dielectrics; addAirLayers can append margin rows. getZpos reads column
 * 4 as that index and scales by uUnit, so it depends on that pass having run.
 */
package com.mivalio.geom.ecad;

import com.mivalio.controls.FlLocale;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlDoubleList;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlSerializable;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

public class ECADTable extends ECADObject
  implements ECADFormat
{
  /**
   * Keyed by the text in column 0, so adding a row with an existing number replaces the old row.
   */
  protected FlHashMap table;
  protected FlDoubleList doubles;
  private double uUnit;

  public ECADTable(String name, ECADObject parent)
  {
    super(parent);
    setName(name);
    this.table = new FlHashMap();
    this.doubles = new FlDoubleList();
    this.uUnit = 1.0D;
  }

  public ECADTable(String name, String[][] script)
  {
    super(null);
    setName(name);
    this.table = new FlHashMap();
    for (int i = 0; i < script.length; i++) {
      addRow(script[i]);
    }
    this.doubles = new FlDoubleList();
    this.uUnit = 1.0D;
  }

  public String getType(int layer)
  {
    return getRow(layer).getCol(2);
  }

  public String getMaterial(int layer)
  {
    return getRow(layer).getCol(5);
  }

  /**
   * Order follows the map's internal order; updateAfterReading treats index 0 as the top layer and
   * the last index as the bottom.
   */
  public int[] getLayers()
  {
    FlIntList ret = new FlIntList();
    for (int i = 0; i < this.table.size(); i++) {
      ret.add(((ECADTable._TableRow)this.table.valueAt(i)).toInt(0));
    }
    return ret.toArray();
  }

  public final int[] getImportedLayers()
    throws FlException
  {
    FlIntList ret = new FlIntList();
    ECADFile file = getFile();

    String[] prop = file.getProp().getVectorString("layers");
    // An empty layers property keeps every row's current flag; otherwise only rows whose column 1
    // equals a listed name in upper case are imported.
    if (prop.length > 0) {
      int[] layers = getLayers();

      for (int i = 0; i < layers.length; i++) {
        getRow(layers[i]).setImport(false);
      }
      for (int i = 0; i < prop.length; i++) {
        ECADTable._TableRow row = getRow(prop[i].toUpperCase(), 1);
        if (row != null)
          row.setImport(true);
        else {
          file.getRunLog().addWarning(
            FlLocale.getString(new StringBuffer()
            .append("Layer_x_not_found_in_file_ignoring#")
            .append(prop[i]).toString()));
        }
      }

    }

    // Runs after the flags are settled because it copies each dielectric's flag onto the row it
    // creates.
    updateAfterReading();

    if (file.getProp().getInt("importdielectrics") == 1)
      addAirLayers();
    // Set only after updateAfterReading and addAirLayers, which read thicknesses through the
    // previous uUnit.
    setUnit(file.uUnit);

    // Also returns rows added by those calls: dielectric copies carry the original's flag and air
    // rows start imported.
    for (int i = 0; i < this.table.size(); i++) {
      if (((ECADTable._TableRow)this.table.valueAt(i)).doImport()) {
        ret.add(((ECADTable._TableRow)this.table.valueAt(i)).toInt(0));
      }
    }

    return ret.toArray();
  }

  public double getZpos(int layer) throws FlException
  {
    return getZpos(getRow(layer));
  }

  /**
   * A _TableRow's hashCode is column 4 parsed as an int, so this reads the elevation at that
   * index; a negative index gives 0.
   */
  public double getZpos(Object object) {
    return object.hashCode() < 0 ? 0.0D : 
      this.doubles.get(object.hashCode()) * this.uUnit;
  }

  /**
   * Returns a detached copy whose elevation is the layer's top. Example: doubles[2] = 1.0 and
   * thickness 0.5 append 1.5, and the copy's column 4 points to it. The copy is not imported, not
   * stored in the table, and has up/down links of -1.
   */
  public _TableRow getFreeExtrudeCopy(int layer) { _TableRow ret = getRow(layer);
    _TableRow core = new _TableRow(ret.row.toArray());
    this.doubles.add(
      this.doubles.get(ret.toInt(4)) + ret.toDouble(3));
    core.replaceCol(4, String.valueOf(this.doubles.size() - 1));
    core.setImport(false);
    return core; }

  public double getThickness(int layer) throws FlException
  {
    return getRow(layer).toDouble(3) * this.uUnit;
  }

  public _TableRow getRow(int row) {
    return (_TableRow)this.table.get(String.valueOf(row));
  }

  /**
   * Linear scan returning the first row, in map order, whose cell in that column equals str
   * exactly; cells are upper case.
   */
  public _TableRow getRow(String str, int col) {
    for (int i = 0; i < this.table.size(); i++) {
      if (((_TableRow)this.table.valueAt(i)).getCol(col).equals(str)) {
        return (_TableRow)this.table.valueAt(i);
      }
    }
    return null;
  }

  protected void setUnit(double uUnit) {
    this.uUnit = uUnit;
  }

  /**
   * Creates a one-cell row holding only the number and leaves an existing row with that number
   * untouched.
   */
  public void addRow(int row) {
    String key = String.valueOf(row);
    if (!this.table.containsKey(key)) {
      _TableRow tabRow = new _TableRow(new String[] { key });
      this.table.put(key, tabRow);
    }
  }

  public void addRow(String[] row)
  {
    addRow(new _TableRow(row));
  }

  public void addRow(_TableRow row) {
    String key = row.getCol(0);

    this.table.put(key, row);
  }

  /**
   * Assigns elevations from the bottom up and links neighbours. Each positive-thickness layer
   * appends its top to doubles. Each dielectric is split: its own row becomes METAL with material
   * '-', with its thickness reduced by the metals stacked since the previous dielectric. A new
   * DIELECTRIC row, numbered past the largest layer, keeps the full thickness.
   */
  protected void updateAfterReading() throws FlException {
    int[] layers = getLayers();
    int maxRow = FlArrayUtil.max(layers);
    this.doubles.clear();
    boolean shell = "shell".equals(
      getFile().getProp().getString("importtype"));

    int lowestMetal = 0;
    double topElevation = 0.0D;
    // Scan from the last layer until a dielectric or metal layer to find the starting elevation
    int stopIndex = layers.length - 1;
    // Layers below the first dielectric or metal get negative elevations so that the stack above
    // starts at 0. Example: OTHER 1.0 with METAL 0.5 above it gives -1.5; the metal then sits at
    // -0.5, with its top at 0.
    for (; stopIndex > 0; stopIndex--) {
      if (getType(layers[stopIndex]).equals("DIELECTRIC")) {
        break;
      }
      if (getType(layers[stopIndex]).equals("METAL")) {
        if (!shell) {
          topElevation -= getThickness(layers[stopIndex]);
          lowestMetal = 1;
        }
        break;
      }
      if (getThickness(layers[stopIndex]) > 0.0D)
        topElevation -= getThickness(layers[stopIndex]);
    }
    this.doubles.add(topElevation);

    double laterDielectricsThickness = 0.0D;
    int lastDielectricRow = -1;
    for (int i = layers.length - 1; i >= 0; i--) {
      // Links point up toward index 0 and down toward the end; -1 marks the ends.
      getRow(layers[i]).setUp(i > 0 ? layers[(i - 1)] : -1);
      getRow(layers[i]).setDown(i < layers.length - 1 ? 
        layers[(i + 1)] : -1);

      getRow(layers[i]).replaceCol(4, 
        String.valueOf(this.doubles.size() - 1));

      if (getThickness(layers[i]) > 0.0D)
        if (getType(layers[i]).equals("DIELECTRIC")) {
          // Example: a 1.0 dielectric above a 0.035 metal (not the stop layer) keeps 0.965 on its
          // converted row, while the new dielectric row spans 1.0.
          double thickness = getThickness(layers[i]) - 
            laterDielectricsThickness;
          String[] ds = getRow(layers[i]).toArray();

          // The new row goes into the map but not into the layers array being scanned.
          addRow(new _TableRow(new String[] { String.valueOf(++maxRow), 
            ds[1], "DIELECTRIC", 
            String.valueOf(getThickness(layers[i])), 
            String.valueOf(lowestMetal), ds[5] }));
          getRow(maxRow).setDown(lastDielectricRow);
          getRow(maxRow).setUp(getRow(layers[i]).getUp());
          getRow(maxRow).setImport(getRow(layers[i]).doImport());

          this.doubles.add(this.doubles.get(this.doubles.size() - 1) + 
            thickness);
          getRow(layers[i]).replaceCol(2, "METAL");
          getRow(layers[i]).replaceCol(3, String.valueOf(thickness));
          getRow(layers[i]).replaceCol(5, "-");

          laterDielectricsThickness = 0.0D;
          lowestMetal = this.doubles.size() - 1;
          lastDielectricRow = layers[i];
        }
        else if ((shell) && (getType(layers[i]).equals("METAL"))) {
          getRow(layers[i]).replaceCol(3, "0");
        } else {
          // Metal above the stop layer is summed so that the next dielectric's converted row
          // subtracts it.
          if ((i != stopIndex) && 
            (getType(layers[i]).equals("METAL"))) {
            laterDielectricsThickness += getThickness(layers[i]);
          }
          this.doubles.add(this.doubles.get(this.doubles.size() - 1) + 
            getThickness(layers[i]));
        }
    }
  }

  /**
   * Among imported DIELECTRIC layers, finds the highest and lowest by elevation, keeping the first
   * on ties. Returns {doubles index of the row above the top dielectric, top layer, bottom layer},
   * each -1 when absent.
   */
  public int[] getBoardInfo(int[] layers)
    throws FlException
  {
    int topLayer = -1;
    int bottomLayer = -1;
    int topElevationRow = -1;
    for (int i = 0; i < layers.length; i++) {
      ECADTable._TableRow row = getRow(layers[i]);
      if ((row.doImport()) && 
        (getType(layers[i]).equals("DIELECTRIC"))) {
        if ((topLayer < 0) || (getZpos(topLayer) < getZpos(layers[i]))) {
          topLayer = layers[i];
          int up = row.getUp();
          topElevationRow = up < 0 ? -1 : getRow(up).toInt(4);
        }

        if ((bottomLayer < 0) || 
          (getZpos(bottomLayer) > getZpos(layers[i])))
          bottomLayer = layers[i];
      }
    }
    return new int[] { topElevationRow, topLayer, bottomLayer };
  }

  /**
   * Adds AIRBOTTOM below the lowest imported dielectric (or the last layer) and AIRTOP above the
   * highest when belowmargin or abovemargin is positive, numbering them past the largest layer. A
   * neighbour's link to the new row is set only if it is still -1.
   */
  protected int[] addAirLayers() throws FlException {
    FlIntList layers = new FlIntList(getLayers());
    int[] extraInfo = getBoardInfo(layers.getValues());
    Prop prop = getFile().getProp();
    double[] margin = new double[2];
    margin[0] = prop.getDouble("abovemargin");
    margin[1] = prop.getDouble("belowmargin");
    int maxRow = FlArrayUtil.max(layers.getValues());

    if (margin[1] > 0.0D) {
      int bottom = extraInfo[2] < 0 ? layers.get(layers.size() - 1) : 
        extraInfo[2];
      this.doubles.add(getZpos(bottom) - margin[1]);
      addRow(new _TableRow(new String[] { 
        String.valueOf(++maxRow), "AIRBOTTOM", "DIELECTRIC", 
        String.valueOf(margin[1]), String.valueOf(this.doubles.size() - 1), 
        "Air" }));
      getRow(maxRow).setUp(bottom);
      if ((extraInfo[2] >= 0) && (getRow(extraInfo[2]).getDown() < 0)) {
        getRow(extraInfo[2]).setDown(maxRow);
      }
      layers.add(maxRow);
    }
    if (margin[0] > 0.0D)
    {
      // With no dielectric and no row above one, top air is skipped, though bottom air may already
      // have been added.
      if ((extraInfo[0] < 0) && (extraInfo[1] < 0)) {
        return layers.getValues();
      }if (extraInfo[0] < 0) {
        this.doubles.add(getZpos(extraInfo[1]) + getThickness(extraInfo[1]));
        extraInfo[0] = (this.doubles.size() - 1);
      }

      addRow(new _TableRow(new String[] { 
        String.valueOf(++maxRow), "AIRTOP", "DIELECTRIC", 
        String.valueOf(margin[0]), String.valueOf(extraInfo[0]), "Air" }));
      getRow(maxRow).setDown(extraInfo[1] < 0 ? 
        layers.get(layers.size() - 1) : extraInfo[1]);
      if ((extraInfo[1] >= 0) && (getRow(extraInfo[1]).getUp() < 0)) {
        getRow(extraInfo[1]).setUp(maxRow);
      }
      layers.add(maxRow);
    }

    return layers.getValues();
  }

  public void readObject() throws FlException {
  }

  /**
   * When the given table is not named SCRIPT, or this table is empty, this table takes the given
   * map and both share it. Otherwise each script row's cells overwrite the row with the same
   * number, or the first row when none matches, which is then re-stored under its new column 0.
   * Rows whose numbers are absent from the script are removed. Elevations and unit are shared in
   * both cases.
   */
  public void copyTable(ECADTable script) {
    int[] layers = getLayers();
    if ((!script.equals("SCRIPT")) || (layers.length <= 0)) {
      this.table = script.table;
    } else {
      int[] rows = script.getLayers();
      for (int i = 0; i < rows.length; i++) {
        ECADTable._TableRow row = FlArrayUtil.contains(layers, 
          rows[i]) ? getRow(rows[i]) : getRow(layers[0]);
        String[] cols = script.getRow(rows[i]).toArray();
        for (int j = 0; j < cols.length; j++) {
          row.replaceCol(j, cols[j]);
        }
        addRow(row);
      }
      int[] rowsLeft = FlArrayUtil.setdiff(layers, rows);
      for (int i = 0; i < rowsLeft.length; i++) {
        this.table.remove(getRow(rowsLeft[i]).getCol(0));
      }
    }
    this.doubles = script.doubles;
    this.uUnit = script.uUnit;
  }

  /**
   * Builds 'layers', imported names, 'table', and each row's first four cells; rows with fewer
   * than four cells leave null entries.
   */
  public String toMatlab() {
    StringBuffer s = new StringBuffer();
    int[] layers = getLayers();
    s.append("'layers',");

    FlStringList matstr = new FlStringList();
    String[][] mattable = new String[layers.length][4];
    for (int i = 0; i < layers.length; i++) {
      String[] da = getRow(layers[i]).toArray();
      if (getRow(layers[i]).doImport()) {
        matstr.add(da[1]);
      }
      if (da.length < 4) {
        System.arraycopy(da, 0, mattable[i], 0, da.length);
      } else {
        System.arraycopy(da, 0, mattable[i], 0, 4);
      }
    }

    s.append(CommandUtil.cellArrayOfStrings(matstr.toArray()));
    s.append(",'table',");
    s.append(CommandUtil.cellArrayOfStrings(mattable));
    return s.toString();
  }

  /**
   * Returns 0 if the layer is missing, not imported or DIELECTRIC, and 1 for other types. For
   * DRILL it returns the count of imported rows that are neither DRILL nor DIELECTRIC, so three
   * imported METAL rows give 3.
   */
  public int drawnTimes(int layer)
  {
    if ((getRow(layer) == null) || (!getRow(layer).doImport()))
      return 0;
    int cnt;
    if (getType(layer).equals("DRILL"))
    {
      int[] layers = getLayers();
      cnt = 0;
      for (int i = 0; i < layers.length; i++) {
        if ((!getType(layers[i]).equals("DRILL")) && 
          (!getType(layers[i]).equals("DIELECTRIC")) && 
          (getRow(layers[i]).doImport()))
        {
          cnt++;
        }
      }
      return cnt;
    }if (getType(layer).equals("DIELECTRIC")) {
      return 0;
    }
    return 1;
  }

  /**
   * Equality, hashing and ordering use column 4 parsed as an int. Rows sharing an elevation index
   * are therefore equal, compareTo orders them by that elevation, and all three throw
   * NumberFormatException while column 4 is not integer text.
   */
  public class _TableRow
    implements FlSerializable, Comparable
  {
    private FlStringList row;
    private boolean doImport;
    private int down;
    private int up;

    public _TableRow(String[] row)
    {
      this.row = new FlStringList(FlStringUtil.toUpperCase(row));
      this.doImport = true;
      this.up = -1;
      this.down = -1;
    }

    public void addCol(int col, String str)
    {
      this.row.insert(col, str.toUpperCase());
    }

    public void replaceCol(int col, String str) {
      this.row.set(col, str.toUpperCase());
    }

    public String getCol(int col) {
      return this.row.get(col);
    }

    public double toDouble(int col) throws NumberFormatException {
      return Double.parseDouble(this.row.get(col));
    }

    public int toInt(int col) throws NumberFormatException {
      return Integer.parseInt(this.row.get(col));
    }

    public boolean doImport() {
      return this.doImport;
    }

    public void setImport(boolean doImport) {
      this.doImport = doImport;
    }

    public void setUp(int up) {
      this.up = up;
    }

    public void setDown(int down) {
      this.down = down;
    }

    public int getUp() {
      return this.up;
    }

    public int getDown() {
      return this.down;
    }

    public String[] toArray() {
      return this.row.toArray();
    }

    public boolean equals(Object row)
    {
      if ((row instanceof ECADTable._TableRow)) {
        return toInt(4) == ((ECADTable._TableRow)row).toInt(4);
      }
      return false;
    }

    public int hashCode() {
      return toInt(4);
    }

    public int compareTo(Object row)
    {
      if (hashCode() == row.hashCode())
        return 0;
      if (ECADTable.this.doubles.get(hashCode()) < 
        ECADTable.this.doubles.get(row.hashCode()))
        return -1;
      return 1;
    }

    protected Object clone()
    {
      ECADTable._TableRow ret = new ECADTable._TableRow(toArray());
      ret.doImport = this.doImport;
      ret.down = this.down;
      ret.up = this.up;
      return ret;
    }
  }
}
