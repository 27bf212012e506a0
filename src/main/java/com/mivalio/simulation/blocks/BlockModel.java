package com.mivalio.simulation.blocks;

import com.mivalio.api.server.XFem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The equations and connections of a block for one analysis kind ("" for every kind). The
 * flattened model of a circuit (made by Repository.createEquations) also holds its unknowns and
 * constants under their model names, and adds itself to a model as ODEs and constants.
 */
public class BlockModel implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Block block;
  private final String kind;
  private final List<Equation> equations = new ArrayList<Equation>();
  private final List<Connection> connections = new ArrayList<Connection>();
  /** Of a flattened model: the unknowns, and the constants with their values. */
  final List<String> unknowns = new ArrayList<String>();
  final LinkedHashMap<String, String> constants = new LinkedHashMap<String, String>();

  public BlockModel(Block block, String kind) {
    this.block = block;
    this.kind = kind == null ? "" : kind;
  }

  public Block getBlock() {
    return block;
  }

  public String getKind() {
    return kind;
  }

  public void addEq(Equation eq) {
    equations.add(eq);
  }

  public void addConn(Connection c) {
    connections.add(c);
  }

  public List<Equation> getEquations() {
    return equations;
  }

  public List<Connection> getConnections() {
    return connections;
  }

  /**
   * Adds a flattened model to xfem: its constants, and one ODE per unknown whose equation
   * (residual = 0) is the equation at the same place, starting from zero.
   */
  public void addToXFem(XFem xfem, boolean gui) {
    for (String c : constants.keySet())
      xfem.getConst().set(c, constants.get(c));
    for (int i = 0; i < unknowns.size(); i++) {
      Equation e = equations.get(i);
      String u = unknowns.get(i);
      xfem.getODEEquations().put(u, e.getRhs().equals("0") ? e.getLhs() : e.getLhs() + "-(" + e.getRhs() + ")");
      xfem.getODEInits().put(u, "0");
      xfem.getODEdInits().put(u, "0");
    }
  }
}
