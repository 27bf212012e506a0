/*
 * Collects name/value pairs from an ODB++(X) attribute dictionary: each element 27 inside element
 * 28 stores its N value, lowercased, as the key and its V value in setAttr.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

import java.util.HashMap;

/**
 * Parse an attribute dictionary in the ODB++(X) format.
 *  
 */

public class ODBppAttributes extends ODBppBaseObject {

  public ODBppAttributes(ECADObject cObj) {
    super(cObj);
  }
  
  public ODBppObject startElement(String qName, HashMap atts) throws FlException {
    int currelt = FlStringUtil.indexOf(ODBppXFormat.ODX_ELEMENTS, qName);
    
    if (hierarchy.size() > 0) {
      switch (hierarchy.get(hierarchy.size()-1)) {
        case 28:
          switch (currelt) {
            case 27:
              setAttr.put(((String)atts.get("N")).toLowerCase(), atts.get("V"));
          }
          break;
        default:
      }
    }
    // Every element index is pushed, used or not, so the inherited endElement can pop it on the
    // matching close tag.
    hierarchy.add(currelt);
    return this;
  }
  
}
