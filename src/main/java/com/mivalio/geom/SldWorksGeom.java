/*
 * A Geom3 subclass reported under the swbody class name that SolidWorksImport uses to pick out its
 * own bodies. convertToComsol hands this object's native pointer, with the CAD and mesh
 * properties, to Cad3Part. Serialization stores only a version number and rejects any other
 * version on read.
 */
package com.mivalio.geom;

import com.mivalio.cad.Cad3Part;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SldWorksGeom extends Geom3 {

    private static final long serialVersionUID = 6752332413209868812L;

	public SldWorksGeom(Geom3 g3) throws FlException {
  	  super(g3);
    }
  
    public SldWorksGeom() throws FlException {
        super(-1); 
    }
    
    public SldWorksGeom(int type) throws FlException {
        super(type);
    }
   
    /** Get the class name, swbody.
     */
    public String getClassName() {
        return SolidWorksImport.GEOM_CLASS_NAME;
    }
    
    // VERSIONS
    // Version 0
    private void writeObject(ObjectOutputStream stream) throws IOException {
        final int ver = 0;
        stream.writeInt(ver);
        switch (ver) {
            case 0:
                break;
            default:
                throw new IOException("Unsupported version.");
        }
    }
    
    /**
     * Reads the version written by writeObject, and any value other than 0 aborts, e.g. 1 gives
     * "Unsupported version (1).".
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int ver = stream.readInt();
        switch (ver) {
            case 0:
                break;
            default:
                throw new IOException("Unsupported version (" + ver + ").");
        }
    }
    
    public String toString() {
        // If any of the four count queries throws FlException, the superclass text is returned
        // instead of a partial summary.
        try {
        StringBuffer sb = new StringBuffer();
        sb.append("SolidWorks Body\n");
        sb.append("subdomains: " + getNumSub() + "\n");
        sb.append("faces: " + getNumFac() + "\n");
        sb.append("edges: " + getNumEdg() + "\n");
        sb.append("vertices: " + getNumVtx() + "\n");
     
        return sb.toString();
        } catch (FlException fe) {
            return super.toString();
        }
    }

    protected Geom newInstance(int dim) throws FlException {
      return new SldWorksGeom(dim);
    }
    
    /**
     * Always true for this class, unlike a plain Geom3 built from the same data.
     */
    public boolean hasCadRep() {
        return true;
    }

    public Geom convertToComsol(Prop cadProps, Prop meshProps) throws FlException {
        return Cad3Part.convertToComsol(this.getCPointer(), cadProps, meshProps);
    }
}
