package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.FlCommand;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.controls.FlMenu;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.server.StartMivalio;
import com.mivalio.util.CoreUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Drives the desktop program in the test's JVM as a user does: started once by Mivalio's main,
 * worked through its menus and dialogs on the event thread. Errors that the program would show
 * to the user are kept (MessageDlg's ignore-next) and fail the step that caused them.
 */
public final class Desktop {

    /** Starts a server (StartMivalio) on a free loopback port in this process; its port. */
    public static String startServer() throws Exception {
        String port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = Integer.toString(s.getLocalPort());
        }
        final String[] args = {port};
        Thread server = new Thread(() -> {
            try {
                StartMivalio.main(args);
            } catch (Exception e) {
                // the test fails on its first command
            }
        });
        server.setDaemon(true);
        server.start();
        Thread.sleep(300);
        return port;
    }
    private static boolean started;
    /** The windows that showed right after the start, in the order they opened. */
    private static final List<Window> startWindows = new ArrayList<Window>();
    /** The space dimension of the model the program started on. */
    private static int startNSDims;

    public interface Step {
        void run() throws Exception;
    }

    private Desktop() {
    }

    /** Starts the program (main window and model navigator) unless it runs already. */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        MessageDlg.setIgnoreNext(true);
        MessageDlg.clearLastError();
        Mivalio.main(new String[0]);
        started = true;
        for (Window w : Window.getWindows())
            if (w.isShowing())
                startWindows.add(w);
        startNSDims = Gui.getMainGui().n();
        assertNull(MessageDlg.lastError(), "the program reported an error at its start");
    }

    public static List<Window> getStartWindows() {
        return startWindows;
    }

    public static int getStartNSDims() {
        return startNSDims;
    }

    /** Runs a step on the event thread, then fails with the error the program reported, if any. */
    public static void onEdt(final Step step) throws Exception {
        final Exception[] err = new Exception[1];
        MessageDlg.clearLastError();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    err[0] = e;
                }
            }
        });
        // What the step left for later (ModeSelector.refreshModes/refreshModel, ViewPanel.refresh) runs before we look.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        if (err[0] != null)
            throw err[0];
        assertNull(MessageDlg.lastError(), "the program reported an error");
    }

    /** Runs the command through the command manager on the event thread, as a menu item does. */
    public static CommandOutput run(final FlCommand cmd) throws Exception {
        final CommandOutput[] out = new CommandOutput[1];
        onEdt(new Step() {
            public void run() throws Exception {
                out[0] = Gui.getCommandManager().execute(cmd);
            }
        });
        return out[0];
    }

    /** The value of expr at a point (a coordinate per space dimension) of the first geometry's solution. */
    public static double at(String expr, double... x) throws Exception {
        double[][] p = new double[x.length][];
        for (int k = 0; k < x.length; k++)
            p[k] = new double[] {x[k]};
        FlProperties pr = new FlProperties();
        pr.addProp("geomnum", "1");
        return ((double[][]) run(new PostInterpCmd(new String[] {expr}, p, pr)).get(0))[0][0];
    }

    /**
     * Draws n unit squares in a row along x (as an assembly, Draw > Use Assembly, or not) and
     * meshes them; the boundaries at x = 0 and x = n take the last two groups of the first mode's
     * boundary settings. Returns that mode.
     */
    public static ApplMode squares(int n, boolean assembly) throws Exception {
        answer("Draw", "assembly", "Assembly", assembly ? "on" : "off");
        for (int k = 0; k < n; k++)
            run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, k, 0), "Rectangle", "R" + (k + 1)));
        click("Mesh", "meshinit");
        ApplMode m = CoreUtil.getCurrFem().getAppl()[0];
        ApplEqu bnd = m.getEqu(1);
        int[] ind = bnd.getInd().clone();
        ind[0] = bnd.length();
        ind[ind.length - 1] = bnd.length() + 1;
        bnd.setInd(ind);
        return m;
    }

    /** The item of the menu with the action id, for the current model's space dimension. */
    public static JMenuItem menuItem(String menu, String id) {
        FlMenu m = MenuManager.getMenu(menu, Gui.getMainGui().n());
        for (int k = 0; k < m.getItemCount(); k++) {
            JMenuItem item = m.getItem(k);
            if (item != null && item.getAction() instanceof FlAction && ((FlAction) item.getAction()).getId().equals(id))
                return item;
        }
        return fail("no item " + id + " in menu " + menu);
    }

    /** Chooses the menu item as a user does. */
    public static void click(final String menu, final String id) throws Exception {
        onEdt(new Step() {
            public void run() {
                menuItem(menu, id).doClick(0);
            }
        });
    }

    /**
     * Chooses the menu item and answers the dialog of its arguments: the values of the argument
     * keys given (key, value, ...), the others as offered; then OK.
     */
    public static void answer(final String menu, final String id, final String... keyValues) throws Exception {
        final JMenuItem item = menuItem(menu, id);
        MessageDlg.clearLastError();
        SwingUtilities.invokeLater(() -> item.doClick(0));
        answerDialog(keyValues);
    }

    /** Answers the showing dialog of arguments as answer does (a job's next question). */
    public static void answerDialog(final String... keyValues) throws Exception {
        JOptionPane pane = null;
        for (int k = 0; k < 500 && pane == null; k++) {
            Thread.sleep(10);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    pane = pane != null ? pane : findOrNull(w, JOptionPane.class, null);
        }
        assertNotNull(pane, "a dialog of arguments");
        final JOptionPane p = pane;
        onEdt(() -> {
            for (int k = 0; k + 1 < keyValues.length; k += 2)
                find(p, JTextField.class, keyValues[k]).setText(keyValues[k + 1]);
            p.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        });
        // A run that the answer starts shows its progress after a quarter second, whose window
        // runs the steps above: the run is waited for, and what follows it.
        for (int k = 0; k < 12000 && progressShowing(); k++)
            Thread.sleep(10);
        onEdt(() -> { });
    }

    private static boolean progressShowing() {
        for (Window w : Window.getWindows())
            if ("progress".equals(w.getName()) && w.isShowing())
                return true;
        return false;
    }

    /** The showing window of class c (the last one opened). */
    public static <T extends Window> T showing(Class<T> c) {
        T found = null;
        for (Window w : Window.getWindows())
            if (c.isInstance(w) && w.isShowing())
                found = c.cast(w);
        assertNotNull(found, "a showing " + c.getSimpleName());
        return found;
    }

    /** The showing window called name. */
    public static Window showing(String name) {
        for (Window w : Window.getWindows())
            if (name.equals(w.getName()) && w.isShowing())
                return w;
        return fail("no showing window " + name);
    }

    /** The component of class c inside root, with the name when it is not null. */
    public static <T extends Component> T find(Container root, Class<T> c, String name) {
        T found = findOrNull(root, c, name);
        assertNotNull(found, c.getSimpleName() + " " + name);
        return found;
    }

    private static <T extends Component> T findOrNull(Container root, Class<T> c, String name) {
        for (Component k : root.getComponents()) {
            if (c.isInstance(k) && (name == null || name.equals(k.getName())))
                return c.cast(k);
            if (k instanceof Container) {
                T found = findOrNull((Container) k, c, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Makes a new 2D model with the navigator's first entry that creates a mode of class mode:
     * File > New, the entry selected in the tree, OK.
     */
    public static void newModel(Class<? extends ApplMode> mode) throws Exception {
        newModel(mode, "2D");
    }

    /** As newModel(mode), with the space dimension sdim ("1D", "2D", "3D", ...) chosen first. */
    public static void newModel(final Class<? extends ApplMode> mode, String sdim) throws Exception {
        newModel(sdim, en -> en.modeClass == mode && en.node instanceof NewApplNode, mode.getName(), null);
    }

    /** File > New with the navigator entry of that tag, in the space dimension sdim. */
    public static void newModel(final String tag, String sdim) throws Exception {
        newModel(tag, sdim, null);
    }

    /** As newModel(tag, sdim), with the dependent variables dims (blank-separated) typed, if not null. */
    public static void newModel(final String tag, String sdim, String dims) throws Exception {
        newModel(sdim, en -> en.node != null && en.node.getTag().equals(tag), tag, dims);
    }

    private static void newModel(final String sdim, final Predicate<ModelNavigator.Entry> entry, final String what,
                                 final String dims) throws Exception {
        click("File", "new");
        onEdt(new Step() {
            public void run() {
                Window nav = showing("modelnavigator");
                find(nav, JComboBox.class, null).setSelectedItem(sdim);
                JTree tree = find(nav, JTree.class, null);
                tree.setSelectionPath(entryPath(tree, entry, what));
                if (dims != null)
                    find(nav, JTextField.class, "dim").setText(dims);
                find(nav, JButton.class, "OK").doClick(0);
            }
        });
    }

    private static TreePath entryPath(JTree tree, Predicate<ModelNavigator.Entry> entry, String what) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() instanceof ModelNavigator.Entry && entry.test((ModelNavigator.Entry) n.getUserObject()))
                return new TreePath(n.getPath());
        }
        return fail("no navigator entry for " + what);
    }
}
