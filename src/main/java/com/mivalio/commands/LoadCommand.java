package com.mivalio.commands;

import com.mivalio.api.client.MFileInfo;
import com.mivalio.api.client.ModelInfo;
import com.mivalio.geom.Geom;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.FlByteChunkOutputStream;
import com.mivalio.server.FlIOException;
import com.mivalio.server.FlObjectInputStream;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.xmesh.Xmesh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Command used to load .fl files, but also to query the server about other file
 * and path properties.
 */
public class LoadCommand extends FlCommand {

    private File filename;

    private String errname;

    private boolean serverError;

    private int action;

    private boolean fastLoad;

    /** If true, the file is read directly instead of being streamed from
     * the client to the server. */
    private boolean runningLocally;
    // Modes:
    /** Read a save-file, return ModelInfo, FlStringList containing xfem tags,
     * vector xfem strings, GUI tag and GUI string. */
    public static final int READFILE = 1;
    /** Read a save-file in MATLAB, do not read anything on the server. */
    public static final int READFILEINMATLAB = 2;
    /** Return the name of the directory of the file. */
    public static final int DIRNAME = 3;
    /** Return true if the file exists on the server. */
    public static final int FILEEXISTS = 4;
    /** Return the full file path on the server. */
    public static final int SERVERABSPATH = 5;
    /** Return the file component of the full file path on the server. */
    public static final int SERVERFILENAME = 6;
    /** Return a file in the server's temporary directory into which we can write data. */
    public static final int SERVERRNDTMP = 7;
    /** Set the current model dir according to the path of the supplied file. */
    public static final int SETCURRMODELDIR = 8;
    /** Clear static data. */
    public static final int CLEAR = 100;

    private static int BUFFER_SIZE = 1024 * 1024;

    /** The ModelInfo object being returned after loading a model.
     * <code>null</code> if not loaded. */
    protected ModelInfo modelInfo = null;
    private String xfemTag = null;
    private String[] xfemString = null;
    protected int xmeshDofVersion = -1;
    protected String guiTag = null;
    protected String[] guiString = null;
    protected FlVersion vrsn = null;
    private FlStringList storedXFemTags = new FlStringList();
    private HashMap storedXFemStrs = new HashMap();
    protected HashMap storedXmeshDofVersions = new HashMap();
    private MFileInfo mFileInfo = null;

    public LoadCommand(int action, File fn)
    throws FlException {

        this(action, fn, false);
    }

    public LoadCommand(int action, File fn, boolean isSave)
    throws FlException {

        runningLocally = isSave || (action == READFILEINMATLAB)
            || ServerProxy.isLocalServer();
        this.action = action;
        this.filename = fn;
        if (fn != null)
            this.errname = fn.getAbsolutePath();
        this.serverError = isSave;
    }

    /** Constructor for short-circuit loading. */
    public LoadCommand(File fn) {
        this.fastLoad = true;
        this.action = READFILE;
        this.filename = fn;
        this.errname = fn.getAbsolutePath();
        this.runningLocally = true;
        this.serverError = false;
    }

    public void evalOnClientShortCircuitInput(FlByteChunkOutputStream os)
    throws FlException {
        byte[] buf = new byte[BUFFER_SIZE];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            while (fis.available() > 0)
                os.write(buf, 0, fis.read(buf));
            os.end(true);
        } catch (Throwable e) { // Must clear _all_ stored chunks
            try {
                os.end(false);
            } catch (IOException ex) {
                throw new FlException("Failed_to_load_model.", ex);
            }
            FlException ex2 = new FlException("Failed_to_load_model.", e);
            ex2.addParameterPair("File_name", errname);
            throw ex2;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ex) {
            }
        }
    }

    public CommandOutput evalOnClient() throws FlException {

        CommandOutput output = getCommandOutput();
        switch (action) {
        case READFILEINMATLAB:
            break;
        case READFILE:
            if (!runningLocally)
                loadHistory(output);
            break;
        case DIRNAME:
            break;
        default:
            break;
        }

        return output;
    }

    public CommandOutput evalOnServer()
    throws FlException {

        CommandOutput output = null;
        switch (action) {

        case READFILEINMATLAB: // Fall through
        case READFILE:
            // Clear stored data unless doing a fast load.
            if (!fastLoad)
                BinaryModelData.clear();
            return readModel();

        case DIRNAME:
            output = new CommandOutput(1);
            File fileDir = filename.getParentFile();
            String dirName;
            if (fileDir != null && fileDir.exists()) {
                dirName = fileDir.toString();
            } else {
                dirName = FlUtil.getUserHome();
            }
            if (dirName == null)
                dirName = "";

            // What is used as a separator may be platform-dependent
            if (dirName.length()>0)
                dirName = dirName + System.getProperty("file.separator");
            output.set(0,dirName);
            break;
        case FILEEXISTS:
            output = new CommandOutput(1);
            output.set(0,filename.exists());
            break;

        case SERVERABSPATH:
            output = new CommandOutput(1);
            output.set(0, filename.getAbsolutePath());
            break;

        case SERVERFILENAME:
            output = new CommandOutput(1);
            output.set(0, filename.getName());
            break;

        case SERVERRNDTMP:
            String s = System.getProperty("file.separator");
            String rndFileName;
            try {
                rndFileName = FlUtil.getTempDir() + s
                    + filename.getName();
            } catch (IOException ex) {
                throw new FlException("Failed_to_create_"
                    + "temporary_file_on_server.", ex);
            }

            output = new CommandOutput(1);
            output.set(0, new File(rndFileName));
            break;

        case SETCURRMODELDIR:
            FlUtil.setCurrModelDirOnly(filename);
            break;

        case CLEAR:
            BinaryModelData.clear();
            break;
        }

        return output;
    }

    /**
     * Reads the model file and collects the data to return to the client.
     * @return  The collected model data
     */
    private CommandOutput readModel() throws FlException {

        if (serverError)
            errname = filename.getAbsolutePath();
        InputStream is;
        if (runningLocally) {
            try {
                is = new FileInputStream(filename);
            }
            catch (FileNotFoundException ex) {
                FlException ex2 = new FlException("Could_not_find_file.", ex);
                ex2.addParameterPair("File_name", errname);
                throw ex2;
            }
        } else
            is = getShortCircuitInputStream(); // File contents sent as input stream (byte buffers) from
            // client to server
        try {
        FlObjectInputStream ois;
        ModelFileHeader mfh;
        try {
            ois = new FlObjectInputStream(is);
            mfh = (ModelFileHeader)ois.readObject();
        }
        catch (FlIOException ex) {
            BinaryModelData.clear();
            FlException ex2 = new FlException(lateVersionMessage(), ex);
            ex2.addParameterPair("File_name", errname);
            throw ex2;
        }
        catch (IOException ex) {
            BinaryModelData.clear();
            FlException ex2 = new FlException("Failed_to_load_model.", ex);
            ex2.addParameterPair("File_name", errname);
            throw ex2;
        }
        catch (ClassNotFoundException ex) {
            BinaryModelData.clear();
            FlException ex2 = new FlException("Failed_to_load_model.", ex);
            ex2.addParameterPair("File_name", errname);
            throw ex2;
        }
        vrsn = mfh.getVersion();
        if (vrsn.laterVersion()) {
            FlException e = new FlException(lateVersionMessage());
            e.addParameterPair("Version", vrsn.name());
            e.addParameterPair("File_name", errname);
            throw e;
        }

        String[] data = mfh.a();
        String[] dataname = mfh.b();

        boolean doBreak = false;
        try {
            for (int i = 0; i < data.length; i++) {
                Object entry = ois.readObject();

                // Convert geometries saved by older versions.
                if (dataname[i].equals("draw") || dataname[i].equals("geom")) {
                    ((Geom)entry).backComp(vrsn);
                }
                doBreak = processEntry(data[i], dataname[i], entry);
                if (doBreak)
                    break;
            }
        }
        catch (IOException ex) {
            BinaryModelData.clear();
            FlException ex2;
            if (ex.getCause() instanceof FlException)
                ex2 = (FlException)ex.getCause();
            else
                ex2 = new FlException("Failed_to_load_model.", ex);
            ex2.addParameterPair("File_name", errname);
            throw ex2;
        }
        catch (ClassNotFoundException ex) {
            BinaryModelData.clear();
            FlException ex2 = new FlException("Failed_to_load_model.", ex);
            ex2.addParameterPair("File_name", errname);
            throw ex2;
        }

        BinaryModelData.setFileInfo(filename.getAbsolutePath());

        CommandOutput output = buildOutput();
        if (runningLocally && action == READFILE)
            loadHistory(output);

        return output;
        } finally {
            if (runningLocally) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Stores one entry read from the model file.
     * @param data The tag of the entry
     * @param dataname The type name of the entry
     * @param entry The entry itself
     * @return True if reading should stop after this entry.
     */
    protected boolean processEntry(String data, String dataname, Object entry)
    throws FlException {

        boolean doBreak = false;
        if (!fastLoad)
            BinaryModelData.put(data, dataname, entry);

        if (dataname.equals("modelinfo")) {
            modelInfo = (ModelInfo)entry;

            if (fastLoad) {
                doBreak = true;
            }
        }

        if (dataname.equals("mfileinfo")) {
            mFileInfo = (MFileInfo)entry;
        }

        if (dataname.equals("mfiletags")) {
            String[][] mfileTags = (String[][])entry;
            if (mFileInfo != null)
            	mFileInfo.setMfileTagsAndTypes(mfileTags);
        }
        
        if (dataname.equals("mfileinfostruct")) {
            String[] stringData = toStringArray(entry);
            mFileInfo = new MFileInfo(mFileInfo.getHistory());
            mFileInfo.fromMatlab(FlStringUtil.concat(stringData), vrsn);
        }

        if (dataname.equals("femstruct")) {
            if (!(data.equals("xfem")||data.equals("fem"))) {
                storedXFemTags.add(data);
                storedXFemStrs.put(data, toStringArray(entry));
            } else {
                xfemTag = data;
                xfemString = toStringArray(entry);
            }
        }

        if (dataname.equals("xmesh")) {
            Xmesh xm = (Xmesh)entry;
            if (data.equals("xfem") || data.equals("fem")) {
                xmeshDofVersion = xm.getDofVersion();
            } else {
                storedXmeshDofVersions.put(
                    data, new Integer(xm.getDofVersion()));
            }
        }

        if (dataname.equals("guistruct")) {
            guiTag = data;
            guiString = toStringArray(entry);
        }

        return doBreak;
    }

    /** Build output to be returned to client. */
    protected CommandOutput buildOutput() {
        int length = 10+storedXFemTags.size();
        CommandOutput output = new CommandOutput(length);
        output.set(0, modelInfo);
        output.set(1, xfemTag);
        output.set(2, xfemString);
        output.set(3, guiTag);
        output.set(4, guiString);
        output.set(5, vrsn);
        output.set(6, storedXFemTags.toArray());
        for (int i = 0; i < storedXFemTags.size(); i++)
            output.set(7+i, storedXFemStrs.get(storedXFemTags.get(i)));
        output.set(7+storedXFemTags.size(), mFileInfo);
        boolean defaultDofVrsn = (vrsn.isMivalio33OrOlder() ||
                                 (vrsn.isMivalio34() && vrsn.major() == 0 && vrsn.build() < 129));
        // Default DOF version when none was stored in the file
        if (xmeshDofVersion < 0)
            xmeshDofVersion = (defaultDofVrsn ? 0: 1);
        output.set(8+storedXFemTags.size(), new Integer(xmeshDofVersion));
        int[] dofVersions = new int[storedXFemTags.size()];
        for (int i = 0; i < storedXFemTags.size(); i++) {
            Integer dofVrsn = (Integer)storedXmeshDofVersions.get(storedXFemTags.get(i));
            if (dofVrsn != null)
                dofVersions[i] = dofVrsn.intValue();
            else
                dofVersions[i] = (defaultDofVrsn ? 0 : 1);
        }
        output.set(9+storedXFemTags.size(), dofVersions);

        return output;
    }
    
    protected void loadHistory(CommandOutput output)  {
        // Reads the current and the resettable history from the history
        // file next to the model. Without a history file, the MFileInfo
        // is dropped for newer model versions.

        int modelInfoIndex = 7+((String[])output.get(6)).length;
        MFileInfo mfile = (MFileInfo)output.get(modelInfoIndex);
        if (mfile != null) {
            File fn = FlUtil.getHistoryFile(filename);
            if (fn.exists()) {
                BufferedReader bufRead = null;
                try {
                    bufRead = new BufferedReader(new FileReader(fn));
                    StringBuffer curr = new StringBuffer();
                    StringBuffer resetHist = new StringBuffer();
                    StringBuffer hist = curr;
                    String line;
                    while ((line = bufRead.readLine()) != null) {
                        if (line.trim().equals(MFileInfo.HISTORYSEPARATOR[0])) {
                            StringBuffer sep = new StringBuffer(line).append("\n");
                            int j = 1;
                            while (j < MFileInfo.HISTORYSEPARATOR.length) {
                                line = bufRead.readLine();
                                if (line == null || !line.trim().equals(MFileInfo.HISTORYSEPARATOR[j]))
                                    break;
                                j++;
                                sep.append(line).append("\n");
                            }
                            if (j == MFileInfo.HISTORYSEPARATOR.length)
                                hist = resetHist;
                            else {
                                hist.append(sep);
                                if (line != null)
                                    hist.append(line).append("\n");
                            }
                        } else {
                            hist.append(line).append("\n");
                        }
                    }
                    mfile.setHistory(FlStringUtil.makeStringArray(curr.toString()));
                    mfile.setResetHistory(FlStringUtil.makeStringArray(resetHist.toString()));
                } catch (IOException e) {
                    mfile.loadingHistoryFailed();
                } finally {
                    try {
                        if (bufRead != null)
                            bufRead.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                // Check if the model version is unknown, or newer than
                // 3.4 and not a 3.5 build below 580
                FlVersion vrsn = mfile.getVersion();
                if
                (vrsn == null || (!vrsn.isMivalio34OrOlder() &&
                (!vrsn.isMivalio35() || vrsn.build()>=580)))
                	// If so remove external history, otherwise keep if
                    // it is stored internally in the file.
                    output.set(modelInfoIndex, null);
            }
        }
    }

    protected String lateVersionMessage() {
        return "File_created_by_a_later_version_of_MIVALIO.";
    }

    public boolean clearReferences() {
        return true;
    }

    public boolean shortCircuitInput() {
        return action == READFILE && !runningLocally;
    }

    protected String[] toStringArray(Object str) {
        if (str instanceof String)
            return new String[]{(String)str};
        return (String[])str;
    }

} // end of class LoadCommand
