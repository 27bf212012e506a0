package com.mivalio.update;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MivalioUpdate
{
  static final String version = "COMSOL 3.5.0.603";
  static final String[] requiredSubDirs = { "uninstall", "lib", "bin", "plugins" };
  static final String CONTENTS_FILE = "contents.txt";
  static final String ISL_FILENAME = "comsol35a_hotfix1.isl";
  private static Logger logger;
  private static ArrayList warnings = new ArrayList();
  private static boolean showDetails = false;
  private static UserInterface ui = null;
  private static boolean gui = (isWindows()) || (isMac());

  public static String getOSName()
  {
    return System.getProperties().getProperty("os.name").toLowerCase();
  }

  public static boolean isWindows() {
    return getOSName().indexOf("windows") > -1;
  }

  public static boolean isMac() {
    return getOSName().indexOf("mac os") > -1;
  }

  private void addWarning(String text)
  {
    warnings.add(text);
  }

  public static void log(String text)
  {
    logger.log(text);
  }

  private static UserInterface getUserInterface()
  {
    if (gui)
      return new GraphicalUI();
    return new CommandLineUI();
  }

  public static void message(String text)
  {
    if (ui == null)
      ui = getUserInterface();
    ui.message(text);
  }

  public static void warning(String text)
  {
    if (ui == null)
      ui = getUserInterface();
    ui.warning(text);
  }

  private static void showError(Exception exception)
  {
    if (ui == null)
      ui = getUserInterface();
    ui.showError(exception);
  }

  private void assertExistingDirectory(File dir)
    throws Exception
  {
    if ((!dir.isDirectory()) || (!dir.exists()))
      throw new Exception("Invalid COMSOL Multiphysics root directory:\nMissing directory \"" + dir.getAbsolutePath() + "\".");
  }

  private void assertExistingFile(File file)
    throws Exception
  {
    if ((!file.isFile()) || (!file.exists()))
      throw new Exception("Invalid COMSOL Multiphysics root directory:\nMissing file \"" + file.getAbsolutePath() + "\".");
  }

  private void checkSubDirs(File root)
    throws Exception
  {
    for (int i = 0; i < requiredSubDirs.length; i++)
      assertExistingDirectory(new File(root, requiredSubDirs[i]));
  }

  private String getField(Properties properties, String key, String fileName)
    throws Exception
  {
    String value = properties.getProperty(key);
    if (value == null)
      throw new Exception("Invalid COMSOL Multiphysics root directory.\nThe field \"" + key + "\" is missing from the file \"" + fileName + "\".");
    return value;
  }

  private void checkVersion(File root)
    throws Exception
  {
    log("<checkVersion>");
    try {
      File uninstallDir = new File(root, "uninstall");
      File versionFile = new File(uninstallDir, "fl.ver");
      assertExistingFile(versionFile);
      Properties properties = new Properties();
      FileInputStream stream = null;
      try {
        stream = new FileInputStream(versionFile);
      } catch (Exception e) {
        throw new Exception("Failed to open \"" + versionFile + "\" for reading.", e);
      }
      try {
        properties.load(stream);
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
      String path = versionFile.getAbsolutePath();
      String name = getField(properties, "ver.name", path);
      String major = getField(properties, "ver.major", path);
      String build = getField(properties, "ver.build", path);
      String fullVersion = name + "." + major + "." + build;
      if (!fullVersion.equals("COMSOL 3.5.0.603"))
        throw new Exception("Invalid COMSOL Multiphysics root directory:\nWrong version \"" + fullVersion + "\" instead of \"" + "COMSOL 3.5.0.603" + "\".");
    }
    finally
    {
      log("</checkVersion>");
    }
  }

  private void checkValidRoot(File root)
    throws Exception
  {
    checkSubDirs(root);
    checkVersion(root);
  }

  private FileEntry[] getContents()
    throws Exception
  {
    log("<getContents>");
    try
    {
      InputStream stream = null;
      try {
        stream = ClassLoader.getSystemResourceAsStream("contents.txt");
        if (stream == null)
          throw new Exception();
      } catch (Exception e) {
        throw new Exception("comsolupdate.jar is missing contents.txt", e);
      }
      ArrayList entries = new ArrayList();
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(stream));
      } catch (Exception e) {
        throw new Exception("Unable to read from resource contents.txt", e);
      }
      try {
        // Each line is "<3-char permissions> <relative file name>"
        while (true) {
          String line = reader.readLine();
          if (line == null)
            break;
          if (line.length() == 0)
            continue;
          if ((line.length() < 4) || (line.charAt(3) != ' '))
            throw new Exception("Malformed line found in contents.txt");
          String permissions = line.substring(0, 3);
          String filename = line.substring(4);
          entries.add(new FileEntry(permissions, filename));
          log("entry=[\"" + filename + "\"," + permissions + "]");
        }
      }
      finally
      {
        try
        {
          reader.close();
        } catch (IOException e) {
        }
      }
      FileEntry[] result = new FileEntry[entries.size()];
      entries.toArray(result);
      return result;
    } finally {
      log("</getContents>");
    }
  }

  // With findFree, returns the first unused backup name; otherwise the last existing one.
  private File getBackupFile(boolean findFree, File root, String filename)
  {
    log("<getBackupFile \"" + filename + "\">");
    try {
      String baseName = filename + ".bak";
      File candidate = new File(root, baseName);
      File lastExisting = candidate;
      log("trying file \"" + candidate.getAbsolutePath() + "\"");
      int i = 0;
      while ((i < 10) && (candidate.exists())) {
        log("file \"" + candidate.getAbsolutePath() + "\" exists.");
        String nextName = baseName + "." + i;
        lastExisting = candidate;
        candidate = new File(root, nextName);
        i++;
      }
      return findFree ? candidate : lastExisting;
    }
    finally
    {
      log("</getBackupFile>");
    }
  }

  private void setPermissions(File file, String permissions) throws Exception
  {
    if (isWindows()) {
      return;
    }
    log("<setPermissions>");
    try {
      String[] command = { "chmod", permissions, file.getAbsolutePath() };
      Runtime runtime = Runtime.getRuntime();
      Process process = runtime.exec(command);
      int exitCode = process.waitFor();
      if (exitCode != 0)
        throw new Exception("Failed to change file permissions on file " + file.getAbsolutePath());
    }
    finally
    {
      log("</setPermissions>");
    }
  }

  private void writeLinesToFile(File file, String[] lines)
    throws Exception
  {
    log("<writeLinesToFile \"" + file.getAbsolutePath() + "\">");
    try
    {
      BufferedWriter writer = null;
      try
      {
        writer = new BufferedWriter(new FileWriter(file));
      } catch (Exception e) {
        throw new Exception("Unable to write to file \"" + file.getAbsolutePath() + "\".", e);
      }
      try
      {
        int i = 0; for (int j = lines.length; i < j; i++) {
          writer.write(lines[i]);
          writer.newLine();
        }
      }
      finally
      {
        try
        {
          writer.close();
        } catch (IOException e) {
        }
      }
    }
    finally {
      log("</writeLinesToFile>");
    }
  }

  private void copy(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buffer = new byte[1048576];
    int count;
    while ((count = in.read(buffer, 0, 1048576)) != -1)
      out.write(buffer, 0, count);

    out.flush();
  }

  private void copy(File source, File target, String permissions) throws Exception
  {
    log("<copy " + source.getAbsolutePath() + " to " + target.getAbsoluteFile() + ">");
    try {
      if ((!source.exists()) || (!source.isFile()) || (!source.canRead()))
        throw new Exception("Cannot copy \"" + source.getAbsolutePath() + "\": Not a readable file.");
      target.getAbsoluteFile().getParentFile().mkdirs();
      FileInputStream in = null;
      try {
        in = new FileInputStream(source.getAbsoluteFile());
      } catch (Exception e) {
        throw new Exception("Cannot open \"" + source.getAbsoluteFile() + "\" for reading.", e);
      }
      try {
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(target.getAbsoluteFile());
        } catch (Exception e) {
          throw new Exception("Cannot open \"" + target.getAbsoluteFile() + "\" for writing.", e);
        }
        try
        {
          copy(in, out);
        }
        finally
        {
          try
          {
            out.close();
          } catch (IOException e) {
          }
        }
      } finally {
        try {
          in.close();
        }
        catch (IOException e) {
        }
      }
      setPermissions(target, permissions);
    } finally {
      log("</copy>");
    }
  }

  private void backupFile(File root, FileEntry entry)
    throws Exception
  {
    log("<backupFile \"" + entry.getFilename() + "\">");
    try {
      String filename = entry.getFilename();
      File file = new File(root, filename);
      if ((!file.exists()) || (!file.isFile())) {
        log("File " + file.getAbsolutePath() + " does not exists");
        entry.setBackup(null, 0L);
        return;
      }
      File backup = getBackupFile(true, root, filename);
      log("filename=\"" + backup.getAbsolutePath() + "\"");
      copy(file, backup, entry.getPermissions());
      entry.setBackup(backup, file.lastModified());
    } finally {
      log("</backupFile>");
    }
  }

  private void revertFile(File root, FileEntry entry)
    throws Exception
  {
    log("<revertFile " + entry.getFilename() + ">");
    try {
      if (entry.getBackup() == null) {
        log(entry.getFilename() + " was not backed up");
        return;
      }

      log("reverting \"" + entry.getFilename() + "\"");
      String filename = entry.getFilename();
      File backup = getBackupFile(false, root, filename);
      log("backed up name \"" + backup.getAbsolutePath() + "\"");
      if ((!backup.exists()) || (!backup.isFile()))
        throw new Exception("Unable to revert " + filename + ": \"" + backup.getAbsolutePath() + "\" does not exists");

      File file = new File(root, filename);
      log("copy \"" + backup.getAbsolutePath() + "\" to \"" + file.getAbsolutePath() + "\"");
      long lastModified = file.lastModified();
      try {
        copy(backup, file, entry.getPermissions());
      } catch (IOException e) {
        log("copy failed");
        if ((lastModified != 0L) && (lastModified != entry.getLastModified())) {
          throw e;
        }
      }
    }
    finally
    {
      log("</revertFile>");
    }
  }

  private void extractFile(File root, FileEntry entry)
    throws Exception, MivalioUpdate.FatalException
  {
    log("<extractFile \"" + entry.getFilename() + "\">");
    try {
      String filename = entry.getFilename();
      File file = new File(root, filename);
      file.getAbsoluteFile().getParentFile().mkdirs();
      int isScript = 0;
      ComsolSettings settings = null;
      if (entry.getFilename().equals("bin/comsol")) {
        isScript = 1;
        settings = readSettings(file);
      }
      InputStream resource = null;
      try {
        resource = ClassLoader.getSystemResourceAsStream(filename);
        if (resource == null)
          throw new Exception();
      } catch (Exception e) {
        throw new Exception("Failed to extract " + filename + ": could not find resource.", e);
      }
      try
      {
        long lastModified = file.lastModified();
        FileOutputStream out = null;
        try {
          out = new FileOutputStream(file.getAbsoluteFile());
        } catch (Exception e) {
          boolean deleted = false;
          try {
            deleted = file.delete();
            if (deleted == true)
              log("successfully deleted file \"" + file.getAbsoluteFile() + "\"");
            out = new FileOutputStream(file.getAbsoluteFile());
          }
          catch (Exception e1)
          {
            // Original file untouched: a plain failure; otherwise the installation is damaged
            if ((deleted != true) && (file.exists()) && (lastModified == file.lastModified()))
            {
              throw new Exception("Failed to open " + file.getAbsoluteFile() + " for writing.", e1);
            }
            throw new MivalioUpdate.FatalException("Failed to open " + file.getAbsoluteFile() + " for writing.", e1);
          }
        }
        try
        {
          log("copying resource \"" + filename + "\" to file \"" + file.getAbsoluteFile() + "\"");
          copy(resource, out);
        } catch (Exception e) {
          throw new FatalException(e);
        } finally {
          try {
            out.close();
          }
          catch (IOException e)
          {
          }
        }
      }
      finally
      {
        try {
          resource.close();
        }
        catch (IOException e)
        {
        }
      }

      if ((isScript != 0) && (settings != null)) {
        try {
          modifyComsolScript(file, settings);
        } catch (Exception e) {
          throw new FatalException(e);
        }
      }
      setPermissions(file, entry.getPermissions());
    } finally {
      log("</extractFile>");
    }
  }

  private void removeBackups(FileEntry[] entries)
  {
    log("<removeBackups>");
    try {
      int i = 0; for (int j = entries.length; i < j; i++) {
        try {
          File backup = entries[i].getBackup();
          if (backup == null) continue; backup.delete();
        }
        catch (Exception e)
        {
          addWarning("Failed to remove backup of file \"" + entries[i].getFilename() + "\": " + e);
        }
      }
    } finally {
      log("</removeBackups>");
    }
  }

  private void createIslFile(File root, FileEntry[] entries) throws Exception
  {
    log("<createIslFile>");
    try {
      File uninstallDir = new File(root, "uninstall");
      File islDir = new File(uninstallDir, "isl");
      File islFile = new File(islDir, "comsol35a_hotfix1.isl");
      if ((!islDir.exists()) || (!islDir.isDirectory())) {
        addWarning("No directory \"" + islDir.getAbsolutePath() + "\": Installer information not updated.");
        return;
      }
      String[] lines = new String[entries.length];
      for (int i = 0; i < entries.length; i++)
        lines[i] = entries[i].getFilename();
      writeLinesToFile(islFile, lines);
    } finally {
      log("</createIslFile>");
    }
  }

  private void revertUpdate(File root, FileEntry[] entries, int lastIndex)
    throws Exception
  {
    log("<revertUpdate>");
    try {
      ArrayList errors = new ArrayList();
      for (int i = 0; (i <= lastIndex) && (i < entries.length); i++) {
        try {
          revertFile(root, entries[i]);
        } catch (Exception e) {
          errors.add(e);
        }
      }
      if (errors.size() != 0) {
        log("revertion failed");
        String text = "A fatal error occured, the installation may be corrupted!\n\nBoth installation and revertion to previous version failed.\n\nErrors during revert:\n";
        for (int j = 0; j < errors.size(); j++)
          text = text + errors.get(j) + "\n";
        throw new Exception(text);
      }
    } finally {
      log("</revertUpdate>");
    }
  }

  private String[] readComsolScript(File file, ComsolSettings settings) throws Exception
  {
    log("<readComsolScript \"" + file.getAbsolutePath() + "\">");
    try
    {
      if ((!file.exists()) || (!file.isFile()) || (!file.canRead()))
        throw new Exception("Unable to open file \"" + file.getAbsolutePath() + "\".");
      ArrayList lines = new ArrayList();
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(file));
      } catch (Exception e) {
        throw new Exception("Unable to read file \"" + file.getAbsolutePath() + "\".", e);
      }
      try {
        // Settings are only replaced in the editable header of the script
        int inHeader = 1;
        int lineNumber = 0;
        String line;
        while ((line = reader.readLine()) != null)
        {
          lineNumber++;
          if ((inHeader != 0) && ((line.indexOf("DO NOT EDIT CODE BELOW!") != -1) || (lineNumber > 40)))
          {
            inHeader = 0;
          }
          else if ((inHeader != 0) && (line.indexOf(61) != -1)) {
            int index = line.indexOf(61);
            String key = line.substring(0, index);
            String value = settings.get(key);
            if (value != null) {
              log("Found \"" + key + "\" in \"" + line + "\". Replacing with \"" + value + "\"");
              line = key + "=" + value;
              log("New line reads \"" + line + "\".");
            }
          }
          lines.add(line);
        }
      }
      finally
      {
        try
        {
          reader.close();
        } catch (IOException e) {
        }
      }
      String[] result = new String[lines.size()];
      lines.toArray(result);
      return result;
    } finally {
      log("</readComsolScript>");
    }
  }

  private void modifyComsolScript(File file, ComsolSettings settings) throws Exception
  {
    log("<modifyComsolScript \"" + file.getAbsolutePath() + "\">");
    try {
      writeLinesToFile(file, readComsolScript(file, settings));
    } finally {
      log("</modifyComsolScript>");
    }
  }

  private ComsolSettings readSettings(File file)
  {
    log("<readSettings \"" + file.getAbsolutePath() + "\">");
    try
    {
      ComsolSettings settings = new ComsolSettings();
      if ((!file.exists()) || (!file.isFile()) || (!file.canRead())) {
        addWarning("Unable to open file \"" + file.getAbsolutePath() + "\" to read settings.");
        return settings;
      }
      try {
        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new FileReader(file));
        } catch (Exception e) {
          addWarning("Unable to read settings from file \"" + file.getAbsolutePath() + "\".\n" + "Exception:\n" + e.getMessage());
          return settings;
        }
        try
        {
          int lineNumber = 0;
          String line;
          while ((line = reader.readLine()) != null) {
            lineNumber++;
            if ((line.indexOf("DO NOT EDIT CODE BELOW!") != -1) || (lineNumber > 40))
              break;
            int index = line.indexOf(61);
            if (index != -1) {
              String key = line.substring(0, index);
              String value = line.substring(index + 1);
              settings.add(key, value);
              log("Setting \"" + key + "\" = \"" + value + "\"");
            }
          }
        }
        finally
        {
          try
          {
            reader.close();
          } catch (IOException e) {
          }
        }
      } catch (IOException e) {
        addWarning("Exception occured while reading settings from \"" + file.getAbsolutePath() + "\":\n" + e.toString());
      }

      return settings;
    } finally {
      log("</readSettings>");
    }
  }

  private static void displayHelp()
  {
    if (ui == null)
      ui = getUserInterface();
    ui.showHelp();
  }

  private static Settings parseArgs(String[] args)
    throws Exception
  {
    String logfile = null;
    String root = "";
    boolean help = false;
    for (int i = 0; i < args.length; i++) {
      if ((args[i].equals("-h")) || (args[i].equals("-help")))
      {
        help = true;
      } else if (args[i].equals("-log")) {
        if (i == args.length - 1)
          throw new Exception("Argument missing for command line switch \"-log\".");
        logfile = args[(++i)];
      } else if (args[i].equals("-root")) {
        if (i == args.length - 1)
          throw new Exception("Argument missing for command line switch \"-root\".");
        root = args[(++i)];
      } else if (args[i].equals("-details")) {
        showDetails = true;
      } else if (args[i].equals("-nogui")) {
        gui = false;
      } else if (args[i].equals("-gui")) {
        gui = true;
      } else {
        throw new Exception("Unknown command line option \"" + args[i] + "\"");
      }
    }

    if (help) {
      displayHelp();
      System.exit(0);
    }
    return new Settings(root, logfile);
  }

  public void update(Settings settings)
    throws Exception
  {
    log("<update>");
    try {
      File root = new File(settings.getRoot()).getAbsoluteFile();
      log("root=\"" + root.getAbsolutePath() + "\"");
      checkValidRoot(root);
      FileEntry[] entries = getContents();
      log("backing up files");
      for (int i = 0; i < entries.length; i++)
        backupFile(root, entries[i]);
      int i = 0;
      try {
        log("extracting files");
        i = 0; for (int j = entries.length; i < j; i++)
          extractFile(root, entries[i]);
      } catch (FatalException e) {
        // The failing file may be partially written, so it is reverted as well
        log("extraction failed -- reverting");
        revertUpdate(root, entries, i);
        log("removing backups");
        removeBackups(entries);
        throw e;
      } catch (Exception e) {
        log("extraction failed -- reverting");
        revertUpdate(root, entries, i - 1);
        log("removing backups");
        removeBackups(entries);
        throw e;
      }
      log("creating isl file");
      createIslFile(root, entries);
      log("removing backups");
      removeBackups(entries);
    } finally {
      log("</update>");
    }
  }

  public static void main(String[] args) {
    try {
      Settings settings = parseArgs(args);
      logger = new Logger(settings.getLogfile());
      MivalioUpdate updater = new MivalioUpdate();
      updater.update(settings);
      if (warnings.size() > 0) {
        String text = "The installation has finished.\n\n" + "The following warnings occured during installation:";
        for (int i = 0; i < warnings.size(); i++) {
          text = text + "\n * " + (String)warnings.get(i);
        }
        warning(text);
      } else {
        message("The installation was successful.");
      }
    } catch (Exception e) {
      showError(e);
    }
  }

  private static class GraphicalUI
    implements MivalioUpdate.UserInterface
  {
    public GraphicalUI()
    {
      try
      {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception e)
      {
      }
    }

    public void message(String text) {
      JOptionPane.showMessageDialog(null, text, "COMSOL Update", -1);
    }

    public void warning(String text)
    {
      JOptionPane.showMessageDialog(null, text, "COMSOL Update", 2);
    }

    public void showError(Exception exception)
    {
      String text = exception.getMessage();
      if (text == null) {
        text = "An internal error occured.";
        MivalioUpdate.showDetails = true;
      }
      if (MivalioUpdate.showDetails == true) {
        text = text + "\n\nStack trace:";
        StackTraceElement[] stackTrace = exception.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++)
          text = text + "\n    " + stackTrace[i];
      }
      JOptionPane.showMessageDialog(null, text, "COMSOL Update Error", 0);
    }

    public void showHelp()
    {
      String text = "Available options:\n\n    -log <filename>    Write log to <filename>\n    -root [root]            Use [root] as COMSOL Multiphysics installation root\n    -details                  Display full stack trace in error messages";
      if ((MivalioUpdate.isWindows()) || (MivalioUpdate.isMac())) {
        text = text + "\n    -nogui                    Suppress dialog boxes";
      }
      message(text);
    }
  }

  private static class CommandLineUI
    implements MivalioUpdate.UserInterface
  {
    public void message(String text)
    {
      System.out.println(text);
    }

    public void warning(String text) {
      System.out.println(text);
    }

    public void showError(Exception exception)
    {
      if (MivalioUpdate.showDetails)
        exception.printStackTrace();
      else
        System.err.println(exception.getMessage());
    }

    public void showHelp()
    {
      message("Available options:\n\n  -log <filename>  Write log to <filename> (use - for standard output)\n  -root <root>     Use <root> as COMSOL Multiphysics installation root\n  -details         Display full stack trace in error messages");
    }
  }

  private static abstract interface UserInterface
  {
    public abstract void message(String text);

    public abstract void warning(String text);

    public abstract void showError(Exception exception);

    public abstract void showHelp();
  }

  private static class FatalException extends Exception {
    public FatalException(Exception cause) {
      super(cause);
    }

    public FatalException(String message, Exception cause)
    {
      super(message, cause);
    }
  }

  private static class ComsolSettings
  {
    private HashMap map = new HashMap();

    public void add(String key, String value) {
      this.map.put(key, value);
    }

    public String get(String key) {
      return (String)this.map.get(key);
    }
  }

  private static class Settings
  {
    private String root;
    private String logfile;

    public Settings(String root, String logfile)
    {
      this.root = root;
      this.logfile = logfile;
    }

    public String getRoot() {
      return this.root;
    }

    public String getLogfile() {
      return this.logfile;
    }
  }

  private static class Logger {
    private PrintStream out;

    public Logger(String logfile) throws Exception {
      if (logfile == null) {
        this.out = null;
      } else {
        if (logfile.equals("-")) {
          this.out = System.out;
          return;
        }
        try
        {
          this.out = new PrintStream(new FileOutputStream(new File(logfile)));
        }
        catch (Exception e) {
          throw new Exception("Logging to file \"" + logfile + "\" failed.", e);
        }
      }
    }

    public void log(String text) {
      if (this.out == null) {
        return;
      }
      this.out.println(text);
    }
  }

  private static class FileEntry
  {
    private String permissions;
    private String filename;
    private File backupFile = null;

    private long lastModified = 0L;

    public FileEntry(String permissions, String filename) {
      this.permissions = permissions;
      this.filename = filename;
    }

    public void setBackup(File backupFile, long lastModified) {
      this.backupFile = backupFile;
      this.lastModified = lastModified;
    }

    public String getPermissions() {
      return this.permissions;
    }

    public String getFilename() {
      return this.filename;
    }

    public File getBackup() {
      return this.backupFile;
    }

    public long getLastModified() {
      return this.lastModified;
    }
  }
}
