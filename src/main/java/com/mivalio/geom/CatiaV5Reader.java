/*
 * Prepares the command line and environment for a second external geometry translator, and may run
 * a registration tool first. The arguments follow the other reader's pattern: the executable plus
 * the input, output and log paths through toHexChars. The environment holds the library path, a
 * version tag, a display setting and a few system variables copied from the current process.
 * cleanup does nothing.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.Prop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CatiaV5Reader
extends GeomImportExe {
  public CatiaV5Reader(String name) throws FlException {
    super(name, "CATIAV5_translator");
  }

  public void initArgs(Prop geometryProp) throws FlException {
    this.options = new String[4];
    this.options[0] = new StringBuffer().append(this.getBinPath()).append("readcatiav5").toString();
    this.options[1] = new StringBuffer().append("--input-file-hex=").append(toHexChars(this.fileName)).toString();
    this.options[2] = new StringBuffer().append("--output-file-hex=").append(toHexChars(this.outputPath)).toString();
    this.options[3] = new StringBuffer().append("--log-file-hex=").append(toHexChars(this.logPath)).toString();
    // Entries are joined with ';', adding the lib3dx binary folder under the installation root and
    // system32 under the fl.system_root property.
    String path = this.addLibPath(new StringBuffer().append(this.getLibPath()).append(addPathString("ext/cadimport/")).append(addPathString("ext/catiav5/")).append(";").append(FlNativeUtil.getFLRoot()).append("/ext/catiav5/lib3dx/intel_a/code/bin").append(";").append(System.getProperty("fl.system_root")).append("/system32").toString());
    FlStringList list = new FlStringList();
    list.add(path);
    list.add(new StringBuffer().append("CATDefaultEnvironment=").append(FlVersion.getCurrentVersionTag()).toString());
    list.add("DISPLAY=:0.0");
    // Falls back to the stored preference when the process has no SystemDrive variable; if both
    // are missing, the variable is left out.
    String systemDrive = FlNativeUtil.getEnv("SystemDrive");
    if (systemDrive == null) {
      systemDrive = FL.getPreferences().getString("system.systemdrive");
    }
    if (systemDrive != null) {
      list.add(new StringBuffer().append("SystemDrive=").append(systemDrive).toString());
    }
    // Each of these three is copied only when it is set in the current environment.
    String allUsersProfile = FlNativeUtil.getEnv("ALLUSERSPROFILE");
    if (allUsersProfile != null) {
      list.add(new StringBuffer().append("ALLUSERSPROFILE=").append(allUsersProfile).toString());
    }
    String userProfile = FlNativeUtil.getEnv("USERPROFILE");
    if (userProfile != null) {
      list.add(new StringBuffer().append("USERPROFILE=").append(userProfile).toString());
    }
    String systemRoot = FlNativeUtil.getEnv("SystemRoot");
    if (systemRoot != null) {
      list.add(new StringBuffer().append("SystemRoot=").append(systemRoot).toString());
    }
    this.environment = list.toArray();
    // Registration runs unless the preference exists and is false, so it is on by default.
    if (!FL.getPreferences().contains("cad.catiav5.register") || FL.getPreferences().getBoolean("cad.catiav5.register")) {
      File ext = new File(FlNativeUtil.getFLRoot(), "ext");
      File catiaDir = new File(ext, "catiav5");
      File lib3dx = new File(catiaDir, "lib3dx");
      File intel_a = new File(lib3dx, "intel_a");
      File code = new File(intel_a, "code");
      File bin = new File(code, "bin");
      File setcatenv = new File(bin, "setcatenv.exe");
      // If the tool is missing, registration is skipped.
      if (setcatenv.exists()) {
        String[] commandArgs = new String[]{setcatenv.getAbsolutePath(), "-e", FlVersion.getCurrentVersionTag(), "-desktop", "no", "-a", "global", "-p", lib3dx.getAbsolutePath()};
        // Failures to start the tool or to wait for it are ignored, so initArgs still finishes
        // with its arguments set.
        try {
          Process proc = new ProcessBuilder(commandArgs).redirectErrorStream(true).start();
          try {
            // Closing stdin and reading the merged output to its end keeps the child from blocking
            // on a full pipe before waitFor.
            proc.getOutputStream().close();
            InputStream procOut = proc.getInputStream();
            byte[] buf = new byte[4096];
            while (procOut.read(buf) != -1) {
            }
            proc.waitFor();
          }
          finally {
            proc.getOutputStream().close();
            proc.getInputStream().close();
            proc.getErrorStream().close();
          }
        }
        catch (IOException e) {
        }
        catch (InterruptedException e) {
        }
      }
    }
  }

  protected void cleanup(CPointer originClassLoader) throws FlNativeException {
  }
}
