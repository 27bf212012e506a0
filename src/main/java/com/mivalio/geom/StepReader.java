/*
 * Prepares the command line and environment for the external readstep program, which reads the
 * input file, writes to the output path and logs to the log path. Each path is passed through
 * toHexChars.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class StepReader
  extends GeomImportExe
{
  public StepReader(String inputFile) throws FlException
  {
    super(inputFile, "STEP_translator");
  }
  

  public void initArgs(Prop prop)
    throws FlException
  {
    options = new String[4];
    options[0] = (getBinPath() + "readstep");
    options[1] = ("--input-file-hex=" + toHexChars(fileName));
    options[2] = ("--output-file-hex=" + toHexChars(outputPath));
    options[3] = ("--log-file-hex=" + toHexChars(logPath));
    String libpaths = getLibPath();
    libpaths = libpaths + addPathString("ext/cadimport/");
    libpaths = addLibPath(libpaths);
    // If the library path is not already a PATH entry, an empty PATH entry is added, so the child
    // environment always holds an entry starting with PATH=.
    if (libpaths.startsWith("PATH=")) {
      environment = new String[] { libpaths };
    } else {
      environment = new String[] { libpaths, "PATH=" };
    }
  }
  
  protected void cleanup(CPointer ptr) throws FlNativeException {}
}
