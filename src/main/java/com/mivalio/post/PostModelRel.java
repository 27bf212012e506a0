package com.mivalio.post;

import java.util.ArrayList;
import java.util.List;

/**
 * Post-processing state of a reaction model: the tag of its solution, the imported data sets
 * and the graph selection.
 */
public class PostModelRel {

  private final String solTag;
  private final DataSets imported = new DataSets();
  private final Selection selection = new Selection();

  public PostModelRel(String solTag) {
    this.solTag = solTag;
  }

  /** The workspace tag of the model's solution. */
  public String getSolTag() {
    return solTag;
  }

  /** The imported data sets. */
  public DataSets getDataSets() {
    return imported;
  }

  /** The graph selection. */
  public Selection getSelection() {
    return selection;
  }

  /**
   * Imported data sets by name; a set imported again under its name replaces the old one.
   */
  public static class DataSets {
    private final List<ImportedData> sets = new ArrayList<ImportedData>();

    public void add(ImportedData data) {
      for (int i = 0; i < sets.size(); i++)
        if (sets.get(i).getName().equals(data.getName())) {
          sets.set(i, data);
          return;
        }
      sets.add(data);
    }

    boolean has(String name) {
      for (ImportedData d : sets)
        if (d.getName().equals(name))
          return true;
      return false;
    }
  }

  /**
   * What the reaction graph shows: the selected data sets, whether imported data is shown and
   * whether the graph follows changes.
   */
  public class Selection {
    private final List<String> names = new ArrayList<String>();
    private boolean showImported;
    private boolean update;

    /** Selects a data set. */
    public void select(String name) {
      if (!names.contains(name))
        names.add(name);
    }

    /** Whether imported data is shown. */
    public void setShowImported(boolean on) {
      showImported = on;
    }

    /** Whether the graph is updated when the selection changes. */
    public void setUpdate(boolean on) {
      update = on;
    }

    /**
     * Applies the selection: names of data sets no longer imported are dropped.
     */
    public void apply() {
      names.removeIf(n -> !imported.has(n));
    }

    public String toString() {
      return names + (showImported ? ", imported shown" : "") + (update ? ", updating" : "");
    }
  }
}
