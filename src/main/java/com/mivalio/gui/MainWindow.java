package com.mivalio.gui;

import com.mivalio.controls.FlLocale;
import com.mivalio.controls.FlMenu;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.view.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;

/**
 * The main window: the menus of the current model's space dimension, the mode bar, the view
 * area (the renderer's stand-in, listing what the view holds) and the message log.
 */
public class MainWindow extends JFrame {
    private final ModeSelector modeSelector = new ModeSelector();
    private final MessageLog messageLog = new MessageLog();
    private final MessageDlg errorHandler = new MessageDlg();
    private int nsdims;
    private boolean drawValid = true;

    MainWindow() {
        super("Mivalio");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        getContentPane().add(modeSelector, BorderLayout.NORTH);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, ViewPanel.get(), messageLog);
        split.setResizeWeight(0.8);
        getContentPane().add(split, BorderLayout.CENTER);
        setPreferredSize(new Dimension(900, 650));
    }

    /** The space dimension of the current model. */
    public int n() {
        return Gui.getModelManager().b().getSDim().getNSDims();
    }

    public int getNSDims() {
        return n();
    }

    /**
     * Sets the window up for a model with nsdims space dimensions whose Draw mode is valid (can
     * be entered) or not: its menu bar and the mode bar.
     */
    public void setUpForModel(int nsdims, boolean drawValid) {
        if (nsdims != this.nsdims) {
            this.nsdims = nsdims;
            setJMenuBar(MenuManager.getMenuBar(nsdims));
        }
        this.drawValid = drawValid;
        bp m = Gui.getModelManager().b(); // none while initFem replaces the model
        setTitle(m == null ? "Mivalio" : "Mivalio - " + m.c());
        modeSelector.refreshModes();
    }

    /** Whether the Draw mode can be entered. */
    boolean isDrawValid() {
        return drawValid;
    }

    public ModeSelector getModeSelector() {
        return modeSelector;
    }

    public MessageLog getMessageLog() {
        return messageLog;
    }

    public MessageDlg getErrorHandler() {
        return errorHandler;
    }

    public ViewPanel getViewPanel() {
        return ViewPanel.get();
    }

    public ViewPanel getDisplayPanel() {
        return ViewPanel.get();
    }

    /** The view shown: 0 draw and geometry modes, 1 mesh, 2 post. */
    public int getViewMode() {
        String mode = Gui.getModeManager().c().getName();
        return mode.equals("post") ? 2 : mode.equals("mesh") ? 1 : 0;
    }

    /** Names and enables the Edit menu's undo and redo after the commands they would handle. */
    void updateMenus() {
        CommandManager cm = Gui.getCommandManager();
        FlMenu edit = MenuManager.getMenu("Edit", nsdims); // the menu bar shown, if any
        for (int k = 0; edit != null && k < edit.getItemCount(); k++) {
            Action a = edit.getItem(k).getAction();
            String id = a instanceof FlAction ? ((FlAction) a).getId() : "";
            if (id.equals("undo") || id.equals("redo")) {
                String label = id.equals("undo") ? cm.getUndoLabel() : cm.getRedoLabel();
                boolean can = id.equals("undo") ? cm.canUndo() : cm.canRedo();
                a.setEnabled(can);
                a.putValue(Action.NAME, FlLocale.getString(id.equals("undo") ? "Undo" : "Redo")
                           + (can && label != null ? " " + label : ""));
            }
        }
    }
}
