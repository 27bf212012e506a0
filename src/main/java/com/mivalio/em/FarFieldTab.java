/*
 * Builds the far-field settings tab of an equation dialog. A FarFieldEquTable of far-field
 * elements sits on top. When the application mode uses a far type, two radio buttons for the
 * integral type follow. Then come one symmetry check box and one symmetry-type list per handled
 * space dimension, and a description row. Every control writes its value to every selected row: it
 * finds the trimmed name in column 0 of the dialog's "table", then finds the slot with the same
 * first entry in the local "farfield" coefficient. Check boxes and radios are enabled only while
 * the selected row has a non-empty, unlocked name, and controls lock when the selected rows hold
 * different values.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.controls.FlTable;

/**
 * The tab keeps no fields of its own; all state lives in the dialog, the shared element table and
 * the coefficients, and all layout happens in the constructor.
 */
public class FarFieldTab extends EquTab {

  /**
   * Lays out rows from top to bottom using a running row counter; i is passed only to the
   * FarFieldEquTable.
   */
  public FarFieldTab(EquDlg edlg, int i, ApplMode appl) {
    super(edlg, "farfield", "Far_Field", "Far_field_settings");
    int sdimMax = appl.getSDimMax();
    // dims supplies the label text of each check box, while defdims, taken from the default space
    // dimension, supplies the suffix of each coefficient name.
    String[] dims = appl.getSDim().sDimCompute();
    FarFieldEquTable table = new FarFieldEquTable(edlg, i, appl, this);

    // The builder supplies the symmetry option labels, whether integral-type radios are shown, and
    // the description text.
    FarFieldElemBuilder farField = appl.farField();

    int row = 0;
    // Row 0 holds the element table alone; every other control is added below it.
    addRow(row++, table, null, (EquControl) null, null);

    // These are the stored values of the symmetry-type list: "1" for the builder's first option
    // and "-1" for its second. The list's remapCoeff starts from "1".
    String[] symVal = new String[]{"1" , "-1"};
    String[] symStr = new String[]{farField.getSymmetryOptions()[0], farField.getSymmetryOptions()[1]};

    String[] defdims = appl.getSDim().defaultSDim().sDimCompute();

    // This is 1 for an axisymmetric geometry, so the first dimension gets no symmetry controls;
    // otherwise it is 0.
    int nonaxisym = appl.getSDim().isAxisymmetric() ? 1 : 0;

    // Both arrays are indexed from 0. Example: sdimMax 3 with no axisymmetry gives 3 controls
    // each, for j = 0, 1, 2; with axisymmetry and sdimMax 2, each holds one control built for j =
    // 1.
    EquControl[] econs = new EquControl[sdimMax - nonaxisym];
    EquControl[] econsLst = new EquControl[sdimMax - nonaxisym];

    for (int j = nonaxisym; j < sdimMax; j++) {
      // Check box for the plane where this coordinate is zero. Its control name ends in j + 1,
      // which ties it to the list named "symlist" + (j + 1) below.
      econs[j - nonaxisym] = new EquCheck(edlg, "x_check" + (j + 1), "symmetry" + defdims[j], -1, "#" + dims[j] + "=0") {

        // Shared element table, consulted for a locked name cell when deciding whether to enable.
        private FarFieldEquTable equTable;

        {
          // Sets the inherited dialog reference and the table when the control is built, since
          // isEnabled and the lookups read both.
          dlg = edlg;
          equTable = table;
        }

        // Enabled only when a table row is selected, its trimmed column-0 name is non-empty, and
        // that cell is not locked in the element table.
        protected boolean isEnabled(boolean enable) {
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int sel = ftable.getSelectedRow();
          if (sel > -1) {
            String elementName = ((String)ftable.getValueAt(sel, 0)).trim();
            if (elementName.length() > 0 && !equTable.isLocked(sel, 0)) {
              return true;
            }
          }
          return false;
        }

        // Recomputes enabling from the current table selection; the value is left to
        // refreshControl.
        public void update() {
          setEnabled(isEnabled());
        }

        // Syncs the box with the value at the first selected index, then locks it if the selected
        // rows disagree.
        public void refreshControl() {
          // Check if enabled.
          setEnabled(isEnabled());

          // Value and lock are synced only when dim is zero or more; otherwise only enabling is
          // refreshed.
          if (this.dim > -1) {
            // Check if visible.
            if (!this.isVisible()) {
              this.setVisible(false);
            } else {
              this.setVisible(true);

              // Check if enabled.
              boolean enable = isEnabled();
              setEnabled(enable);

              // Set value.
              int[] ind = getSelInd();
              if (ind.length > 0) {
                // Get coefficient
                Coeff coeff = this.getCoeff();
                if (coeff != null) {
                  CoeffValue tmp = coeff.get(ind[0]);
                  // The stored value is used only when it has a non-empty entry at dim; otherwise
                  // the box is cleared rather than keeping the previous row's state.
                  if (tmp.length() > this.dim && tmp.length(this.dim) > 0) {
                    setValue(tmp);
                  } else {
                    button.setSelected(false);
                  }
                } else {
                  // With no coefficient, the value is read from the dialog's local equation at the
                  // first selected index.
                  setValue(this.dlg.getLocalEqu(), ind[0]);
                }
              }

              // Only an enabled control can be locked; a disabled one is always unlocked.
              if (enable) {
                setLocked(hasDifferentValues());
              } else {
                setLocked(false);
              }
            }
          }
        }

        // For each selected row and each coefficient entry j, findCoeffIndex locates that row's
        // slot. Element 0 of the slot is set to 1 when the box is checked and 0 when it is not.
        // Returns the entry at the first selected index after all the writes.
        public CoeffValue getValue(CoeffValue cv) {
          Coeff coeff = getCoeff();

          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int[] selections = ftable.getSelectedRows();
          int index;
          for (int i = 0; i < selections.length; i++) {
            // Loop over coefficients
            for (int j = 0; j < coeff.length(); j++) {
              CoeffValue cv1 = coeff.get(j);
              // -1 means entry j has no slot for this row's element, so that entry is left
              // unchanged.
              index = findCoeffIndex(j, selections[i]);
              if (index > -1) {
                // Found the correct coefficient to change
                if (button.isSelected()) {
                  cv1.setInt(index, 0, 1);
                } else {
                  cv1.setInt(index, 0, 0);
                }
              }
            }
          }

          return coeff.get(getSelInd()[0]);
        }

        // Rebuilds the value after the element columns change. A negative cols[j] takes row
        // rows[j] of source index sources[j] when both are set, or else the default's first entry.
        // A non-negative cols[j] copies that column from the value at ind[0]. Example: cols {1,
        // -1} with sources[1] = -1 gives {old entry 1, default entry}.
        public void remapCoeff(int[] ind, int[] sources, int[] rows, int[] cols) {
          Coeff coeff = getCoeff();
          if (coeff != null) {
            // Starts from "0", the same value getValue writes for an unchecked box.
            CoeffValue newval = new CoeffValue("0");
            CoeffValue changeval = coeff.get(ind[0]);
            for (int j = 0; j < cols.length; j++) {
              if (cols[j] < 0) {
                if (sources[j] > -1 && rows[j] > -1) {
                  newval.set(j, coeff.get(sources[j]).getPlain(rows[j], 0));
                } else {
                  newval.set(j, coeff.getDefault().getPlain(0, 0));
                }
              } else {
                newval.set(j, changeval.getPlain(cols[j], 0));
              }
            }

            // Each target index gets its own clone instead of sharing newval.
            for (int k = 0; k < ind.length; k++) {
              coeff.set(ind[k], (CoeffValue)newval.clone());
            }
          }
        }

        // True only when two or more rows are selected and the value at the first selected index
        // differs between two selected row positions. Pairs are compared from the same start row;
        // the search stops at the first difference or at a row past the value's length. Example:
        // selections {0, 2} over entries {"1", "0", "0"} compares 0 with 0, then 0 with 2, and
        // returns true.
        private boolean hasDifferentValues() {
          int[] ind = getSelInd();
          boolean hasDiff = false;

          Coeff coeff = getEnableShowCoeff();
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          // With no coefficient or no table there is nothing to compare, so the control is not
          // locked.
          if (coeff == null || ftable == null) {
            return false;
          }
          int[] selections = ftable.getSelectedRows();
          if (selections.length > 1) {
            CoeffValue cv = coeff.get(ind[0]);
            for (int i = 0; i < selections.length; i++) {
              if (selections[i] >= cv.length()) {
                break;
              }
              for (int j = i; j < selections.length; j++) {
                if (selections[j] >= cv.length()) {
                  break;
                }
                if (!cv.get(selections[i]).equals(cv.get(selections[j]))) {
                  hasDiff = true;
                  break;
                }
              }
              if (hasDiff) {
                break;
              }
            }
          }
          return hasDiff;
        }

        // Finds the slot in entry coeffIndex of the local "farfield" coefficient whose column-0
        // text equals the row's trimmed name. Returns -1 for a negative row, a missing
        // coefficient, an out-of-range coeffIndex, or no match. The scan never stops early, so the
        // last match wins: slots {"e1", "e2", "e1"} with name "e1" give 2.
        private int findCoeffIndex(int coeffIndex, int row) {
          Coeff coeff = this.dlg.getLocalEqu().get("farfield");
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int index = -1;
          if (row > -1 && coeff != null && coeff.length() > coeffIndex) {
            String elementType = ((String)ftable.getValueAt(row, 0)).trim();
            for (int i = 0; i < coeff.get(coeffIndex).length(); i++) {
              if (coeff.get(coeffIndex).getPlain(i, 0).equals(elementType)) {
                index = i;
              }
            }
          }

          return index;
        }
      };
      // Symmetry-type list for the same dimension, holding "1" or "-1". It is tied to its check
      // box through setEnableControls below.
      econsLst[j - nonaxisym] = new EquListbox(edlg, "symlist" + (j + 1), "symtype" + defdims[j], -1, symVal, symStr) {
        {
          dlg = edlg;
        }

        // Left empty, so no enabling is recomputed from the table selection here.
        public void update() {
        }

        // Follows the check box's flow, but does not recompute enabling before the dim test. When
        // the stored value has no usable entry at dim, it falls back to the first option, "1".
        public void refreshControl() {
          if (this.dim > -1) {
            // Check if visible.
            if (!this.isVisible()) {
              this.setVisible(false);
            } else {
              this.setVisible(true);

              // Check if enabled.
              boolean enable = isEnabled();
              setEnabled(enable);

              // Set value.
              int[] ind = getSelInd();
              if (ind.length > 0) {
                // Get coefficient
                Coeff coeff = this.getCoeff();
                if (coeff != null) {
                  CoeffValue tmp = coeff.get(ind[0]);
                  if (tmp.length() > this.dim && tmp.length(this.dim) > 0) {
                    setValue(tmp);
                  } else {
                    popup.setSelectedIndex(0);
                  }
                } else {
                  setValue(this.dlg.getLocalEqu(), ind[0]);
                }
              }

              if (enable) {
                setLocked(hasDifferentValues());
              } else {
                setLocked(false);
              }
            }
          }
        }

        // Writes the chosen "1" or "-1" at position sdim of every slot that matches a selected
        // row, then returns the entry at the first selected index.
        public CoeffValue getValue(CoeffValue cv) {
          Coeff coeff = getCoeff();


          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int[] selections = ftable.getSelectedRows();
          int index;
          for (int i = 0; i < selections.length; i++) {
            // Loop over coefficients
            for (int j = 0; j < coeff.length(); j++) {
              index = findCoeffIndex(j, selections[i]);
              if (index > -1) {
                coeff.get(j).set(index, this.sdim, this.popup.getSelectedValue());
              }
            }
          }

          return coeff.get(getSelInd()[0]);
        }

        // Remaps columns like the check box, except that new values start from "1", the first list
        // option.
        public void remapCoeff(int[] ind, int[] sources, int[] rows, int[] cols) {
          Coeff coeff = getCoeff();
          if (coeff != null) {
            CoeffValue newval = new CoeffValue("1");
            CoeffValue changeval = coeff.get(ind[0]);
            for (int j = 0; j < cols.length; j++) {
              if (cols[j] < 0) {
                if (sources[j] > -1 && rows[j] > -1) {
                  newval.set(j, coeff.get(sources[j]).getPlain(rows[j], 0));
                } else {
                  newval.set(j, coeff.getDefault().getPlain(0, 0));
                }
              } else {
                newval.set(j, changeval.getPlain(cols[j], 0));
              }
            }

            for (int k = 0; k < ind.length; k++) {
              coeff.set(ind[k], (CoeffValue)newval.clone());
            }
          }
        }

        // Two values match only when both have an entry at dim and their elements at (dim, sdim)
        // are equal; a shorter value never matches.
        public boolean equals(CoeffValue c1, CoeffValue c2) {
          // Verify correct length
          if (c2.length() > this.dim && c1.length() > this.dim) {
            return c1.get(this.dim, this.sdim).equals(c2.get(this.dim, this.sdim));
          } else {
            return false;
          }
        }

        // Uses the same pairwise check as the check box, and locks the list when the selected rows
        // disagree.
        private boolean hasDifferentValues() {
          int[] ind = getSelInd();
          boolean hasDiff = false;

          Coeff coeff = getEnableShowCoeff();
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          if (coeff == null || ftable == null) {
            return false;
          }
          int[] selections = ftable.getSelectedRows();
          if (selections.length > 1) {
            CoeffValue cv = coeff.get(ind[0]);
            for (int i = 0; i < selections.length; i++) {
              if (selections[i] >= cv.length()) {
                break;
              }
              for (int j = i; j < selections.length; j++) {
                if (selections[j] >= cv.length()) {
                  break;
                }
                if (!cv.get(selections[i]).equals(cv.get(selections[j]))) {
                  hasDiff = true;
                  break;
                }
              }
              if (hasDiff) {
                break;
              }
            }
          }
          return hasDiff;
        }

        // Uses the same element lookup as the check box: the last matching slot, or -1.
        private int findCoeffIndex(int coeffIndex, int row) {
          Coeff coeff = this.dlg.getLocalEqu().get("farfield");
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int index = -1;
          if (row > -1 && coeff != null && coeff.length() > coeffIndex) {
            String elementType = ((String)ftable.getValueAt(row, 0)).trim();
            for (int i = 0; i < coeff.get(coeffIndex).length(); i++) {
              if (coeff.get(coeffIndex).getPlain(i, 0).equals(elementType)) {
                index = i;
              }
            }
          }

          return index;
        }
      };
    }

    // The integral-type radios are built only when the builder reports a far type; otherwise the
    // symmetry header directly follows the table.
    if (farField.usesFarType()) {
      // Radio that stores "inf" in the "fartype" coefficient, which it shares with the "near"
      // radio below.
      EquRadio infFarRadio = new EquRadio(edlg, "far_radio", "fartype", -1, "inf", "Integral_approximation_for_r#\u221e") {

        private FarFieldEquTable equTable;

        {
          // Keeps the shared table for isEnabled.
          equTable = table;
        }

        // Same enabling rule as the check boxes: a selected row with a non-empty, unlocked name.
        protected boolean isEnabled(boolean enable) {
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int sel = ftable.getSelectedRow();
          if (sel > -1) {
            String elementName = ((String)ftable.getValueAt(sel, 0)).trim();
            if (elementName.length() > 0 && !equTable.isLocked(sel, 0)) {
              return true;
            }
          }
          return false;
        }

        public void update() {
          setEnabled(isEnabled());
        }

        public void refreshControl() {
          // Check if enabled.
          setEnabled(isEnabled());

          if (this.dim > -1) {
            // Check if visible.
            if (!this.isVisible()) {
              this.setVisible(false);
            } else {
              this.setVisible(true);

              // Check if enabled.
              boolean enable = isEnabled();
              setEnabled(enable);

              // Set value.
              int[] ind = getSelInd();
              if (ind.length > 0) {
                // Get coefficient
                Coeff coeff = this.getCoeff();
                if (coeff != null) {
                  CoeffValue tmp = coeff.get(ind[0]);
                  if (tmp.length() > this.dim && tmp.length(this.dim) > 0) {
                    setValue(tmp);
                  } else {
                    // With no usable stored entry this radio is selected, so "inf" is the fallback
                    // integral type.
                    button.setSelected("inf".equals(this.value));
                  }
                } else {
                  setValue(this.dlg.getLocalEqu(), ind[0]);
                }
              }

              if (enable) {
                setLocked(hasDifferentValues());
              } else {
                setLocked(false);
              }
            }
          }
        }

        // Writes only while this radio is selected. Of the pair, only the selected radio stores
        // its value in each matching slot, and the other leaves the slots alone.
        public CoeffValue getValue(CoeffValue cv) {
          Coeff coeff = getCoeff();

          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int[] selections = ftable.getSelectedRows();
          int index;
          for (int i = 0; i < selections.length; i++) {
            // Loop over coefficients
            for (int j = 0; j < coeff.length(); j++) {
              index = findCoeffIndex(j, selections[i]);
              if (index > -1) {
                // Found the correct coefficient to change
                if (button.isSelected()) {
                  coeff.get(j).set(index, this.value);
                }
              }
            }
          }

          return coeff.get(getSelInd()[0]);
        }

        // Remaps like the other controls, starting from "inf".
        public void remapCoeff(int[] ind, int[] sources, int[] rows, int[] cols) {
          Coeff coeff = getCoeff();
          if (coeff != null) {
            CoeffValue newval = new CoeffValue("inf");
            CoeffValue changeval = coeff.get(ind[0]);
            for (int j = 0; j < cols.length; j++) {
              if (cols[j] < 0) {
                if (sources[j] > -1 && rows[j] > -1) {
                  newval.set(j, coeff.get(sources[j]).getPlain(rows[j], 0));
                } else {
                  newval.set(j, coeff.getDefault().getPlain(0, 0));
                }
              } else {
                newval.set(j, changeval.getPlain(cols[j], 0));
              }
            }

            for (int k = 0; k < ind.length; k++) {
              coeff.set(ind[k], (CoeffValue)newval.clone());
            }
          }
        }

        // Compares the whole entry at dim, not one element of it as the list does.
        public boolean equals(CoeffValue c1, CoeffValue c2) {
          // Verify correct length
          if (c2.length() > this.dim && c1.length() > this.dim) {
            return c1.get(this.dim).equals(c2.get(this.dim));
          } else {
            return false;
          }
        }

        // Locks the radio when the selected rows disagree, by the same pairwise check.
        private boolean hasDifferentValues() {
          int[] ind = getSelInd();
          boolean hasDiff = false;

          Coeff coeff = getEnableShowCoeff();
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          if (coeff == null || ftable == null) {
            return false;
          }
          int[] selections = ftable.getSelectedRows();
          if (selections.length > 1) {
            CoeffValue cv = coeff.get(ind[0]);
            for (int i = 0; i < selections.length; i++) {
              if (selections[i] >= cv.length()) {
                break;
              }
              for (int j = i; j < selections.length; j++) {
                if (selections[j] >= cv.length()) {
                  break;
                }
                if (!cv.get(selections[i]).equals(cv.get(selections[j]))) {
                  hasDiff = true;
                  break;
                }
              }
              if (hasDiff) {
                break;
              }
            }
          }
          return hasDiff;
        }

        // Same lookup as above: last matching slot, or -1.
        private int findCoeffIndex(int coeffIndex, int row) {
          Coeff coeff = this.dlg.getLocalEqu().get("farfield");
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int index = -1;
          if (row > -1 && coeff != null && coeff.length() > coeffIndex) {
            String elementType = ((String)ftable.getValueAt(row, 0)).trim();
            for (int i = 0; i < coeff.get(coeffIndex).length(); i++) {
              if (coeff.get(coeffIndex).getPlain(i, 0).equals(elementType)) {
                index = i;
              }
            }
          }

          return index;
        }
      };
      // Radio that stores "near" in the same "fartype" coefficient.
      EquRadio nearFarRadio = new EquRadio(edlg, "near_radio", "fartype", -1, "near", "Full_integral") {
        private FarFieldEquTable equTable;

        {
          equTable = table;
        }

        protected boolean isEnabled(boolean enable) {
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int sel = ftable.getSelectedRow();
          if (sel > -1) {
            String elementName = ((String)ftable.getValueAt(sel, 0)).trim();
            if (elementName.length() > 0 && !equTable.isLocked(sel, 0)) {
              return true;
            }
          }
          return false;
        }

        public void update() {
          setEnabled(isEnabled());
        }

        public void refreshControl() {
          // Check if enabled.
          setEnabled(isEnabled());

          if (this.dim > -1) {
            // Check if visible.
            if (!this.isVisible()) {
              this.setVisible(false);
            } else {
              this.setVisible(true);

              // Check if enabled.
              boolean enable = isEnabled();
              setEnabled(enable);

              // Set value.
              int[] ind = getSelInd();
              if (ind.length > 0) {
                // Get coefficient
                Coeff coeff = this.getCoeff();
                if (coeff != null) {
                  CoeffValue tmp = coeff.get(ind[0]);
                  if (tmp.length() > this.dim && tmp.length(this.dim) > 0) {
                    setValue(tmp);
                  } else {
                    // Since this radio's value is "near", the fallback leaves it unselected, which
                    // matches the "inf" default of its partner.
                    button.setSelected("inf".equals(this.value));
                  }
                } else {
                  setValue(this.dlg.getLocalEqu(), ind[0]);
                }
              }

              if (enable) {
                setLocked(hasDifferentValues());
              } else {
                setLocked(false);
              }
            }
          }
        }

        // Stores "near" in each matching slot only while this radio is selected.
        public CoeffValue getValue(CoeffValue cv) {
          Coeff coeff = getCoeff();

          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int[] selections = ftable.getSelectedRows();
          int index;
          for (int i = 0; i < selections.length; i++) {
            // Loop over coefficients
            for (int j = 0; j < coeff.length(); j++) {
              index = findCoeffIndex(j, selections[i]);
              if (index > -1) {
                // Found the correct coefficient to change
                if (button.isSelected()) {
                  coeff.get(j).set(index, this.value);
                }
              }
            }
          }

          return coeff.get(getSelInd()[0]);
        }

        // Starts from "inf" like its partner, not from this radio's own value.
        public void remapCoeff(int[] ind, int[] sources, int[] rows, int[] cols) {
          Coeff coeff = getCoeff();
          if (coeff != null) {
            CoeffValue newval = new CoeffValue("inf");
            CoeffValue changeval = coeff.get(ind[0]);
            for (int j = 0; j < cols.length; j++) {
              if (cols[j] < 0) {
                if (sources[j] > -1 && rows[j] > -1) {
                  newval.set(j, coeff.get(sources[j]).getPlain(rows[j], 0));
                } else {
                  newval.set(j, coeff.getDefault().getPlain(0, 0));
                }
              } else {
                newval.set(j, changeval.getPlain(cols[j], 0));
              }
            }

            for (int k = 0; k < ind.length; k++) {
              coeff.set(ind[k], (CoeffValue)newval.clone());
            }
          }
        }

        // Compares the entry at dim, as the "inf" radio does.
        public boolean equals(CoeffValue c1, CoeffValue c2) {
          // Verify correct length
          if (c2.length() > this.dim && c1.length() > this.dim) {
            return c1.get(this.dim).equals(c2.get(this.dim));
          } else {
            return false;
          }
        }

        // Same lock check as the other controls.
        private boolean hasDifferentValues() {
          int[] ind = getSelInd();
          boolean hasDiff = false;

          Coeff coeff = getEnableShowCoeff();
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          if (coeff == null || ftable == null) {
            return false;
          }
          int[] selections = ftable.getSelectedRows();
          if (selections.length > 1) {
            CoeffValue cv = coeff.get(ind[0]);
            for (int i = 0; i < selections.length; i++) {
              if (selections[i] >= cv.length()) {
                break;
              }
              for (int j = i; j < selections.length; j++) {
                if (selections[j] >= cv.length()) {
                  break;
                }
                if (!cv.get(selections[i]).equals(cv.get(selections[j]))) {
                  hasDiff = true;
                  break;
                }
              }
              if (hasDiff) {
                break;
              }
            }
          }
          return hasDiff;
        }

        // Same lookup as the other controls.
        private int findCoeffIndex(int coeffIndex, int row) {
          Coeff coeff = this.dlg.getLocalEqu().get("farfield");
          FlTable ftable = ((EquDlg)this.dlg).getTable("table");
          int index = -1;
          if (row > -1 && coeff != null && coeff.length() > coeffIndex) {
            String elementType = ((String)ftable.getValueAt(row, 0)).trim();
            for (int i = 0; i < coeff.get(coeffIndex).length(); i++) {
              if (coeff.get(coeffIndex).getPlain(i, 0).equals(elementType)) {
                index = i;
              }
            }
          }

          return index;
        }
      };
      // Both radios share one row, directly after the table.
      addRow(row++, "Type_of_integral:", new EquControl[]{infFarRadio, nearFarRadio}, null);
    }
    // Header row holding all the check boxes. The counter is not advanced per pair afterwards,
    // because each pair is placed at an offset from it.
    addRow(row++, "Symmetry_planes:", econs, null);
    // Places the check box and list of dimension j at row + j - nonaxisym. Example: no far type
    // and no axisymmetry give the table at 0, the header at 1, and pairs at 2, 3, 4 for three
    // dimensions.
    for (int j = nonaxisym; j < dims.length; j++) {
      addRow(row + j - nonaxisym, econs[j - nonaxisym], econsLst[j - nonaxisym],
          (EquString) null, (EquControl[]) null, (EquString) null);
    }

    // Each symmetry check box enables its symmetry type list.
    for (int j = nonaxisym; j < dims.length; j++) {
      // Checking box j enables the list named "symlist" + (j + 1), the same suffix used when that
      // list was built.
      econs[j - nonaxisym].setEnableControls(new String[]{"symlist" + (j + 1)});
    }

    // The description goes on the first row after the last pair; in the example above that is 2 +
    // 3 - 0 = 5.
    addRow(row + dims.length - nonaxisym, farField.getDescription(), (EquControl) null, null);
    String nodes = "farfield";
    // Registers the "farfield" name with the dialog's enable controls under the keys 2 and 3.
    edlg.setEnableControls(new int[]{2, 3}, new String[]{nodes});
  }
}
