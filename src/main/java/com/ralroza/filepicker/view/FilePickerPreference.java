/*
 * Provides a preference that opens a file picker dialog when clicked and stores the chosen paths.
 * The attribute-taking constructors fill the shared config and title from XML, and showDialog
 * builds a new dialog from them each time it opens. Selected paths are joined with colons,
 * persisted, and then passed to any change listener. While the dialog is showing, its state is
 * saved inside SavedState, and restoring that state reopens the dialog.
 */
package com.ralroza.filepicker.view;

import lib.common.filepicker.R;
import lib.common.filepicker.listener.SelectionListener;
import lib.common.filepicker.model.FilePickerConfig;
import lib.common.filepicker.dialog.FilePickerDialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import java.io.File;

/**
 * A Preference that selects directories or files through a file picker dialog
 */
public class FilePickerPreference extends Preference implements SelectionListener,
    Preference.OnPreferenceClickListener {
  /**
   * Stays null until showDialog runs, and is replaced with a new dialog on every call.
   */
  public FilePickerDialog dialog;
  public String title = null;
  public final FilePickerConfig config = new FilePickerConfig();

  /**
   * This constructor skips readAttributes, so config keeps its initial values and title stays
   * null.
   */
  public FilePickerPreference(Context context) {
    super(context);
    setOnPreferenceClickListener(this);
  }

  @Override
  public void onFilesSelected(String[] selectedPaths) {
    if (selectedPaths != null && selectedPaths.length > 0) {
      // Paths are joined with colons, so {"/a", "/b"} becomes "/a:/b"; a null or empty array
      // persists nothing and does not notify the listener.
      StringBuilder path = new StringBuilder(selectedPaths[0]);
      for (int i = 1; i < selectedPaths.length; i++) {
        path.append(":").append(selectedPaths[i]);
      }
      String result = path.toString();
      // The value is persisted before the change listener runs, and the listener's return value is
      // ignored, so the store happens even if the listener returns false.
      if (isPersistent()) {
        persistString(result);
      }
      if (getOnPreferenceChangeListener() != null) {
        getOnPreferenceChangeListener().onPreferenceChange(this, result);
      }
    }
  }

  /**
   * Read configs from xml attributes
   *
   * @param attrs attribute set for this preference
   */
  public final void readAttributes(AttributeSet attrs) {
    final TypedArray a = getContext().getTheme().obtainStyledAttributes(
        attrs, R.styleable.FilePickerPreference, 0, 0);
    // Only the attributes actually present in XML are visited, so config fields without an
    // attribute keep their values.
    for (int i = 0; i < a.getIndexCount(); i++) {
      int attribute = a.getIndex(i);
      if (attribute == R.styleable.FilePickerPreference_selection_mode) {
        config.selectionMode = a.getInteger(R.styleable.FilePickerPreference_selection_mode, 0);
      } else if (attribute == R.styleable.FilePickerPreference_selection_type) {
        config.selectionType = a.getInteger(R.styleable.FilePickerPreference_selection_type, 0);
      } else if (attribute == R.styleable.FilePickerPreference_root_dir) {
        String string = a.getString(R.styleable.FilePickerPreference_root_dir);
        // An empty attribute value leaves the existing directory unchanged.
        if (!TextUtils.isEmpty(string)) {
          config.rootDir = new File(string);
        }
      } else if (attribute == R.styleable.FilePickerPreference_error_dir) {
        String string = a.getString(R.styleable.FilePickerPreference_error_dir);
        if (!TextUtils.isEmpty(string)) {
          config.errorDir = new File(string);
        }
      } else if (attribute == R.styleable.FilePickerPreference_extensions) {
        String string = a.getString(R.styleable.FilePickerPreference_extensions);
        if (!TextUtils.isEmpty(string)) {
          // For example, "txt:pdf" becomes {"txt", "pdf"}.
          config.extensions = string.split(":");
        }
      } else if (attribute == R.styleable.FilePickerPreference_title_text) {
        this.title = a.getString(R.styleable.FilePickerPreference_title_text);
      }
    }
    a.recycle();
  }

  /**
   * Applies the given configuration to the dialog
   *
   * @param config configuration
   */
  public void applyConfig(FilePickerConfig config) {
    // This needs a non-null dialog, which showDialog guarantees by creating one before calling it.
    dialog.setConfig(config);
  }

  public final void showDialog(Bundle savedState) {
    dialog = new FilePickerDialog(getContext());

    applyConfig(config);

    dialog.setSelectionListener(this);

    // The restored state is applied after the config and listener are set, and the title is set
    // afterwards.
    if (savedState != null) {
      dialog.onRestoreInstanceState(savedState);
    }

    dialog.setTitle(title);

    dialog.show();
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    showDialog(null);
    // Returning false reports the click as not handled.
    return false;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // A plain state arrives when onSaveInstanceState returned only the superclass state because no
    // dialog was showing.
    if (!(state instanceof SavedState)) {
      // Didn't save state for us in onSaveInstanceState
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState myState = (SavedState) state;
    super.onRestoreInstanceState(myState.getSuperState());
    // Reopens the dialog, since it was showing when the state was saved.
    showDialog(myState.dialogState);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    // Dialog state is saved only while it is visible, so a closed dialog stays closed after
    // recreation.
    if (dialog == null || !dialog.isShowing()) {
      return superState;
    }

    final SavedState myState = new SavedState(superState);
    myState.dialogState = dialog.onSaveInstanceState();
    return myState;
  }

  public static class SavedState extends BaseSavedState {
    public Bundle dialogState;

    public SavedState(Parcel source) {
      super(source);
      // Reads the bundle in the same order writeToParcel wrote it, after the superclass fields.
      dialogState = source.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeBundle(dialogState);
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    /**
     * Parcelable needs this creator to rebuild SavedState from a parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          @Override
          public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
          }

          @Override
          public SavedState[] newArray(int size) {
            return new SavedState[size];
          }
        };
  }

  public FilePickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attributes are read before the click listener is registered, so config and title are ready
    // before any click.
    readAttributes(attrs);
    setOnPreferenceClickListener(this);
  }

  public FilePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(attrs);
    setOnPreferenceClickListener(this);
  }
}
