/*
 * Passes SAX parse events along a chain of ODBppObject handlers. Each start or end tag goes to the
 * current object, and the object it returns receives the next events. Errors from element handling
 * are stored rather than thrown, so the parse runs on and the caller checks them afterwards.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ODBppXMLStream extends DefaultHandler {
  private ODBppObject current;
  private ArrayList exceptions;

  public ODBppXMLStream(ODBppObject start) throws FlException {
    current = start;
    exceptions = new ArrayList();
  }

  public void startElement(String uri, String localN, String rawN, Attributes attributes)  {
    try {
      HashMap attr = new HashMap();
      for (int i = 0; i < attributes.getLength(); i++) {
        // Names and values are upper-cased, so handlers must look up keys such as "UNITS" in upper
        // case.
        attr.put(attributes.getQName(i).toUpperCase(), attributes.getValue(i).toUpperCase());
      }
      if ("".equals(uri)) {
        current = current.startElement(rawN, attr);
      }
    } catch (FlException ex) {
      exceptions.add(ex);
    }
  }

  public void endElement(String uri, String localN, String rawN)  {
    if ("".equals(uri)) {
      current = current.endElement(rawN);
    }
  }
  
  public boolean hasExceptions() {
    return exceptions.size() > 0;
  }

  public FlException[] getExceptions() {
    FlException[] ret = new FlException[exceptions.size()];
    exceptions.toArray(ret);
    return ret;
  }
}
