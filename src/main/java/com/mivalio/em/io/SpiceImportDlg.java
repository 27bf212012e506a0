/*
 * Dialog where the user edits a SPICE netlist, with a toolbar above the text area and a force-AC
 * checkbox. Applying runs a fresh SpiceImport against the GUI model in the order restore, import,
 * append. On success it stores the text and checkbox state in the global registry, and update
 * reloads both from there.
 */
package com.mivalio.em.io;

import com.mivalio.controls.FlCheckBox;
import com.mivalio.controls.FlDialog;
import com.mivalio.controls.FlGridBagPanel;
import com.mivalio.controls.FlLabel;
import com.mivalio.controls.FlScrollPane;
import com.mivalio.controls.FlTextArea;
import com.mivalio.gui.DialogManager;
import com.mivalio.gui.Gui;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class SpiceImportDlg extends FlDialog
{
  public SpiceImportDlg(JFrame frame)
  {
    super(frame, "spiceimportdlg", "SPICE_Circuit_Editor");
    buildControls();
    storeControls();

    showDialog();
  }

  private void buildControls()
  {
    FlGridBagPanel mainPanel = getMainPanel();

    FlTextArea area = new FlTextArea("spicecommands", 17, 50);

    FlScrollPane pane = new FlScrollPane(area);
    // Fixes the current preferred size as the minimum so the layout cannot shrink the text area.
    pane.setPreferredSize(pane.getPreferredSize());
    pane.setMinimumSize(pane.getPreferredSize());

   
    int i = 0;
   
    mainPanel.add(new FlLabel("SPICE_netlist:"), i, 0);
   mainPanel.setAlignment(13);
   // The toolbar shares the label's row in the second column; the text area below spans two
   // columns.
   mainPanel.add(new SpiceToolBar(this), i++, 1);
   mainPanel.add(pane, i++, 0, 1, 2, 1);
   mainPanel.setAlignment(17);
   
    mainPanel.setFill(2); 
   mainPanel.add(new FlCheckBox("forceac", "Force_AC_analysis"), i++, 0);

   
    mainPanel.setAlignment(13);
    mainPanel.setFill(0); 
   mainPanel.add(createOkCancel(0), i++, 1);
  }

  public void update()
  {
    getTextArea("spicecommands").setText(Gui.getGlobalRegistry().getString("spice.netlist"));

    getCheckBox("forceac").setSelected(Gui.getGlobalRegistry().getBoolean("spice.forceac"));
  }

  public static void open() {
    // Shows the existing dialog when one is registered, otherwise creates and registers a new one.
    if (!DialogManager.show("spiceimportdlg"))
      DialogManager.set(new SpiceImportDlg(Gui.getMainGui()));
  }

  public boolean applyAction(ActionEvent event)
  {
    // A new instance is bound to the GUI's current model with default properties apart from AC.
    SpiceImport spiceImport = new SpiceImport();
    String text = ((FlTextArea)getComponent("spicecommands")).getText();
    spiceImport.setAC(getCheckBox("forceac").isSelected());
    try
    {
      // restore must come first so entries from an earlier import are removed; the import must
      // come before appendFields, which uses the repository it stores.
      spiceImport.restore();
      spiceImport.importNetlist(text, new Repository());
      spiceImport.appendFields();
    }
    catch (FlException e) {
      // Cancellations fail silently, other errors are shown; in both cases the registry keeps its
      // previous netlist.
      if (!e.isCancelException())
        MessageDlg.show(this, e);
      return false;
    }

    Gui.getGlobalRegistry().putString("spice.netlist", text);
    Gui.getGlobalRegistry().putBoolean("spice.forceac", getCheckBox("forceac").isSelected());

    return true;
  }

  public boolean showHelpButton()
  {
    return true;
  }

  public String getDocRoot()
  {
    return "acdc";
  }
}
