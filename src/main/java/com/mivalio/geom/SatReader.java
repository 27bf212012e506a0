/*
 * Prepares an import run registered under SAT_translator. initArgs builds the readsat command
 * line, adding an association-file flag only when assocFile was given, and an environment holding
 * the library path and a P_SCHEMA entry under the root from FlNativeUtil. createImporter returns
 * an XtReader for a file name, handing it the transform string when one was given.
 */
package com.mivalio.geom;

import com.mivalio.cad.XtReader;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.Prop;

public class SatReader extends GeomImportExe {

    /**
     * Both fields stay null when the one-argument constructor is used, which drops the assoc flag
     * and the transform.
     */
    private String assocFile;
    private String transform;
    
    public SatReader(String fileName) throws FlException {
        super(fileName, "SAT_translator");
    }
    
    public SatReader(String fileName, String assocFile, String transform) throws FlException {
        super(fileName, "SAT_translator");
        this.assocFile = assocFile;
        this.transform = transform;
    }

    public void initArgs(Prop additionalTranslatorSettings) throws FlException {
        FlStringList options = new FlStringList();

        options.add(getBinPath() + "readsat");
        options.add("--input-file-hex=" + toHexChars(fileName));
        options.add("--output-file-hex=" + toHexChars(outputPath));
        options.add("--log-file-hex="    + toHexChars(logPath));
        if (assocFile != null) {
            options.add("--assoc-file-hex=" + toHexChars(assocFile));
        }
        this.options = options.toArray();

        String envCmd = getLibPath() + addPathString("ext/cadimport/");
        envCmd = addLibPath(envCmd);
        String sep = System.getProperty("file.separator");
        // Built with the platform file separator, e.g. root/ext/cadimport/schema where the
        // separator is a slash.
        String envCmd2 = "P_SCHEMA=" + FlNativeUtil.getFLRoot() + sep + "ext" + sep + "cadimport" + sep + "schema";
        // An empty PATH= entry is added only when envCmd doesn't already start with PATH=.
        if (envCmd.startsWith("PATH=")) {
            environment = new String[]{envCmd, envCmd2};
        } else {
            environment = new String[]{envCmd, envCmd2, "PATH="};
        }

    }

    protected GeomImporter createImporter(String fileName) throws FlException {
        XtReader reader = new XtReader(fileName);
        if (transform != null) {
            reader.setTransform(transform);
        }
        return reader;
    }
    
    protected void cleanup(CPointer cp) throws FlNativeException {
    }
    
}
