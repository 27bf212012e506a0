/*
 * Shows the stoichiometry held by an EquilibriumProp as a table. It keeps one data array per
 * header entry: the species names first, then the slave-selection flags, then one array of
 * coefficients per reaction.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.controls.FlScrollPane;
import com.mivalio.controls.FlTable;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class Stoich_EquTab extends EquTab {
  protected EquilibriumProp prop;

  public Stoich_EquTab(EquDlg f, ApplMode mode, EquilibriumProp prop) {
    super(f, "stoich_tab", "Stoichiometry", null);

    this.prop = prop;

    FlTable t = buildTable(mode);
    add(new FlScrollPane(t, 20, 30), 0, 0, 2);
    addBorder("Stoichiometry_and_selection_of_slave_species");
  }

  private FlTable buildTable(ApplMode mode) {
    String[] dim = mode.getDim();
    int nr = prop.getStoich().length;
    int[] slavesel = prop.getSlaveSel();

    FlStringList fsl = new FlStringList();
    fsl.add("Species");
    fsl.add("Slave");
    // With no reactions only the Species and Slave headers exist; otherwise the first reaction
    // header gets a label and later ones are numbered from 2.
    if (nr > 0) {
      fsl.add("Reaction_X#1");
      for (int i = 1; i < nr; i++) {
        fsl.add("#" + Integer.toString(i + 1));
      }
    }

    // Array k of data matches header k, so there are nr + 2 arrays with one cell per species, and
    // blank strings fill any cell not set below.
    Object[][] data = new Object[nr + 2][dim.length];
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[0].length; j++) {
        data[i][j] = "";
      }
    }

    data[0] = dim;

    for (int i = 0; i < data[0].length; i++) {
      data[1][i] = new Boolean(false);
      if (FlArrayUtil.contains(slavesel, i)) {
        data[1][i] = new Boolean(true);
      }
    }

    double[][] stoich = prop.getStoich();
    for (int i = 0; i < stoich.length; i++) {
      // Each reaction must have one coefficient per species. Whole numbers drop their fraction, so
      // 2.0 shows as 2 and -1.0 as -1, while 0.5 stays as it is.
      for (int j = 0; j < stoich[0].length; j++) {
        String s = "" + stoich[i][j];
        if (s.endsWith(".0")) {
          s = FlStringUtil.strReplace(s, ".0", "");
        }
        data[i + 2][j] = s;
      }
    }

    FlTable t = new FlTable("stoichtable", fsl.toArray(), new int[] {}, new int[] {},
                            new int[] {}, new int[] {}, new int[] {}, true);

    t.setWidthHeight(300, 6);

    t.getTableHeader().setReorderingAllowed(false);

    t.setData(data);

    return t;
  }

}
