/*
 * Asks the user for a new name for a media item, checks it against existing files as they type,
 * and passes the chosen name and target path to a callback; it does not rename anything. checkName
 * is the core: it picks the first free suggestion when the dialog opens, runs on every keystroke,
 * and runs again on confirm. On Android Q and later it queries MediaStore; on older versions it
 * scans the media's parent folder. The fluent setters are meant to be called before show(), which
 * reads them.
 */
package app.recorder.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import app.recorder.MediaUtils;

public class RenameDialog {
    public final Context context;
    /**
     * Prefilled name; allowSameName relies on it being set, since checkName then reads it.
     */
    public String defaultName;
    public final MediaDetail media;
    /**
     * Holds the leading dot: a media extension of "mp4" gives ".mp4".
     */
    public final String extension;
    public RenameCallback callback;
    public boolean keepCurrentName;

    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface.OnCancelListener cancelListener;

    public RenameDialog(@NonNull Context context, @NonNull MediaDetail media) {
        this.context = context;
        this.media = media;
        this.extension = "." + media.getExtension();
    }

    /**
     * Lets the default name pass checkName, with or without its extension, even though a file
     * already has that name.
     */
    public RenameDialog allowSameName() {
        this.keepCurrentName = true;
        return this;
    }

    public RenameDialog setDefaultName(@NonNull String defaultName) {
        this.defaultName = defaultName;
        return this;
    }

    public RenameDialog setCallback(@NonNull RenameCallback callback) {
        this.callback = callback;
        return this;
    }

    public final boolean checkName(String name, TextInputLayout textLayout) {
        // Example: with default "clip.mp4", typing "CLIP" matches "clip" ignoring case and is
        // accepted at once.
        if (keepCurrentName) {
            if (defaultName.equalsIgnoreCase(name)) {
                return true;
            }
            if (defaultName.contains(".")) {
                String nameWithoutExt = defaultName.substring(0, defaultName.lastIndexOf("."));
                if (nameWithoutExt.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        // An empty name is rejected before any lookup.
        if (TextUtils.isEmpty(name)) {
            textLayout.setError(context.getString(R.string.msg_not_be_empty));
            return false;
        } else if (MediaUtils.isAndroidQOrLater()) {
            // The name is looked up by display name in the media's own collection, with the
            // extension appended unless already present. Any returned row means the name is taken;
            // a null cursor counts as free.
            try (Cursor cursor = context.getContentResolver().query(media.isVideo()
                    ? MediaStore.Video.Media.getContentUri("external") : MediaStore.Images.Media.getContentUri("external"),
                    null, "_display_name LIKE ?",
                    new String[]{!name.endsWith(extension) ? name + extension : name}, null)) {
                if (cursor != null && cursor.moveToNext()) {
                    textLayout.setError(context.getString(R.string.msg_file_already_exists));
                    return false;
                }
            }
        } else {
            // Older versions compare names in the media's own folder, ignoring case and appending
            // the extension when missing: "clip" is tested against "clip.mp4". A missing folder or
            // an unreadable listing counts as free.
            File parentFolder = media.getFile().getParentFile();
            if (parentFolder != null) {
                File[] files = parentFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (name.endsWith(extension)) {
                            if (file.getName().equalsIgnoreCase(name)) {
                                textLayout.setError(context.getString(R.string.msg_file_already_exists));
                                return false;
                            }
                        } else if (file.getName().equalsIgnoreCase(name + extension)) {
                            textLayout.setError(context.getString(R.string.msg_file_already_exists));
                            return false;
                        }
                    }
                }
            }
        }
        // A free name clears any earlier error on the field.
        textLayout.setError(null);
        return true;
    }

    public void show() {
        // The positive button gets a null listener here and a real one after show(), so tapping OK
        // with a bad name does not dismiss the dialog on its own.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.rename)
                .setView(R.layout.dialog_rename_file)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (d, w) -> onCancelClick(d, w))
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .show();
        // These views exist only after show(), because the view is given as a layout id.
        TextInputLayout textLayout = dialog.findViewById(R.id.text_input_layout);
        EditText editText = dialog.findViewById(R.id.et_file_name);
        // Without a default name, the current time in milliseconds is suggested.
        String name = TextUtils.isEmpty(defaultName) ? System.currentTimeMillis() + "" : defaultName;
        String convertedName = name;
        int i = 1;
        // Tries "name", then "name 1", "name 2" and so on until one is free: if "rec.mp4" exists,
        // the field starts with "rec 1".
        while (!checkName(convertedName, textLayout)) {
            convertedName = name + " " + i;
            i++;
        }
        editText.setText(convertedName);
        editText.setSelection(convertedName.length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Live check only shows or clears the error; the OK button checks the name again.
                checkName(s.toString(), textLayout);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onConfirm(editText, textLayout, dialog, v));
    }

    public final void onConfirm(EditText editText, TextInputLayout textLayout,
                                AlertDialog dialog, View v) {
        // The trimmed text is written back so the field shows exactly what gets checked.
        String name = editText.getText().toString().trim();
        editText.setText(name);
        editText.setSelection(name.length());

        if (!checkName(name, textLayout)) {
            return;
        }

        if (callback != null) {
            // The target goes in the output folder for the media type, not in the media's current
            // folder.
            File parent = MediaUtils.getOutputDirectory(context, media.isVideo());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !parent.exists()) {
                // Create folder in Pie and below
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            String fileName = !name.endsWith(extension) ? name + extension : name;
            File file = new File(parent, fileName);

            // Only the name and path mean anything here; the other fields are zero.
            callback.onRenamed(new MediaDetail(0, fileName, file.getPath(), 0, 0, 0));
        }

        // Reached only once the name is valid; a bad name returns early and keeps the dialog open.
        dialog.dismiss();
    }

    public static void onCancelClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public interface RenameCallback {
        void onRenamed(@NonNull MediaDetail media);
    }
}
