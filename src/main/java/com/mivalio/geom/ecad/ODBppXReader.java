/*
 * Reads an ODB++(X) XML file by acting as the first ODBppObject of the SAX stream. readObject runs
 * the parse, and startElement keeps a stack of open element ids and reads units and thickness from
 * the data header. When a layer list, step or symbol feature group begins, startElement hands
 * control to a new object for it. Steps and symbols are kept by name for later lookup, and
 * geometry is returned scaled by the file unit.
 */
package com.mivalio.geom.ecad;

import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlParser;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ODBppXReader extends ECADFile implements ODBppObject {
  private String filename;
  protected transient ODBppXMLStream xmlStream;
  protected FlIntList hierarchy;
  protected double boardThickness;
  protected FlHashMap symbols, steps;
  protected HashMap setAttr;

  public ODBppXReader(String file, int part, FlIORunnable run, Prop p) throws FlException {
    super(part, run, p);
    xmlStream = new ODBppXMLStream(this);
    filename = file;
    unitStr = "IMPERIAL";
    // Imperial files count in mils of 25.4e-6 metres, so the default thickness below,
    // 100e-6/25.4e-6, is about 3.94 mils.
    uUnit = 25.4e-6;
    SIUnit = uUnit/10160;
    hierarchy = new FlIntList();
    boardThickness = 100e-6/uUnit;
    symbols = new FlHashMap();
    steps = new FlHashMap();
    setAttr = new HashMap();
  }
  
  public void readObject() throws FlException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = factory.newSAXParser(); 
      parser.parse(new File(filename), xmlStream);
    } catch (Exception ex) {
      throw new FlException(ex);
    }
    // Handler errors do not stop the parse, so the first stored one is thrown only after the parse
    // ends, and the rest are dropped.
    if (xmlStream.hasExceptions()) {
      throw xmlStream.getExceptions()[0];
    }
  }
  
  // Hierarchy management
  public ODBppObject startElement(String elem, HashMap attr) throws FlException {
    int elemId = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, elem);
    // Replaced on every start tag, so getAttr and hasAttr see only the attributes of the element
    // being opened.
    setAttr =  attr;
    
    if (hierarchy.size() > 0) {
      switch (hierarchy.get(hierarchy.size()-1)) {
      case ODBppXFormat.CAD_DATA:
        switch (elemId) {
        case ODBppXFormat.CAD_DATA_HEADER:
          if (hasAttr("UNITS")) {
            unitStr = getAttr("UNITS");
            // Only "METRIC" switches to millimetre units and resets thickness to 100e-6/0.001 =
            // 0.1; any other value keeps the imperial factors. An explicit THICKNESS still wins
            // because it is read afterwards.
            if (unitStr.equals("METRIC")) {
              uUnit = 0.001;
              SIUnit = uUnit/4e5;
              boardThickness = (100e-6)/uUnit;
            }                
          }
          if (hasAttr("THICKNESS")) {
            boardThickness = FlParser.parseDouble(getAttr("THICKNESS"));
          }
          break;
        case ODBppXFormat.CAD_LAYER_LIST:
          ODBppLayerTable table = new ODBppLayerTable("layers", this, unitStr);
          addChild(table);
          // Returning before the push keeps this element off the stack, and the returned object
          // receives the following events.
          return table;
        }
        break;
      case ODBppXFormat.CAD_STEP_LIST:
        switch (elemId) {
        case ODBppXFormat.CAD_STEP:
          ODBppStep step = new ODBppStep(getAttr("NAME"), this);
          steps.put(step.name, step);
          addChild(step);
          return step;
        }
        break;
      case ODBppXFormat.CAD_SYMBOL_LIST:
        switch (elemId) {
        case ODBppXFormat.CAD_SYMBOL:
          // Stores a null placeholder under the symbol name. The break lets CAD_SYMBOL be pushed,
          // so a nested CAD_SYM_F is seen with CAD_SYMBOL on top.
          symbols.put(getAttr("NAME"), null);
          break;        
        }
        break;
      case ODBppXFormat.CAD_SYMBOL:
        switch (elemId) {
        case ODBppXFormat.CAD_SYM_F:
          ODBppFeatureGroup group = new ODBppFeatureGroup(this, -1);
          // Stores the group under the last key in the map, replacing the placeholder put there
          // when a symbol started.
          symbols.put(symbols.keyAt(symbols.size()-1), group);
          return group;
        }
        break;        
      }
    }

    hierarchy.add(elemId);  
    return this;
  }
  
  public ODBppObject endElement(String elem) {
    int elem1 = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, elem);
    // Pops only when the closing name matches the top, so the ends of elements that were handed
    // off or never pushed leave the stack alone.
    if (hierarchy.size() > 0 && elem1 == hierarchy.get(hierarchy.size()-1)) {
      hierarchy.remove(hierarchy.size()-1);
    }
    return this;
  }
  
  public String getLibUnit() {
    return unitStr.equals("METRIC") ? "mm" : "mils";
  }
  
  public double getBoardThickness() {
    return boardThickness;
  }
  
  public ODBppObject getSymbol(String name) {
    return (ODBppObject) symbols.get(name);
  }

  public ODBppStep getStep(String name) {
    return (ODBppStep) steps.get(name);
  }

  public String getAttr(String name) throws FlException {
    String val = (String) setAttr.get(name);
    if (val != null) {
      return val;
    }
    throw new FlException("Error_reading_ODB++(X)_file");
  }

  public String getParentAttr(String name) throws FlException {
    throw new FlException("Internal_error_reading_ODB++(X)_file");
  }
  
  public boolean hasAttr(String name) {
    return setAttr.containsKey(name);
  }
    
  public boolean hasParentAttr(String name) {
    return false;  
  }

  public EquGeom getOutline() throws FlException {
    // Uses the step at position 0; check hasOutline first, since it tests for a step and a
    // non-null outline.
    return getStep(steps.keyNameAt(0)).getBoardOutline(uUnit);
  }
  
  public EquGeom[] getGeoms(int layer) throws FlException {
    EquGeom[] ret = super.getGeoms(layer);
    for (int i = 0; i < ret.length; i++) {
      // Converts file units to metres about ORIGIN_2D, e.g. 10 in an imperial file becomes
      // 10*25.4e-6 = 2.54e-4.
      ret[i] = ret[i].scale(new double[]{uUnit, uUnit}, ECADFormat.ORIGIN_2D);
    }
    return ret;
  }

  public boolean hasOutline() {
    return steps.size() > 0 && getStep(steps.keyNameAt(0)).outline != null;
  }

}
