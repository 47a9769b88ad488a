/*
 * Static helpers with no shared state: millisecond countdowns to film dates, text for durations
 * and dates, bitmap and EXIF file handling, copies into the public Pictures folder, and
 * FileProvider Uris for sharing. copyExif and addMetadata each open the file again and rewrite its
 * EXIF block, so they act on a file already written, for example by saveFile.
 */
package com.quaratia.film.fuji.camera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.models.Picture;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Must equal the authority the app's FileProvider is declared with, or getUriForFile fails.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.quaratia.film.fuji.camera.fileprovider";

    /**
     * A finished film is developed this long after its end date.
     */
    public static final long DEVELOPMENT_TIME = TimeUnit.DAYS.toMillis(3);
    /**
     * The delay helpers add these spans to a start time. For example, a film that ended just now
     * gets a development delay of about 259200000 ms.
     */
    public static final long REDEVELOPMENT_TIME = TimeUnit.DAYS.toMillis(1);
    public static final long NEW_FILM_TIME = TimeUnit.HOURS.toMillis(1);

    /**
     * EXIF tags that describe the shot rather than the pixels, so they stay true for a re-encoded
     * copy.
     */
    private static final String[] EXIF_TAGS = new String[]{
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP};

    /**
     * Milliseconds from now until the date; negative once it has passed.
     */
    public static long getDelay(Date date) {
        return date.getTime() - System.currentTimeMillis();
    }

    /**
     * An end time one day ago gives about 172800000 ms. Once the three days have passed, the
     * result goes negative.
     */
    public static long getDevelopmentDelay(long endTime) {
        return endTime + DEVELOPMENT_TIME - System.currentTimeMillis();
    }

    public static long getReDevelopmentDelay(long redevelopmentInitTime) {
        return redevelopmentInitTime + REDEVELOPMENT_TIME - System.currentTimeMillis();
    }

    public static long getNewFilmDelay(long newFilmDate) {
        return newFilmDate + NEW_FILM_TIME - System.currentTimeMillis();
    }

    /**
     * For example 93784000 ms gives "1d 02:03:04" and 3723000 gives "01:02:03". A negative
     * duration gets a leading minus.
     */
    public static String formatDuration(long millis) {
        String sign = millis < 0 ? "-" : "";
        // Sign and size are split so the fields are never negative: -61000 gives "-00:01:01".
        // Leftover milliseconds are dropped, so 1999 gives "00:00:01".
        long seconds = Math.abs(millis) / 1000;
        long days = seconds / 86400;
        String time = String.format(Locale.US, "%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
        return sign + (days > 0 ? days + "d " + time : time);
    }

    public static String formatDateTime(Date date) {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
        // state. Digits follow the default locale.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Null when the file is missing or can't be decoded.
     */
    public static Bitmap readBitmap(String path) {
        // Decodes at full size with no subsampling, so a large photo takes its full pixel count in
        // memory.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a JPEG; null when it can't be written.
     */
    public static File saveFile(String path, Bitmap bitmap) {
        File file = new File(path);
        // try-with-resources closes the stream on both paths. A null bitmap throws
        // NullPointerException, which this catch does not handle.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the shot's EXIF tags onto the file. A missing source or file is skipped.
     */
    public static void copyExif(ExifInterface source, File file) throws IOException {
        if (source == null || file == null) {
            return;
        }
        ExifInterface target = new ExifInterface(file.getAbsolutePath());
        for (String tag : EXIF_TAGS) {
            // Tags missing from the source are skipped, so the target keeps any value it already
            // had for them.
            String value = source.getAttribute(tag);
            if (value != null) {
                target.setAttribute(tag, value);
            }
        }
        // Nothing reaches the file until saveAttributes rewrites it.
        target.saveAttributes();
    }

    /**
     * Marks the file as made by this app, and stores the date of the shot when one is given.
     */
    public static void addMetadata(File file, Context context, Date date) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_SOFTWARE, context.getString(R.string.app_name));
        if (date != null) {
            // EXIF dates use colons in the date part, and Locale.US keeps the digits ASCII. If
            // this runs after copyExif, this DATETIME replaces the copied one.
            exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date));
        }
        exif.saveAttributes();
    }

    /**
     * Copies the picture file into the device's public Pictures folder, optionally has the media
     * scanner list it in the gallery, and optionally tells the user. Returns the copy, or null
     * when it could not be made.
     */
    public static File savePhoto(String url, Context context, boolean showToast, boolean scan) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // The copy keeps the source's file name, so saving the same picture twice overwrites the
        // earlier copy.
        File copy = new File(dir, new File(url).getName());
        try {
            dir.mkdirs();
            try (InputStream in = new FileInputStream(url); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (showToast) {
                Toast.makeText(context, R.string.picture_save_error, Toast.LENGTH_SHORT).show();
            }
            return null;
        }
        if (scan) {
            // The scan makes the copy appear in the gallery. The MIME type is always given as
            // JPEG.
            MediaScannerConnection.scanFile(context, new String[]{copy.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        }
        if (showToast) {
            Toast.makeText(context, R.string.picture_saved, Toast.LENGTH_SHORT).show();
        }
        return copy;
    }

    /**
     * Copies every picture of the film to the device gallery.
     */
    public static void copyPicturesToGallery(Long filmId, RealmDB realm, Context context) {
        // Every Picture whose filmId matches is copied with scanning but no toasts. A picture that
        // fails with an IOException is skipped and the loop goes on.
        for (Picture picture : realm.getRealm().where(Picture.class).equalTo("filmId", filmId).findAll()) {
            savePhoto(picture.getUrl(), context, false, true);
        }
    }

    /**
     * A content Uri that other apps may read, for a file in the app's files or cache dir.
     */
    public static Uri sharePicture(Context context, String url) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths it is
        // set up to share.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(url));
    }

    /**
     * A copy of the database in the cache dir, shared as a content Uri.
     */
    public static Uri getRealmExportFile(Realm realm, Context context) {
        File file = new File(context.getCacheDir(), "export.realm");
        // The old export is deleted first because Realm's writeCopyTo will not overwrite an
        // existing file. The fixed name means each export replaces the last one.
        file.delete();
        realm.writeCopyTo(file);
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }
}
