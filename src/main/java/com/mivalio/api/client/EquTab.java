package com.mivalio.api.client;

import com.mivalio.controls.FlGridBagPanel;
import com.mivalio.controls.FlLocale;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * An equation tab laid out in rows of six columns: a check box or radio button, a label, a
 * quantity name, the value control(s), the unit and a description. Several rows may share a row
 * index; the show rules then decide which of them is seen. A row's label and description texts
 * show and enable with the row's value control.
 */
public class EquTab extends EquDlgTab {

  static final int COL_CHECK = 0;
  static final int COL_LABEL = 1;
  static final int COL_NAME = 2;
  static final int COL_VALUE = 3;
  static final int COL_UNIT = 4;
  static final int COL_DESCR = 5;
  private static final int[] FIVE_COLUMNS = {COL_CHECK, COL_LABEL, COL_NAME, COL_VALUE, COL_DESCR};

  private final JPanel panel = new JPanel(new BorderLayout());
  private final FlGridBagPanel middle = new FlGridBagPanel();
  private final Set<EquControl> controls = new LinkedHashSet<>();
  private final List<EquTab> frames = new ArrayList<>();
  private int lastRow = -1;
  private boolean finished;

  public EquTab(EquFrame dlg, String tag, String label, String descr) {
    super(dlg, tag, label, descr);
    if (descr != null && descr.length() > 0) {
      JLabel d = new JLabel(FlLocale.getString(descr));
      d.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
      panel.add(d, BorderLayout.NORTH);
    }
    panel.add(middle, BorderLayout.CENTER);
  }

  /** The control with a tag in the open equation dialog with a tag, or null. */
  public static EquControl getEquControl(String dlgTag, String controlTag) {
    EquFrame f = EquFrame.getFrame(dlgTag);
    return f == null ? null : f.getControl(controlTag);
  }

  @Override
  public JComponent getComponent() {
    return panel;
  }

  /** The grid that holds the rows. */
  public FlGridBagPanel getMiddlePanel() {
    return middle;
  }

  /** The controls of the tab and of its frames. */
  public EquControl[] getEquControls() {
    List<EquControl> all = new ArrayList<>(controls);
    for (EquTab f : frames) {
      all.addAll(Arrays.asList(f.getEquControls()));
    }
    return all.toArray(new EquControl[0]);
  }

  /** The base dimension powers of a quantity (see UnitSystem); zeros for an unknown one. */
  public int[] getBaseDim(String quantity) {
    int[] dims = UnitSystem.getBaseDims(quantity);
    return dims == null ? new int[8] : dims;
  }

  @Override
  public void update() {
    boolean enabled = isEnabled();
    for (EquControl c : controls) {
      c.update();
      if (!enabled) {
        c.setEnabled(false);
      }
    }
    for (EquTab f : frames) {
      boolean visible = f.isVisible();
      f.getComponent().setVisible(visible);
      if (visible) {
        f.update();
      }
    }
  }

  /** Completes the layout: the rows keep to the top of the tab. */
  @Override
  public void finish() {
    if (finished) {
      return;
    }
    finished = true;
    middle.add(Box.createGlue(), lastRow + 1, 0, 1, 6, 1);
  }

  public void add(Component c, int row, int col, int width) {
    middle.add(c, row, col, 1, width, c instanceof JScrollPane ? 1 : 0);
    lastRow = Math.max(lastRow, row);
  }

  /** Frames the rows with a titled border (a message key). */
  public void addBorder(String key) {
    middle.addBorder(key);
  }

  public void addSpacing(int row) {
    middle.add(Box.createVerticalStrut(8), row, 0);
    lastRow = Math.max(lastRow, row);
  }

  /** Places another tab's rows in a titled frame. */
  public void addFrame(int row, int col, EquTab frame, int width, int height) {
    frame.finish();
    JComponent c = frame.getComponent();
    c.setBorder(BorderFactory.createTitledBorder(FlLocale.getString(frame.getLabel())));
    middle.setFill(GridBagConstraints.HORIZONTAL);
    middle.add(c, row, col, height, width, 0);
    middle.setFill(GridBagConstraints.NONE);
    frames.add(frame);
    lastRow = Math.max(lastRow, row + height - 1);
  }

  /** Places one control over several rows and columns. */
  public void addRows(int row, int col, EquControl c, int width, int height) {
    controls.add(c);
    middle.add(c.getComponent(), row, col, height, width, 0);
    lastRow = Math.max(lastRow, row + height - 1);
  }

  /** Header texts (message keys): five for the columns without units, or one per column. */
  public void addHeaders(int row, String[] headers) {
    int[] cols = headers.length == 5 ? FIVE_COLUMNS : null;
    for (int i = 0; i < headers.length; i++) {
      if (headers[i] != null) {
        place(header(headers[i]), row, cols == null ? i : cols[i], 1);
      }
    }
    if (cols != null && dlg.hasUnits()) {
      place(header("Unit"), row, COL_UNIT, 1);
    }
  }

  /** Header texts in row 0. */
  public void addHeaders(String[] headers) {
    addHeaders(0, headers);
  }

  public void addHeaders(int row, EquString[] headers) {
    int[] cols = headers.length == 5 ? FIVE_COLUMNS : null;
    for (int i = 0; i < headers.length; i++) {
      if (headers[i] != null) {
        place(headers[i], row, cols == null ? i : cols[i], 1);
      }
    }
  }

  private EquString header(String key) {
    return new EquString(dlg, null, "#<html><b>" + FlLocale.getString(key) + "</b>");
  }

  public void addRow(int row, String label, EquControl value, String descr) {
    row(row, null, label, null, controls(value), null, descr);
  }

  public void addRow(int row, String label, EquControl[] values, String descr) {
    row(row, null, label, null, values, null, descr);
  }

  public void addRow(int row, EquControl check, String label, EquControl value, String descr) {
    row(row, check, label, null, controls(value), null, descr);
  }

  public void addRow(int row, EquControl check, String label, EquControl[] values,
                     String descr) {
    row(row, check, label, null, values, null, descr);
  }

  public void addRow(int row, EquControl check, EquControl label, EquString name,
                     EquControl value, EquString descr) {
    row(row, check, label, name, controls(value), null, descr);
  }

  public void addRow(int row, EquControl check, EquControl label, EquString name,
                     EquControl[] values, EquString descr) {
    row(row, check, label, name, values, null, descr);
  }

  public void addRow(int row, EquControl check, String label, EquControl value, EquUnit unit,
                     String descr) {
    row(row, check, label, null, controls(value), unit, descr);
  }

  public void addRow(int row, EquControl check, EquControl label, EquString name,
                     EquControl[] values, EquUnit unit, EquString descr) {
    row(row, check, label, name, values, unit, descr);
  }

  private static EquControl[] controls(EquControl c) {
    return c == null ? null : new EquControl[] {c};
  }

  /**
   * Lays out one row. label and descr are texts (message keys) or controls; texts follow the
   * row's main control (its first value control, else its check box).
   */
  private void row(int row, EquControl check, Object label, EquString name, EquControl[] values,
                   EquUnit unit, Object descr) {
    EquControl main = null;
    if (values != null) {
      for (EquControl v : values) {
        if (v != null) {
          main = v;
          break;
        }
      }
    }
    if (main == null) {
      main = check;
    }
    boolean onlyCheck = check != null && label == null && name == null && main == check
        && unit == null && descr == null;
    if (check != null) {
      place(check, row, COL_CHECK, onlyCheck ? 6 : 1);
    }
    if (label instanceof EquControl) {
      place((EquControl) label, row, COL_LABEL, 1);
    } else if (label != null) {
      EquString s = new EquString(dlg, null, (String) label);
      s.follow(main);
      place(s, row, COL_LABEL, main == null ? 5 : 1);
    }
    if (name != null) {
      place(name, row, COL_NAME, 1);
    }
    if (values != null) {
      List<EquControl> vs = new ArrayList<>();
      for (EquControl v : values) {
        if (v != null) {
          vs.add(v);
        }
      }
      if (vs.size() == 1) {
        place(vs.get(0), row, COL_VALUE, 1);
      } else if (vs.size() > 1) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        for (EquControl v : vs) {
          controls.add(v);
          p.add(v.getComponent());
        }
        middle.add(p, row, COL_VALUE);
      }
    }
    if (unit != null) {
      place(unit, row, COL_UNIT, 1);
    }
    if (descr instanceof EquControl) {
      place((EquControl) descr, row, COL_DESCR, 1);
    } else if (descr != null) {
      EquString s = new EquString(dlg, null, (String) descr);
      s.follow(main);
      place(s, row, COL_DESCR, 1);
    }
    lastRow = Math.max(lastRow, row);
  }

  private void place(EquControl c, int row, int col, int width) {
    controls.add(c);
    boolean table = c instanceof EquTable;
    if (table) {
      middle.setFill(GridBagConstraints.BOTH);
    }
    middle.add(c.getComponent(), row, col, 1, table ? 6 - col : width, table ? 1 : 0);
    if (table) {
      middle.setFill(GridBagConstraints.NONE);
    }
    lastRow = Math.max(lastRow, row);
  }
}
