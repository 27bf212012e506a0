/*
 * Runs an external converter process on a CAD file and then hands the file it writes to a second
 * importer, by default an XtReader, which produces the loaded objects. load creates temporary
 * output and log files, builds the command line and environment with initArgs, initEnvironment and
 * addPropArgs in that order, and runs the process through waitForProcess. It then copies the log
 * into the run log and delegates to the second importer. waitForProcess treats the process's error
 * output as failure text and keeps its last standard-output line for getProgress. abort sets a
 * flag that waitForProcess polls. Static helpers build path strings and library-path settings from
 * the architecture code.
 */
package com.mivalio.geom;

import com.mivalio.cad.XtReader;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlIORunLog;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.ExecutorThread;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFactoryThread;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class GeomImportExe extends GeomImporter {
    /**
     * Command array handed to Runtime.exec. initArgs fills it, and addPropArgs then appends
     * property flags after it.
     */
    protected String[] options;
    // -999 while the external process has not reported an exit code
    private volatile int exitCode = -999;
    /**
     * NAME=value entries passed to exec. initEnvironment appends to whatever initArgs left here.
     */
    protected String[] environment;
    /**
     * Absolute path of the temporary file the process writes and createImporter reads. load sets
     * it before initArgs runs, so initArgs can put it on the command line.
     */
    protected String outputPath;
    /**
     * Empty string when no log temporary file could be created.
     */
    protected String logPath;
    /**
     * Second-stage reader built from outputPath after the process succeeds.
     */
    protected GeomImporter importer;
    /**
     * Last line the process wrote to standard output; getProgress parses it.
     */
    protected String progressLine;
    protected String status;
    private volatile boolean aborted = false;
    private String description;

    public GeomImportExe(String fileName, String description) throws FlException {
        super(FlUtil.findFile(fileName));
        this.description = description;
        this.status = "Initializing reader.";
    }

    /**
     * Must fill options, and may fill environment, because addPropArgs copies options and
     * initEnvironment copies environment right after this call.
     */
    public abstract void initArgs(Prop props) throws FlException;

    /**
     * Appends the license-file system property, the locale variables LANG, LC_ALL and LC_CTYPE
     * (each only when set in the current process), and for some architectures SYSTEMROOT.
     */
    public void initEnvironment() throws FlException {
        FlStringList list = new FlStringList();
        list.addAll(this.environment);
        list.add("LMCOMSOL_LICENSE_FILE=" + System.getProperty("fl.license_file"));
        String lang = FlNativeUtil.getEnv("LANG");
        if (lang != null) {
            list.add("LANG=" + lang);
        }

        String lcAll = FlNativeUtil.getEnv("LC_ALL");
        if (lcAll != null) {
            list.add("LC_ALL=" + lcAll);
        }

        String lcCtype = FlNativeUtil.getEnv("LC_CTYPE");
        if (lcCtype != null) {
            list.add("LC_CTYPE=" + lcCtype);
        }

        // Without a break, only codes 8 and 10 (the codes that get the win32 directories below)
        // add SYSTEMROOT; every other code adds nothing.
        switch(FlNativeUtil.getArch()) {
            case 8:
            case 10:
                list.add("SYSTEMROOT=" + System.getProperty("fl.system_root"));
        }

        this.environment = list.toArray();
    }

    /**
     * Rebuilds options as the existing entries followed by one --name=value flag for each listed
     * property that is present; absent properties add nothing.
     */
    public void addPropArgs(Prop props) throws FlException {
        FlStringList list = new FlStringList();
        // On/off flags index this array with the property's integer, so 0 gives off and 1 gives
        // on; any other value throws ArrayIndexOutOfBoundsException.
        String[] onOff = new String[]{"off", "on"};

        for (int i = 0; i < this.options.length; ++i) {
            list.add(this.options[i]);
        }

        if (props.got("gtol")) {
            list.add("--gtol=" + FlStringUtil.valueOf(props.getDouble("gtol")));
        }

        if (props.got("importtol")) {
            list.add("--importtol=" + FlStringUtil.valueOf(props.getDouble("importtol")));
        }
        if (props.got("restol")) {
            list.add("--restol=" + FlStringUtil.valueOf(props.getDouble("restol")));
        }

        if (props.got("simplify")) {
            list.add("--simplify=" + onOff[props.getInt("simplify")]);
        }

        if (props.got("clean")) {
            list.add("--clean=" + props.getString("clean"));
        }

        if (props.got("split")) {
            list.add("--split=" + onOff[props.getInt("split")]);
        }

        if (props.got("repair")) {
            list.add("--repair=" + onOff[props.getInt("repair")]);
        }

        if (props.got("prettyprint")) {
            list.add("--prettyprint=" + onOff[props.getInt("prettyprint")]);
        }

        if (props.got("keepsolid")) {
            list.add("--keepsolid=" + onOff[props.getInt("keepsolid")]);
        }

        if (props.got("keepbnd")) {
            list.add("--keepbnd=" + onOff[props.getInt("keepbnd")]);
        }

        if (props.got("keepfree")) {
            list.add("--keepfree=" + onOff[props.getInt("keepfree")]);
        }

        if (props.got("finalprogress")) {
            list.add("--finalprogress=" + FlStringUtil.valueOf(props.getDouble("finalprogress")));
        }

        if (props.got("initprogress")) {
            list.add("--initprogress=" + FlStringUtil.valueOf(props.getDouble("initprogress")));
        }

        if (props.got("coercion")) {
            list.add("--coercion=" + props.getString("coercion"));
        }

        // For example, options {"conv","in"} with simplify=1 and keepsolid=0 become
        // {"conv","in","--simplify=on","--keepsolid=off"}, always in the fixed order of the checks
        // above.
        this.options = list.toArray();
    }

    /**
     * readFraction splits this importer's progress scale between the converter and the second
     * importer; with the default 0.5 and a scale of 1.0, each stage reports up to 0.5.
     */
    public FlNativeSerializable[] load(Prop props, FlIORunnable runnable, double readFraction, String extension, boolean useDefaults) throws FlException, FlNativeException {
        if (!FlNativeUtil.isCadSupported(true)) {
            throw new FlException("CAD_Import_Module_is_not_supported_on_this_platform");
        } else {
            File logFile = null;
            File outputFile = null;
            BasicRunLog runLog = new BasicRunLog(runnable, "Import_CAD_File");

            FlNativeSerializable[] result;
            try {
                FlIORunLog ioLog = new FlIORunLog(runnable, this);

                try {
                    runLog.setProgressMessage("Initializing_reader");
                    runLog.setProgressScale(readFraction * this.progressScale);
                    // Fills props with the native defaults and then forces prettyprint off, so the
                    // default flags reach the command line.
                    if (useDefaults) {
                        getDefaults(props);
                        props.set("prettyprint", 0);
                    }

                    // Clears any abort left over from an earlier load so that it cannot cancel
                    // this one.
                    this.aborted = false;

                    try {
                        outputFile = FlUtil.createTempFile(extension);
                    } catch (IOException e) {
                        throw new FlException("Error_writing_intermediate_file");
                    }

                    outputFile.deleteOnExit();
                    this.outputPath = outputFile.getAbsolutePath();
                    // The log is optional: if its file cannot be created, logFile stays null and
                    // readLog skips it.
                    this.logPath = "";

                    try {
                        logFile = FlUtil.createTempFile("log");
                        logFile.deleteOnExit();
                        this.logPath = logFile.getAbsolutePath();
                    } catch (IOException e) {
                        this.logPath = "";
                    }

                    // Order matters: initArgs sets options and environment, which the next two
                    // calls copy and extend.
                    this.initArgs(props);
                    this.initEnvironment();
                    this.addPropArgs(props);
                    ioLog.setProgressMessage("Processing_CAD_data.");
                    int processResult = 0;
                    FlException error = null;

                    try {
                        File workDir = new File(FlUtil.getTempDir());
                        Process process = Runtime.getRuntime().exec(this.options, this.environment, workDir);
                        // Any exception becomes exit status 1, with the exception kept so that it
                        // can be rethrown below.
                        processResult = this.waitForProcess(process);
                    } catch (FlException e) {
                        processResult = 1;
                        error = e;
                    } catch (Exception e) {
                        processResult = 1;
                        error = new FlException(e);
                    }

                    // A nonzero exit with no exception gives a generic internal error; the output
                    // file is deleted either way.
                    if (processResult != 0) {
                        outputFile.delete();
                        if (error == null) {
                            throw new FlException("Internal_error_CAD_import.");
                        }

                        throw error;
                    }
                } finally {
                    // Runs even when the process failed, so converter warnings still reach the run
                    // log before the log file is removed.
                    this.readLog(runLog, logFile);
                    if (logFile != null) {
                        logFile.delete();
                    }
                    ioLog.finished();
                }

                runLog.setProgress(readFraction * this.progressScale);
                runLog.finished();
                // Nulling runLog keeps the outer finally from finishing it a second time.
                runLog = null;
                this.importer = this.createImporter(this.outputPath);
                this.importer.setProgressScale((1.0 - readFraction) * this.progressScale);

                try {
                    // Passes false because defaults, if requested, were already applied to props
                    // before the process ran.
                    result = this.importer.load(props, runnable, false);
                } finally {
                    outputFile.delete();
                }
            } finally {
                if (runLog != null) {
                    runLog.finished();
                }

                // Covers failures before the second importer runs; deleting a file that is already
                // gone only returns false.
                if (outputFile != null) {
                    outputFile.delete();
                }
            }

            return result;
        }
    }

    /**
     * Reads the intermediate file; subclasses may override this, together with the extension given
     * to load, to use another reader.
     */
    protected GeomImporter createImporter(String fileName) throws FlException {
        return new XtReader(fileName);
    }

    public FlNativeSerializable[] load(Prop props, FlIORunnable runnable, boolean useDefaults) throws FlException, FlNativeException {
        // Splits progress evenly between the two stages and writes the intermediate file with the
        // x_t extension that the default XtReader reads.
        return this.load(props, runnable, 0.5D, "x_t", useDefaults);
    }

    /**
     * Export is not offered through this class; every call fails.
     */
    public void save(Prop props, FlNativeSerializable[] objects, String[] names, FlIORunnable runnable) throws FlNativeException, FlException {
        throw new FlException("Unrecognized_file_type");
    }

    /**
     * A helper thread blocks in process.waitFor and stores the exit code, while this thread polls
     * it once a second and drains both output streams without blocking. It returns the exit code,
     * or throws if any error text was collected or no exit code was recorded.
     */
    protected int waitForProcess(final Process process) throws Exception {
        // A StringBuffer because both the waiter thread and this thread append to it.
        final StringBuffer errors = new StringBuffer();
        ExecutorThread waiter = new ExecutorThread(new Runnable() {
            public void run() {
                synchronized (process) {
                    try {
                        process.notifyAll();
                    } catch (IllegalMonitorStateException e) {
                        errors.append(e.getMessage());
                    }
                }

                try {
                    GeomImportExe.this.exitCode = process.waitFor();
                } catch (Exception e) {
                    errors.append(e.getMessage());
                } catch (Throwable e) {
                    errors.append(e.getMessage());
                }

            }
        }, FlFactoryThread.getExecutor(9));
        // Reset before the waiter starts, so -999 afterwards means the process never reported an
        // exit code.
        this.exitCode = -999;
        synchronized (process) {
            waiter.start();
            if (!waiter.isAlive() && this.exitCode == -999) {
                try {
                    process.wait(300000L);
                } catch (IllegalMonitorStateException e) {
                    errors.append(e.getMessage());
                } catch (InterruptedException e) {
                    errors.append(e.getMessage());
                }
            }
        }

        // Each pass waits up to one second for the waiter, then reads only what available() and
        // ready() report, so a silent process never blocks the loop or delays noticing abort.
        while (waiter.isAlive() && !this.aborted) {
            waiter.join(1000L);
            BufferedReader reader;
            while (process.getErrorStream() != null && process.getErrorStream().available() > 0 && !this.aborted) {
                reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                while (!this.aborted && reader.ready()) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    // Error-stream lines starting with "[E] " are dropped while the process runs;
                    // every other line becomes failure text.
                    if (line.startsWith("[E] ")) {
                        continue;
                    }

                    errors.append(line).append('\n');
                }
            }

            while (process.getInputStream() != null && process.getInputStream().available() > 0 && !this.aborted) {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                while (!this.aborted && reader.ready()) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    // Only the latest standard-output line is kept, because it is used as a
                    // progress value.
                    this.progressLine = line;
                }
            }
        }

        if (this.aborted) {
            process.destroy();
        }

        // A final drain after the waiter ends; in this pass "[E] " lines are not filtered.
        while (process.getErrorStream() != null && process.getErrorStream().available() > 0) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while (reader.ready() && (line = reader.readLine()) != null) {
                errors.append(line).append('\n');
            }
        }

        // Any collected error text fails the import, even when the exit code is 0.
        if (errors.length() > 0) {
            String message = errors.toString();
            if (message.length() <= 2) {
                throw new FlException(message);
            }

            // One trailing newline is removed, so "bad face\n" becomes "bad face"; text of two
            // characters or fewer is thrown unchanged.
            if (message.endsWith("\n")) {
                message = message.substring(0, message.length() - "\n".length());
            }

            throw new FlException(message);
        } else if (this.exitCode == -999) {
            process.destroy();
            throw new FlException("Import_cancelled.");
        } else {
            return this.exitCode;
        }
    }

    /**
     * Parses the last standard-output line as a number, so "0.42" gives 0.42; a missing, empty or
     * unparsable line gives 0.
     */
    public double getProgress() {
        if (this.progressLine != null && this.progressLine.length() > 0) {
            try {
                return Double.parseDouble(this.progressLine);
            } catch (Exception e) {
                return 0.0D;
            }
        } else {
            return 0.0D;
        }
    }

    /**
     * Returns the description given to the constructor.
     */
    public String getMessage() {
        return this.getDescription();
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Only sets a flag; waitForProcess notices it within about one join timeout. The flag is
     * cleared when a load starts.
     */
    public void abort() {
        this.aborted = true;
    }

    /**
     * Builds a directory entry to append to a path list: a colon-prefixed entry for most codes, a
     * semicolon-prefixed one for codes 8 and 10, and null for unlisted codes. For example, root
     * /opt/x, dir "lib" and code 1 give ":/opt/x/lib/glnx86_gcc323/".
     */
    public static String addPathString(String dir) throws FlException {
        String flRoot = FlNativeUtil.getFLRoot();
        String path = null;
        switch(FlNativeUtil.getArch()) {
            case 1:
            case 9:
                path = ":" + flRoot + "/" + dir + "/glnx86_gcc323/";
                break;
            case 5:
            case 6:
                path = ":" + flRoot + "/" + dir + "/sol2/";
                break;
            case 8:
            case 10:
                path = ";" + flRoot + "/" + dir + "/win32/";
                break;
            case 11:
            case 12:
                path = ":" + flRoot + "/" + dir + "/maci32/";
        }

        return path;
    }

    /**
     * Same directory mapping without a prefix; codes 8 and 10 use backslashes, and unlisted codes
     * give null.
     */
    public static String getBinPath() throws FlException {
        String flRoot = FlNativeUtil.getFLRoot();
        String path = null;
        switch(FlNativeUtil.getArch()) {
            case 1:
            case 9:
                path = flRoot + "/bin/glnx86_gcc323/";
                break;
            case 5:
            case 6:
                path = flRoot + "/bin/sol2/";
                break;
            case 8:
            case 10:
                path = flRoot + "\\bin\\win32\\";
                break;
            case 11:
            case 12:
                path = flRoot + "/bin/maci32/";
        }

        return path;
    }

    public static String getLibPath() throws FlException {
        String flRoot = FlNativeUtil.getFLRoot();
        String path = null;
        switch(FlNativeUtil.getArch()) {
            case 1:
            case 9:
                path = flRoot + "/lib/glnx86_gcc323/";
                break;
            case 5:
            case 6:
                path = flRoot + "/lib/sol2/";
                break;
            case 8:
            case 10:
                path = flRoot + "\\lib\\win32\\";
                break;
            case 11:
            case 12:
                path = flRoot + "/lib/maci32/";
        }

        // Returns the directory, the platform path separator, then the same directory followed by
        // FlUtil.getIPVer().
        return path + System.getProperty("path.separator") + path + FlUtil.getIPVer();
    }

    /**
     * Wraps a path in the library-search variable for the architecture; code 7 appears only here,
     * and unlisted codes give null.
     */
    public static String addLibPath(String path) throws FlException {
        String setting = null;
        switch(FlNativeUtil.getArch()) {
            case 1:
            case 5:
            case 6:
            case 9:
                setting = "LD_LIBRARY_PATH=" + path;
                break;
            case 7:
            case 11:
            case 12:
                setting = "DYLD_LIBRARY_PATH=" + path;
                break;
            case 8:
            case 10:
                setting = "PATH=" + path;
        }

        return setting;
    }

    /**
     * Copies every log line into the run log, relabelling some of them first. I/O and FlException
     * failures are swallowed, so a log problem never changes the import result.
     */
    protected void readLog(BasicRunLog runLog, File logFile) {
        if (logFile != null) {
            try {
                FileInputStream stream = new FileInputStream(logFile);

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (line.startsWith("Warning")) {
                            // && binds tighter than ||, so "Invalid character in" lines only match
                            // when they also contain "attribute"; matching warnings gain the
                            // prefix "Conversion ".
                            if (line.indexOf("Non-manifold topology") != -1 || line.indexOf("CATIAV5 Environment is not set correctly") != -1 || line.indexOf("Invalid character in") != -1 && line.indexOf("attribute") != -1 || line.indexOf("Unable to set CATIAV5 installation directory") != -1) {
                                line = "Conversion " + line;
                            }
                        } else {
                            // "Error : " must be tested before "Error ", which is its prefix. With
                            // that order, "Error : bad face" becomes "Warning : bad face" rather
                            // than "Warning : : bad face".
                            String[] errorPrefixes = new String[]{"Error : ", "(ERROR): ", "Error "};

                            for (int i = 0; i < errorPrefixes.length; ++i) {
                                if (line.startsWith(errorPrefixes[i])) {
                                    line = "Warning : " + line.substring(errorPrefixes[i].length());
                                    break;
                                }
                            }
                        }

                        runLog.addMessage(line);
                    }
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
            } catch (FlException e) {
            }

        }
    }

    /**
     * Encodes each char as four zero-padded hex digits, so "A" gives "0041"; a char never exceeds
     * 0xFFFF, so the padding loop always ends.
     */
    protected String toHexChars(String text) {
        String hex = "";

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);

            String digits;
            for (digits = Integer.toHexString(c); digits.length() != 4; digits = "0" + digits) {
            }

            hex = hex + digits;
        }

        return hex;
    }
}
