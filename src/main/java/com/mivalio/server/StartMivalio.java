package com.mivalio.server;

import com.mivalio.commands.FlCommand;
import com.mivalio.util.FlLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server alone: listens on a loopback port and evaluates the commands that a client sends,
 * writing back each command's output (see {@link ServerProxy} for the exchange). It serves one
 * client at a time, each until it disconnects.
 * <p>
 * Usage: <code>StartMivalio [port]</code>; without a port, or with 0, it takes a free one. It
 * prints the port it listens on.
 */
public class StartMivalio {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Server listening on port " + server.getLocalPort());
            System.out.flush();
            while (true) {
                try (Socket client = server.accept()) {
                    serveClient(client);
                } catch (IOException e) {
                    FlLogger.printStackTrace(e);
                }
            }
        }
    }

    /** Evaluates the client's commands until it disconnects. */
    private static void serveClient(Socket client) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
        out.flush();
        ObjectInputStream in = new FlObjectInputStream(client.getInputStream());
        while (true) {
            Object o;
            try {
                o = in.readObject();
            } catch (EOFException e) {
                return;
            } catch (ClassNotFoundException e) {
                // The stream can't be followed past an object of an unknown class.
                FlLogger.printStackTrace(e);
                return;
            }
            ServerProxy.serve((FlCommand) o, in, out);
        }
    }

    /** The server's current directory. */
    public static String getCurrDir() {
        return System.getProperty("user.dir");
    }
}
