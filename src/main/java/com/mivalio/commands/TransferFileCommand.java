/*
 * Moves a file between client and server, deletes a server file, or reserves a path in the server
 * temp directory, chosen by type. Type 1 sends a client file to the server and type 2 sends a
 * server file to the client. When the server is local, both types become a direct file copy.
 * Otherwise the sender streams chunks through sendFile and the receiver rebuilds the file in
 * receiveFile. The stream is a sequence of unshared byte arrays ended by an EofMarker array whose
 * flag tells whether the sender read the whole file. Type 3 deletes the server file, and type 4
 * returns the absolute path of a server temp file.
 */
package com.mivalio.commands;

import com.mivalio.server.EofMarker;
import com.mivalio.server.FlByteChunkInputStream;
import com.mivalio.server.FlByteChunkOutputStream;
import com.mivalio.server.FlObjectInputStream;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TransferFileCommand extends FlCommand {
  
  private int type;
  private String fileName;
  private String ext;
  private String serverFileName;
  private boolean runningLocally;
  /**
   * Each chunk sent holds at most 1,048,576 bytes.
   */
  private static int BUFFER_SIZE = 1024 * 1024;
  
  // Constructors - clientFile needs to exist on the client, and is put on the server.
  public TransferFileCommand(File clientFile, String serverFilename) throws FlException {
    // Type 1, with serverFilename as destination and the client file's absolute path as source.
    this(1, serverFilename, clientFile.getAbsolutePath());
  }
  
  public TransferFileCommand(String serverFilename) {
    // Type 3 needs only the server path, so fileName stays null.
    this(3, serverFilename, null);
  }
  
  public TransferFileCommand(int type, File file, String serverFilename) {
    this(type, serverFilename, file.getAbsolutePath());
    // ext is only set here; type 4 uses it as the temp file suffix when no server name is given.
    this.ext = FlStringUtil.getExtension(file);
  }
  
  public TransferFileCommand(int type, String serverFilename, String file) {
    this.type = type;
    this.serverFileName = serverFilename;
    this.fileName = file;
    // Captured once at construction, so evalOnServer and both short-circuit flags all follow the
    // local-or-remote state of that moment.
    this.runningLocally = ServerProxy.isLocalServer();
  }
  
  public boolean canBePipedFromRoot() { return type != 2; }
  
  /**
   * Client end of a remote type 1: streams the local file into wf. sendFile already writes a
   * failed-end marker on read errors, and this catch handles what escapes it by flushing and
   * ending wf with false.
   */
  public void evalOnClientShortCircuitInput(FlByteChunkOutputStream wf) throws FlException {
    ObjectOutputStream chos = null;
    try {
      chos = new ObjectOutputStream(wf);
    } catch (IOException e) {
      throw new FlException("Failed_to_transfer_data_from_server.", e);
    }
    try {
      File file = new File(fileName);
      sendFile(file, chos);
    } catch (Throwable exc) {
      try {
        chos.flush();
        wf.end(false);
      } catch (IOException e) {
        throw new FlException("Failed_to_transfer_data_to_server.", e);
      }
    }
  }
  
  /**
   * Client end of a remote type 2: rebuilds the file from the chunk stream. If that throws, it
   * drains the remaining chunks and returns {true, output} when the stream carried a
   * CommandOutput, otherwise it throws.
   */
  public Object[] evalOnClientShortCircuitOutput(ObjectInputStream ois)
      throws FlException {
    FlByteChunkInputStream chis = new FlByteChunkInputStream(ois);
    FlObjectInputStream fois = null;
    Object[] receiveFileResult = null;
    try {
      fois = new FlObjectInputStream(chis);
      File file = new File(fileName);
      receiveFileResult = receiveFile(file, fois);
    } catch (Throwable exc) {
      try {
        chis.drain();
      } catch (IOException e) {
        throw new FlException("Failed_to_transfer_data_from_server.", e);
      }
      CommandOutput commandOutput = chis.getOutput();
      if (commandOutput != null) {
        return new Object[] { new Boolean(true),  commandOutput};
      } else {
        throw new FlException("Failed_to_transfer_data_from_server.", exc);
      }
    }
    
    // Drains any chunks left after the end marker before returning receiveFile's {false, null}.
    try {
      chis.drain();
    } catch (IOException e) {
      throw new FlException("Failed_to_transfer_data_from_server.", e);
    }
    return receiveFileResult;
  }
  
  public CommandOutput evalOnServer() throws FlException {
    switch (type) {
    case 1:
      try {
        File serverFile = new File(serverFileName);
        if (runningLocally) {
          File clientFile = new File(fileName); 
          FlUtil.copyFile(clientFile, serverFile);
        } else {
          // receiveFile either throws or returns {false, null}, so a successful remote receive
          // ends by returning null.
          FlObjectInputStream fois = new FlObjectInputStream(getShortCircuitInputStream());
          Object[] receiveFileResult = receiveFile(serverFile, fois);
          boolean connectionClosed = ((Boolean) receiveFileResult[0]).booleanValue();
          if (connectionClosed)
            return null;
          else
            return (CommandOutput) receiveFileResult[1]; 
        }
      } catch (IOException exc) {
        throw new FlException("Failed_to_transfer_data_to_server.", exc);
      }
      return null;
    case 2:
      try {
        File serverFile = new File(serverFileName);
        if (runningLocally) {
          File clientFile = new File(fileName); 
          FlUtil.copyFile(serverFile, clientFile);
        } else {
          ObjectOutputStream chos = new ObjectOutputStream(getShortCircuitOutputStream());
          sendFile(serverFile, chos);
        }
      } catch (IOException exc) {
        throw new FlException("Failed_to_transfer_data_from_server.", exc);
      }
      return null;
    case 3:
      // The result of delete is not checked, so a missing file raises no error.
      new File(serverFileName).delete();
      return null;
    case 4:
      File tmpFile;
      try {
        // Without a server name a new temp file with suffix ext is created; otherwise the name is
        // resolved inside the temp directory, e.g. "a.dat" becomes the temp directory's a.dat.
        if (serverFileName == null)
          tmpFile = FlUtil.createTempFile(ext);
        else {
          tmpFile = new File(new File(FlUtil.getTempDir()), serverFileName);
        }
      } catch (IOException ex) {
        throw new FlException("Failed_to_create_temporary_file_on_server.", ex);
      }
      return new CommandOutput(tmpFile.getAbsolutePath());
    }
    
    return null;
  }
  
  /**
   * Short-circuit streaming is used only for a remote type 1, with the same rule for type 2 output
   * below.
   */
  public boolean shortCircuitInput() {
    return (type == 1) && !runningLocally;
  }
 
  public boolean shortCircuitOutput() {
    return (type == 2) && !runningLocally;
  }
 
  public boolean clearReferences() {
    return true;
  }

  private Object[] receiveFile(File dest, ObjectInputStream ois) throws FlException {
    // Data goes to dest plus ".tmp", or the first free ".tmp0", ".tmp1" and so on, so dest is
    // untouched until all chunks arrive; if a.txt.tmp and a.txt.tmp0 exist, a.txt.tmp1 is used.
    File tmpFile = new File(dest.getAbsolutePath() + ".tmp");
    int suffix = 0;
    while (tmpFile.exists()) {
      tmpFile = new File(dest.getAbsolutePath() + ".tmp" + (suffix++));
    }

    FileOutputStream fos = null;
    boolean ok = true;
    try {
      fos = new FileOutputStream(tmpFile);
    } catch (FileNotFoundException e) {
      // An unopenable temp file does not stop the loop: chunks are still read up to the end marker
      // so the stream stays in step, but nothing is written.
      ok = false;
    }

    Object data = null;
    while (true) {
      // Read next
      try {
        // A read failure closes and deletes the temp file before throwing, since no end marker can
        // follow.
        data = ois.readUnshared();
      } catch (Throwable exc) {
        // Connection problem, give up.
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
          }
        }
        tmpFile.delete();
        throw new FlException("Failed_to_save_file.", exc);
      }
      if (data instanceof EofMarker[])
        break; // all data read
      // Save it
      if (ok) {
        try {
          // A write failure only clears ok, so the remaining chunks are still consumed.
          fos.write((byte[]) data);
        } catch (IOException e) {
          // Disk full or write protected or similar
          ok = false;
        }
      }
    }
    try {
      if (fos != null)
        fos.close();
    } catch (IOException e) {
      ok = false;
    }
    // The loop exits only on an EofMarker array, so data holds it here.
    if (!((EofMarker[]) data)[0].isComplete()) {
      // The client had problem reading the file, can't be trusted
      ok = false;
    }
    if (ok) {
      if (dest.exists() && !dest.canWrite()) {
        // Destination is read-only; discard the temporary file
        ok = false;
        tmpFile.delete();
      } else if (dest.exists() && !dest.delete()) {
        // blocked but not read only, copy over
        try {
          FlUtil.copyFile(tmpFile, dest);
          tmpFile.delete();
        } catch (IOException e) {
          ok = false;
        }
      } else {
        // Destination is absent or was removed; move the temporary file into place
        if (!tmpFile.renameTo(dest))
          ok = false;
      }
    }
    // Any failure along the way is reported with the destination's absolute path.
    if (!ok) {
      FlException exc = new FlException("Failed_to_save_file.");
      exc.addParameterPair("File_name", dest.getAbsolutePath());
      throw exc;
    }

    return new Object[] {new Boolean(false), null};
  }

  private void sendFile(File file, ObjectOutputStream os) throws FlException {
    // A chunk that fills the buffer is sent as buf itself, while a shorter one is copied to an
    // exactly sized array; 2,500,000 bytes go as 1,048,576, 1,048,576 and 402,848. Because buf is
    // reused, writeUnshared is needed so each chunk is written as a new object rather than a
    // back-reference to the earlier one.
    byte[] buf = new byte[BUFFER_SIZE];
    FileInputStream fis = null;
    try {
      try {
        fis = new FileInputStream(file);
        while (fis.available() > 0) {
          byte[] temp;
          int read = fis.read(buf);
          if (read == BUFFER_SIZE) {
            temp = buf;
          } else {
            temp = new byte[read];
            System.arraycopy(buf, 0, temp, 0, read);
          }
          // Write it out
          os.writeUnshared(temp);
        }
        // mark that the transfer was successful
        os.writeUnshared(new EofMarker[]{new EofMarker(true)});
        os.close();
      } catch (Throwable exc) {
        // After a read failure a false end marker tells the receiver to reject the data; an
        // exception is thrown only if that marker cannot be written.
        try {
          // something went wrong, mark this
          os.writeUnshared(new EofMarker[]{new EofMarker(false)});
          os.close();
        } catch (IOException e) {
          // both reading and writing failed, must close this connection
          FlException exc2 = new FlException("Failed_to_load_file.", e);
          exc2.addParameterPair("File_name", file.getAbsolutePath());
          throw exc2;
        }
      }
    } finally  {
      // The input file is closed on every path, and errors from closing are ignored.
      try {
        if (fis != null)
          fis.close();
      } catch (IOException e) {
      }
    }
  }
}
