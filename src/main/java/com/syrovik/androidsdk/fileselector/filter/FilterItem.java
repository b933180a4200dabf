/*
 * Pairs a filter type with a selected flag; both are set once in the constructor and only read
 * afterwards.
 */
package com.syrovik.androidsdk.fileselector.filter;

public class FilterItem {

    private FilterType filterType;
    private boolean selected;

    public FilterItem(FilterType filterType, boolean selected){
        this.filterType = filterType;
        this.selected = selected;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public boolean isSelected() {
        return selected;
    }
}
