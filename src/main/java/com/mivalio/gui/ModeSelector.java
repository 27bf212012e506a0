package com.mivalio.gui;

import com.mivalio.controls.FlLocale;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The mode bar of the main window: the current model and one button per mode of it, the current
 * mode pressed. A button enters its mode (the geometry and mesh modes need the model's geometry).
 */
public class ModeSelector extends JPanel {
    private final JLabel model = new JLabel();
    private boolean active = true;

    ModeSelector() {
        super(new FlowLayout(FlowLayout.LEFT));
    }

    public void setActive(boolean active) {
        this.active = active;
        refreshModes();
    }

    /** Shows the current model's modes anew, and the menus' state (on the event thread). */
    public void refreshModes() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshModes();
                }
            });
            return;
        }
        bp m = Gui.getModelManager().b();
        if (m == null) // initFem is replacing the model; it shows the new one
            return;
        removeAll();
        model.setText(m.c() + " (" + m.getSDim().getSDimType()
                      + (m.getXmeshPos() >= 0 ? ", " + FlLocale.getString("extended_mesh_X#" + m.getXmeshPos()) : "") + ")");
        add(model);
        ButtonGroup group = new ButtonGroup();
        final ModeManager modes = m.a();
        for (final String name : modes.getModeNames()) {
            JToggleButton b = new JToggleButton(FlLocale.getString(Character.toUpperCase(name.charAt(0)) + name.substring(1)));
            b.setName(name);
            b.setToolTipText(modes.getMode(name).toString());
            b.setSelected(modes.c() == modes.getMode(name));
            b.setEnabled(active && (!name.equals("draw") || Gui.getMainGui().isDrawValid()));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        modes.enter(name);
                    } catch (FlException ex) {
                        MessageDlg.show(ex);
                    }
                    refreshModes();
                }
            });
            group.add(b);
            add(b);
        }
        Gui.getMainGui().updateMenus();
        revalidate();
        repaint();
    }

    /**
     * Shows the current model anew: its space dimension's menus, its modes and its view (on the
     * event thread).
     */
    public void refreshModel() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshModel();
                }
            });
            return;
        }
        MainWindow w = Gui.getMainGui();
        bp m = Gui.getModelManager().b();
        if (m == null) // initFem is replacing the model; it shows the new one
            return;
        w.setUpForModel(m.getSDim().getNSDims(), CoreUtil.getFem(m.getFemTag()).isDrawValid());
        w.getViewPanel().refresh();
    }
}
