/*
 * Builds a dialog tab where a list box selects a scaling type and the rows below hold that type's
 * width, inner-coordinate, center and axis fields. The constructor lays out one group of rows for
 * each geometry case: Cartesian (with cylindrical and, in 3D, spherical), 2D axisymmetric, or 1D.
 * A user-defined row is added in every case. While building rows it collects their control tags
 * into one list per type, so the list box can show the active type's list. It also maps each
 * direction check box to the tags of its rows. Groups for different types reuse the same grid
 * rows, starting at iRow0.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;

import java.util.Iterator;

public class ScalingTab extends EquTab {

  public ScalingTab(EquDlg dlg, ApplMode am, String tag, String label, String help_str, String inf_label) {
    super(dlg, tag, label, help_str);
    int dim = am.getSDimMax();
    int iRow=1;

    String sp = "";
    String[] s = am.getSDim().sDimCompute();
    boolean axi = am.getSDim().isAxisymmetric();
    // inf_label drives both the row labels and whether inner-coordinate rows exist. Both checks
    // call equals on inf_label, so a null inf_label throws.
    boolean inf = inf_label.equals("Infinite_element");

    // Top control
    String[][] coefvals = am.getValidValues(dim, "Stype");
    EquListbox ctr_stype = new EquListbox(dlg, "scaling_type_list", "Stype", coefvals[0], coefvals[1]);
    addRow(iRow++, null, "Type_of_" + inf_label + ":", ctr_stype, null);

    FlStringList coord_list = new FlStringList();
    FlStringList cyl_list = new FlStringList();
    FlStringList sph_list = new FlStringList();
    FlStringList rad_list = new FlStringList();
    FlStringList userdef_list = new FlStringList();

    // Controls enabled by each check box
    FlHashMap x0_enablemap = new FlHashMap();

    // Headers
    String[] hdr = dlg.hasUnits() ? new String[] { "inf_header_value", "inf_header_unit", "inf_header_descr" }
                                  : new String[] { "inf_header_value", "inf_header_descr" };
    addHeaders(iRow++, new EquString[] { null, null, null,
                      new EquString(dlg, hdr[0], "Value/Expression"),
                      dlg.hasUnits() ? new EquString(dlg, hdr[1], "Unit") : null,
                      new EquString(dlg, hdr[dlg.hasUnits() ? 2 : 1], "Description")  });

    // The first row after the headers; the cylindrical/spherical and user-defined groups restart
    // numbering here so they occupy the same grid rows as the Cartesian group.
    int iRow0 = iRow;
    if (!axi) {
      // Cartesian scaling

      // Coordinates and scaling
      String[][] d_descr = new String[dim][2];
      // Only column 0 of d_descr feeds row labels; it pairs the stretched/absorbing wording with
      // each coordinate name from sDimCompute.
      for (int i=0;i<dim;i++) {
        d_descr[i][0] = (inf ? "Stretched_in_direction" : "Absorbing_in_direction")  + "#" + s[i];
        d_descr[i][1] = (inf ? "Stretched_in_direction" : "Absorbing_in_direction") + "#" + s[i] + "l";
      }
      for (int j=0; j<dim; j++) {
        FlStringList r_list = new FlStringList();
        EquCheck ctr_scdr = new EquCheck(dlg, "x_check" + (j+1), "coordOn", j, "");
        coord_list.add(ctr_scdr.getTag());
        EquEdit edt_d = new EquEdit(dlg, "d_edit" + (j+1), "Sd", new int[] {j});
        EquEdit edt_r0 = new EquEdit(dlg, "r0_edit" + (j+1), "S0", new int[] {j});
        // addEditRow returns the tags of the controls it placed in the row; they are gathered so
        // the check box can enable them and the list box can show them.
        r_list.addAll(Em_Util.addEditRow(iRow++, this, dlg, ctr_scdr,
                new EquString(dlg, "check_descr" + (j+1), d_descr[j][0]),
                edt_d, new EquString(dlg, "check_post" + (j+1), "Width_in_direction#"
                                    + s[j]), true).toArray());
        if (inf_label.equals("Infinite_element")) {
          r_list.addAll(Em_Util.addEditRow(iRow++, this, dlg, "r0"+(j+1),
              "#<html>" + s[j] + "<sub>inner</sub>", edt_r0, "Inner_coordinate#" + s[j]).toArray());
        }
        // All row tags, the check box included, go into the Cartesian show list. Removing the
        // check box afterwards keeps it out of its own enable list, so it never disables itself.
        coord_list.addAll(r_list.toArray());
        r_list.remove(ctr_scdr.getTag());
        x0_enablemap.put(ctr_scdr, r_list);
      }
      EquEdit[] x0_edts = new EquEdit[dim];
      for (int j=0; j<dim; j++) {
        x0_edts[j] = new EquEdit(dlg, "x0_edit" + (j+1), "srcpnt", new int[] {j});
        // Builds the source-point label reused by the center rows; with coordinate names x, y, z
        // it becomes "x<sub>0</sub>, y<sub>0</sub>, z<sub>0</sub>".
        sp= sp + (j>0 ? ", " : "") + s[j] + "<sub>0</sub>";
      }
      coord_list.addAll(Em_Util.addEditRow(iRow++, this, dlg, "x0", "#<html>" + sp, x0_edts,
            am.getCoeffDescr(dim, "srcpnt")).toArray());

      // Cylindrical and Spherical scaling
      int iRow1 = iRow0;
      EquEdit edt_dr = new EquEdit(dlg, "dr_edit", "dr");
      if (dim > 2) {
        EquCheck ctr_dr = new EquCheck(dlg, "r_check", "rOn", "");
        // The check-box row and the plain-label row below both use the same iRow1, because the
        // second call increments it after use. Cylindrical later keeps the check-box version and
        // spherical keeps the plain label.
        sph_list.addAll(Em_Util.addEditRow(iRow1, this, dlg, ctr_dr,
                new EquString(dlg, "dr_prestr", inf ? "Stretched_in_direction#r"
                                                    : "Absorbing_in_direction#r"),
                edt_dr, new EquString(dlg, "dr_poststr", "Width_in_direction#r"), true).toArray());
        sph_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, null,
                    new EquString(dlg, "dr_prestr2", inf ? "Stretched_in_direction#r"
                                                         : "Absorbing_in_direction#r"),
                     null, null, false).toArray());
        EquEdit edt_r0 = new EquEdit(dlg, "R0_edit", "R0");
        sph_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, "R0", "#<html>r<sub>inner</sub>",
              edt_r0, am.getCoeffDescr(dim, "R0")).toArray());
        // cyl_list copies every radial row before the spherical list loses the check box tag. The
        // enable map receives its own copy, so the removals on the next lines do not shrink what
        // ctr_dr enables.
        cyl_list.addAll(sph_list.toArray());
        sph_list.remove(ctr_dr.getTag());
        x0_enablemap.put(ctr_dr, new FlStringList(sph_list.toArray()));
        cyl_list.remove("dr_prestr2");
        sph_list.remove("dr_prestr");

        // Center
        EquEdit[] x03_edts = new EquEdit[dim];
        for (int j=0; j<dim; j++)
          x03_edts[j] = new EquEdit(dlg, "x03_edit" + (j+1), "srcpnt", new int[] {j});
        // iRow1 is not incremented here, so the spherical center row shares its grid row with the
        // cylindrical axial check-box row added next.
        sph_list.addAll(Em_Util.addEditRow(iRow1, this, dlg, "x03", "#<html>" + sp, x03_edts,
              am.getCoeffDescr(dim, "srcpnt")).toArray());

        // Axis
        FlStringList ax_list = new FlStringList();
        // This axial check box reuses the Cartesian tag numbering: it gets index dim+1, controls
        // coordinate index dim-1 and takes the last direction's label.
        EquCheck ctr_phi = new EquCheck(dlg, "x_check" + (dim+1), "coordOn", dim-1, "");
        cyl_list.add(ctr_phi.getTag());
        EquEdit edt_d1 = new EquEdit(dlg, "d_edit" + (dim+1), "Sd", new int[] {dim-1});
        EquEdit edt_r01 = new EquEdit(dlg, "r0_edit" + (dim+1), "S0", new int[] {dim-1});
        ax_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, ctr_phi,
                new EquString(dlg, "check_descr" + (dim+1), d_descr[dim-1][0]),
                edt_d1, new EquString(dlg, "check_poststr" + (dim+1),
                                  "Width_in_direction#" + s[dim-1]), true).toArray());
        if (inf_label.equals("Infinite_element")) {
          ax_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, "r0"+(dim+1),
                "#<html>" + s[dim-1] + "<sub>inner</sub>", edt_r01, "Inner_coordinate#" + s[dim-1]).toArray());
        }
        cyl_list.addAll(ax_list.toArray());
        ax_list.remove(ctr_phi.getTag());
        x0_enablemap.put(ctr_phi, ax_list);
        // Header tags are appended to each show list so the headers stay visible for whichever
        // type is selected.
        sph_list.addAll(hdr);
      } else {
        // Without a third dimension the cylindrical case has plain dr and R0 rows with no check
        // box. In this branch sph_list stays empty.
        cyl_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, "dr", "#<html>\u0394<sub>r</sub>",
             edt_dr, "Width_in_direction#r").toArray());
        EquEdit edt_r0 = new EquEdit(dlg, "R0_edit", "R0");
        cyl_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, "R0", "#<html>r<sub>inner</sub>",
              edt_r0, am.getCoeffDescr(dim, "R0")).toArray());
      }

      // Center
      EquEdit[] x02_edts = new EquEdit[dim];
      for (int j=0; j<dim; j++)
        x02_edts[j] = new EquEdit(dlg, "x02_edit" + (j+1), "srcpnt", new int[] {j});
      // The center row reuses the label sp built during the Cartesian loop.
      cyl_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, "x02", "#<html>" + sp,
        x02_edts, am.getCoeffDescr(dim, "srcpnt")).toArray());

      // Axis
      if (dim == 3) {
        EquEdit[] ax_edts = new EquEdit[dim];
        for (int j=0; j<dim; j++)
          ax_edts[j] = new EquEdit(dlg, "axis_edit" + (j+1), "srcaxis", new int[] {j});
        cyl_list.addAll(Em_Util.addEditRow(iRow1++, this, dlg, "axis", "#<html><b>r</b><sub>axis</sub>",
          ax_edts, am.getCoeffDescr(dim, "srcaxis")).toArray());
      }

      coord_list.addAll(hdr);
      cyl_list.addAll(hdr);
    } else if (dim>1) {
      // Axisymmetry 2D
      cyl_list.addAll(hdr);
      sph_list.addAll(hdr);

      // Label for the z coordinate of the source point
      String szm = s[1] + "<sub>0</sub>";
      for (int j=0; j<dim; j++) {
        FlStringList r_list = new FlStringList();
        EquCheck x_check = new EquCheck(dlg, "x_check" + (j+1), "coordOn", j, "");
        EquEdit dEdt = new EquEdit(dlg, "d_edit" + (j+1), "Sd",  new int[] {j});
        EquEdit r0Edt = new EquEdit(dlg, "r0_edit" + (j+1), "S0",  new int[] {j});
        // The check-box row is placed at iRow without incrementing. For j==0 the spherical
        // plain-label row goes on the same row before iRow advances; for other j the row is only
        // skipped.
        r_list.addAll(Em_Util.addEditRow(iRow, this, dlg, x_check, new EquString(dlg, "d_prestr" + (j+1),
                              inf ? "Stretched_in_direction#" + s[j] : "Absorbing_in_direction#" + s[j]), dEdt,
                              new EquString(dlg, "d_poststr" + (j+1), "Width_in_direction#" + s[j]), true).toArray());
        if (j==0) {
          sph_list.addAll(Em_Util.addEditRow(iRow++, this, dlg, null,
              new EquString(dlg, "d_prestr3",
                            inf ? "Stretched_in_direction#" + s[j]
                                : "Absorbing_in_direction#" + s[j]), null, null, false).toArray());
        } else {
          iRow++;
        }

        // The j==0 inner-coordinate row is added even when inf_label is not "Infinite_element";
        // other directions get it only for infinite elements.
        if (inf_label.equals("Infinite_element") || j==0) {
          r_list.addAll(Em_Util.addEditRow(iRow++, this, dlg, "r0" + (j+1),
              "#<html>" + s[j] + "<sub>inner</sub>", r0Edt, "Inner_coordinate#" + s[j]).toArray());
        }
        cyl_list.addAll(r_list.toArray());
        r_list.remove(x_check.getTag());
        if (j == 0) {
          // Spherical takes the first direction's rows minus the check box and its label
          // d_prestr1, relying on d_prestr3 as the visible label instead. Its z02 row sits at
          // iRow, the grid row the next direction's check box will use.
          sph_list.addAll(r_list.toArray());
          sph_list.remove("d_prestr" + (j+1));
          EquEdit[] yEdts = new EquEdit[1];
          yEdts[0] = new EquEdit(dlg, "z02_edit", "srcpnt", new int[] { 1 });
          sph_list.addAll(Em_Util.addEditRow(iRow, this, dlg, "z02", "#<html>" + szm, yEdts,
                                        am.getCoeffDescr(dim, "srcpnt")).toArray());
        }

        x0_enablemap.put(x_check, r_list);
      }

      // Source point
      EquEdit[] yEdts = new EquEdit[1];
      yEdts[0] = new EquEdit(dlg, "z0_edit", "srcpnt", new int[] { 1 });
      // The cylindrical source-point row goes on the row after the loop, which no other row in
      // this branch uses.
      cyl_list.addAll(Em_Util.addEditRow(iRow, this, dlg, "z0", "#<html>" + szm, yEdts,
                                    am.getCoeffDescr(dim, "srcpnt")).toArray());

    } else {
      // 1D
      rad_list.addAll(hdr);
      EquEdit edt_d = new EquEdit(dlg, "d_edit0", "Sd", new int[] {0});
      // The 1D case has no check box and always uses the stretched wording, whatever inf_label is.
      rad_list.addAll(Em_Util.addEditRow(iRow++, this, dlg, "rd",
          "Stretched_in_direction#" + s[0],
                      edt_d, "Width_in_direction#" + s[0]).toArray());
      EquEdit edt_r0 = new EquEdit(dlg, "r0_edit0", "S0", new int[] {0});
      rad_list.addAll(Em_Util.addEditRow(iRow++, this, dlg, "r01",
          "#<html>" + s[0] + "<sub>inner</sub>",
          edt_r0, "Inner_coordinate#" + s[0]).toArray());
    }

    // User defined scaling
    int iRow2 = iRow0;
    EquEdit[] userdef_edt = new EquEdit[dim];
    String user = "";
    for (int j=0; j<dim; j++) {
      userdef_edt[j] =  new EquEdit(dlg, "X_edit" + (j+1), "user", new int[] {j});
      // Builds the row label from the coordinate names; with x, y it becomes "Sx, Sy".
      user = user + (j>0 ? ", " : "") + "S" + s[j];
    }
    userdef_list.addAll(Em_Util.addEditRow(iRow2++, this, dlg, "X", "#" + user,
          userdef_edt, "User_defined_coordinates").toArray());
    userdef_list.addAll(hdr);

    // Applies the collected map so toggling each direction check box enables or disables exactly
    // the tags gathered for its rows.
    Iterator i = x0_enablemap.keySet().iterator();
    while (i.hasNext()) {
      EquControl key = (EquControl) i.next();
      key.setEnableControls(((FlStringList) x0_enablemap.get(key)).toArray());
    }
    ctr_stype.setShowControls("coord", coord_list.toArray());
    ctr_stype.setShowControls("cyl", cyl_list.toArray());
    ctr_stype.setShowControls("sph", sph_list.toArray());
    // Spherical and radial lists are also enabled by the list box itself, since those lists carry
    // no visible check box to enable their width fields.
    ctr_stype.setEnableControls("sph", sph_list.toArray());
    ctr_stype.setShowControls("rad", rad_list.toArray());
    ctr_stype.setEnableControls("rad", rad_list.toArray());
    ctr_stype.setShowControls("userdef", userdef_list.toArray());
  }
}
