package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.api.server.XFem;
import com.mivalio.cad.Cad3Part;
import com.mivalio.commands.CadImportCmd;
import com.mivalio.commands.CadRepairCommand;
import com.mivalio.commands.CadSyncCmd;
import com.mivalio.commands.ECADImportCmd;
import com.mivalio.commands.EvalConstCommand;
import com.mivalio.commands.Extend2DMeshCmd;
import com.mivalio.commands.GenerateGeomCmd;
import com.mivalio.commands.Geom2DExtendCmd;
import com.mivalio.commands.GeomInfoCmd;
import com.mivalio.commands.GeometricPropCmd;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.SymbolCommand;
import com.mivalio.commands.GlobalPlotCommand;
import com.mivalio.commands.CrossDomainPlotCmd;
import com.mivalio.commands.DefaultSolPropCmd;
import com.mivalio.commands.FilletChamferCmd;
import com.mivalio.commands.FlCommand;
import com.mivalio.commands.FunctionPlotEvalCommand;
import com.mivalio.commands.GeomArrayCmd;
import com.mivalio.commands.GeomCoerceCmd;
import com.mivalio.commands.GeomCompCmd;
import com.mivalio.commands.GeomCopyPasteCmd;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.GeomDelCmd;
import com.mivalio.commands.GeomEditCmd;
import com.mivalio.commands.GeomExportCmd;
import com.mivalio.commands.GeomImportCmd;
import com.mivalio.commands.GeomInsertCommand;
import com.mivalio.commands.GeomEmbedCmd;
import com.mivalio.commands.GeomExtrudeCmd;
import com.mivalio.commands.GeomMeshExportCmd;
import com.mivalio.commands.GeomMirrorCmd;
import com.mivalio.commands.GeomMoveCmd;
import com.mivalio.commands.GeomRemoveCmd;
import com.mivalio.commands.GeomRevolveCmd;
import com.mivalio.commands.GeomRotateCmd;
import com.mivalio.commands.GeomScaleCmd;
import com.mivalio.commands.GeomSplitCmd;
import com.mivalio.commands.GeomTangentCmd;
import com.mivalio.commands.LicenseCommand;
import com.mivalio.commands.LoadCommand;
import com.mivalio.commands.MeshCommand;
import com.mivalio.commands.MeshExtendCommand;
import com.mivalio.commands.MeshImportCmd;
import com.mivalio.commands.MeshStatisticsCommand;
import com.mivalio.commands.ParserCommand;
import com.mivalio.commands.PlotCommand;
import com.mivalio.commands.PostExportCmd;
import com.mivalio.commands.PostServerCmd;
import com.mivalio.commands.PostAnimateCmd;
import com.mivalio.commands.PostIntCommand;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.commands.PostMovieParamCmd;
import com.mivalio.commands.PostSumCommand;
import com.mivalio.commands.RetrieveDrawCommand;
import com.mivalio.commands.RetrieveGeometryCommand;
import com.mivalio.commands.RetrieveMeshCommand;
import com.mivalio.commands.RetrieveSolutionCommand;
import com.mivalio.commands.RunnerCmd;
import com.mivalio.commands.SaveCommand;
import com.mivalio.commands.ServerInfoCmd;
import com.mivalio.commands.SolutionInfoCmd;
import com.mivalio.commands.SolveCommand;
import com.mivalio.commands.FemExportCmd;
import com.mivalio.commands.FemsimCommand;
import com.mivalio.commands.TransferFileCommand;
import com.mivalio.api.client.MFileInfo;
import com.mivalio.api.client.Solver;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.controls.FlCheckBoxMenuItem;
import com.mivalio.controls.FlDialog;
import com.mivalio.controls.FlLocale;
import com.mivalio.controls.FlMenu;
import com.mivalio.geom.BezierSegment;
import com.mivalio.geom.JBezier2D;
import com.mivalio.geom.JLine;
import com.mivalio.geom.JPoint;
import com.mivalio.geom.DxfReader;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.InventorImport;
import com.mivalio.geom.SolidWorksImport;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.JPrim3D;
import com.mivalio.geom.JPrimitive3D;
import com.mivalio.geom.JSolid1D;
import com.mivalio.geom.WorkPlane;
import com.mivalio.geom.ecad.ECADFile;
import com.mivalio.geom.ecad.ECADTable;
import com.mivalio.geom.ecad.ECADUtil;
import com.mivalio.geom.ecad.GDSFile;
import com.mivalio.geom.ecad.NetexFile;
import com.mivalio.geom.ecad.ODBppXReader;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.mesh.MeshPlotManager;
import com.mivalio.mesh.MeshPlotType;
import com.mivalio.mesh.ScriptMeshScaler;
import com.mivalio.post.PlotCallback;
import com.mivalio.post.PlotCmdData;
import com.mivalio.post.PlotType;
import com.mivalio.post.PostLineSettings;
import com.mivalio.post.PostCrossDomainGenData;
import com.mivalio.post.CrossDomainPlotType;
import com.mivalio.post.PostDeformData;
import com.mivalio.post.PostGeneralData;
import com.mivalio.post.PostMovieParam;
import com.mivalio.post.PostPlot;
import com.mivalio.post.PostUtil;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.FL;
import com.mivalio.server.FlRunInfo;
import com.mivalio.server.ServerProxy;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.xmesh.Solution;
import com.mivalio.util.Prop;
import com.mivalio.view.PlotMesh;
import com.mivalio.view.PlotScene;
import com.mivalio.view.PlotView;
import com.mivalio.view.PlotView2;
import com.mivalio.view.PlotView3;
import com.mivalio.view.aa;
import com.mivalio.view.u;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/**
 * The menus of the main window, one menu bar per space dimension (1 to 3), each with the menus
 * File, Edit, Draw, Physics, Mesh, Solve, Postprocessing, Options and Help. A part adds an item
 * with one line:
 * <pre>
 *   MenuManager.add("Draw", new FlAction("rect", "Rectangle", new String[] {"Width=1", "Height=1"},
 *                   args -> new GeomCreateCmd(...)));
 * </pre>
 * (all space dimensions) or add(menu, action, nsdims) for one.
 * <p>
 * The items of the commands' jobs are added here: each asks for the command's arguments in a
 * plain dialog ("Objects" are draw-object labels, empty for all; vectors are numbers or
 * expressions separated by blanks), builds the command and runs it through the command manager.
 */
public class MenuManager {
    static final String[] MENUS = {"File", "Edit", "Draw", "Physics", "Mesh", "Solve", "Postprocessing",
                                   "Options", "Help"};

    private static final JMenuBar[] bars = new JMenuBar[3];
    private static final Map<String, FlMenu>[] menus = newMenus();
    /** Solve > Plot While Solving: the plots shown are repeated on the solutions a run reaches. */
    private static final JToggleButton.ToggleButtonModel plotWhileSolving = new JToggleButton.ToggleButtonModel();

    static {
        addCommandItems();
    }

    private MenuManager() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, FlMenu>[] newMenus() {
        Map<String, FlMenu>[] m = new Map[3];
        for (int d = 0; d < 3; d++) {
            m[d] = new LinkedHashMap<String, FlMenu>();
            bars[d] = new JMenuBar();
            for (String name : MENUS) {
                FlMenu menu = new FlMenu(name);
                m[d].put(name, menu);
                bars[d].add(menu);
            }
        }
        return m;
    }

    /** The menu called name of the menu bar for nsdims space dimensions, or null. */
    public static FlMenu getMenu(String name, int nsdims) {
        return nsdims < 1 || nsdims > 3 ? null : menus[nsdims - 1].get(name);
    }

    /** Adds an item for action to the menu called menu, for every space dimension. */
    public static void add(String menu, FlAction action) {
        for (int d = 1; d <= 3; d++)
            add(menu, action, d);
    }

    /** Adds an item for action to the menu called menu of the menu bar for nsdims. */
    public static JMenuItem add(String menu, FlAction action, int nsdims) {
        return add(menu, new JMenuItem(action), nsdims);
    }

    /** Adds item (e.g. a check box item) to the menu called menu of the menu bar for nsdims. */
    public static JMenuItem add(String menu, JMenuItem item, int nsdims) {
        getMenu(menu, nsdims).add(item);
        return item;
    }

    static JMenuBar getMenuBar(int nsdims) {
        return bars[nsdims - 1];
    }

    // ------------------------------------------------------------------ the commands' items

    /** A job of several commands, run with the values typed for its argument keys. */
    private interface Job {
        void run(String[] args) throws FlException;
    }

    private static void addCommandItems() {
        // Draw: primitives
        add("Draw", new FlAction("interval", "Interval", new String[] {"Start=0", "End=1"},
            a -> new GeomCreateCmd(new JSolid1D(num(a[0]), num(a[1])), "Interval", views().getUniqueLabel("I"))), 1);
        add("Draw", new FlAction("rect", "Rectangle", new String[] {"Width=1", "Height=1", "Corner=0 0"},
            a -> new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, a[0], a[1], JPrim2D.CORNER, vec(a[2])[0], vec(a[2])[1], "0"),
                                   "Rectangle", views().getUniqueLabel("R"))), 2);
        add("Draw", new FlAction("circle", "Circle", new String[] {"Radius=0.5", "Center=0 0"},
            a -> new GeomCreateCmd(new JPrim2D(JPrim2D.CIRC, true, a[0], JPrim2D.CENTER, vec(a[1])[0], vec(a[1])[1], "0"),
                                   "Circle", views().getUniqueLabel("C"))), 2);
        add("Draw", new FlAction("block", "Block", new String[] {"Size=1 1 1", "Corner=0 0 0"},
            a -> new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, vec(a[0] + " corner"), vec(a[1]), new String[] {"0", "0", "1"}, "0"),
                                   "Block", views().getUniqueLabel("BLK"))), 3);
        add("Draw", new FlAction("sphere", "Sphere", new String[] {"Radius=1", "Center=0 0 0"},
            a -> new GeomCreateCmd(new JPrim3D(JPrim3D.SPHERE, true, new String[] {a[0]}, vec(a[1]), new String[] {"0", "0", "1"}, "0"),
                                   "Sphere", views().getUniqueLabel("SPH"))), 3);
        add("Draw", new FlAction("cylinder", "Cylinder", new String[] {"Radius=1", "Height=1", "Base_center=0 0 0", "Axis=0 0 1"},
            a -> new GeomCreateCmd(new JPrim3D(JPrim3D.CYLINDER, true, new String[] {a[0], a[1]}, vec(a[2]), vec(a[3]), "0"),
                                   "Cylinder", views().getUniqueLabel("CYL"))), 3);
        add("Draw", new FlAction("econe", "Cone", new String[] {"Semi-axes=1 1", "Height=1", "Top_displacement=0 0", "Top_ratio=0",
                                                                "Base_center=0 0 0", "Axis=0 0 1"},
            a -> new GeomCreateCmd(new JPrimitive3D(JPrimitive3D.ECONE, gencyl(a), vec(a[4]), vec(a[5])), "Cone", views().getUniqueLabel("ECO"))), 3);
        add("Draw", new FlAction("pyramid", "Pyramid", new String[] {"Base_lengths=1 1", "Height=1", "Top_displacement=0 0", "Top_ratio=0",
                                                                     "Base_center=0 0 0", "Axis=0 0 1"},
            a -> new GeomCreateCmd(new JPrimitive3D(JPrimitive3D.PYRAMID, gencyl(a), vec(a[4]), vec(a[5])), "Pyramid", views().getUniqueLabel("PYR"))), 3);
        add("Draw", new FlAction("hexahedron", "Hexahedron", new String[] {"Corners=0 0 0 0 1 0 1 1 0 1 0 0 0 0 1 0 1 1 1 1 1 1 0 1"},
            a -> new GeomCreateCmd(new JPrimitive3D(JPrimitive3D.HEXAHEDRON, points(a[0], 3)), "Hexahedron", views().getUniqueLabel("HEX"))), 3);
        add("Draw", new FlAction("tetrahedron", "Tetrahedron", new String[] {"Corners=0 0 0 1 0 0 0 1 0 0 0 1"},
            a -> new GeomCreateCmd(new JPrimitive3D(JPrimitive3D.TETRAHEDRON, points(a[0], 3)), "Tetrahedron", views().getUniqueLabel("TET"))), 3);
        add("Draw", new FlAction("point", "Point", new String[] {"Coordinates"},
            a -> new GeomCreateCmd(new JPoint(points(a[0], nsdims()), nsdims()), "Point", views().getUniqueLabel("PT"))));
        for (int d = 2; d <= 3; d++) {
            final int nsd = d;
            add("Draw", new FlAction("line", "Line", new String[] {"Coordinates", "Closed=no"},
                a -> new GeomCreateCmd(new JLine(points(a[0], nsd), nsd, a[1].equals("yes") ? JLine.CLOSED_POLYLINE : JLine.POLYLINE),
                                       "Line", views().getUniqueLabel(a[1].equals("yes") ? "CO" : "B"))), d);
        }
        add("Draw", new FlAction("bezier", "Bezier_Curve", new String[] {"Control_points", "Degree=2", "Solid=no"},
            a -> new GeomCreateCmd(bezier(points(a[0], 2), (int) num(a[1]), a[2].equals("yes")), "Bezier_Curve",
                                   views().getUniqueLabel(a[2].equals("yes") ? "CO" : "B"))), 2);
        item("Draw", "tangent", "Tangent", () -> tangentKeys(),
            a -> run(new GeomTangentCmd(tags(a[0])[0], 1, ints(a[1])[0] - 1, a[2], new String[][] {vec(a[3])})), 2);
        item("Draw", "editobject", "Edit_Object", new String[] {"Object", "Coordinates"},
            a -> run(new GeomEditCmd(2, tags(a[0])[0], a[0], null, vec(a[1]))), 2);
        item("Draw", "geometry", "Switch_Geometry", () -> new String[] {"Geometry=" + Gui.getModelManager().b().c()},
            a -> switchGeometry(a[0]));
        // a geometry that its drawing no longer describes (after Extrude Mesh or a mesh import) goes back to
        // Draw mode with its analyzed geometry as the drawing (5), or with the drawing it had (4)
        item("Draw", "useanalyzed", "Use_Analyzed_Geometry_in_Draw_Mode", new String[0],
            a -> run(new GenerateGeomCmd(5, Gui.getModelManager().b().c())));
        item("Draw", "useoriginal", "Use_Original_Draw_Mode", new String[0],
            a -> run(new GenerateGeomCmd(4, Gui.getModelManager().b().c())));
        item("Draw", "assembly", "Use_Assembly", () -> new String[] {"Assembly=" + (Gui.getModelManager().b().i().getBoolean("draw.assembly") ? "on" : "off")},
            a -> Gui.getModelManager().b().i().putBoolean("draw.assembly", a[0].trim().equals("on")));
        // Draw: transformations, copies, deletion
        add("Draw", new FlAction("move", "Move", new String[] {"Objects", "Displacement=1 0"},
            a -> new GeomMoveCmd(tags(a[0]), vec(a[1]))));
        add("Draw", new FlAction("rotate", "Rotate", new String[] {"Objects", "Angle=90", "Center=0 0"},
            a -> new GeomRotateCmd(tags(a[0]), a[1], null, vec(a[2]))), 2);
        add("Draw", new FlAction("rotate", "Rotate", new String[] {"Objects", "Angle=90", "Axis=0 0 1", "Center=0 0 0"},
            a -> new GeomRotateCmd(tags(a[0]), a[1], vec(a[2]), vec(a[3]))), 3);
        add("Draw", new FlAction("scale", "Scale", new String[] {"Objects", "Scale_factors=2 2", "Center=0 0"},
            a -> new GeomScaleCmd(tags(a[0]), vec(a[1]), vec(a[2]))));
        add("Draw", new FlAction("mirror", "Mirror", new String[] {"Objects", "Point=0 0", "Normal=1 0"},
            a -> new GeomMirrorCmd(tags(a[0]), vec(a[1]), vec(a[2]))));
        add("Draw", new FlAction("copy", "Copy", new String[] {"Objects"}, a -> new GeomCopyPasteCmd(tags(a[0]), 1)));
        add("Draw", new FlAction("paste", "Paste", new String[] {"Displacement=0 0"},
            a -> new GeomCopyPasteCmd(clipboardTags(), nums(a[0]), 2)));
        add("Draw", new FlAction("array", "Array", new String[] {"Objects", "Displacement=1 0", "Size=2 1"},
            a -> new GeomArrayCmd(tags(a[0]), vec(a[1]), vec(a[2]))));
        add("Draw", new FlAction("delete", "Delete", new String[] {"Objects"}, a -> new GeomRemoveCmd(tags(a[0]))));
        add("Draw", new FlAction("delinterior", "Delete_Interior_Boundaries", new String[] {"Objects"},
            a -> new GeomDelCmd(tags(a[0]))));
        add("Draw", new FlAction("split", "Split_Object", new String[] {"Objects"}, a -> new GeomSplitCmd(tags(a[0]))));
        add("Draw", new FlAction("coerce", "Coerce_to_Solid", new String[] {"Objects"},
            a -> new GeomCoerceCmd(tags(a[0]), 4, null)));
        // Draw: composite objects and boolean operations
        add("Draw", new FlAction("composite", "Create_Composite_Object", new String[] {"Objects", "Formula"},
            a -> comp("Composite", tags(a[0]), a[1])));
        add("Draw", new FlAction("union", "Union", new String[] {"Objects"}, a -> comp("Union", tags(a[0]), "+")));
        add("Draw", new FlAction("difference", "Difference", new String[] {"Objects"}, a -> comp("Difference", tags(a[0]), "-")));
        add("Draw", new FlAction("intersection", "Intersection", new String[] {"Objects"},
            a -> comp("Intersection", tags(a[0]), "*")));
        // Draw: fillet, chamfer, extrude, revolve (2D)
        add("Draw", new FlAction("fillet", "Fillet", new String[] {"Objects", "Vertices=1", "Radius=0.1"},
            a -> fillet(1, tags(a[0]), a[1], a[2])), 2);
        add("Draw", new FlAction("chamfer", "Chamfer", new String[] {"Objects", "Vertices=1", "Distance=0.1"},
            a -> fillet(2, tags(a[0]), a[1], a[2])), 2);
        add("Draw", new FlAction("extrude", "Extrude", new String[] {"Objects", "Distance=1"},
            a -> new GeomExtrudeCmd(tags(a[0]), nextModel(), a[1], new String[] {"1", "1"}, new String[] {"0", "0"},
                                    "0", true, "EXT1", workPlane())), 2);
        add("Draw", new FlAction("revolve", "Revolve", new String[] {"Objects", "Angles=0 360", "Axis_point=0 0", "Axis_direction=0 1"},
            a -> new GeomRevolveCmd(tags(a[0]), nextModel(), vec(a[1]), vec(a[2]), plus(vec(a[2]), vec(a[3])), "REV1", workPlane())), 2);
        add("Draw", new FlAction("embed", "Embed", new String[] {"Objects"},
            a -> new GeomEmbedCmd(tags(a[0]), nextModel(), "EMB1", workPlane())), 2);
        item("Draw", "workplane", "Work-Plane_Settings", new String[] {"Plane=xy", "Offset=0"},
            a -> setWorkPlane(a[0], a[1]), 2);
        // File: geometry import and export
        item("File", "importgeom", "Import_CAD_Data_From_File", new String[] {"File"}, a -> importGeometry(new File(a[0])));
        add("File", new FlAction("exportgeom", "Export_Geometry_Objects_to_File", new String[] {"Objects", "File"},
            a -> new GeomMeshExportCmd(GeomMeshExportCmd.GEOM, new File(a[1]), tags(a[0]), views().getLabels(tags(a[0])))));

        // Mesh
        item("Mesh", "meshinit", "Initialize_Mesh", new String[0], a -> mesh(1, new MeshParameters(null, nsdims())));
        item("Mesh", "meshrefine", "Refine_Mesh", new String[0], a -> mesh(2, new MeshParameters(null, nsdims())));
        item("Mesh", "meshscale", "Scale_Mesh", new String[] {"Mesh_size_scale=2"}, a -> scaleMesh(num(a[0])));
        for (int d = 2; d <= 3; d++) {
            item("Mesh", "meshmap", "Mapped_Mesh", new String[0], a -> mesh(8, new MapMeshParameters(null, null)), d);
            item("Mesh", "meshbndlayer", "Boundary_Layer_Mesh", new String[0], a -> boundaryLayerMesh(), d);
        }
        item("Mesh", "meshsweep", "Swept_Mesh", new String[] {"Source_faces=1", "Target_faces=2", "Element_layers=4"},
            a -> mesh(30, new SweptMeshParameters(ints(a[0]), ints(a[1]), a[2])), 3);
        item("Mesh", "meshimport", "Import_Mesh_From_File", new String[] {"File"}, a -> importMesh(new File(a[0])));
        add("Mesh", new FlAction("meshexport", "Export_Mesh_to_File", new String[] {"File"},
            a -> new GeomMeshExportCmd(GeomMeshExportCmd.MESH, new File(a[0]), new String[] {meshTag()}, null)));
        item("Mesh", "meshstat", "Mesh_Statistics", new String[0], a -> log(meshStatistics().toString()));
        item("Mesh", "meshdomstat", "Mesh_Statistics_of_Domains", new String[] {"Element_dimension=2", "Domains=1"},
            a -> log(domainStatistics((int) num(a[0]), ints(a[1])).toString()));
        item("Mesh", "meshdelete", "Delete_Elements", new String[] {"Subdomains=1"},
            a -> meshEdit(new MeshCommand(23, meshTag(), domains("subdomain", a[0]), Gui.getCurrFem(), meshCase(), Gui.getCurrMeshCase())));
        item("Mesh", "meshcopy", "Copy_Boundary_Mesh", new String[] {"Source_boundaries=1", "Target_boundaries=3"},
            a -> meshEdit(new MeshCommand(34, Gui.getCurrFem(), meshTag(), new CopyBoundaryMeshParameters(ints(a[0]), ints(a[1])),
                                          new MeshDomainParameters(), meshCase(), Gui.getCurrMeshCase())));
        item("Mesh", "meshconvert", "Convert_Mesh_Elements", new String[] {"Subdomains"},
            a -> meshEdit(new MeshCommand(35, meshTag(), domains("subdomain", a[0]), Gui.getCurrFem(), meshCase(), Gui.getCurrMeshCase())));
        item("Mesh", "meshextrude", "Extrude_Mesh", new String[] {"Objects", "Distance=1", "Element_layers"},
            a -> { String m = nextModel(); extendMesh(3, m, new GeomExtrudeCmd(tags(a[0]), m, a[1], new String[] {"1", "1"},
                                                                     new String[] {"0", "0"}, "0", true, "EXT1", workPlane()), a[2]); }, 2);
        item("Mesh", "meshrevolve", "Revolve_Mesh", new String[] {"Objects", "Angles=0 360", "Axis_point=0 0", "Axis_direction=0 1", "Element_layers"},
            a -> { String m = nextModel(); extendMesh(4, m, new GeomRevolveCmd(tags(a[0]), m, vec(a[1]), vec(a[2]), plus(vec(a[2]), vec(a[3])), "REV1",
                                                                     workPlane()), a[4]); }, 2);
        // destination 3 = draw objects and geometry: only the geometry bit (2) makes one of the mesh
        item("Mesh", "meshtogeom", "Create_Geometry_From_Mesh", new String[] {"Geometry"},
            a -> run(new GenerateGeomCmd(1, a[0].length() == 0 ? nextModel() : a[0], new FlProperties(), 3)));
        item("Mesh", "meshplot", "Plot_Mesh", new String[0], a -> meshPlots().updatePlots(Gui.getMeshLayer(), false));
        item("Mesh", "meshplotsettings", "Mesh_Plot_Parameters", new String[0], a -> meshPlotSettings());
        final FlCheckBoxMenuItem quality = new FlCheckBoxMenuItem(null);
        quality.setAction(new FlAction("meshqual", "Mesh_Quality", () -> meshPlots().setMeshVisible(quality.isSelected())));
        add("Mesh", quality, 2);

        // Solve
        item("Solve", "solve", "Solve_Problem", new String[0], a -> solve());
        add("Solve", new FlAction("solverparams", "Solver_Parameters", () -> solverParameters()));
        for (int d = 1; d <= 3; d++) {
            FlCheckBoxMenuItem w = new FlCheckBoxMenuItem(new FlAction("plotwhilesolving", "Plot_While_Solving", () -> { }));
            w.setModel(plotWhileSolving);
            add("Solve", w, d);
        }

        // Postprocessing
        add("Postprocessing", new FlAction("plot", "Plot_Parameters", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr()},
            a -> plot(a[0])));
        add("Postprocessing", new FlAction("arrow", "Arrow_Plot", () -> arrowKeys(PostUtil.getDefaultArrowExprs()), a -> arrow(a)));
        add("Postprocessing", new FlAction("bndplot", "Boundary_Plot", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr()},
            a -> plot(new PlotType("Boundary", 4, nsdims() - 1, new FlProperties[] {props("expr", a[0], "colorexpr", a[0])}), "bnd", null)));
        add("Postprocessing", new FlAction("contour", "Contour_Plot", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr(), "Levels=20"},
            a -> plot(new PlotType("Contour", 2, nsdims(), new FlProperties[] {props("expr", a[0], "colorexpr", a[0], "contourlevels", a[1])}),
                      "contour", null)));
        add("Postprocessing", new FlAction("deform", "Deformed_Shape_Plot",
            () -> FlStringUtil.merge(new String[] {"Expression=" + PostUtil.getDefaultExpr()}, arrowKeys(dependentVariables())),
            a -> plot(surface(a[0]), "surf", new PostDeformData(true, Arrays.copyOfRange(a, 1, a.length), null))));
        item("Postprocessing", "crossline", "Cross-Section_Plot", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr(),
            "Line_start=" + String.join(" ", Collections.nCopies(nsdims(), "0")), "Line_end=" + String.join(" ", Collections.nCopies(nsdims(), "1")),
            "Points=100"},
            a -> crossSection(3, a[0], line(nums(a[1]), nums(a[2]), (int) num(a[3])), null, "[" + a[1] + ";" + a[2] + "]"));
        item("Postprocessing", "crosspoint", "Cross-Section_Point_Plot", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr(),
            "Point=" + String.join(" ", Collections.nCopies(nsdims(), "0"))}, a -> crossSection(5, a[0], null, nums(a[1]), "[" + a[1] + "]"));
        item("Postprocessing", "symbols", "Symbol_Plot", () -> new String[] {"Expressions=" + PostUtil.getDefaultExpr(),
            "Element_dimension=" + (nsdims() - 1)}, a -> symbols(vec(a[0]), (int) num(a[1])));
        item("Postprocessing", "globalplot", "Global_Variables_Plot", new String[] {"Expressions=t"}, a -> globalPlot(vec(a[0])));
        item("Postprocessing", "functionplot", "Function_Plot", new String[] {"Expression", "Variable=x", "From=0", "To=1", "Points=100"},
            a -> functionPlot(a[0], a[1], FlArrayUtil.uniform(num(a[2]), num(a[3]), (int) num(a[4]))));
        item("Postprocessing", "integrate", "Subdomain_Integration", new String[] {"Expression=1"},
            a -> log(Arrays.toString((String[]) run(new PostIntCommand(props("expr", a[0], "edim", "" + nsdims(), "solnum", solnum()), true)).get(0))));
        item("Postprocessing", "bndintegrate", "Boundary_Integration", new String[] {"Expression=1"},
            a -> log(Arrays.toString((String[]) run(new PostIntCommand(props("expr", a[0], "edim", "" + (nsdims() - 1), "solnum", solnum()), true)).get(0))));
        item("Postprocessing", "datasum", "Data_Sum", () -> new String[] {"Expression=1", "Element_dimension=" + nsdims()},
            a -> log("" + ((double[][][]) run(new PostSumCommand(props("expr", a[0], "edim", a[1], "solnum", solnum()))).get(0))[0][0][0]));
        item("Postprocessing", "geomprops", "Geometric_Properties", new String[] {"Density=1"}, a -> geometricProperties(a[0]));
        item("Postprocessing", "interpolate", "Point_Evaluation", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr(),
            "Point=" + String.join(" ", Collections.nCopies(nsdims(), "0"))},
            a -> log(Arrays.deepToString((Object[]) run(new PostInterpCmd(new String[] {a[0]}, column(nums(a[1])), props("geomnum", "1", "solnum", solnum()))).get(0))));
        item("Postprocessing", "solnum", "Solution_to_Use", () -> new String[] {"Solution_number=" + (Integer.parseInt(solnum()) + 1)},
            a -> chooseSolution(a[0]));
        item("Postprocessing", "animate", "Animate", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr(), "Solution_numbers=1"},
            a -> animate(a[0], ints(a[1])));
        item("Postprocessing", "postexport", "Export_Postprocessing_Data", () -> new String[] {"Expression=" + PostUtil.getDefaultExpr(), "File"},
            a -> exportPostData(a[0], new File(a[1])));

        // File: ECAD import; Draw: CAD live link and repair (3D)
        item("File", "importecad", "Import_ECAD_Data_From_File", new String[] {"File"}, a -> importECAD(new File(a[0])));
        item("Draw", "cadsync", "CAD_Live_Link", new String[] {"CAD_program=SolidWorks"}, a -> cadSync(a[0]), 3);
        item("Draw", "cadrepair", "Repair_Object", new String[] {"Objects", "Repair_tolerance=1e-5"},
            a -> CadRepairCommand.repair(tags(a[0]), a[1]), 3);
        item("Draw", "cadknit", "Knit_Faces", new String[] {"Objects", "Repair_tolerance=1e-5"},
            a -> CadRepairCommand.knit(tags(a[0]), a[1]), 3);
        item("Draw", "cadfillgaps", "Fill_Gaps", new String[] {"Objects"}, a -> {
            for (String t : tags(a[0]))
                CadRepairCommand.fillGaps(t);
        }, 3);
        item("Draw", "cadconvert", "Convert_to_Geometry_Objects", new String[] {"Objects"},
            a -> CadRepairCommand.convertToComsol(tags(a[0])), 3);
        item("Draw", "caddetach", "Detach_Faces", new String[] {"Objects", "Faces=1"},
            a -> CadRepairCommand.detach(tags(a[0]), faces(tags(a[0]), a[1]), -1, -1), 3);
        item("Draw", "caddelete", "Delete_Faces", new String[] {"Objects", "Faces=1"},
            a -> CadRepairCommand.deleteFaces(tags(a[0]), faces(tags(a[0]), a[1]), -1, false), 3);
        String[][] defeature = {{"Short_Edges", "1e-3"}, {"Small_Faces", "1e-3"}, {"Sliver_Faces", "1e-3"},
                                {"Fillets", "1e-3"}, {"Spikes", "1e-3"}, {"Holes", "1e-3"}, {"Gaps", "1e-3"}};
        for (int k = 0; k < defeature.length; k++) {
            final int kind = k;
            item("Draw", "cadremove" + k, "Remove_" + defeature[k][0], new String[] {"Objects", "Maximum_size=" + defeature[k][1]},
                 a -> defeature(kind, tags(a[0]), a[1]), 3);
        }

        // File: model files and transfers
        item("File", "open", "Open", new String[] {"File"}, a -> open(new File(a[0])));
        item("File", "save", "Save", new String[] {"File"}, a -> save(new File(a[0])));
        item("File", "insertgeom", "Insert_Geometry_From_Model_File", new String[] {"File"}, a -> insert(new File(a[0])));
        add("File", new FlAction("resethistory", "Reset_Model_History", () -> Gui.getCommandManager().resetHistory()));
        item("File", "femsim", "Export_FEM_Structure_as_Simulink", FemsimParameters.SIMULINK_ARGUMENTS,
            a -> femsim(FemsimParameters.simulink(a)));
        add("File", new FlAction("femexport", "Export_FEM_Structure_to_MATLAB", new String[] {"Variable_name=fem"},
            a -> new FemExportCmd(CoreUtil.getXFem(), a[0])));
        add("File", new FlAction("geomimportml", "Import_Geometry_Objects_from_MATLAB", new String[] {"Variables"},
            a -> new GeomImportCmd(a[0])));
        add("File", new FlAction("geomexportml", "Export_Geometry_Objects_to_MATLAB", new String[] {"Objects"},
            a -> new GeomExportCmd(a[0])));
        add("File", new FlAction("toserver", "Transfer_File_to_Server", new String[] {"File", "Server_file"},
            a -> new TransferFileCommand(new File(a[0]), a[1])));
        add("File", new FlAction("fromserver", "Transfer_File_from_Server", new String[] {"Server_file", "File"},
            a -> new TransferFileCommand(2, new File(a[1]), a[0])));

        // Physics: the circuit editor
        MenuManager.add("Physics", new FlAction("spiceeditor", "SPICE_Circuit_Editor", () -> com.mivalio.em.io.SpiceImportDlg.open()));
        // Physics: the equilibrium equations of a mass balance (EquilibriumProp.setEquations)
        item("Physics", "equilibrium", "Equilibrium_Reactions", new String[] {"Stoichiometry", "Equilibrium_reactions",
            "Slave_species", "Equilibrium_equations", "Reaction_rates"}, a -> EquilibriumReactions.set(a));

        // Options and Help
        item("Options", "evaluate", "Evaluate_Expression", new String[] {"Expression"},
            a -> log(a[0] + " = " + Arrays.toString((double[]) run(new ParserCommand(new String[] {a[0]})).get(0))));
        item("Options", "constants", "Constants", () -> new String[] {"Constants=" + constants()}, a -> setConstants(a[0]));
        item("Help", "license", "License_Information", new String[] {"Feature"}, a -> run(new LicenseCommand(a[0])));
        item("Help", "serverinfo", "Server_Information", new String[0],
            a -> log(run(new ServerInfoCmd(2)).getString(0) + ", " + run(new ServerInfoCmd(5)).getString(0)));
    }

    /** Adds an item that asks for argKeys and runs job, for nsdims (all when none are given). */
    private static void item(String menu, String id, String labelKey, String[] argKeys, Job job, int... nsdims) {
        item(menu, id, labelKey, () -> argKeys, job, nsdims);
    }

    /** As above, with the argument keys made each time the item is chosen. */
    private static void item(String menu, String id, final String labelKey, final FlAction.ArgumentKeys argKeys, final Job job,
                             int... nsdims) {
        FlAction action = new FlAction(id, labelKey, () -> {
            String[] args = FlAction.askArguments(labelKey, argKeys.get());
            if (args != null)
                job.run(args);
        });
        if (nsdims.length == 0)
            add(menu, action);
        for (int d : nsdims)
            add(menu, action, d);
    }

    // ------------------------------------------------------------------ argument helpers

    private static CommandOutput run(FlCommand cmd) throws FlException {
        return Gui.getCommandManager().execute(cmd);
    }

    private static void log(String msg) {
        Gui.getMainGui().getMessageLog().addMessage(msg);
    }

    private static int nsdims() {
        return Gui.getMainGui().n();
    }

    private static aa views() {
        return Gui.getDrawLayer().x();
    }

    /** The parts of a vector typed with blanks or commas between them. */
    private static String[] vec(String s) {
        String t = s.trim();
        return t.length() == 0 ? new String[0] : t.split("[\\s,]+");
    }

    /** The second axis point: the point p moved by the direction d. */
    private static String[] plus(String[] p, String[] d) {
        String[] s = new String[p.length];
        for (int k = 0; k < s.length; k++)
            s[k] = p[k] + "+(" + d[k] + ")";
        return s;
    }

    private static double num(String s) throws FlException {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new FlException("Invalid_number_X#" + s, e);
        }
    }

    private static double[] nums(String s) throws FlException {
        String[] v = vec(s);
        double[] d = new double[v.length];
        for (int k = 0; k < v.length; k++)
            d[k] = num(v[k]);
        return d;
    }

    private static int[] ints(String s) throws FlException {
        double[] d = nums(s);
        int[] r = new int[d.length];
        for (int k = 0; k < d.length; k++)
            r[k] = (int) d[k];
        return r;
    }

    private static double[][] column(double[] point) {
        double[][] c = new double[point.length][];
        for (int k = 0; k < point.length; k++)
            c[k] = new double[] {point[k]};
        return c;
    }

    /** Properties of name/value pairs. */
    private static FlProperties props(String... pairs) {
        FlProperties p = new FlProperties();
        for (int k = 0; k + 1 < pairs.length; k += 2)
            p.addProp(pairs[k], pairs[k + 1]);
        return p;
    }

    /** The tags of the draw objects labelled in labels (blank separated), of every object when empty. */
    private static String[] tags(String labels) throws FlException {
        String[] l = vec(labels);
        if (l.length == 0)
            return views().getChildTags();
        String[] t = new String[l.length];
        for (int k = 0; k < l.length; k++)
            if ((t[k] = views().getTag(l[k])) == null)
                throw new FlException("Unknown_object_X#" + l[k]);
        return t;
    }

    /** The tags of the objects on the clipboard of the drawing's space dimension. */
    private static String[] clipboardTags() {
        u[] objs = FlClipboard.getGeomModels(nsdims());
        String[] t = new String[objs.length];
        for (int k = 0; k < objs.length; k++)
            t[k] = objs[k].g().getTag();
        return t;
    }

    /** The base's two sizes, the height, the top's displacement and ratio of a cone or pyramid as typed. */
    private static String[] gencyl(String[] a) throws FlException {
        String[] base = vec(a[0]), top = vec(a[2]);
        if (base.length != 2 || top.length != 2)
            throw new FlException("Invalid_coordinate_array_length.");
        return new String[] {base[0], base[1], a[1], top[0], top[1], a[3]};
    }

    /** The points typed one after another (dim coordinates each), one column each. */
    private static double[][] points(String s, int dim) throws FlException {
        double[] v = nums(s);
        if (v.length == 0 || v.length % dim != 0)
            throw new FlException("Invalid_coordinate_array_length.");
        double[][] p = new double[dim][v.length / dim];
        for (int k = 0; k < v.length; k++)
            p[k % dim][k / dim] = v[k];
        return p;
    }

    /** A curve (or solid) of Bezier segments of the degree through the control points, as the drawing tool makes it. */
    private static JGeom bezier(double[][] p, int degree, boolean solid) throws FlException {
        int n = degree < 1 ? 0 : (p[0].length - 1) / degree;
        if (n < 1 || n * degree != p[0].length - 1)
            throw new FlException("Invalid_coordinate_array_length.");
        JBezier2D b = new JBezier2D(n, solid);
        for (int s = 0; s < n; s++) {
            BezierSegment seg = new BezierSegment(degree);
            for (int k = 0; k <= degree; k++)
                seg.addPoint(p[0][s * degree + k], p[1][s * degree + k], 1);
            b.addSegment(s, seg.getX(), seg.getY(), seg.getWeights());
        }
        return b;
    }

    /** The arguments of a line from a point tangent to an edge of an object, with the kernel's defaults. */
    private static String[] tangentKeys() throws FlException {
        CommandOutput d = run(new GeomTangentCmd());
        return new String[] {"Object", "Edge=" + d.get(1), "Start_parameter=" + d.get(0), "Point=0 0"};
    }

    /** Makes the model's geometry called name the current one. */
    private static void switchGeometry(String name) throws FlException {
        if (Gui.getModelManager().b(name.trim()) == null)
            throw new FlException("Unknown_geometry_X#" + name);
        Gui.getModelManager().setCurrentModel(name.trim());
    }

    /** A tag for a new model's geometry. */
    private static String nextModel() {
        return CoreUtil.getXFem().getNextFemTag();
    }

    /** The work plane of the current 2D model that places its objects in 3D (the xy plane when none is set). */
    private static WorkPlane workPlane() {
        WorkPlane wp = Gui.getModelManager().b().getModelBuilder().getWorkPlane();
        return wp != null ? wp : new WorkPlane();
    }

    /** The quick work plane (xy, yz or zx, moved by offset along its normal) of the current 2D model. */
    private static void setWorkPlane(String plane, String offset) throws FlException {
        int k = Arrays.asList("xy", "yz", "zx").indexOf(plane.trim().toLowerCase());
        if (k < 0)
            throw new FlException("Bad_workplane_type");
        WorkPlane wp = new WorkPlane(WorkPlane.QUICK);
        wp.setQuickType(WorkPlane.XYPLANE + k);
        wp.setOffset(offset);
        wp.setModel2D(Gui.getModelManager().b().c());
        wp.update();
        Gui.getModelManager().b().getModelBuilder().setWorkPlane(wp);
    }

    // ------------------------------------------------------------------ jobs of several commands

    /** A composite object of tags: formula, or the labels joined by the operator op. */
    private static FlCommand comp(String labelKey, String[] tags, String formula) {
        String[] labels = views().getLabels(tags);
        if (formula.length() == 1)
            formula = String.join(formula, labels);
        if (nsdims() == 3)
            return new GeomCompCmd(labelKey, tags, formula, labels, false, true, null);
        return new GeomCompCmd(labelKey, tags, formula, labels, false, null);
    }

    /** Fillet (type 1) or chamfer of the vertices (1-based) of each object. */
    private static FlCommand fillet(int type, String[] tags, String vertices, String value) throws FlException {
        int[] v = ints(vertices);
        int[][] vtx = new int[tags.length][v.length];
        for (int i = 0; i < tags.length; i++)
            for (int k = 0; k < v.length; k++)
                vtx[i][k] = v[k] - 1;
        u[] objs = views().a(tags);
        int[] types = new int[objs.length];
        for (int i = 0; i < objs.length; i++)
            types[i] = objs[i].h();
        return new FilletChamferCmd(type, value, tags, vtx, types);
    }

    /**
     * Waits until the server's current run has ended; a run that takes more than a quarter second shows
     * its progress and log with Stop, which ends the run at its next step, and Cancel, which ends it
     * with an error (an import at its next part). Throws its error.
     */
    private static void waitForRunner() throws FlException {
        waitForRunner(12);
    }

    /**
     * As waitForRunner(), the progress shown after polls times 20 ms (at once for 0); when its
     * window is closed otherwise, the wait goes on.
     */
    private static void waitForRunner(int polls) throws FlException {
        final FlRunInfo[] info = {runInfo()};
        for (int k = 0; info[0] != null && info[0].isRunning(); k++) {
            if (k == polls) {
                progress(info);
                continue;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new FlException("Cancelled", e);
            }
            info[0] = runInfo();
        }
        if (info[0] != null && info[0].getError() != null)
            throw info[0].getError();
    }

    /** Shows the progress of the run (info[0], kept up to date) with Stop and Cancel until it ends. */
    private static void progress(final FlRunInfo[] info) {
        final JProgressBar bar = new JProgressBar(0, 1000);
        final JLabel text = new JLabel(" ");
        JButton stop = new JButton(FlLocale.getString("Stop"));
        stop.setName("stop");
        JButton cancel = new JButton(FlLocale.getString("Cancel"));
        cancel.setName("cancel");
        final JDialog dlg = new JDialog(Gui.getMainGui(), FlLocale.getString("Progress"), true);
        dlg.setName("progress");
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlg.getContentPane().add(text, BorderLayout.NORTH);
        dlg.getContentPane().add(bar, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(stop);
        buttons.add(cancel);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        for (final JButton b : new JButton[] {stop, cancel})
            b.addActionListener(e -> {
                try {
                    run(new RunnerCmd(b == stop ? 2 : 3));
                } catch (FlException ex) {
                    MessageDlg.show(ex);
                }
            });
        final Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            try {
                info[0] = runInfo();
            } catch (FlException ex) { // the wait polls on itself, which throws a lasting error
                timer.stop();
                dlg.dispose();
                return;
            }
            if (info[0] == null || !info[0].isRunning()) {
                timer.stop();
                dlg.dispose();
                return;
            }
            bar.setValue((int) (1000 * info[0].getProgress()));
            text.setText(info[0].getDescription() + (info[0].getMessage() == null ? "" : ": " + info[0].getMessage()));
        });
        timer.start();
        dlg.pack();
        dlg.setLocationRelativeTo(Gui.getMainGui());
        dlg.setVisible(true);
    }

    /**
     * The server's current run info (null when none), its log since the last call going to the
     * message log, the plots made while solving to the view.
     */
    private static FlRunInfo runInfo() throws FlException {
        CommandOutput out = run(new RunnerCmd(1));
        FlRunInfo info = out == null ? null : (FlRunInfo) out.get(0);
        PlotMesh[][] plots = out == null ? null : (PlotMesh[][]) out.get(1);
        PlotCmdData[] shown = PlotCallback.createCmdData();
        for (int k = 0; plots != null && k < plots.length && k < shown.length; k++)
            shown[k].showMeshes(plots[k]);
        if (info != null && info.getDispString() != null && info.getDispString().trim().length() > 0)
            log(info.getDispString().trim());
        return info;
    }

    /** The tag of the current model's mesh in its current mesh case. */
    private static String meshTag() {
        MeshMeshCase mmc = CoreUtil.getCurrFem().getMeshMeshCase();
        return mmc.getMeshTag(mmc.getIndFor(Gui.getCurrMeshCase()));
    }

    /**
     * Meshes the current geometry (analyzing the drawing first): starts the mesher of the
     * command type, collects its mesh and shows it in the mesh mode.
     */
    private static void mesh(int type, MeshParamCommon param) throws FlException {
        bp model = Gui.getModelManager().b();
        if (!model.a().enter("mesh"))
            return;
        MeshMeshCase mmc = CoreUtil.getCurrFem().getMeshMeshCase();
        int mcase = Gui.getCurrMeshCase();
        int mind = mmc.getNCases() == 1 ? -1 : mmc.getIndFor(mcase);
        String fem = model.getFemTag();
        String tag = meshTag();
        run(new MeshCommand(type, fem, tag, param, new MeshDomainParameters(), mind, mcase));
        waitForRunner();
        CommandOutput out = run(new MeshCommand(5, fem, tag, (MeshParameters) null, mind, mcase));
        model.meshChanged(tag, (int[][]) out.get(3));
    }

    /**
     * Meshes the current geometry anew with the element sizes of its mesh times scale: the
     * scripted mesh scaling runs on the model data of the geometry and the mesh, and its mesh
     * becomes the current one, shown in the mesh mode.
     */
    private static void scaleMesh(final double scale) throws FlException {
        bp model = Gui.getModelManager().b();
        if (!model.a().enter("mesh"))
            return;
        final String fem = model.getFemTag();
        final String tag = meshTag();
        run(new FlCommand() {
            public CommandOutput evalOnServer() throws FlException {
                BinaryModelData.put(fem, "geom", FL.getWorkSpace().getJGeom(fem).getGeom());
                BinaryModelData.put(tag, "mesh", FL.getWorkSpace().getMesh(tag));
                new ScriptMeshScaler().scaleMesh("meshinit", fem, tag, tag, scale, null, 0, true, null);
                return null;
            }
        });
        run(new RetrieveMeshCommand(tag, tag, true, false));
        model.meshChanged(tag, null);
    }

    /** The statistics of the current mesh: element counts, minimum quality, area ratio. */
    private static HashMap<?, ?> meshStatistics() throws FlException {
        if (CoreUtil.getCurrMeshTag() == null)
            throw new FlException("No_mesh_exists.");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("meshTag", meshTag());
        return (HashMap<?, ?>) run(new MeshStatisticsCommand(1, params)).get(0);
    }

    /** Reads a mesh file: the first mesh of the file's that fits becomes the current mesh. */
    private static void importMesh(File file) throws FlException {
        String path = ServerProxy.isLocalServer() ? file.getAbsolutePath() : FlUtil.transferToServerTmp(file, true, 0)[0];
        MeshImportParameters param = new MeshImportParameters();
        if (file.getName().matches("(?i).*\\.(nas|bdf|nastran)")) { // the Nastran reader's settings, from its defaults
            HashMap<?, ?> d = (HashMap<?, ?>) run(new MeshImportCmd(1)).get(0);
            String[] names = {"materialsplit", "elemsplit", "linearelem"};
            String[] a = FlAction.askArguments("Import_Mesh_From_File", new String[] {"Split_on_material_data=" + d.get(names[0]),
                                               "Split_on_element_type=" + d.get(names[1]), "Linear_elements=" + d.get(names[2])});
            if (a == null)
                return;
            for (int k = 0; k < names.length; k++)
                param.addProp(names[k], a[k], FlProperties.STRING);
        }
        run(new MeshImportCmd(param, new String[] {path}, file));
        waitForRunner();
        int index = run(new MeshImportCmd(4, nsdims())).getInt(2);
        run(new MeshImportCmd(3, index));
    }

    /** Imports the geometry objects of a CAD file (DXF, STL, VRML, ...) into the drawing. */
    private static void importGeometry(File file) throws FlException {
        String[] path = {ServerProxy.isLocalServer() ? file.getAbsolutePath() : FlUtil.transferToServerTmp(file, true, 0)[0]};
        CadImportParameters param = new CadImportParameters();
        if (file.getName().matches("(?i).*\\.dxf") && !chooseLayers(param, dxfLayers(path[0])))
            return;
        run(new CadImportCmd(param, 2, nsdims(), path, file, "Import"));
        waitForRunner();
        run(new CadImportCmd(param, 3, nsdims(), path, file, "Import"));
    }

    /** The boundary-layer mesh with the settings asked for, starting from the mesher's defaults. */
    private static void boundaryLayerMesh() throws FlException {
        bp model = Gui.getModelManager().b();
        if (!model.a().enter("mesh"))
            return;
        HashMap<?, ?> d = (HashMap<?, ?>) run(new GeomInfoCmd(model.getFemTag(), meshTag(), GeomInfoCmd.BND_LAYER)).get(0);
        String[] a = FlAction.askArguments("Boundary_Layer_Mesh", new String[] {
            "Boundaries=" + join((int[]) d.get("blbnd")), "Number_of_boundary_layers=" + d.get("blnlayers"),
            "Boundary_layer_stretching_factor=" + d.get("blstretch"), "Thickness_adjustment_factor=" + d.get("blhminfact")});
        if (a == null)
            return;
        MeshParameters p = new MeshParameters(null, nsdims());
        p.props().addProp("blbnd", a[0], FlProperties.DOUBLE_VECTOR);
        p.props().addProp("blnlayers", a[1], FlProperties.INT);
        p.props().addProp("blstretch", a[2], FlProperties.DOUBLE);
        p.props().addProp("blhminfact", a[3], FlProperties.DOUBLE);
        mesh(33, p);
    }

    private static String join(int[] v) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; v != null && k < v.length; k++)
            sb.append(k > 0 ? " " : "").append(v[k]);
        return sb.toString();
    }

    /** The mesh case index of the current mesh case (-1 when the geometry has one case). */
    private static int meshCase() {
        MeshMeshCase mmc = CoreUtil.getCurrFem().getMeshMeshCase();
        return mmc.getNCases() == 1 ? -1 : mmc.getIndFor(Gui.getCurrMeshCase());
    }

    /** The domains (1-based, blank for none: the whole mesh) of a level. */
    private static MeshDomainParameters domains(String level, String domains) throws FlException {
        MeshDomainParameters d = new MeshDomainParameters();
        if (vec(domains).length > 0)
            d.select(level, ints(domains));
        return d;
    }

    /** Runs an edit of the current mesh (delete, copy, convert) and shows the mesh. */
    private static void meshEdit(MeshCommand cmd) throws FlException {
        Gui.getModelManager().b().meshChanged(meshTag(), (int[][]) run(cmd).get(3));
    }

    /** The statistics of the elements of dimension edim in the domains (1-based, of the geometry) of the current mesh. */
    private static HashMap<?, ?> domainStatistics(int edim, int[] domains) throws FlException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("meshTag", meshTag());
        params.put("eDim", Integer.valueOf(edim));
        int[] d = new int[domains.length];
        for (int k = 0; k < d.length; k++) {
            if (domains[k] < 1 || domains[k] > CoreUtil.getCurrFem().getGeomInfo().getNDom()[edim])
                throw new FlException("Domain_X_does_not_exist#" + domains[k]);
            d[k] = domains[k] - 1;
        }
        params.put("domains", d);
        return (HashMap<?, ?>) run(new MeshStatisticsCommand(2, params)).get(0);
    }

    /**
     * Extrudes (type 3) or revolves (4) the current 2D mesh with its geometry into the 3D
     * geometry model3D that the geometry command creates; layers are the element layers: their
     * number, or their positions from 0 to 1 (blank: the defaults).
     */
    private static void extendMesh(int type, String model3D, Geom2DExtendCmd geom, String layers) throws FlException {
        String model2D = Gui.getModelManager().b().c();
        String[] l = vec(layers);
        if (l.length == 1 && l[0].matches("\\d+")) { // a number of layers of equal thickness
            l = new String[Integer.parseInt(l[0])];
            for (int k = 0; k < l.length; k++)
                l[k] = (k + 1) + "/" + l.length;
        }
        run(new Extend2DMeshCmd(type, geom, model2D, model3D, l.length == 0 ? null : new String[] {String.join(" ", l)},
                                Gui.getCurrMeshCase()));
    }

    /** The mesh plots of each model, with their settings. */
    private static final Map<bp, MeshPlotManager> meshPlots = new WeakHashMap<bp, MeshPlotManager>();

    /** The mesh plots of the current model. */
    static MeshPlotManager meshPlots() {
        return meshPlots.computeIfAbsent(Gui.getModelManager().b(), MeshPlotManager::new);
    }

    /** The mesh plot settings of the current model: each plot type's and the common ones. */
    private static void meshPlotSettings() {
        final MeshPlotManager plots = meshPlots();
        FlDialog dlg = new FlDialog(Gui.getMainGui(), "meshvisdlg" + nsdims(), "Mesh_Plot_Parameters") {
            public void update() {
                for (Object t : plots.getPlotTypes())
                    ((MeshPlotType) t).restoreState();
                plots.getSettings().restoreState();
                super.update();
            }

            public boolean applyAction(ActionEvent e) {
                plots.updateQualityState();
                plots.updatePlots(Gui.getMeshLayer(), false);
                return true;
            }
        };
        int row = 0;
        for (Object t : plots.getPlotTypes())
            dlg.getMainPanel().add(((MeshPlotType) t).createPanel(), row++, 0);
        dlg.getMainPanel().add(plots.getSettings().createPanel(), row, 0);
        dlg.getContentPane().add(dlg.createOkCancel(FlDialog.APPLY), BorderLayout.SOUTH);
        DialogManager.set(dlg);
    }

    /** The faces (1-based) of each object, 0-based. */
    private static int[][] faces(String[] tags, String faces) throws FlException {
        int[] f = ints(faces);
        int[][] res = new int[tags.length][f.length];
        for (int i = 0; i < tags.length; i++)
            for (int k = 0; k < f.length; k++)
                res[i][k] = f[k] - 1;
        return res;
    }

    /**
     * Finds the short edges, small faces, sliver faces, fillets, spikes, holes or gaps (kind 0 to
     * 6) of each CAD object with the size given, and removes them.
     */
    private static void defeature(int kind, String[] tags, String size) throws FlException {
        int n = tags.length;
        int[][][] e3 = new int[n][][];
        int[][] e2 = new int[n][];
        double[][][] s3 = new double[n][][];
        double[][] s2 = new double[n][];
        for (int i = 0; i < n; i++) {
            switch (kind) {
            case 0:
                double[][][] f = CadRepairCommand.findShortEdg(tags[i], size);
                e3[i] = f.length == 0 ? new int[0][] : toInts(f[0]);
                s3[i] = f.length == 0 ? new double[0][] : f[1];
                break;
            case 1:
                e2[i] = CadRepairCommand.findSmallFac(tags[i], size);
                break;
            case 2:
                e2[i] = CadRepairCommand.findSliverFac(tags[i], size);
                break;
            case 3:
                e3[i] = CadRepairCommand.findFillets(tags[i], size);
                break;
            case 4:
                Cad3Part.Spike[] sp = CadRepairCommand.findSpikes(tags[i], size);
                e3[i] = new int[sp == null ? 0 : sp.length][];
                s2[i] = new double[e3[i].length];
                for (int k = 0; k < e3[i].length; k++) {
                    e3[i][k] = sp[k].edges;
                    s2[i][k] = sp[k].width;
                }
                break;
            case 5:
                e3[i] = CadRepairCommand.findHoles(tags[i], size);
                break;
            default:
                e3[i] = CadRepairCommand.findGaps(tags[i]);
            }
            if (e2[i] == null)
                e2[i] = new int[0];
            if (e3[i] == null)
                e3[i] = new int[0][];
        }
        switch (kind) {
        case 0:
            CadRepairCommand.removeShortEdg(tags, size, e3, s3);
            break;
        case 1:
            CadRepairCommand.removeSmallFac(tags, e2);
            break;
        case 2:
            CadRepairCommand.removeSliverFac(tags, size, e2);
            break;
        case 3:
            CadRepairCommand.removeFillets(tags, e3);
            break;
        case 4:
            CadRepairCommand.removeSpikes(tags, size, e3, s2);
            break;
        case 5:
            CadRepairCommand.removeHoles(tags, e3, s3);
            break;
        default:
            CadRepairCommand.removeGaps(tags, size, e3, s3);
        }
    }

    private static int[][] toInts(double[][] d) {
        int[][] r = new int[d.length][];
        for (int i = 0; i < d.length; i++) {
            r[i] = new int[d[i].length];
            for (int j = 0; j < r[i].length; j++)
                r[i][j] = (int) d[i][j];
        }
        return r;
    }

    /** Imports the objects of an ECAD file (GDS-II, NETEX-G, ODB++) with the file's own layer table. */
    private static void importECAD(File file) throws FlException {
        String[] path = {ServerProxy.isLocalServer() ? file.getAbsolutePath() : FlUtil.transferToServerTmp(file, true, 0)[0]};
        CadImportParameters param = new CadImportParameters();
        if (!chooseLayers(param, ecadLayers(path[0])))
            return;
        run(new ECADImportCmd(param, 2, nsdims(), path, file, null, "Import"));
        waitForRunner();
        run(new ECADImportCmd(param, 3, nsdims(), path, file, null, "Import"));
    }

    /** The names of the layers of the DXF file on the server. */
    private static String[] dxfLayers(final String path) throws FlException {
        return (String[]) run(new FlCommand() {
            public CommandOutput evalOnServer() throws FlException {
                CommandOutput out = new CommandOutput(1);
                out.set(0, new DxfReader(path).getLayers());
                return out;
            }
        }).get(0);
    }

    /** The names of the layers in the layer table of the ECAD file on the server, read as far as its table. */
    private static String[] ecadLayers(final String path) throws FlException {
        final int sdim = nsdims();
        return (String[]) run(new FlCommand() {
            public CommandOutput evalOnServer() throws FlException {
                FlFileFilter filter = FlFileFilter.getFilter(new File(path), ECADUtil.getECADFilters());
                ECADFile f;
                switch (filter == null ? -1 : filter.getFileType()) {
                case 28: // GDS
                    f = new GDSFile(path, sdim, null, new Prop());
                    break;
                case 47: // NETEX-G
                    f = new NetexFile(path, sdim, null, new Prop());
                    break;
                case 49: // ODB++(X)
                    f = new ODBppXReader(path, sdim, null, new Prop());
                    break;
                default:
                    throw new FlException("Unrecognized_file_type.");
                }
                f.quickReadObject();
                ECADTable table = f.getTable("layers");
                if (table == null)
                    throw new FlException("No_layer_information_in_file");
                int[] rows = table.getLayers();
                String[] names = new String[rows.length];
                for (int k = 0; k < rows.length; k++)
                    names[k] = table.getRow(rows[k]).getCol(1);
                CommandOutput out = new CommandOutput(1);
                out.set(0, names);
                return out;
            }
        }).get(0);
    }

    /**
     * Shows the file's layers and sets the ones the user keeps as the import's layers; false when
     * the user cancels.
     */
    private static boolean chooseLayers(CadImportParameters param, String[] layers) {
        String[] a = FlAction.askArguments("Layers_to_Import", new String[] {"Layers=" + String.join(" ", layers)});
        if (a == null)
            return false;
        param.addProp("layers", a[0], FlProperties.STRING_VECTOR);
        return true;
    }

    /**
     * Brings the geometry of the CAD program's open document into the drawing, replacing the
     * objects an earlier synchronization brought.
     */
    private static void cadSync(String program) throws FlException {
        Class<?> cls = program.equals(InventorImport.CAD_PROG) ? InventorImport.class : SolidWorksImport.class;
        String[] tags = views().getChildTags();
        String[] labels = views().getLabels(tags);
        CadImportParameters param = new CadImportParameters();
        Variables vars = CoreUtil.getXFem().getConst();
        run(new CadSyncCmd(param, 6, tags, labels, vars, cls, program, -1));
        waitForRunner();
        run(new CadSyncCmd(param, 3, tags, labels, vars, cls, program, -1));
    }

    /**
     * Meshes the model if it has no mesh and extends the mesh with the model's equations;
     * returns the mesh cases.
     */
    private static int[] extend() throws FlException {
        return extend(true);
    }

    /** As extend(), with modes false of every geometry with a mesh, those without modes too. */
    private static int[] extend(boolean modes) throws FlException {
        // the drawing analyzed as it is (a changed one leaves no mesh), the geometry the equations are of loaded (File > Open leaves it unloaded)
        if (Gui.getModelManager().b().a().enter("mesh") && CoreUtil.getCurrMeshTag() == null)
            mesh(1, new MeshParameters(null, nsdims()));
        int[] mcases = CoreUtil.getXFem().getXMeshCases();
        int[] geoms = CoreUtil.getXFem().getActiveGeoms(modes, mcases);
        if (geoms.length == 0)
            throw new FlException("Select_an_application_mode.");
        for (int g : geoms) // the equation step (xfem = multiphysics(xfem) in the history)
            CoreUtil.setFem(CoreUtil.getXFem().getFem()[g].multiphysics());
        run(new MeshExtendCommand(1, CoreUtil.getXFem(), geoms, "xfem", mcases, -1, -1, dofVersion()));
        afterExtend(); // a model read from an older version: its modes' steps on the extended mesh, once
        return mcases;
    }

    /** Solves the model on its extended mesh with the current solver and stores its solution. */
    private static void solve() throws FlException {
        int[] mcases = extend();
        XFem xfem = CoreUtil.getXFem();
        ApplMode rm = xfem.getRulingMode(); // the eigenvalue's expressions, with which SolveCommand converts the shift
        if (rm != null) {
            String[] info = rm.getLambdaInfo();
            FlProperties props = Gui.getSolveModel().getCurrSolver().getProperties();
            props.init("freqexpr", info[2]);
            props.init("lambdaexpr", info[3]);
            props.init("lambdageomnum", "" + Arrays.asList(xfem.getFem()).indexOf(xfem.getRulingFem()));
        }
        SolveCommand cmd = new SolveCommand(Gui.getSolveModel().getCurrSolver(), 1, mcases);
        cmd.setupStoredSolutions(CoreUtil.getXFem());
        run(new PostServerCmd(plotWhileSolving.isSelected() ? 2 : 0)); // the plots shown, repeated on the solutions reached, or none
        run(cmd);
        waitForRunner(0);
        run(new SolutionInfoCmd(1));
        for (int g : CoreUtil.getXFem().getActiveGeoms(true, mcases)) // the stored solution is of these equations
            CoreUtil.getXFem().getFem()[g].setSolValid(true);
        solutionsChanged();
    }

    /**
     * A new solution is shown: its eigenvalues (eigenfrequencies) go to the log, the first of them
     * is the one postprocessing uses, otherwise the last solution (the last output time).
     */
    private static void solutionsChanged() throws FlException {
        String[] labels = (String[]) run(new SolutionInfoCmd(2, CoreUtil.getXFem().getTag(), CoreUtil.getXFem())).get(2);
        boolean eig = run(new SolutionInfoCmd(4, CoreUtil.getXFem().getTag())).getInt(0) == 3;
        if (eig)
            log(FlLocale.getString("Eigenvalues") + ": " + String.join(", ", labels));
        int sel = eig ? 0 : Math.max(0, labels.length - 1);
        Gui.getSolveModel().getEigenSolver().getSelection().setSelectionInterval(sel, sel);
        Gui.getModelManager().fireSolutionChanged();
    }

    /** Postprocessing > Solution to Use: the solution (1-based: eigenvalue, output time, parameter) that postprocessing uses. */
    private static void chooseSolution(String number) throws FlException {
        int n = run(new SolutionInfoCmd(3, CoreUtil.getXFem().getTag())).getInt(2);
        int k = (int) num(number) - 1;
        if (k < 0 || k >= Math.max(1, n))
            throw new FlException("Invalid_solution_number_X#" + number);
        Gui.getSolveModel().getEigenSolver().getSelection().setSelectionInterval(k, k);
    }

    /** The number (0-based) of the solution that postprocessing uses. */
    private static String solnum() {
        return "" + Math.max(0, Gui.getSolveModel().getEigenSolver().getSelection().getMinSelectionIndex());
    }

    /** The solver properties that Solver Parameters offers, with their types and argument keys. */
    private static final String[] SOLVER_PROPS = {"tlist", "pname", "plist", "neigs", "shift"};
    private static final int[] SOLVER_PROP_TYPES = {FlProperties.DOUBLE_VECTOR, FlProperties.STRING, FlProperties.DOUBLE_VECTOR,
                                                    FlProperties.INT, FlProperties.STRING};
    private static final String[] SOLVER_KEYS = {"Output_times", "Parameter_name", "Parameter_values", "Number_of_eigenvalues",
                                                 "Eigenvalue_shift"};

    /**
     * Solve > Solver Parameters: the current solver's type and the properties above, each as the
     * solver has it or else its default (DefaultSolPropCmd); a changed type makes a solver of that
     * type with the properties, a changed value goes to the solver.
     */
    private static void solverParameters() throws FlException {
        FlProperties dflt = (FlProperties) run(new DefaultSolPropCmd()).get(0);
        Solver solver = Gui.getSolveModel().getCurrSolver();
        String[] offered = new String[SOLVER_PROPS.length + 1];
        String[] keys = new String[offered.length];
        offered[0] = solver.getType();
        keys[0] = "Solver=" + offered[0];
        for (int k = 0; k < SOLVER_PROPS.length; k++) {
            String v = solver.getProperties().getString(SOLVER_PROPS[k]);
            offered[k + 1] = v != null ? v : dflt.getString(SOLVER_PROPS[k]) != null ? dflt.getString(SOLVER_PROPS[k]) : "";
            keys[k + 1] = SOLVER_KEYS[k] + "=" + offered[k + 1];
        }
        String[] a = FlAction.askArguments("Solver_Parameters", keys);
        if (a == null)
            return;
        if (!a[0].equals(offered[0])) {
            GuiDefaults gd = new GuiDefaults();
            gd.setSolver(a[0]);
            gd.setSolverDefaults(solver.getProperties());
            Gui.getSolveModel().setCurrSolver(gd);
        }
        FlProperties p = Gui.getSolveModel().getCurrSolver().getProperties();
        for (int k = 0; k < SOLVER_PROPS.length; k++)
            if (!a[k + 1].equals(offered[k + 1]))
                p.init(SOLVER_PROPS[k], a[k + 1], SOLVER_PROP_TYPES[k]);
    }

    /** Exports the model as the structure p describes (MATLAB makes it), from its extended mesh. */
    private static void femsim(FemsimParameters p) throws FlException {
        FemsimCommand cmd = new FemsimCommand(p, extend());
        cmd.setupStoredSolutions(CoreUtil.getXFem());
        run(cmd);
    }

    /** A surface plot of expr on the domains of full dimension. */
    private static FlCommand plot(String expr) {
        return plot(surface(expr), "surf", null);
    }

    /** A plot of type shown under tag (its style), deformed by deform when given. */
    private static FlCommand plot(PlotType type, String tag, PostDeformData deform) {
        return new PlotCommand(type, tag, tag, general(null), deform != null ? deform : new PostDeformData(false, null, null),
                               Gui.getMeshLayer(), false, false);
    }

    /** The first mode's dependent variables, one per space dimension (e.g. the displacements u, v). */
    private static String[] dependentVariables() {
        String[] dim = CoreUtil.getCurrFem().getAppl().length == 0 ? new String[0] : CoreUtil.getCurrFem().getAppl()[0].getDim();
        return Arrays.copyOf(dim, Math.min(nsdims(), dim.length));
    }

    /** The n points of the line from a to b, as a plot mesh. */
    private static PlotMesh line(double[] a, double[] b, int n) {
        float[][] p = new float[a.length][n];
        for (int i = 0; i < a.length; i++)
            for (int k = 0; k < n; k++)
                p[i][k] = (float) (a[i] + (b[i] - a[i]) * k / Math.max(1, n - 1));
        return new PlotMesh(p, null, null, null);
    }

    /**
     * A cross-section graph of expr (CrossDomainPlotCmd): along the line (kind 3) at the solution
     * chosen, or at the point (kind 5) against the solutions' parameter (e.g. the time); dom is
     * the line's or point's coordinates in the history.
     */
    private static void crossSection(int kind, String expr, PlotMesh line, double[] point, String dom) throws FlException {
        FlProperties p = props("expr", expr);
        for (int k = 0; point != null && k < point.length; k++)
            p.addProp("point" + "xyz".charAt(k), "" + point[k], FlProperties.DOUBLE_VECTOR);
        PostGeneralData g = general(null, kind == 3 ? solnum() : null);
        run(new CrossDomainPlotCmd(new CrossDomainPlotType(kind, 1, nsdims(), kind == 3 ? "1" : "0", dom, p, g, "Rainbow"),
                                   PlotView.getCrossDomainKey(), new PostCrossDomainGenData(g), Gui.getMeshLayer(), line, (FlProperties) p.clone(),
                                   false));
    }

    /**
     * Symbols of the expressions (e.g. a boundary setting's value) at the mesh points of the
     * entities of dimension edim of the geometry, with the boundaries' normals (SymbolCommand),
     * shown in the view.
     */
    private static void symbols(String[] exprs, int edim) throws FlException {
        if (!Gui.getModelManager().b().a().enter("subdomain")) // the geometry is loaded
            return;
        String[] normals = new String[nsdims()];
        for (int k = 0; k < normals.length; k++)
            normals[k] = "n" + CoreUtil.getCurrFem().getSDim().sDimCompute()[k];
        CommandOutput out = run(new SymbolCommand(1, exprs, edim == nsdims() - 1 ? normals : null, null, edim, false, false));
        PlotMesh m = new PlotMesh((float[][]) out.get(0), null, null, (double[][]) out.get(1));
        m.setLegendStrings(exprs);
        Gui.getMeshLayer().getPlotScene().add(new PlotView3("Symbol", "symbols", "symbols", m, Gui.getMeshLayer().getPlotScale(), PlotScene.OVERLAY_OFFSET, false, 0));
    }

    /** A graph of each global expression against the solutions' parameter (GlobalPlotCommand). */
    private static void globalPlot(String[] exprs) throws FlException {
        PostLineSettings[] lines = new PostLineSettings[exprs.length];
        Arrays.fill(lines, new PostLineSettings(java.awt.Color.blue, new boolean[2]));
        FlProperties p = new FlProperties();
        p.addPropVecStr("expr", exprs);
        run(new GlobalPlotCommand(CoreUtil.getXFem().getTag(), p, null, new boolean[2], exprs, exprs, Gui.getMeshLayer(), lines,
                                  false, false));
    }

    /** A graph of expr, a function of the variable, at its values x (FunctionPlotEvalCommand), shown in the view. */
    private static void functionPlot(String expr, String variable, double[] x) throws FlException {
        double[] y = (double[]) run(new FunctionPlotEvalCommand(new String[0], expr, variable, x, false, 0, 0)).get(0);
        Gui.getMeshLayer().getPlotScene().add(new PlotView2("function", PlotView.getCrossDomainKey(),
                                               PostPlot.graph(new double[][] {x}, new double[][] {y}, new String[] {expr}), null));
    }

    /** The argument keys of an arrow plot: x_component=..., y_component=... of the defaults. */
    private static String[] arrowKeys(String[] defaults) {
        String[] keys = new String[defaults.length];
        for (int k = 0; k < keys.length; k++)
            keys[k] = "xyz".charAt(k) + "_component=" + defaults[k];
        return keys;
    }

    /** An arrow plot of the components exprs (x, y, z) on the domains of full dimension. */
    private static FlCommand arrow(String[] exprs) {
        FlProperties p = new FlProperties();
        for (int k = 0; k < exprs.length; k++)
            p.addProp("arrow" + "xyz".charAt(k) + "expr", exprs[k]);
        return new PlotCommand(new PlotType("Arrow", 3, nsdims(), new FlProperties[] {p}), "arrow", "arrow", general(null),
                               new PostDeformData(false, null, null), Gui.getMeshLayer(), false, false);
    }

    private static PlotType surface(String expr) {
        return new PlotType("Surface", 1, nsdims(), new FlProperties[] {props("expr", expr, "colorexpr", expr)});
    }

    /** The general plot settings: the model's refinement, geometry 1, the solution chosen, movie frames. */
    private static PostGeneralData general(PostMovieParam movie) {
        return general(movie, solnum());
    }

    /** As general(movie), of the solution (0-based) solnum, of every solution when null. */
    private static PostGeneralData general(PostMovieParam movie, String solnum) {
        FlProperties p = props("refine", "" + Gui.getModelManager().getPostModel().getRefine(), "geomnum", "1");
        if (solnum != null)
            p.addProp("solnum", solnum);
        return new PostGeneralData(p, movie, nsdims(), null, new PostLineSettings(java.awt.Color.blue, new boolean[2]));
    }

    /**
     * A movie of a surface plot of expr over the solutions (1-based): its color range, its frames
     * (the plots "frame1", ... of the solutions, shown in the view), then its history.
     */
    private static void animate(String expr, int[] solnums) throws FlException {
        for (int k = 0; k < solnums.length; k++)
            solnums[k]--;
        ArrayList<PlotType> types = new ArrayList<PlotType>();
        types.add(surface(expr));
        PostMovieParam movie = new PostMovieParam(solnums, null, new double[] {0});
        run(new PostMovieParamCmd(types, general(movie), null));
        for (int n : solnums) {
            run(new PlotCommand(surface(expr), "frame" + (n + 1), "surf", general(movie, "" + n), new PostDeformData(false, null, null),
                                Gui.getMeshLayer(), false, false));
        }
        run(new PostAnimateCmd(props("colorexpr", expr, "solnum", "" + (solnums[0] + 1)), 0, false));
    }

    /** The volume, mass, center of mass and inertia of the current geometry's subdomains with the density, on its extended mesh. */
    private static void geometricProperties(String density) throws FlException {
        boolean modes = CoreUtil.getCurrFem().getAppl().length > 0; // else extended with the geometries without modes
        int[] mcases = modes && CoreUtil.getCurrFem().isSolValid() ? CoreUtil.getXFem().getXMeshCases() : extend(modes);
        Fem fem = CoreUtil.getCurrFem();
        int[] dl = new int[fem.getGeomInfo().getNDom()[nsdims()]];
        for (int k = 0; k < dl.length; k++)
            dl[k] = k;
        int geom = FlArrayUtil.indexOf(CoreUtil.getXFem().getActiveGeoms(modes, mcases), Arrays.asList(CoreUtil.getXFem().getFem()).indexOf(fem));
        log(run(new GeometricPropCmd(fem.getGeomInfo(), geom, nsdims(), dl, null, density, "1", fem.getSDim(), false)).get(0).toString());
    }

    /** The model's constants, name=value separated by semicolons. */
    private static String constants() {
        Variables c = CoreUtil.getXFem().getConst();
        StringBuilder sb = new StringBuilder();
        for (String n : c.getNames())
            sb.append(sb.length() > 0 ? "; " : "").append(n).append('=').append(c.getScalarValue(n));
        return sb.toString();
    }

    /**
     * Options > Constants: the constants typed (name=value separated by semicolons) become the
     * model's, which solves use, and the server's for evaluating geometry expressions.
     */
    private static void setConstants(String text) throws FlException {
        ArrayList<String> pairs = new ArrayList<String>();
        for (String d : text.split(";")) {
            int eq = d.indexOf('=');
            if (eq < 0 && d.trim().length() > 0)
                throw new FlException("Invalid_constant_X#" + d.trim());
            if (eq >= 0) {
                pairs.add(d.substring(0, eq).trim());
                pairs.add(d.substring(eq + 1).trim());
            }
        }
        run(new EvalConstCommand(1, pairs.toArray(new String[0]), true));
        Variables c = CoreUtil.getXFem().getConst();
        for (String n : c.getNames())
            c.remove(n);
        for (int k = 0; k < pairs.size(); k += 2)
            c.set(pairs.get(k), pairs.get(k + 1));
    }

    /**
     * Writes the values of expr at the points of the (refined) mesh to file: a line per point, its
     * coordinates then the value.
     */
    private static void exportPostData(String expr, File file) throws FlException {
        PlotMesh m = (PlotMesh) run(new PostExportCmd(props("colorexpr", expr, "edim", "" + nsdims(), "refine", "1", "solnum", solnum()),
                                                      null)).get(0);
        if (m == null)
            throw new FlException("No_data_to_export");
        float[][] p = m.getP();
        double[] v = m.getDataExport()[0];
        try (java.io.PrintWriter w = new java.io.PrintWriter(file, "UTF-8")) {
            w.println("% " + expr);
            for (int k = 0; k < v.length; k++) {
                for (float[] c : p)
                    w.print(c[k] + " ");
                w.println(v[k]);
            }
        } catch (java.io.IOException e) {
            throw new FlException("Cannot_write_file_X#" + file.getPath(), e);
        }
    }

    /**
     * Saves the model (SaveCommand adds it), the drawing, the current mesh and the solution to a
     * model file: the GUI part names the current model, the draw objects (tag and label a line)
     * and the mesh.
     */
    private static void save(File file) throws FlException {
        aa v = views();
        String[] drawTags = v.getChildTags();
        String[] labels = v.getLabels(drawTags);
        String mesh = CoreUtil.getCurrMeshTag();
        boolean solved = CoreUtil.getCurrFem().isSolValid();
        String[] gui = new String[drawTags.length + (mesh != null ? 2 : 1)];
        String[][] tagsAndTypes = {new String[gui.length - (solved ? 0 : 1)], new String[gui.length - (solved ? 0 : 1)]};
        gui[0] = "model " + Gui.getModelManager().b().c();
        for (int k = 0; k < drawTags.length; k++) {
            gui[k + 1] = drawTags[k] + " " + labels[k];
            tagsAndTypes[0][k] = drawTags[k];
            tagsAndTypes[1][k] = "draw";
        }
        if (mesh != null) {
            gui[drawTags.length + 1] = "mesh " + mesh;
            tagsAndTypes[0][drawTags.length] = mesh;
            tagsAndTypes[1][drawTags.length] = "mesh";
        }
        if (solved) { // the solution, which Open puts on the mesh extended anew
            tagsAndTypes[0][gui.length - 1] = CoreUtil.getXFem().getTag();
            tagsAndTypes[1][gui.length - 1] = "solution";
        }
        if (Gui.getModelManager().b().i().getBoolean("draw.assembly"))
            gui = FlStringUtil.merge(gui, new String[] {"assembly on"});
        run(new SaveCommand(file, gui, tagsAndTypes));
    }

    /**
     * Opens a model file that save wrote: its model replaces the current one, as initFem sets up
     * a model per geometry; its draw objects and mesh go to the model that was current. The file
     * of an older version holds the model as text instead: see openOlder.
     */
    private static void open(File file) throws FlException {
        importedModel = null;
        final CommandOutput loaded = run(new LoadCommand(LoadCommand.READFILE, file));
        String[] gui = (String[]) loaded.get(4);
        CommandOutput got = run(new FlCommand() { // the model entry that the load kept, or an older version's model text read
            public CommandOutput evalOnServer() throws FlException {
                CommandOutput out = new CommandOutput(2);
                out.set(0, BinaryModelData.get("xfem", "xfem"));
                if (out.get(0) == null && loaded.get(2) != null) {
                    XFemImporter importer = new XFemImporter((FlVersion) loaded.get(5), true);
                    out.set(0, importer.importModel((String[]) loaded.get(2)));
                    out.set(1, importer.getErrors());
                }
                return out;
            }
        });
        XFem model = (XFem) got.get(0);
        String[] oldGui = null;
        if (got.get(1) != null) {
            oldGui = gui;
            gui = null; // an older version's GUI part is not this program's: openOlder reads its solver settings
            for (String e : (String[]) got.get(1))
                log(e);
        }
        Fem[] fems = model == null ? new Fem[0] : model.getFem();
        for (int k = 0; k < fems.length; k++)
            Mivalio.initFem(fems[k].getTag(), fems[k].getSDim().getSDimTypeNum(), k > 0);
        if (model != null) {
            CoreUtil.setXFem(model);
            MFileInfo mfile = (MFileInfo) loaded.get(7 + ((String[]) loaded.get(6)).length);
            if (mfile != null) { // the history that Save kept beside the model file
                final String hist = FlStringUtil.concat(mfile.getHistory());
                Gui.getCommandManager().addToHistory(new FlCommand(true, false, null) {
                    public String toMatlab() { return hist; }
                });
                Gui.getCommandManager().setResetHistory(FlStringUtil.concat(mfile.getResetHistory()));
                if (mfile.getMfileTagsAndTypes().length == 2)
                    Gui.getCommandManager().addBinaryTags(mfile.getMfileTagsAndTypes());
            }
            Gui.getModelManager().fireEquationsChanged();
        }
        aa v = views();
        v.remove(v.getChildTags());
        for (String line : gui == null ? new String[0] : gui) {
            String[] tl = line.split(" ", 2);
            if (tl[0].equals("model")) {
                Gui.getModelManager().setCurrentModel(tl[1]);
                v = views();
            } else if (tl[0].equals("assembly")) {
                Gui.getModelManager().b().i().putBoolean("draw.assembly", true);
            } else if (tl[0].equals("mesh")) {
                run(new RetrieveMeshCommand(tl[1], tl[1], true, false));
                Gui.getModelManager().b().meshChanged(tl[1], null);
            } else {
                run(new RetrieveDrawCommand(new String[] {tl[0]}, true));
                v.add(new u(v, v.getDrawLayer(), tl[0], tl[1]));
            }
        }
        if (model != null)
            analysisSolver(model);
        if (got.get(1) != null)
            openOlder(model, loaded, oldGui);
        else if (model != null && Boolean.TRUE.equals(run(new RetrieveSolutionCommand(model.getTag(), model.getTag(), false, false)).get(0))) {
            int[] mcases = extend(); // the saved solution, on the mesh extended with the model's equations
            run(new RetrieveSolutionCommand(model.getTag(), model.getTag(), false, true));
            for (int g : model.getActiveGeoms(true, mcases))
                model.getFem()[g].setSolValid(true);
            solutionsChanged();
        }
    }

    /**
     * Inserts the draw objects of a model file that save wrote (the objects its GUI part names, of
     * the geometry that was current) and the geometry stored with them into the current drawing,
     * which becomes an assembly of its parts (GeomInsertCommand).
     */
    private static void insert(File file) throws FlException {
        String[] gui = (String[]) run(new LoadCommand(LoadCommand.READFILE, file)).get(4);
        XFem model = (XFem) run(new FlCommand() {
            public CommandOutput evalOnServer() {
                CommandOutput out = new CommandOutput(1);
                out.set(0, BinaryModelData.get("xfem", "xfem"));
                return out;
            }
        }).get(0);
        if (model == null) // an older version's file: its model stored as text, no draw objects
            throw new FlException("The_imported_file_contains_no_geometry_objects.");
        ArrayList<String> tags = new ArrayList<String>();
        int k = 0;
        for (String line : gui == null ? new String[0] : gui) {
            String[] tl = line.split(" ", 2);
            if (tl[0].equals("model"))
                while (k < model.getFem().length - 1 && !model.getFem()[k].getTag().equals(tl[1]))
                    k++;
            else if (!tl[0].equals("mesh"))
                tags.add(tl[0]);
        }
        if (model.getFem()[k].getNSDims() != nsdims())
            throw new FlException("Imported_geometry_has_different_space_dimension");
        model.getFem()[k].getDrawInfo().setNewTags(tags.toArray(new String[0]));
        String tag = model.getFem()[k].getTag();
        run(new RetrieveGeometryCommand(tag, tag, "geom", false, false));
        run(new GeomInsertCommand(model, tag, CoreUtil.getCurrFem(), k, file));
    }

    /** The solver of the analysis that the current geometry's modes are set to (e.g. eigenfrequency). */
    private static void analysisSolver(XFem model) {
        for (ApplMode am : CoreUtil.getCurrFem().getAppl())
            for (ApplProp p : am.getApplProps()) {
                GuiDefaults gd = p.getSolverSettings(am);
                if (gd != null) {
                    am.updateGuiDefaults(gd, Arrays.asList(model.getFem()).indexOf(CoreUtil.getCurrFem()) + 1);
                    Gui.getSolveModel().setCurrSolver(gd);
                }
            }
    }

    /** The model read from an older version's file, until its mesh is extended (afterExtend). */
    private static XFemImporter importedModel;
    /** That model, and the numbering of the degrees of freedom its file used. */
    private static XFem importedXFem;
    private static int importedDofVersion = -1;

    /**
     * The rest of an older version's model file (LoadCommand's output loaded): geometry k's
     * "geom" entry becomes its geometry, also shown as the object of its drawing, and its "mesh"
     * entry its mesh, both under the geometry's tag; the solver settings of the GUI part go to
     * the current solver (XFemImporter.updateSolverSettings); the solution under the model's tag
     * is read, its eigenvalues converted. Where the file held an extended mesh or a solution, the
     * mesh is extended now; the modes' steps after an extension run at the first one
     * (afterExtend), the extension uses the file's numbering of the degrees of freedom
     * (dofVersion).
     */
    private static void openOlder(final XFem model, CommandOutput loaded, String[] gui) throws FlException {
        final FlVersion version = (FlVersion) loaded.get(5);
        final String tag = (String) loaded.get(1);
        XFemImporter importer = new XFemImporter(version, true);
        importedModel = importer;
        importedXFem = model;
        importedDofVersion = ((Integer) loaded.get(8 + ((String[]) loaded.get(6)).length)).intValue();
        Fem[] fems = model.getFem();
        boolean meshed = false;
        for (int k = fems.length - 1; k >= 0; k--) { // the first geometry stays the current one
            final String t = fems[k].getTag();
            Gui.getModelManager().setCurrentModel(t);
            if (Boolean.TRUE.equals(run(new RetrieveGeometryCommand(t, t, "geom", true, false)).get(0))) {
                String draw = (String) run(new FlCommand() {
                    public CommandOutput evalOnServer() {
                        CommandOutput out = new CommandOutput(1);
                        out.set(0, FL.getWorkSpace().addJGeom(new JGeom(FL.getWorkSpace().getJGeom(t).getGeom())));
                        return out;
                    }
                }).get(0);
                aa v = views();
                v.add(new u(v, v.getDrawLayer(), draw, t));
            }
            String mesh = meshTag();
            if (Boolean.TRUE.equals(run(new RetrieveMeshCommand(mesh, t, true, false)).get(0))) {
                Gui.getModelManager().b().meshChanged(mesh, null);
                meshed = true;
            }
        }
        try {
            importer.updateSolverSettings(gui, model, Gui.getSolveModel().getCurrSolver().getProperties());
        } catch (FlException e) { // a GUI part that cannot be read leaves the solver as it is
            log(e.getMessage());
        }
        CommandOutput held = run(new FlCommand() { // the solution, and whether the mesh was extended
            public CommandOutput evalOnServer() throws FlException {
                CommandOutput out = new CommandOutput(2);
                Object sol = BinaryModelData.get(tag, "solution");
                if (sol instanceof Solution) {
                    new XFemImporter(version, true).updateEigenvalues(model, (Solution) sol);
                    FL.getWorkSpace().setSolution(model.getTag(), (Solution) sol);
                }
                out.set(0, Boolean.valueOf(sol instanceof Solution));
                out.set(1, Boolean.valueOf(BinaryModelData.get(tag, "xmesh") != null));
                return out;
            }
        });
        boolean solved = Boolean.TRUE.equals(held.get(0));
        boolean extended = solved || Boolean.TRUE.equals(held.get(1));
        if (meshed && extended && model.getActiveGeoms(true, model.getXMeshCases()).length > 0) {
            int[] mcases = extend();
            afterExtend();
            for (int g : solved ? model.getActiveGeoms(true, mcases) : new int[0])
                model.getFem()[g].setSolValid(true);
            if (solved)
                solutionsChanged();
        }
        for (String e : importer.getErrors())
            log(e);
    }

    /**
     * After the mesh is extended: the model of an older version's file takes its modes' steps on
     * the extended mesh, once (XFemImporter.updateAfterMeshextend); where one changed its
     * elements, the mesh is extended again.
     */
    private static void afterExtend() throws FlException {
        XFemImporter imp = importedModel;
        if (imp == null || importedXFem != CoreUtil.getXFem())
            return;
        importedModel = null;
        if (imp.updateAfterMeshextend(CoreUtil.getXFem()))
            extend();
    }

    /**
     * The numbering of the degrees of freedom to extend the mesh in: the one of the older
     * version's file while its model is open; -1: the current one.
     */
    private static int dofVersion() {
        return importedXFem != null && importedXFem == CoreUtil.getXFem() ? importedDofVersion : -1;
    }
}
