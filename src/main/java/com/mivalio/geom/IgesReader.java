package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

/**
 * The IGES reader wrapper for commandline processing through forking.
 */

public class IgesReader extends GeomImportExe {

  public IgesReader(String filePath) throws FlException {
    // The name "IGES_translator" is passed to GeomImportExe.
    super(filePath, "IGES_translator");
  }

  protected final void cleanup(CPointer sf)
      throws FlNativeException {
  }

  public void initArgs(Prop importFilter) throws FlException {
    // All three paths are passed as hex text through toHexChars instead of raw strings.
    options = new String[4];
    options[0] = new StringBuffer().append(getBinPath()).append("readiges").toString();
    options[1] = new StringBuffer().append("--input-file-hex=").append(toHexChars(fileName)).toString();
    options[2] = new StringBuffer().append("--output-file-hex=").append(toHexChars(outputPath)).toString();
    options[3] = new StringBuffer().append("--log-file-hex=").append(toHexChars(logPath)).toString();
    String libPath = addLibPath(new StringBuffer().append(getLibPath()).append(addPathString("ext/cadimport/")).toString());
    // Add an empty PATH entry when the library path does not set PATH itself.
    if (libPath.startsWith("PATH=")) {
      environment = new String[]{libPath};
    } else {
      environment = new String[]{libPath, "PATH="};
    }
  }

  /**
   * Returns the file resolution, which is a fixed value for IGES files.
   */
  public static double getFileResolution(String fileName) {
    // The same value is returned for every file; fileName is not read.
    return 1e-06;
  }


}
