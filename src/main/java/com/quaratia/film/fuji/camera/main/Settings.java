/*
 * Wraps a private SharedPreferences file named settings with typed getters and setters, each under
 * one key constant, and holds the single RealmDB that screens get from getRealm. Both sit in
 * static fields that initialize sets; absBaseActivity calls it in every onCreate, and any other
 * method throws NullPointerException while they are null. Setters use apply, so a new value is
 * visible in memory at once and written to disk later. Some getters return fixed values and ignore
 * the preferences.
 */
package com.quaratia.film.fuji.camera.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaratia.film.fuji.camera.utils.RealmDB;

/**
 * The app's stored options (SharedPreferences) and the shared RealmDB. initialize must run before
 * any other call.
 */
public class Settings {

    /**
     * SimpleDateFormat patterns in the order of the date stamp format titles: yy mm dd, mm dd yy,
     * dd mm yy.
     */
    public static final String[] DATE_STAMP_FORMATS = new String[]{"yy MM dd", "MM dd yy", "dd MM yy"};
    /**
     * The position of a name is the filter theme id.
     */
    public static final String[] FILTER_THEME_NAMES = new String[]{"Classic", "Vintage", "Monochrome"};
    /**
     * Degrees a camera rotation correction may take; the correction setters store any int without
     * checking it against this list.
     */
    public static final int[] ROTATION_CORRECTION_VALUES = new int[]{0, 90, 180, 270};

    /**
     * Preference keys: renaming one leaves the stored value of that option unread, so it falls
     * back to its default.
     */
    private static final String KEY_PRO_LICENCE = "pro_licence";
    private static final String KEY_SPECIAL_TASK_STARTED = "special_task_started";
    private static final String KEY_THEME_COLOR = "theme_color";
    private static final String KEY_FILTER_THEME = "filter_theme";
    private static final String KEY_DATE_STAMP_FORMAT = "date_stamp_format";
    private static final String KEY_DATE_STAMP_YEAR = "date_stamp_year";
    private static final String KEY_DATE_STAMP_ACTIVE = "date_stamp_active";
    private static final String KEY_DATE_STAMP_AT_BOTTOM = "date_stamp_at_bottom";
    private static final String KEY_DATE_LEADING_ZERO = "date_leading_zero";
    private static final String KEY_FRONT_CAMERA_CORRECTION = "front_camera_correction";
    private static final String KEY_BACK_CAMERA_CORRECTION = "back_camera_correction";
    private static final String KEY_TORCH_FLASH = "torch_flash";
    private static final String KEY_AUTO_SAVE = "auto_save";
    private static final String KEY_MIRROR = "mirror";
    private static final String KEY_EFFECT_LIGHTLEAK = "effect_lightleak";
    private static final String KEY_EFFECT_3D = "effect_3d";
    private static final String KEY_HIGH_RESOLUTION = "high_resolution";
    private static final String KEY_IMPORT_IN_PROCESS = "import_in_process";
    private static final String KEY_FILM_ID = "film_id";
    private static final String KEY_RESTORED_PICTURE_FILM_ID = "restored_picture_film_id";
    private static final String KEY_NEW_FILM_DATE = "new_film_date";

    private static SharedPreferences preferences;
    /**
     * Replaced by a new RealmDB on each initialize, that is, each time an activity is created;
     * references handed out earlier by getRealm keep pointing at the older instance.
     */
    private static RealmDB realm;

    public static void initialize(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The database is given the application context rather than the activity.
        realm = new RealmDB(context.getApplicationContext());
    }

    public static RealmDB getRealm() {
        return realm;
    }

    /**
     * Billing is not part of this build: nothing in the app stores the flag, so users are unpaid.
     */
    public static boolean hasUserProLicence() {
        return preferences.getBoolean(KEY_PRO_LICENCE, false);
    }

    /**
     * Fixed values that ignore the preferences.
     */
    public static boolean isBillingsLaunched() {
        return false;
    }

    public static boolean showBanner() {
        return false;
    }

    public static boolean getRewardsEnabled() {
        return false;
    }

    public static boolean specialTaskHasBeenStarted() {
        return preferences.getBoolean(KEY_SPECIAL_TASK_STARTED, false);
    }

    /**
     * Theme colour codes: yellow 0, green 1, blue 2, purple 3, pink 4, orange 5.
     */
    public static void saveThemeColor(int code) {
        preferences.edit().putInt(KEY_THEME_COLOR, code).apply();
    }

    public static int getThemeColor() {
        // Defaults to 0, the yellow theme, before any colour is saved; MainActivity uses the code
        // as an index into its colour array.
        return preferences.getInt(KEY_THEME_COLOR, 0);
    }

    public static int getFilterThemeId() {
        // Index into FILTER_THEME_NAMES; defaults to 0, Classic.
        return preferences.getInt(KEY_FILTER_THEME, 0);
    }

    public static void setFilterThemeId(int id) {
        preferences.edit().putInt(KEY_FILTER_THEME, id).apply();
    }

    public static String getDateStampFormat() {
        // Stores the pattern string itself, not its index; the default is the first pattern, yy MM
        // dd.
        return preferences.getString(KEY_DATE_STAMP_FORMAT, DATE_STAMP_FORMATS[0]);
    }

    public static void saveDateStampFormat(String format) {
        preferences.edit().putString(KEY_DATE_STAMP_FORMAT, format).apply();
    }

    /**
     * 0 stands for the current year.
     */
    public static Integer getDateStampYear() {
        return preferences.getInt(KEY_DATE_STAMP_YEAR, 0);
    }

    public static void saveDateStampYear(int year) {
        preferences.edit().putInt(KEY_DATE_STAMP_YEAR, year).apply();
    }

    public static boolean getDateStampActive() {
        // The date stamp is on by default; every other boolean option here defaults to off, except
        // the light leak effect.
        return preferences.getBoolean(KEY_DATE_STAMP_ACTIVE, true);
    }

    public static void setDateStampActive(boolean active) {
        preferences.edit().putBoolean(KEY_DATE_STAMP_ACTIVE, active).apply();
    }

    public static boolean getDateStampAtBottom() {
        return preferences.getBoolean(KEY_DATE_STAMP_AT_BOTTOM, false);
    }

    public static void setDateStampAtBottom(boolean atBottom) {
        preferences.edit().putBoolean(KEY_DATE_STAMP_AT_BOTTOM, atBottom).apply();
    }

    public static boolean getDateShowLeadingZero() {
        return preferences.getBoolean(KEY_DATE_LEADING_ZERO, false);
    }

    public static void setDateLeadingZero(boolean leadingZero) {
        preferences.edit().putBoolean(KEY_DATE_LEADING_ZERO, leadingZero).apply();
    }

    public static Integer getFrontCameraRotationCorrection() {
        // Defaults to 0 degrees, that is, no correction.
        return preferences.getInt(KEY_FRONT_CAMERA_CORRECTION, 0);
    }

    public static void setFrontCameraRotationCorrection(int degrees) {
        preferences.edit().putInt(KEY_FRONT_CAMERA_CORRECTION, degrees).apply();
    }

    public static Integer getBackCameraRotationCorrection() {
        return preferences.getInt(KEY_BACK_CAMERA_CORRECTION, 0);
    }

    public static void setBackCameraRotationCorrection(int degrees) {
        preferences.edit().putInt(KEY_BACK_CAMERA_CORRECTION, degrees).apply();
    }

    public static boolean isTorchFlash() {
        return preferences.getBoolean(KEY_TORCH_FLASH, false);
    }

    public static void setTorchFlash(boolean torch) {
        preferences.edit().putBoolean(KEY_TORCH_FLASH, torch).apply();
    }

    public static boolean getAutoSavePhotosEnabled() {
        return preferences.getBoolean(KEY_AUTO_SAVE, false);
    }

    public static void saveAutoSavePhotos(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTO_SAVE, enabled).apply();
    }

    public static boolean isMirroringFeatureEnabled() {
        return preferences.getBoolean(KEY_MIRROR, false);
    }

    public static void saveMirrorFeature(boolean enabled) {
        preferences.edit().putBoolean(KEY_MIRROR, enabled).apply();
    }

    public static boolean isEffectLightleakEnabled() {
        // The light leak effect is on by default.
        return preferences.getBoolean(KEY_EFFECT_LIGHTLEAK, true);
    }

    public static void saveEffectLightleak(boolean enabled) {
        preferences.edit().putBoolean(KEY_EFFECT_LIGHTLEAK, enabled).apply();
    }

    public static boolean isEffect3dEnabled() {
        return preferences.getBoolean(KEY_EFFECT_3D, false);
    }

    public static void saveEffect3D(boolean enabled) {
        preferences.edit().putBoolean(KEY_EFFECT_3D, enabled).apply();
    }

    public static boolean getUseHighResolution() {
        return preferences.getBoolean(KEY_HIGH_RESOLUTION, false);
    }

    public static void setUseHighResolution(boolean highResolution) {
        preferences.edit().putBoolean(KEY_HIGH_RESOLUTION, highResolution).apply();
    }

    public static boolean isImportInProcess() {
        // Kept in preferences, so the flag survives a process restart until
        // setImportInProcess(false) clears it.
        return preferences.getBoolean(KEY_IMPORT_IN_PROCESS, false);
    }

    public static void setImportInProcess(boolean inProcess) {
        preferences.edit().putBoolean(KEY_IMPORT_IN_PROCESS, inProcess).apply();
    }

    /**
     * The film that new pictures belong to; 0 when there is none.
     */
    public static Long getFilmId() {
        // Read with a 0L default. setCurrentFilmId unboxes its argument, so passing null throws
        // NullPointerException.
        return preferences.getLong(KEY_FILM_ID, 0L);
    }

    public static void setCurrentFilmId(Long filmId) {
        preferences.edit().putLong(KEY_FILM_ID, filmId).apply();
    }

    public static void setRestoredPictureFilmId(Long filmId) {
        preferences.edit().putLong(KEY_RESTORED_PICTURE_FILM_ID, filmId).apply();
    }

    /**
     * When the wait for the next film began, in milliseconds; 0 when none is pending.
     */
    public static long getNewFilmDate() {
        return preferences.getLong(KEY_NEW_FILM_DATE, 0L);
    }

    public static void clearNewFilmDate() {
        // Removes the key, so getNewFilmDate falls back to 0 instead of reading a stored value.
        preferences.edit().remove(KEY_NEW_FILM_DATE).apply();
    }
}
