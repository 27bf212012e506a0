package com.mivalio.api.client;

/**
 * A library tab that another tab shows in a frame (EquTab.addFrame), with the label of its
 * library selection.
 */
public class LibFrameEquTab extends LibEquTab {

  protected final String libLabel;

  public LibFrameEquTab(EquFrame dlg, String tag, String label, String descr, String lib,
                        String suffix) {
    this(dlg, tag, label, descr, lib, suffix, 0, "Library_material:");
  }

  public LibFrameEquTab(EquFrame dlg, String tag, String label, String descr, String lib,
                        String suffix, int index, String libLabel) {
    super(dlg, tag, label, descr, lib, suffix, index);
    this.libLabel = libLabel;
  }
}
