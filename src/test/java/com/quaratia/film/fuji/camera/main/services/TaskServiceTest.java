/*
 * Robolectric tests for TaskService's background pass. Each test builds its case in the realm and
 * the "settings" shared preferences, then run() creates the service and calls onHandleIntent
 * directly, as a start would. film() makes a finished film holding one saved picture and sets a
 * private date field by reflection, so due and not-due cases need no real waiting. Dates are
 * placed just before or after the Utils time limits, and work the service completes later is
 * awaited with TestApp.waitFor.
 */
package com.quaratia.film.fuji.camera.main.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.TestApp;
import com.quaratia.film.fuji.camera.main.MainActivity;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.models.Film;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.RealmDB;
import com.quaratia.film.fuji.camera.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {

    /**
     * Fetched fresh in setUp after TestApp.start, so every test works on its own realm and
     * application.
     */
    private RealmDB realm;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        realm = Settings.getRealm();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * A finished film with one picture; the date field given is set to the given time first.
     */
    private Film film(final String dateField, final Date date) throws Exception {
        final Film film = realm.createFilm();
        // Made current before the save, so the picture saved next is filed under this film and
        // each film() call yields one film with one picture.
        Settings.setCurrentFilmId(film.getId());
        MainActivity.processAndSavePicture(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), context, realm, null, null, new Date());
        // The field is found by its declared name, so a name that does not match Film's field
        // throws NoSuchFieldException and fails the test.
        Field field = Film.class.getDeclaredField(dateField);
        field.setAccessible(true);
        field.set(film, date);
        realm.update(new OnBaseAction() {
            @Override
            public void onAction() {
                // The finishing change goes through realm.update, the same path the tests use for
                // every change to a stored film.
                film.finish();
            }
        });
        return film;
    }

    private static void run() {
        // Calls onHandleIntent directly on the test thread with an empty intent; the idle that
        // follows drains any main-thread work the pass posted.
        Robolectric.buildService(TaskService.class).create().get().onHandleIntent(new Intent());
        TestApp.idle();
    }

    @Test
    public void dueFilmIsDevelopedAndSavedToTheGalleryWithAutoSave() throws Exception {
        Settings.saveAutoSavePhotos(true);
        // One second past its development date and one minute short of it, so exactly one film is
        // due.
        Film due = film("developmentDate", new Date(System.currentTimeMillis() - 1000));
        Film notDue = film("developmentDate", new Date(System.currentTimeMillis() + 60000));
        run();
        assertTrue(realm.getFilm(due.getId()).isDeveloped());
        assertFalse(realm.getFilm(notDue.getId()).isDeveloped());
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // The list is newest first, so index 1 is the due film's picture, which was saved before
        // the not-due one.
        Picture picture = realm.getPictureList().get(1);
        assertTrue(new File(gallery, new File(picture.getUrl()).getName()).isFile());
        // Only the developed film's picture is copied, so the app's folder holds exactly one file.
        assertEquals(1, gallery.list().length);
    }

    @Test
    public void filmInRedevelopmentIsRefilteredAndMarked() throws Exception {
        // Redevelopment began one second more than REDEVELOPMENT_TIME ago, so it is due on this
        // pass.
        final Film film = film("redevelopmentInitDate", new Date(System.currentTimeMillis() - Utils.REDEVELOPMENT_TIME - 1000));
        realm.update(new OnBaseAction() {
            @Override
            public void onAction() {
                film.setRedeveloped(false);
            }
        });
        final Picture picture = realm.getPictureList().get(0);
        // A newer picture of another film, which a pass over every picture would reach first.
        Thread.sleep(5);
        film("developmentDate", new Date());
        Picture other = realm.getPictureList().get(0);
        // Both files are removed, so a file that reappears shows which picture the service
        // rewrote.
        new File(picture.getUrl()).delete();
        new File(other.getUrl()).delete();
        run();
        // The picture is rewritten after run() returns, so the test polls for the file.
        TestApp.waitFor(() -> new File(picture.getUrl()).isFile());
        assertTrue(new File(picture.getUrl()).isFile());
        // The other film's picture is left untouched, so the pass handles only films in
        // redevelopment.
        assertFalse(new File(other.getUrl()).exists());
        Film marked = realm.getFilm(film.getId());
        assertTrue(marked.isDeveloped());
        assertTrue(realm.getFilmsInRedevelopment().isEmpty());
    }

    @Test
    public void newFilmTimerBroadcastsOnceItsTimeHasCome() throws Exception {
        final List<Intent> received = new java.util.ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(TaskService.TASK_RESULT));
        Settings.setCurrentFilmId(5L);
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("new_film_date", System.currentTimeMillis() - Utils.NEW_FILM_TIME + 300).commit();
        run();
        TestApp.waitFor(() -> !received.isEmpty());
        assertEquals("new film", received.get(0).getStringExtra(TaskService.TASK_MESSAGE));
        assertEquals(0L, Settings.getNewFilmDate());
        // Firing clears both the new-film date and the current film id set to 5 above.
        assertEquals(0L, (long) Settings.getFilmId());

        // A date already passed when the service starts is handled at once.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("new_film_date", System.currentTimeMillis() - Utils.NEW_FILM_TIME - 1000).commit();
        run();
        TestApp.waitFor(() -> received.size() > 1);
        // Exactly two broadcasts: the second run fires once for the overdue date, and the first
        // timer does not fire again.
        assertEquals(2, received.size());
        assertEquals(0L, Settings.getNewFilmDate());
    }

    @Test
    public void everyStartOfTheServiceSharesOneTimerThread() throws Exception {
        run();
        // Counted after a first run so that the second run can only add a thread if it creates a
        // new timer.
        long timers = timerThreads();
        run();
        assertEquals(timers, timerThreads());
    }

    private static long timerThreads() {
        // Threads named with the "Timer-" prefix, which is the default naming of java.util.Timer
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void sendNotificationPostsTheMessage() {
        TaskService.sendNotification(R.string.redevelopment_successfull, context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is looked up under notification id 100.
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals(context.getString(R.string.redevelopment_successfull),
                shadowOf(notification).getContentText());
    }
}
