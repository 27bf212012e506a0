// Stand-in for the program's native library: the one entry that every rewritten native method calls.
package com.mivalio.stubs.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands a native call to the stand-in's Java code ({@code com.mivalio.stubs.nat.Natives}), found
 * at call time through the calling class's loader, so that the agent needs neither the framework
 * nor the stand-in at premain.
 */
public final class NativeBridge {

  private static final String STAND_IN = "com.mivalio.stubs.nat.Natives";
  private static volatile Method dispatch;

  private NativeBridge() {
  }

  /** Called by every rewritten native method; the result is unboxed or cast by the caller. */
  public static Object call(Object self, Class<?> cls, String name, String desc, Object[] args)
      throws Throwable {
    Method m = dispatch;
    if (m == null) {
      try {
        Class<?> c = Class.forName(STAND_IN, true, cls.getClassLoader());
        m = c.getMethod("dispatch", Object.class, Class.class, String.class, String.class, Object[].class);
      } catch (ReflectiveOperationException e) {
        throw exception(cls, "No native stand-in for " + cls.getName() + "." + name + desc + " (" + e + ")");
      }
      dispatch = m;
    }
    Object result;
    try {
      result = m.invoke(null, self, cls, name, desc, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    char r = desc.charAt(desc.indexOf(')') + 1);
    if (result == null && r != 'V' && r != 'L' && r != '[') {
      throw new IllegalStateException("The native stand-in for " + cls.getName() + "." + name + desc
          + " returned no value");
    }
    return result;
  }

  /**
   * A {@code com.mivalio.jni.FlNativeException} with the given message, loaded reflectively from
   * the loader of {@code cls}; an UnsatisfiedLinkError when the framework's class can't be made.
   */
  public static Throwable exception(Class<?> cls, String message) {
    try {
      Class<?> c = Class.forName("com.mivalio.jni.FlNativeException", true, cls.getClassLoader());
      return (Throwable) c.getConstructor(String.class).newInstance(message);
    } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
      return new UnsatisfiedLinkError(message);
    }
  }
}
