/*
 * Base node of the ECAD object tree: each node has a parent, an upper-cased name and a child list.
 * addChild stores a child and immediately has it read itself. getGeoms gathers geometry from the
 * children, and getFile follows parents to the root file, whose children getTable searches.
 */
package com.mivalio.geom.ecad;

import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlException;
import com.mivalio.util.FlSerializable;

import java.util.ArrayList;

public abstract class ECADObject
  implements ECADFormat, FlSerializable
{
  protected ECADObject parent;
  protected String name;
  protected ArrayList children;

  public ECADObject()
  {
    this(null);
  }

  public ECADObject(ECADObject parent)
  {
    this.name = "";

    this.parent = parent;
    this.children = new ArrayList();
  }

  public abstract void readObject() throws FlException;

  protected void setName(String name)
  {
    this.name = name.toUpperCase();
  }

  public ECADTable getTable(String name)
  {
    ArrayList children = getFile().children;
    for (int i = 0; i < children.size(); i++) {
      // ECADObject.equals delegates to the argument, so a String argument matches a child whose
      // upper-cased name equals it.
      if (children.get(i).equals(name.toUpperCase()))
        return (ECADTable)children.get(i);
    }
    return null;
  }

  protected void addChild(ECADObject obj) throws FlException
  {
    this.children.add(obj);
    obj.readObject();
  }

  public EquGeom[] getGeoms(int type) throws FlException
  {
    ArrayList geoms = new ArrayList();
    for (int i = 0; i < this.children.size(); i++)
    {
      EquGeom[] g = new EquGeom[0];
      try {
        g = ((ECADObject)this.children.get(i)).getGeoms(type);
      }
      catch (FlEquGeomException e)
      {
        // A child that fails this way is logged as a warning and contributes no geometry; the
        // other children still do.
        getFile().getRunLog().addWarning(
          FlLocale.getErrorString(e.getMessage()));
      }
      for (int j = 0; j < g.length; j++) {
        geoms.add(g[j]);
      }
    }

    EquGeom[] ret = new EquGeom[geoms.size()];
    geoms.toArray(ret);
    return ret;
  }

  protected ECADFile getFile()
  {
    if (this.parent != null) {
      return this.parent.getFile();
    }
    return null;
  }

  public boolean equals(Object str)
  {
    return str.equals(this.name);
  }

  public String toString()
  {
    return this.name;
  }
}
