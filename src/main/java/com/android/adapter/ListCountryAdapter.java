/*
 * Shows a list of Country entries in a RecyclerView, one card per row, and reports a tapped row's
 * Country through OnItemSelected. Colors are applied once per holder, while flag, name and click
 * listener are rebound on every bind, so recycled cards show the current position's data.
 */
package com.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.model.Country;
import com.valtavo.vpnlib.R;

import java.util.List;

public class ListCountryAdapter extends RecyclerView.Adapter<ListCountryAdapter.RecyclerViewHolder>  {

    /**
     * Held by reference, not copied; edits to this list appear only after the adapter is notified.
     */
    private List<Country> data;
    private OnItemSelected callback;
    private int backgroundColor;
    private int textColor;

    public ListCountryAdapter(List<Country> data, OnItemSelected callback, int backgroundColor, int textColor) {
        this.data = data;
        this.callback = callback;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout's root must be a CardView, because the holder casts the inflated view to one.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_country, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        final Country model = data.get(position);
        holder.ivFlag.setImageDrawable(model.getFlag(holder.item.getContext()));
        holder.tvCountry.setText(model.getCountryLong());
        // The listener is replaced on each bind so the lambda captures this row's model, not one
        // from an earlier position.
        holder.item.setOnClickListener(v -> callback.onSelect(model));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemSelected {
        void onSelect(Country model);
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        CardView item;
        ImageView ivFlag;
        TextView tvCountry;

        public RecyclerViewHolder(View view) {
            super(view);
            item = (CardView) view;
            ivFlag = view.findViewById(R.id.iv_flag);
            tvCountry = view.findViewById(R.id.tv_country);
            // Set here rather than in onBindViewHolder because the colors are the same for every
            // row.
            item.setCardBackgroundColor(backgroundColor);
            tvCountry.setTextColor(textColor);
        }
    }
}
