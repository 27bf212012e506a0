package com.mivalio.gui.actions;

import com.mivalio.commands.FlCommand;
import com.mivalio.controls.FlLocale;
import com.mivalio.gui.Gui;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.util.FlException;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A menu action with an id and a label from a message key. It either runs a handler, or asks
 * for the arguments of a command in a plain dialog, builds the command from them and runs it
 * through the command manager. Errors are shown to the user.
 */
public class FlAction extends AbstractAction {

    /** What an action does. */
    public interface Handler {
        void run() throws FlException;
    }

    /** Builds a command from the arguments the user typed, in the order of the argument keys. */
    public interface CommandBuilder {
        FlCommand build(String[] args) throws FlException;
    }

    /** The argument keys of an action, made when it is chosen (e.g. defaults of the current model). */
    public interface ArgumentKeys {
        String[] get() throws FlException;
    }

    private final String id;
    private final Handler handler;

    public FlAction(String id, String labelKey, Handler handler) {
        super(FlLocale.getString(labelKey));
        this.id = id;
        this.handler = handler;
    }

    /**
     * An action that asks for the arguments named by argKeys (message keys, each with an optional
     * default after '=', e.g. "Width=1"), builds the command and runs it. With no argument keys
     * it runs the command at once.
     */
    public FlAction(String id, String labelKey, final String[] argKeys, CommandBuilder builder) {
        this(id, labelKey, () -> argKeys, builder);
    }

    /** As above, with the argument keys made each time the action is chosen. */
    public FlAction(String id, final String labelKey, final ArgumentKeys argKeys, final CommandBuilder builder) {
        this(id, labelKey, new Handler() {
            public void run() throws FlException {
                String[] args = askArguments(labelKey, argKeys.get());
                if (args != null)
                    Gui.getCommandManager().execute(builder.build(args));
            }
        });
    }

    public String getId() {
        return id;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            handler.run();
        } catch (FlException ex) {
            MessageDlg.show(ex);
        } catch (RuntimeException ex) {
            MessageDlg.show(new FlException(ex));
        }
    }

    /**
     * The values typed for the argument keys, or null when the user cancels.
     */
    public static String[] askArguments(String titleKey, String[] argKeys) {
        String[] values = new String[argKeys.length];
        if (argKeys.length == 0)
            return values;
        JPanel panel = new JPanel(new GridLayout(argKeys.length, 2, 6, 4));
        JTextField[] fields = new JTextField[argKeys.length];
        for (int k = 0; k < argKeys.length; k++) {
            int eq = argKeys[k].indexOf('=');
            String key = eq < 0 ? argKeys[k] : argKeys[k].substring(0, eq);
            fields[k] = new JTextField(eq < 0 ? "" : argKeys[k].substring(eq + 1), 16);
            fields[k].setName(key);
            panel.add(new JLabel(FlLocale.getString(key) + ":"));
            panel.add(fields[k]);
        }
        int res = JOptionPane.showConfirmDialog(Gui.getMainGui(), panel, FlLocale.getString(titleKey),
                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (res != JOptionPane.OK_OPTION)
            return null;
        for (int k = 0; k < values.length; k++)
            values[k] = fields[k].getText().trim();
        return values;
    }
}
