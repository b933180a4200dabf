/*
 * Bottom sheet that lists the three sort filters and reports the chosen one to its parent
 * fragment. It reads the selected filter from its arguments and builds the list in a fixed order:
 * recent, name, size. Every filter except the selected one has its direction reset, so only the
 * selected filter keeps its arrow. Choosing the filter that is already selected flips its
 * direction. The sheet then dismisses and calls the parent, which must implement
 * OnFilterSelectedListener or the tap does nothing.
 */
package com.syrovik.androidsdk.fileselector.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.widgets.recyclerview.BaseAdapter;

import java.util.ArrayList;

public class FilterBottomSheet extends BottomSheetDialogFragment {

    private FilterType selectedFilter;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_fs_filter, container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires arguments with this key; readResolve makes the restored value one of the shared
        // constants, so the identity checks below hold.
        selectedFilter = (FilterType) getArguments().getSerializable("ARG_SELECTED_FILTER");
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_filters);

        // The instance initializer of this anonymous subclass runs the adds below; each branch
        // adds the same constant, but only unselected constants are reset.
        ArrayList<FilterType> filters = new ArrayList<FilterType>(){
            {
                if (FilterType.RECENT == selectedFilter) {
                    add(selectedFilter);
                }
                else {
                    add(FilterType.RECENT);
                    // reset changes the shared constant itself, so the cleared direction is seen
                    // wherever RECENT is used.
                    FilterType.RECENT.reset();
                }
                if (FilterType.NAME == selectedFilter) {
                    add(selectedFilter);
                }
                else {
                    add(FilterType.NAME);
                    FilterType.NAME.reset();
                }
                if (FilterType.SIZE == selectedFilter) {
                    add(selectedFilter);
                }
                else {
                    add(FilterType.SIZE);
                    FilterType.SIZE.reset();
                }

            }
        };

        BaseAdapter<FilterType, FilterAdapter.FilterViewHolder> adapter = new FilterAdapter(filters, selectedFilter);
        adapter.setOnItemClickListener((filterType, position) -> {
            Fragment parent = getParentFragment();
            if (parent instanceof OnFilterSelectedListener) {
                // Dismisses before notifying, and only when the parent listens.
                dismiss();
                // Example: NAME is selected and not reversed; tapping NAME sets reversed, so the
                // parent gets NAME with an up arrow, while tapping SIZE passes SIZE in its reset,
                // down direction.
                if (filterType.equals(selectedFilter)) {
                    filterType.setReversed(!filterType.isReversed());
                }
                ((OnFilterSelectedListener) parent).onFilterSelected(filterType);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }
}
