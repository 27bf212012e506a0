package com.mivalio.util;

import java.io.File;
import javax.swing.filechooser.FileFilter;

/**
 * A file type of the program, known by its number (the number the import and export code
 * switches on), with its description and file name extensions.
 */
public class FlFileFilter extends FileFilter {
    /** Number, description, extensions (none: every file). */
    private static final Object[][] TYPES = {
        {10, "Model_file", new String[] {".mph"}},
        {13, "DXF_file", new String[] {".dxf"}},
        {15, "IGES_file", new String[] {".igs", ".iges"}},
        {16, "STL_file", new String[] {".stl"}},
        {17, "VRML_file", new String[] {".wrl", ".vrml"}},
        {18, "Binary_file", new String[] {".mphbin"}},
        {20, "STEP_file", new String[] {".step", ".stp"}},
        {21, "Parasolid_file", new String[] {".x_t", ".xmt_txt"}},
        {22, "ACIS_file", new String[] {".sat", ".sab"}},
        {23, "Pro/ENGINEER_file", new String[] {".prt", ".asm"}},
        {24, "CATIA_V4_file", new String[] {".model", ".exp"}},
        {25, "CATIA_V5_file", new String[] {".catpart", ".catproduct"}},
        {26, "Inventor_file", new String[] {".ipt", ".iam"}},
        {27, "VDA-FS_file", new String[] {".vda"}},
        {28, "GDS_file", new String[] {".gds", ".gdsii"}},
        {29, "NASTRAN_file", new String[] {".nas", ".bdf", ".nastran"}},
        {37, "Text_file", new String[] {".mphtxt"}},
        {44, "SPICE_netlist", new String[] {".cir", ".net", ".sp"}},
        {45, "Parasolid_binary_file", new String[] {".x_b"}},
        {46, "Parasolid_binary_file", new String[] {".xmt_bin"}},
        {47, "NETEX-G_file", new String[] {".nex"}},
        {49, "ODB++(X)_file", new String[] {".xml"}},
        {100, "All_files", new String[0]},
    };

    /** The SPICE netlist filter of the circuit import. */
    public static final FlFileFilter NETLIST = new FlFileFilter(44);

    private final int type;
    private final String description;
    private final String[] extensions;

    public FlFileFilter(int type) {
        Object[] t = null;
        for (int i = 0; i < TYPES.length; i++)
            if (((Integer) TYPES[i][0]).intValue() == type)
                t = TYPES[i];
        if (t == null)
            throw new IllegalArgumentException("Unknown file type " + type);
        this.type = type;
        this.description = (String) t[1];
        this.extensions = (String[]) t[2];
    }

    /** The type's number. */
    public int getType() {
        return type;
    }

    public int getFileType() {
        return type;
    }

    public int getFormatId() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean accept(File f) {
        if (f.isDirectory() || extensions.length == 0)
            return true;
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++)
            if (name.endsWith(extensions[i]))
                return true;
        return false;
    }

    /** The first filter that accepts the file's name, null if none does. */
    public static FlFileFilter getFilter(File f, FlFileFilter[] filters) {
        for (int i = 0; i < filters.length; i++)
            if (!f.isDirectory() && filters[i].accept(f))
                return filters[i];
        return null;
    }

    /**
     * Whether this platform can read the type: the CATIA V5 (25) and Inventor (26) readers run
     * only on Windows.
     */
    public static boolean isSupported(int type) {
        if (type == 25 || type == 26)
            return System.getProperty("os.name", "").startsWith("Windows");
        return true;
    }
}
