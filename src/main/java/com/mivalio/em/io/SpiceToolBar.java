/*
 * Toolbar for the netlist dialog with nine buttons, all handled by one listener that branches on
 * the button's name. The open button reads a netlist file through circuitToString and replaces the
 * parent dialog's spicecommands text with it. The other buttons open AddDeviceDlg for the parent
 * dialog with a device code: resistor 0, capacitor 1, inductor 2, link 4, link file 5, voltage
 * source 6, current source 7, subcircuit 8. Any exception raised while handling a click is shown
 * as a message.
 */
package com.mivalio.em.io;

import com.mivalio.controls.FlButton;
import com.mivalio.controls.FlDialog;
import com.mivalio.controls.FlImageIcon;
import com.mivalio.controls.FlLocale;
import com.mivalio.controls.FlToolBar;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.util.FileSelection;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.FlUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SpiceToolBar extends FlToolBar
{
  public SpiceToolBar(FlDialog parentDialog)
  {
    super(0);

    // The size must match the nine buttons created below and the listener loop's bound.
    FlButton[] buttons = new FlButton[9];

    int i = 0;
    buttons[i] = new FlButton(new FlImageIcon("open"));
    buttons[i].setName("importcir");
    buttons[i].setToolTipText(FlLocale.getString("Load_Netlist_from_File"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("link"));
    buttons[i].setName("addlink");
    buttons[i].setToolTipText(FlLocale.getString("Create_Link_to_Current_Model"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("linkfile"));
    buttons[i].setName("addlinkfile");
    buttons[i].setToolTipText(FlLocale.getString("Create_Link_to_Model_File"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("resistor"));
    buttons[i].setName("addresistor");
    buttons[i].setToolTipText(FlLocale.getString("Create_Resistor"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("capacitor"));
    buttons[i].setName("addcapacitor");
    buttons[i].setToolTipText(FlLocale.getString("Create_Capacitor"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("inductor"));
    buttons[i].setName("addinductor");
    buttons[i].setToolTipText(FlLocale.getString("Create_Inductor"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("vsource"));
    buttons[i].setName("addvsource");
    buttons[i].setToolTipText(FlLocale.getString("Create_Voltage_Source"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("isource"));
    buttons[i].setName("addisource");
    buttons[i].setToolTipText(FlLocale.getString("Create_Current_Source"));

    buttons[i].setCheckable(false);
    i++;
    buttons[i] = new FlButton(new FlImageIcon("subckt"));
    buttons[i].setName("addsubckt");
    buttons[i].setToolTipText(FlLocale.getString("Create_Subcircuit_Instance"));

    buttons[i].setCheckable(false);

    // A single listener serves every button; the initializer keeps the parent dialog for use in
    // actionPerformed.
    ActionListener listener = new ActionListener() {
      private FlDialog dialog;

      {
        this.dialog = parentDialog;
      }

      public void actionPerformed(ActionEvent event) {
        FlButton source = (FlButton)event.getSource();
        try
        {
          if (source.getName().equals("importcir"))
          {
            new StringBuffer().append(this.dialog.getTextArea("spicecommands").getText()).append("\n");

            FileSelection selection = FlUtil.selectFile(this.dialog, "Import_Netlist_from_File", new int[] { 44, 100 }, 44, 1010, "Import", null, FlFileFilter.NETLIST);

            // Null means the user made no file choice, and the text area is left unchanged.
            if (selection != null)
            {
              StringBuffer buffer = new StringBuffer();
              buffer.append(SpiceToolBar.circuitToString(selection.getFile()));
              // The file's text replaces whatever the text area held before.
              this.dialog.getTextArea("spicecommands").setText(buffer.toString());
            }
          } else if (source.getName().equals("addlink")) {
            // The number passed to AddDeviceDlg selects the device type; each button name maps to
            // a fixed code.
            AddDeviceDlg.open(this.dialog, 4);
          } else if (source.getName().equals("addlinkfile")) {
            AddDeviceDlg.open(this.dialog, 5);
          } else if (source.getName().equals("addresistor")) {
            AddDeviceDlg.open(this.dialog, 0);
          } else if (source.getName().equals("addcapacitor")) {
            AddDeviceDlg.open(this.dialog, 1);
          } else if (source.getName().equals("addinductor")) {
            AddDeviceDlg.open(this.dialog, 2);
          } else if (source.getName().equals("addvsource")) {
            AddDeviceDlg.open(this.dialog, 6);
          } else if (source.getName().equals("addisource")) {
            AddDeviceDlg.open(this.dialog, 7);
          } else if (source.getName().equals("addsubckt"))
            AddDeviceDlg.open(this.dialog, 8);
        }
        catch (Exception e)
        {
          // Only the exception's message is shown, without a parent window.
          MessageDlg.show(e.getMessage());
        }
      }
    };
    // Bound must equal the array length above, or some buttons would get no listener.
    for (int j = 0; j < 9; j++) {
      buttons[j].addActionListener(listener);
    }

    addButtons(buttons);
  }

  /**
   * Reads a file line by line and ends each line with "\n", so CR-LF files come back with LF only;
   * an empty file gives "".
   */
  public static String circuitToString(File file)
    throws IOException
  {
    BufferedReader reader = new BufferedReader(new FileReader(file));
    StringBuffer buffer = new StringBuffer();

    String line;
    while ((line = reader.readLine()) != null) {
      buffer.append(line).append("\n");
    }

    reader.close();

    return buffer.toString();
  }
}
