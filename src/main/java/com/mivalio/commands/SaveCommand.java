package com.mivalio.commands;

import com.mivalio.api.client.MFileInfo;
import com.mivalio.api.client.ModelInfo;
import com.mivalio.api.server.XFem;
import com.mivalio.gui.Gui;
import com.mivalio.server.FL;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.FlVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a model file on the server in the layout LoadCommand reads: the ModelFileHeader, then
 * one object per header entry, in header order. Subclasses fill the header and the data to save
 * in their constructor.
 */
public class SaveCommand extends FlCommand {
    private File filename;
    protected String errname;
    /** Header of the file; its tags and types name the objects that follow it. */
    protected ModelFileHeader content;
    protected ModelInfo modelInfo;
    protected String[] guiString;
    /** The model (entry of type "xfem"), as ImportModel reads it; none when null. */
    protected XFem model;
    /** Row 0 holds workspace tags and row 1 their types ("geom", "draw", "mesh", "solution", "xmesh"). */
    protected String[][] tagsAndTypes = new String[][] {new String[0], new String[0]};
    /**
     * The model history (its M-file), which the history file beside the model keeps (LoadCommand
     * reads it back), and the objects it names in binary form; none when null.
     */
    private transient String history;
    private MFileInfo mFileInfo;
    private String[][] mFileTags;

    public SaveCommand(File fn) throws FlException {
        this.filename = fn;
        this.errname = fn.getAbsolutePath();
    }

    /**
     * Saves the GUI part (guiString, none when null), the current model, its history and the
     * workspace objects of tagsAndTypes, with a header that names them, as the File menu's Save
     * does.
     */
    public SaveCommand(File fn, String[] guiString, String[][] tagsAndTypes) throws FlException {
        this(fn);
        this.guiString = guiString;
        this.tagsAndTypes = tagsAndTypes;
        this.content = new ModelFileHeader(FlVersion.currentVersion());
        if (guiString != null)
            this.content.a("gui", "guistruct");
        this.model = CoreUtil.getXFem();
        this.content.a(model.getTag(), "xfem");
        // registers the binary objects it names; the reset part follows it
        this.history = Gui.getCommandManager().toMatlab() + Gui.getCommandManager().getResetHistory();
        this.mFileInfo = new MFileInfo(null); // the history itself is in the file beside the model
        this.mFileTags = Gui.getCommandManager().getBinaryTags();
        this.content.addEntries(new String[] {"mfileinfo", "mfiletags"}, new String[] {"mfileinfo", "mfiletags"});
        this.content.addEntries(tagsAndTypes[0], tagsAndTypes[1]);
    }

    public CommandOutput evalOnServer() throws FlException {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            oos = new ObjectOutputStream(fos);
            writeModel(oos);
            oos.close();
            oos = null;
            fos = null;
        } catch (IOException ex) {
            FlException fE = new FlException("Failed_to_save_model.", ex);
            fE.addParameterPair("File_name", errname);
            throw fE;
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                }
                // A file left half written could not be loaded again.
                filename.delete();
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
                filename.delete();
            }
        }
        return null;
    }

    /** Writes the history file beside the model, where Open's LoadCommand reads it. */
    public CommandOutput evalOnClient() throws FlException {
        if (history == null)
            return null;
        File hist = FlUtil.getHistoryFile(filename);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(hist), "UTF-8")) {
            w.write(history);
        } catch (IOException ex) {
            FlException fE = new FlException("Failed_to_save_model.", ex);
            fE.addParameterPair("File_name", hist.getAbsolutePath());
            throw fE;
        }
        return null;
    }

    /**
     * Writes the header, the model info, the GUI string, the model and the history's info and
     * binary tags when set, then the workspace objects of tagsAndTypes. The header must list the
     * entries in this order.
     */
    protected void writeModel(ObjectOutputStream oos) throws FlException, IOException {
        WorkSpace ws = FL.getWorkSpace();
        oos.writeObject(content);
        if (modelInfo != null)
            oos.writeObject(modelInfo);
        if (guiString != null)
            oos.writeObject(guiString);
        if (model != null)
            oos.writeObject(model);
        if (mFileInfo != null) {
            oos.writeObject(mFileInfo);
            oos.writeObject(mFileTags);
        }
        for (int i = 0; i < tagsAndTypes[0].length; i++) {
            String tag = tagsAndTypes[0][i];
            String type = tagsAndTypes[1][i];
            Object entry;
            if (type.equals("geom") || type.equals("draw"))
                entry = ws.getJGeom(tag) == null ? null : ws.getJGeom(tag).getGeom();
            else if (type.equals("mesh"))
                entry = ws.getMesh(tag);
            else if (type.equals("solution"))
                entry = ws.getSolution(tag);
            else if (type.equals("xmesh"))
                entry = ws.getXmesh(tag);
            else
                entry = null;
            if (entry == null) {
                FlException fE = new FlException("Failed_to_save_model.");
                fE.addParameterPair("File_name", errname);
                fE.addParameterPair("Object", tag);
                throw fE;
            }
            oos.writeObject(entry);
        }
    }
}
