/*
 * Runs the MATLAB action "testaction" with the test name and level and returns its single result;
 * the constructor calls setServerAllowed(false).
 */
package com.mivalio.commands;

import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.FlException;

public class MatlabTestCommand extends FlCommand {

  private String mtest;
  private String level;

  public MatlabTestCommand(String mtest, String level) {
    this.mtest = mtest;
    this.level = level;
    setServerAllowed(false);
  }

  public CommandOutput evalOnServer() throws FlException {
    return (CommandOutput)MatlabEvaluator.eval("testaction",
            new Object[] {mtest, level}, 1);
  }

}
