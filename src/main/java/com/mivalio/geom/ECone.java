/*
 * Builds an elliptic cone as a GenCyl whose base is an ellipse one dimension lower than the
 * object. The semi-axes come from the constructor strings or, when built from properties, from the
 * "a" and "b" entries. The accessors read the semi-axes back from that base ellipse. Serialization
 * stores only a version number.
 */
package com.mivalio.geom;

import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class ECone extends GenCyl {
    
    private static final long serialVersionUID = -3506458198191365998L;

    /**
     * Writes version 0 and nothing else; readObject below reads that integer and restores no field
     * state.
     */
    private void writeObject(ObjectOutputStream odu) throws IOException {
        int ver = 0;
        odu.writeInt(ver);
    }
    
    private void readObject(ObjectInputStream obstream)
        throws IOException, ClassNotFoundException 
    {
        int ver = obstream.readInt();
    }

    protected ECone(int sdim) throws FlException {
        super(sdim);
    }

    public ECone(int sdim, String a, String b, String ori, String top, String mtx,
                 String paras, String[] pname, String[] pexpr, String rat,
                 EvalConst ec) throws FlException  {
        // Same as the full constructor, with no geometry to inherit associations from.
        this(sdim, a, b, ori, top, mtx, paras, pname, pexpr, rat, ec, null);
    }

    public ECone(int sdim, String a, String b, String ori, String top, String mtx,
                 String paras, String[] pname, String[] pexpr, String rat,
                 EvalConst ec, Geom inheritGa) throws FlException {
        // The base ellipse is built before the superclass sees it, with dimension sdim - 1, so for
        // sdim 3 it is a 2D ellipse.
        super(sdim, makeEllipse(sdim, a, b, ec), ori, top, mtx, paras,
              pname, pexpr, rat, ec);
        inheritGeomAssoc(inheritGa);
    }
    
    public ECone(int sdim, Prop p) throws FlException {
        super(sdim, p);
    }

    protected void initFromProperties(int sdim, 
                                      Prop p, EvalConst ec) 
        throws FlException 
    {
        // Both semi-axes default to "1". A string entry is used before a double, and a double such
        // as 2.5 is turned into its string form before the ellipse is built.
        String a = "1";
        String b = "1";

        if (p.isJString("a")) {
            a = p.getJString("a");
        } else if (p.isJDouble("a")) {
            a = FlStringUtil.valueOf(p.getJDouble("a"));
        }
        if (p.isJString("b")) {
            b = p.getJString("b");
        } else if (p.isJDouble("b")) {
            b = FlStringUtil.valueOf(p.getJDouble("b"));
        }
        Geom[] g = new Geom[1];
        g[0] = makeEllipseWithRep(sdim, a, b, p.getString("geomrep"), ec);
        // The ellipse is stored under "basegeom" before delegating, so the superclass
        // initialization finds it as the base.
        p.setJObject("basegeom", g[0]);
        super.initFromProperties(sdim, p, ec);
    }

    private static Geom2 makeEllipse(int sdim, String a, String b, EvalConst ec) 
        throws FlException 
    {
        Prop p = new Prop();
        p.setJString("a", a);
        p.setJString("b", b);
        return new Ellip(sdim - 1, p);
    }
    
    private static Geom2 makeEllipseWithRep(int sdim, String a, String b, String 
                                            rep, EvalConst ec) throws FlException {
        Prop p = new Prop();
        p.setJString("a", a);
        p.setJString("b", b);
        p.setString("geomrep", rep);
        return new Ellip(sdim - 1, p);
    }

    /**
     * The int given here is passed on as the spatial dimension.
     */
    protected Geom newInstance(int type) throws FlException {
        return new ECone(type);
    }

    public String getClassName() {
        // Type 3 maps to "econe3" and every other type to "econe2".
        if (getType() == 3) return "econe3";
        return "econe2";
    }
    
    //set props
    public void addProperties(HashMap ht, EvalConst ec) throws FlException {
        super.addProperties(ht, ec);        
        ht.put("a", getASemiStr(ec));
        ht.put("b", getBSemiStr(ec));
    }    

    public double getASemi() {
        // Every base this class builds is an Ellip, and this cast relies on that.
        return ((Ellip)getBaseGeom()).getASemi();
    }
    
    public String getASemiStr(EvalConst ec) {
        return ((Ellip)getBaseGeom()).getASemiStr(ec);
    }

    public double getBSemi() {
        return ((Ellip)getBaseGeom()).getBSemi();
    }
    
    public String getBSemiStr(EvalConst ec) {
        return ((Ellip)getBaseGeom()).getBSemiStr(ec);
    }
    
    public double getDefaultRatio() {
        return 0.5;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        // Type 2 is reported as a face cone and any other type as a solid cone.
        if (getType() == 2) {
            s.append("Elliptical face cone object\n");
        } else {
            s.append("Elliptical solid cone object\n");
        }
        s.append("x semi axis: "+getASemi()+"\n");
        s.append("y semi axis: "+getBSemi()+"\n");
        s.append("height: "+getHeight()+"\n");
        s.append("rotational angle: "+rot+"\n");
        s.append("axis: ("+pos[0]+","+pos[1]+","+pos[2]+")+t*("+
                 getXAxis()+","+getYAxis()+","+getZAxis()+")\n");
        return s.toString();
    }

}
