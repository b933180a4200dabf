package com.syrovik.androidsdk.widgets.recyclerview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over {@link #data} with an item click listener for the subclasses to call.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * setData replaces this list, so a reference held by a subclass goes stale.
     */
    protected List<T> data = new ArrayList<>();
    @Nullable
    protected OnItemClickListener<T> onItemClickListener;

    public void setOnItemClickListener(@Nullable OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return data.get(position);
    }

    public void addItem(@NonNull T item) {
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    /**
     * Replaces the items with a copy of {@code items}.
     */
    public void setData(@NonNull List<T> items) {
        // Copied so later changes to the caller's list don't reach the adapter without a notify.
        data = new ArrayList<>(items);
        // Rebinds every row, with no item animations.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }
}
