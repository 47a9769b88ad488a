/*
 * Keeps every manual edit of one picture as a Realm object. Boxed fields stay null until their
 * edit is made, so a reader can tell an unset value from zero; the crop fields are plain ints that
 * start at 0. The copy constructor takes a detached snapshot field by field, and
 * isValidCroppingSetting tells whether the stored bitmap crop can be used.
 */
package com.quaratia.film.fuji.camera.models.manual;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

/**
 * Realm-stored manual edits of one picture, keyed by the picture id. A null value means the edit
 * was never made. The crop borders are in view coordinates, the actual crop in bitmap pixels.
 */
public class PictureSettings extends RealmObject {

    /**
     * Realm allows only one object per key value, so storing settings again for a picture that
     * already has them must update that row rather than insert a second one.
     */
    @PrimaryKey
    private Long id;
    private String filterId;
    private Integer filterIndex;
    /**
     * Each alpha belongs to the edit above it: filterAlpha to the overlay, colorFilterAlpha to the
     * colour filter and grainAlpha to the grain.
     */
    private Integer filterAlpha;
    private Integer colorFilterIndex;
    private Integer colorFilterAlpha;
    /**
     * Grain, like the overlay, is kept both by id and by index.
     */
    private String grainId;
    private Integer grainIndex;
    private Integer grainAlpha;
    private Integer dateStampIndex;
    private Integer dateStampRotation;
    private Float dateStampScale;
    /**
     * Kept as a Date, which Realm can store, and handed out as a Calendar.
     */
    private Date customDateStamp;
    private Integer effect3d;
    /**
     * Each adjust value is boxed on its own, so brightness can be set while contrast stays null.
     */
    private Integer brightnessValue;
    private Integer contrastValue;
    private Integer saturationValue;
    private Integer shadowsValue;
    private Integer highlightsValues;
    private Integer noiseValues;
    private Integer vignetteValues;
    /**
     * The four view borders are ints, so an unset crop reads as 0 on every side rather than null.
     */
    private int cropTop;
    private int cropBottom;
    private int cropLeft;
    private int cropRight;
    /**
     * The bitmap crop is an origin plus a size, unlike the four view borders. While all four are
     * still 0, isValidCroppingSetting returns false.
     */
    private int actualCropX;
    private int actualCropY;
    private int actualCropWidth;
    private int actualCropHeight;

    /**
     * Realm needs a public no-argument constructor.
     */
    public PictureSettings() {
    }

    /**
     * An unmanaged copy, safe to read on another thread.
     */
    public PictureSettings(PictureSettings other) {
        // Copies every field one by one. A field added to the class must also be added here, or
        // every copy drops it without warning.
        id = other.id;
        filterId = other.filterId;
        filterIndex = other.filterIndex;
        filterAlpha = other.filterAlpha;
        colorFilterIndex = other.colorFilterIndex;
        colorFilterAlpha = other.colorFilterAlpha;
        grainId = other.grainId;
        grainIndex = other.grainIndex;
        grainAlpha = other.grainAlpha;
        dateStampIndex = other.dateStampIndex;
        dateStampRotation = other.dateStampRotation;
        dateStampScale = other.dateStampScale;
        customDateStamp = other.customDateStamp;
        effect3d = other.effect3d;
        brightnessValue = other.brightnessValue;
        contrastValue = other.contrastValue;
        saturationValue = other.saturationValue;
        shadowsValue = other.shadowsValue;
        highlightsValues = other.highlightsValues;
        noiseValues = other.noiseValues;
        vignetteValues = other.vignetteValues;
        cropTop = other.cropTop;
        cropBottom = other.cropBottom;
        cropLeft = other.cropLeft;
        cropRight = other.cropRight;
        actualCropX = other.actualCropX;
        actualCropY = other.actualCropY;
        actualCropWidth = other.actualCropWidth;
        actualCropHeight = other.actualCropHeight;
    }

    /**
     * True once a crop with a real area inside the bitmap has been stored.
     */
    public boolean isValidCroppingSetting() {
        // Only the origin's sign and a size above zero are tested, not the bitmap's bounds. For
        // example, x 10, y 0, width 500, height 400 passes, while width 0 fails, and so do new
        // settings.
        return actualCropWidth > 0 && actualCropHeight > 0 && actualCropX >= 0 && actualCropY >= 0;
    }

    /**
     * Call this before the object is first stored, since Realm refuses to change the primary key
     * of an object it already manages.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public Integer getFilterIndex() {
        return filterIndex;
    }

    public Integer getFilterAlpha() {
        return filterAlpha;
    }

    public void setFilterAlpha(Integer filterAlpha) {
        this.filterAlpha = filterAlpha;
    }

    public Integer getColorFilterIndex() {
        return colorFilterIndex;
    }

    public void setColorFilterIndex(Integer colorFilterIndex) {
        this.colorFilterIndex = colorFilterIndex;
    }

    public Integer getColorFilterAlpha() {
        return colorFilterAlpha;
    }

    public void setColorFilterAlpha(Integer colorFilterAlpha) {
        this.colorFilterAlpha = colorFilterAlpha;
    }

    public String getGrainId() {
        return grainId;
    }

    public void setGrainId(String grainId) {
        this.grainId = grainId;
    }

    public Integer getGrainIndex() {
        return grainIndex;
    }

    public Integer getGrainAlpha() {
        return grainAlpha;
    }

    public void setGrainAlpha(Integer grainAlpha) {
        this.grainAlpha = grainAlpha;
    }

    public Integer getDateStampIndex() {
        return dateStampIndex;
    }

    public void setDateStampIndex(Integer dateStampIndex) {
        this.dateStampIndex = dateStampIndex;
    }

    public Integer getDateStampRotation() {
        return dateStampRotation;
    }

    public void setDateStampRotation(Integer dateStampRotation) {
        this.dateStampRotation = dateStampRotation;
    }

    public Float getDateStampScale() {
        return dateStampScale;
    }

    public void setDateStampScale(Float dateStampScale) {
        this.dateStampScale = dateStampScale;
    }

    public Calendar getCustomDateStamp() {
        // An unset date gives null, not the current time.
        if (customDateStamp == null) {
            return null;
        }
        // A new Calendar in the default time zone is made on each call, so changing the returned
        // value does not change what is stored until the setter is called.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(customDateStamp);
        return calendar;
    }

    public void setCustomDateStamp(Calendar customDateStamp) {
        // Null clears the date. Otherwise only the instant is kept, so the Calendar's own time
        // zone is lost and the getter returns the same moment in the default zone.
        this.customDateStamp = customDateStamp == null ? null : customDateStamp.getTime();
    }

    public Integer getEffect3d() {
        return effect3d;
    }

    public void setEffect3d(Integer effect3d) {
        this.effect3d = effect3d;
    }

    public Integer getBrightnessValue() {
        return brightnessValue;
    }

    public void setBrightnessValue(Integer brightnessValue) {
        this.brightnessValue = brightnessValue;
    }

    public Integer getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(Integer contrastValue) {
        this.contrastValue = contrastValue;
    }

    public Integer getSaturationValue() {
        return saturationValue;
    }

    public void setSaturationValue(Integer saturationValue) {
        this.saturationValue = saturationValue;
    }

    public Integer getShadowsValue() {
        return shadowsValue;
    }

    public void setShadowsValue(Integer shadowsValue) {
        this.shadowsValue = shadowsValue;
    }

    public Integer getHighlightsValues() {
        return highlightsValues;
    }

    public void setHighlightsValues(Integer highlightsValues) {
        this.highlightsValues = highlightsValues;
    }

    public Integer getNoiseValues() {
        return noiseValues;
    }

    public void setNoiseValues(Integer noiseValues) {
        this.noiseValues = noiseValues;
    }

    public Integer getVignetteValues() {
        return vignetteValues;
    }

    public void setVignetteValues(Integer vignetteValues) {
        this.vignetteValues = vignetteValues;
    }

    /**
     * The view borders are written only through these setters. Setting them does not touch the
     * actual crop fields or change what isValidCroppingSetting returns.
     */
    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public void setCropBottom(int cropBottom) {
        this.cropBottom = cropBottom;
    }

    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setCropRight(int cropRight) {
        this.cropRight = cropRight;
    }

    public int getActualCropX() {
        return actualCropX;
    }

    /**
     * Set the four actual crop values together, since isValidCroppingSetting reads them as one
     * rectangle.
     */
    public void setActualCropX(int actualCropX) {
        this.actualCropX = actualCropX;
    }

    public int getActualCropY() {
        return actualCropY;
    }

    public void setActualCropY(int actualCropY) {
        this.actualCropY = actualCropY;
    }

    public int getActualCropWidth() {
        return actualCropWidth;
    }

    public void setActualCropWidth(int actualCropWidth) {
        this.actualCropWidth = actualCropWidth;
    }

    public int getActualCropHeight() {
        return actualCropHeight;
    }

    public void setActualCropHeight(int actualCropHeight) {
        this.actualCropHeight = actualCropHeight;
    }
}
