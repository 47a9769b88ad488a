/*
 * Holder for one picker entry, built either from a drawable with a literal name, a drawable with a
 * name resource, or an Adjustment whose thumbnail, name resource and code it copies. Fields the
 * chosen constructor does not set stay null or 0.
 */
package com.quaratia.film.fuji.camera.models.manual;

public class ColorFilter {
    Integer resId;
    Integer thumbResId;
    private String name;
    private int nameResId;
    private String code;

    public ColorFilter(int resId, int colorResId, String nameFilter) {
        this.resId = resId;
        this.thumbResId = colorResId;
        this.name= nameFilter;
    }
    public ColorFilter(int resId, int colorResId, int nameFilterResId) {
        this.resId = resId;
        this.thumbResId = colorResId;
        this.nameResId= nameFilterResId;
    }

    /**
     * resId stays null here, so getResId returns null for adjustment entries; code is only ever
     * set by this constructor.
     */
    public ColorFilter(Adjustment adjustment) {
        this.thumbResId = adjustment.getThumbResId();
        this.nameResId = adjustment.getNameResId();
        this.code = adjustment.getCode();
    }

    public Integer getResId() {
        return resId;
    }

    public Integer getThumbResId() {
        return thumbResId;
    }

    public String getName() {
        return name;
    }

    public int getNameResId() {
        return nameResId;
    }

    public String getCode() {
        return code;
    }
}
