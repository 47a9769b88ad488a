/*
 * Parent row for an expandable RecyclerView list, implementing the library's ParentObject with a
 * name, a list of PreviewFilter children, and either a bitmap or a background colour depending on
 * the constructor. Children are added through addFilter and handed to the library through
 * getChildObjectList.
 */
package com.quaratia.film.fuji.camera.models.manual;

import android.graphics.Bitmap;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.ArrayList;
import java.util.List;

public class FilterCategory implements ParentObject {
    private final String name;
    /**
     * Typed as Object to match ParentObject; addFilter only ever adds PreviewFilter items.
     */
    private List<Object> filters;
    private Integer background;
    private Bitmap bitmap;

    public FilterCategory(String name, Bitmap bitmap){
        this.name = name;
        this.filters = new ArrayList<>();
        this.bitmap = bitmap;
    }

    public FilterCategory(String name, Integer backgroundColor){
        this.name = name;
        this.filters = new ArrayList<>();
        this.background = backgroundColor;
    }

    @Override
    public List<Object> getChildObjectList() {
        // Returns the live list, so later addFilter calls show up in it.
        return filters;
    }

    @Override
    public void setChildObjectList(List<Object> list) {

    }

    public String getName() {
        return name;
    }

    public void addFilter(PreviewFilter item) {
        filters.add(item);
    }

    /**
     * Null for categories built with a bitmap, just as getBitmap is null for those built with a
     * colour.
     */
    public Integer getBackground() {
        return background;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
