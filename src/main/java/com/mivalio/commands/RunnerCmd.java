/*
 * Sends one control request to the server's runner, chosen by type: 1 polls run info and callback
 * plots, 2 stops at stopLevel, 3 cancels, and 4 clears the runner. With no runner, or with an
 * unknown type, it returns null.
 */
package com.mivalio.commands;

import com.mivalio.server.FL;
import com.mivalio.server.FlRunInfo;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

public class RunnerCmd extends FlCommand {
  private int type;
  private int stopLevel;
  private boolean clearReferences = false;

  public RunnerCmd(int type) {
    // The single-argument form uses stop level 100.
    this(type, 100);
  }

  public RunnerCmd(int type, int stopLevel) {
    this.type = type;
    this.stopLevel = stopLevel;
  }

  public RunnerCmd(int type, boolean clearReferences) {
    this.type = type;
    this.clearReferences = clearReferences;
  }

  public boolean canBePipedFromRoot() {
    return false;
  }

  public CommandOutput evalOnServer() throws FlException {
    try {
      CommandOutput result;
      if (FL.getRunner() == null)
        return null;
      switch (this.type) {
        case 1:
          result = new CommandOutput(2);
          result.set(0, takeRunInfo());
          result.set(1, FL.getPostServer().getCallbackPlots());
          return result;
        case 2:
          FL.getRunner().stop(this.stopLevel);
          return null;
        case 3:
          FL.getRunner().cancel();
          return null;
        case 4:
          FL.setRunner(null);
          return null;
      }
      return null;
    } catch (Throwable t) {
      FlLogger.printStackTrace(t);
      if (t instanceof FlException)
        throw (FlException) t;
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      if (t instanceof Error)
        throw (Error) t;
    }
    return null;
  }

  public boolean clearReferences() {
    return this.clearReferences;
  }

  protected static FlRunInfo takeRunInfo() throws FlException {
    FlRunInfo rinfo = FL.getRunner().getRunInfo();
    // The display string is copied into the run info before clearDispString is called on the
    // runner.
    rinfo.setDispString(FL.getRunner().getDispString());
    FL.getRunner().clearDispString();
    return rinfo;
  }
}
