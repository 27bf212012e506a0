/*
 * Builds a table of default solver settings from a new Prop and returns it as a single command
 * output. The work runs in three passes over one ordered name list. The first pass calls check on
 * every name. Four fixed entries are then added. The last pass converts each name's value to a
 * string according to its type. None of the four fixed names occurs in the list.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.Prop;

/**
 * Returns one FlProperties that holds, as strings, the default of every listed solver property
 * taken from a fresh Prop.
 */
public class DefaultSolPropCmd extends FlCommand
{
  /**
   * @see com.mivalio.commands.FlCommand#evalOnServer()
   */
  public CommandOutput evalOnServer() throws FlException
  {
    // A newly constructed Prop, so every value read below is the one it starts with.
    Prop solProp = new Prop();
    // Collects the result. Each value is stored as a string, numbers included.
    FlProperties solParams = new FlProperties();
    
    // Ordered list of property names. Both later loops walk it front to back, so entries are
    // checked and added in this order.
    FlStringList dbls = new FlStringList();
    // The groups only split the list; every name is handled the same way.
    dbls.addAll(new String[] { "ntol", 
                          "maxiter",
                          "hnlin",
                          "damping",
                          "initstep",
                          "minstep",
                          "rstep",
                          "augtol",
                          "augmaxiter",
                          "augsolver",
                          "nonlin" });
    dbls.addAll(new String[] { "odesolver",
                          "timestep",
                          "rhoinf",
                          "predictor",
                          "dtech",
                          "damp",
                          "jtech",
                          "atol",
                          "rtol",
                          "tlist",
                          "tsteps", 
                          "initialstep",
                          "maxstep",
                          "minorder",
                          "maxorder",
                          "masssingular",
                          "consistent",
                          "estrat",
                          "complex",
                          "nlsolver",
                          "useratelimit" });
    dbls.addAll(new String[] { "neigs",
                          "etol",
                          "krylovdim",
                          "maxeigit",
                          "eigname",
                          "eigref" });
    dbls.addAll(new String[] { "porder",
                          "pinitstep",
                          "pminstep",
                          "pmaxstep" });
    dbls.addAll(new String[] { "method",
                          "nullfun",
                          "blocksize",
                          "uscale",
                          "rowscale",
                          "conjugate",
                          "complexfun",  
                          "matherr",
                          "solfile" });
    dbls.addAll(new String[] { "maxt",
                          "tpfun",
                          "resmethod" });
    dbls.addAll(new String[] { "symmetric" });
    dbls.addAll(new String[] { "maxsegiter",
                          "segiter",
                          "segterm" });
    dbls.addAll(new String[] { "linsolver",
                          "prefun",
                          "presmooth",
                          "postsmooth",
                          "csolver" });
    // Adding a name to any group is enough for it to be checked and, if its type is double, string
    // or int, exported.
    dbls.addAll(new String[] { "droptol",
                          "thresh",
                          "umfalloc",
                          "preorder",
                          "itol",
                          "rhob",
                          "maxlinit",
                          "itrestart",
                          "iter",
                          "relax",
                          "mglevels",
                          "mgcycle",
                          "amgauto",
                          "maxcoarsedof",
                          "oocmemory",
                          "modified",
                          "fillratio",
                          "respectpattern",
                          "seconditer",
                          "vankasolv",
                          "vankatol",
                          "vankarelax",
                          "vankarestart",
                          "preroworder",
                          "pivotperturb",
                          "errorchk",
                          "errorchkd",
                          "prefuntype",
                          "pardreorder",
                          "pardrreorder",
                          "iluiter",
                          "sorblocked",
                          "vankablocked",
                          "pivotstrategy",
                          "linemethod",
                          "linerelax",
                          "lineblocked"
                          } );
    // Every name passes through check before any value is read.
    for (int i = 0; i < dbls.size(); i++) {
      // Checking is a separate pass, so a failure here happens before any listed value has been
      // added to the result.
      solProp.check(dbls.get(i));
    }
    // These four properties get fixed defaults here instead of values from Prop.
    solParams.init("shift", "0");
    // The empty string is stored as a real entry, so the key is present in the result.
    solParams.init("oocfilename", "");
    solParams.init("toutcomp", "off");
    solParams.init("designsolver", "sensitivity");
    // Tries double, then string, then int. A name that matches none of these is left out of the
    // result.
    for (int i = 0; i < dbls.size(); i++) {
      // The double test comes first, so a name that is both double and int is exported in double
      // form.
      if (solProp.isDouble(dbls.get(i))) {
        // String.valueOf gives Java's double format: 0.5 becomes "0.5", 1000000.0 becomes
        // "1000000.0" and 1.0E7 stays "1.0E7".
        solParams.init(dbls.get(i), 
            String.valueOf(solProp.getDouble(dbls.get(i))));
      } else if (solProp.isString(dbls.get(i))) {
        solParams.init(dbls.get(i),
            solProp.getString(dbls.get(i)));
      } else if (solProp.isInt(dbls.get(i))) {
        // With valid strings, the int is an index into them, e.g. value 1 with {"off","on"} gives
        // "on". The int must lie within that array. Without valid strings, the number itself is
        // stored.
        String[] vs = solProp.validStrings(dbls.get(i));
        // An empty valid-string array falls through to storing the raw number.
        if (vs.length > 0) {
          // A negative index, or one at or past vs.length, throws ArrayIndexOutOfBoundsException
          // and ends the command without a result.
          solParams.init(dbls.get(i),
              vs[solProp.getInt(dbls.get(i))]);
        } else {
          // For example, an int of 25 is stored as "25".
          solParams.init(dbls.get(i),
              String.valueOf(solProp.getInt(dbls.get(i))));
        }
      }
    }
    // The whole table goes back as one output value, with entries in the order they were added.
    return new CommandOutput(solParams);
  }
}
