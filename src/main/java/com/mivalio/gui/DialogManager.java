package com.mivalio.gui;

import com.mivalio.controls.FlDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's dialogs by tag: a dialog is made once, registered with set, and shown again
 * from then on.
 */
public class DialogManager {
    private static final Map<String, FlDialog> dialogs = new HashMap<String, FlDialog>();

    private DialogManager() {
    }

    /** The dialog with the tag, or null. */
    public static FlDialog get(String tag) {
        return dialogs.get(tag);
    }

    /** Shows the dialog with the tag, filled anew; false when there is none. */
    public static boolean show(String tag) {
        FlDialog dlg = dialogs.get(tag);
        if (dlg == null)
            return false;
        dlg.showDialog();
        return true;
    }

    /** Registers the dialog under its tag and shows it. */
    public static void set(FlDialog dlg) {
        dialogs.put(dlg.getTag(), dlg);
        show(dlg.getTag());
    }

    /** Fills the dialog with the tag anew when it is shown. */
    public static void updateIfVisible(String tag) {
        FlDialog dlg = dialogs.get(tag);
        if (dlg != null && dlg.isVisible())
            dlg.update();
    }
}
