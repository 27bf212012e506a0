package com.mivalio.util;

import com.mivalio.commands.ClusterCmd;
import com.mivalio.commands.ClusterDistributeCmd;
import com.mivalio.commands.TransferFileCommand;
import com.mivalio.controls.FlLocale;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MainWindow;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Helpers of the desktop program and the server: files (temporary files, finding and copying
 * files, moving them between client and server), the Swing event thread, file dialogs, and the
 * names of domain types.
 */
public class FlUtil {
    /** The directory of the model last loaded or saved; files named relative to it are found. */
    private static File currModelDir;

    /** The installation root: the setting "fl.root", else the working directory. */
    public static String getFLRoot() {
        return new File(System.getProperty("fl.root", System.getProperty("user.dir"))).getAbsolutePath();
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static boolean isMacOSX() {
        return System.getProperty("os.name", "").startsWith("Mac OS X");
    }

    /** The version part of the CAD interoperability library directory ("ip35"). */
    public static String getIPVer() {
        return "ip" + FlVersion.currentVersion().name().replace(".", "");
    }

    public static double rad2deg(double rad) {
        return rad * 180 / Math.PI;
    }

    // ---- files

    /** The program's temporary directory (made if absent). */
    public static String getTempDir() throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "mivalio-" + System.getProperty("user.name"));
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        return dir.getAbsolutePath();
    }

    /**
     * A new empty file in the temporary directory, with the extension given (".dxf" or "x_t", none
     * when empty); deleted at exit.
     */
    public static File createTempFile(String suffix) throws IOException {
        String ext = suffix.length() == 0 || suffix.startsWith(".") ? suffix : "." + suffix;
        File f = File.createTempFile("fltmp", ext, new File(getTempDir()));
        f.deleteOnExit();
        return f;
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Files named relative to this model's directory are found there. */
    public static void setCurrModelDirOnly(File modelFile) {
        currModelDir = modelFile.getAbsoluteFile().getParentFile();
    }

    /** The absolute path of a file, as named or relative to the current model's directory. */
    public static String findFile(String name) throws FlException {
        File f = new File(name);
        if (!f.exists() && !f.isAbsolute() && currModelDir != null)
            f = new File(currModelDir, name);
        if (!f.exists()) {
            FlException e = new FlException("Could_not_find_file.");
            e.addParameterPair("File_name", name);
            throw e;
        }
        return f.getAbsolutePath();
    }

    /** The file beside a model that keeps its history (its script), "model_history.m" for "model.mph". */
    public static File getHistoryFile(File modelFile) {
        String name = modelFile.getName();
        int dot = name.lastIndexOf('.');
        return new File(modelFile.getAbsoluteFile().getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_history.m");
    }

    /**
     * Copies a client file to a new temporary file of the server on the cluster node given, or on
     * every node (-1); gives its server path on that node, or one per node.
     */
    public static String[] transferToServerTmp(File file, boolean keepName, int node) throws FlException {
        String[] paths = new String[node < 0 ? Gui.getCommandManager().execute(new ClusterCmd(2)).getInt(0) : 1];
        for (int k = 0; k < paths.length; k++) {
            int nr = node < 0 ? k : node;
            paths[k] = Gui.getCommandManager().execute(new ClusterDistributeCmd(2, nr, new TransferFileCommand(4, file,
                keepName ? file.getName() : null))).getString(0);
            Gui.getCommandManager().execute(new ClusterDistributeCmd(2, nr, new TransferFileCommand(file, paths[k])));
        }
        return paths;
    }

    /** Copies a server file to the client. */
    public static void transferToClient(String serverPath, File clientFile) throws FlException {
        Gui.getCommandManager().execute(new TransferFileCommand(2, clientFile, serverPath));
    }

    public static void deleteFileOnServer(String serverPath, int node) throws FlException {
        Gui.getCommandManager().execute(new ClusterDistributeCmd(2, node, new TransferFileCommand(serverPath)));
    }

    /** Deletes files of the server given per file and node (as transferToServerTmp gives them). */
    public static void deleteFileOnServer(String[][] serverPaths) throws FlException {
        for (int i = 0; i < serverPaths.length; i++)
            for (int node = 0; node < serverPaths[i].length; node++)
                deleteFileOnServer(serverPaths[i][node], node);
    }

    public static void deleteFileOnServer(String[] serverPaths, int node) throws FlException {
        for (int i = 0; i < serverPaths.length; i++)
            deleteFileOnServer(serverPaths[i], node);
    }

    /** The element definitions that are not empty. */
    public static String[] filterElements(String[] elems) {
        FlStringList res = new FlStringList();
        for (int i = 0; i < elems.length; i++)
            if (elems[i] != null && elems[i].trim().length() > 0)
                res.add(elems[i]);
        return res.toArray();
    }

    // ---- Swing

    /** Runs on the event thread and waits; runs at once when called there. */
    public static void invokeAndWait(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
    }

    public static void invokeLater(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Lays out and paints a window anew (after its look changed). */
    public static void updateComponent(MainWindow window) {
        SwingUtilities.updateComponentTreeUI(window);
    }

    /**
     * Asks the user for a file: a file dialog with a title key, the file types offered, the type
     * selected first, the setting id under which the last directory is kept, the approve button's
     * text, a start file (or null) and the filter to select (or null for the default type). Null
     * when cancelled.
     */
    public static SelectedFile selectFile(Component parent, String title, int[] types, int defaultType, int id,
            String approve, File start, FlFileFilter filter) {
        String key = "filedir." + id;
        JFileChooser chooser = new JFileChooser(start != null ? start
                : new File(Gui.getPreferences().getString(key).length() > 0 ? Gui.getPreferences().getString(key) : getUserHome()));
        chooser.setDialogTitle(FlLocale.getString(title));
        chooser.setAcceptAllFileFilterUsed(false);
        for (int i = 0; i < types.length; i++) {
            FlFileFilter f = filter != null && filter.getType() == types[i] ? filter : new FlFileFilter(types[i]);
            chooser.addChoosableFileFilter(f);
            if (filter == null && types[i] == defaultType)
                chooser.setFileFilter(f);
        }
        if (filter != null)
            chooser.setFileFilter(filter);
        if (chooser.showDialog(parent, FlLocale.getString(approve)) != JFileChooser.APPROVE_OPTION)
            return null;
        File f = chooser.getSelectedFile();
        Gui.getPreferences().putString(key, f.getAbsoluteFile().getParent());
        return new SelectedFile(f);
    }

    // ---- names of domain types

    /**
     * Names by the domains' dimension in an nsdims-D geometry: nsdims subdomain, nsdims-1 boundary,
     * then edge (3D), 0 point.
     */
    private static final String[][] TYPE_NAMES = {
        {"Subdomain", "Point"}, {"Subdomain", "Boundary", "Point"}, {"Subdomain", "Boundary", "Edge", "Point"}};
    private static final String[][] TYPE_SHORT_NAMES = {
        {"sub", "pnt"}, {"sub", "bnd", "pnt"}, {"sub", "bnd", "edg", "pnt"}};

    /** The name (a label key) of the domains of dimension <code>dim</code> (2 subdomains in 2D …). */
    public static String getDomainTypeName(int nsdims, int dim) {
        return TYPE_NAMES[Math.max(nsdims, 1) - 1][Math.max(nsdims, 1) - dim];
    }

    /** As above; when <code>isType</code>, <code>n</code> is a domain type (1 subdomain, 2 boundary …). */
    public static String getDomainTypeName(int nsdims, int n, boolean isType) {
        return getDomainTypeName(nsdims, isType ? Math.max(nsdims, 1) - n + 1 : n);
    }

    /** A short name of the domains of dimension <code>dim</code>, for setting names ("sub", "bnd" …). */
    public static String getDomainTypeShortName(int nsdims, int dim) {
        return TYPE_SHORT_NAMES[Math.max(nsdims, 1) - 1][Math.max(nsdims, 1) - dim];
    }
}
