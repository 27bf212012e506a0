package com.mivalio.api.client;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.controls.FlButton;
import com.mivalio.controls.FlLocale;
import com.mivalio.controls.FlTable;
import com.mivalio.gui.Gui;
import com.mivalio.gui.event.ApplEvent;
import com.mivalio.util.CoreUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * The settings dialog of an application mode for one entity dimension (subdomain, boundary,
 * edge or point settings): the list of domains to select, the equation text of the mode's
 * EquDescription and the tabs of the mode's getEquTabs. It works on a local copy of the mode's
 * equation with one entry per domain, so that the selected entries are the selected domains.
 * Apply and OK write the local equation back into the mode's equation, joining domains with
 * equal values into one group; Cancel drops it. Where the mode's settings have named groups (a
 * coupling's, e.g. the fluid and the solid domains), a group list puts the selected domains into
 * one of them. The boundary settings also list the model's identity pairs after the boundaries:
 * their entries, offered the mode's pair conditions (domain type 50), are the mode's pair settings.
 * Where the mode's settings have a usage (its top dimension's), "Active in this domain" switches
 * the mode off in the selected domains.
 */
public class EquDlg extends EquFrame {

  private final ApplMode mode;
  private final int edim;
  private Equ localEqu;
  private int nDomains;
  /** The mode's settings of the identity pairs (their entries follow the domains'), or null. */
  private ApplEqu pairEqu;
  private final DomainSelectionBox domainBox;
  private final JTabbedPane tabPane = new JTabbedPane();
  private final EquDlgTab[] tabs;
  private final EquDescription descr;
  private boolean updating;
  /** The mode's settings as the dialog opened, and its groups with a name (the group list's). */
  private final Equ groupEqu;
  private final ArrayList<Integer> named = new ArrayList<>();
  private final JComboBox<String> groupBox = new JComboBox<>();
  /** The check box of the usage, or null. */
  private final EquCheck usage;

  /** The domain list: its selection are the selected domains (0-based). */
  public static class DomainSelectionBox extends JList<String> {

    DomainSelectionBox(int n, String[] pairs) {
      String[] items = new String[n + pairs.length];
      for (int i = 0; i < items.length; i++) {
        items[i] = i < n ? String.valueOf(i + 1) : pairs[i - n];
      }
      setListData(items);
      setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      setName("domain_list");
    }

    public int[] getSelection() {
      return getSelectedIndices();
    }
  }

  public EquDlg(Frame owner, ApplMode mode, int edim) {
    super(owner, "equdlg_" + mode.getAbbrev() + "_" + edim,
          FlLocale.getString(settingsKey(mode, edim)) + " - " + mode.getName());
    this.mode = mode;
    this.edim = edim;
    loadLocalEqu();
    groupEqu = (Equ) mode.getEqu(edim).clone();
    Coeff names = groupEqu.get("name");
    for (int g = 0; names != null && g < names.length(); g++) {
      if (!names.get(g).getPlain().isEmpty()) {
        named.add(g);
        groupBox.addItem(names.get(g).getPlain());
      }
    }
    groupBox.setName("group_list");
    groupBox.addActionListener(e -> toGroup());
    String[] pairs = new String[pairEqu == null ? 0 : pairEqu.getPairs().length];
    for (int p = 0; p < pairs.length; p++) {
      pairs[p] = pairEqu.getPairs()[p].getName();
    }
    domainBox = new DomainSelectionBox(nDomains, pairs);
    usage = localEqu.get("usage") == null ? null : new EquCheck(this, "usage_check", "usage", "Active_in_this_domain");
    // The mode's tabs (none on some levels), then those of its properties (e.g. stoichiometry).
    java.util.List<EquDlgTab> all = new java.util.ArrayList<>();
    EquDlgTab[] own = mode.getEquTabs(edim, this);
    all.addAll(Arrays.asList(own == null ? new EquDlgTab[0] : own));
    for (ApplProp p : mode.getApplProps()) {
      EquDlgTab[] t = p.getEquTabs(this, mode, edim);
      all.addAll(Arrays.asList(t == null ? new EquDlgTab[0] : t));
    }
    tabs = all.stream().filter(t -> t != null).toArray(EquDlgTab[]::new);
    descr = mode.getEquDescription(edim, this);
    for (EquDlgTab t : tabs) {
      localEqu = t.equ2Dlg(localEqu);
      t.finish();
    }
    layoutDialog();
    domainBox.addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) {
        update();
      }
    });
    tabPane.addChangeListener(e -> {
      if (!updating && descr != null) {
        descr.update();
      }
    });
    if (nDomains > 0) {
      domainBox.setSelectedIndex(0);
    }
    update();
    pack();
  }

  private static String settingsKey(ApplMode mode, int edim) {
    int max = mode.getSDimMax();
    if (edim == max) {
      return "Subdomain_Settings";
    }
    if (edim == max - 1) {
      return "Boundary_Settings";
    }
    return edim == 0 ? "Point_Settings" : "Edge_Settings";
  }

  /**
   * A copy of the mode's equation with one entry per domain, entry d holding domain d, then (on
   * the boundaries of a model with identity pairs) one entry per pair holding its settings.
   */
  private void loadLocalEqu() {
    localEqu = (Equ) mode.getEqu(edim).clone();
    int[] ind = localEqu.getInd().clone();
    nDomains = ind.length;
    int[] perDomain = new int[nDomains];
    for (int d = 0; d < nDomains; d++) {
      perDomain[d] = d;
    }
    localEqu.reorder(ind);
    localEqu.setInd(perDomain);
    Fem fem = CoreUtil.getCurrFem();
    boolean pairs = fem != null && Arrays.stream(mode.getPairEDims()).anyMatch(e -> e == edim) && fem.getPairs(edim).length > 0;
    pairEqu = pairs ? mode.getPairEqu(edim) : null;
    for (int p = 0; pairEqu != null && p < pairEqu.getPairs().length; p++) {
      for (String name : localEqu.getNames()) {
        if (pairEqu.get(name) != null) {
          localEqu.get(name).set(nDomains + p, pairEqu.get(name).get(pairEqu.getInd()[p]));
        }
      }
    }
  }

  private void layoutDialog() {
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    JPanel west = new JPanel(new BorderLayout());
    west.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    west.add(new JLabel(FlLocale.getString(selectionKey())), BorderLayout.NORTH);
    JScrollPane list = new JScrollPane(domainBox);
    list.setPreferredSize(new Dimension(110, 240));
    west.add(list, BorderLayout.CENTER);
    JPanel group = new JPanel(new BorderLayout());
    if (!named.isEmpty()) {
      group.add(new JLabel(FlLocale.getString("Group") + ":"), BorderLayout.NORTH);
      group.add(groupBox, BorderLayout.CENTER);
    }
    if (usage != null) {
      group.add(usage.getComponent(), BorderLayout.SOUTH);
    }
    west.add(group, BorderLayout.SOUTH);

    JPanel center = new JPanel(new BorderLayout());
    if (descr != null) {
      center.add(descr.getComponent(), BorderLayout.NORTH);
    }
    center.add(tabPane, BorderLayout.CENTER);

    JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    FlButton ok = new FlButton("ok", "OK");
    ok.addActionListener(e -> {
      apply();
      dispose();
    });
    FlButton cancel = new FlButton("cancel", "Cancel");
    cancel.addActionListener(e -> dispose());
    FlButton applyButton = new FlButton("apply", "Apply");
    applyButton.addActionListener(e -> apply());
    south.add(ok);
    south.add(cancel);
    south.add(applyButton);
    getRootPane().setDefaultButton(ok);

    getContentPane().add(west, BorderLayout.WEST);
    getContentPane().add(center, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
  }

  /** Puts the selected domains into the group chosen in the group list: its values. */
  private void toGroup() {
    int k = groupBox.getSelectedIndex();
    if (updating || k < 0) {
      return;
    }
    for (String name : localEqu.getNames()) {
      Coeff from = groupEqu.get(name);
      for (int d : getSelection()) {
        if (from != null) {
          localEqu.get(name).set(d, from.get(named.get(k)));
        }
      }
    }
    update();
  }

  private String selectionKey() {
    String key = settingsKey(mode, edim);
    return key.substring(0, key.indexOf('_')) + "_selection";
  }

  /**
   * Writes the local equation into the mode's equation: domains whose values agree in every
   * coefficient share a group; the pairs' entries likewise into the mode's pair settings.
   */
  private void apply() {
    String[] names = localEqu.getNames();
    int[] newInd = new int[nDomains];
    int[] first = group(names, 0, newInd);
    int groups = first.length;
    Equ packed = (Equ) localEqu.clone();
    packed.reorder(first);
    // the named groups that no domain is in stay after the others, for the group list
    int n = groups;
    for (int k = 0; k < named.size(); k++) {
      int d = 0;
      while (d < nDomains && !groupBox.getItemAt(k).equals(localEqu.get("name").get(d).getPlain())) {
        d++;
      }
      for (int i = 0; d == nDomains && i < names.length; i++) {
        Coeff from = groupEqu.get(names[i]);
        packed.get(names[i]).set(n, from != null ? from.get(named.get(k)) : packed.get(names[i]).getDefault());
      }
      n += d == nDomains ? 1 : 0;
    }
    Equ target = mode.getEqu(edim);
    for (String name : names) {
      target.set(name, packed.get(name));
    }
    target.setInd(newInd);
    if (pairEqu != null) {
      int[] pairInd = new int[pairEqu.getPairs().length];
      Equ pairs = (Equ) localEqu.clone();
      pairs.reorder(group(names, nDomains, pairInd));
      for (String name : names) {
        pairEqu.set(name, pairs.get(name));
      }
      pairEqu.setInd(pairInd);
    }
    if (Gui.getModelManager() != null) {
      Gui.getModelManager().fireApplEquChanged(new ApplEvent(this, Gui.getModelManager().b()), mode, edim);
    }
  }

  /** Groups the entries from on (ind.length of them) by equal values: ind their groups, the first entry of each group returned. */
  private int[] group(String[] names, int from, int[] ind) {
    int[] first = new int[ind.length];
    int groups = 0;
    for (int d = from; d < from + ind.length; d++) {
      int g = 0;
      while (g < groups && !sameValues(names, first[g], d)) {
        g++;
      }
      if (g == groups) {
        first[groups++] = d;
      }
      ind[d - from] = g;
    }
    return Arrays.copyOf(first, groups);
  }

  private boolean sameValues(String[] names, int d1, int d2) {
    for (String name : names) {
      CoeffValue a = localEqu.get(name).get(d1);
      CoeffValue b = localEqu.get(name).get(d2);
      if (a.length() != b.length()) {
        return false;
      }
      for (int i = 0; i < a.length(); i++) {
        if (!Arrays.equals(a.getPlain(i), b.getPlain(i))) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public ApplMode getApplMode() {
    return mode;
  }

  @Override
  public Equ getLocalEqu() {
    return localEqu;
  }

  /** The selected entries of the local equation: the selected domains. */
  @Override
  public int[] getSelInd() {
    return getSelection();
  }

  /** The selected domains (0-based). */
  public int[] getSelection() {
    return domainBox.getSelection();
  }

  public DomainSelectionBox getDomainSelectionBox() {
    return domainBox;
  }

  @Override
  public boolean hasUnits() {
    Fem fem = CoreUtil.getCurrFem();
    return fem != null && CoreUtil.getShowExpectedUnits(fem);
  }

  @Override
  public boolean isDomainTypeSelected(int type) {
    Fem fem = CoreUtil.getCurrFem();
    if (fem == null || mode.getDomainClassifier() == null) {
      return false;
    }
    int[] types = mode.getDomainClassifier().getDomainTypes(mode, fem, edim);
    for (int d : getSelection()) {
      int t = d >= nDomains ? 50 : d < types.length ? types[d] : -1; // a pair's entry is of type 50
      if (mode.getDomainClassifier().isOfType(t, type)) {
        return true;
      }
    }
    return false;
  }

  /** The label key of the selected tab ("" when none shows). */
  public String getSelectedTab() {
    java.awt.Component c = tabPane.getSelectedComponent();
    for (EquDlgTab t : tabs) {
      if (t.getComponent() == c) {
        return t.getLabel();
      }
    }
    return "";
  }

  /** The table of the dialog with a name, or null. */
  public FlTable getTable(String name) {
    for (EquControl c : getControls()) {
      if (c instanceof EquTable) {
        FlTable t = ((EquTable) c).getTable(((EquTable) c).ndim);
        if (name.equals(t.getName())) {
          return t;
        }
      }
    }
    return null;
  }

  /** The controls (or tabs) with these tags are enabled only for domains of these types. */
  public void setEnableControls(int[] types, String[] tags) {
    addDomainRule(false, types, tags);
  }

  /** The controls (or tabs) with these tags show only for domains of these types. */
  public void setShowControls(int[] types, String[] tags) {
    addDomainRule(true, types, tags);
  }

  @Override
  public boolean isUpdating() {
    return updating;
  }

  /** Shows the tabs that are visible, refreshes their controls and the equation text. */
  @Override
  public void update() {
    if (updating) {
      return;
    }
    updating = true;
    try {
      JComponent selected = (JComponent) tabPane.getSelectedComponent();
      int at = 0;
      for (EquDlgTab t : tabs) {
        boolean visible = t.isVisible();
        int index = tabPane.indexOfComponent(t.getComponent());
        if (visible && index < 0) {
          tabPane.insertTab(FlLocale.getString(t.getLabel()), null, t.getComponent(),
              t.getDescr() == null ? null : FlLocale.getString(t.getDescr()), at);
        } else if (!visible && index >= 0) {
          tabPane.remove(index);
        }
        if (visible) {
          at++;
          t.update();
        }
      }
      if (selected != null && tabPane.indexOfComponent(selected) >= 0) {
        tabPane.setSelectedComponent(selected);
      }
      if (descr != null) {
        descr.update();
      }
      if (usage != null) {
        usage.update();
      }
      int[] sel = getSelection();
      Coeff names = localEqu.get("name");
      int k = named.size() - 1;
      while (k >= 0 && (sel.length == 0 || !groupBox.getItemAt(k).equals(names.get(sel[0]).getPlain()))) {
        k--;
      }
      groupBox.setSelectedIndex(k);
    } finally {
      updating = false;
    }
  }
}
