/*
 * Starts the server class in a separate JVM that loads the agent jar found beside the compiled
 * classes, and reads the port it listens on from its standard output. It then points the client's
 * port property at that port, so that ParserCommand evaluations in this JVM are answered by that
 * server. The test checks that both a result and a syntax error come back, and its finally block
 * restores the property and stops the process even when an assertion fails.
 */
package com.mivalio.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.commands.ParserCommand;
import com.mivalio.util.FlException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started as the README starts it (its own JVM with the native stand-in's agent, on a
 * free loopback port), and a client in this JVM that sends it commands through ServerProxy with
 * the port setting, as the desktop program does when given a port.
 */
class StartMivalioTest {
    @TempDir
    Path tmp;

    @Test
    void clientGetsTheServersResultsAndErrors() throws Exception {
        Process server = startServer();
        // System properties are shared by every test in this JVM, so the earlier value is kept
        // here and put back afterwards.
        String old = System.getProperty(ServerProxy.PORT_PROPERTY);
        try {
            System.setProperty(ServerProxy.PORT_PROPERTY, String.valueOf(readPort(server)));

            Object result = new ParserCommand(new String[] {"1+2"}).eval().get(0);
            assertArrayEquals(new double[] {3}, (double[]) result);

            FlException e = assertThrows(FlException.class, () -> new ParserCommand(new String[] {"1+"}).eval());
            // The server's error text reaches the client inside the FlException message, with the
            // failing expression appended to it.
            assertTrue(e.getMessage().contains("Syntax_error_in_expression_X#1+"), e.getMessage());
        } finally {
            if (old == null)
                System.clearProperty(ServerProxy.PORT_PROPERTY);
            else
                System.setProperty(ServerProxy.PORT_PROPERTY, old);
            server.destroy();
            // Waiting after destroy lets the process exit before JUnit deletes the temporary
            // folder that its stderr is redirected into.
            server.waitFor();
        }
    }

    /** java -javaagent:BUILD/…-agent.jar -cp BUILD/classes:$(cat BUILD/classpath.txt) StartMivalio 0 */
    private Process startServer() throws Exception {
        // The code source of StartMivalio is the folder of compiled classes; its parent is taken
        // as the build folder that holds the agent jar and classpath.txt.
        File classes = new File(StartMivalio.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path build = classes.toPath().getParent();
        Path agent;
        try (Stream<Path> files = Files.list(build)) {
            // The first file whose name ends in -agent.jar is used; if there is none, the value is
            // null and the assertion below reports the folder that was searched.
            agent = files.filter(f -> f.getFileName().toString().endsWith("-agent.jar")).findFirst().orElse(null);
        }
        assertNotNull(agent, "the native stand-in's agent in " + build);
        String cp = classes + File.pathSeparator + Files.readString(build.resolve("classpath.txt")).trim();
        // The final argument 0 lets the server pick a free port, which is why readPort has to read
        // it back. Stderr goes to a file so that a failed start can be reported.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-javaagent:" + agent, "-cp", cp,
                StartMivalio.class.getName(), "0")
                .redirectError(tmp.resolve("err.txt").toFile()).start();
    }

    /** The port the server prints when it listens. */
    private int readPort(Process server) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Pattern p = Pattern.compile("port (\\d+)");
        // Blocks until the first line that contains "port N". If the stream ends first, the server
        // has exited, and its stderr file is shown.
        for (String line; (line = out.readLine()) != null;) {
            Matcher m = p.matcher(line);
            if (m.find())
                return Integer.parseInt(m.group(1));
        }
        throw new AssertionError("the server did not start: " + Files.readString(tmp.resolve("err.txt")));
    }
}
