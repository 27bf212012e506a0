/*
 * Starts the desktop and its server and points the client at that server's port. It sends a small
 * file to the server's temporary storage and checks that there is one returned path per cluster
 * node, and that the copy has the same bytes and suffix. It then checks that deleting the copy
 * removes it, and clears the port property at the end.
 */
package com.mivalio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.gui.Desktop;
import com.mivalio.server.ClusterData;
import com.mivalio.server.ServerProxy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's transfers of files to a server that runs on cluster nodes (here the one-node stand-in). */
class FlUtilTest {

    @Test
    void aFileForTheServerReachesEveryNodeAndIsDeletedThere(@TempDir Path dir) throws Exception {
        Desktop.start();
        String port = Desktop.startServer();
        byte[] data = "GRID 1\n".getBytes("UTF-8");
        File file = Files.write(dir.resolve("part.nas"), data).toFile();
        System.setProperty(ServerProxy.PORT_PROPERTY, port);
        try {
            try { // a connection that an earlier test left open to its own server is dropped here
                FlUtil.deleteFileOnServer(dir.resolve("none").toString(), 0);
            } catch (FlException e) {
            }
            String[] paths = FlUtil.transferToServerTmp(file, false, -1);
            assertEquals(ClusterData.getNrNodes(), paths.length, "one server path per node");
            assertTrue(paths[0].endsWith(".nas"), "a temporary file of the file's type: " + paths[0]);
            // Reading the server path directly works only because the one-node server runs on this
            // machine and shares its file system.
            assertArrayEquals(data, Files.readAllBytes(new File(paths[0]).toPath()));
            // The delete call takes an array with one array of per-node paths for each transferred
            // file.
            FlUtil.deleteFileOnServer(new String[][] {paths});
            assertFalse(new File(paths[0]).exists());
        } finally {
            System.clearProperty(ServerProxy.PORT_PROPERTY);
        }
    }
}
