/*
 * Adapter for a media list that mixes three kinds of rows: media items, category headers and ad
 * placeholders, told apart by getItemViewType from flags on each MediaDetail. A native ad helper
 * loads an ad; once one is loaded, an empty placeholder is put at position 2, either by the load
 * callback or by setItems. Selection state lives in selectedItems and the selectionMode flag, and
 * the bind step reads both to show the check boxes. Taps on cards, check boxes and the more icon
 * are passed to the listeners set from outside. removeAds strips the placeholders and destroys the
 * helper.
 */
package app.recorder.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ads.NativeAdHelper;
import app.recorder.MediaUtils;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Positions in this list are adapter positions, so headers and ad placeholders count alongside
     * media rows.
     */
    public final List<MediaDetail> mediaList = new ArrayList<>();
    /**
     * Membership is tested with contains, so it depends on MediaDetail equality; setAllSelected
     * only ever adds media rows.
     */
    public final List<MediaDetail> selectedItems = new ArrayList<>();
    public final Context context;
    public final NativeAdHelper adHelper;
    /**
     * 0 shows the duration badge on media rows; any other value hides it.
     */
    public final int viewMode;
    public ItemClickListener itemClickListener;
    public ItemLongClickListener itemLongClickListener;
    public MoreClickListener moreClickListener;
    public boolean showMoreIcon = true;
    public boolean selectionMode;

    public MediaAdapter(Context context, int viewMode) {
        this.context = context;
        this.adHelper = new NativeAdHelper(context, new NativeAdHelper.Callback() {
            @Override
            public void onAdClicked() {
                // ignore
            }

            @Override
            public void onAdFailedToLoad(@NonNull NativeAdHelper helper) {
                // ignore
            }

            @Override
            public void onAdLoaded(@NonNull NativeAdHelper helper) {
                // Needs at least two rows so the ad comes after the first two; with exactly two
                // rows, add(2) appends at the end. The contains check keeps a second placeholder
                // out, judged by MediaDetail equality.
                if (mediaList.size() > 1 && !mediaList.contains(MediaDetail.empty())) {
                    mediaList.add(2, MediaDetail.empty());
                    notifyItemInserted(2);
                }
            }
        });
        this.viewMode = viewMode;
    }

    public void setShowMoreIcon(boolean showMoreIcon) {
        this.showMoreIcon = showMoreIcon;
        // The flag affects every bound media row, so the whole list is rebound.
        notifyDataSetChanged();
    }

    /**
     * Finds the old entry by equality; nothing changes when it is not in the list.
     */
    public void replaceItem(@NonNull MediaDetail oldMedia, @NonNull MediaDetail newMedia) {
        int index = indexOf(oldMedia);
        if (index != -1) {
            mediaList.set(index, newMedia);
            notifyItemChanged(index);
        }
    }

    public void toggleSelection(@NonNull MediaDetail mediaDetail) {
        if (selectedItems.contains(mediaDetail)) {
            selectedItems.remove(mediaDetail);
        } else {
            selectedItems.add(mediaDetail);
        }

        int index = indexOf(mediaDetail);
        notifyItemChanged(index);
    }

    public void toggleSelectAll() {
        // Selects every media row when fewer are selected than exist, otherwise clears: 3 of 5
        // selected selects all 5, and 5 of 5 clears.
        setAllSelected(selectedItems.size() < getMediaCount());
    }

    public final void bindAdViewHolder(@NonNull AdViewHolder holder) {
        // The helper fills the ad card using the media-specific ad layout.
        adHelper.populateAd(holder.adContainer, R.layout.item_ads_media);
    }

    public final void bindCategoryViewHolder(@NonNull CategoryViewHolder holder, @NonNull MediaDetail detail) {
        holder.categoryTitle.setText(detail.getNameWithoutExtension());
    }

    /**
     * Listeners are set again on every bind because holders are recycled and each lambda must
     * capture the detail now bound.
     */
    public final void bindMediaViewHolder(@NonNull MediaViewHolder holder, @NonNull MediaDetail detail) {
        // Load image into thumbnail
        Glide.with(context)
                .load(detail.getUri())
                .transform(new MultiTransformation<>(
                        new CenterCrop(),
                        new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.item_media_corner_radius))
                ))
                .into(holder.thumbnail);

        // Only view mode 0 shows a duration, so other modes never read it from the detail.
        if (viewMode == 0) {
            holder.durationView.setVisibility(View.VISIBLE);
            // Set duration
            holder.durationView.setText(MediaUtils.formatDurationShort(detail.getDuration()));
        } else {
            holder.durationView.setVisibility(View.GONE);
        }

        // Set title
        holder.titleView.setText(detail.getNameWithoutExtension());
        // Set size
        holder.sizeView.setText(Formatter.formatFileSize(context, detail.getSize()));
        // Set date
        holder.dateView.setText(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(detail.getLastModified()));

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedItems.contains(detail));
            // A check box tap goes to the same item click listener as a card tap, so one handler
            // covers selection in both cases.
            holder.checkBox.setOnClickListener(v -> onCheckboxClicked(detail, v));
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        if (showMoreIcon) {
            holder.moreIcon.setVisibility(View.VISIBLE);
            holder.moreIcon.setOnClickListener(v -> onMoreClicked(detail, v));
        } else {
            holder.moreIcon.setVisibility(View.GONE);
        }

        // Set on long click listener
        holder.container.setOnLongClickListener(v -> onCardLongClicked(detail, v));

        // Set on click listener
        holder.container.setOnClickListener(v -> onCardClicked(detail, v));
    }

    public void removeAds() {
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited; each removal is announced on its own.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (getItem(i).isEmpty()) {
                mediaList.remove(i);
                notifyItemRemoved(i);
            }
        }
        adHelper.destroy();
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type codes match getItemViewType: 1 is a category header, 2 an ad, anything else a media
        // row.
        switch (viewType) {
            case 1:
                return new CategoryViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_category, parent, false));
            case 2:
                return new AdViewHolder(parent);
            default:
                return new MediaViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        MediaDetail detail = getItem(position);
        // The empty check runs first, so an entry that is empty becomes an ad row whatever else it
        // reports.
        if (detail.isEmpty()) {
            return 2;
        } else if (detail.isInvalid()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {
        MediaDetail detail = getItem(position);
        // Dispatch goes by holder class; the detail is read for every row but ad rows do not use
        // it.
        if (holder instanceof AdViewHolder) {
            bindAdViewHolder((AdViewHolder) holder);
        } else if (holder instanceof CategoryViewHolder) {
            bindCategoryViewHolder((CategoryViewHolder) holder, detail);
        } else {
            bindMediaViewHolder((MediaViewHolder) holder, detail);
        }
    }

    public final void onMoreClicked(@NonNull MediaDetail detail, View view) {
        if (moreClickListener != null) {
            moreClickListener.onMoreClick(view, detail);
        }
    }

    public final void onCheckboxClicked(@NonNull MediaDetail detail, View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, detail);
        }
    }

    public final void onCardClicked(@NonNull MediaDetail detail, View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, detail);
        }
    }

    /**
     * Returns false when no listener is set, so the long press is not consumed.
     */
    public final boolean onCardLongClicked(@NonNull MediaDetail detail, View v) {
        if (itemLongClickListener != null) {
            return itemLongClickListener.onItemLongClick(v, detail);
        }
        return false;
    }

    public void removeItem(@NonNull MediaDetail detail) {
        // Checking if media exist in list
        int index = indexOf(detail);
        if (index != -1) {
            mediaList.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void setItems(@NonNull List<MediaDetail> mediaList) {
        this.mediaList.clear();
        this.mediaList.addAll(mediaList);
        // When an ad is already loaded the placeholder goes in here directly. The contains check
        // looks at the incoming list, and the single full refresh below covers the insert.
        if (adHelper.isAdLoaded() && mediaList.size() > 1 && !mediaList.contains(MediaDetail.empty())) {
            this.mediaList.add(2, MediaDetail.empty());
        }
        notifyDataSetChanged();
    }

    public MediaDetail getItem(int position) {
        return mediaList.get(position);
    }

    public void setItemClickListener(@NonNull ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(@NonNull ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setMoreClickListener(@NonNull MoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    /**
     * Rebuilds the selection from scratch and adds media rows only, so headers and ads are never
     * selected.
     */
    public void setAllSelected(boolean selectAll) {
        // clear selected items
        selectedItems.clear();
        if (selectAll) {
            for (int i = 0; i < getItemCount(); i++) {
                if (isMediaItem(i)) {
                    selectedItems.add(getItem(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so callers see later changes and any change they make alters the
     * adapter's selection.
     */
    public List<MediaDetail> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Linear search by equality; returns -1 when the detail is absent.
     */
    public int indexOf(@NonNull MediaDetail detail) {
        for (int i = 0; i < getItemCount(); i++) {
            if (detail.equals(getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for an empty list and also for a list holding only headers and ad placeholders.
     */
    public boolean isEmptyOfMedia() {
        if (getItemCount() == 0) {
            return true;
        }
        for (int i = 0; i < getItemCount(); i++) {
            if (isMediaItem(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A row counts as media exactly when its view type is 0.
     */
    public boolean isMediaItem(int position) {
        return getItemViewType(position) == 0;
    }

    /**
     * Counts media rows only; toggleSelectAll compares this count with the selection size.
     */
    public int getMediaCount() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (isMediaItem(i)) {
                count++;
            }
        }
        return count;
    }

    public interface ItemClickListener {
        void onItemClick(@NonNull View view, @NonNull MediaDetail detail);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(@NonNull View view, @NonNull MediaDetail detail);
    }

    public interface MoreClickListener {
        void onMoreClick(@NonNull View view, @NonNull MediaDetail detail);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnail;
        public final ImageView moreIcon;
        public final TextView durationView;
        public final TextView titleView;
        public final TextView sizeView;
        public final TextView dateView;
        public final CheckBox checkBox;
        public final ConstraintLayout container;

        public MediaViewHolder(View view) {
            super(view);
            thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            moreIcon = itemView.findViewById(R.id.iv_more);
            durationView = itemView.findViewById(R.id.tv_duration);
            titleView = itemView.findViewById(R.id.tv_title);
            sizeView = itemView.findViewById(R.id.tv_size);
            dateView = itemView.findViewById(R.id.tv_date);
            // The check box id comes from the appcompat resource package, not the app's own
            // resources.
            checkBox = itemView.findViewById(androidx.appcompat.R.id.checkbox);
            container = itemView.findViewById(R.id.cl_item);
        }
    }

    /**
     * Header row that shows a category title, taken from the entry's name without extension.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryTitle;

        public CategoryViewHolder(@NonNull View view) {
            super(view);
            categoryTitle = view.findViewById(R.id.item_category);
        }
    }
}
