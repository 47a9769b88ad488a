/*
 * Image adjustments, each with a slider range and a current value stored on the enum constant
 * itself, so one value per adjustment is shared across the whole process. initSliderValues pushes
 * range, centred mode, label and current value to a seek bar, and setValue stores the position
 * back. getValue maps that raw position to the scale image processing uses, and needToApply
 * reports whether it differs from the default. init resets every constant to its default.
 */
package com.quaratia.film.fuji.camera.models.manual;

import android.widget.TextView;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.views.indicalotSeekBar.IndicatorSeekBar;

public enum Adjustment {
    /**
     * Crop uses the short constructor, so min, max and value stay 0 and middleType stays false;
     * getValue has no case for it and returns 0.
     */
    Crop(R.string.adjustment_adjust,R.drawable.adjustment_crop,"Crop"),
    Brightness(-100.0f,100.0f,true, R.string.adjustment_brightness,R.drawable.adjustment_brightness, "Brightness"),
    Contrast(-100.0f,100.0f,true, R.string.adjustment_contrast,R.drawable.adjustment_contrast, "Contrast"),
    Saturation(-100.0f,100.0f,true, R.string.adjustment_saturation,R.drawable.adjustment_saturation, "Saturation"),
    Shadows(0.0f,100.0f,false, R.string.adjustment_shadows,R.drawable.adjustment_shadows, "Shadows"),
    Highlights(0.0f,100.0f,false, R.string.adjustment_highlights,R.drawable.adjustment_highlights, "Highlights"),
    Noise(0.0f,100.0f,false,R.string.adjustment_grain,R.drawable.adjustment_grain, "Noise"),
    Vignette(0.0f,100.0f,false,R.string.adjustment_vignette,R.drawable.adjustment_vignette, "Vignette");

    /**
     * Raw slider position, not the mapped value getValue returns.
     */
    private float value;
    private int nameResId;
    private float minValue;
    private float maxValue;
    /**
     * True for ranges centred on zero, where the default sits at the midpoint rather than at the
     * minimum.
     */
    private Boolean middleType = false;
    private int thumbResId;
    private String code;

    Adjustment(float minValue, float maxValue, Boolean middleType, int nameResId, int thumbResId, String code) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.middleType = middleType;
        this.nameResId = nameResId;
        this.thumbResId = thumbResId;
        this.code = code;
        // Brightness, -100..100 centred, defaults to 0; Shadows, 0..100, defaults to its minimum
        // 0.
        this.value = getDefaultValue();
    }
    Adjustment(int nameResId, int thumbResId, String code) {
        this.nameResId = nameResId;
        this.thumbResId = thumbResId;
        this.code = code;
    }

    public int getNameResId() {
        return nameResId;
    }

    public float getMinValue() {
        return minValue;
    }
    public float getMaxValue() {
        return maxValue;
    }
    public Boolean getMiddleType() {
        return middleType;
    }
    
    /**
     * Range and centred mode are set before the progress, so the stored value is applied after
     * this adjustment's bounds.
     */
    public void initSliderValues(IndicatorSeekBar mSlider, TextView mSliderText) {
        mSlider.setMax( getMaxValue());
        mSlider.setMin(getMinValue());
        mSlider.setMiddleType(getMiddleType());
        mSliderText.setText(getNameResId());
        mSlider.setProgress(value);
    }

    /**
     * Brightness 60 gives 30; Shadows 40 gives 40/100*50 = 20; Highlights 40 gives 255 - 50*40/100
     * = 235; Noise or Vignette 25 gives 0.25.
     */
    public float getValue() {
        float adjustedValue = 0f;
        switch (this) {
            case Brightness:
                adjustedValue = value * 0.5f;
                break;
            case Contrast:
                adjustedValue = value * 0.5f;
                break;
            case Saturation:
                adjustedValue = value * 0.5f;
                break;
            case Shadows:
                adjustedValue = value / getMaxValue() * 50f;
                break;
            case Highlights:
                // maps slider 0..100 to 255..205
                adjustedValue = 255f - ((255f - 205f) * value)  / 100f ;
                break;
            case Noise:
                adjustedValue = value / getMaxValue();
                break;
            case Vignette:
                adjustedValue = value  / getMaxValue();
                break;
        }
        return adjustedValue;
    }

    /**
     * Exact float comparison; setValue only stores whole numbers, and every default here (0) is
     * whole, so a slider returned to default compares equal.
     */
    public boolean needToApply() {
        return value != getDefaultValue();
    }

    private float getDefaultValue() {
        return (middleType ? (maxValue + minValue) / 2 : minValue);
    }

    /**
     * Only whole slider positions can be stored through this setter.
     */
    public void setValue(int intVal) {
        value = intVal;
    }

    public int getThumbResId() {
        return thumbResId;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Resets every constant; Crop gets 0 because its minValue is 0 and it is not centred.
     */
    public static void init() {
        for(Adjustment adj : Adjustment.values()) {
            adj.initialize();
        }
    }

    public void initialize() {
        // Init with default value
        this.value = getDefaultValue();
    }

    /**
     * Raw position for restoring a slider, as opposed to getValue's mapped result.
     */
    public float getSliderValue() {
        return value;
    }
}
