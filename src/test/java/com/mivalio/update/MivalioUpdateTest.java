/*
 * Builds an update payload and a matching installation in a temporary folder. The payload is a
 * listing of mode-and-path lines together with the files the listing names. The updater class then
 * runs in a child JVM with the payload on its class path and the -root and -nogui arguments, and
 * the test checks its exit code, its captured output and the files it leaves behind. One test
 * expects files to be replaced and added, made executable, recorded in the ISL file, and left with
 * no .bak backups. The other expects a folder without the required subfolders to be refused and
 * left unchanged.
 */
package com.mivalio.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the updater as its README command does: its own JVM, with the update's files (the listing
 * and the files it names) on the class path, on an installation folder.
 */
class MivalioUpdateTest {
    @TempDir
    Path tmp;

    /** An update that replaces lib/core.jar and adds bin/tool. */
    private Path payload() throws IOException {
        Path payload = Files.createDirectories(tmp.resolve("payload"));
        // Each listing line is a Unix permission mode followed by a path relative to the root;
        // mode 755 is what later makes bin/tool executable.
        write(payload.resolve(MivalioUpdate.CONTENTS_FILE), "644 lib/core.jar\n755 bin/tool\n");
        write(payload.resolve("lib/core.jar"), "new core");
        write(payload.resolve("bin/tool"), "#!/bin/sh\necho new tool\n");
        return payload;
    }

    /** An installation of the version the update is for, with lib/core.jar in its old state. */
    private Path installation() throws IOException {
        Path root = tmp.resolve("install");
        // These are the folders the updater checks for; the refusal test leaves them out to
        // provoke "Missing directory".
        for (String dir : MivalioUpdate.requiredSubDirs)
            Files.createDirectories(root.resolve(dir));
        Files.createDirectories(root.resolve("uninstall/isl"));
        // The version file holds the updater's version split into name, major and build.
        String v = MivalioUpdate.version;
        // b is the last dot and m the dot before it; for a version such as 3.5.120 this gives name
        // 3, major 5 and build 120, while any earlier dots stay in the name.
        int b = v.lastIndexOf('.');
        int m = v.lastIndexOf('.', b - 1);
        write(root.resolve("uninstall/fl.ver"), "ver.name=" + v.substring(0, m) + "\nver.major="
                + v.substring(m + 1, b) + "\nver.build=" + v.substring(b + 1) + "\n");
        // The old content lets the first test see that core.jar was replaced and the second that
        // it was left untouched.
        write(root.resolve("lib/core.jar"), "old core");
        return root;
    }

    @Test
    void appliesTheUpdateToAnInstallation() throws Exception {
        Path root = installation();
        Result r = run(payload(), root);

        assertEquals(0, r.exit, r.err);
        assertTrue(r.out.contains("The installation was successful."), r.out + r.err);
        assertEquals("new core", read(root.resolve("lib/core.jar")));
        assertEquals("#!/bin/sh\necho new tool\n", read(root.resolve("bin/tool")));
        assertTrue(Files.isExecutable(root.resolve("bin/tool")), "permissions of the listing applied");
        // The ISL file is expected to list the installed paths in the order of the listing.
        assertEquals(List.of("lib/core.jar", "bin/tool"),
                Files.readAllLines(root.resolve("uninstall/isl").resolve(MivalioUpdate.ISL_FILENAME)));
        assertEquals(List.of(), backups(root), "backups are removed");
    }

    @Test
    void refusesAFolderThatIsNotAnInstallation() throws Exception {
        Path root = tmp.resolve("notinstalled");
        write(root.resolve("lib/core.jar"), "old core");
        Result r = run(payload(), root);

        assertTrue(r.err.contains("root directory") && r.err.contains("Missing directory"), r.err);
        assertFalse(r.out.contains("The installation was successful."), r.out);
        assertEquals("old core", read(root.resolve("lib/core.jar")));
        assertFalse(Files.exists(root.resolve("bin/tool")));
        // The absence of an uninstall folder shows that nothing at all was written under the
        // refused root.
        assertFalse(Files.exists(root.resolve("uninstall")));
    }

    /**
     * Exit code and captured stdout and stderr text of one updater run.
     */
    private static class Result {
        int exit;
        String out;
        String err;
    }

    private Result run(Path payload, Path root) throws Exception {
        // The updater's own classes come first on the class path, and the payload folder is added
        // after them.
        String classes = new File(MivalioUpdate.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        Path out = tmp.resolve("out.txt");
        Path err = tmp.resolve("err.txt");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true",
                "-cp", classes + File.pathSeparator + payload,
                MivalioUpdate.class.getName(), "-root", root.toString(), "-nogui")
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // If the process does not finish within 60 seconds the test fails here; otherwise
        // exitValue would throw on a process that is still running.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "updater finished");
        Result r = new Result();
        r.exit = p.exitValue();
        r.out = read(out);
        r.err = read(err);
        return r;
    }

    /**
     * Walks the whole tree under the root, and any file name containing ".bak" counts as a backup.
     */
    private static List<Path> backups(Path root) throws IOException {
        List<Path> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(f -> f.getFileName().toString().contains(".bak")).forEach(found::add);
        }
        return found;
    }

    private static void write(Path file, String text) throws IOException {
        // Parent folders are created first so that nested paths such as lib/core.jar can be
        // written into folders that do not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
