/*
 * Shows messages in a read-only text area inside a scroll pane, one localized line per message
 * key.
 */
package com.mivalio.gui;

import com.mivalio.controls.FlLocale;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The message log of the main window: one line per message (a message key, localized).
 */
public class MessageLog extends JPanel {
    private final JTextArea text = new JTextArea(5, 60);

    MessageLog() {
        super(new BorderLayout());
        text.setEditable(false);
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public void addMessage(String msgKey) {
        final String line = FlLocale.getString(msgKey) + "\n";
        // Swing components are meant to be changed on the event thread, so a call from any other
        // thread queues the append there and returns before the line is shown.
        if (SwingUtilities.isEventDispatchThread())
            text.append(line);
        else
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    text.append(line);
                }
            });
    }

    /**
     * Lines still queued by addMessage are not yet part of this text.
     */
    public String getText() {
        return text.getText();
    }
}
