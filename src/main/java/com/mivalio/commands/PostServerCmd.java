package com.mivalio.commands;

import com.mivalio.post.PlotCallback;
import com.mivalio.post.PlotCallbackServer;
import com.mivalio.post.PlotCmdData;
import com.mivalio.post.PostServer;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;

/**
 * Wrapper for various utilities on the server. 
 */
public class PostServerCmd extends FlCommand {
  
  /**
   * 0 calls server.reset(), 1 returns the view scale as a float, 2 hands the plot command data to
   * PlotCallbackServer. Any other value throws.
   */
  private int type;
  private PlotCmdData[] plotCmdData;
  
  public PostServerCmd(int type) {
    this.type = type;
    // Only type 2 uses callback data, which is built when the command is created.
    if (this.type == 2) 
      this.plotCmdData = PlotCallback.createCmdData();
  }

  public CommandOutput evalOnServer() throws FlException {
    PostServer server = FL.getPostServer();
    switch (type) {
      case 0:
        server.reset();
        return new CommandOutput(0);
      case 1:
        float viewScale = server.getViewScale();
        CommandOutput out = new CommandOutput(1);
        out.set(0, viewScale);
        return out;
      case 2:
        PlotCallbackServer.serverInit(plotCmdData);
        return null;
      default:
        throw new FlException("Unhandled PostServer command type.");
    }
  }
}
