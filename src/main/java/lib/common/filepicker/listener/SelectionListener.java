/*
 * A single-method callback, so it can be given as a lambda.
 */
package lib.common.filepicker.listener;

/** Receives the paths chosen in a FilePickerDialog. */
public interface SelectionListener {
    /**
     * May be empty.
     */
    void onFilesSelected(String[] selectedPaths);
}
