// Stand-in for the program's native library: kernel property defaults, process figures and CAD program bridges.
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.on;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * The kernel's defaults of the properties the Java side checks (Prop.getDefault) and the strings
 * of the on/off properties; the process's memory and time figures; the bridges to running CAD
 * programs, of which there are none.
 */
final class SystemNatives {

  private static final Map<String, Object> DEFAULTS = new HashMap<>();
  private static final String[] OFF_ON = {"off", "on"};

  static {
    Object[][] d = {
        {"geomassoc", "off"}, {"repair", "on"}, {"check", "on"}, {"clean", "off"}, {"importtol", 1e-5},
        {"enrichmesh", "off"}, {"faceparam", "off"}, {"faceangle", 2 * Math.PI}, {"geomnum", 1},
        {"refine", "auto"}, {"polres", 50}, {"mcase", 0}, {"keepsolid", "on"}, {"keepbnd", "on"},
        {"keepfree", "off"}, {"findarcs", "on"}, {"findlines", "on"}, {"ignoretext", "on"},
        {"importdielectrics", "off"}, {"hauto", 5}, {"hmaxfact", 1.0}, {"hcurve", 0.3}, {"hgrad", 1.3},
        {"hcutoff", 0.001}, {"hnarrow", 1.0}, {"rmethod", "regular"}, {"part", "all"},
        // ECAD import: relative repair tolerance; no cell name (the last cell read); full 3D
        // metal; wire bonds as edges; objects merged per layer; no margins (dielectrics on the
        // bounding box, no air layers); turns of 1 to 30 degrees with equal radii and segment
        // lengths (relative tolerances) make arcs, smaller turns straight lines.
        {"repairtol", 1e-5}, {"cell", ""}, {"importtype", "full3d"}, {"bondtype", "edge"},
        {"grouping", "layer"}, {"leftmargin", 0.0}, {"rightmargin", 0.0}, {"topmargin", 0.0},
        {"bottommargin", 0.0}, {"abovemargin", 0.0}, {"belowmargin", 0.0},
        {"arcminangle", Math.toRadians(1)}, {"arcmaxangle", Math.toRadians(30)},
        {"arcradiustol", 0.05}, {"arcdistancetol", 0.01}};
    for (Object[] e : d) {
      DEFAULTS.put((String) e[0], e[1]);
    }
  }

  private SystemNatives() {
  }

  static void register() {
    on("Prop", "getDefault", (s, a) -> DEFAULTS.get(a[0]));
    on("Prop", "getValidStrings", (s, a) -> {
      Object d = DEFAULTS.get(a[0]);
      return "on".equals(d) || "off".equals(d) ? OFF_ON.clone() : null;
    });
    on("FlWin32Util", "getProcessInfo", (s, a) -> {
      Runtime rt = Runtime.getRuntime();
      long cpu = 0;
      java.lang.management.ThreadMXBean tb = ManagementFactory.getThreadMXBean();
      for (long id : tb.getAllThreadIds()) {
        long t = tb.getThreadCpuTime(id);
        cpu += Math.max(0, t);
      }
      return new long[] {rt.totalMemory() - rt.freeMemory(), rt.totalMemory(), rt.maxMemory(),
          ManagementFactory.getRuntimeMXBean().getUptime(), cpu / 1000000};
    });
    on("FlCadConnection", "call", (s, a) -> {
      throw Natives.fail("The_CAD_program_is_not_running#" + a[0]);
    });
  }
}
