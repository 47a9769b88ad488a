/*
 * Runs the photo editing screen. It loads a picture from a file path, a temp crop file or a
 * content URI, restores that picture's saved edit settings, and lets the user pick overlay
 * filters, color filters, grain, a 3D effect, a date stamp and tonal adjustments across tabs,
 * re-rendering a scaled-down preview after each change. setup wires the views and starts two
 * AsyncTasks that build the filter and grain preview adapters. processImage draws the preview, and
 * processAndSaveImage repeats the same drawing order on a full-size copy off the main thread. The
 * chosen indices, alphas, rotations and date-stamp options live in fields shared by the preview,
 * the save path and storePictureSettings. Back presses go through isActive, which closes an open
 * slider, asks before discarding changes, or recycles bitmaps once a save has confirmed leaving.
 */
package com.quaratia.film.fuji.camera.main.fragments.manual;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.ColorMatrixHelper;
import com.quaratia.film.fuji.camera.main.Dialogs;
import com.quaratia.film.fuji.camera.main.FilterHelper;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;
import com.quaratia.film.fuji.camera.main.adapters.manual.ColorFilterAdapter;
import com.quaratia.film.fuji.camera.main.adapters.manual.ExpandableFilterAdapter;
import com.quaratia.film.fuji.camera.main.adapters.manual.IFilterPreview;
import com.quaratia.film.fuji.camera.main.adapters.manual.ProcessedPictureAdapter;
import com.quaratia.film.fuji.camera.main.views.indicalotSeekBar.IndicatorSeekBar;
import com.quaratia.film.fuji.camera.main.views.manual.ChangeStateView;
import com.quaratia.film.fuji.camera.main.views.manual.DateStampView;
import com.quaratia.film.fuji.camera.main.views.manual.TabFilterCategoriesView;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.models.manual.Adjustment;
import com.quaratia.film.fuji.camera.models.manual.Filter;
import com.quaratia.film.fuji.camera.models.manual.FilterCategory;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;
import com.quaratia.film.fuji.camera.models.manual.PreviewFilter;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;
import com.quaratia.film.fuji.camera.utils.OnSelectAction;
import com.quaratia.film.fuji.camera.utils.RealmDB;
import com.quaratia.film.fuji.camera.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The fragment is its own click listener. The tab view and the change layout also report to
 * onClick, so tab ids such as R.id.filters, R.id.grain and R.id.effecr_3d arrive there alongside
 * the bottom-bar buttons.
 */
public class ProcessPictureFragment extends absPictureFragment implements View.OnClickListener {
    /**
     * Neutral slider position. The slider returns here after Done commits a value and when setup
     * first wires it.
     */
    public static final int MIDDLE_PROGRESS = 50;
    /**
     * Divisor that turns slider units into 0..1 alphas, e.g. a filterAlpha of 75 becomes 0.75f.
     */
    public static final float MAX_SLIDER_VALUE = 100f;
    private static final String KEY_PICTURE_FIRST_URL = "KEY_PICTURE_FIRST_URL";
    private static final String TAG = "ProcessingFragment";
    private static final String KEY_ROTATION_DEGREE = "KEY_ROTATION_DEGREE";
    private RecyclerView mFilters;
    private View mCancel;
    private View mSave;
    private View mLogo;
    private Bitmap canvasBitmap;
    private View mSettings;
    private IndicatorSeekBar mSlider;
    private TextView mSliderText;
    private ImageView image;
    /**
     * Index into FilterHelper.gudakOverlayFilterObjects; -1 means no overlay filter. Adapter
     * positions are one higher, because position 0 is the "none" item.
     */
    private Integer filterIndex = -1;
    /**
     * Index of the chosen color filter; -1 means none is drawn. Unlike filter and grain, it is
     * stored by index in the settings.
     */
    private Integer colorFilterIndex = -1;
    /**
     * Overlay filter strength in slider units 0..100. It defaults to full strength and is reset to
     * 100 when a filter without a remembered value is picked.
     */
    private int filterAlpha = 100;
    private int colorFilterAlpha = 50;
    private TabFilterCategoriesView mTabs;
    private RecyclerView mColorFilters;
    private RecyclerView mAdjust;
    private RecyclerView mGrain;
    private View mSliderLayout;
    private ColorFilterAdapter colorFilterAdapter;
    /**
     * Tab that was open when crop() left the screen. setInitialValues reselects it when the view
     * is rebuilt.
     */
    private Integer tabSelected;
    /**
     * Path of the cropped temp JPEG next to the final file. When it is set and the file exists, it
     * replaces the original as the source image, and cropBitmap stops applying the stored crop
     * rectangle.
     */
    private String tempUrl;
    /**
     * Metadata read from the source in setup. It is copied onto the saved file.
     */
    private ExifInterface exifInterface;
    private DateStampView mDateStampLayout;
    /**
     * -1 means not decided yet, and setInitialValues then fills it from Settings. Only values
     * above 0 draw a stamp.
     */
    private Integer dateStampIndex = -1;
    /**
     * Strength of the chromatic aberration effect. A null or non-positive value sends rendering
     * down the plain color-matrix path instead.
     */
    private Integer effect3dPower = 25;
    /**
     * Index into FilterHelper.grainFilters, or -1 for none. Grain adapter positions are offset by
     * one, the same as filter positions.
     */
    private Integer grainIndex = -1;
    private Integer grainAlpha = 50;
    private ExpandableFilterAdapter filterAdapter;
    private ProcessedPictureAdapter grainAdapter;

    private List<PreviewFilter> filterPreviewList;
    private List<PreviewFilter> grainList;
    private ArrayList<ParentObject> categories;
    private HashMap<String, FilterCategory> categoryMap;
    private View mainView;
    private View mRandom;
    /**
     * Set after a successful save or a confirmed discard. The next back press then recycles
     * bitmaps and leaves without asking.
     */
    private boolean confirmedBackPress = false;
    /**
     * True after any redraw through processShowedImage. setup clears it after the first render, so
     * opening the screen alone does not raise the discard dialog.
     */
    private boolean didMakeChanges = false;
    /**
     * Snapshot taken when Save is pressed. processAndSaveImage crops from it on the background
     * thread.
     */
    private PictureSettings cropSettings;
    /**
     * Stored settings record for this picture, or null if none exists yet. It is created or
     * updated only after a save succeeds.
     */
    PictureSettings pictureSettings;
    /**
     * Texture rotation in degrees for the overlay filter, and the next field for grain. Each steps
     * by 90, wraps at 360, and resets to 0 when another item is chosen.
     */
    private int filterRotation = 0;
    private int grainRotation = 0;
    private View mRotateFilter;
    /**
     * Date stamp orientation; every toggle here switches between 0 and 90.
     */
    private int dateRotation = 0;
    /**
     * Date stamp size in slider units. adjustDateScaleValue maps it onto a 0.5..1.5 multiplier.
     */
    private float dateScale = 50f;
    private ChangeStateView mChangeLayout;
    private Calendar dateStampCustomDate;
    private Boolean dateStampLeadingZeros;
    private String dateStampFormat;
    private boolean shadowsWasRestoredFromSettings = false;
    /**
     * Keeps a stored date rotation from being overwritten by the size-based suggestion in
     * setInitialValues.
     */
    private boolean rotationWasRestoredFromSettings = false;
    /**
     * Alpha last used for each filter or grain index while this fragment lives, so switching back
     * to an item restores its strength. storePictureSettings does not write these maps.
     */
    private Map<Integer, Integer> filterAlphaMap = new HashMap<>();
    private Map<Integer, Integer> grainAlphaMap = new HashMap<>();
    /**
     * False between onPause and onResume. A save that finishes in that window defers leaving the
     * screen through goBackAfterResume.
     */
    private boolean activeFragmentState = true;
    private boolean goBackAfterResume = false;
    /**
     * Set by the background save on a permission or IO failure. onPostExecute reads it and clears
     * it.
     */
    private boolean saveFailed = false;
    /**
     * Adjustment being edited on tab 6. It is set when an item in the adjust list is tapped, and
     * updateAlpha and resetDefaultSliderValue act on it.
     */
    private Adjustment currentAdjusted;
    private ColorFilterAdapter adjustAdapter;

    /**
     * Slider value at the moment slider mode opened. cancelAlpha puts it back.
     */
    private int oldSliderValue;

    /**
     * Builds the fragment for a picture stored as files. The arguments carry the path to edit, the
     * first path, the final and thumbnail output paths, the database id and both creation dates.
     */
    public static absBaseManagingFragment getInstance(String url, Integer rotationDegrees,
                                                      String pictureUrl,
                                                      String pictureFinalUrl,
                                                      String pictureThumbnailUrl, Long pictureId,
                                                      Date creationDate,
                                                      Date originalCreationDate) {
        ProcessPictureFragment fragment = new ProcessPictureFragment();
        Bundle args = new Bundle();
        args.putString("KEY_PICTURE_URL", url);
        args.putInt(KEY_ROTATION_DEGREE, rotationDegrees);
        args.putString(KEY_PICTURE_FIRST_URL, pictureUrl);
        args.putString("KEY_PICTURE_FINAL_URL", pictureFinalUrl);
        args.putString("KEY_PICTURE_THUMBNAIL_URL", pictureThumbnailUrl);
        args.putSerializable("KEY_PICTURE_DATE", creationDate);
        args.putSerializable("KEY_ORIGINAL_CREATION_DATE", originalCreationDate);
        args.putLong("KEY_PICTURE_ID", pictureId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or when the key was never set, as with the URI
     * factory.
     */
    public String getPictureFirstUrl() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_FIRST_URL) : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
            ViewGroup container, @Nullable
                                     Bundle savedInstanceState) {
        // The inflated view is kept in mainView because setup and later handlers look up widgets
        // through it.
        mainView = inflater.inflate(R.layout.fragment_picture_processing, container, false);
        setup();
        return mainView;
    }

    /**
     * Wires views and listeners, loads and renders the image, and starts the adapter tasks.
     * readPictureSetting must run first, so that restored indices and adjustment values are in
     * place before the first render and before the adapters mark their selections.
     */
    private void setup() {
        readPictureSetting();
        // A temp crop path whose file has since been deleted falls back to the original image.
        if (tempUrl != null) {
            if (!new File(tempUrl).exists()) {
                tempUrl = null;
            }
        }
        mRotateFilter = mainView.findViewById(R.id.rotate);
        mRotateFilter.setOnClickListener(this);
        mSlider = (IndicatorSeekBar) mainView.findViewById(R.id.slider);
        mSliderText = (TextView) mainView.findViewById(R.id.alpha_title);
        mLogo = mainView.findViewById(R.id.logo);
        mainView.findViewById(R.id.crop).setOnClickListener(this);
        mRandom = mainView.findViewById(R.id.random);
        mRandom.setOnClickListener(this);
        mSliderLayout = mainView.findViewById(R.id.slider_layout);
        mChangeLayout = (ChangeStateView) mainView.findViewById(R.id.change_layout);
        mainView.findViewById(R.id.cancel_alpha).setOnClickListener(this);
        mainView.findViewById(R.id.reset_default).setOnClickListener(this);
        mainView.findViewById(R.id.done).setOnClickListener(this);
        mTabs = (TabFilterCategoriesView) mainView.findViewById(R.id.tabs);

        mSlider.setProgress(MIDDLE_PROGRESS);

        // Only the thumb release does work here; progress changes while dragging do not redraw.
        mSlider.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onSectionChanged(IndicatorSeekBar indicatorSeekbar, int thumbPos, String textBelowTick, boolean fromUserTouch) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekbar, int thumbPos) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekbar) {
                //update alpha value

                if (mTabs.getSelectionIndex() != 4) {
                    updateAlpha();
                    processShowedImage();
                } else {

                    effect3dPower = mSlider.getProgress();
                    processShowedImage();
                }
            }

            @Override
            public void onProgressChanged(IndicatorSeekBar indicatorSeekbar, int progress, float progressFloat, boolean fromUserTouch) {

            }
        });

        image = (ImageView) mainView.findViewById(R.id.image);
        mSave = mainView.findViewById(R.id.save);
        mSave.setOnClickListener(this);
        mCancel = mainView.findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
        mSettings = mainView.findViewById(R.id.settings);
        mSettings.setOnClickListener(this);
        // The settings button stays hidden on this screen, and the cancel and done handlers hide
        // it again.
        mSettings.setVisibility(View.GONE);
        mFilters = (RecyclerView) mainView.findViewById(R.id.filters);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mFilters.setLayoutManager(mLayoutManager);
        mFilters.setVisibility(View.VISIBLE);

        mGrain = (RecyclerView) mainView.findViewById(R.id.grain);
        RecyclerView.LayoutManager mGrainLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mGrain.setLayoutManager(mGrainLayoutManager);

        try {

            // Loads from getCurrentPictureUrl, so a temp crop file takes precedence over the
            // original path.
            final Bitmap bt = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), getCurrentPictureUrl());
            // The stored crop applies only when no temp file is in use. The resulting bitmap feeds
            // loadImage and both adapter tasks.
            Bitmap bitmap = cropBitmap(bt, pictureSettings);

            // Keeps the rotation within one turn, e.g. 450 becomes 90. The save path rotates the
            // full image by this value.
            rotationDegrees = getRotationDegree() % 360;
            // EXIF is read from the file path when there is one. Otherwise it is read from a
            // content stream, which is closed right after parsing.
            if (getPictureUrl() != null) {
                exifInterface = new ExifInterface(getPictureUrl());
            } else {
                InputStream stream = getContext().getContentResolver().openInputStream(getPictureURI());
                exifInterface = new ExifInterface(stream);
                stream.close();
            }

            loadImage(bitmap);

            // Both tasks receive the same bitmap. Each builds its preview list in the background
            // and attaches its adapter on the main thread.
            PrepareFilterAdapter task = new PrepareFilterAdapter();
            task.execute(bitmap);

            PrepareGrainAdapter task2 = new PrepareGrainAdapter();
            task2.execute(bitmap);

            // When tempBitmap is set and differs from scaledDownBitmap, it becomes the preview
            // source and the old source is recycled. processImage renders from scaledDownBitmap.
            if (tempBitmap != null)
                if (tempBitmap != scaledDownBitmap) {
                    if (scaledDownBitmap != null) {
                        scaledDownBitmap.recycle();
                    }
                    scaledDownBitmap = tempBitmap;
                }


            processShowedImage();

            // The first render marks changes, so the flag is cleared here; only user edits should
            // raise the discard dialog.
            didMakeChanges = false;
        } catch (IOException e) {
            // On a read failure the progress indicator is hidden, and the remaining views are
            // still wired below.
            e.printStackTrace();
            hideProgress();
        }

        mAdjust = (RecyclerView) mainView.findViewById(R.id.adjust);
        RecyclerView.LayoutManager mAdjustLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mAdjust.setLayoutManager(mAdjustLayoutManager);

        // Adjust list handler. Crop leaves for the crop screen and counts as a change. Any other
        // item loads its own slider range and value through the Adjustment's initSliderValues,
        // hides the list and opens the slider.
        adjustAdapter = new ColorFilterAdapter(getContext(), Arrays.asList(FilterHelper.adjustSettings), new OnSelectAction<String>() {
            @Override
            public void onSelect(String index) {
                currentAdjusted = Adjustment.valueOf(index);
                if (currentAdjusted.equals(Adjustment.Crop)) {
                    crop();
                    didMakeChanges = true;
                } else {
                    currentAdjusted.initSliderValues(mSlider, mSliderText);
                    mAdjust.setVisibility(View.INVISIBLE);
                    prepareSlider();
                }
            }
        }, false , true);

        mAdjust.setAdapter(adjustAdapter);


        mColorFilters = (RecyclerView) mainView.findViewById(R.id.color_filters);
        RecyclerView.LayoutManager mColorLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false);
        mColorFilters.setLayoutManager(mColorLayoutManager);


        // Color filter handler. Tapping the selected color filter opens its strength slider,
        // except item 0, which returns without change. Tapping a different one applies it at the
        // current colorFilterAlpha, which is shared across color filters rather than kept per
        // item.
        colorFilterAdapter = new ColorFilterAdapter(getContext(), Arrays.asList(FilterHelper.colorFilterObjects), new OnSelectAction<String>() {

            @Override
            public void onSelect(String index) {
                initSliderValues(false);

                if (colorFilterIndex == Integer.valueOf(index)) {
                    if (colorFilterIndex == 0) {
                        return;
                    }
                    mSlider.setProgress(colorFilterAlpha);
                    prepareSlider();
                    mColorFilters.setVisibility(View.INVISIBLE);
                    mSliderText.setText(R.string.filter_color);
                } else {
                    colorFilterIndex = Integer.valueOf(index);
                    mSlider.setProgress(colorFilterAlpha);
                    processShowedImage();

                }
            }
        }, true, false);

        mColorFilters.setAdapter(colorFilterAdapter);
        // Marks the restored color filter in the list.
        if (colorFilterIndex != -1)
            colorFilterAdapter.setSelected(colorFilterIndex);


        // Tab taps and change-layout taps arrive in onClick by view id.
        mTabs.setListener(this);
        mChangeLayout.setListener(this);


        // The layout starts from the restored rotation; setInitialValues may reinitialize it with
        // a suggested one.
        mChangeLayout.init(dateRotation);
        // true maps to 0 degrees and false to 90. This listener only updates the field; the image
        // is redrawn by later actions.
        mChangeLayout.setOnChangeListener(new OnReturnAction<Boolean>() {
            @Override
            public void onAction(Boolean value) {
                if (value)
                    dateRotation = 0;
                else
                    dateRotation = 90;
            }
        });


        mDateStampLayout = (DateStampView) mainView.findViewById(R.id.date_stamp_layout);
        mDateStampLayout.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotate toggles the stamp between 0 and 90 and redraws. Settings opens the format
                // dialog, whose callbacks update the format, the leading-zero choice and the
                // custom date, and whose last callback redraws. Scale switches the slider to
                // centered style and opens it at dateScale.
                switch (v.getId()) {
                    case R.id.rotate:
                        if (dateRotation == 0)
                            dateRotation = 90;
                        else
                            dateRotation = 0;
                        processShowedImage();
                        break;
                    case R.id.settings:
                        Dialogs.showDateStampDialog(activity, dateStampFormat, new OnReturnAction<String>() {
                            @Override
                            public void onAction(String value) {
                                dateStampFormat = value;
                            }
                        }, dateStampLeadingZeros, new OnReturnAction<Boolean>() {
                            @Override
                            public void onAction(Boolean value) {
                                dateStampLeadingZeros = value;
                            }
                        }, dateStampCustomDate, new OnReturnAction<Calendar>() {
                            @Override
                            public void onAction(Calendar value) {
                                dateStampCustomDate = value;
                            }
                        }, new OnBaseAction() {
                            @Override
                            public void onAction() {
                                processShowedImage();
                            }
                        }, getCreationDate(), getOriginalCreationDate());
                        break;
                    case R.id.scale:
                        mSlider.setMiddleType(true);
                        mDateStampLayout.setVisibility(View.GONE);
                        mSlider.setProgress(dateScale);
                        mSliderText.setText(R.string.date);
                        mSliderText.setVisibility(View.VISIBLE);
                        prepareSlider();

                        break;
                }
            }
        });
        mDateStampLayout.setVisibility(View.GONE);

        // Runs after the date stamp and change layouts are wired, because it initializes both.
        setInitialValues();

        // Choosing a stamp style stores its index and redraws; 0 and below draw no stamp.
        mDateStampLayout.addChangeStateListener(new OnReturnAction<Integer>() {
            @Override
            public void onAction(Integer value) {
                dateStampIndex = value;
                processShowedImage();
            }
        });
    }

    /**
     * Copies stored values into fields, and a null column keeps the field's default. Filter and
     * grain are looked up by stored id first, and fall back to the stored index only when the id
     * is null or empty. Adjustment values are written onto the Adjustment enum constants, which
     * processImage reads.
     */
    private void readPictureSetting() {

        // Null when the picture has never been saved with settings, in which case every default
        // stays.
        pictureSettings = activity.realm.getPictureSettings(getPictureId());
        if (pictureSettings != null) {
            if (pictureSettings.getFilterId() == null || "".equals(pictureSettings.getFilterId())) {
                if (pictureSettings.getFilterIndex() != null) filterIndex = pictureSettings.getFilterIndex();
            } else {
                filterIndex = FilterHelper.findIndexById(FilterHelper.gudakOverlayFilterObjects, pictureSettings.getFilterId());
            }
            if (pictureSettings.getFilterAlpha() != null)
                filterAlpha = pictureSettings.getFilterAlpha();
            if (pictureSettings.getColorFilterIndex() != null)
                colorFilterIndex = pictureSettings.getColorFilterIndex();
            if (pictureSettings.getColorFilterAlpha() != null)
                colorFilterAlpha = pictureSettings.getColorFilterAlpha();
            if (pictureSettings.getGrainId() == null || "".equals(pictureSettings.getGrainId())) {
                if (pictureSettings.getGrainIndex() != null)
                    grainIndex = pictureSettings.getGrainIndex();
            } else {
                grainIndex = FilterHelper.findIndexById(FilterHelper.grainFilters, pictureSettings.getGrainId());
            }
            if (pictureSettings.getGrainAlpha() != null)
                grainAlpha = pictureSettings.getGrainAlpha();
            if (pictureSettings.getDateStampIndex() != null)
                dateStampIndex = pictureSettings.getDateStampIndex();
            if (pictureSettings.getCustomDateStamp() != null)
                dateStampCustomDate = pictureSettings.getCustomDateStamp();
            if (pictureSettings.getDateStampRotation() != null) {
                dateRotation = pictureSettings.getDateStampRotation();
                rotationWasRestoredFromSettings = true;
                Log.d(TAG, "dateRotation: " + dateRotation);
            } else {
                Log.d(TAG, "dateRotation: " + false);
            }
            if (pictureSettings.getDateStampScale() != null)
                dateScale = pictureSettings.getDateStampScale();

            if (pictureSettings.getEffect3d() != null)
                effect3dPower = pictureSettings.getEffect3d();

            if (pictureSettings.getBrightnessValue() != null)
                Adjustment.Brightness.setValue(pictureSettings.getBrightnessValue());

            if (pictureSettings.getContrastValue() != null)
                Adjustment.Contrast.setValue(pictureSettings.getContrastValue());

            if (pictureSettings.getSaturationValue() != null)
                Adjustment.Saturation.setValue(pictureSettings.getSaturationValue());

            if (pictureSettings.getShadowsValue() != null) {
                Adjustment.Shadows.setValue(pictureSettings.getShadowsValue());
                shadowsWasRestoredFromSettings = true;
            }

            if (pictureSettings.getHighlightsValues() != null)
                Adjustment.Highlights.setValue(pictureSettings.getHighlightsValues());

            if (pictureSettings.getNoiseValues() != null)
                Adjustment.Noise.setValue(pictureSettings.getNoiseValues());

            if (pictureSettings.getVignetteValues() != null)
                Adjustment.Vignette.setValue(pictureSettings.getVignetteValues());
        }
    }

    /**
     * Fills defaults that depend on preferences and image size, then restores the tab that was
     * open before a crop.
     */
    private void setInitialValues() {
        if (dateStampIndex == -1) {
            // With date stamps enabled in Settings, theme 0 gets stamp 1 and any other theme gets
            // stamp 2. With them disabled the index stays -1, which draws nothing.
            dateStampIndex = Settings.getDateStampActive() ? Settings.getFilterThemeId() == 0 ? 1 : 2 : -1;
        }

        if (!rotationWasRestoredFromSettings) {
            // Suggested from the preview size unless a stored rotation was restored.
            // scaledDownBitmap must already be set by setup.
            dateRotation = FilterHelper.getSuggestedDateRotation(scaledDownBitmap.getWidth(), scaledDownBitmap.getHeight());
            mChangeLayout.init(dateRotation);
        }
        mDateStampLayout.init(dateStampIndex == 0, dateStampIndex);


        // tabSelected is only set by crop(), so this runs when the view is rebuilt after returning
        // from the crop screen.
        if (tabSelected != null) {
            mTabs.setSelected(tabSelected);

            prepareTabs();
            updateListVisibility();
        }
    }

    /**
     * Switches the bottom bar into slider mode and records the starting value for cancelAlpha.
     * Callers set the slider range and value first, so oldSliderValue captures the item's current
     * value.
     */
    private void prepareSlider() {
        oldSliderValue = mSlider.getProgress();
        mainView.findViewById(R.id.cancel_alpha).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
        mSlider.setVisibility(View.VISIBLE);
        mSliderLayout.setVisibility(View.VISIBLE);

        mRotateFilter.setVisibility(View.GONE);
        mTabs.setVisibility(View.INVISIBLE);
        mSave.setVisibility(View.GONE);
        mCancel.setVisibility(View.GONE);
        mSliderText.setVisibility(View.VISIBLE);
        mLogo.setVisibility(View.INVISIBLE);
    }

    /**
     * Renders the preview into a fresh canvasBitmap from scaledDownBitmap in this order: LUT,
     * combined color matrices or the 3D effect, grain, noise, vignette, overlay texture, color
     * filter, date stamp. processAndSaveImage repeats this order at full size, so a change here
     * must be mirrored there for the saved file to match the preview.
     */
    private void processImage(
            Integer filterIndex,
            Integer colorFilterIndex,
            Integer dateStampIndex
    ) {
        // The previous canvas is recycled before it is replaced, unless it is the source bitmap
        // itself.
        if (canvasBitmap != null)
            if (scaledDownBitmap != canvasBitmap)
                canvasBitmap.recycle(); // recycle old bitmap

        Bitmap lastBt = scaledDownBitmap;
        canvasBitmap = Bitmap.createBitmap(scaledDownBitmap.getWidth(), scaledDownBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        // Slider values become 0..1 multipliers, e.g. a grainAlpha of 50 gives 0.5f.
        float alpha = filterAlpha / MAX_SLIDER_VALUE;
        float colorAlpha = colorFilterAlpha / MAX_SLIDER_VALUE;
        float grainAlpha = this.grainAlpha / MAX_SLIDER_VALUE;

        List<ColorMatrix> changeMatrixList = new ArrayList<>();

        if (filterIndex != null) {
            // A LUT filter produces a new bitmap, which becomes the drawing source and is recycled
            // at the end.
            if (filterIndex >= 0 && FilterHelper.gudakOverlayFilterObjects[filterIndex].getLutImageResId() != null) {
                lastBt = FilterHelper.applyLutFilter(getContext(), scaledDownBitmap,
                        FilterHelper.gudakOverlayFilterObjects[filterIndex].getLutImageResId(), alpha);
            }

            // The filter's own matrix is scaled by alpha before it joins the other matrices.
            if (filterIndex >= 0 && FilterHelper.gudakOverlayFilterObjects[filterIndex].getColorMatrix() != null) {
                changeMatrixList.add(ColorMatrixHelper
                        .applyAlpha(FilterHelper.gudakOverlayFilterObjects[filterIndex].getColorMatrix(), alpha));
            }
        }


        // The levels matrix from shadows and highlights is added on every render. Contrast,
        // brightness and saturation are added only when their Adjustment reports needToApply.
        float shadows = Adjustment.Shadows.getValue();
        float highlights = Adjustment.Highlights.getValue();
        ColorMatrix levelsMatrix = ColorMatrixHelper.getLevelAdjustmentMatrix(shadows, highlights);
        changeMatrixList.add(levelsMatrix);

        if (Adjustment.Contrast.needToApply()) {
            float contrast = Adjustment.Contrast.getValue();
            ColorMatrix contrastMatrix = ColorMatrixHelper.getContrastAdjustMatrix(contrast);
            changeMatrixList.add(contrastMatrix);
        }

        if (Adjustment.Brightness.needToApply()) {
            float brightness = Adjustment.Brightness.getValue();
            ColorMatrix brightnessMatrix = ColorMatrixHelper.getAdjustBrightnessMatrix(brightness);
            changeMatrixList.add(brightnessMatrix);
        }

        if (Adjustment.Saturation.needToApply()) {
            float saturation = Adjustment.Saturation.getValue();
            ColorMatrix saturationMatrix = ColorMatrixHelper.getAdjustSaturationMatrix(saturation);
            changeMatrixList.add(saturationMatrix);
        }

        String filterCategory = "";
        if (filterIndex >= 0) {
            filterCategory = FilterHelper.gudakOverlayFilterObjects[Math.max(filterIndex, 0)].getCategory();
        }

        // Without a positive 3D power the matrices are combined with postConcat in list order
        // (filter, levels, contrast, brightness, saturation) and drawn in a single pass through a
        // Paint color filter. Otherwise FilterHelper draws the 3D effect using the same matrix
        // list.
        if (effect3dPower == null || effect3dPower <= 0 || filterCategory == "BW") {
            ColorMatrix result = new ColorMatrix();

            for (ColorMatrix matrix : changeMatrixList) {
                result.postConcat(matrix);
            }

            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(result);
            Paint p = new Paint();
            p.setColorFilter(colorMatrixColorFilter);
            canvas.drawBitmap(lastBt, 0, 0, p);
        } else {
            FilterHelper.createChromaticAberrationWithColorMatrix(getContext(), lastBt, canvas, effect3dPower, changeMatrixList);
        }


        // Grain is drawn over the colored image using its own rotation and alpha.
        if (grainIndex != null) {
            if (grainIndex >= 0) {
                FilterHelper.applyGrainToCanvas(canvas, grainIndex, grainAlpha, this.getContext(), grainRotation);
            }
        }

        if (Adjustment.Noise.needToApply()) {
            Log.i("Adjustment", "Grain " + Adjustment.Noise.getValue());
            FilterHelper.applyNoiseToCanvas(canvas, Adjustment.Noise.getValue(), this.getContext());
        }

        if (Adjustment.Vignette.needToApply()) {
            Log.i("Adjustment", "Vignette " + Adjustment.Vignette.getValue());
            FilterHelper.applyVignetteToCanvas(canvas, Adjustment.Vignette.getValue(), this.getContext());
        }

        // The overlay texture is drawn after grain, noise and vignette, so it sits above them.
        if (filterIndex != null) {
            if (filterIndex >= 0) {
                FilterHelper.applyFilterToCanvas(canvas, filterIndex, alpha, this.getContext(), filterRotation);
            }
        }

        if (colorFilterIndex != null) {
            if (colorFilterIndex >= 0) {
                FilterHelper.applyColorFilterToCanvas(canvas, colorFilterIndex, colorAlpha, this.getContext());
            }
        }

        // Only indices above 0 draw a stamp. The size multiplier comes from adjustDateScaleValue,
        // e.g. a dateScale of 50 gives 1.0.
        if (dateStampIndex != null) {
            if (dateStampIndex > 0) {
                float mult = adjustDateScaleValue();
                FilterHelper.addDateStamp(this.getContext(), canvas, canvas.getWidth(), canvas.getHeight(), dateStampIndex, dateRotation, mult, dateStampFormat, dateStampLeadingZeros, dateStampCustomDate);
            }
        }

        // Frees the LUT output; the source bitmap is kept for the next render.
        if (lastBt != null) {
            if (lastBt != scaledDownBitmap)
                lastBt.recycle();
        }

        image.setImageBitmap(canvasBitmap); // update image view
    }

    /**
     * Handles tab ids and bottom-bar buttons. Tab handlers call prepareTabs first to hide every
     * panel, then show their own. The slider buttons commit or revert the value of the current
     * tab.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Redraws without changing any field.
            case R.id.bottom:
            case R.id.side:
                processShowedImage();
                break;

            case R.id.cancel_alpha:
                cancelAlpha();
                break;


            // Commits the slider to the current tab's field and returns to that tab's list. It
            // does not redraw, because releasing the thumb already did.
            case R.id.done:

                updateAlpha();
                mSlider.setProgress(MIDDLE_PROGRESS);
                updateListVisibility();

                mSliderLayout.setVisibility(View.GONE);
                mTabs.setVisibility(View.VISIBLE);
                mSave.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.VISIBLE);
                mLogo.setVisibility(View.VISIBLE);
                mSliderText.setVisibility(View.GONE);
                break;

            case R.id.cancel:
                // Routes through the activity's back handling, for which this fragment registers
                // itself in onStart.
                activity.onBackPressed();

                break;
            case R.id.filters:

                prepareTabs();
                mRandom.setVisibility(View.VISIBLE);
                mFilters.setVisibility(View.VISIBLE);


                break;
            case R.id.grain:
                prepareTabs();
                mGrain.setVisibility(View.VISIBLE);

                break;
            case R.id.color_filters:
                prepareTabs();
                mColorFilters.setVisibility(View.VISIBLE);

                break;
            case R.id.random:

                Random r = new Random();
                // Picks an index from 1 to length-1, so array index 0 is never chosen. For
                // example, with 10 filters, nextInt(9)+1 gives 1..9. The adapter position is one
                // higher.
                int index = r.nextInt(FilterHelper.gudakOverlayFilterObjects.length - 1) + 1;
                filterIndex = index;

                processShowedImage();
                filterAdapter.setSelected(filterIndex + 1);

                break;
            case R.id.rotate:

                // Rotates the texture of the current tab by 90 degrees, wrapping 270 to 0: tab 1
                // turns the overlay filter and tab 5 the grain.
                if (mTabs.getSelectionIndex() == 1) {
                    filterRotation = (filterRotation + 90) % 360;
                }

                if (mTabs.getSelectionIndex() == 5) {
                    grainRotation = (grainRotation + 90) % 360;
                }
                processShowedImage();

                break;
            case R.id.reset_default:
                resetDefaultSliderValue();
                break;
            // Both change-layout buttons close the layout and restore the date stamp panel and the
            // bars. Cancel also redraws, while done leaves the image as drawn.
            case R.id.cancel_change:

                mChangeLayout.setVisibility(View.INVISIBLE);
                mDateStampLayout.setVisibility(View.VISIBLE);
                mTabs.setVisibility(View.VISIBLE);

                mSave.setVisibility(View.VISIBLE);
                mSettings.setVisibility(View.GONE);
                mCancel.setVisibility(View.VISIBLE);
                processShowedImage();
                break;
            case R.id.done_change:
                mChangeLayout.setVisibility(View.INVISIBLE);
                mTabs.setVisibility(View.VISIBLE);
                mDateStampLayout.setVisibility(View.VISIBLE);
                mSettings.setVisibility(View.GONE);

                mSave.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.VISIBLE);
                break;
            // The 3D tab shows the slider but keeps the tabs, save and cancel visible, and hides
            // the Done and cancel-slider buttons. Each thumb release therefore applies directly to
            // effect3dPower.
            case R.id.effecr_3d:
                prepareTabs();
                initSliderValues(false);
                mSlider.setProgress(effect3dPower);
                prepareSlider();
                mTabs.setVisibility(View.VISIBLE);

                mainView.findViewById(R.id.cancel_alpha).setVisibility(View.GONE);
                mainView.findViewById(R.id.done).setVisibility(View.GONE);
                mSliderText.setVisibility(View.GONE);
                mSave.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.VISIBLE);
                break;
            // Shows the stamp panel and resets the slider range to 0..100 for its scale control.
            case R.id.date_stamp:

                prepareTabs();
                mDateStampLayout.setVisibility(View.VISIBLE);
                initSliderValues(false);
                break;
            case R.id.crop:
                crop();
                break;
            case R.id.adjust :
                prepareTabs();
                mAdjust.setVisibility(View.VISIBLE);
                break;
            case R.id.save:
                // Builds a separate PictureSettings from the current one for the background save
                // to crop from. The render and the file writes then run in ProcessAndSave.
                cropSettings = (pictureSettings == null) ? null : new PictureSettings(pictureSettings);

                // crop bitmap based on settings

                ProcessAndSave task = new ProcessAndSave();
                task.execute();
                break;
        }
    }

    /**
     * Restores the current tab's default and redraws: 100 for the filter, 50 for the color filter,
     * date scale and grain, and the Adjustment's own initial value on tab 6. The per-index maps
     * also receive the default, so reselecting the item keeps it.
     */
    private void resetDefaultSliderValue() {
        switch (mTabs.getSelectionIndex()) {
            case 1:
                filterAlpha = 100;
                mSlider.setProgress(filterAlpha);

                filterAlphaMap.put(filterIndex, filterAlpha);
                mRandom.setVisibility(View.VISIBLE);

                break;
            case 2:
                colorFilterAlpha = 50;
                mSlider.setProgress(colorFilterAlpha);
                break;
            case 3:
                dateScale = 50f;
                mSlider.setProgress(dateScale);
                break;
            case 5:
                grainAlpha = 50;
                mSlider.setProgress(grainAlpha);
                grainAlphaMap.put(grainIndex, grainAlpha);
                break;
            case 6:
                currentAdjusted.initialize();
                mSlider.setProgress(currentAdjusted.getSliderValue());
                break;
        }

        processShowedImage();

    }

    /**
     * Hides every tab panel, the slider and its title so a tab handler can show only its own
     * panel; the logo is shown.
     */
    private void prepareTabs() {
        mRandom.setVisibility(View.GONE);
        mLogo.setVisibility(View.VISIBLE);
        mDateStampLayout.setVisibility(View.INVISIBLE);
        mFilters.setVisibility(View.INVISIBLE);
        mColorFilters.setVisibility(View.INVISIBLE);
        mSliderLayout.setVisibility(View.INVISIBLE);
        mGrain.setVisibility(View.INVISIBLE);
        mSliderText.setVisibility(View.INVISIBLE);
        mAdjust.setVisibility(View.INVISIBLE);
    }

    /**
     * Remembers the tab and opens the crop screen with a temp output path next to the final file,
     * e.g. /x/a.jpg becomes /x/a_temp.jpg. When this view is rebuilt, setup loads from that temp
     * file.
     */
    private void crop() {
        tabSelected = mTabs.getSelectionIndex();
        tempUrl = getPictureFinalUrl().replace(".jpg", "_temp.jpg");

        showFragment(PreparePictureFragment.getInstance(getPictureUrl(), tempUrl, getPictureThumbnailUrl(),
                getPictureId(), getCreationDate(), getOriginalCreationDate()),
                true);
    }

    /**
     * Puts back the value saved by prepareSlider and pushes it through updateAlpha so the tab's
     * field reverts. It then redraws, leaves slider mode and restores the tab's own panel.
     */
    private void cancelAlpha() {
        mSlider.setProgress(oldSliderValue);
        updateAlpha();
        updateListVisibility();
        processShowedImage();
        mSliderLayout.setVisibility(View.GONE);

        switch (mTabs.getSelectionIndex()) {
            case 1:
                mRandom.setVisibility(View.VISIBLE);
                break;
            case 3:
                mDateStampLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                effect3dPower = 0;
                break;
        }

        mSave.setVisibility(View.VISIBLE);
        mSettings.setVisibility(View.GONE);
        mCancel.setVisibility(View.VISIBLE);
        mSliderText.setVisibility(View.GONE);

        mSettings.setVisibility(View.GONE);
        mTabs.setVisibility(View.VISIBLE);
        mLogo.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the list or panel that belongs to the current tab; tab 4 has none.
     */
    private void updateListVisibility() {

        switch (mTabs.getSelectionIndex()) {
            case 1:
                mFilters.setVisibility(View.VISIBLE);
                break;
            case 2:
                mColorFilters.setVisibility(View.VISIBLE);
                break;
            case 3:
                mDateStampLayout.setVisibility(View.VISIBLE);
                break;
            case 5:
                mGrain.setVisibility(View.VISIBLE);
                break;

            case 6:
                mAdjust.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Writes the slider value into the current tab's field. Tab 1 sets the filter alpha and
     * remembers it per filter, 2 the color filter alpha, 3 the date scale, 5 the grain alpha,
     * remembered per grain, and 6 the Adjustment being edited. Tab 4 is handled by the seek
     * listener.
     */
    private void updateAlpha() {
        switch (mTabs.getSelectionIndex()) {
            case 1:
                filterAlpha = mSlider.getProgress();

                filterAlphaMap.put(filterIndex, filterAlpha);
                mRandom.setVisibility(View.VISIBLE);
                break;
            case 2:
                colorFilterAlpha = mSlider.getProgress();
                break;
            case 3:
                dateScale = mSlider.getProgress();
                break;
            case 5:
                grainAlpha = mSlider.getProgress();
                grainAlphaMap.put(grainIndex, grainAlpha);
                break;
            case 6:
                currentAdjusted.setValue(mSlider.getProgress());
                break;
        }
    }

    /**
     * Runs on the ProcessAndSave background thread. It reloads the source, rotates it by
     * rotationDegrees, crops it with cropSettings, scales it to the device's size limit and
     * renders with processImage's steps before writing files. Toasts go through runOnUiThread, and
     * failures set saveFailed for onPostExecute.
     */
    private void processAndSaveImage() {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                    getCurrentPictureUrl());
            bitmap = FilterHelper.rotateBitmap(rotationDegrees, bitmap, false);
            bitmap = cropBitmap(bitmap, cropSettings);

            // Uses a maximum size of 4000 when FilterHelper reports enough memory for large
            // images, and 2000 otherwise.
            if (FilterHelper.deviceHaveMemoryForLargeImage()) {
                bitmap = FilterHelper.scaleImageWithMaxSize(bitmap, 4000);
                Log.i(TAG, "Full Scale 4000px");
            } else {
                bitmap = FilterHelper.scaleImageWithMaxSize(bitmap, 2000);
                Log.i(TAG, "Small Scale 2000px");
            }

            int height = bitmap.getHeight();
            int width = bitmap.getWidth();

            // This canvas is a local bitmap separate from the preview's canvasBitmap field.
            Bitmap canvasBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            Bitmap lastBt = bitmap;

            float alpha = filterAlpha / MAX_SLIDER_VALUE;
            float colorAlpha = colorFilterAlpha / MAX_SLIDER_VALUE;
            float grainAlpha = this.grainAlpha / MAX_SLIDER_VALUE;

            List<ColorMatrix> changeMatrixList = new ArrayList<>();

            // Unlike the preview, the LUT input is recycled at once, since only the LUT output is
            // drawn.
            if (filterIndex >= 0 && FilterHelper.gudakOverlayFilterObjects[filterIndex].getLutImageResId() != null) {
                lastBt = FilterHelper.applyLutFilter(getContext(), bitmap,
                        FilterHelper.gudakOverlayFilterObjects[filterIndex].getLutImageResId(), alpha);
                bitmap.recycle();
            }
            if (filterIndex >= 0 && FilterHelper.gudakOverlayFilterObjects[filterIndex].getColorMatrix() != null) {
                changeMatrixList.add(ColorMatrixHelper
                        .applyAlpha(FilterHelper.gudakOverlayFilterObjects[filterIndex].getColorMatrix(), alpha));
            }


            float shadows = Adjustment.Shadows.getValue();
            float highlights = Adjustment.Highlights.getValue();
            ColorMatrix levelsMatrix = ColorMatrixHelper.getLevelAdjustmentMatrix(shadows, highlights);
            changeMatrixList.add(levelsMatrix);

            if (Adjustment.Contrast.needToApply()) {
                float contrast = Adjustment.Contrast.getValue();
                ColorMatrix contrastMatrix = ColorMatrixHelper.getContrastAdjustMatrix(contrast);
                changeMatrixList.add(contrastMatrix);
            }

            if (Adjustment.Brightness.needToApply()) {
                float brightness = Adjustment.Brightness.getValue();
                ColorMatrix brightnessMatrix = ColorMatrixHelper.getAdjustBrightnessMatrix(brightness);
                changeMatrixList.add(brightnessMatrix);
            }

            if (Adjustment.Saturation.needToApply()) {
                float saturation = Adjustment.Saturation.getValue();
                ColorMatrix saturationMatrix = ColorMatrixHelper.getAdjustSaturationMatrix(saturation);
                changeMatrixList.add(saturationMatrix);
            }

            String filterCategory = "";
            if (filterIndex >= 0) {
                filterCategory = FilterHelper.gudakOverlayFilterObjects[Math.max(filterIndex, 0)].getCategory();
            }

            // In the plain path the source is recycled once it has been drawn onto the canvas.
            if (effect3dPower == null || effect3dPower <= 0 || filterCategory == "BW") {
                ColorMatrix result = new ColorMatrix();

                for (ColorMatrix matrix : changeMatrixList) {
                    result.postConcat(matrix);
                }

                ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(result);
                Paint p = new Paint();
                p.setColorFilter(colorMatrixColorFilter);
                canvas.drawBitmap(lastBt, 0, 0, p);
                if (canvasBitmap != lastBt)
                    lastBt.recycle();
            } else {
                FilterHelper.createChromaticAberrationWithColorMatrix(getContext(), lastBt, canvas, effect3dPower, changeMatrixList);
            }


            if (grainIndex != null) {
                if (grainIndex >= 0) {
                    FilterHelper.applyGrainToCanvas(canvas, grainIndex, grainAlpha, this.getContext(), grainRotation);
                }
            }

            if (Adjustment.Noise.needToApply()) {
                Log.i("Adjustment", "Grain " + Adjustment.Noise.getValue());
                FilterHelper.applyNoiseToCanvas(canvas, Adjustment.Noise.getValue(), this.getContext());
            }

            if (Adjustment.Vignette.needToApply()) {
                Log.i("Adjustment", "Vignette " + Adjustment.Vignette.getValue());
                FilterHelper.applyVignetteToCanvas(canvas, Adjustment.Vignette.getValue(), this.getContext());
            }

            if (filterIndex != null) {
                if (filterIndex >= 0) {
                    FilterHelper.applyFilterToCanvas(canvas, filterIndex, alpha, this.getContext(), filterRotation);
                }
            }

            if (colorFilterIndex != null) {
                if (colorFilterIndex >= 0) {
                    FilterHelper.applyColorFilterToCanvas(canvas, colorFilterIndex, colorAlpha, this.getContext());
                }
            }


            if (dateStampIndex != null) {
                if (dateStampIndex > 0) {
                    float mult = adjustDateScaleValue();
                    FilterHelper.addDateStamp(this.getContext(), canvas, canvas.getWidth(), canvas.getHeight(), dateStampIndex, dateRotation, mult, dateStampFormat, dateStampLeadingZeros, dateStampCustomDate);
                }
            }


            // Without storage permission nothing is written and the fragment stays open.
            if (!activity.checkPermission()) {
                saveFailed = true;
                activity.handlePermission();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.storage_permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {

                // Writes the rendered bitmap to the final path. When a thumbnail path is set, a
                // copy scaled to a maximum of 400 goes there.
                File fileWithFilter = Utils.saveFile(getPictureFinalUrl(), canvasBitmap);
                if (getPictureThumbnailUrl() != null && !getPictureThumbnailUrl().equals("")) {
                    Utils.saveFile(getPictureThumbnailUrl(), FilterHelper.scaleImageWithMaxSize(canvasBitmap, 400));
                }
                // Copies the source EXIF onto the saved file before adding extra metadata. An IO
                // error here is only logged, and the save still counts as done.
                if (exifInterface != null) {
                    try {
                        Utils.copyExif(exifInterface, fileWithFilter);
                        Utils.addMetadata(fileWithFilter, getContext(), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                // Updates the picture's modification date through its own RealmDB copy, which is
                // closed once the update returns.
                final RealmDB localRealm = activity.realm.copyInstance();
                localRealm.update(new OnBaseAction() {
                    @Override
                    public void onAction() {
                        Picture picture = localRealm.getPicture(getPictureId());
                        picture.setLastModifyDate(new Date());
                    }
                });
                localRealm.close();

                preBackPressedAction();
            }

            // The full-size canvas is freed on both the permission-failure path and the success
            // path.
            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                canvasBitmap.recycle();
            }

        } catch (IOException e) {
            // A read or write failure marks the save as failed and shows an error toast on the
            // main thread; no settings are stored.
            e.printStackTrace();
            saveFailed = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.picture_save_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns the bitmap cut to the crop rectangle and recycles the input when a new bitmap was
     * made. The input comes back unchanged when a temp crop file is in use, when the settings are
     * null or invalid, or when the rectangle overruns the bitmap, e.g. y 100 plus height 950
     * against a 1000 px tall bitmap.
     */
    private Bitmap cropBitmap(Bitmap bitmap, PictureSettings cropSettings) {
        Bitmap resultBt = bitmap;

        if (tempUrl == null) {
            if (cropSettings != null && cropSettings.isValidCroppingSetting()) {// we need to crop

                // to avoid IllegalArgumentException: y + height must be <= bitmap.height()
                if (cropSettings.getActualCropY() + cropSettings.getActualCropHeight() <= bitmap.getHeight() &&
                        cropSettings.getActualCropX() + cropSettings.getActualCropWidth() <= bitmap.getWidth()) {

                    // create cropped bitmap
                    resultBt = Bitmap.createBitmap(bitmap, cropSettings.getActualCropX(),
                            cropSettings.getActualCropY(), cropSettings.getActualCropWidth(),
                            cropSettings.getActualCropHeight());

                    // createBitmap can return its input when the rectangle covers the whole
                    // bitmap, so the input is recycled only when a different bitmap came back.
                    if (bitmap != resultBt && resultBt != null) {
                        bitmap.recycle();
                    } else {
                        resultBt = bitmap;
                    }

                } else {

                    new Exception(
                            "y + height [" +
                                    cropSettings.getActualCropY() + "+" + cropSettings.getActualCropHeight() +
                                    "] must be <= bitmap.height() [" + bitmap.getHeight() +
                                    "]" +
                                    "x + width [" +
                                    cropSettings.getActualCropX() + "+" + cropSettings.getActualCropWidth() +
                                    "] must be <= bitmap.width() [" + bitmap.getWidth() +
                                    "]"
                    );
                }
            }
        }

        return resultBt;
    }

    /**
     * Renders and saves off the main thread; once saved, it stores settings and leaves the screen
     * on the main thread.
     */
    private class ProcessAndSave extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.processing));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Requests a collection before the full-size bitmaps are allocated.
            System.gc();
            processAndSaveImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgress();

            // A failed save stores nothing and keeps the screen and the temp crop for another try.
            if (saveFailed) {
                saveFailed = false;
                return;
            }

            // A first save creates the record with every current field. Later saves write the
            // fields inside activity.realm.update.
            if (pictureSettings == null) {
                // create
                pictureSettings = new PictureSettings();
                pictureSettings.setId(getPictureId());
                storePictureSettings();
                activity.realm.createPictureSettings(pictureSettings);
            } else {
                // update

                activity.realm.update(new OnBaseAction() {
                    @Override
                    public void onAction() {
                        storePictureSettings();
                    }
                });
            }

            // Marks the exit as confirmed so isActive recycles instead of asking. The temp crop
            // file is removed, since its pixels now live in the final file.
            confirmedBackPress = true;
            if (tempUrl != null) {
                new File(tempUrl).delete();
            }
            // If the fragment is paused, leaving waits until onResume.
            if(activeFragmentState) {
                activity.onBackPressed();
            } else {
                goBackAfterResume = true;
            }
        }
    }

    /**
     * Builds the fragment for a content URI with only the URI and the rotation set.
     * getCurrentPictureUrl falls back to getPictureURI when no file path is present.
     */
    public static Fragment getInstance(Uri photo, Integer rotationDegrees) {
        ProcessPictureFragment fragment = new ProcessPictureFragment();

        Bundle args = new Bundle();

        args.putParcelable("KEY_PICTURE_URI", photo);
        args.putInt(KEY_ROTATION_DEGREE, rotationDegrees);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null without arguments, and 0 when the key is absent.
     */
    public Integer getRotationDegree() {
        return getArguments() != null ? getArguments().getInt(KEY_ROTATION_DEGREE) : null;
    }

    private Uri getCurrentPictureUrl() {
        return getPictureUrl() != null ? Uri.parse("file://" + (tempUrl != null ? tempUrl : getPictureUrl())) : getPictureURI();
    }

    /**
     * Maps dateScale 0..100 linearly onto 0.5..1.5: 0 gives 0.5, 50 gives 1.0 and 100 gives 1.5.
     */
    private float adjustDateScaleValue() {
        float min_scale = 0.5f;
        float max_scale = 1.5f;
        return (dateScale / MAX_SLIDER_VALUE) * (max_scale - min_scale) + min_scale;
    }


    /**
     * Stores filter and grain by id rather than index, with an empty string for none, which
     * readPictureSetting maps back. The color filter is stored by index. Adjustment values are
     * saved as their integer slider values.
     */
    private void storePictureSettings() {
        if (filterIndex < 0) {
            pictureSettings.setFilterId("");
        } else {
            String filterId = FilterHelper.gudakOverlayFilterObjects[filterIndex].getId();
            pictureSettings.setFilterId(filterId);
        }
        pictureSettings.setFilterAlpha(filterAlpha);
        pictureSettings.setColorFilterIndex(colorFilterIndex);
        pictureSettings.setColorFilterAlpha(colorFilterAlpha);

        if (grainIndex < 0) {
            pictureSettings.setGrainId("");
        } else {
            pictureSettings.setGrainId(FilterHelper.grainFilters[grainIndex].getId());
        }
        pictureSettings.setGrainAlpha(grainAlpha);
        pictureSettings.setEffect3d(effect3dPower);
        pictureSettings.setDateStampScale(dateScale);
        pictureSettings.setDateStampRotation(dateRotation);
        pictureSettings.setDateStampIndex(dateStampIndex);
        pictureSettings.setCustomDateStamp(dateStampCustomDate);
        pictureSettings.setBrightnessValue((int)Adjustment.Brightness.getSliderValue());
        pictureSettings.setContrastValue((int)Adjustment.Contrast.getSliderValue());
        pictureSettings.setSaturationValue((int)Adjustment.Saturation.getSliderValue());
        pictureSettings.setShadowsValue((int)Adjustment.Shadows.getSliderValue());
        pictureSettings.setHighlightsValues((int)Adjustment.Highlights.getSliderValue());
        pictureSettings.setNoiseValues((int)Adjustment.Noise.getSliderValue());
        pictureSettings.setVignetteValues((int)Adjustment.Vignette.getSliderValue());
    }

    /**
     * Each redraw marks the edit as changed, which isActive uses to decide whether to ask before
     * leaving.
     */
    private void processShowedImage() {
        didMakeChanges = true;
        processImage(filterIndex, colorFilterIndex, dateStampIndex);
    }


    /**
     * Negative mode gives a -100..100 range with a centered thumb style; otherwise the range is
     * 0..100.
     */
    private void initSliderValues(Boolean showNegativeValues) {
        if (showNegativeValues) {
            mSlider.setMin(-100);
            mSlider.setMax(MAX_SLIDER_VALUE);
        } else {
            mSlider.setMin(0);
            mSlider.setMax(MAX_SLIDER_VALUE);
        }
        mSlider.setMiddleType(showNegativeValues);
    }

    /**
     * Frees the preview bitmaps of both lists, the scaled preview source and the rendered canvas.
     * Only isActive calls it, after an exit has been confirmed.
     */
    private void recycling() {
        // recycle used bitmaps
        for (PreviewFilter bitmap_item : filterPreviewList) {
            if (bitmap_item.getBitmap() != null) {
                bitmap_item.getBitmap().recycle();
            }
        }
        for (PreviewFilter bitmap_item : grainList) {
            if (bitmap_item.getBitmap() != null) {
                bitmap_item.getBitmap().recycle();
            }
        }
        scaledDownBitmap.recycle();

        if (canvasBitmap != null) {
            canvasBitmap.recycle();
        }

    }

    @Override
    public boolean isActive() {

        // With the slider open outside the 3D tab, the back press cancels the slider and returns
        // true.
        if ((mSliderLayout.getVisibility() == View.VISIBLE)
                && mTabs.getSelectionIndex() != 4) {

            cancelAlpha();
            return true;
        } else {
            // A confirmed exit recycles bitmaps and returns false. Unsaved changes show a discard
            // dialog, whose confirm sets confirmedBackPress and presses back again. With no
            // changes it returns false at once.
            if (confirmedBackPress) {
                recycling();
            } else if (didMakeChanges) {
                Dialogs.showConfirmDialog(getContext(), new OnBaseAction() {

                    @Override
                    public void onAction() {
                        confirmedBackPress = true;
                        activity.onBackPressed();
                    }
                }, null, R.string.discard,
                        R.string.cancel_message, R.string.discard);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the portrait lock while paused and marks the fragment inactive, so a save that
        // finishes meanwhile defers leaving.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        activeFragmentState = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locks the screen to portrait while editing. A save that finished while paused leaves 100
        // ms after resuming.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activeFragmentState = true;
        if(goBackAfterResume) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            }, 100);
        }
    }

    @Override
    public void onStart() {
        // Registers as the back-press listener before the base onStart runs.
        activity.setOnBackPressedListener(this);
        super.onStart();
    }

    /**
     * Builds grain previews from the given bitmap and creates the adapter in the background. The
     * adapter is attached, and the restored grain marked, on the main thread.
     */
    private class PrepareGrainAdapter extends AsyncTask<Bitmap, Void, ProcessedPictureAdapter> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.processing));
        }

        @Override
        protected ProcessedPictureAdapter doInBackground(Bitmap... bitmaps) {
            grainList = FilterHelper.getProcessedPictureList(getContext(), bitmaps[0], rotationDegrees, FilterHelper.grainFilters);

            // The input bitmap is recycled unless the first preview entry holds that same bitmap
            // object.
            if (grainList == null || grainList.get(0).getBitmap() == null || grainList.get(0).getBitmap() != bitmaps[0]) {
                bitmaps[0].recycle();
            }

            grainAdapter = new ProcessedPictureAdapter(getContext(), grainList, new OnSelectAction<String>() {
                @Override
                public void onSelect(String index) {
                    initSliderValues(false);
                    // Position 0 is "none" and maps to grainIndex -1; position n maps to
                    // grainFilters[n-1], e.g. position 3 selects index 2. Paid items without a pro
                    // licence open the purchase dialog instead.
                    if (!index.equals("0") && FilterHelper.grainFilters[Integer.valueOf(index) - 1].isPaid() && !
                            Settings.hasUserProLicence()) {
                        Dialogs.showPurchaseDialog(activity);
                    } else {
                        // Tapping the current grain opens its strength slider with the rotate
                        // button shown. Tapping "none" again only hides a slider that is open.
                        if (grainIndex == Integer.valueOf(index) - 1) {
                            if (grainIndex != -1) {
                                mSlider.setProgress(grainAlpha);
                                prepareSlider();
                                mGrain.setVisibility(View.INVISIBLE);

                                mRotateFilter.setVisibility(View.VISIBLE);
                                mSliderText.setText(R.string.filter_dust);
                            } else if (mSlider.getVisibility() == View.VISIBLE) {
                                mSlider.setVisibility(View.GONE);
                                mTabs.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A new grain starts unrotated and takes its remembered strength, or
                            // 50.
                            grainIndex = Integer.valueOf(index) - 1;
                            grainRotation = 0;
                            if (grainAlphaMap.get(grainIndex) != null) {
                                grainAlpha = grainAlphaMap.get(grainIndex);
                            } else {
                                grainAlpha = 50;
                            }
                            mSlider.setProgress(grainAlpha);
                            processShowedImage();
                        }
                    }
                }
            }, new IFilterPreview() {
                @Override
                public Bitmap getFilterPreview(Context context, PreviewFilter previewFilter, Integer rotationDegrees, Bitmap bitmap) {
                    return FilterHelper.getGrainPreview(context, previewFilter, rotationDegrees, bitmap);
                }
            });

            return grainAdapter;
        }

        @Override
        protected void onPostExecute(ProcessedPictureAdapter adapter) {
            mGrain.setAdapter(adapter);
            if (grainIndex != -1)
                adapter.setSelected(grainIndex + 1);

            hideProgress();
        }
    }

    /**
     * Builds filter previews and groups the filters into expandable categories in the background,
     * then attaches the adapter on the main thread.
     */
    private class PrepareFilterAdapter extends AsyncTask<Bitmap, Void, ExpandableFilterAdapter> {

        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.processing));
        }

        @Override
        protected ExpandableFilterAdapter doInBackground(Bitmap... bitmaps) {
            filterPreviewList = FilterHelper.getProcessedPictureList(getContext(), bitmaps[0],
                    rotationDegrees,
                    FilterHelper.gudakOverlayFilterObjects);

            categories = new ArrayList<>();
            categoryMap = new HashMap<>();

            // A "Normal" category showing the unfiltered preview comes first. Other categories
            // follow in the order their first filter appears in the array, each using that
            // filter's background color.
            FilterCategory emptyCategory = new FilterCategory("Normal", scaledDownBitmap);
            categories.add(emptyCategory);
            categoryMap.put("Normal", emptyCategory);

            for (Filter filter : FilterHelper.gudakOverlayFilterObjects) {
                if (categoryMap.containsKey(filter.getCategory())) {
                    // Filters are added with a null bitmap; the preview callback below draws them
                    // from scaledDownBitmap.
                    categoryMap.get(filter.getCategory()).addFilter(new PreviewFilter(null, filter));
                } else {

                    FilterCategory category = new FilterCategory(filter.getCategory(), filter.getBackgroundColor());
                    category.addFilter(new PreviewFilter(null, filter));
                    categories.add(category);
                    categoryMap.put(category.getName(), category);
                }
            }

            filterAdapter = new ExpandableFilterAdapter(getContext(), categories, new OnSelectAction<String>() {

                @Override
                public void onSelect(String index) {
                    initSliderValues(false);

                    // Position 0 is "none" and maps to filterIndex -1; position n maps to index
                    // n-1. Paid filters without a pro licence open the purchase dialog.
                    if (!index.equals("0") && FilterHelper.gudakOverlayFilterObjects[Integer.valueOf(index) - 1].isPaid()
                            && !Settings.hasUserProLicence()) {
                        Dialogs.showPurchaseDialog(activity);
                    } else {
                        // Tapping the current filter opens its strength slider, titled with the
                        // filter id, and shows the rotate button.
                        if (filterIndex == Integer.valueOf(index) - 1) {
                            if (filterIndex != -1) {
                                mRandom.setVisibility(View.GONE);
                                mFilters.setVisibility(View.INVISIBLE);

                                mSlider.setProgress(filterAlpha);
                                prepareSlider();
                                mRotateFilter.setVisibility(View.VISIBLE);
                                mSliderText.setText(FilterHelper.gudakOverlayFilterObjects[filterIndex].getId());
                            } else if (mSlider.getVisibility() == View.VISIBLE) {
                                mSlider.setVisibility(View.GONE);
                                mTabs.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A new filter starts unrotated and uses its remembered strength, or
                            // 100.
                            filterIndex = Integer.valueOf(index) - 1;
                            filterRotation = 0;
                            if (filterAlphaMap.get(filterIndex) != null) {
                                filterAlpha = filterAlphaMap.get(filterIndex);
                            } else {
                                filterAlpha = 100;
                            }
                            mSlider.setProgress(filterAlpha);
                            processShowedImage();
                        }
                    }

                }
            }, new IFilterPreview() {
                @Override
                public Bitmap getFilterPreview(Context context, PreviewFilter previewFilter, Integer rotationDegrees, Bitmap bitmap) {
                    // Ignores the bitmap argument and draws from scaledDownBitmap.
                    return FilterHelper.getFilterPreview(context, previewFilter, rotationDegrees, scaledDownBitmap);
                }
            });

            return filterAdapter;
        }

        @Override
        protected void onPostExecute(ExpandableFilterAdapter adapter) {
            mFilters.setAdapter(adapter);

            // The position is index + 1 because position 0 is "none".
            if (filterIndex != -1) {
                adapter.setSelected(filterIndex + 1);
            }
            hideProgress();
        }
    }


}
