/*
 * Wraps a three-dimensional geometry as a body synchronized with an external CAD program, carrying
 * a program name and a class name alongside the inherited geometry. The copy constructor keeps
 * both strings only when the source is of this same type. newInstance passes them on, so derived
 * geometries keep them. Custom serialization writes a version number before the two strings.
 * Conversion to the native form is handed to Cad3Part together with this body's native pointer.
 */
package com.mivalio.geom;

import com.mivalio.cad.Cad3Part;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CadSyncGeom
extends Geom3 {
  private String prog;
  private String cls;
  private static final long serialVersionUID = 8888138735411267954L;

  public CadSyncGeom(Geom3 g) throws FlException {
    super(g);
    // Other geometries carry no such strings, so both become empty, and toString then shows the
    // generic label.
    if (g instanceof CadSyncGeom) {
      CadSyncGeom csg = (CadSyncGeom)g;
      this.prog = csg.prog;
      this.cls = csg.cls;
    } else {
      this.prog = "";
      this.cls = "";
    }
  }

  public CadSyncGeom(String prog, String cls, Geom3 g) throws FlException {
    super(g);
    this.prog = prog;
    this.cls = cls;
  }

  public CadSyncGeom(String program, String className) throws FlException {
    this(program, className, -1);
  }

  public CadSyncGeom(String program, String className, int type) throws FlException {
    super(type);
    this.prog = program;
    this.cls = className;
  }

  public String getClassName() {
    return this.cls;
  }

  public char[][] getMatlabClass() {
    return new char[][]{"cadsyncbody".toCharArray()};
  }

  /**
   * Only this class's two strings are written here; Java serialization handles the superclass
   * fields separately. Version 0 is the only format written.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0);
    switch (0) {
      case 0: {
        out.writeObject(this.prog);
        out.writeObject(this.cls);
        break;
      }
      default: {
        throw new IOException("Unsupported version.");
      }
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Any version other than 0 is rejected with an IOException that names it.
    int version = in.readInt();
    switch (version) {
      case 0: {
        this.prog = (String)in.readObject();
        this.cls = (String)in.readObject();
        break;
      }
      default: {
        throw new IOException(new StringBuffer().append("Unsupported version (").append(version).append(").").toString());
      }
    }
  }

  public String toString() {
    try {
      StringBuffer sb = new StringBuffer();
      if (this.prog.length() == 0) {
        sb.append("CAD Synchronization");
      } else {
        sb.append(this.prog);
      }
      sb.append(" Body\n").append(new StringBuffer().append("subdomains: ").append(this.getNumSub()).append("\n").toString()).append(new StringBuffer().append("faces: ").append(this.getNumFac()).append("\n").toString()).append(new StringBuffer().append("edges: ").append(this.getNumEdg()).append("\n").toString()).append(new StringBuffer().append("vertices: ").append(this.getNumVtx()).append("\n").toString());
      return sb.toString();
    }
    catch (FlException e) {
      return super.toString();
    }
  }

  protected Geom newInstance(int type) throws FlException {
    return new CadSyncGeom(this.prog, this.cls, type);
  }

  public boolean hasCadRep() {
    return true;
  }

  public Geom convertToComsol(Prop geometryProp, Prop meshEditProp) throws FlException {
    return Cad3Part.convertToComsol(this.getCPointer(), geometryProp, meshEditProp);
  }
}
