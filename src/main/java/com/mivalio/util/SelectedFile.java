package com.mivalio.util;

import java.io.File;

/**
 * The result of {@link FlUtil#selectFile}: callers hold it either as a SelectedFile or as the
 * more general {@link FileSelection}.
 */
public class SelectedFile extends FileSelection {
    public SelectedFile(File file) {
        super(file);
    }
}
