/*
 * Drives a CAD program, named by CAD_PROG, through an FlCadConnection and brings its model in as
 * geometry. The model is exported through the connection to a temporary x_t file, that file is
 * read with XtReader, and each body is wrapped in a CadSyncGeom tagged swbody, with associations
 * updated from the earlier swbody geometries. The update methods push quoted name=value equations
 * to the CAD side, so synchronize updates first and then imports. tempFile is deleted by finalize
 * or at JVM exit.
 */
package com.mivalio.geom;

import com.mivalio.api.server.Variables;
import com.mivalio.cad.XtReader;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlIORunner;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlCadConnection;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.File;
import java.io.IOException;

public class SolidWorksImport extends CadSyncImport {

    /**
     * The intermediate file that the CAD side exports into and that XtReader then reads; it is
     * null only after the constructor with makeTempfile false.
     */
    private File tempFile;
    private FlCadConnection connection;

    public static final String CAD_PROG = "SolidWorks";
    public static final String GEOM_CLASS_NAME = "swbody";

    public SolidWorksImport() throws FlException {
        
        try {
            tempFile = FlUtil.createTempFile("x_t");
        } catch (IOException e) {
            throw new FlException("Error_writing_intermediate_file");
        }
        tempFile.deleteOnExit();
        connection = new FlCadConnection(CAD_PROG, "flswbridge", "flsw_connect");
    }

    /**
     * With makeTempfile false neither tempFile nor connection is set, so export, update and quit
     * calls need an instance made with true.
     */
    public SolidWorksImport(boolean makeTempfile) throws FlException {

        if (makeTempfile) {
            try {
                tempFile = FlUtil.createTempFile("x_t");
            } catch (IOException e) {
                throw new FlException("Error_writing_intermediate_file");
            }
            tempFile.deleteOnExit();
            connection = new FlCadConnection(CAD_PROG, "flswbridge", "flsw_connect");
        } else {
            tempFile = null;
        }

    }

    public SolidWorksImport(String fileName, Prop opts) throws FlException {
        
        try {
            tempFile = FlUtil.createTempFile("x_t");
        } catch (IOException e) {
            throw new FlException("Error_writing_intermediate_file");
        }
        tempFile.deleteOnExit();
        connection = new FlCadConnection(CAD_PROG, "flswbridge", "flsw_connect");
        
        // open
        if (fileName.length() > 0) {
            // Example: "Bracket.SLDPRT" lowercases to ".sldprt" and gives 1, "Top.sldasm" gives 2,
            // and a name without a dot keeps 0, since lastIndexOf returns -1.
            int ext = 0; // 0 = other, 1 = part (.sldprt), 2 = assembly (.sldasm)
            int n = fileName.lastIndexOf('.');
            if (n >= 0) {
                String suffix = fileName.substring(n).toLowerCase();
                if (suffix.equals(".sldprt")) {
                    ext = 1;
                } else if (suffix.equals(".sldasm")){
                    ext = 2;
                }
            }
            connection.open("flsw_openSolidWorksModel", fileName, ext);            
        }
    }

    protected void finalize() throws Throwable {
        if (tempFile != null) { 
            tempFile.delete();
        }
        super.finalize();
    }
    
    public Geom[] init(Prop cadOpts) throws FlException {
        return exportAndImport(new Geom[0], cadOpts, null);
    }
    
    private Geom[] importWithDefaults(Geom[] prev, Prop cadOpts) throws FlException {
        return exportAndImport(prev, cadOpts, null);
    }    

    private Geom[] exportAndImport(Geom[] prev, Prop cadOpts, FlIORunnable fior) throws FlException {
        // The export must come first, because the import reads whatever the CAD side has just
        // written to tempFile.
        connection.export("flsw_exportSolidWorksModel", this.tempFile.getAbsolutePath());
        return importAssoc(prev, cadOpts, new File[]{tempFile}, new String[]{tempFile.getAbsolutePath()}, fior);
    }
      
    public Geom[] importAssoc(Geom[] prev, Prop cadOpts, File[] specs, String[] files, FlIORunnable fior) throws FlException {

        // Two passes count the swbody entries and then copy them, e.g. prev of [swbody, block3,
        // swbody] gives a two-element array in the same order.
        int count = 0;
        for (int k = 0; k < prev.length; ++k) {
            if (prev[k].getClassName().equals(GEOM_CLASS_NAME)) {
                count++;
            }
        }
        Geom[] prevSwGeoms = new Geom[count];
        int j = 0;
        for (int k = 0; k < prev.length; ++k) {
            if (prev[k].getClassName().equals(GEOM_CLASS_NAME)) {
                prevSwGeoms[j++] = prev[k];
            }
        }
        
        // Only specs[0] is read, even when more specs are passed.
        FlIORunner importer = new XtReader(specs[0].getAbsolutePath());

        // Without a runnable from the caller, a GeomImportRunnable for the same file and options
        // is used.
        if (fior == null) {
            fior = new GeomImportRunnable(specs[0].getAbsolutePath(), cadOpts);
        }
        FlNativeSerializable[] geomObjs = importer.load(cadOpts, fior);
        CadSyncGeom[] geoms = new CadSyncGeom[geomObjs.length];
        for (int k = 0; k < geomObjs.length; ++k) {
            geoms[k] = new CadSyncGeom(CAD_PROG, GEOM_CLASS_NAME, (Geom3) geomObjs[k]);
        }
        
        // Only the earlier swbody geometries are passed to updateExtAssoc alongside the new
        // bodies.
        Geom.updateExtAssoc(geoms, prevSwGeoms);
        
        return geoms;
    }


    public void update(Variables vars) throws FlException {
        String[] allNames = vars.getNames();
        String[] values = new String[allNames.length];
        for (int k = 0; k < allNames.length; ++k) {
            // The value first goes through getDecimalSeparatorInvariant, then each variable
            // becomes a quoted pair, e.g. name w with value 2.5 gives "w"="2.5".
            String dval = CoreUtil.getDecimalSeparatorInvariant(vars.getScalarValue(allNames[k]));
            values[k] = "\"" + allNames[k] + "\"" + "=" + "\"" + dval + "\"";
        }
        connection.setEquations("flsw_updateSolidWorksModel", values);
    }

    public void update(Prop cadOpts) throws FlException {
        cadOpts.check("const");
        String[] vector = cadOpts.getVectorString("const");
        // The const vector alternates names and values, and an odd length drops the last entry,
        // e.g. [w, 3, h] gives the single pair "w"="3".
        String[] values = new String[vector.length/2];
        for (int k = 0; k < values.length; ++k) {
            String var = vector[2*k];
            String val = vector[2*k + 1];
            values[k] = "\"" + var + "\"" + "=" + "\"" + val + "\"";
        }
        connection.setEquations("flsw_updateSolidWorksModel", values);
    } 

    public Geom[] synchronize(Geom[] prev, Prop cadOpts) throws FlException {
        // The equations are sent before the export inside importWithDefaults, so the import sees
        // the updated model.
        update(cadOpts);
        return importWithDefaults(prev, cadOpts);
    }

    /**
     * Updates and exports without importing, and the caller receives tempFile to read itself.
     */
    public File[] synchronizeCommand(Variables vars) throws FlException {
        update(vars);
        connection.export("flsw_exportSolidWorksModel", this.tempFile.getAbsolutePath());
        return new File[]{tempFile};
    }
           

    public final void quitSolidWorks() throws FlNativeException {
        connection.close("flsw_quit");
    }

}
