/*
 * Row holder for ad entries in a RecyclerView: it inflates the ad item layout into the parent
 * without attaching it, and keeps the card that ad content is placed into.
 */
package app.recorder.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.screenrecorder.R;

public class AdViewHolder extends RecyclerView.ViewHolder {
    public CardView adContainer;

    public AdViewHolder(@NonNull ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ads, parent, false));
        adContainer = itemView.findViewById(R.id.ad_container);
    }
}
