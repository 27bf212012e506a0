package com.mivalio.api.client;

import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

import java.io.Serializable;

/**
 * The command history of a model (its model M-file): the current history, the history before
 * the last reset, the tags and types of the objects it names, and the version it was saved with.
 * In a history file, HISTORYSEPARATOR's lines separate the current history from the reset part.
 */
public class MFileInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String[] HISTORYSEPARATOR = {
    "% ---------------------------------------------",
    "% Reset history",
    "% ---------------------------------------------"
  };

  private String[] history;
  private String[] resetHistory = new String[0];
  private String[][] mfileTagsAndTypes = new String[0][];
  private FlVersion version;

  public MFileInfo(String[] history) {
    this.history = history == null ? new String[0] : history.clone();
  }

  public String[] getHistory() {
    return history.clone();
  }

  public void setHistory(String[] history) {
    this.history = history.clone();
  }

  public void setResetHistory(String[] resetHistory) {
    this.resetHistory = resetHistory.clone();
  }

  public String[] getResetHistory() {
    return resetHistory.clone();
  }

  public void setMfileTagsAndTypes(String[][] tagsAndTypes) {
    this.mfileTagsAndTypes = tagsAndTypes;
  }

  /**
   * Reads the M-file text of a model saved with the given version: its lines become the history
   * when there is none yet.
   */
  public void fromMatlab(String text, FlVersion version) {
    this.version = version;
    if (history.length == 0) {
      history = FlStringUtil.makeStringArray(text);
    }
  }

  /** The history file next to the model could not be read: no history is known. */
  public void loadingHistoryFailed() {
    history = new String[0];
    resetHistory = new String[0];
  }

  public FlVersion getVersion() {
    return version;
  }

  public String[][] getMfileTagsAndTypes() {
    return mfileTagsAndTypes;
  }
}
