package com.mivalio.api.client;

/**
 * An equation tab whose coefficients a library can fill, e.g. the "material" library: lib names
 * the library, and suffix and index pick the coefficients of one phase or species in it.
 */
public class LibEquTab extends EquTab {

  protected final String lib;
  protected final String suffix;
  protected final int index;

  public LibEquTab(EquFrame dlg, String tag, String label, String descr, String lib) {
    this(dlg, tag, label, descr, lib, "", 0);
  }

  public LibEquTab(EquFrame dlg, String tag, String label, String descr, String lib,
                   String suffix) {
    this(dlg, tag, label, descr, lib, suffix, 0);
  }

  public LibEquTab(EquFrame dlg, String tag, String label, String descr, String lib,
                   int index) {
    this(dlg, tag, label, descr, lib, "", index);
  }

  public LibEquTab(EquFrame dlg, String tag, String label, String descr, String lib,
                   String suffix, int index) {
    super(dlg, tag, label, descr);
    this.lib = lib;
    this.suffix = suffix;
    this.index = index;
  }
}
