/*
 * Runs an associative CAD import as a job. The constructor turns the path strings into File
 * objects, and run hands everything, including this runnable, to the importer. run replaces the
 * geometries with the importer's result, which getGeoms returns once run has finished.
 */
package com.mivalio.geom;

import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.File;

public class CadSyncRunnable
extends GeomImportRunnable {
  private Geom[] geoms;
  private Prop prop;
  private File[] files;
  private String[] assocNames;
  private CadSyncImport importer;

  public CadSyncRunnable(Geom[] geoms, Prop geometryProp, String[] files, String[] assocNames, CadSyncImport importer) throws FlException {
    super(null, geometryProp);
    this.geoms = geoms;
    this.prop = geometryProp;
    this.assocNames = assocNames;
    this.files = new File[files.length];
    for (int i = 0; i < files.length; ++i) {
      this.files[i] = new File(files[i]);
      // Each file is deleted when the JVM exits, not when the import ends.
      this.files[i].deleteOnExit();
    }
    this.importer = importer;
  }

  public void run() throws FlException {
    this.geoms = this.importer.importAssoc(this.geoms, this.prop, this.files, this.assocNames, this);
  }

  public Geom[] getGeoms() {
    return this.geoms;
  }

  public boolean stopEnabled() {
    return false;
  }
}
