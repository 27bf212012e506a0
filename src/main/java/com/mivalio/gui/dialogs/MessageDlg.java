package com.mivalio.gui.dialogs;

import com.mivalio.controls.FlLocale;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MainWindow;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Error messages to the user. A message is a message key (localized by FlLocale) or an
 * FlException. It goes to the main window's message log and a dialog that does not block. While
 * ignore-next is set, messages are not shown; the last one is kept for lastError.
 */
public class MessageDlg {
    private static boolean ignoreNext;
    private static String lastError;

    public static void show(String msgKey) {
        show(null, msgKey);
    }

    public static void show(FlException e) {
        show(null, e);
    }

    public static void show(Component parent, FlException e) {
        show(parent, e.getMessage());
    }

    /** Shows the message later, on the event thread. */
    public static void showLater(final String msgKey) {
        if (ignore(msgKey))
            return;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                display(null, msgKey);
            }
        });
    }

    public static void showLater(FlException e) {
        showLater(e.getMessage());
    }

    /** As the main window's error handler: shows the message later. */
    public void showError(String msgKey) {
        showLater(msgKey);
    }

    public static void setIgnoreNext(boolean ignore) {
        ignoreNext = ignore;
    }

    public static boolean getIgnoreNext() {
        return ignoreNext;
    }

    /** The last message not shown because of ignore-next, or null. */
    public static String lastError() {
        return lastError;
    }

    public static void clearLastError() {
        lastError = null;
    }

    private static void show(Component parent, String msgKey) {
        if (!ignore(msgKey))
            display(parent, msgKey);
    }

    private static boolean ignore(String msgKey) {
        if (ignoreNext)
            lastError = msgKey;
        return ignoreNext;
    }

    /** Each line of the message is a message key. */
    private static void display(Component parent, String msg) {
        StringBuffer text = new StringBuffer();
        String[] lines = (msg == null ? "" : msg).split("\n");
        for (int k = 0; k < lines.length; k++)
            text.append(k > 0 ? "\n" : "").append(FlLocale.getErrorString(lines[k]));
        MainWindow w = Gui.getMainGui();
        if (w != null)
            w.getMessageLog().addMessage("#" + text);
        if (GraphicsEnvironment.isHeadless() || w == null) {
            FlLogger.println(text.toString());
            return;
        }
        JDialog dlg = new JOptionPane(text.toString(), JOptionPane.ERROR_MESSAGE)
            .createDialog(parent != null ? parent : w, FlLocale.getString("Error"));
        dlg.setModal(false);
        dlg.setVisible(true);
    }
}
