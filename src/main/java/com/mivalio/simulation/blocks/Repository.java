package com.mivalio.simulation.blocks;

import com.mivalio.util.FlException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The blocks of a circuit by name, and their flattening into equations: createEquations
 * instantiates a block with all the blocks its variables use, renames every unknown and parameter
 * to its path in the circuit (in model names: "sim_" followed by the path with "_" doubled and "."
 * replaced by "_"), and adds the equations of connections.
 * <p>
 * In equations, names are those of the block's scope ("v", "p.i", "R1.VALUE"); "fem.x" names the
 * model's x, "sim_x(...)" the model variable x (as a function of the circuit quantities in the
 * parentheses); other names (t, pi, inf, functions) are kept.
 */
public class Repository implements Serializable {
  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<String, Block> blocks = new LinkedHashMap<String, Block>();

  /** Adds a block, replacing one of the same name. */
  public void addBlock(Block b) {
    blocks.put(b.getName(), b);
  }

  public Block getBlock(String name) {
    return blocks.get(name);
  }

  /**
   * The flattened model of the block name for the analysis kind: one equation per unknown (the
   * model equations, then per node the equal potentials and the sum of the flows), and the
   * constants of all parameters.
   */
  public BlockModel createEquations(String name, String kind) throws FlException {
    Block top = getBlock(name);
    if (top == null)
      throw new FlException("Unknown_block_x#" + name);
    if (top.isPartial())
      throw new FlException("The_block_x_is_partial#" + name);
    Flat flat = new Flat(kind, new BlockModel(top, kind));
    flat.instantiate(top, "", null);
    flat.connect();
    BlockModel m = flat.model;
    if (m.getEquations().size() != m.unknowns.size())
      throw new FlException("The_circuit_has_x_equations_for_y_unknowns#" + m.getEquations().size() + "#"
          + m.unknowns.size());
    return m;
  }

  /** The model name of a circuit path. */
  static String modelName(String path) {
    return "sim_" + path.replace("_", "__").replace('.', '_');
  }

  /** The flattening of one circuit. */
  private class Flat {
    final String kind;
    final BlockModel model;
    /** Connector paths to the variables of their connector block, with the flow flags. */
    final LinkedHashMap<String, BlockVar[]> connectors = new LinkedHashMap<String, BlockVar[]>();
    /** Union-find over connection elements: path, with " out" for outside use. */
    final LinkedHashMap<String, String> parent = new LinkedHashMap<String, String>();
    /** The prefix and scope of the block whose part is being instantiated, for its modifications. */
    String modPrefix = "";
    HashSet<String> modScope = new HashSet<String>();

    Flat(String kind, BlockModel model) {
      this.kind = kind;
      this.model = model;
    }

    /** The block and the blocks it extends, base first. */
    List<Block> chain(Block b) throws FlException {
      ArrayList<Block> c = new ArrayList<Block>();
      for (Block x = b; x != null; x = x.getBase() == null ? null : getBlock(x.getBase())) {
        if (x.getBase() != null && getBlock(x.getBase()) == null)
          throw new FlException("Unknown_block_x#" + x.getBase());
        c.add(0, x);
      }
      return c;
    }

    void instantiate(Block b, String prefix, Mod mod) throws FlException {
      List<Block> chain = chain(b);
      String mp = modPrefix;
      HashSet<String> ms = modScope;
      HashMap<String, BlockVar> vars = new HashMap<String, BlockVar>();
      HashSet<String> scope = new HashSet<String>();
      for (Block x : chain) {
        for (BlockVar v : x.getVars()) {
          vars.put(v.getName(), v);
          scope.add(v.getName());
        }
        for (BlockParam p : x.getParams())
          scope.add(p.getName());
      }
      if (mod != null)
        scope.addAll(Arrays.asList(mod.getNames()));
      for (Block x : chain)
        for (BlockParam p : x.getParams()) {
          boolean modded = mod != null && mod.get(p.getName()) != null;
          String v = modded ? mod.get(p.getName()) : p.getValue();
          model.constants.put(modelName(prefix + p.getName()), modded ? resolve(v, mp, ms) : resolve(v, prefix, scope));
        }
      if (mod != null)
        for (String n : mod.getNames())
          if (!model.constants.containsKey(modelName(prefix + n)))
            model.constants.put(modelName(prefix + n), resolve(mod.get(n), mp, ms));
      for (Block x : chain)
        for (BlockVar v : x.getVars()) {
          String path = prefix + v.getName();
          if (v.getType().length() == 0) {
            model.unknowns.add(modelName(path));
            continue;
          }
          Block t = getBlock(v.getType());
          if (t == null)
            throw new FlException("Unknown_block_x#" + v.getType());
          if (t.isConnector()) {
            BlockVar[] sub = t.getVars().toArray(new BlockVar[0]);
            connectors.put(path, sub);
            find(path);
            for (BlockVar s : sub)
              model.unknowns.add(modelName(path + "." + s.getName()));
          } else {
            modPrefix = prefix;
            modScope = scope;
            instantiate(t, path + ".", v.getMod());
          }
        }
      for (Block x : chain)
        for (BlockModel m : x.getModels()) {
          if (!m.getKind().equals("") && !m.getKind().equals(kind))
            continue;
          for (Equation e : m.getEquations())
            model.addEq(new Equation(resolve(e.getLhs(), prefix, scope), resolve(e.getRhs(), prefix, scope)));
          for (Connection c : m.getConnections())
            union(element(c.getFirst(), prefix, vars), element(c.getSecond(), prefix, vars));
        }
    }

    /** A connection end: inside (a connector of a part) or outside (a connector of the block). */
    String element(String ref, String prefix, HashMap<String, BlockVar> vars) throws FlException {
      BlockVar v = vars.get(ref);
      if (v != null && getBlock(v.getType()) != null && getBlock(v.getType()).isConnector())
        return prefix + ref + " out";
      if (!connectors.containsKey(prefix + ref))
        throw new FlException("Unknown_connector_x#" + prefix + ref);
      return prefix + ref;
    }

    String find(String e) {
      String p = parent.get(e);
      if (p == null) {
        parent.put(e, e);
        return e;
      }
      if (p.equals(e))
        return e;
      String r = find(p);
      parent.put(e, r);
      return r;
    }

    void union(String a, String b) {
      String ra = find(a);
      String rb = find(b);
      if (!ra.equals(rb))
        parent.put(ra, rb);
    }

    /** Per node: the potentials equal, the flows (outside ones negated) summing to zero. */
    void connect() {
      LinkedHashMap<String, List<String>> sets = new LinkedHashMap<String, List<String>>();
      for (String e : new ArrayList<String>(parent.keySet())) {
        String r = find(e);
        if (!sets.containsKey(r))
          sets.put(r, new ArrayList<String>());
        sets.get(r).add(e);
      }
      for (List<String> set : sets.values()) {
        String first = path(set.get(0));
        for (BlockVar x : connectors.get(first)) {
          if (x.isFlow()) {
            StringBuilder sum = new StringBuilder();
            for (String e : set)
              sum.append(e.endsWith(" out") ? "-" : "+").append(modelName(path(e) + "." + x.getName()));
            model.addEq(new Equation(sum.toString(), "0"));
          } else {
            for (int k = 1; k < set.size(); k++)
              model.addEq(new Equation(modelName(first + "." + x.getName()),
                  modelName(path(set.get(k)) + "." + x.getName())));
          }
        }
      }
    }

    String path(String element) {
      return element.endsWith(" out") ? element.substring(0, element.length() - 4) : element;
    }

    /** The expression with the names of the scope (and of the model) replaced by model names. */
    String resolve(String expr, String prefix, HashSet<String> scope) {
      StringBuilder out = new StringBuilder();
      int n = expr.length();
      int k = 0;
      while (k < n) {
        char c = expr.charAt(k);
        if (Character.isDigit(c) || c == '.' && k + 1 < n && Character.isDigit(expr.charAt(k + 1))) {
          int s = k;
          while (k < n && (Character.isDigit(expr.charAt(k)) || expr.charAt(k) == '.'))
            k++;
          if (k < n && (expr.charAt(k) == 'e' || expr.charAt(k) == 'E') && k + 1 < n
              && (Character.isDigit(expr.charAt(k + 1)) || (expr.charAt(k + 1) == '-' || expr.charAt(k + 1) == '+')
                  && k + 2 < n && Character.isDigit(expr.charAt(k + 2)))) {
            k += 2;
            while (k < n && Character.isDigit(expr.charAt(k)))
              k++;
          }
          out.append(expr, s, k);
        } else if (Character.isLetter(c) || c == '_') {
          int s = k;
          while (k < n && (Character.isLetterOrDigit(expr.charAt(k)) || expr.charAt(k) == '_'
              || expr.charAt(k) == '.' && k + 1 < n && Character.isLetter(expr.charAt(k + 1))))
            k++;
          String name = expr.substring(s, k);
          int after = k;
          while (after < n && expr.charAt(after) == ' ')
            after++;
          boolean call = after < n && expr.charAt(after) == '(';
          if (call && name.startsWith("sim_")) {
            out.append(name.substring(4));
            k = skipParens(expr, after);
          } else if (name.startsWith("fem.")) {
            out.append(name.substring(4));
          } else if (!call && scope.contains(head(name))) {
            out.append(modelName(prefix + name));
          } else {
            out.append(name);
          }
        } else {
          out.append(c);
          k++;
        }
      }
      return out.toString();
    }

    String head(String name) {
      int d = name.indexOf('.');
      return d < 0 ? name : name.substring(0, d);
    }

    int skipParens(String expr, int open) {
      int depth = 0;
      for (int k = open; k < expr.length(); k++) {
        if (expr.charAt(k) == '(')
          depth++;
        else if (expr.charAt(k) == ')' && --depth == 0)
          return k + 1;
      }
      return expr.length();
    }
  }
}
