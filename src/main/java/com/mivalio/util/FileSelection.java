package com.mivalio.util;

import java.io.File;

/** A file the user chose in a file dialog. */
public class FileSelection {
    private final File file;

    public FileSelection(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
