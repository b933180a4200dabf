package com.syrovik.androidsdk.fileselector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the files of a folder as grid tiles or list rows (one view type per {@link ViewMode}), each
 * with its name, its info message (the duration limit it exceeds) and a check box. With multiple
 * selection the check boxes mark the files to send; without it, checking a file selects it alone
 * and reports it to the {@link OnFileSelectedListener}. A file with an info message can't be
 * selected.
 */
public class FileAdapter extends BaseAdapter<FileItem, FileAdapter.FileViewHolder> {

    /**
     * Insertion order gives getSelectedItems its check order; membership goes by FileItem's equals
     * and hashCode, so an equal item in new data stays selected.
     */
    private final Set<FileItem> selectedItems = new LinkedHashSet<>();
    private ViewMode viewMode = ViewMode.GRID;
    private boolean shouldAllowMultipleSelection;
    @Nullable
    private OnFileSelectedListener onFileSelectedListener;
    @Nullable
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    @Override
    public int getItemViewType(int position) {
        // Every row gets the current mode's type, so a mode change makes RecyclerView create
        // holders with the other layout; onCreateViewHolder must compare with the same hashCode.
        return viewMode.hashCode();
    }

    public void setViewMode(@NonNull ViewMode viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    public void setShouldAllowMultipleSelection(boolean shouldAllowMultipleSelection) {
        this.shouldAllowMultipleSelection = shouldAllowMultipleSelection;
        notifyDataSetChanged();
    }

    public void setOnFileSelectedListener(@Nullable OnFileSelectedListener listener) {
        this.onFileSelectedListener = listener;
    }

    public void setOnCheckedChangeListener(@Nullable CompoundButton.OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    /**
     * @return the selected files, in the order they were checked
     */
    @NonNull
    public Collection<FileItem> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }

    /**
     * Keeps the selection of the files that are still shown.
     */
    @Override
    public void setData(@NonNull List<FileItem> items) {
        // Done before the new items are shown, so getSelectedItems never returns a file that has
        // left the list.
        selectedItems.retainAll(items);
        super.setData(items);
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than the grid's gets the list layout.
        final int layout = viewType == ViewMode.GRID.hashCode()
                ? R.layout.item_file_grid : R.layout.item_file_linear;
        return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        final FileItem item = getItem(position);
        final String infoMessage = item.getInfoMessage();

        holder.nameView.setText(item.getName());
        holder.infoView.setText(infoMessage);
        holder.infoView.setVisibility(infoMessage == null ? View.GONE : View.VISIBLE);
        // Glide loads the preview off the main thread and replaces an earlier load into the same
        // recycled view.
        Glide.with(holder.previewView).load(item.getPath()).into(holder.previewView);

        // no listener while the recycled box takes this file's state
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedItems.contains(item));
        // A file with an info message can't be checked.
        holder.checkBox.setEnabled(infoMessage == null);
        // The holder, not the position, is captured, so the position is read when the box changes,
        // since rows can move after binding.
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> onChecked(holder, button, isChecked));
    }

    @Override
    public void onViewAttachedToWindow(@NonNull FileViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Set on attach and cleared on detach; the position is read at click time, and
        // NO_POSITION, a row being removed or not yet laid out, is ignored.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                onItemClickListener.onItemClick(getItem(position), position);
            }
        });
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull FileViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.setOnClickListener(null);
    }

    private void onChecked(@NonNull FileViewHolder holder, @NonNull CompoundButton button, boolean isChecked) {
        // NO_POSITION while the row is being removed or before layout; the change is then dropped.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final FileItem item = getItem(position);

        if (!isChecked) {
            selectedItems.remove(item);
        } else if (shouldAllowMultipleSelection) {
            selectedItems.add(item);
        } else {
            // a single selection: the box of the file checked before is cleared
            selectedItems.clear();
            selectedItems.add(item);
            // Rebinds every row so the box checked before turns off; rebinding doesn't call back
            // here, since onBindViewHolder removes the listener before setting the box.
            notifyDataSetChanged();
        }

        if (onCheckedChangeListener != null) {
            // Hears every change, unchecks included, in both modes.
            onCheckedChangeListener.onCheckedChanged(button, isChecked);
        }
        // Only a check in single selection counts as picking a file.
        if (isChecked && !shouldAllowMultipleSelection && onFileSelectedListener != null) {
            onFileSelectedListener.onFileSelected(item);
        }
    }

    /**
     * Holds the views of either layout, so both layouts must have all four ids.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {

        final ImageView previewView;
        final TextView nameView;
        final TextView infoView;
        final CheckBox checkBox;

        FileViewHolder(@NonNull View itemView) {
            super(itemView);

            previewView = itemView.findViewById(R.id.iv_preview);
            nameView = itemView.findViewById(R.id.tv_name);
            infoView = itemView.findViewById(R.id.tv_info);
            checkBox = itemView.findViewById(R.id.cb_select);
        }
    }
}
