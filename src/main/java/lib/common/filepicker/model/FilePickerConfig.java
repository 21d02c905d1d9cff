/*
 * A mutable settings holder whose public fields the dialog reads directly. The defaults pick one
 * file with any extension from external storage.
 */
package lib.common.filepicker.model;

import android.os.Environment;

import java.io.File;

/**
 * What a FilePickerDialog offers. selectionMode 0 picks one entry, 1 several; selectionType 0
 * picks files, 1 folders, 2 both. The dialog opens rootDir, or errorDir when rootDir is no folder.
 * Files are listed only with one of the extensions (null lists them all).
 */
public class FilePickerConfig {
    public int selectionMode = 0;
    public int selectionType = 0;
    public File rootDir = Environment.getExternalStorageDirectory();
    public File errorDir = Environment.getExternalStorageDirectory();
    /**
     * Names are matched without case, and the extensions are given without their leading dot.
     */
    public String[] extensions;
}
