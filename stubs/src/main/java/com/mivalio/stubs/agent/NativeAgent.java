package com.mivalio.stubs.agent;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in for the program's native library: a Java agent that gives the project's
 * {@code native} methods Java bodies (issue 6 fills it in).
 */
public class NativeAgent {
  public static void premain(String args, Instrumentation inst) {
  }
}
