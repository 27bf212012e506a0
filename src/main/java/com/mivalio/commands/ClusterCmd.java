/*
 * Answers cluster queries on the server: type 2 gives the node count, type 3 whether a cluster is
 * running, and type 1 waits for this node's runner, then gathers every node's run info into one
 * array. Any other type yields null.
 */
package com.mivalio.commands;

import com.mivalio.jni.FlNativeUtil;
import com.mivalio.server.ClusterData;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunInfo;
import com.mivalio.server.FlRunner;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

//------------------------------------------------------------------------
/**
 * Command that returns information about the nodes of a cluster.
 */
public class ClusterCmd extends FlCommand {

  private int type;

  public ClusterCmd(int type_) {
    super();
    type = type_;
  }

//------------------------------------------------------------------------
  /**
   * Returns the run infos of all nodes, the number of nodes or whether
   * this is a cluster, depending on the command type.
   */
  public CommandOutput evalOnServer() throws FlException {
    // One single-slot output serves types 2 and 3.
    CommandOutput out = new CommandOutput(1);
    switch (type) {
      case 2 : {
        out.set(0, ClusterData.getNrNodes());
        return out;
      }
      case 3 : {
        out.set(0, FlNativeUtil.isCluster());
        return out;
      }
      case 1 : {
        if (FlNativeUtil.isCluster()) {
          try {
            FlRunInfo runInfo = null;
            FlRunner runner = FL.getRunner();
            if (runner != null) {
              // A failed join is logged and the loop tests isRunning again, so it leaves only once
              // the runner has stopped.
              while (runner.isRunning())
                try {
                  runner.join();
                } catch (Throwable e) {
                  FlLogger.printStackTrace(e);
                }
              runInfo = runner.getRunInfo();
              // The runner's display text is moved into the run info and then cleared on the
              // runner.
              runInfo.setDispString(runner.getDispString());
              runner.clearDispString();
            }

            // Called before the gather; each node passes its run info, or null when it had no
            // runner.
            ClusterData.waitForWorkSignal();

            // Gather all runinfos
            Object[] objs = ClusterData.allGatherObjects(runInfo);
            // count the number of runinfos
            int nbEntries = 0;
            // Nodes without a runner contribute null, which is dropped, e.g. four nodes with one
            // null give an array of three.
            int length = objs.length;
            for (int i = 0; i < length; i++)
              if (objs[i] != null) nbEntries++;
            // put the runinfos in the runinfo array
            FlRunInfo[] runInfos = new FlRunInfo[nbEntries];
            int runInfosCtr = 0;
            for (int i = 0; i < length; i++)
              if (objs[i] != null) {
                runInfos[runInfosCtr] = (FlRunInfo) objs[i];
                runInfosCtr++;
              }

            CommandOutput ret = new CommandOutput(1);
            ret.set(0, runInfos);
            return ret;

          } catch (Throwable e) {
            FlLogger.printStackTrace(e);
          }
        }
        return null;
      }
      default :
        return null;
    }
  }

}
