/*
 * Holds the definition of a work plane: how it is specified (a type from QUICK to ADVANCED with a
 * parameter string, a quick orientation, selected geometry entities and a z direction) and its
 * computed result, which is a 3x3 matrix of three points and a 3x4 local frame. hasValidMembers
 * checks that the inputs fit the type. isValid also runs the work-plane command on a deep copy to
 * see whether the stored matrix is current. set and getCopy copy state between instances.
 * toMatlab, toXML and importFromNode use the same key names, and importFromNode calls update when
 * either matrix is missing after reading. For the ADVANCED type, user-entered expression strings
 * for the nine matrix entries are kept beside the numbers.
 */
package com.mivalio.geom;

import com.mivalio.api.server.ModelImporter;
import com.mivalio.commands.GeomWorkPlaneCmd;
import com.mivalio.gui.Gui;
import com.mivalio.gui.ModelBuilder;
import com.mivalio.parser.ParseNode;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.xml.MivalioXMLWriter;
import com.mivalio.view.DrawObject;

import java.io.Serializable;

import org.xml.sax.SAXException;

/**
 * Serializable, but model2D and model3D are transient, so Java serialization drops the model names
 * while toXML and importFromNode carry them.
 */
public class WorkPlane implements Serializable, Cloneable {
    /**
     * Values of type, which say how the plane is specified: QUICK uses quickType and the offset,
     * FACEPARALLEL, EDGEANGLE and VERTICES need exactly one, two and three selected entities, and
     * ADVANCED uses the nine strings of planeMatrixStrings.
     */
    public static final int QUICK = 0;
    public static final int FACEPARALLEL = 1;
    public static final int EDGEANGLE = 2;
    public static final int VERTICES = 3;
    public static final int ADVANCED = 4;
    /**
     * Values of quickType, read only while type is QUICK; evalQuickWorkPlane treats any value
     * other than XYPLANE and YZPLANE like ZXPLANE.
     */
    public static final int XYPLANE = 10;
    public static final int YZPLANE = 11;
    public static final int ZXPLANE = 12;
    private transient String model2D;
    private transient String model3D;
    /**
     * Three points of the plane, one per column, with rows holding x, y and z; the constructors'
     * default has columns (0,0,0), (1,0,0) and (0,1,0), which is the xy-plane.
     */
    private double[][] planeMatrix;
    /**
     * Local frame of 3 rows by 4 columns: column 0 is the origin in the plane and columns 1 to 3
     * are the axes e1, e2 and e3; the default is the origin with the x, y and z unit vectors.
     */
    private double[][] localSys;
    /**
     * Expression strings for the planeMatrix entries, indexed [row][col]; update keeps them only
     * for ADVANCED, and otherwise getPointInPlane rebuilds them lazily from the numbers.
     */
    private String[][] planeMatrixStrings = null;
    private int type = 0;
    private int quickType = 10;
    /**
     * Single expression shared by setOffset and setAngle, so setting one replaces the other; the
     * default "0" passes the non-blank check in hasValidMembers.
     */
    private String parameter = "0";
    /**
     * Parallel arrays: entry i of selectedGeomTags names the geometry that selectedDomIdx[i]
     * indexes into.
     */
    private String[] selectedGeomTags = null;
    private int[] selectedDomIdx = null;
    /**
     * When false, the helper negates e2 and e3 of the frame for the face, edge and vertex types.
     */
    private boolean isUpwardZDir = true;

    public WorkPlane() {
        this(0);
    }

    /**
     * Starts every plane at the xy-plane through the origin, whatever type is given; setMatrix,
     * set or importFromNode replace these arrays later.
     */
    public WorkPlane(int type) {
        this.type = type;
        this.setMatrix(new double[][]{{0.0, 1.0, 0.0}, {0.0, 0.0, 1.0}, {0.0, 0.0, 0.0}});
        this.setLocalSys(new double[][]{{0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 1.0, 0.0}, {0.0, 0.0, 0.0, 1.0}});
    }

    /**
     * Marks the plane ADVANCED and keeps the given arrays by reference, so later changes the
     * caller makes to them show up here.
     */
    public WorkPlane(double[][] matrix, double[][] localSys) {
        this.type = 4;
        this.setMatrix(matrix);
        this.setLocalSys(localSys);
    }

    public String getModel2D() {
        return this.model2D;
    }

    public void setModel2D(String model2D) {
        this.model2D = model2D;
    }

    public String getModel3D() {
        return this.model3D;
    }

    public void setModel3D(String model3D) {
        this.model3D = model3D;
    }

    public double[][] getMatrix() {
        return this.planeMatrix;
    }

    /**
     * Stores the array itself, while set instead copies entries into the array already held.
     */
    public void setMatrix(double[][] planeMatrix) {
        this.planeMatrix = planeMatrix;
    }

    public double[][] getLocalSys() {
        return this.localSys;
    }

    public void setLocalSys(double[][] localSys) {
        this.localSys = localSys;
    }

    public String[][] getMatrixStrings() {
        return this.planeMatrixStrings;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setQuickType(int quickType) {
        this.quickType = quickType;
    }

    public int getQuickType() {
        return this.quickType;
    }

    public void setSelectedDomains(String[] selectedGeomTags, int[] selectedDomIdx) {
        this.selectedGeomTags = selectedGeomTags;
        this.selectedDomIdx = selectedDomIdx;
    }

    public String[] getSelectedGeomTags() {
        return this.selectedGeomTags;
    }

    public int[] getSelectedDomains() {
        return this.selectedDomIdx;
    }

    public void setOffset(String parameter) {
        this.parameter = parameter;
    }

    public String getOffset() {
        return this.parameter;
    }

    public void setAngle(String parameter) {
        this.parameter = parameter;
    }

    public String getAngle() {
        return this.parameter;
    }

    public void setIsUpwardZDir(boolean isUpwardZDir) {
        this.isUpwardZDir = isUpwardZDir;
    }

    public boolean getIsUpwardZDir() {
        return this.isUpwardZDir;
    }

    /**
     * Arguments come as (col, row) but storage is [row][col]. When no strings exist yet, a fresh
     * 3x3 array of nulls is made, so the other eight entries stay null until they are set, and
     * hasValidMembers rejects an ADVANCED plane until all nine are filled.
     */
    public void setPointInPlane(int col, int row, String value) {
        if (this.planeMatrixStrings == null) {
            this.planeMatrixStrings = new String[3][3];
        }

        this.planeMatrixStrings[row][col] = value;
    }

    /**
     * On first use this derives all nine strings from planeMatrix. Later calls return the cached
     * strings even if the numbers have changed, until update (for non-ADVANCED types) or set
     * clears the cache.
     */
    public String getPointInPlane(int col, int row) {
        if (this.planeMatrixStrings == null) {
            this.planeMatrixStrings = new String[3][3];

            for(int i = 0; i < 3; ++i) {
                for(int j = 0; j < 3; ++j) {
                    this.planeMatrixStrings[i][j] = FlStringUtil.valueOf(this.planeMatrix[i][j]);
                }
            }
        }

        return this.planeMatrixStrings[row][col];
    }

    /**
     * Checks only that the inputs fit the type. QUICK needs a non-blank parameter, and the three
     * selection types also need exactly 1, 2 or 3 selected domains. ADVANCED needs all nine
     * strings to be non-blank, and any other type value passes. When checkGeometry is true, the
     * selected geometries are also looked up in the drawing layer.
     */
    public boolean hasValidMembers(boolean checkGeometry) {
        String point;
        switch(this.type) {
        case 0:
            if (this.parameter == null || this.parameter.trim().length() == 0) {
                return false;
            }
            break;
        case 1:
            if (this.parameter == null || this.parameter.trim().length() == 0) {
                return false;
            }

            if (!this.validSelection(1, checkGeometry)) {
                return false;
            }
            break;
        case 2:
            if (this.parameter == null || this.parameter.trim().length() == 0) {
                return false;
            }

            if (!this.validSelection(2, checkGeometry)) {
                return false;
            }
            break;
        case 3:
            if (this.parameter == null || this.parameter.trim().length() == 0) {
                return false;
            }

            if (!this.validSelection(3, checkGeometry)) {
                return false;
            }
            break;
        case 4:
            for(int i = 0; i < 3; ++i) {
                for(int j = 0; j < 3; ++j) {
                    // getPointInPlane fills the strings from planeMatrix if none exist, so a plane
                    // built from numbers alone passes here.
                    point = this.getPointInPlane(i, j);
                    if (point == null || point.trim().length() == 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * count is the exact number of selected domains the type needs; a null selection counts as
     * zero.
     */
    private boolean validSelection(int count, boolean checkGeometry) {
        int numSelected = this.selectedDomIdx == null ? 0 : this.selectedDomIdx.length;
        if (numSelected != count) {
            return false;
        } else {
            if (checkGeometry && numSelected > 0) {
                // every selected geometry must still exist in the drawing
                DrawObject[] objects = Gui.getDrawLayer().getDrawGeom().getDrawObjects(this.selectedGeomTags);

                // objects is indexed like selectedGeomTags, and only the first numSelected entries
                // are checked.
                for(int i = 0; i < numSelected; ++i) {
                    if (objects[i] == null) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Valid means the inputs pass hasValidMembers with the geometry check and running the command
     * gives back the matrix this plane holds. The work is done on a deep copy whose matrix arrays
     * are separate from these, so this plane's matrix is not touched, and any FlException from the
     * command counts as invalid.
     */
    public boolean isValid() {
        if (!this.hasValidMembers(true)) {
            return false;
        } else {
            WorkPlane copy = this.getCopy(true);

            try {
                copy.update();
            } catch (FlException e) {
                return false;
            }

            // Entries are compared with a tolerance of 1e-14, so a stored matrix that no longer
            // matches the recomputed one fails.
            if (!FlArrayUtil.equals(this.planeMatrix, copy.planeMatrix, 1.0E-14)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Clearing the strings first makes getPointInPlane rebuild them from the new numbers; ADVANCED
     * keeps them because they are the user's input. The command runs through the GUI command
     * manager.
     */
    public void update() throws FlException {
        if (this.type != 4) {
            this.planeMatrixStrings = (String[][])null;
        }

        Gui.getCommandManager().execute(new GeomWorkPlaneCmd(this));
    }

    /**
     * Copies matrix values into this plane's own array rather than sharing the array, and only
     * when both sides have one. A deep copy also takes the models, frame values, type, parameter
     * and direction. A shallow copy keeps this plane's type and parameter but drops the frame,
     * strings and selection.
     */
    public void set(WorkPlane plane, boolean deep) {
        if (this.planeMatrix != null && plane.planeMatrix != null) {
            for(int i = 0; i < 3; ++i) {
                for(int j = 0; j < 3; ++j) {
                    this.planeMatrix[i][j] = plane.planeMatrix[i][j];
                }
            }
        }

        if (deep) {
            this.model2D = plane.model2D;
            this.model3D = plane.model3D;
            if (this.localSys != null && plane.localSys != null) {
                for(int i = 0; i < 3; ++i) {
                    for(int j = 0; j < 4; ++j) {
                        this.localSys[i][j] = plane.localSys[i][j];
                    }
                }
            }

            // The strings are copied only from an ADVANCED source; for any other type they are
            // cleared, so getPointInPlane rebuilds them from the copied numbers.
            if (plane.type == 4 && plane.planeMatrixStrings != null) {
                this.planeMatrixStrings = new String[3][3];

                for(int i = 0; i < 3; ++i) {
                    for(int j = 0; j < 3; ++j) {
                        this.planeMatrixStrings[i][j] = plane.planeMatrixStrings[i][j];
                    }
                }
            } else {
                this.planeMatrixStrings = (String[][])null;
            }

            this.type = plane.type;
            this.quickType = plane.quickType;
            this.parameter = plane.parameter;
            this.isUpwardZDir = plane.isUpwardZDir;
            // The selection is copied only for FACEPARALLEL, EDGEANGLE and VERTICES, so QUICK and
            // ADVANCED copies get none even if the source has one.
            if (plane.type != 0 && plane.type != 4 && plane.selectedDomIdx != null) {
                this.selectedDomIdx = new int[plane.selectedDomIdx.length];
                this.selectedGeomTags = new String[plane.selectedDomIdx.length];

                for(int i = 0; i < plane.selectedDomIdx.length; ++i) {
                    this.selectedDomIdx[i] = plane.selectedDomIdx[i];
                    this.selectedGeomTags[i] = plane.selectedGeomTags[i];
                }
            } else {
                this.selectedDomIdx = null;
                this.selectedGeomTags = null;
            }
        } else {
            // localSys becomes null here, so a shallow copy has no frame.
            this.localSys = (double[][])null;
            this.planeMatrixStrings = (String[][])null;
            this.selectedDomIdx = null;
            this.selectedGeomTags = null;
        }

    }

    /**
     * Starts from the default constructor. The fields a shallow set leaves alone therefore keep
     * the defaults (type QUICK, quickType XYPLANE, offset "0"), next to the source's matrix
     * values.
     */
    public WorkPlane getCopy(boolean deep) {
        WorkPlane plane = new WorkPlane();
        plane.set(this, deep);
        return plane;
    }

    /**
     * Emits one assignment line per field: the prefix, the key, an equals sign, the value in
     * single quotes and a semicolon. For example, prefix "wp." and type VERTICES give
     * wp.type='3';. Null fields are left out, while type, quicktype and zdir always appear, and
     * matrices are written flattened row by row.
     */
    public String toMatlab(String prefix) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix).append("type='").append(this.type).append("';\n");
        if (this.planeMatrix != null) {
            String matrixStr = this.matrixToString(this.planeMatrix);
            buffer.append(prefix).append("wrkpln='").append(matrixStr).append("';\n");
        }

        if (this.localSys != null) {
            String localSysStr = this.matrixToString(this.localSys);
            buffer.append(prefix).append("localsys='").append(localSysStr).append("';\n");
        }

        if (this.model2D != null) {
            buffer.append(prefix).append("model2d='").append(this.model2D).append("';\n");
        }

        if (this.model3D != null) {
            buffer.append(prefix).append("model3d='").append(this.model3D).append("';\n");
        }

        buffer.append(prefix).append("quicktype='").append(this.quickType).append("';\n");
        if (this.parameter != null) {
            buffer.append(prefix).append("parameter='").append(this.parameter).append("';\n");
        }

        // The flag is written as up or down, and importFromNode treats only up as true.
        String zDir = this.isUpwardZDir ? "up" : "down";
        buffer.append(prefix).append("zdir='").append(zDir).append("';\n");
        String list;
        if (this.selectedGeomTags != null) {
            list = this.joinStrings(this.selectedGeomTags);
            buffer.append(prefix).append("selgeom='").append(list).append("';\n");
        }

        if (this.selectedDomIdx != null) {
            list = this.intArrayToString(this.selectedDomIdx);
            buffer.append(prefix).append("selidx='").append(list).append("';\n");
        }

        return buffer.toString();
    }

    /**
     * Writes the same keys as toMatlab, one string tag each, in the form importFromNode reads
     * back.
     */
    public void toXML(MivalioXMLWriter writer) throws SAXException {
        writer.stringTag("type", String.valueOf(this.type));
        String value;
        if (this.planeMatrix != null) {
            value = this.matrixToString(this.planeMatrix);
            writer.stringTag("wrkpln", value);
        }

        if (this.localSys != null) {
            value = this.matrixToString(this.localSys);
            writer.stringTag("localsys", value);
        }

        if (this.model2D != null) {
            writer.stringTag("model2d", this.model2D);
        }

        if (this.model3D != null) {
            writer.stringTag("model3d", this.model3D);
        }

        writer.stringTag("quicktype", String.valueOf(this.quickType));
        if (this.parameter != null) {
            writer.stringTag("parameter", this.parameter);
        }

        value = this.isUpwardZDir ? "up" : "down";
        writer.stringTag("zdir", value);
        if (this.selectedGeomTags != null) {
            writer.stringTag("selgeom", this.joinStrings(this.selectedGeomTags));
        }

        if (this.selectedDomIdx != null) {
            writer.stringTag("selidx", this.intArrayToString(this.selectedDomIdx));
        }

    }

    /**
     * Both matrices are cleared first, so a node without wrkpln or localsys leaves them null and
     * triggers update only after every field has been read. type is read before wrkpln because an
     * ADVANCED plane keeps the raw wrkpln tokens as its expression strings. A token count that
     * does not fit the size goes to importer.error, and non-numeric text throws
     * NumberFormatException from the parse calls.
     */
    public void importFromNode(ParseNode node, ModelImporter importer, String tag) throws FlException {
        this.planeMatrix = (double[][])null;
        this.localSys = (double[][])null;
        if (node.getChild("type") != null) {
            this.type = this.parseInt(node.getChild("type").getValue());
        }

        String value;
        if (node.getChild("wrkpln") != null) {
            value = node.getChild("wrkpln").getValue();
            this.planeMatrix = this.parseMatrix(value, 3, 3);
            if (this.type == 4) {
                this.planeMatrixStrings = this.parseStringMatrix(value, 3, 3);
            }

            if (this.planeMatrix == null) {
                importer.error("Error loading work plane: planeMatrix is null.");
            }
        }

        if (node.getChild("localsys") != null) {
            this.localSys = this.parseMatrix(node.getChild("localsys").getValue(), 3, 4);
            if (this.localSys == null) {
                importer.error("Error loading work plane: localSys is null.");
            }
        }

        if (node.getChild("model2d") != null) {
            this.model2D = node.getChild("model2d").getValue();
        }

        if (node.getChild("model3d") != null) {
            this.model3D = node.getChild("model3d").getValue();
        }

        if (node.getChild("quicktype") != null) {
            this.quickType = this.parseInt(node.getChild("quicktype").getValue());
        }

        if (node.getChild("parameter") != null) {
            this.parameter = node.getChild("parameter").getValue();
        }

        if (node.getChild("zdir") != null) {
            this.isUpwardZDir = node.getChild("zdir").getValue().equals("up");
        }

        // Fallback source for the ADVANCED strings, used only when wrkpln gave none.
        if (this.planeMatrixStrings == null && this.type == 4 && node.getChild("matrix") != null) {
            this.planeMatrixStrings = this.parseStringMatrix(node.getChild("matrix").getValue(), 3, 3);
            if (this.planeMatrixStrings == null) {
                importer.error("Error loading work plane: planeMatrixStrings is null.");
            }
        }

        if (node.getChild("selgeom") != null) {
            this.selectedGeomTags = this.splitCsv(node.getChild("selgeom").getValue());
        }

        if (node.getChild("selidx") != null) {
            String[] indices = this.splitCsv(node.getChild("selidx").getValue());
            this.selectedDomIdx = this.parseIntArray(indices);
        }

        if (this.planeMatrix == null || this.localSys == null) {
            this.update();
        }

    }

    /**
     * Hands this plane to the model builder registered under model3D after import; nothing happens
     * when there is none.
     */
    public void postImportFromNode() {
        ModelBuilder builder = Gui.getModelManager().getModelBuilder(this.getModel3D());
        if (builder != null) {
            builder.setWorkPlane(this);
        }

    }

    private String intArrayToString(int[] values) {
        return CommandUtil.delimitedString(values, ",");
    }

    private String joinStrings(String[] values) {
        return CommandUtil.delimitedString(values, ",");
    }

    private String[] splitCsv(String s) {
        return FlStringUtil.strSplit(s, 44);
    }

    /**
     * Flattens row by row: i walks the rows and i0 is the running output index, so entry [r][c] of
     * a 3x4 frame lands at position 4r + c. The output length comes from the first row, so all
     * rows must be that long.
     */
    private String matrixToString(double[][] m) {
        double[] d = new double[m.length * m[0].length];
        int i = 0;

        for(int i0 = 0; i < m.length; ++i) {
            for(int i1 = 0; i1 < m[i].length; ++i1) {
                d[i0++] = m[i][i1];
            }
        }

        return CommandUtil.delimitedString(d, ",");
    }

    /**
     * Inverse of matrixToString: nine tokens 1 to 9 with rows and cols of 3 fill rows [1,2,3],
     * [4,5,6] and [7,8,9] in order. Any other token count returns null instead of a partial
     * matrix.
     */
    private double[][] parseMatrix(String s, int rows, int cols) {
        String[] tokens = FlStringUtil.strSplit(s, 44);
        if (tokens.length != rows * cols) {
            return null;
        } else {
            double[][] m = new double[rows][cols];
            int k = 0;

            for(int i = 0; i < rows; ++i) {
                for(int j = 0; j < cols; ++j) {
                    m[i][j] = Double.parseDouble(tokens[k++]);
                }
            }

            return m;
        }
    }

    private String[][] parseStringMatrix(String s, int rows, int cols) {
        String[] tokens = FlStringUtil.strSplit(s, 44);
        if (tokens.length != rows * cols) {
            return null;
        } else {
            String[][] m = new String[rows][cols];
            int k = 0;

            for(int i = 0; i < rows; ++i) {
                for(int j = 0; j < cols; ++j) {
                    m[i][j] = tokens[k++];
                }
            }

            return m;
        }
    }

    private int parseInt(String s) {
        return Integer.parseInt(s);
    }

    /**
     * A null input comes back as null; any token that is not an integer throws
     * NumberFormatException.
     */
    private int[] parseIntArray(String[] strArray) {
        if (strArray == null) {
            return null;
        } else {
            int[] intArray = new int[strArray.length];

            for(int i = 0; i < strArray.length; ++i) {
                intArray[i] = this.parseInt(strArray[i]);
            }

            return intArray;
        }
    }
}
