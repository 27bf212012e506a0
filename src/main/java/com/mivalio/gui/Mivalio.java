package com.mivalio.gui;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFem;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.FlCommand;
import com.mivalio.commands.PostServerCmd;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.server.FL;
import com.mivalio.server.ServerProxy;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * The desktop program. It evaluates its commands in this process, or, started with the port of a
 * running server (StartMivalio), sends them there. It opens the main window on an empty model
 * and the model navigator.
 * <p>
 * Usage: <code>Mivalio [server port]</code>
 */
public class Mivalio {
    private static boolean menusInstalled;

    public static void main(String[] args) throws Exception {
        if (args.length > 0)
            System.setProperty(ServerProxy.PORT_PROPERTY, args[0]);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    start().setVisible(true);
                    Gui.getModelManager().getModelNavigator().show();
                } catch (FlException e) {
                    MessageDlg.show(e);
                }
            }
        });
    }

    /**
     * Creates the program's managers and its main window (not yet shown) on an empty 2D model,
     * on the event thread.
     */
    public static MainWindow start() throws FlException {
        if (!SwingUtilities.isEventDispatchThread()) {
            final Object[] res = new Object[1];
            try {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        res[0] = start();
                    } catch (FlException e) {
                        res[0] = e;
                    }
                });
            } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
                throw new FlException(e);
            }
            if (res[0] instanceof FlException)
                throw (FlException) res[0];
            return (MainWindow) res[0];
        }
        installMenus();
        MainWindow w = new MainWindow();
        Gui.init(new CommandManager(), new ModelManager(), w);
        Gui.getModelManager().addApplListener(new com.mivalio.cfd.ApplEquChangeHandler());
        initFem("geom1", 1, false); // 2D, SDim.sDimTypesShort[1]
        w.pack();
        return w;
    }

    /**
     * Creates a geometry with fem tag tag (also its model's name) and space dimension type
     * sdimType (an index into SDim.sDimTypesShort). With add, it is added to the model (the
     * current geometry stays current); otherwise it replaces the model, with its history.
     */
    public static void initFem(String tag, int sdimType, boolean add) throws FlException {
        ModelManager mm = Gui.getModelManager();
        if (!add) {
            Gui.getCommandManager().reset(); // dropping undo data runs commands on the old model
            Gui.getCommandManager().execute(new FlCommand() { // nothing of the old model stays on the server
                public CommandOutput evalOnServer() {
                    FL.setWorkSpace(new WorkSpace());
                    return null;
                }
            });
            Gui.getCommandManager().execute(new PostServerCmd(0)); // nor of its evaluations
            CoreUtil.setXFem(new XFem());
            mm.clear();
        } else if (mm.getModelByFemTag(tag) != null) {
            throw new FlException("Geometry_X_already_exists#" + tag);
        }
        SDim sdim = new SDim(sdimType);
        Fem fem = new Fem(tag, sdim);
        fem.setDrawValid(true);
        CoreUtil.getXFem().setFem(fem);
        bp m = new bp(tag, tag, sdim);
        mm.add(m);
        if (!add) {
            mm.getModelNavigator().refresh(false);
            mm.fireModelChanged();
        }
    }

    /** The items of the main window's own jobs. */
    private static synchronized void installMenus() {
        if (menusInstalled)
            return;
        menusInstalled = true;
        MenuManager.add("File", new FlAction("new", "New", new FlAction.Handler() {
            public void run() {
                Gui.getModelManager().getModelNavigator().show();
            }
        }));
        MenuManager.add("File", new FlAction("savemfile", "Save_Model_M-file", new FlAction.Handler() {
            public void run() throws FlException {
                saveMFile();
            }
        }));
        MenuManager.add("File", new FlAction("exit", "Exit", new FlAction.Handler() {
            public void run() {
                System.exit(0);
            }
        }));
        MenuManager.add("Edit", new FlAction("undo", "Undo", new FlAction.Handler() {
            public void run() throws FlException {
                Gui.getCommandManager().undo();
                Gui.getMainGui().getModeSelector().refreshModel();
            }
        }));
        MenuManager.add("Edit", new FlAction("redo", "Redo", new FlAction.Handler() {
            public void run() throws FlException {
                Gui.getCommandManager().redo();
                Gui.getMainGui().getModeSelector().refreshModel();
            }
        }));
        MenuManager.add("Physics", new FlAction("modelnavigator", "Model_Navigator", new FlAction.Handler() {
            public void run() {
                Gui.getModelManager().getModelNavigator().show();
            }
        }));
        String[][] settings = {{"subdomain", "Subdomain_Settings"}, {"boundary", "Boundary_Settings"},
                               {"edge", "Edge_Settings"}, {"point", "Point_Settings"}};
        for (final String[] s : settings)
            for (int d = 1; d <= 3; d++)
                // In 1D the boundaries are the points.
                if ((!s[0].equals("edge") || d == 3) && (!s[0].equals("point") || d > 1))
                    MenuManager.add("Physics", new FlAction(s[0] + "settings", s[1], new FlAction.Handler() {
                        public void run() throws FlException {
                            PhysicsSettings.open(s[0]);
                        }
                    }), d);
        MenuManager.add("Physics", new FlAction("properties", "Application_Mode_Properties", new FlAction.Handler() {
            public void run() throws FlException {
                PhysicsSettings.editProperties();
            }
        }));
        MenuManager.add("Physics", new FlAction("scalarvariables", "Scalar_Variables", new FlAction.Handler() {
            public void run() throws FlException {
                PhysicsSettings.editScalarVariables();
            }
        }));
    }

    /** Writes the model history as a script to a file the user chooses. */
    private static void saveMFile() throws FlException {
        JFileChooser fc = new JFileChooser();
        if (fc.showSaveDialog(Gui.getMainGui()) != JFileChooser.APPROVE_OPTION)
            return;
        File f = fc.getSelectedFile();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
            w.write(Gui.getCommandManager().toMatlab());
        } catch (IOException e) {
            throw new FlException("Cannot_write_file_X#" + f.getPath(), e);
        }
    }
}
