/*
 * Lets the user crop and rotate a picture before it is saved. setup() decodes the bitmap from a
 * file path or a content URI and reads its EXIF data. It stores the image's own aspect ratio in
 * slot 0 of FilterHelper.aspect_ratios and restores any crop saved earlier for the same picture
 * id. On next, the crop is written to the picture's settings record and the cropped bitmap is
 * saved to the final path with the source EXIF copied. Both bitmaps are recycled before going
 * back.
 */
package com.quaratia.film.fuji.camera.main.fragments.manual;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.Dialogs;
import com.quaratia.film.fuji.camera.main.FilterHelper;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;
import com.quaratia.film.fuji.camera.main.views.manual.CropImageView;
import com.quaratia.film.fuji.camera.models.manual.AspectRatio;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.OnReturnAction;
import com.quaratia.film.fuji.camera.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class PreparePictureFragment extends absPictureFragment implements View.OnClickListener {

    private PictureSettings pictureSettings;
    private Rect originalRect;
    private View mReset;
    private ImageView mAspectRatio;
    private CropImageView mImage;
    private View mainView;
    /**
     * Index into FilterHelper.aspect_ratios last chosen in the ratio dialog, used to preselect
     * that entry next time.
     */
    private int aspectRatioIndex = 0;
    private Bitmap bitmap;
    private ExifInterface exifInterface;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_prepare,container,false);
        setup();
        return mainView;
    }

    private void setup() {
        mImage = (CropImageView) mainView.findViewById(R.id.cropImageView);

        mAspectRatio = (ImageView) mainView.findViewById(R.id.ratio);
        mAspectRatio.setOnClickListener(this);

        mainView.findViewById(R.id.next).setOnClickListener(this);
        mainView.findViewById(R.id.rotate_left).setOnClickListener(this);
        mReset = mainView.findViewById(R.id.reset);
        mReset.setOnClickListener(this);
        mainView.findViewById(R.id.cancel).setOnClickListener(this);


        try {

            // A file path in the arguments takes precedence. The URI is used only when no path was
            // given, as with the Uri-only factory.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                    getPictureUrl() != null ? Uri.parse("file://" + getPictureUrl()) : getPictureURI());

            if (getPictureUrl() != null) {
                exifInterface = new ExifInterface(getPictureUrl());
            }else{
                InputStream stream = getContext().getContentResolver().openInputStream(getPictureURI());
                exifInterface = new ExifInterface(stream);
                stream.close();
            }

            mImage.setImageBitmap(bitmap, exifInterface);

            AspectRatio aspectRatio = mImage.getAspectRatio();
            // Overwrites shared slot 0, so the first ratio entry and the reset button refer to
            // this image's own proportions.
            FilterHelper.aspect_ratios[0] = aspectRatio;
        } catch (Exception e) {
            e.printStackTrace();
            // Without its image, cancel and next can only go back.
            hideProgress();
            Toast.makeText(getContext(), R.string.picture_load_error, Toast.LENGTH_SHORT).show();
            return;
        }


        mImage.setAspectRatio(FilterHelper.aspect_ratios[0].getX(), FilterHelper.aspect_ratios[0].getY());
        initSelection();
        // A stored record means this picture was cropped before, so its borders replace the
        // initial selection.
        pictureSettings = activity.realm.getPictureSettings(getPictureId());
        if (pictureSettings!=null){
            mImage.setCroppingBorders(pictureSettings);
            mImage.setActiveInitialSelection(false);
        }
    }

    private void initSelection() {
        mImage.setFixedAspectRatio(true);
        setAspectRatio(FilterHelper.aspect_ratios[0]);
        mImage.setActiveInitialSelection(true);
        // The rect arrives later through this callback. setAspectRatio above has just shown reset
        // and tinted the icon. The callback reverts both, unfixes the ratio and selects the
        // returned rect.
        mImage.requestInitialRect(new OnReturnAction<Rect>() {
            @Override
            public void onAction(Rect value) {
                originalRect = value;
                mReset.setVisibility(View.GONE);
                mAspectRatio.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
                mImage.setFixedAspectRatio(false);
                restoreFullImageSelection();
            }
        });
    }

    private void restoreFullImageSelection() {
        mImage.initCroppingSelection(originalRect);
    }


    /**
     * Factory for a stored picture. It carries the source path, the path the cropped result is
     * written to, the thumbnail, the id and both dates.
     */
    public static absBaseManagingFragment getInstance(String photoPath, String finalPhotoPath, String thumbnailUrl, Long pictureId, Date creationDate,Date originalCreationDate) {
        PreparePictureFragment preparePictureFragment = new PreparePictureFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PICTURE_URL, photoPath);
        bundle.putString(KEY_PICTURE_FINAL_URL, finalPhotoPath);
        bundle.putString(KEY_PICTURE_THUMBNAIL_URL, thumbnailUrl);
        bundle.putLong(KEY_PICTURE_ID, pictureId);
        bundle.putSerializable(KEY_PICTURE_DATE, creationDate);
        bundle.putSerializable(KEY_ORIGINAL_CREATION_DATE, originalCreationDate);
        preparePictureFragment.setArguments(bundle);
        return preparePictureFragment;
    }


    /**
     * Factory for a picture given only by URI. No id or final path is stored, so getPictureId()
     * returns Bundle.getLong's default of 0 and getPictureFinalUrl() returns null.
     */
    public static Fragment getInstance(Uri photo) {
        PreparePictureFragment preparePictureFragment = new PreparePictureFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PICTURE_URI, photo);
        preparePictureFragment.setArguments(bundle);
        return preparePictureFragment;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                doBack();
                break;
            case R.id.next:
                // bitmap is null when decoding failed in setup, so there is nothing to crop.
                if (bitmap == null) {
                    doBack();
                    break;
                }
                final Rect rect = mImage.getCroppedRect();
                final Bitmap finalBitmap = mImage.getCroppedImage();
                final int[] actualCropping = mImage.getActualCropRect();
                // A new record is filled and created on first save. An existing record is changed
                // only inside the activity.realm.update callback.
                if (pictureSettings==null) {
                    pictureSettings = new PictureSettings();
                    pictureSettings.setId(getPictureId());
                    setPictureSettings(rect, actualCropping);
                    activity.realm.createPictureSettings(pictureSettings);
                } else {
                    activity.realm.update(new OnBaseAction() {
                        @Override
                        public void onAction() {
                            setPictureSettings(rect, actualCropping);
                        }
                    });
                }

                // The file is written to the final path from the arguments. An IOException while
                // copying EXIF is ignored, so navigation still happens.
                File file = Utils.saveFile(getPictureFinalUrl(), finalBitmap);
                try {
                    Utils.copyExif(exifInterface, file);
                } catch (IOException e) {}
                // The cropped copy is not needed after saving, and doBack then recycles the source
                // bitmap.
                finalBitmap.recycle();
                doBack();
                break;
            case R.id.rotate_left:
                initSelection();
                // Java's % keeps the dividend's sign, so the value cycles 0, -90, -180, -270 and
                // back to 0. For example, -270 - 90 = -360, which becomes 0.
                rotationDegrees-=90;
                rotationDegrees%=360;
                mImage.rotateImage(90);
                break;
            case R.id.reset:
                // Returns to the free, unfixed selection state that initSelection's callback
                // leaves, without requesting a new rect.
                mImage.setActiveInitialSelection(true);
                setAspectRatio(FilterHelper.aspect_ratios[0]);
                mImage.setFixedAspectRatio(false);
                mReset.setVisibility(View.GONE);
                mAspectRatio.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
                break;
            case R.id.ratio:
                Dialogs.showAspectRatioSelectionDialog(getContext(), aspectRatioIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes FilterHelper.aspect_ratios, whose slot 0 holds this
                        // image's ratio from setup.
                        setAspectRatio(FilterHelper.aspect_ratios[which]);
                        aspectRatioIndex = which;

                    }
                });
                break;
        }

    }

    /**
     * Stores the on-screen rect edges. The actual crop values are copied only when the view
     * supplied them, read as index 0 x, 1 y, 2 height and 3 width; otherwise values stored earlier
     * stay.
     */
    private void setPictureSettings(Rect rect, int[] actualCropping) {
        pictureSettings.setCropTop(rect.top);
        pictureSettings.setCropBottom(rect.bottom);
        pictureSettings.setCropRight(rect.right);
        pictureSettings.setCropLeft(rect.left);
        if (actualCropping != null) {
            pictureSettings.setActualCropX(actualCropping[0]);
            pictureSettings.setActualCropY(actualCropping[1]);
            pictureSettings.setActualCropHeight(actualCropping[2]);
            pictureSettings.setActualCropWidth(actualCropping[3]);
        }
    }

    @Override
    public void doBack() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        activity.onBackPressed();
    }

    /**
     * Fixes the crop to the given ratio and marks the changed state: reset becomes visible and the
     * ratio icon takes the accent color, while a gray tint marks the unfixed state.
     */
    private void setAspectRatio(AspectRatio aspectRatio) {
        mReset.setVisibility(View.VISIBLE);
        mImage.setFixedAspectRatio(true);
        mImage.setAspectRatio(aspectRatio.getX(), aspectRatio.getY());
        mAspectRatio.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
    }


    @Override
    public boolean isActive() {
        return false;
    }
}
