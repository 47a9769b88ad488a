/*
 * Lets a fragment pick an image from the gallery and hands the decoded bitmap with its EXIF data
 * to an IMultimediaPicker. getImageFromGallery stores the MIME type and asks for storage read
 * permission; when that is already granted, or the system is older than Android M, the pick intent
 * starts at once. Otherwise the system prompt answers through onRequestPermissionResult, which
 * opens the picker with the stored MIME type. The owning fragment must forward its permission and
 * activity results to onRequestPermissionResult and onActivityResult, or neither step completes.
 */
package com.quaratia.film.fuji.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;

import java.io.IOException;
import java.io.InputStream;

public class PicturesPicker {
  /**
   * STORAGE_REQUEST_CODE tags the permission request and RESULT_LOAD_FILE the pick intent; the
   * results are matched by these values.
   */
  public static final int STORAGE_REQUEST_CODE = 10003;
  protected static final int RESULT_LOAD_FILE = 10002;

  private final IMultimediaPicker picker;
  private final Context context;

  /**
   * Kept because the permission result carries no MIME type, so onRequestPermissionResult reopens
   * the picker with this one.
   */
  protected String selectionMime;
  private final absBaseManagingFragment fragment;

  public PicturesPicker(Context context, absBaseManagingFragment fragment, IMultimediaPicker picker) {
    this.context = context;
    this.fragment = fragment;
    this.picker = picker;
  }

  public void askForPermission(int requestCode, String permission, OnBaseAction onBaseAction) {
    // Before Android M permissions are granted at install, so the action runs straight away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int permissionCheck = ContextCompat.checkSelfPermission(context,
          permission);

      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(),
            permission)) {
          // Refused once before: the reason comes first, then the request again.
          Toast.makeText(context, R.string.storage_permission_confirmation, Toast.LENGTH_LONG).show();
          fragment.requestPermissions(
              new String[]{permission}, requestCode);
        } else {
          fragment.requestPermissions(
              new String[]{permission}, requestCode);
        }
      } else {
        onBaseAction.onAction();
      }
    } else {
      onBaseAction.onAction();
    }
  }

  public boolean onRequestPermissionResult(int requestCode, int[] grantResults) {
    boolean result = false;

    switch (requestCode) {
      case STORAGE_REQUEST_CODE:
        // A denial, or an empty result from an interrupted request, opens nothing.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          showSelectionWindow(selectionMime);
        }

        result = true;
        break;
    }

    // True only for STORAGE_REQUEST_CODE, whether or not the permission was granted.
    return result;
  }

  public void showSelectionWindow(String mime) {
    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    photoPickerIntent.setType(mime);
    // Started from the fragment, so the result reaches the fragment's onActivityResult with
    // RESULT_LOAD_FILE.
    fragment.startActivityForResult(photoPickerIntent, RESULT_LOAD_FILE);
  }

  public void setSelectionMime(String mime) {
    selectionMime = mime;
  }

  //region Image handle
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case RESULT_LOAD_FILE:
        // Only RESULT_OK with non-null data is handled; a cancelled pick does nothing.
        switch (resultCode) {
          case Activity.RESULT_OK:
            if (data != null) {
              final Uri imageUri = data.getData();
              try {
                // The URI is read twice, once decoded to a bitmap and once opened as a new stream
                // for ExifInterface.
                final Bitmap selectedImage = MediaStore.Images.Media.getBitmap(
                    fragment.getActivity().getContentResolver(), imageUri);
                InputStream stream = this.context.getContentResolver().openInputStream(imageUri);
                ExifInterface exif = new ExifInterface(stream);
                stream.close();
                this.picker.handleSelectedImage(selectedImage, exif);
              } catch (IOException e) {
                // On a read failure the picker callback is not called; the user sees a short toast
                // instead.
                e.printStackTrace();

                Toast.makeText(fragment.getContext(), R.string.failed_to_import_photo, Toast.LENGTH_SHORT).show();
              }
            }

            break;
        }
        break;
    }
  }

  protected void selectFile(final String mime) {
    setSelectionMime(mime);
    askForPermission(STORAGE_REQUEST_CODE,
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        new OnBaseAction() {
          @Override
          public void onAction() {
            setSelectionMime(mime);
            showSelectionWindow(mime);
          }
        });
  }

  public void getImageFromGallery() {
    selectFile("image/*");
  }


}
