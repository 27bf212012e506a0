/*
 * Copies the whole workspace between client and server as one serialized object: type 1 sends the
 * client's workspace to the server and type 2 sends the server's to the client. The client methods
 * handle their end of the short-circuit stream, and evalOnServer handles the server end through
 * the short-circuit input or output stream. The short-circuit flags depend only on type, not on
 * whether the server is local.
 */
package com.mivalio.commands;

import com.mivalio.server.FL;
import com.mivalio.server.FlByteChunkInputStream;
import com.mivalio.server.FlByteChunkOutputStream;
import com.mivalio.server.FlObjectInputStream;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.FlException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TransferWorkSpaceCmd extends FlCommand {
  
  private int type;
  
  public TransferWorkSpaceCmd(int type) {
    super();
    this.type = type;
  }
 
  public boolean canBePipedFromRoot() { return type != 2; }
  
  /**
   * Client end of type 1: writes the workspace into wf; if that fails it flushes and ends wf with
   * false.
   */
  public void evalOnClientShortCircuitInput(FlByteChunkOutputStream wf) throws FlException {
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(wf);
    } catch (IOException e) {
      throw new FlException("Failed_to_transfer_data_to_server.", e);
    }
    try {
      out.writeObject(FL.getWorkSpace());
      out.close();
    } catch (Throwable e) {
      try {
        out.flush();
        wf.end(false);
      } catch (IOException e2) {
        throw new FlException("Failed_to_transfer_data_to_server.", e2);
      }
    }
  }
  
  /**
   * Client end of type 2. An IOException drains the stream and returns {true, output} when a
   * CommandOutput came back, otherwise it throws. A missing class drains while ignoring errors and
   * always throws. Success drains and returns {false, null}.
   */
  public Object[] evalOnClientShortCircuitOutput(ObjectInputStream os) throws FlException {
    FlByteChunkInputStream chis = new FlByteChunkInputStream(os);
    try {
      ObjectInputStream ois = new FlObjectInputStream(chis);
      WorkSpace ws = (WorkSpace)ois.readObject();
      FL.setWorkSpace(ws);
    } catch (IOException e) {
      try {
        chis.drain();
      } catch (IOException e2) {
        throw new FlException("Failed_to_transfer_data_from_server.", e2);
      }
      CommandOutput commandOutput = chis.getOutput();
      if (commandOutput != null) {
        return new Object[] { new Boolean(true),  commandOutput};
      } else {
        throw new FlException("Failed_to_transfer_data_from_server.", e);
      }
    } catch (ClassNotFoundException e) {
      try {
        chis.drain();
      } catch (IOException e2) {
      }
      throw new FlException("Failed_to_transfer_data_from_server.", e);
    }
    
    try {
      chis.drain();
    } catch (IOException e) {
      throw new FlException("Failed_to_transfer_data_from_server.", e);
    }
    return new Object[] {new Boolean(false), null};
  }
 
  public CommandOutput evalOnServer() throws FlException {
    switch (type) {
    case 1:
      ObjectInputStream ois;
      try {
        // The received object replaces the server workspace, and any read or class error becomes
        // an FlException.
        ois = new FlObjectInputStream(getShortCircuitInputStream());
        WorkSpace ws = (WorkSpace)ois.readObject();
        FL.setWorkSpace(ws);
      } catch (IOException e) {
        throw new FlException("Failed_to_transfer_data_to_server.", e);
      } catch (ClassNotFoundException e) {
        throw new FlException("Failed_to_transfer_data_to_server.", e);
      }
      break;
    case 2:
      try {
        // Closing the stream after the single write ends the transfer for the client's reader.
        ObjectOutputStream out = new ObjectOutputStream(getShortCircuitOutputStream());
        out.writeObject(FL.getWorkSpace());
        out.close();
      } catch (IOException e) {
        throw new FlException("Failed_to_transfer_data_from_server.", e);
      }
    }
    return null;
  }
  
  public boolean shortCircuitInput() { return type == 1; }
  
  public boolean shortCircuitOutput() { return type == 2; }
  
  public boolean clearReferences() {
    return true;
  }

}
