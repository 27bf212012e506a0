// Stand-in for the program's native library: dispatches each native call to the stand-in's Java code.
package com.mivalio.stubs.nat;

import com.mivalio.jni.CPointer;
import com.mivalio.stubs.agent.NativeBridge;

import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in's entry: {@link #dispatch} finds the answer registered for a class's native
 * method ("SimpleClassName.method") and runs it. Per-object state is kept as the peer of the
 * {@link CPointer} that the Java side hands in.
 */
public final class Natives {

  /** One native method's stand-in: receiver (null for static) and the arguments. */
  interface Answer {
    Object call(Object self, Object[] a) throws Throwable;
  }

  private static final Map<String, Answer> ANSWERS = new HashMap<>();

  static {
    GeomNatives.register();
    MeshNatives.register();
    FileNatives.register();
    CadNatives.register();
    LicenseNatives.register();
    SystemNatives.register();
    FemNatives.register();
  }

  private Natives() {
  }

  /** Registers one answer for the natives named {@code cls.name} for each name given. */
  static void on(String cls, String names, Answer a) {
    for (String n : names.split(",")) {
      ANSWERS.put(cls + "." + n.trim(), a);
    }
  }

  /** Called by the agent's bridge for every native call of the project's classes. */
  public static Object dispatch(Object self, Class<?> cls, String name, String desc, Object[] args)
      throws Throwable {
    Answer a = ANSWERS.get(cls.getSimpleName() + "." + name);
    if (a == null) {
      throw NativeBridge.exception(cls, "No native stand-in for " + cls.getName() + "." + name + desc);
    }
    return a.call(self, args);
  }

  /** A FlNativeException with the given message key. */
  static Throwable fail(String key) {
    return NativeBridge.exception(Natives.class, key);
  }

  // ---- per-object state -------------------------------------------------------------------

  static Object peer(Object cp) {
    return cp == null ? null : ((CPointer) cp).getPeer();
  }

  static void setPeer(Object cp, Object state) {
    ((CPointer) cp).setPeer(state);
  }

  static GeomState geom(Object cp) throws Throwable {
    Object p = peer(cp);
    if (!(p instanceof GeomState)) {
      throw fail("No_geometry_object");
    }
    return (GeomState) p;
  }

  static MeshState mesh(Object cp) throws Throwable {
    Object p = peer(cp);
    if (!(p instanceof MeshState)) {
      throw fail("No_mesh_exists.");
    }
    return (MeshState) p;
  }

  static MfdState mfd(Object cp) throws Throwable {
    Object p = peer(cp);
    if (!(p instanceof MfdState)) {
      throw fail("No_manifold_object");
    }
    return (MfdState) p;
  }

  static int i(Object o) {
    return ((Number) o).intValue();
  }

  static double d(Object o) {
    return ((Number) o).doubleValue();
  }

  static boolean z(Object o) {
    return (Boolean) o;
  }
}
