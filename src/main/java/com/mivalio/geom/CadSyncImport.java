/*
 * Defines what each CAD synchronization importer provides: an initial import, resynchronizing
 * existing geometries, importing associated files through a runnable, and producing the files for
 * a synchronize command.
 */
package com.mivalio.geom;

import com.mivalio.api.server.Variables;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.File;

public abstract class CadSyncImport {
  public abstract Geom[] init(Prop prop) throws FlException;

  public abstract Geom[] synchronize(Geom[] geoms, Prop prop) throws FlException;

  public abstract Geom[] importAssoc(Geom[] geoms, Prop prop, File[] files, String[] names, FlIORunnable runnable) throws FlException;

  public abstract File[] synchronizeCommand(Variables variables) throws FlException;
}
