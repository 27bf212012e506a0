/*
 * Turns a diode model statement into a circuit block that has only a transient model. Each
 * imported parameter becomes a block parameter, and VT is the thermal voltage computed from T_ABS.
 * The two-pin elements rs and d are joined in series, and cj spans d. createBlock registers the
 * block in the repository and returns it. getPinNames exposes rs.p and d.n as the outer ends.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockParam;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Connection;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

/**
 * Junction diode: a series resistance, the junction current IS*(exp(v/(N*VT))-1) and the junction
 * capacitance in parallel with it, all scaled by AREA.
 */
public class DiodeModel extends ModelObject {

  public DiodeModel(Statement stm, SpiceImport importer) throws FlException {
    super(stm, "AREA", importer);
  }

  public Block createBlock(Repository repos) throws FlException {
    Block b = new Block(name, false);
    for (int i = 0; i < params.size(); i++) {
      BlockParam param = new BlockParam(params.getShortName(i), "");
      param.setValue(params.getScalarValue(params.getShortName(i)));
      b.addParam(param);
    }
    BlockModel m = new BlockModel(b, "transient");
    b.addVar(new BlockVar("VT", ""));
    // T_ABS is taken in degrees Celsius: at 27 it gives 300.15 K. The importer's suffix is
    // appended to kB and qe.
    m.addEq(new Equation("VT",
        "fem.kB" + importer.getSuffix() + "*(T_ABS+273.15)/fem.qe" + importer.getSuffix()));
    b.addVar(new BlockVar("rs", "TwoPin"));
    m.addEq(new Equation("rs.v", "RS/AREA*rs.i"));
    b.addVar(new BlockVar("d", "TwoPin"));
    m.addEq(new Equation("d.i", "AREA*IS*(exp(d.v/(N*VT))-1)"));
    m.addConn(new Connection("rs.n", "d.p"));
    b.addVar(new BlockVar("cj", "TwoPin"));
    // The capacitor current is AREA times the junction capacitance at cj.v times d(cj.v,t). The
    // two connections put cj.p at rs.n, where d.p also sits, and cj.n on d.n.
    m.addEq(new Equation("cj.i", "AREA*" + juctionCap("cj.v", "CJO", "VJ", "M", "FC") + "*d(cj.v,t)"));
    m.addConn(new Connection("rs.n", "cj.p"));
    m.addConn(new Connection("d.n", "cj.n"));
    b.addModel(m);
    repos.addBlock(b);
    return b;
  }

  /** Anode, cathode. */
  public String[] getPinNames() throws FlException {
    return new String[] {"rs.p", "d.n"};
  }

  public FlHashMap getDefaultValues() {
    FlHashMap p = new FlHashMap();
    p.put("IS", "1E-14");
    p.put("N", "1");
    p.put("RS", "0");
    p.put("CJO", "0");
    p.put("VJ", "1");
    p.put("M", "0.5");
    p.put("FC", "0.5");
    p.put("AREA", "1");
    p.put("T_ABS", importer.getTemp());
    return p;
  }

  public String[] getDefaultParamNames() {
    return new String[] {"IS", "N", "RS", "CJO", "VJ", "M", "FC", "AREA", "T_ABS"};
  }
}
