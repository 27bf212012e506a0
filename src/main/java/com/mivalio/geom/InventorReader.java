/*
 * Builds the command line and environment for an external Inventor translator run, passing the
 * input, output and log paths hex-encoded as arguments; cleanup does nothing.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class InventorReader extends GeomImportExe {
   public InventorReader(String fileName) throws FlException {
      super(fileName, "Inventor_translator");
   }

   public void initArgs(Prop prop) throws FlException {
      this.options = new String[4];
      this.options[0] = this.getBinPath() + "readinventor";
      this.options[1] = "--input-file-hex=" + toHexChars(this.fileName);
      this.options[2] = "--output-file-hex=" + toHexChars(this.outputPath);
      this.options[3] = "--log-file-hex=" + toHexChars(this.logPath);
      // When the library path string does not start with PATH=, an empty PATH= entry is added so
      // the process environment still carries that variable.
      String libPath = addLibPath(this.getLibPath() + addPathString("ext/cadimport/") + addPathString("ext/inventor/"));
      if (libPath.startsWith("PATH=")) {
         this.environment = new String[]{libPath};
      } else {
         this.environment = new String[]{libPath, "PATH="};
      }

   }

   protected void cleanup(CPointer pointer) throws FlNativeException {
   }
}
