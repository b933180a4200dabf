/*
 * Shows folders in a RecyclerView, inflating either a grid cell with a preview image or a list row
 * with modified date and size, depending on the current ViewMode. The fragment calls setViewMode,
 * which stores the mode and rebinds every row; because the view type comes from the mode, rows are
 * recreated with the other layout. Click listeners are set when a holder is attached to the window
 * and cleared on detach, and pass the item and its adapter position to the listener kept by the
 * base adapter.
 */
package com.syrovik.androidsdk.fileselector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.fileselector.items.FolderItem;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import java.util.Date;

public class FolderAdapter extends BaseAdapter<FolderItem, FolderAdapter.FolderViewHolder> {

  private ViewMode viewMode = ViewMode.GRID;

  @Override
  public int getItemViewType(int position) {
    // Every position gets the same type, the mode's hash; onCreateViewHolder compares it with
    // GRID's hash and treats any other value as a list row.
    return viewMode.hashCode();
  }

  public void setViewMode(ViewMode viewMode) {
    this.viewMode = viewMode;
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
    holder.bind(getItem(position));
  }

  @NonNull
  @Override
  public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (viewType == ViewMode.GRID.hashCode()) {
      return new GridFolderViewHolder(
              LayoutInflater.from(parent.getContext())
                      .inflate(R.layout.item_folder_grid, parent, false));
    }

    return new LinearFolderViewHolder(
            LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_folder_linear, parent, false));
  }

  @Override
  public void onViewAttachedToWindow(@NonNull FolderViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    holder.itemView.setOnClickListener(v -> {
      if (onItemClickListener != null) {
        // The position is read at click time so it follows moves; NO_POSITION means the row is
        // being removed or laid out, and the click is dropped.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        onItemClickListener.onItemClick(getItem(position), position);
      }
    });
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull FolderViewHolder holder) {
    super.onViewDetachedFromWindow(holder);
    // Cleared so a detached row does not react to clicks until it is attached again.
    holder.itemView.setOnClickListener(null);
  }

  static class GridFolderViewHolder extends FolderViewHolder {

    ImageView previewView;

    public GridFolderViewHolder(@NonNull View itemView) {
      super(itemView);

      previewView = itemView.findViewById(R.id.iv_preview);
      nameView = itemView.findViewById(R.id.tv_name);
    }

    @Override
    void bind(@NonNull FolderItem folderItem) {
      super.bind(folderItem);

      // Glide loads the folder's preview path into the image bound to this row.
      Glide.with(previewView).load(folderItem.getPreviewPath()).into(previewView);
    }
  }

  static class LinearFolderViewHolder extends FolderViewHolder {

    TextView modifiedView;
    TextView sizeView;

    public LinearFolderViewHolder(@NonNull View itemView) {
      super(itemView);

      nameView = itemView.findViewById(R.id.tv_name);
      modifiedView = itemView.findViewById(R.id.tv_modified);
      sizeView = itemView.findViewById(R.id.tv_size);
    }

    @Override
    void bind(@NonNull FolderItem folderItem) {
      super.bind(folderItem);

      // The prefix strings are format patterns whose placeholder takes the formatted date or size.
      final String modifiedPrefixString = itemView.getResources()
              .getString(R.string.fs_modified_prefix);
      modifiedView.setText(
              String.format(modifiedPrefixString,
                      DateTimeUtils.formatModifiedDate(new Date(folderItem.getLastModified()))));

      final String sizePrefixString = itemView.getResources().getString(R.string.fs_size_prefix);
      sizeView.setText(
              String.format(sizePrefixString, FileUtils.formatSize(folderItem.getSize())));
    }
  }

  /**
   * Subclasses call bind through super, so the folder name is set before their own fields.
   */
  static abstract class FolderViewHolder extends RecyclerView.ViewHolder {

    TextView nameView;

    public FolderViewHolder(@NonNull View itemView) {
      super(itemView);

      nameView = itemView.findViewById(R.id.tv_name);
    }

    void bind(@NonNull FolderItem folderItem) {
      nameView.setText(folderItem.getName());
    }
  }
}
