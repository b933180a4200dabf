/*
 * Shows bitmaps as thumbnails in a RecyclerView and reports a tapped bitmap and its position to
 * the item-click listener. Click listeners are set only while a holder is attached to the window
 * and are removed on detach. The position is read when the click happens, not when the holder is
 * bound.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

public class CoverShotAdapter extends BaseAdapter<Bitmap, CoverShotAdapter.ThumbViewHolder> {
	@Override
	public void addItem(@NonNull Bitmap item) {
		data.add(item);
		// Each addition redraws the whole list rather than only the inserted row.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull ThumbViewHolder holder, int position) {
		holder.thumbView.setImageBitmap(getItem(position));
	}

	@NonNull
	@Override
	public ThumbViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ThumbViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_thumb, parent, false));
	}

	@Override
	public void onViewAttachedToWindow(@NonNull ThumbViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		holder.thumbView.setOnClickListener(v -> {
			int position = holder.getAdapterPosition();
			// A holder that was removed, or is waiting for a layout pass, has no adapter position,
			// so the click is ignored.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			onItemClickListener.onItemClick(getItem(position), position);
		});
	}

	@Override
	public void onViewDetachedFromWindow(@NonNull ThumbViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.thumbView.setOnClickListener(null);
	}

	static class ThumbViewHolder extends RecyclerView.ViewHolder {
		ImageView thumbView;

		public ThumbViewHolder(@NonNull View itemView) {
			super(itemView);
			thumbView = itemView.findViewById(R.id.iv_thumb);
		}
	}
}
