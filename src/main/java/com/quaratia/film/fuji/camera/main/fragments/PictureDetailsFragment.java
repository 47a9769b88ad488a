/*
 * Shows one stored picture and offers actions on it: delete, share, save, go back, redevelop, open
 * manual processing and watch a reward ad. Everything the screen knows about the picture comes
 * from the arguments bundle that newInstance fills and the getters read. setup wires the buttons
 * and loads the displayed file into a zoomable view, and it must run in onCreateView before
 * onPause and onResume touch the buttons. Redevelopment runs on the activity's background handler:
 * it filters the unfiltered file again, overwrites the filtered file and the thumbnail, and
 * updates the picture's modify date in the database. Afterwards it posts a toast and an image
 * reload back to the UI thread.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.Dialogs;
import com.quaratia.film.fuji.camera.main.FilterHelper;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;
import com.quaratia.film.fuji.camera.main.fragments.manual.ProcessPictureFragment;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.models.manual.Adjustment;
import com.quaratia.film.fuji.camera.scaleView.ImageSource;
import com.quaratia.film.fuji.camera.scaleView.SubsamplingScaleImageView;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.RealmDB;
import com.quaratia.film.fuji.camera.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PictureDetailsFragment extends absBaseManagingFragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read by the getters below.
     */
    private static final String KEY_PICTURE_ID = "KEY_PICTURE_ID";
    private static final String KEY_PICTURE_URL = "KEY_PICTURE_URL";
    private static final String KEY_PICTURE_URL_WITH_FILTER = "KEY_PICTURE_URL_WITH_FILTER";
    private static final String KEY_PICTURE_URL_NO_FILTER = "KEY_PICTURE_URL_NO_FILTER";
    private static final String KEY_PICTURE_DATE = "KEY_PICTURE_DATE";
    private static final String KEY_ORIGINAL_CREATION_DATE = "KEY_ORIGINAL_CREATION_DATE";
    private static final String KEY_PICTURE_THUMBNAIL_URL = "KEY_PICTURE_THUMBNAIL_URL";
    /**
     * Package-visible so RewardAdListener can show the button once an ad has loaded.
     */
    View mReward;
    /**
     * The main view
     */
    private View mainView;
    private View mTrash;
    /**
     * Trigger to share the file
     */
    private View mShare;
    /**
     * Trigger to save the file
     */
    private View mSave;
    /**
     * Trigger to go back
     */
    private View mBack;
    /**
     * Field to show the photo development date
     */
    private TextView mDate;

    /**
     * Set to null in onDestroyView; the redevelop callback checks for null before reloading the
     * image.
     */
    private SubsamplingScaleImageView photoView;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_picture_details, container, false);
        // setup looks up views through mainView, so the layout must be inflated first.
        setup();
        return mainView;
    }

    /**
     * A method to setup the different components in UI
     */
    private void setup() {

        // Needs the arguments from newInstance, because the displayed file below is built from
        // this path.
        String pictureURL = getPictureURL();
        mainView.findViewById(R.id.banner);

        mTrash = mainView.findViewById(R.id.trash);
        mTrash.setOnClickListener(this);

        mShare = mainView.findViewById(R.id.share);
        mShare.setOnClickListener(this);

        mBack = mainView.findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mSave = mainView.findViewById(R.id.save);
        mSave.setOnClickListener(this);

        View redevelop = mainView.findViewById(R.id.redevelop);
        redevelop.setOnClickListener(this);

        mDate = (TextView) mainView.findViewById(R.id.date);
        // The date shown is the creation-date argument.
        mDate.setText(Utils.formatDateTime(getCreationDate()));

        photoView = (SubsamplingScaleImageView) mainView.findViewById(R.id.photo_view);

        View manual = mainView.findViewById(R.id.manual);
        manual.setOnClickListener(this);
        Uri imageURI = Uri.fromFile(new File(pictureURL));

        photoView.setImage(ImageSource.uri(imageURI));

        mReward = mainView.findViewById(R.id.reward);
        // The reward button is hidden for pro users or when rewards are off; otherwise it gets a
        // listener but stays hidden until an ad is ready, and RewardAdListener shows it when an ad
        // loads.
        if (Settings.hasUserProLicence() || !Settings.getRewardsEnabled()) {
            mReward.setVisibility(View.GONE);
        } else {
            mReward.setOnClickListener(this);

            if (!activity.isRewardReady()) {
                mReward.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (photoView != null) {
            // Releases the view's image data and clears the field so a later background reload
            // skips it.
            photoView.recycle();
            photoView = null;
        }
    }

    @Override
    public void onPause() {
        // Hides only the trash, save, share and back buttons, and onResume shows them again; this
        // relies on setup having assigned them.
        mTrash.setVisibility(View.INVISIBLE);

        mSave.setVisibility(View.INVISIBLE);

        mShare.setVisibility(View.INVISIBLE);

        mBack.setVisibility(View.INVISIBLE);

        super.onPause();
    }

    @Override
    public void onResume() {
        mTrash.setVisibility(View.VISIBLE);

        mSave.setVisibility(View.VISIBLE);

        mShare.setVisibility(View.VISIBLE);

        mBack.setVisibility(View.VISIBLE);

        super.onResume();
    }

    /**
     * Method to verify the installer-id from app was installed
     */
    public static boolean verifyInstallerId(Context context) {
        // A list with valid installers package name
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        // The package name of the app that has installed your app
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // true if your app has been downloaded from Play Store
        return installer != null && validInstallers.contains(installer);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids without a case do nothing.
        switch (view.getId()) {
            case R.id.reward:
                activity.showRewardAdd();

                break;
            case R.id.redevelop:
                // Redevelopment is available only with a pro licence; other users see the purchase
                // dialog.
                if (Settings.hasUserProLicence()) {
                    confirmAndRedevelop();
                } else {
                    Dialogs.showPurchaseDialog(activity);
                }
                break;

            case R.id.trash:

                // Captured as a final local so the dialog's yes action can use it later.
                final RealmDB realm = activity.realm;


                OnBaseAction yesAction = new OnBaseAction() {
                    @Override
                    public void onAction() {
                        removeFile(realm);
                    }
                };
                // Cancelling the dialog runs nothing.
                OnBaseAction noAction = null;

                Dialogs.showRemovePictureDialog(getContext(), yesAction, noAction);
                break;
            case R.id.share:
                shareFile();
                break;
            case R.id.back:
                back();
                break;
            case R.id.save:
                Utils.savePhoto(getPictureURL(), getActivity(), true, true);
                break;

            case R.id.manual:
                verifyInstallerId(activity.getApplicationContext());

                if (Settings.hasUserProLicence()) {
                    Adjustment.init();
                    // Opens the processing screen with the unfiltered path passed twice, 0, the
                    // displayed path, the thumbnail, the id and both dates, keeping this fragment
                    // on the back stack as the second argument requests.
                    showFragment(ProcessPictureFragment.getInstance(
                            getPictureURLNoFilter(),
                            0,
                            getPictureURLNoFilter(),
                            getPictureURL(),
                            getThumbNailUrl(),
                            getPictureId(),
                            getCreationDate(),
                            getOriginalCreationDate()),
                            true);
                } else {
                    Dialogs.showPurchaseDialog(activity);
                }
                break;
            default:
                break;
        }
    }

    private void confirmAndRedevelop() {
        OnBaseAction yesAction = new OnBaseAction() {
            @Override
            public void onAction() {
                // The progress indicator is shown before redevelop, which only posts work and
                // returns at once.
                activity.showProgress(1500);
                redevelop();
            }
        };

        OnBaseAction noAction = new OnBaseAction() {
            @Override
            public void onAction() {

            }
        };

        Dialogs.showConfirmDialog(getContext(), yesAction, noAction, R.string.redevelop, R.string.redevelop_confirm_message, R.string.redevelop);
    }

    private void redevelop() {
        if (activity != null) {
            // The application context is captured because the toast is shown after background
            // work, when the fragment may be gone.
            final Context context = activity.getApplicationContext();

            Log.d("Redevelopment", "Start");
            activity.getBackgroundHandler()
                    .post(new Runnable() {

                        @Override
                        public void run() {

                            // A copy of the activity's database instance is used on the background
                            // thread and closed on both branches below.
                            final RealmDB localRealm = activity.realm.copyInstance();
                            Log.d("Redevelopment", "Start Processing");

                            // Always starts from the unfiltered file, so redeveloping repeatedly
                            // does not stack filters; if it cannot be read, nothing is written.
                            Bitmap data = Utils.readBitmap(getPictureURLNoFilter());
                            if (data != null) {
                                // The filter is chosen from the picture's creation date, its id
                                // and the database.
                                Bitmap bitmap = FilterHelper.filterBitmapMain(context, data, getCreationDate(), localRealm, getPictureId());

                                Utils.saveFile(getPictureURLWithFilter(), bitmap);
                                // A thumbnail is written only when a non-empty thumbnail path was
                                // given, scaled so its longer side is at most 400.
                                if (getThumbNailUrl() != null && !getThumbNailUrl().equals("")) {
                                    Bitmap thumbnail = FilterHelper.scaleImageWithMaxSize(bitmap, 400);

                                    Utils.saveFile(getThumbNailUrl(), thumbnail);

                                }
                                // Records that the picture changed by setting its last modify date
                                // to now.
                                localRealm.update(new OnBaseAction() {
                                    @Override
                                    public void onAction() {
                                        Picture picture = localRealm.getPicture(getPictureId());
                                        picture.setLastModifyDate(new Date());
                                    }

                                });

                                localRealm.close();

                                // Both bitmaps are recycled once the files are saved, and a
                                // garbage collection is requested to return their memory sooner.
                                bitmap.recycle();
                                Runtime.getRuntime()
                                        .gc();
                                data.recycle();
                                // The toast is posted to the UI thread because this code runs on
                                // the background handler.
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(context, R.string.redevelopment_successfull, Toast.LENGTH_SHORT)
                                                    .show();

                                        }
                                    });
                                }

                                // The displayed image is reloaded only when it is the filtered
                                // file, on the UI thread, where onDestroyView may have dropped it.
                                if (getPictureURL().equals(getPictureURLWithFilter())) {
                                    final Uri imageURI = Uri.fromFile(new File(getPictureURL()));
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (photoView != null) {
                                                    photoView.setImage(ImageSource.uri(imageURI));
                                                }
                                            }
                                        });
                                    }
                                }

                                Log.d("Redevelopment", "End Processing");

                            } else {
                                localRealm.close();
                            }

                        }
                    });
        }
    }

    private String getThumbNailUrl() {
        // May return null; redevelop checks for null or empty before writing a thumbnail.
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_THUMBNAIL_URL) : null;
    }

    /**
     * A method to handle the back event
     */
    private void back() {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * A method to remove the file
     */
    private void removeFile(RealmDB realm) {
        // Removes the database record first, then the displayed file only, then leaves the screen;
        // the unfiltered and thumbnail files are not deleted here.
        realm.removePicture(getPictureId());
        removeFileFromOS(getPictureURL());
        back();
    }

    public static void removeFileFromOS(String url) {
        File file = new File(url);
        // The boolean from delete is ignored, so a file that is missing or cannot be deleted
        // raises no error.
        file.delete();
    }

    /**
     * A method to share the file
     */
    private void shareFile() {
        // Shares the displayed file as JPEG through a chooser, using the stream Uri that
        // Utils.sharePicture builds for it.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Utils.sharePicture(activity, getPictureURL()));
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

    /**
     * Create a new instance of this fragment
     *
     * @param url a reference to the image url with filter
     * @return A new instance of this fragment.
     */
    public static PictureDetailsFragment newInstance(
            String urlWithFilter,
            Long photoId,
            String url,
            String urlNoFilter,
            Date creationDate,
            String urlThumbNail,
            Date originalCreationDate) {
        Bundle args = new Bundle();
        // photoId is unboxed here, so it must not be null.
        args.putLong(KEY_PICTURE_ID, photoId);
        // The first parameter becomes the displayed picture path read by getPictureURL, while url
        // is stored under the with-filter key that redevelop writes to.
        args.putString(KEY_PICTURE_URL, urlWithFilter);
        args.putString(KEY_PICTURE_THUMBNAIL_URL, urlThumbNail);
        args.putString(KEY_PICTURE_URL_WITH_FILTER, url);
        args.putString(KEY_PICTURE_URL_NO_FILTER, urlNoFilter);
        args.putSerializable(KEY_PICTURE_DATE, creationDate);
        args.putSerializable(KEY_ORIGINAL_CREATION_DATE, originalCreationDate);
        PictureDetailsFragment fragment = new PictureDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A getter for the picture url
     *
     * @return the picture url, or null without arguments
     */
    public String getPictureURL() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_URL) : null;
    }


    public String getPictureURLNoFilter() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_URL_NO_FILTER) : null;
    }


    public String getPictureURLWithFilter() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_URL_WITH_FILTER) : null;
    }

    /**
     * A getter for the picture creation date
     *
     * @return the creation date, or null without arguments
     */
    public Date getCreationDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable(KEY_PICTURE_DATE) : null;
    }


    public Date getOriginalCreationDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable(KEY_ORIGINAL_CREATION_DATE) : null;
    }

    /**
     * A getter for the picture id
     *
     * @return the picture id, or null without arguments
     */
    public Long getPictureId() {
        // Returns 0 when the bundle has no id and null when there are no arguments at all.
        return getArguments() != null ? getArguments().getLong(KEY_PICTURE_ID) : null;
    }

    @Override
    protected boolean needToRemoveAllViewsOnDestroy() {
        return false;
    }

}
