/*
 * Prepares the command line and environment for an external geometry translator process. The
 * command is the executable from the bin path plus the input, output and log paths, each passed
 * through toHexChars. cleanup does nothing.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class CatiaV4Reader
extends GeomImportExe {
  public CatiaV4Reader(String name) throws FlException {
    super(name, "CATIAV4_translator");
  }

  public void initArgs(Prop geometryProp) throws FlException {
    this.options = new String[4];
    this.options[0] = new StringBuffer().append(this.getBinPath()).append("readcatia").toString();
    this.options[1] = new StringBuffer().append("--input-file-hex=").append(toHexChars(this.fileName)).toString();
    this.options[2] = new StringBuffer().append("--output-file-hex=").append(toHexChars(this.outputPath)).toString();
    this.options[3] = new StringBuffer().append("--log-file-hex=").append(toHexChars(this.logPath)).toString();
    String path = this.addLibPath(new StringBuffer().append(this.getLibPath()).append(addPathString("ext/cadimport/")).append(addPathString("ext/catiav4/")).toString());
    // If the library path string is itself the PATH entry, it is the only variable; otherwise an
    // empty PATH= entry is added beside it.
    if (path.startsWith("PATH=")) {
      this.environment = new String[]{path};
    } else {
      this.environment = new String[]{path, "PATH="};
    }
  }

  protected void cleanup(CPointer originClassLoader) throws FlNativeException {
  }
}
