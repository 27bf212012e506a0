/*
 * Drives a CAD bridge connection to push equation values into an Inventor model. It exports the
 * model to numbered SAT files and text side files named after a temporary file, then reads those
 * back as geometries tagged invbody. Export, file listing and import run in that order through
 * exportAndImport, while update pushes constants first, so synchronize yields geometry for the new
 * values. The temporary file path and the list of exported files are shared state across calls,
 * and the list from the latest export is deleted on finalization.
 */
package com.mivalio.geom;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Variables;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlIORunner;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlCadConnection;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class InventorImport extends CadSyncImport {
   /**
    * Base path for every export: exported files are named by appending suffixes to its absolute
    * path. It stays null when the instance was built without connecting.
    */
   private File tempFile;
   /**
    * Files found after the latest export; replaced on each export and deleted in finalize.
    */
   private File[] exportedFiles;
   private FlCadConnection connection;
   public static final String CAD_PROG = "Inventor";
   public static final String GEOM_CLASS_NAME = "invbody";

   public InventorImport() throws FlException {
      try {
         this.tempFile = FlUtil.createTempFile("");
      } catch (IOException e) {
         throw new FlException("Error_writing_intermediate_file");
      }

      this.connection = new FlCadConnection("Inventor", "InventorBridge", "clConnect");
   }

   /**
    * With connect false neither tempFile nor connection is set, so export, update and quit calls
    * need an instance created with connect true.
    */
   public InventorImport(boolean connect) throws FlException {
      if (connect) {
         try {
            this.tempFile = FlUtil.createTempFile("");
         } catch (IOException e) {
            throw new FlException("Error_writing_intermediate_file");
         }

         this.connection = new FlCadConnection("Inventor", "InventorBridge", "clConnect");
      } else {
         this.exportedFiles = null;
      }

   }

   /**
    * An empty modelPath only connects, without sending the open command.
    */
   public InventorImport(String modelPath, Prop prop) throws FlException {
      try {
         this.tempFile = FlUtil.createTempFile("");
      } catch (IOException e) {
         throw new FlException("Error_writing_intermediate_file");
      }

      this.connection = new FlCadConnection("Inventor", "InventorBridge", "clConnect");
      if (modelPath.length() > 0) {
         this.connection.open("clOpenModel", modelPath, 0);
      }

   }

   protected void finalize() throws Throwable {
      if (this.exportedFiles != null) {
         for(int i = 0; i < this.exportedFiles.length; ++i) {
            this.exportedFiles[i].delete();
         }
      }

      super.finalize();
   }

   public Geom[] init(Prop prop) throws FlException {
      return this.exportAndImport(new Geom[0], prop, null);
   }

   private Geom[] importGeoms(Geom[] oldGeoms, Prop prop) throws FlException {
      return this.exportAndImport(oldGeoms, prop, null);
   }

   /**
    * Each call overwrites exportedFiles, so files from an earlier export are no longer tracked for
    * deletion. The paths passed on are the absolute paths of the same files, so the file map built
    * in importAssoc maps each path to itself here.
    */
   private Geom[] exportAndImport(Geom[] oldGeoms, Prop prop, FlIORunnable runnable) throws FlException {
      this.connection.export("clExportModel", this.tempFile.getAbsolutePath());
      this.exportedFiles = this.listExportedFiles();
      String[] paths = new String[this.exportedFiles.length];

      for(int i = 0; i < this.exportedFiles.length; ++i) {
         paths[i] = this.exportedFiles[i].getAbsolutePath();
      }

      return this.importAssoc(oldGeoms, prop, this.exportedFiles, paths, runnable);
   }

   /**
    * Reads every non-text file in paths as SAT geometry, pairing it with its group's text file and
    * transform, and wraps each loaded body as an invbody geometry. The new array is then passed
    * together with the old invbody geometries to Geom.updateExtAssoc; files and paths must have
    * the same length.
    */
   public Geom[] importAssoc(Geom[] oldGeoms, Prop prop, File[] files, String[] paths, FlIORunnable runnable) throws FlException {
      int count = 0;

      // Two passes: first count the invbody entries to size the array, then copy them in order;
      // other geometries are left out.
      for(int i = 0; i < oldGeoms.length; ++i) {
         if (oldGeoms[i].getClassName().equals("invbody")) {
            ++count;
         }
      }

      Geom[] invGeoms = new Geom[count];
      int index = 0;

      for(int i = 0; i < oldGeoms.length; ++i) {
         if (oldGeoms[i].getClassName().equals("invbody")) {
            invGeoms[index++] = oldGeoms[i];
         }
      }

      HashMap fileMap = new HashMap();

      // Keys are the given paths and values are absolute file paths, so a text file is found by
      // its path string.
      for(int i = 0; i < files.length; ++i) {
         fileMap.put(paths[i], files[i].getAbsolutePath());
      }

      HashMap transformMap = new HashMap();

      String extension;
      String baseName;
      String filePath;
      String transform;
      // First pass, over text files only: the last Transform line without None in each file gives
      // the transform for its base name, e.g. temp_.txt gives the key temp_.
      for(int i = 0; i < paths.length; ++i) {
         extension = FlStringUtil.getExtension(new File(paths[i]));
         if (extension.equalsIgnoreCase("txt")) {
            baseName = paths[i].substring(0, paths[i].length() - extension.length() - 1);
            BufferedReader reader = null;

            try {
               filePath = files[i].getAbsolutePath();
               reader = new BufferedReader(new FileReader(filePath));

               while(true) {
                  String line;
                  if ((line = reader.readLine()) == null) {
                     break;
                  }

                  if (line.startsWith("Transform: ") && line.indexOf("None") < 0) {
                     transform = line.substring(line.indexOf(58) + 1);
                     transformMap.put(baseName, transform);
                  }
               }
            } catch (IOException e) {
               ;
            } finally {
               if (reader != null) {
                  try {
                     reader.close();
                  } catch (IOException e) {
                     ;
                  }
               }

            }
         }
      }

      ArrayList geomList = new ArrayList();

      // Second pass, over non-text files, which relies on transformMap being filled by the first
      // pass.
      for(int i = 0; i < paths.length; ++i) {
         extension = FlStringUtil.getExtension(new File(paths[i]));
         if (!extension.equalsIgnoreCase("txt")) {
            baseName = paths[i].substring(0, paths[i].length() - extension.length() - 1);

            // strip the trailing body number to find the shared .txt file
            while(Character.isDigit(baseName.charAt(baseName.length() - 1))) {
               baseName = baseName.substring(0, baseName.length() - 1);
            }

            filePath = files[i].getAbsolutePath();
            // Example: temp_a1_2.sat gives base temp_a1_2, stripped to temp_a1_, so the lookup key
            // is temp_a1_.txt and the transform key is temp_a1_; a missing entry gives null for
            // either.
            String txtPath = (String)fileMap.get(baseName + ".txt");
            FlIORunner runner = new SatReader(filePath, txtPath, (String)transformMap.get(baseName));
            // The runnable is created only once, from the first non-text file, and then reused for
            // the following files.
            if (runnable == null) {
               runnable = new GeomImportRunnable(files[i].getAbsolutePath(), prop);
            }

            FlNativeSerializable[] loaded = runner.load(prop, runnable);

            for(int j = 0; j < loaded.length; ++j) {
               geomList.add(new CadSyncGeom("Inventor", "invbody", (Geom3)loaded[j]));
            }
         }
      }

      Geom[] newGeoms = ((Geom[])geomList.toArray(new Geom[geomList.size()]));
      Geom.updateExtAssoc(newGeoms, invGeoms);
      return newGeoms;
   }

   /**
    * Values that CoreUtil.evalConst rejects with FlException are dropped, so the model may receive
    * fewer equations than names. Each kept pair is sent as a quoted "name"="value" string, e.g. w
    * and 10 give "w"="10".
    */
   private void applyConstants(String[] names, String[] values) throws FlException {
      FlStringList equations = new FlStringList(names.length);

      for(int i = 0; i < names.length; ++i) {
         try {
            String value = CoreUtil.evalConst(values[i]);
            equations.add('\"' + names[i] + "\"=\"" + value + '\"');
         } catch (FlException e) {
            ;
         }
      }

      this.connection.setEquations("clUpdateModel", equations.toArray());
   }

   /**
    * Each variable's scalar value is converted with the unit system of the current model before
    * the equations are sent.
    */
   public void update(Variables variables) throws FlException {
      Fem currFem = CoreUtil.getCurrFem();
      String[] names = variables.getNames();
      String[] values = new String[names.length];

      for(int i = 0; i < names.length; ++i) {
         values[i] = UnitSystem.interpretUnit(variables.getScalarValue(names[i]), currFem);
      }

      this.applyConstants(names, values);
   }

   /**
    * The const entry is read as alternating names and values, e.g. {a,1,b,2} gives a=1 and b=2;
    * with an odd length the last entry is ignored by the integer division.
    */
   public void update(Prop prop) throws FlException {
      prop.check("const");
      String[] constants = prop.getVectorString("const");
      String[] names = new String[constants.length / 2];
      String[] values = new String[constants.length / 2];

      for(int i = 0; i < names.length; ++i) {
         names[i] = constants[2 * i];
         values[i] = constants[2 * i + 1];
      }

      this.applyConstants(names, values);
   }

   /**
    * Constants are applied before exporting, so the imported geometry reflects the updated model.
    */
   public Geom[] synchronize(Geom[] oldGeoms, Prop prop) throws FlException {
      this.update(prop);
      return this.importGeoms(oldGeoms, prop);
   }

   /**
    * Returns the files from the new export without importing them or storing them in
    * exportedFiles.
    */
   public File[] synchronizeCommand(Variables variables) throws FlException {
      this.update(variables);
      this.connection.export("clExportModel", this.tempFile.getAbsolutePath());
      return this.listExportedFiles();
   }

   // Collects the exported part files, or the per-assembly files if there are none.
   private File[] listExportedFiles() {
      ArrayList fileList = new ArrayList();

      int partIndex;
      File file;
      // Parts are numbered from 1 and the scan stops at the first missing number, so a gap hides
      // later files; partIndex ends one past the last part found.
      for(partIndex = 1; (file = new File(this.tempFile.getAbsolutePath() + "_" + partIndex + ".sat")).exists(); ++partIndex) {
         fileList.add(file);
      }

      if (partIndex > 1) {
         // The shared text file is appended without checking that it exists.
         fileList.add(new File(this.tempFile.getAbsolutePath() + "_" + ".txt"));
      }

      // The assembly layout is only tried when no plain part files exist. Each assembly
      // contributes its bodies and then its own text file, and an assembly with no body 1 ends the
      // scan.
      if (fileList.size() == 0) {
         int assemblyIndex = 1;

         while(true) {
            int bodyIndex = 1;

            while((file = new File(this.tempFile.getAbsolutePath() + "_" + "a" + assemblyIndex + "_" + bodyIndex + ".sat")).exists()) {
               fileList.add(file);
               ++bodyIndex;
            }

            if (bodyIndex == 1) {
               break;
            }

            fileList.add(new File(this.tempFile.getAbsolutePath() + "_" + "a" + assemblyIndex + "_" + ".txt"));
            ++assemblyIndex;
         }
      }

      return ((File[])fileList.toArray(new File[fileList.size()]));
   }

   public final void quitInventor() throws FlNativeException {
      this.connection.close("clQuit");
   }
}
