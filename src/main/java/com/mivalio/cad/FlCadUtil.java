/*
 * Loads the CAD library and then starts the kernel with FlUtil.getFLRoot(), using a static flag so
 * that later calls skip the start.
 */
package com.mivalio.cad;

import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;

public class FlCadUtil {
  /**
   * Set only after startParasolid returns normally, so a start that throws leaves it false and the
   * next call tries again.
   */
  private static boolean started = false;

  public static void ensureParasolidStarted() throws FlException {
    FlNativeUtil.ensureCadLibIsLoaded();
    if (!started) {
      startParasolid(FlUtil.getFLRoot());
      started = true;
    }
  }

  public static void ensureParasolidStartedNoCheck() throws FlException {
    FlNativeUtil.ensureCadLibIsLoadedNoCheck();
    if (!started) {
      startParasolid(FlUtil.getFLRoot());
      started = true;
    }
  }

  private static final native void startParasolid(String home) throws FlNativeException;
}
