/*
 * Contract for imported elements that build a simulation block into a repository and report their
 * external pin names.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;

public interface BlockElement {

  public Block createBlock(final Repository repos) throws FlException;

  public String[] getPinNames() throws FlException;

}// end interface
