/*
 * Builds the perfectly matched layer (PML) tab of an equation dialog and, when the tab is created,
 * ties the visibility and enabled state of its controls to the selected PML type. The constructor
 * reads the space dimension count and the axisymmetry flag from the application mode. It then adds
 * rows of labels and edit fields, and some rows share one row index, so they are alternatives for
 * different types. Next it builds name lists of controls for the types "coord", "cyl", "sph" and
 * "userdef" and attaches them to the type listbox and to the per-direction checkboxes. Each name
 * in those lists must match a name given when a control was created. updateLib refills the
 * coordinate system listbox.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.sme.DynamicCoordString;
import com.mivalio.sme.SmeUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

/**
 * This tab represents the PML tab of the equation dialog.
 */
public class AcousticsPMLTab extends EquTab {
  /**
   * Created in every case, but only added to a row for multi-dimensional, non-axisymmetric
   * geometry; the DynamicCoordString labels keep a reference to it.
   */
  private EquListbox coord_list;
  private ApplMode app;
  /**
   * Holds the same value as getSDimMax(); updateLib passes it to SmeUtil and getEqu.
   */
  private int edim;

  public AcousticsPMLTab(EquDlg dialog, ApplMode application) {
    super(dialog, "pml_tab", "PML", "Perfectly_matched_layer(PML)_properties");
    edim = application.getSDimMax();
    app = application;
    int row = 1; // First control row
    int sdim = application.getSDimMax();
    String[] sdims = application.getSDim().sDimCompute();
    String[] default_sdims = application.getSDim().defaultSDim().sDimCompute();
    boolean isAxisym = application.getSDim().isAxisymmetric();
    // Short-circuit evaluation means the cast to AcoApplMode only runs when a "UW" property
    // exists. A value of 0 adds the exponent n row and puts its controls into every show list.
    int hasUW = application.getProp("UW") == null || !((AcoApplMode)application).isUW() ? 0 : 1;

    String userString = "";
    EquCheck[] xChecks = new EquCheck[sdim];
    EquEdit[] dEdits = new EquEdit[sdim];
    String[][] types = application.getValidValues(sdim, "PMLtype");
    EquListbox mode_list = new EquListbox(dialog, "PML_type_list", "PMLtype", types[0],
                                          types[1]);
    addRow(row++, null, "Type_of_PML:", mode_list, null);
    EquCheck rCheck = new EquCheck(dialog, "r_check", "rOn", "");
    coord_list = new EquListbox(dialog, "coord_list", "coord", null, null);
    // The listbox is filled through updateLib before its row is added, so it has items from the
    // start; in the axisymmetric and 1D cases it is never filled.
    if (sdim > 1 && !isAxisym) {
      updateLib("coordsys");
      addRow(row++, null,
             new EquString(dialog, "coorddescr", "Coordinate_system:"),
             null, coord_list, new EquString(dialog, ""));
    }

    addHeaders(row++, new EquString[]
               {null, null,
               new EquString(dialog, "Name", "Quantity"),
               new EquString(dialog, "Value", "Value/Expression"),
               new EquString(dialog, "Unit", "Unit"),
               new EquString(dialog, "Description", "Description")
    });

    EquEdit[] userEdit = new EquEdit[sdim];
    // For sdims {"x","y","z"} this gives edits X_edit1..X_edit3, bound to userPML indices 0..2,
    // and the label text "#PMLx, PMLy, PMLz".
    for (int i = 0; i < sdim; i++) {
      userEdit[i] = new EquEdit(dialog, "X_edit" + (1 + i), "userPML", new int[]
                                {i});
      userString += (i > 0 ? ", " : "") + "PML" + sdims[i];
    }
    // row is not advanced, so the first direction row added next uses the same index.
    addRow(row, null, null,
           new EquString(dialog, "userstring", "#" + userString), userEdit,
           new EquString(dialog, "userdescr", "User_defined_PML_coordinates"));
    // Fixed coordinate system names with one empty string appended, handed to each
    // DynamicCoordString as its name list.
    if (sdim > 1 && !isAxisym) {
      String[] s = FlStringUtil.merge
                   (SmeUtil.getFixedCoordSysNamesAndDescr(edim, sdim, sdim,
          application.getEqu(edim).dimCompute().length)[0], new String[]
                   {""});
      String[][] xStrings = new String[sdim][2];
      String[][] dStrings = new String[sdim][2];
      // Each direction gets two label variants: width labels from getAppendString, and absorbing
      // labels with and without a trailing "l". The DynamicCoordString picks between them using
      // coord_list.
      for (int i = 0; i < sdim; i++) {
        dStrings[i][0] = "PML_width_in_direction#" +
            SmeUtil.getAppendString(edim, sdim, sdim, sdims)[i][0];
        dStrings[i][1] = "PML_width_in_direction#" +
            SmeUtil.getAppendString(edim, sdim, sdim, sdims)[i][1];
        xStrings[i][0] = "Absorbing_in_direction#" + sdims[i];
        xStrings[i][1] = "Absorbing_in_direction#" + sdims[i] + "l";
      }
      EquEdit drEdit = new EquEdit(dialog, "dr_edit", "dr");
      // In 3D the radial row has the r_check checkbox; in 2D the same dr_edit sits in a plain row.
      // Both keep the current row index, which the first direction row then shares.
      if (sdim > 2) {
        addRow(row, null, rCheck,
               new EquString(dialog, "rOn_string", "Absorbing_in_direction#r"),
               drEdit,
               new EquString(dialog, "rOn_descr", "PML_width_in_direction#r"));
      }
      if (sdim == 2 && !isAxisym) {
        addRow(row, null, null,
               new EquString(dialog, "dr_string", "#dr"),
               drEdit,
               new EquString(dialog, "dr_descr", "PML_width_in_direction#r"));
      }
      // Bindings use default_sdims, so the stored property names ("coordOn…", "d…") do not depend
      // on the user's coordinate names; only the labels use sdims.
      for (int i = 0; i < sdim; i++) {
        xChecks[i] = new EquCheck(dialog, "x_check" + (i + 1),
                                  "coordOn" + default_sdims[i], "");
        dEdits[i] = new EquEdit(dialog, "d_edit" + (i + 1),
                                "d" + default_sdims[i]);
        addRow(row++, null, xChecks[i],
               new EquString(dialog, "check_descr" + (i + 1), xStrings[i][0],
                             new DynamicCoordString(dialog, coord_list, s, xStrings[i])),
               dEdits[i],
               new EquString(dialog, "d_descr" + (i + 1),
                             "PML_width_in_direction#" + sdims[i],
            new DynamicCoordString(dialog, coord_list, s,
                                   dStrings[i])));
      }
    }
    else if (isAxisym && sdim > 1) {
      // Label-only row with no edit, sharing its index with the first axisymmetric direction row.
      addRow(row, null, null,
             new EquString(dialog, "rOn_string", "Absorbing_in_radial_dir."),
             (EquEdit)null,
             new EquString(dialog, "rOn_descr", "PML_width_in_radial_direction"));
      for (int i = 0; i < sdim; i++) {
        xChecks[i] = new EquCheck(dialog, "x_check" + (i + 1),
                                  "coordOn" + default_sdims[i], "");
        dEdits[i] = new EquEdit(dialog, "d_edit" + (i + 1),
                                "d" + default_sdims[i]);
        addRow(row++, null, xChecks[i],
               new EquString(dialog, "check_descr" + (i + 1),
                             "Absorbing_in_direction#" + sdims[i]),
               dEdits[i],
               new EquString(dialog, "d_descr" + (i + 1),
                             "PML_width_in_direction#" + sdims[i]));
      }
    }
    else {
      // 1D case: a single width field with no checkbox, and row is advanced here.
      addRow(row++, null, null,
             new EquString(dialog, "d_string", "#d" + sdims[0]),
             new EquEdit(dialog, "d_edit", "d" + default_sdims[0]),
             new EquString(dialog, "d_descr",
                           "PML_width_in_direction#" +
                           sdims[0]));
    }
    EquString ldescrString = new EquString(dialog, "Ldescr", "Scaled_PML_width");
    // Three alternative scaled-width rows share one index: per-direction (LString), cylindrical
    // (cylString) and spherical (sphString). Only the last call advances row.
    if (sdim > 1) {
      String lstring = "";
      EquEdit[] lEdit = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        lEdit[i] = new EquEdit(dialog, "L_edit" + (1 + i), "L" + default_sdims[i]);
        lstring += (i > 0 ? ", " : "") + "L<sub>" + default_sdims[i] + "</sub>";

      }
      addRow(row, null, null,
             new EquString(dialog, "LString", "#<html>" + lstring), lEdit, ldescrString);
      if (!isAxisym) {
        // Length sdim-1 gives only Lr in 2D, and Lr plus an axial width bound to
        // "L"+default_sdims[2] in 3D.
        EquEdit[] lrEdit = new EquEdit[sdim - 1]; // Radial width, plus axial width in 3D
        lrEdit[0] = new EquEdit(dialog, "Lr_edit", "Lr");
        String cyllstr = "L<sub>r</sub>";
        if (sdim > 2) {
          lrEdit[1] = new EquEdit(dialog, "Lz_edit", "L" + default_sdims[2]);
          cyllstr += ",L<sub>z</sub>";
        }
        addRow(row, null, null, new EquString(dialog, "cylString", "#<html>" + cyllstr),
               lrEdit, ldescrString);
      }
      addRow(row++, null, null, new EquString(dialog, "sphString", "#<html>L<sub>r</sub>"),
             (EquControl)null, ldescrString);
    }
    else {
      addRow(row++, null, null,
             new EquString(dialog, "Lstring", "#L" + default_sdims[0]),
             new EquEdit(dialog, "L_edit", "L" + default_sdims[0]),
             ldescrString);
    }
    EquString innerDescr = new EquString(dialog, "innercoorddescr",
                                         "Coordinate_of_inner_PML_boundary");
    // 3D, or axisymmetric with more than one dimension, gets an R0/Z0 pair plus an R0-only
    // alternative; 2D planar and 1D axisymmetric get only R0.
    if (sdim > 2 || (isAxisym && sdim > 1)) {
      EquEdit[] r0z0Edit = new EquEdit[2];
      r0z0Edit[0] = new EquEdit(dialog, "R0_edit", "R0");
      r0z0Edit[1] = new EquEdit(dialog, "Z0_edit", "Z0");
      addRow(row, null, null, new EquString(dialog, "RZstring", "#<html>R<sub>0</sub>, Z<sub>0</sub>"),
             r0z0Edit, new EquString(dialog, "RZ0descr",
                                     "Coordinate_of_inner_PML_boundary"));
      addRow(row, null, null, new EquString(dialog, "R0string", "#<html>R<sub>0</sub>"),
             (EquControl)null, new EquString(dialog, "R0descr",
                                             app.getCoeffDescr(sdim, "R0")));
    }
    else if (sdim > 1 || isAxisym) {
      addRow(row, null, null,
             new EquString(dialog, "R0string", "#<html>R<sub>0</sub>"),
             new EquEdit(dialog, "R0_edit", "R0"),
             new EquString(dialog, "R0descr", app.getCoeffDescr(sdim, "R0")));
    }

    // The R0 rows above did not advance row, so it is advanced here whenever one of them was
    // added; 1D planar skips this and is advanced before the exponent row instead.
    if (isAxisym || sdim > 1) {
      row++;
    }
    // vars has three entries, so this loop relies on sdim being at most 3. For sdim 2 the label
    // becomes "X<sub>0</sub>, Y<sub>0</sub>".
    if (!isAxisym) {
      String[] vars = new String[]
          {"X", "Y", "Z"
      };
      String cstring = "";
      EquEdit[] cEdits = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        cEdits[i] = new EquEdit(dialog, "innerX_edit" + (1 + i), vars[i] + "0");
        cstring += (i > 0 ? ", " : "") +
                   vars[i] + "<sub>0</sub>";
      }
      addRow(row, null, null, new EquString(dialog, "coordString", "#<html>" + cstring),
             cEdits, innerDescr);
    }

    // Center point row: axisymmetric geometry asks only for the second coordinate, bound to
    // default_sdims[1]+"0"; otherwise there is one edit per dimension.
    if (sdim > 1) {
      EquEdit[] sphEdits;
      String efStr = "";
      if (isAxisym) {
        sphEdits = new EquEdit[1];
        sphEdits[0] = new EquEdit(dialog, "z0_edit",
                                  default_sdims[1] + "0");
        efStr += sdims[1] + "<sub>0</sub>";
      }
      else {
        sphEdits = new EquEdit[sdim];
        for (int i = 0; i < sdim; i++) {
          sphEdits[i] = new EquEdit(dialog, "x0_edit" + (1 + i),
                                    default_sdims[i] + "0");
          efStr += (i > 0 ? ", " : "") + sdims[i] + "<sub>0</sub>";
        }
      }
      addRow(row++, null, null,
             new EquString(dialog, "x0string", "#<html>" + efStr),
             sphEdits, new EquString(dialog, "x0descr",
                                     "PML_center_point"));
    }
    // Cylinder axis direction exists only in 3D; each edit binds one srcaxis component.
    if (sdim == 3) {
      EquEdit[] aEdits = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        aEdits[i] = new EquEdit(dialog, "axis_edit" + (1 + i), "srcaxis",
                                new int[]
                                {i});
      }
      addRow(row++, null, null, new EquString(dialog, "axisstring", "#<html><b>r</b><sub>axis</sub>"),
             aEdits, new EquString(dialog, "axisdescr",
                                   "Cylinder_axis_direction"));
    }

    // In 1D planar geometry the inner-coordinate row at the current index was not followed by an
    // increment, so row is advanced before the exponent row.
    if (!isAxisym && sdim == 1) row++;
    if (hasUW == 0)
      addRow(row++, null, null,
             new EquString(dialog, "expstring", "#n"),
             new EquEdit(dialog, "exp_edit", "n"),
             new EquString(dialog, "expdescr", application.getCoeffDescr(sdim, "n")));

// Enable controls----------------------------------------------------------
    String[] xEnable = new String[sdim];
    // Layout: x0 edits in slots 0..sdim-1, axis edits in sdim..2*sdim-1, then r_check, then the
    // last x_check. For sdim 3 that is x0_edit1-3, axis_edit1-3, r_check, x_check3.
    String[] cylEnable = new String[sdim * 2 + 2];
    // Planar geometry has x0 edits plus a final r_check. In axisymmetric 2D, slot 0 is z0_edit and
    // the last slot is x_check1, giving {"z0_edit","x_check1"}.
    String[] sphEnable = new String[sdim + (isAxisym ? 0 : 1)];
    // One slot per direction checkbox, plus a final slot for coord_list in planar geometry.
    String[] coordEnable = new String[sdim + (isAxisym ? 0 : 1)];
    if (isAxisym && sdim > 1) sphEnable[0] = "z0_edit";

    for (int i = 0; i < sdim; i++) {
      xEnable[i] = "X_edit" + (1 + i);
      coordEnable[i] = "x_check" + (i + 1);
      if (!isAxisym || sdim <= 1)
        sphEnable[i] = "x0_edit" + (1 + i);
      cylEnable[i] = "x0_edit" + (1 + i);
      cylEnable[sdim + i] = "axis_edit" + (1 + i);
    }
    cylEnable[2 * sdim] = "r_check";
    cylEnable[2 * sdim + 1] = "x_check" + sdim;
    // For axisymmetric sdim 1 there is a single slot, so x0_edit1 written in the loop is replaced
    // here by x_check1.
    sphEnable[sphEnable.length - 1] = isAxisym ? "x_check1" : "r_check";
    if (!isAxisym)
      coordEnable[sdim] = "coord_list";
// Show controls----------------------------------------------------------
    FlStringList coordShow = new FlStringList();
    for (int i = 0; i < sdim; i++) {
      coordShow.addAll(new String[]
                  {
                  "x_check" + (i + 1), "d_edit" + (i + 1), "L_edit" + (1 + i),
                  "check_descr" + (i + 1), "d_descr" + (i + 1)
      });
      if (!isAxisym)
        coordShow.add("innerX_edit" + (i + 1));
    }
    coordShow.addAll(new String[]
                {"LString", "Ldescr", "Value",
                "Description"
    });
    if (hasUW == 0)
      coordShow.addAll(new String[]
                  {"expstring", "exp_edit", "expdescr"});
    if (dialog.hasUnits())
      coordShow.addAll(new String[]
                  {"Unit"});
    if (!isAxisym)
      coordShow.addAll(new String[]
                  {"coord_list",   "coorddescr",        "innercoorddescr",
                  "coordString"});
    else
      coordShow.addAll(new String[]
                  {"R0_edit",      "RZstring",          "RZ0descr",
                  "Z0_edit"});
    // Controls shown for the cylindrical type; in 3D this adds the r_check row, the last
    // direction's row and the axis edits, and otherwise the plain dr and R0 rows.
    FlStringList cylShow = new FlStringList();
    for (int i = 0; i < sdim; i++) {
      cylShow.add("x0_edit" + (1 + i));
      if (sdim > 2)
        cylShow.add("axis_edit" + (1 + i));
    }

    cylShow.addAll(new String[]
              {"dr_edit", "R0_edit", "cylString", "Lr_edit", "Ldescr", "x0string", "x0descr",
              "Value", "Description"});

    if (hasUW == 0)
      cylShow.addAll(new String[]
                {"expstring", "exp_edit", "expdescr"});
    if (dialog.hasUnits())
      cylShow.addAll(new String[]
                {"Unit"});
    if (sdim > 2)
      cylShow.addAll(new String[]
                {"Z0_edit",
                "RZstring",
                "RZ0descr",
                "r_check",
                "x_check" + sdim,
                "d_edit" + sdim,
                "Lz_edit",
                "rOn_string",
                "rOn_descr",
                "check_descr" + sdim,
                "d_descr" + sdim,
                "axisstring",
                "axisdescr"
    });
    else
      cylShow.addAll(new String[]
                {"Name", "dr_string", "dr_descr",
                "R0string", "R0descr"
    });
    // Controls shown for the spherical type; the 3D and axisymmetric extras come first, followed
    // by the R0 and center point rows common to every multi-dimensional case.
    FlStringList sphShow = new FlStringList();
    if (sdim > 2) {
      for (int i = 0; i < sdim; i++)
        sphShow.add("x0_edit" + (1 + i));
      sphShow.addAll(new String[]
                {"Lr_edit", "dr_edit", "r_check", "rOn_string", "rOn_descr"});
    }
    else if (isAxisym) {
      sphShow.addAll(new String[]
                {"L_edit1",      "x_check1",      "d_edit1",
                "rOn_string",   "rOn_descr",     "z0_edit",
      });
    }
    sphShow.addAll(new String[]
              {"R0_edit", "R0string", "R0descr", "sphString", "Ldescr", "x0string", "x0descr",
              "Value", "Description"});
    if (hasUW == 0)
      sphShow.addAll(new String[]
                {"expstring", "exp_edit", "expdescr"});
    if (dialog.hasUnits())
      sphShow.addAll(new String[]
                {"Unit"});

    // Controls shown for user-defined PML coordinates: one X_edit per dimension plus the header
    // and label names.
    FlStringList userShow = new FlStringList();
    userShow.addAll(new String[]
               {"userstring", "userdescr"});
    userShow.addAll(new String[]
               {"Name", "Value", "Description"});
    if (dialog.hasUnits())
      userShow.addAll(new String[]
                 {"Unit"});
    for (int i = 0; i < sdim; i++)
      userShow.add("X_edit" + (1 + i));

    if (sdim > 1) {
      mode_list.setShowControls("sph", sphShow.toArray());
      if (!isAxisym) {
        mode_list.setEnableControls("coord", coordEnable);
        mode_list.setShowControls("coord", coordShow.toArray());
        // Ticking a direction enables that direction's inner coordinate, width and scaled-width
        // edits.
        for (int i = 0; i < sdim; i++)
          xChecks[i].setEnableControls(new String[]
                                       {"innerX_edit" + (1 + i), "d_edit" + (i + 1), "L_edit" + (1 + i)
          });
      }
      // In 2D planar geometry "cyl" enables only R0, dr and the two center point edits.
      if (!isAxisym && sdim == 2) {
        mode_list.setEnableControls("cyl", new String[]
                                    {"R0_edit", "dr_edit", "x0_edit1", "x0_edit2",
        });
        mode_list.setShowControls("cyl", cylShow.toArray());
      }
      else if (sdim > 2) {
        mode_list.setEnableControls("sph", sphEnable);
        mode_list.setShowControls("cyl", cylShow.toArray());
        mode_list.setEnableControls("cyl", cylEnable);
        // In 3D the radial checkbox controls the radial edits, and the third direction checkbox
        // controls the axial Z0, width and scaled widths.
        rCheck.setEnableControls(new String[]
                                 {"R0_edit", "dr_edit", "Lr_edit"});
        xChecks[2].setEnableControls(new String[]
                                     {"Z0_edit", "d_edit3", "L_edit3", "Lz_edit"});
      }
      else {
        // This branch is axisymmetric with sdim 2. Here "cyl" reuses the per-direction enable and
        // show lists, and the two checkboxes control R0 and Z0 respectively.
        xChecks[0].setEnableControls(new String[]
                                     {"R0_edit", "d_edit1", "L_edit1"});
        xChecks[1].setEnableControls(new String[]
                                     {"Z0_edit", "d_edit2", "L_edit2"});
        mode_list.setEnableControls("sph", sphEnable);
        mode_list.setEnableControls("cyl", coordEnable);
        mode_list.setShowControls("cyl", coordShow.toArray());
      }
    }
    else {
      // 1D case: one list drives either "cyl" (axisymmetric, with R0) or "coord" (planar, with the
      // inner X coordinate).
      FlStringList showDlgEls = new FlStringList();
      showDlgEls.addAll(new String[]
                   {"d_edit", "d_string", "d_descr", "L_edit", "Lstring", "Ldescr",
                   "Name", "Value", "Description"
      });
      if (hasUW == 0)
        showDlgEls.addAll(new String[]
                     {"expstring", "exp_edit", "expdescr"});
      if (dialog.hasUnits())
        showDlgEls.addAll(new String[]
                     {"Unit"});
      if (isAxisym) {
        showDlgEls.addAll(new String[]
                     {"R0_edit", "R0string", "R0descr"});
        mode_list.setEnableControls("cyl", new String[]
                                    {"d_edit", "R0_edit", "L_edit"
        });
        mode_list.setShowControls("cyl", showDlgEls.toArray());
      }
      else {
        showDlgEls.addAll(new String[]
                     {"innerX_edit1", "coordString", "innercoorddescr"});
        mode_list.setEnableControls("coord", new String[]
                                    {"d_edit", "L_edit"});
        mode_list.setShowControls("coord", showDlgEls.toArray());
      }
    }
    // The user-defined type is wired in every case; its edits are enabled by name through xEnable.
    mode_list.setEnableControls("userdef", xEnable);
    mode_list.setShowControls("userdef", userShow.toArray());
  }

  /**
   * Only the "coordsys" name is handled and any other name leaves the listbox unchanged; coords[1]
   * and coords[0] are passed to setItems in that order.
   */
  public void updateLib(String lib) {
    if (lib.equals("coordsys")) {
      String[][] coords = SmeUtil.getCoordSysNamesAndDescr(edim, app.getNSDims(),
          app.getSDimMax(), app.getEqu(edim).dimCompute().length);
      coord_list.setItems(coords[1], coords[0]);
    }
  }

}
