/*
 * Grid of stored pictures backed by a Realm query. Each tile opens a slider view, and a selection
 * mode offers bulk save, share and delete. Pro users can also switch between original and
 * processed images, and pictures can be imported from the gallery. onCreateView inflates the
 * layout, setup wires the views and the adapter, and changeState then sets the initial mode, so
 * setup must run before changeState. selectedItems is the state shared with the adapter and with
 * the package helper actions, which reach the fragment through package-private accessors. Imported
 * images arrive in handleSelectedImage, are scaled and rotated, and are saved on the activity's
 * background handler while the Settings import flag drives the spinner.
 */
package com.quaratia.film.fuji.camera.main.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.Dialogs;
import com.quaratia.film.fuji.camera.main.FilterHelper;
import com.quaratia.film.fuji.camera.main.GalleryActivity;
import com.quaratia.film.fuji.camera.main.MainActivity;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.main.absBaseManagingFragment;
import com.quaratia.film.fuji.camera.main.adapters.PictureAdapter;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.IMultimediaPicker;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.OnSelectActionRemoveItem;
import com.quaratia.film.fuji.camera.utils.OnSelectDictionaryValueAction;
import com.quaratia.film.fuji.camera.utils.PicturesPicker;
import com.quaratia.film.fuji.camera.utils.RealmDB;
import com.quaratia.film.fuji.camera.utils.Utils;

import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureListFragment extends absBaseManagingFragment  implements View.OnClickListener, IMultimediaPicker {


    private static final String KEY_FILM_ID = "KEY_FILM_ID";
    private static final String KEY_FILM_DATE = "KEY_FILM_DATE";
    private static final String KEY_FILM_URL = "KEY_FILM_URL";
    private static final String KEY_FILM_IS_ACTIVE = "KEY_FILM_IS_ACTIVE";

    private TextView mLabel;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageView mTrash;
    private PictureAdapter adapter;


    RecyclerView mRecyclerView;
    private ImageView mSettings;
    private TextView mState;
    /**
     * The pictures that are currently selected. This same list object is handed to PictureAdapter
     * and is changed in place here and in RemoveSelectedPicturesAction; it is never reassigned in
     * this class.
     */
    List<Picture> selectedItems = new ArrayList<>();
    private View mainView;
    private AlertDialog buyDialog;
    private View mReward;
    private View mUpgrade;
    private String filmUrl;
    private View mCancel;
    private ImageView mSave;
    private View mSelect;
    private TextView mSelectAll;
    private Button mImport;
    private View mProcessing;
    private View mBack;
    private ImageView mShare;

    /**
     * True while the grid shows processed images. It starts true, and onCreateView flips it and
     * then changeState flips it back, so the first screen shows processed images. It is also
     * passed on to PictureSliderFragment.
     */
    private Boolean processedState = true;
    /**
     * The current Realm query result. getPictureList replaces it, and listeners are removed from
     * the old result before that happens.
     */
    private RealmResults<Picture> items;
    /**
     * True after "select all" was pressed, so the next press deselects everything.
     * cancelSelectionMode resets it.
     */
    private boolean selectAllState = false;
    private PicturesPicker picturesPicker;


    // Accessors for the helper actions in this package
    GalleryActivity getGalleryActivity() {
        return activity;
    }

    RealmResults<Picture> getItems() {
        return items;
    }

    View getProcessing() {
        return mProcessing;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_picture_list, container, false);
        setup();
        // This pre-flip makes changeState's own flip land back on the starting value: true becomes
        // false here, then false becomes true in changeState, which also sets the label and the
        // adapter mode.
        processedState = !processedState;
        changeState();
        return mainView;
    }


    private void setup() {


        OnBaseAction bannerAction = new OnBaseAction() {
            @Override
            public void onAction() {
                if(Settings.hasUserProLicence()) {
                    mUpgrade.setVisibility(View.GONE);
                    mReward.setVisibility(View.GONE);
                }
            }
        };

        picturesPicker = new PicturesPicker(getContext(), this, this);


        View banner = mainView.findViewById(R.id.banner);
        // The 20 px top padding is added unless the banner is shown to a non-pro user, that is,
        // whenever showBanner is false or the user has a pro licence.
        if(!(Settings.showBanner() && !Settings.hasUserProLicence()) ) {
            mainView.setPadding(0, 20, 0, 0);
        }

        mainView.findViewById(R.id.back).setOnClickListener(this);
        mProcessing = mainView.findViewById(R.id.processing);
        mReward = mainView.findViewById(R.id.reward);

        // The reward button is wired only for non-pro users who have rewards enabled. It starts
        // hidden until the activity reports a ready reward; in every other case it stays hidden.
        if(!Settings.hasUserProLicence() && Settings.getRewardsEnabled()){
            mReward.setOnClickListener(this);
            if(!activity.isRewardReady())
                mReward.setVisibility(View.GONE);
            new Object() {
                public void onRewardedVideoAdLoaded() {
                    Log.d("onRewardedVideoAdLoaded", "Reward Loaded");
                    if (!Settings.hasUserProLicence())
                        mReward.setVisibility(View.VISIBLE);
                }
                public void onRewardedVideoAdOpened() {
                }
                public void onRewardedVideoStarted() {
                }
                public void onRewardedVideoAdClosed() {
                }
                public void onRewardedVideoAdLeftApplication() {
                }
                public void onRewardedVideoAdFailedToLoad(int errorCode) {

                }
            };

        }else{
            mReward.setVisibility(View.GONE);
        }
        mUpgrade = mainView.findViewById(R.id.upgrade);
        mUpgrade.setOnClickListener(this);
        if(Settings.hasUserProLicence())
            mUpgrade.setVisibility(View.GONE);


        mTrash = ((ImageView)mainView.findViewById(R.id.trash));
        mSave = ((ImageView)mainView.findViewById(R.id.save));
        mSave.setOnClickListener(this);

        mShare = ((ImageView)mainView.findViewById(R.id.share));
        mShare.setOnClickListener(this);




        mImport = ((Button)mainView.findViewById(R.id.import_button));
        mImport.setOnClickListener(this);
        // The import flag lives in Settings rather than in this fragment, so a view that is
        // rebuilt while an earlier import is still running shows the spinner again.
        if( Settings.isImportInProcess() ){
            mProcessing.setVisibility(View.VISIBLE);
        }
        mState = ((TextView)mainView.findViewById(R.id.state));

        mSettings = ((ImageView)mainView.findViewById(R.id.settings));


        mCancel = (mainView.findViewById(R.id.cancel));
        mCancel.setOnClickListener(this);

        mSelectAll = (TextView)(mainView.findViewById(R.id.select_all));
        mSelectAll.setOnClickListener(this);

        mSelect = mainView.findViewById(R.id.select);
        mBack = mainView.findViewById(R.id.back);

        mSelect.setOnClickListener(this);
        mSettings.setOnClickListener(this);
        mainView.findViewById(R.id.redevelop).setOnClickListener(this);

        mTrash.setOnClickListener(this);
        mState.setOnClickListener(this);




        mRecyclerView = (RecyclerView)(mainView.findViewById(R.id.recycler_view));
        mLabel = (TextView)(mainView.findViewById(R.id.films_production_label));

        // The grid has 3 columns in portrait and 6 in landscape, read once when the view is built.
        int spanCount = 3;
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            spanCount = 6;
        }

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), spanCount );
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setVisibility(View.VISIBLE);
        // Tapping a tile clears the selection and opens PictureSliderFragment for that picture id
        // in the current processed or original mode. The second callback adds or removes the tile
        // in selectedItems and then recolours the action icons.
        adapter = new PictureAdapter(getContext(), getPictureList(), selectedItems, new OnSelectDictionaryValueAction<String>(){
            @Override
            public void onSelect(Long id, String value) {
                selectedItems.clear();
                showFragment( PictureSliderFragment.newInstance(id, processedState), true);
            }
        }, new OnSelectActionRemoveItem(){
            @Override
            public void onSelect(Object object) {
                if (selectedItems.contains(object)){
                    selectedItems.remove(object);
                }
                else {
                    Picture picture = (Picture)object;
                    selectedItems.add(picture);
                }
                handleSelection();
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Tints trash, save and share gray when nothing is selected and white otherwise. SRC_IN makes
     * only the opaque pixels of each icon take the colour.
     */
    private void handleSelection() {
        if(selectedItems.size() == 0) {
            mTrash.setColorFilter(ContextCompat.getColor(getContext(),R.color.gray), PorterDuff.Mode.SRC_IN);
            mSave.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
            mShare.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray), PorterDuff.Mode.SRC_IN);
        }
        else{
            mTrash.setColorFilter(ContextCompat.getColor(getContext(),R.color.white), PorterDuff.Mode.SRC_IN);
            mSave.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            mShare.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }

    private void setEmptyTrash(boolean emptyTrash){
        if(emptyTrash) {
            mTrash.setImageResource(R.drawable.trashcan);
            mTrash.setVisibility(View.INVISIBLE);
            mTrash.setOnClickListener(null);
            mSave.setVisibility(View.INVISIBLE);
            mSave.setOnClickListener(null);
        }
        else {
            mTrash.setImageResource(R.drawable.trashcan);
            mTrash.setVisibility(View.VISIBLE);
            mTrash.setOnClickListener(this);
            mState.setVisibility(View.INVISIBLE);
            mSave.setVisibility(View.VISIBLE);
            mSave.setOnClickListener(this);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission and activity results are forwarded to picturesPicker so that the gallery pick
        // started by the import button can continue.
        picturesPicker.onRequestPermissionResult(requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        picturesPicker.onActivityResult(requestCode, resultCode, imageReturnedIntent);

    }


    private RealmResults<Picture>  getPictureList()
    {
        // Listeners are detached from the previous result set before it is replaced, so none stay
        // on a query the fragment no longer holds.
        if (items != null){
            items.removeAllChangeListeners();
        }
        items = activity.realm.getPictureList();
        return items;
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.upgrade:{
                break;
            }
            case R.id.reward:{
                activity.showRewardAdd();
                break;
            }
            case R.id.back:{
                // When this activity is the root of its task there is nothing below it to return
                // to, so MainActivity is started with CLEAR_TOP instead of going back.
                if(activity.isTaskRoot()) {
                    Intent intent =  new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else {
                    activity.onBackPressed();
                }
                break;
            }
            case R.id.cancel:{
                cancelSelectionMode();

                break;
            }
            case R.id.import_button:{
                picturesPicker.getImageFromGallery();
                break;
            }

            case R.id.select_all:{

                // The list is cleared first so no picture is added twice, then every picture in
                // items is copied into it and the label changes to deselect. The next press
                // empties the list. Example: with 5 pictures, the first press gives 5 selected and
                // white icons, the second gives 0 and gray icons.
                if(!selectAllState){
                    selectedItems.clear();
                    for(Picture f: items){
                        selectedItems.add(f);
                    }
                    adapter.notifyDataSetChanged();

                    mSelectAll.setText(R.string.deselect_all);
                    handleSelection();

                    selectAllState = true;
                }
                else{
                    selectedItems.clear();
                    adapter.notifyDataSetChanged();
                    mSelectAll.setText(R.string.select_all);
                    selectAllState = false;
                    handleSelection();
                }

                break;
            }
            case R.id.select:{
                // Entering selection mode hides back, select, settings and import and shows
                // cancel, select-all and the three bulk actions. cancelSelectionMode reverses each
                // of these changes.
                mBack.setVisibility(View.GONE);
                mSelect.setVisibility(View.GONE);
                mCancel.setVisibility(View.VISIBLE);
                mSelectAll.setVisibility(View.VISIBLE);
                mSettings.setVisibility(View.GONE);

                mTrash.setVisibility(View.VISIBLE);
                mSave.setVisibility(View.VISIBLE);

                mShare.setVisibility(View.VISIBLE);

                mImport.setVisibility(View.GONE);

                if (adapter != null){
                    adapter.setSelectState(true);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case R.id.settings:{
                Dialogs.showSettingsDialog(activity, null, null, true, false);
                break;
            }
            case R.id.save:{

                Dialogs.showSavePictureDialog(this.getContext(), new OnBaseAction() {
                    @Override
                    public void onAction() {

                        // Dialog callback: each selected picture's URL is saved through
                        // Utils.savePhoto, then selection mode ends, which also empties the
                        // selection.
                        for (Picture p : selectedItems){
                            Utils.savePhoto(p.getUrl(), getActivity(), true, true);

                        }

                        selectedItems.clear();
                        cancelSelectionMode();

                    }
                },null);


                break;
            }
            case R.id.share:{
                // One ACTION_SEND_MULTIPLE JPEG intent is built, with one Uri from
                // Utils.sharePicture for each selected picture, in selection order. imageUris is a
                // separate list, so clearing the selection after the chooser starts leaves it
                // intact. With nothing selected, the stream list is empty.
                ArrayList<Uri> imageUris = new ArrayList<Uri>(selectedItems.size());

                final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                shareIntent.setType("image/jpeg");
                for (Picture p : selectedItems){
                    Uri bmpUri = Utils.sharePicture(activity, p.getUrl());
                    imageUris.add(bmpUri);
                }

                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

                selectedItems.clear();
                cancelSelectionMode();

                break;
            }
            case R.id.state:{
                checkForLicense();
                break;
            }
            case R.id.trash: {
                Dialogs.showRemovePictureDialog(this.getContext(), new OnBaseAction() {
                    @Override
                    public void onAction() {
                        // Dialog callback: the removal runs through activity.realm.update with a
                        // new empty URL list, which RemoveSelectedPicturesAction fills and then
                        // clears before it ends selection mode.
                        List<String> urls = new ArrayList<>();
                        activity.realm.update(new RemoveSelectedPicturesAction(PictureListFragment.this, urls));
                    }
                },null);
                break;
            }
        }
    }

    /**
     * Restores the normal toolbar, takes the adapter out of select state, empties selectedItems
     * and resets the select-all toggle and its label. It is package-private so that
     * RemoveSelectedPicturesAction can call it after deleting; calling it a second time changes
     * nothing more.
     */
    final void cancelSelectionMode(){
        mBack.setVisibility(View.VISIBLE);
        mSelect.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.GONE);
        mSelectAll.setVisibility(View.GONE);
        mSettings.setVisibility(View.VISIBLE);
        mTrash.setVisibility(View.GONE);
        mSave.setVisibility(View.GONE);
        mShare.setVisibility(View.GONE);

        mImport.setVisibility(View.VISIBLE);
        if (adapter != null){
            adapter.setSelectState(false);
            adapter.notifyDataSetChanged();
        }
        selectedItems.clear();
        selectAllState = false;
        mSelectAll.setText(R.string.select_all);

    }

    /**
     * Flips processedState and labels the button with the other mode: while processed images are
     * shown it offers "show original", and the reverse. The adapter receives the new mode and
     * redraws every tile.
     */
    private void changeState() {
        processedState = !processedState;

        if (processedState){
            mState.setText(R.string.show_original);
        }else
            mState.setText(R.string.show_processed);

        adapter.setState(processedState);
        adapter.notifyDataSetChanged();

    }

    /**
     * Packs the film arguments into the fragment's Bundle. putLong and putBoolean unbox filmId,
     * filmDate and isActive, so a null value for any of them throws NullPointerException.
     */
    public static absBaseManagingFragment newInstance(Long filmId, Long filmDate, String directoryUrl, Boolean isActive){
        Bundle parameters = new Bundle();
        parameters.putLong(KEY_FILM_ID, filmId);
        parameters.putLong(KEY_FILM_DATE, filmDate);
        parameters.putString(KEY_FILM_URL, directoryUrl);
        parameters.putBoolean(KEY_FILM_IS_ACTIVE, isActive);

        PictureListFragment fragment = new PictureListFragment();
        fragment.setArguments(parameters);
        return fragment;
    }


    /**
     * Only pro users can switch between original and processed images. Other users get the
     * purchase dialog, and the mode stays as it was.
     */
    private void checkForLicense(){
        if(Settings.hasUserProLicence()){
            changeState();
        }
        else {

            Dialogs.showPurchaseDialog(activity);

        }
    }

    private void showBuyProVersionPopUpDialog() {

        if(buyDialog == null){
            createBuyDialog();
        }

        buyDialog.show();

        if(!Settings.isBillingsLaunched()){
            buyDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    private void createBuyDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// Add the buttons
        builder.setMessage(R.string.please_purchase)
                .setTitle(R.string.this_is_pro_version_content)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

// Create the AlertDialog
        buyDialog = builder.create();

    }


    @Override
    public void onDestroyView() {

        // Stops Realm change notifications on the results and detaches the adapter from the
        // RecyclerView; items itself is kept.
        if (items != null){
            items.removeAllChangeListeners();
        }
        super.onDestroyView();
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void handleSelectedImage(Bitmap selectedImage, final ExifInterface oldExif) {

        // The size is read before selectedImage may be recycled below, because a recycled bitmap
        // can no longer be used.
        final int width = selectedImage.getWidth();
        final int height = selectedImage.getHeight();
        Bitmap tempBitmap;
        // The size cap for scaleImageWithMaxSize is chosen in order: 1440 without high resolution,
        // 2000 with high resolution but too little memory, and 4000 when the longer side exceeds
        // 4000; otherwise the bitmap is kept. Example: a 6000x4000 image with high resolution and
        // enough memory goes to the scaler with 4000, while a 3000x2000 image passes through
        // unchanged.
        if(!Settings.getUseHighResolution()){
            tempBitmap = FilterHelper.scaleImageWithMaxSize(selectedImage, 1440.0F);
        }else if(!FilterHelper.deviceHaveMemoryForLargeImage()){
            tempBitmap = FilterHelper.scaleImageWithMaxSize(selectedImage, 2000.0F);
        }
        else if (Math.max(width, height) > 4000) {
            tempBitmap = FilterHelper.scaleImageWithMaxSize(selectedImage, 4000.0F);
        } else {
            tempBitmap = selectedImage;
        }

        // The original is freed only when scaling returned a different object. If tempBitmap is
        // the same bitmap, it is still needed.
        if(tempBitmap != selectedImage){
            selectedImage.recycle();
        }
        // A missing orientation tag defaults to 1 (normal). Only the 90, 180 and 270 rotation
        // values change the angle; any other value, mirrored ones included, leaves it at 0.
        int orientation = oldExif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1);
        int finalRotationDegrees = 0;
        Date date = null;
        String attrDate =    null;
        switch (orientation) {
            case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                finalRotationDegrees = 90;
                break;
            case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                finalRotationDegrees = 180;
                break;
            case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                finalRotationDegrees = 270;
                break;
        }
        if(attrDate != null){
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
            try {
                date = format.parse(attrDate);
                System.out.println("Date ->"+date);
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }
        Log.d("Import", "Photo Date " + attrDate);

        Log.d("Import", "Image  Selected");
        // These are effectively-final copies so that the anonymous Runnable and the callback can
        // capture them.
        int finalRotationDegrees1 = finalRotationDegrees;
        // The flag and the spinner are set before the null check, so both branches below must
        // reset them: the null branch does so directly, and the save callback does so when
        // processing ends.
        Settings.setImportInProcess(true);
        mProcessing.setVisibility(View.VISIBLE);
        Log.d("Import", "Image  Selected");
        RealmDB realm = this.activity.realm;
        Context context = this.activity.getApplicationContext();
        final Date finalDate = date;
        if(tempBitmap == null){
            Toast.makeText(context, R.string.picture_save_error, Toast.LENGTH_SHORT).show();
            Settings.setImportInProcess(false);
            mProcessing.setVisibility(View.GONE);
        }
        else {
            final Bitmap bitmap = tempBitmap;
            // Rotation and saving run on the activity's background handler. The completion
            // callback clears the import flag and then, if activity is not null, posts the toast,
            // the spinner hide and the scroll to the UI thread.
            activity.getBackgroundHandler().post(new Runnable() {

                @Override
                public void run() {
                    Log.d("Import", "Start Processing");

                    MainActivity.processAndSavePicture(FilterHelper.rotateBitmap(finalRotationDegrees1, bitmap, false), context, realm, null, new OnBaseAction() {
                        @Override
                        public void onAction() {
                            Settings.setImportInProcess(false);
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), R.string.import_successful, Toast.LENGTH_SHORT).show();
                                        mProcessing.setVisibility(View.GONE);
                                        mRecyclerView.scrollToPosition(1);


                                    }
                                });
                            }
                        }
                    }, finalDate);
                    Log.d("Import", "End Processing");
                }

            });
        }
    }
}
