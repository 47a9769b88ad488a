/*
 * Describes a preset photo filter: overlay drawables at two sizes, optional colour and vignette
 * resources, a background colour with a maximum alpha and a PorterDuff blend mode, and optionally
 * a ColorMatrix or a LUT image resource. The matrix and paid overloads delegate to the base
 * constructor and then set their extra field, while the LUT overload repeats the base assignments
 * itself. There are no setters; optional fields a constructor skips stay null, and paid defaults
 * to false.
 */
package com.quaratia.film.fuji.camera.models.manual;

import android.graphics.ColorMatrix;
import android.graphics.PorterDuff;

public class Filter {
    private Integer resourceId;
    private Integer resourceIdSmall;
    /**
     * colorFilter and vignette hold resource ids and are null when the filter has none.
     */
    private Integer colorFilter = null;
    private Integer vignette = null;
    private ColorMatrix mColorMatrix = null;

    private Integer backgroundColor;
    private double maxAlpha;
    private PorterDuff.Mode mode;
    private final String id;
    private Boolean paid = false;
    private String category;
    private Integer lutImageResId;

    /**
     * Base constructor; id and category come first, and mColorMatrix, lutImageResId stay null.
     */
    public Filter(String id, String category, int resourceId, int resourceIdSmall, Integer color, Integer vignette, int backgroundColor, double maxAlpha, PorterDuff.Mode mode){
        this.resourceId = resourceId;
        this.resourceIdSmall = resourceIdSmall;
        this.colorFilter = color;
        this.vignette = vignette;
        this.backgroundColor = backgroundColor;
        this.maxAlpha = maxAlpha;
        this.mode = mode;
        this.id = id;
        this.category = category;
    }


    /**
     * Assigns the same fields as the base constructor directly and adds the LUT resource;
     * mColorMatrix stays null and paid false.
     */
    public Filter(String id, String category, int resourceId, int resourceIdSmall, Integer color, Integer vignette, int backgroundColor, double maxAlpha, PorterDuff.Mode mode, Integer lutImageResId){
        this.resourceId = resourceId;
        this.resourceIdSmall = resourceIdSmall;
        this.colorFilter = color;
        this.vignette = vignette;
        this.backgroundColor = backgroundColor;
        this.maxAlpha = maxAlpha;
        this.mode = mode;
        this.id = id;
        this.category = category;
        this.lutImageResId = lutImageResId;
    }

    /**
     * Delegates to the base constructor, then attaches the matrix; lutImageResId stays null.
     */
    public Filter(String id, String category, int resourceId, int resourceIdSmall, Integer color, Integer vignette, int backgroundColor, double maxAlpha, PorterDuff.Mode mode, ColorMatrix colorMatrix) {
        this(id, category, resourceId, resourceIdSmall, color, vignette, backgroundColor, maxAlpha, mode);
        this.mColorMatrix = colorMatrix;
    }

    /**
     * Unlike the other overloads, id and category follow mode here, so arguments must be ordered
     * with care; paid is stored as given.
     */
    public Filter(int resourceId, int resourceIdSmall, Integer color, Integer vignette, int backgroundColor, double maxAlpha, PorterDuff.Mode mode, String id, String category, Boolean paid) {
        this(id, category, resourceId, resourceIdSmall, color, vignette, backgroundColor, maxAlpha, mode);
        this.paid = paid;
    }

    public Integer getResourceId(){
        return resourceId;
    }
    public Integer getResourceIdSmall(){
        return resourceIdSmall;
    }
    public Integer getVignetteId(){
        return vignette;
    }
    public Integer getColorFilterId(){
        return colorFilter;
    }

    public PorterDuff.Mode getMode() {
        return mode;
    }

    public double getMaxAlpha() {
        return maxAlpha;
    }

    public String getId() {
        return id;
    }

    /**
     * Boxed value: false unless the paid overload set it, and that overload accepts null.
     */
    public Boolean isPaid() {
        return paid;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public ColorMatrix getColorMatrix() {
        return mColorMatrix;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Null unless the LUT overload built this filter.
     */
    public Integer getLutImageResId() { return lutImageResId; }
}
