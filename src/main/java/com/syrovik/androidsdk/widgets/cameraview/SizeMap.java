package com.syrovik.androidsdk.widgets.cameraview;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Camera sizes grouped by aspect ratio, each group sorted from the smallest area to the largest.
 */
class SizeMap {

    /**
     * Each TreeSet orders by Size's compareTo, so an equal size is stored only once.
     */
    private final Map<AspectRatio, SortedSet<Size>> sizes = new HashMap<>();

    void add(@NonNull Size size) {
        // Keyed by the size's own ratio, so sizes of one ratio share a group.
        SortedSet<Size> group = sizes.get(size.getAspectRatio());
        if (group == null) {
            group = new TreeSet<>();
            sizes.put(size.getAspectRatio(), group);
        }
        group.add(size);
    }

    void remove(@NonNull AspectRatio ratio) {
        // Removing a ratio that isn't there does nothing.
        sizes.remove(ratio);
    }

    /**
     * A copy, so a caller may remove ratios while it walks the result.
     */
    @NonNull
    Set<AspectRatio> ratios() {
        return new HashSet<>(sizes.keySet());
    }

    /**
     * @return the sizes of this ratio, or an empty set when there are none
     */
    @NonNull
    SortedSet<Size> sizesFor(@NonNull AspectRatio ratio) {
        SortedSet<Size> group = sizes.get(ratio);
        // A stored group is returned itself, so changes to it change the map. The empty set is new
        // and not stored.
        return group != null ? group : new TreeSet<>();
    }

    boolean isEmpty() {
        return sizes.isEmpty();
    }

    void clear() {
        sizes.clear();
    }
}
