/*
 * Writes workspace meshes or geometries, picked by tag, to a file. When the server is remote,
 * evalOnServer writes to a temporary file with the client file's extension and returns its path.
 * evalOnClient then copies that file to the client and deletes it on the server. With a local
 * server, the client file is written directly.
 */
package com.mivalio.commands;

import com.mivalio.geom.GeomImportRunnable;
import com.mivalio.geom.JGeom;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.mesh.MeshImportRunnable;
import com.mivalio.server.ClusterData;
import com.mivalio.server.FL;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

import java.io.File;
import java.io.IOException;

public class GeomMeshExportCmd extends FlCommand {
    private int type;
    private String[] tags;
    private String[] labels;
    private boolean transferFile = false;
    private File clientFile;

    // Allowed types
    public static final int MESH = 1;
    public static final int GEOM = 2;
    /**
     * @param type one of MESH or GEOM
     * @param tags tags of the objects to export
     * @param clientFile file to save to
     */
    public GeomMeshExportCmd(int type, File clientFile,
                             String[] tags, String[] labels)
        throws FlException {
        this.type = type;
        this.clientFile = clientFile;
        this.tags = tags;
        this.labels = labels;
        // Whether the file must be transferred is decided once, here, from whether the server is
        // local.
        this.transferFile = !ServerProxy.isLocalServer();
    }

    public CommandOutput evalOnServer() throws FlException {
        File f;
        if (transferFile)
            try {
                String ext = FlStringUtil.getExtension(clientFile);
                f = FlUtil.createTempFile(ext);
            } catch (IOException e) {
                throw new FlException("Failed_to_create_temporary_file_on_server.",
                                      e);
            }
        else
            f = clientFile;

        switch (type) {
            case MESH: {
                File fileName = f;
                FlNativeSerializable[] objects = new FlNativeSerializable[tags.length];
                for (int i = 0; i < tags.length; i++) {
                    objects[i] = (FlNativeSerializable)FL.getWorkSpace()
                        .getMesh(tags[i]);
                    // Any tag without a mesh stops the export before anything is written.
                    if (objects[i] == null)
                        throw new FlException("Mesh_does_not_exist");
                }
                // run() is called directly, so the file is written in this thread before the
                // method goes on.
                new MeshImportRunnable(fileName.getAbsolutePath(), objects,
                                       tags, new Prop()).run();
                break;
            }
            case GEOM: {
                File fileName = f;
                FlNativeSerializable[] objects = new FlNativeSerializable[tags.length];
                for (int i = 0; i < tags.length; i++) {
                    JGeom j = FL.getWorkSpace().getJGeom(tags[i]);
                    // Every tag must map to a JGeom that holds a Geom; otherwise the export stops
                    // with an error.
                    if (j == null || j.getGeom() == null)
                        throw new FlException("Not_a_geometry_object");
                    objects[i] = (FlNativeSerializable)j.getGeom();
                }
                new GeomImportRunnable(fileName.getAbsolutePath(), objects,
                                       tags, labels, new Prop()).run();
                break;
            }
        }

        if (transferFile) {
            // On a cluster node numbered above zero, the temporary file is deleted and no path is
            // returned; only the other nodes report the path.
            if (FlNativeUtil.isCluster() &&
                ClusterData.getNodeNr() > 0) {
                f.delete();
                return null;
            }
        }

        return new CommandOutput(f.getAbsolutePath());
    }

    public CommandOutput evalOnClient() throws FlException {
        if (transferFile) {
            // Slot 0 holds the server-side temporary path; once it has been copied to clientFile,
            // it is deleted on the server.
            String fsPath = getCommandOutput().getString(0);
            FlUtil.transferToClient(fsPath, clientFile);
            FlUtil.deleteFileOnServer(fsPath, 0);
        }
        return null;
    }

    public String getLogMessage() {
        switch (type) {
            case MESH:
                return "Exported_mesh_to_file_X#" + clientFile.getName();
            case GEOM:
                return "Exported_geometry_to_file_X#" + clientFile.getName();
            default:
                return super.getLogMessage();
        }
    }

}
