/*
 * Lists recorded videos or screenshots and handles share, cut or crop, rename, compress and delete
 * on them. Loading runs through an AsyncMediaTask whose result returns in onMediaLoaded. A
 * ContentObserver and a preference listener are registered in onViewCreated and removed in
 * onDestroyView, and both trigger reloads. On Android Q and later, deletes and renames that need
 * user consent go through three ActivityResultLaunchers registered in onAttach, with pendingList
 * and currentMedia holding the work between a prompt and its result. Compression transcodes into a
 * pending MediaStore entry or a file path, and a progress dialog keeps the screen on and hides the
 * floating button until it is dismissed.
 */
package com.ralroza.screenrecorder.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.activity.ImageCropper;
import com.ralroza.screenrecorder.activity.VideoCutter;
import com.ralroza.screenrecorder.model.MediaDetail;
import com.ralroza.screenrecorder.service.ScreenRecorderService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.recorder.AsyncMediaTask;
import app.recorder.MediaUtils;
import app.recorder.PrefsManager;
import app.recorder.RecordedVideoLoader;
import util.ScreenshotLoader;
import app.recorder.ScrollVisibilityListener;
import app.recorder.ui.MediaAdapter;
import app.recorder.ui.ProgressDialogHelper;
import app.recorder.ui.RenameDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import callback.MediaCallback;

import billing.BillingHelper;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.TranscoderListener;

import com.otaliastudios.transcoder.resize.FractionResizer;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

/**
 * Base list for videos and screenshots; the subclass's getMediaType picks the layout, content
 * collection, loader and menu. Videos load only once ScreenRecorderService.isIdle() is true;
 * screenshots always load.
 */
public abstract class MediaList extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, MediaAdapter.MoreClickListener, MediaAdapter.ItemClickListener, MediaAdapter.ItemLongClickListener, ActionMode.Callback, MediaCallback {
    public FloatingActionButton fab;
    public TextView tvEmpty;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public MediaAdapter adapter;
    public Activity activity;
    public BillingHelper proHelper;
    public PowerManager.WakeLock wakeLock;
    public ParcelFileDescriptor pfd;
    /**
     * Per-item delete queue used on Q and later: deleteNextPending always works on index 0, and
     * onPermissionResult either continues from that head or drops it after a refusal.
     */
    public final List<MediaDetail> pendingList = new ArrayList<>();
    /**
     * Bound to the main looper, so onChange may touch views directly; it reloads under the same
     * rule as the first load, so video changes are ignored while the recorder service is not idle.
     */
    public final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (getMediaType() == 1 || (getMediaType() == 0 && ScreenRecorderService.isIdle()))
                loadMedia();
        }
    };
    public AsyncMediaTask loadTask;
    public ActionMode actionMode;
    public MediaDetail currentMedia;
    public ProgressDialogHelper progressDialog;
    /**
     * Future returned by transcode(); cancelSaveAndDelete cancels it when the progress dialog is
     * cancelled.
     */
    public Future saveTask;
    /**
     * performDelete carries the Android R bulk delete request, performPermission the per-item
     * delete queue, and performEdit the rename consent loop.
     */
    public ActivityResultLauncher<IntentSenderRequest> performDelete;
    public ActivityResultLauncher<IntentSenderRequest> performPermission;
    public ActivityResultLauncher<IntentSenderRequest> performEdit;

    /**
     * Any type other than 0 yields Screenshots, so both 1 and 2 give a screenshot list.
     */
    public static MediaList createForType(int type) {
        return type == 0 ? new Videos() : new Screenshots();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getMediaType() == 0 ? R.layout.fragment_videos :
                R.layout.fragment_screenshots, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        tvEmpty = view.findViewById(R.id.tv_empty);
        fab = view.findViewById(R.id.fab);

        adapter = new MediaAdapter(activity, getMediaType());
        adapter.setMoreClickListener(this);
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new ScrollVisibilityListener() {
            @Override
            public void onShow() {
                fab.show();
            }

            @Override
            public void onHide() {
                fab.hide();
            }
        });

        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        refreshLayout.setColorSchemeResources(R.color.colorSecondary);
        refreshLayout.setOnRefreshListener(this::loadMedia);

        // Paired with the unregister call in onDestroyView, so the listener lives only as long as
        // the view.
        PrefsManager.getInstance(activity).registerPreferenceListener(this);
        Uri mediaUri;
        // Q and later build the URI for the external volume; older versions use the fixed
        // EXTERNAL_CONTENT_URI of the same collection.
        if (MediaUtils.isAndroidQOrLater()) {
            mediaUri = getMediaType() == 0 ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) :
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            mediaUri = getMediaType() == 0 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        // Passing true for descendants makes a change to any single item URI under the collection
        // notify the observer as well.
        activity.getContentResolver().registerContentObserver(mediaUri, true, observer);
        if (getMediaType() == 1 || (getMediaType() == 0 && ScreenRecorderService.isIdle()))
            loadMedia();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignores changes once the host activity is gone or finishing, since every branch below
        // uses it.
        if (activity == null || activity.isFinishing()) return;
        if (activity.getString(R.string.key_file_location).equals(key)) {
            if (getMediaType() == 1 || (getMediaType() == 0 && ScreenRecorderService.isIdle()))
                loadMedia();
        } else if ("is_pro_version_purchased".equals(key)) {
            // A purchase removes ads from the adapter; otherwise the billing helper is prepared
            // only if it is not ready yet.
            if (BillingHelper.isPremium(activity)) adapter.removeAds();
            else if (!proHelper.isReady()) proHelper.prepare();
        }
    }

    public final void openMediaDetail(MediaDetail detail, boolean isPro) {
        MediaUtils.openMedia(activity, detail);
    }

    @Override
    public void onMoreClick(View view, MediaDetail detail) {
        // Outside selection mode the more icon opens a popup menu; inside it, a tap on the icon
        // only toggles the item.
        if (actionMode == null) {
            PopupMenu moreMenu = new PopupMenu(activity, view);
            moreMenu.inflate(R.menu.media_options);
            moreMenu.setForceShowIcon(true);

            MenuItem mnCut = moreMenu.getMenu().findItem(R.id.action_cut);
            MenuItem mnCompress = moreMenu.getMenu().findItem(R.id.action_compress);

            // Screenshots reuse the cut item as crop and hide compress, so the compress action is
            // reachable only for videos.
            if (getMediaType() == 1) {
                mnCut.setTitle(R.string.crop);
                mnCut.setIcon(R.drawable.ic_menu_crop);
                mnCompress.setVisible(false);
            }

            moreMenu.setOnMenuItemClickListener(item -> onMenuItemClicked(detail, item));
            moreMenu.show();
        } else {
            toggleSelection(detail);
        }
    }

    /**
     * Returns true for each handled item id and false otherwise, so the popup falls back to its
     * default handling.
     */
    public final boolean onMenuItemClicked(final MediaDetail detail, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            MediaUtils.shareMedia(activity, detail);
            return true;
        }
        if (id == R.id.action_cut) {
            if (getMediaType() == 0) VideoCutter.launch(activity, detail);
            else ImageCropper.startCropper(activity, detail);
            return true;
        }
        if (id == R.id.action_rename) {
            new RenameDialog(activity, detail)
                    .setDefaultName(detail.getNameWithoutExtension())
                    .allowSameName()
                    .setCallback(newFile -> renameMedia(detail, newFile))
                    .show();
            return true;
        }
        if (id == R.id.action_compress) {
            new RenameDialog(activity, detail)
                    .setDefaultName(detail.getNameWithoutExtension() + "_compressed")
                    .setCallback(output -> compressMedia(detail, output))
                    .show();
            return true;
        }
        if (id == R.id.action_delete) {
            confirmDelete(detail);
            return true;
        }
        return false;
    }

    public final void renameMedia(MediaDetail detail, MediaDetail newFile) {
        // Returns without work when either the path or the name is unchanged, for example renaming
        // a.mp4 to a.mp4.
        if (newFile.getPath().equals(detail.getPath()) || newFile.getName().equals(detail.getName())) {
            return;
        }

        // On Q and later the rename goes through MediaStore: a copy carrying the new name is kept
        // in currentMedia and requestPendingEdit applies it, prompting for consent when needed.
        if (MediaUtils.isAndroidQOrLater()) {
            currentMedia = new MediaDetail(detail);
            currentMedia.setName(newFile.getName());

            requestPendingEdit();
        } else {
            // Before Q the file is renamed on disk; only on success does the new item take the old
            // id, load its metadata and replace the row, and both paths are scanned so the media
            // index reflects the move.
            if (detail.getFile().renameTo(newFile.getFile())) {
                newFile.setId(detail.getId());
                newFile.loadMetadata(activity);
                adapter.replaceItem(detail, newFile);
                MediaScannerConnection.scanFile(activity, new String[]{detail.getPath(), newFile.getPath()}, null, null);
            }
        }
    }

    public final void compressMedia(final MediaDetail detail, final MediaDetail output) {
        compressAndSave(detail, output);
    }

    public final void compressAndSave(final MediaDetail videoItem, final MediaDetail newVideo) {
        // An earlier dialog is cancelled before this one replaces the field, which also fires that
        // dialog's cancel listener.
        dismissProgress();
        // Read before the show listener sets the preference to false, so the dismiss listener can
        // restore the user's earlier choice.
        final boolean flagShowsFloat = PrefsManager.getInstance(activity).getBoolean(getString(R.string.key_show_floating_button), true);
        progressDialog = new ProgressDialogHelper(activity);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        // The dialog cannot be cancelled by the user; cancel() is still called on failure, which
        // fires the cancel listener.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(di -> cancelSaveAndDelete(newVideo, di));
        progressDialog.setOnShowListener(di -> hideFloatingAndStart(di));
        progressDialog.setOnDismissListener(di -> restoreFloatingAndStop(flagShowsFloat, di));
        progressDialog.setMaxDuration(videoItem.getDuration());
        progressDialog.show();

        TranscoderOptions.Builder job;
        // On Q and later the output is inserted as a pending video (IS_PENDING 1) in the app's
        // relative directory, so other apps do not see it until finishSave clears the flag.
        if (MediaUtils.isAndroidQOrLater()) {
            final ContentResolver resolver = activity.getContentResolver();
            final ContentValues values = new ContentValues(5);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, newVideo.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, newVideo.getMimeType());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaUtils.getRelativeDirectory(activity, true));
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            final Uri uri = resolver.insert(collection, values);

            // The new row id is the last path segment of the inserted URI; a URI ending in /42
            // gives id 42.
            newVideo.setId(Long.parseLong(uri.getLastPathSegment()));

            try {
                // pfd stays open in the field for the whole compression and is closed in
                // finishSave, or when the compression fails or is cancelled.
                pfd = resolver.openFileDescriptor(uri, "w", null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // If no descriptor could be opened, the transcoder writes to newVideo's file path
            // instead.
            if (pfd != null)
                job = Transcoder.into(pfd.getFileDescriptor());
            else job = Transcoder.into(newVideo.getPath());
        } else {
            job = Transcoder.into(newVideo.getPath());
        }

        saveTask = job
                .addDataSource(activity, videoItem.getUri())
                .setVideoTrackStrategy(new DefaultVideoStrategy.Builder().addResizer(new FractionResizer(0.6666667f)).build())
                .setListener(new TranscoderListener() {
                    @Override
                    public void onTranscodeCompleted(int exitCode) {
                        // Completion hands the output to finishSave, which publishes it and
                        // reports success.
                        finishSave(newVideo);
                    }

                    @Override
                    public void onTranscodeProgress(double progressFraction) {
                        if (progressDialog != null)
                            progressDialog.setProgressFraction(progressFraction);
                    }

                    @Override
                    public void onTranscodeFailed(Throwable e) {
                        // Failure takes the same path as cancellation: the dialog is cancelled,
                        // the descriptor is closed, the partial output is deleted and a failure
                        // toast is shown.
                        onTranscodeCanceled();
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        if (progressDialog != null)
                            progressDialog.cancel();
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            pfd = null;
                        }
                        if (MediaUtils.isAndroidQOrLater())
                            newVideo.deleteUri(activity);
                        else newVideo.delete(activity);

                        Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show();
                    }
                })
                .transcode();
    }

    /**
     * Runs from the dialog's cancel listener, including the programmatic cancel on failure; it
     * interrupts the transcode future and removes the output by URI on Q and later or by file
     * before Q.
     */
    public final void cancelSaveAndDelete(MediaDetail media, DialogInterface di) {
        if (saveTask != null) saveTask.cancel(true);
        if (MediaUtils.isAndroidQOrLater())
            media.deleteUri(activity);
        else media.delete(activity);
    }

    /**
     * Holds the device awake for the save: keeps the screen on, takes a partial wake lock, asks
     * the service to hide its notification and turns off the floating-button preference;
     * restoreFloatingAndStop undoes each step.
     */
    public final void hideFloatingAndStart(DialogInterface d) {
        MediaUtils.setKeepScreenOn(activity, true);
        acquireWakeLock();
        Intent service = new Intent(activity, ScreenRecorderService.class)
                .putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_HIDE_NOTIFICATION);
        activity.startService(service);

        PrefsManager.getInstance(activity).putBoolean(getString(R.string.key_show_floating_button), false);
    }

    /**
     * Releases any earlier lock first, so at most one is held; it is not reference counted, so a
     * single release frees it, and the tag is made unique by the current time.
     */
    public void acquireWakeLock() {
        releaseWakeLock();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake_lock_" + System.currentTimeMillis());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * origin is the floating-button preference captured before the dialog showed, written back
     * here.
     */
    public final void restoreFloatingAndStop(boolean origin, DialogInterface d) {
        MediaUtils.setKeepScreenOn(activity, false);
        releaseWakeLock();
        Intent service = new Intent(activity, ScreenRecorderService.class)
                .putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_SHOW_NOTIFICATION);
        activity.startService(service);
        PrefsManager.getInstance(activity).putBoolean(getString(R.string.key_show_floating_button), origin);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // cancel rather than dismiss fires the cancel listener, so a save still running is
            // stopped and its output removed, as when onDestroyView calls this.
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    /**
     * On Q and later the write descriptor is closed and IS_PENDING cleared so the file becomes
     * visible, then success is posted to the UI thread; before Q the file is scanned and
     * insertMediaRecord finishes in the scan callback.
     */
    public final void finishSave(final MediaDetail detail) {
        if (MediaUtils.isAndroidQOrLater()) {
            if (pfd != null) {
                try {
                    pfd.close();
                    pfd = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final ContentResolver resolver = activity.getContentResolver();
            final ContentValues values = new ContentValues(1);
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);

            resolver.update(detail.getUri(), values, null, null);
            notifySaveOnUiThread();
        } else {
            MediaScannerConnection.scanFile(activity, new String[]{detail.getPath()}, null, (path, uri) -> insertMediaRecord(detail, path, uri));
        }
    }

    private void notifySaveOnUiThread() {
        activity.runOnUiThread(this::showSaveSuccess);
    }

    /**
     * A null uri means the scanner did not index the file, so a video row is inserted by hand from
     * the path; errors there are only logged, and success is still reported afterwards.
     */
    public final void insertMediaRecord(final MediaDetail media, final String path, final Uri uri) {
        if (uri == null) {
            try {
                ContentValues values = new ContentValues();

                values.put(MediaStore.MediaColumns.DATA, path);
                // TITLE is the text between the last slash and the last dot:
                // /x/clip_compressed.mp4 gives clip_compressed.
                values.put(MediaStore.MediaColumns.TITLE, path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
                values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, media.getMimeType());
                values.put(MediaStore.Video.Media.DURATION, MediaUtils.readDurationFromPath(activity, path));

                activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        notifySaveOnUiThread();
    }

    /**
     * Dismissing fires the dismiss listener, which restores the floating button and releases the
     * wake lock.
     */
    public final void showSaveSuccess() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Toast.makeText(activity, R.string.msg_save_success, Toast.LENGTH_LONG).show();
    }

    /**
     * Wording depends on the media type; only the positive button leads to deleteSingle.
     */
    public final void confirmDelete(final MediaDetail media) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.confirm)
                .setMessage(getMediaType() == 0 ? R.string.msg_confirm_delete_video :
                        R.string.msg_confirm_delete_screenshot)
                .setPositiveButton(R.string.ok, (di, id) ->
                        deleteSingle(media, di, id))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * On Q and later the single item is queued so it shares the consent flow of bulk deletes;
     * before Q the file is deleted directly and its row is removed only if that succeeded.
     */
    public final void deleteSingle(MediaDetail media, DialogInterface di, int id) {
        if (MediaUtils.isAndroidQOrLater()) {
            pendingList.clear();
            pendingList.add(media);
            deleteNextPending();
        } else {
            if (media.delete(activity)) adapter.removeItem(media);
            updateEmptyState();
            if (actionMode != null) actionMode.finish();
        }
    }

    /**
     * One selected item takes the single-item dialog; on Android R and later the system's own bulk
     * delete request replaces the app's confirm dialog.
     */
    public final void confirmDeleteAll(final List<MediaDetail> mediaList) {
        if (mediaList.size() == 1) {
            confirmDelete(mediaList.get(0));
            return;
        }
        if (MediaUtils.isAndroidROrLater()) {
            requestBulkDelete(mediaList);
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.confirm)
                .setMessage(getMediaType() == 0 ? R.string.msg_confirm_delete_videos :
                        R.string.msg_confirm_delete_screenshots)
                .setPositiveButton(R.string.yes, (di, id) -> deleteMultiple(mediaList, di, id))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public final void deleteMultiple(List<MediaDetail> mediaList, DialogInterface di, int id) {
        // When reached from confirmDeleteAll this branch runs only on Q itself, since R and later
        // return earlier.
        if (MediaUtils.isAndroidQOrLater()) {
            pendingList.clear();
            pendingList.addAll(mediaList);
            deleteNextPending();
            updateEmptyState();
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            for (MediaDetail item : mediaList) {
                if (item.delete(activity)) {
                    adapter.removeItem(item);
                }
            }

            updateEmptyState();
            if (actionMode != null) {
                actionMode.finish();
                proHelper.show(null);
            }
        }
        // Deleting may leave the list short enough that the button stays hidden from earlier
        // scrolling, so it is shown again.
        if (!fab.isShown()) fab.show();
    }

    /**
     * Works on the head of pendingList: if deleteUri returns an IntentSender, user consent is
     * needed and the queue resumes in onPermissionResult; otherwise the head leaves the adapter
     * and the queue and the method recurses, so three items without prompts are deleted in three
     * calls.
     */
    public final void deleteNextPending() {
        if (pendingList.isEmpty()) return;
        IntentSender intentSender = pendingList.get(0).deleteUri(activity);
        if (intentSender != null) {
            IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(intentSender)
                    .setFlags(0, 0)
                    .build();
            performPermission.launch(senderRequest);
        } else {
            adapter.removeItem(pendingList.get(0));
            pendingList.remove(0);
            // Once the queue drains, selection mode ends, the button returns and the empty state
            // is refreshed.
            if (pendingList.isEmpty()) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (!fab.isShown()) fab.show();
                updateEmptyState();
            } else {
                deleteNextPending();
            }
        }
    }

    /**
     * One MediaStore delete request covers all URIs (an API from Android R), and the system
     * dialog's outcome returns in onDeleteResult; rows are not removed here, so the list changes
     * through the observer's reload.
     */
    public final void requestBulkDelete(List<MediaDetail> pictures) {
        List<Uri> uris = new ArrayList<>();
        for (MediaDetail pic : pictures) {
            uris.add(pic.getUri());
        }

        PendingIntent intentSender = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
        IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(intentSender.getIntentSender())
                .setFlags(0, 0)
                .build();
        performDelete.launch(senderRequest);
    }

    /**
     * Loops until rename no longer returns an IntentSender: each granted consent in onEditResult
     * calls back here, and a null sender ends the loop by clearing currentMedia.
     */
    public final void requestPendingEdit() {
        if (currentMedia == null) return;

        IntentSender sender = currentMedia.rename(activity);
        if (sender != null) {
            IntentSenderRequest request = new IntentSenderRequest.Builder(sender)
                    .setFlags(0, 0)
                    .build();
            performEdit.launch(request);
        } else {
            currentMedia = null;
        }
    }

    /**
     * Reloads the media list
     */
    public void loadMedia() {
        // A running load is cancelled first so only the newest result reaches onMediaLoaded; the
        // list and the empty text stay hidden behind the spinner until updateEmptyState runs
        // there.
        cancelLoad();

        refreshLayout.setRefreshing(true);

        recyclerView.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);

        if (getMediaType() == 0) {
            loadTask = new RecordedVideoLoader(activity, this).start();
        } else {
            loadTask = new ScreenshotLoader(activity, this).start();
        }
    }

    /**
     * 0 for videos, 1 for screenshots
     */
    public abstract int getMediaType();

    /**
     * Clearing the field makes a second call a no-op.
     */
    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Callers reach this only with actionMode set, since updateSelectionTitle writes to it:
     * onMoreClick and onItemClick check it, and onItemLongClick starts it first.
     */
    public final void toggleSelection(MediaDetail detail) {
        adapter.toggleSelection(detail);
        updateSelectionTitle();
    }

    /**
     * Set selection title
     */
    public final void updateSelectionTitle() {
        // The title is the selected count, so three selected items show "3".
        actionMode.setTitle(String.valueOf(adapter.getSelectedItems().size()));
    }

    @Override
    public void onItemClick(View view, MediaDetail detail) {
        // Outside selection mode the item opens from the callback of proHelper.showThen.
        if (actionMode == null) {
            proHelper.showThen(false, isPro -> openMediaDetail(detail, isPro));
        } else
            toggleSelection(detail);
    }

    public void updateEmptyState() {
        if (adapter.isEmptyOfMedia()) {
            recyclerView.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(View view, MediaDetail detail) {
        if (actionMode == null)
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(this);
        toggleSelection(detail);
        return true;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
        adapter.setSelectionMode(true);
        adapter.setShowMoreIcon(false);
        mode.getMenuInflater().inflate(R.menu.action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed, as the items set in onCreateActionMode stay
        // fixed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove:
                // Delete needs at least one selected item; the action mode stays open until the
                // delete path finishes it.
                if (!adapter.getSelectedItems().isEmpty())
                    confirmDeleteAll(adapter.getSelectedItems());
                return true;
            case R.id.action_share:
                MediaUtils.shareMediaList(activity, adapter.getSelectedItems());
                mode.finish();
                return true;
            case R.id.action_select_all:
                // The count in the title is updated after select-all, as with a single toggle.
                adapter.toggleSelectAll();
                updateSelectionTitle();
                return true;
        }

        return false;
    }

    @Override
    public void onMediaLoaded(List<MediaDetail> medias) {
        // Cleared so a later cancelLoad does not cancel a finished task.
        loadTask = null;
        refreshLayout.setRefreshing(false);
        adapter.setItems(medias);
        updateEmptyState();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field returns clicks to normal mode; selection and hidden icons are undone
        // in the adapter.
        actionMode = null;
        adapter.setSelectionMode(false);
        adapter.setShowMoreIcon(true);
        adapter.setAllSelected(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is cached here for all later calls, including onCreate's BillingHelper.
        this.activity = (Activity) context;

        // Launchers are registered during attach because registerForActivityResult must run before
        // the fragment is created.
        performDelete = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::onDeleteResult);
        performPermission = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::onPermissionResult);
        performEdit = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::onEditResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proHelper = new BillingHelper(activity);
    }

    @Override
    public void onDestroyView() {
        // Undoes onViewCreated's registrations and cancels loading so no callback reaches the
        // destroyed views; dismissProgress also stops a running compression through the dialog's
        // cancel listener.
        activity.getContentResolver().unregisterContentObserver(observer);
        PrefsManager.getInstance(activity).unregisterPreferenceListener(this);
        cancelLoad();
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Each launcher registered in onAttach is unregistered here.
        performDelete.unregister();
        performPermission.unregister();
        performEdit.unregister();
        super.onDetach();
    }

    public final void onDeleteResult(ActivityResult result) {
        // Only a granted bulk delete ends selection mode and shows proHelper; a refusal leaves the
        // selection as it was.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (actionMode != null) {
                actionMode.finish();
                proHelper.show(null);
            }
            if (!fab.isShown()) {
                fab.show();
            }
        }
    }

    public final void onPermissionResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // On consent the queue continues from its current head; an empty queue just finishes
            // selection mode and refreshes the view.
            if (!pendingList.isEmpty()) {
                deleteNextPending();
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (!fab.isShown()) {
                    fab.show();
                }
                updateEmptyState();
            }
        } else {
            // On refusal the head is dropped and the rest continue, so refusing the second of
            // three items still tries the third.
            if (!pendingList.isEmpty()) {
                pendingList.remove(0);
                deleteNextPending();
            }
        }
    }

    public final void onEditResult(ActivityResult result) {
        // A granted prompt retries the rename; a refusal abandons it by clearing currentMedia.
        if (result.getResultCode() == Activity.RESULT_OK) {
            requestPendingEdit();
        } else currentMedia = null;
    }
}
