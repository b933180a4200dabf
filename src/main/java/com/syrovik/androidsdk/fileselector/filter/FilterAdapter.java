/*
 * Shows filter types in a RecyclerView, one row per filter with an arrow icon and a name. Only the
 * row holding the same object as the selected filter shows its icon. Click listeners are attached
 * when a row enters the window and removed when it leaves. Each click reports the filter at the
 * row's current adapter position to the listener kept by the base adapter.
 */
package com.syrovik.androidsdk.fileselector.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import java.util.List;

public class FilterAdapter extends BaseAdapter<FilterType, FilterAdapter.FilterViewHolder> {

    /**
     * Compared by identity in onBindViewHolder, so it must be the same object held in the list.
     */
    private FilterType selectedFilter;

    public FilterAdapter(@NonNull List<FilterType> filters, @NonNull FilterType selectedFilter){
        data = filters;
        this.selectedFilter = selectedFilter;
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        FilterType filterType = getItem(position);

        // Identity holds across saved state because FilterType.readResolve maps restored copies
        // back to the shared constants.
        if (filterType == selectedFilter) {
            holder.iconView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the icon's space, so the names line up.
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        // Set even when hidden; it is a down arrow, or an up arrow when the filter is reversed.
        holder.iconView.setImageResource(filterType.getIconRes());
        holder.nameView.setText(filterType.getNameRes());
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onViewAttachedToWindow(@NonNull FilterViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        holder.itemView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                // Read at click time rather than bind time, so the position matches the list as it
                // is now.
                int position = holder.getAdapterPosition();
                onItemClickListener.onItemClick(getItem(position), position);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull FilterViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clearing the listener on detach stops a detached row from reporting clicks.
        holder.itemView.setOnClickListener(null);
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameView;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.iv_icon);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }
}
