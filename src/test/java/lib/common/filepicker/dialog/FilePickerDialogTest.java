/*
 * Checks FilePickerDialog under Robolectric on a temporary folder holding subfolder a and file
 * b.mp4, reading rows through its adapter and choices through its selection listener. Helpers tap
 * a row by label, copy all labels, and press the positive button, then take the newest choice.
 * With selectionType 1 and a missing rootDir, the test expects errorDir to open, only a/ to be
 * listed, and a step into a and back up to end at root.
 */
package lib.common.filepicker.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.common.filepicker.model.FilePickerConfig;

@RunWith(RobolectricTestRunner.class)
public class FilePickerDialogTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private final FilePickerConfig config = new FilePickerConfig();
    private FilePickerDialog dialog;
    private final List<String[]> chosen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        new File(root, "a").mkdir();
        new File(root, "b.mp4").createNewFile();
        dialog = new FilePickerDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setSelectionListener(chosen::add);
    }

    private void tap(String label) {
        // Stays -1 if no row has the label; with duplicate labels, the last match is clicked.
        int position = -1;
        for (int i = 0; i < dialog.adapter.getCount(); i++) {
            if (label.equals(dialog.adapter.getItem(i))) position = i;
        }
        dialog.listView.performItemClick(null, position, 0);
    }

    private String[] labels() {
        String[] labels = new String[dialog.adapter.getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = dialog.adapter.getItem(i);
        return labels;
    }

    private String[] ok() {
        dialog.show();
        dialog.getButton(FilePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the choice has reached chosen before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws when no choice has arrived, since chosen is then empty.
        return chosen.get(chosen.size() - 1);
    }

    @Test
    public void folderPickingFallsBackListsOnlyFoldersAndStopsAtItsStart() {
        config.selectionType = 1;
        config.rootDir = new File(root, "missing");
        config.errorDir = root;
        dialog.setConfig(config);
        assertArrayEquals(new String[]{"a/"}, labels());
        assertArrayEquals(new String[]{root.getPath()}, ok());
        tap("a/");
        tap("..");
        assertEquals(root, dialog.currentDir);
        assertArrayEquals(new String[]{"a/"}, labels());
    }
}
