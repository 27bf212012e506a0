/*
 * Prepares an import run registered under ProE_translator, where initArgs fills the inherited
 * options array with the readproe command line and the environment array with a library path
 * entry.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class ProEReader extends GeomImportExe {

    public ProEReader(String fileName) throws FlException {
        super(fileName, "ProE_translator");
    }

    public void initArgs(Prop additionalTranslatorSettings) throws FlException {
        options = new String[4];
        
        options[0] = getBinPath() + "readproe";
        // Each of the three paths goes through toHexChars before being appended to its flag.
        options[1] = "--input-file-hex=" + toHexChars(fileName);
        options[2] = "--output-file-hex=" + toHexChars(outputPath);
        options[3] = "--log-file-hex="    + toHexChars(logPath);

        String envCmd = getLibPath() + addPathString("ext/cadimport/")
                                     + addPathString("ext/proe/");
        envCmd = addLibPath(envCmd);
        // If the library string already starts with PATH= it is the only entry; otherwise an empty
        // PATH= entry is added as a second one.
        if (envCmd.startsWith("PATH=")) {
            environment = new String[]{envCmd};
        } else {
            environment = new String[]{envCmd, "PATH="};
        }
    }

    protected void cleanup(CPointer cp) throws FlNativeException {
    }
    
}
