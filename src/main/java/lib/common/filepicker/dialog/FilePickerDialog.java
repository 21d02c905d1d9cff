/*
 * Builds a folder browser on an AlertDialog holding a ListView. open() rebuilds entries for one
 * folder, and refresh() copies those entries and the marks into the adapter's labels and the
 * checked rows. Marks are kept as path strings, so they survive moving between folders and are
 * saved with the open folder across instance-state restores. setConfig must run first, because
 * listing, labels and selection all read config.
 */
package lib.common.filepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lib.common.filepicker.listener.SelectionListener;
import lib.common.filepicker.model.FilePickerConfig;

/**
 * Lists the current folder's subfolders, and its files unless only folders are picked, starting
 * at the config's root. Tapping a folder opens it and ".." goes back up, never above the start.
 * Tapping a file marks it: in single mode the mark moves there, in multi mode it toggles. OK hands
 * the marked files to the listener, or the current folder when none is marked and folders can be
 * picked.
 */
public class FilePickerDialog extends AlertDialog implements AdapterView.OnItemClickListener {
    public FilePickerConfig config;
    public SelectionListener listener;
    public File currentDir;
    /** The listed entries in list order; the parent comes first when the start is left. */
    public final List<File> entries = new ArrayList<>();
    /**
     * Paths in the order they were marked. They may belong to folders other than the one shown.
     */
    public final ArrayList<String> marked = new ArrayList<>();
    public final ListView listView;
    public final ArrayAdapter<String> adapter;

    public FilePickerDialog(Context context) {
        super(context);
        listView = new ListView(context);
        // The activated item layout highlights the marked (checked) rows.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1);
        listView.setAdapter(adapter);
        // Multiple choice lets several rows show as checked, but refresh sets which rows are
        // checked from marked rather than from the ListView's own state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        setView(listView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (d, which) -> {
            if (listener != null) {
                listener.onFilesSelected(getSelection());
            }
        });
        // With no listener, Cancel only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /** Must come before show(): it opens the start folder. */
    public void setConfig(FilePickerConfig config) {
        this.config = config;
        marked.clear();
        open(getStartDir());
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public final File getStartDir() {
        // errorDir isn't checked. If it is no folder either, listFiles returns null and the list
        // stays empty.
        return config.rootDir.isDirectory() ? config.rootDir : config.errorDir;
    }

    public final void open(File dir) {
        currentDir = dir;
        entries.clear();
        // && binds tighter than ||, so folders are always kept, while files are kept only when the
        // type isn't folders-only and an extension matches.
        File[] files = dir.listFiles(f -> f.isDirectory() || config.selectionType != 1 && hasExtension(f));
        if (files != null) {
            entries.addAll(Arrays.asList(files));
            // File.compareTo orders by full path, so folders and files are mixed in name order.
            Collections.sort(entries);
        }
        // The filesystem root has no parent, so it never gets a ".." row.
        if (!dir.equals(getStartDir()) && dir.getParentFile() != null) {
            entries.add(0, dir.getParentFile());
        }
        refresh();
    }

    /** Relabels the rows and checks the marked ones (a click has toggled its row's check itself). */
    public final void refresh() {
        adapter.clear();
        listView.clearChoices();
        for (int i = 0; i < entries.size(); i++) {
            File file = entries.get(i);
            // Only the parent row is labelled "..", and folders get a trailing "/".
            adapter.add(file.equals(currentDir.getParentFile()) ? ".."
                    : file.getName() + (file.isDirectory() ? "/" : ""));
            // Row indexes match entries because the adapter is filled in the same order.
            listView.setItemChecked(i, marked.contains(file.getPath()));
        }
    }

    public final boolean hasExtension(File file) {
        if (config.extensions == null) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : config.extensions) {
            // Extensions are given without the dot and matched case-insensitively, so "mp4"
            // matches "Clip.MP4".
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public final String[] getSelection() {
        // With nothing marked, type 0 returns an empty array, while types 1 and 2 return the open
        // folder.
        if (marked.isEmpty() && config.selectionType != 0) {
            return new String[]{currentDir.getPath()};
        }
        return marked.toArray(new String[0]);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        // Tapping a folder always opens it, so a folder can only be picked as the open folder on
        // OK.
        if (file.isDirectory()) {
            open(file);
            return;
        }
        // remove returns true when the file was already marked, which unmarks it in either mode.
        // In single mode this can leave nothing marked.
        if (!marked.remove(file.getPath())) {
            if (config.selectionMode == 0) {
                marked.clear();
            }
            marked.add(file.getPath());
        }
        refresh();
    }

    /** Keeps the open folder and the marks, so a restored dialog shows where the user was. */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // config isn't saved, so a restore reuses whatever config is set at that time.
        state.putString("current_dir", currentDir.getPath());
        state.putStringArrayList("marked", marked);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        marked.clear();
        marked.addAll(state.getStringArrayList("marked"));
        // Reopening lists the folder again, so files changed in the meantime show up.
        open(new File(state.getString("current_dir")));
    }
}
