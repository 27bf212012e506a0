package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;

/**
 * hierarchy is a stack of ODX_ELEMENTS indexes opened inside this object; setAttr holds its parsed
 * attributes.
 */
public abstract class ODBppBaseObject extends ECADObject implements ODBppObject {

  protected FlIntList hierarchy;
  protected HashMap setAttr;

  public ODBppBaseObject(ECADObject parent) {
    super(parent);
    hierarchy = new FlIntList();
    setAttr = new HashMap();
  }

  public void readObject() throws FlException {
  }

  /**
   * Pops only when the closing name matches the top of the stack. With an empty stack this
   * object's own element has closed, so the parent takes over.
   */
  public ODBppObject endElement(String localname) {
    if (hierarchy.size() > 0) {
      if (FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, localname) == hierarchy.get(hierarchy.size()-1))
        hierarchy.remove(hierarchy.size()-1);
      return this;     
    } else {
      return (ODBppObject)parent;
    }
  }

  public ODBppStep getStep(String stepref) {
    return ((ODBppObject)getFile()).getStep(stepref);
  }
  
  public ODBppObject getSymbol(String symref) {
    return ((ODBppObject)getFile()).getSymbol(symref);
  }
  
  /**
   * Tries to start an new element. If the new element should recieve content
   * it should be read here. It the new element should get in turn children
   * it should implement the appropriate action and return the new new element object.
   * @throws FlException
   */
  public abstract ODBppObject startElement(String qName, HashMap atts) throws FlException;
  
  /**
   * Get an attribute from this object. If it is not set, throw an exception. 
   * @throws FlException
   */
  public String getAttr(String key) throws FlException {
    String val = (String)setAttr.get(key);
    if (val != null)
      return val;
    else
      throw new FlException("Error_reading_ODB++(X)_file");
  }

  public boolean hasAttr(String key) {
    return setAttr.containsKey(key);
  }
  
  /**
   * Throws when there is no parent, or when the parent's getAttr finds no value for key.
   */
  public String getParentAttr(String key) throws FlException {
    if (parent != null) {
      return ((ODBppObject)parent).getAttr(key);
    } else {
      throw new FlException("Internal_error_reading_ODB++(X)_file");
    }
  }

  public boolean hasParentAttr(String key) {
    if (parent != null) {
      return ((ODBppObject)parent).hasAttr(key);
    } else {
      return false;
    }
  }

}
