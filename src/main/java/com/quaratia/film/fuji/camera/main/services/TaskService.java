/*
 * Background service that, on each intent it handles, scans the stored films and schedules timers
 * for them. It sets a one-shot timer for the pending new-film date, per-film timers that mark
 * films developed when their time passes, and a chain of single timers that mark films redeveloped
 * while a background thread refilters their pictures. Timer callbacks run on the shared Timer
 * thread and pass their work to mHandler. There each job opens its own RealmDB copy, writes inside
 * realm.update and closes the copy. Id lists and flags keep the same film or task from being
 * scheduled twice by one instance.
 */
package com.quaratia.film.fuji.camera.main.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.quaratia.film.fuji.camera.R;
import com.quaratia.film.fuji.camera.main.FilterHelper;
import com.quaratia.film.fuji.camera.main.MainActivity;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.models.Film;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.utils.OnBaseAction;
import com.quaratia.film.fuji.camera.utils.RealmDB;
import com.quaratia.film.fuji.camera.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each handled intent triggers the same three scans, so it can be resent at any time to pick up
 * newly added films.
 */
public class TaskService extends IntentService {

    /**
     * Action of the local broadcast sent when the new-film date is reached; TASK_MESSAGE carries
     * the text "new film".
     */
    public static final String TASK_RESULT = "com.quaratia.film.fuji.camera.main.services.TaskService.REQUEST_PROCESSED";
    public static final String TASK_MESSAGE = "com.quaratia.film.fuji.camera.main.services.TaskService.TASK_MSG";
    public static final String KEY_RESET_TIMER = "KEY_RESET_TIMER";

    private static final String      TAG         = "Task Service";
    /**
     * Set in onHandleIntent; updateActivityUI relies on that having run first, which holds because
     * the new-film timer is only scheduled from there.
     */
    private              LocalBroadcastManager broadcaster;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructed
     * the service, not to the IntentService worker or the Timer thread.
     */
    private final        Handler     mHandler    = new Handler();
    /**
     * One timer thread for every instance: a task scheduled by one instance still runs after the
     * next intent is handled by another.
     */
    private static       Timer       mTimer;
    /**
     * Per instance, so it only stops this instance from scheduling a second new-film timer.
     */
    private              boolean     newFilmTaskIsRunning  = false;
    /**
     * True while a FilmReDevelopedTimerTask is pending, which keeps redevelopment timers to one at
     * a time.
     */
    private              boolean     redevelopmentIsRunning  = false;
    /**
     * Synchronized because ids are added on the worker thread and removed on the background
     * HandlerThread.
     */
    private              List<Long>  filmIdsInRedevelopment           = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Ids with a FilmDevelopedTimerTask pending; added on the worker thread, removed on the
     * mHandler thread.
     */
    private              List<Long>  filmIdsInDevelopment           = Collections.synchronizedList(new ArrayList<Long>());
    private              Handler     mBackgroundHandler;

    public TaskService() {
        super("TaskService");
    }

    /**
     * The name argument is not used; the worker thread is named after the class.
     */
    public TaskService(String name) {
        super(TaskService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Starts one HandlerThread lazily, so redevelopFilm jobs run one at a time in the order they
     * were posted, off the worker thread.
     */
    private Handler getBackgroundHandler(){
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */

    @Override
    protected void onHandleIntent(final Intent intent) {
        System.out.println("TaskService onHandleIntent just executed");

        // initRealm copies Settings.getRealm(), so it must be set before any of the tasks below
        // run.
        if (Settings.getRealm() == null) {
            Settings.initialize(getApplicationContext());
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

        this.broadcaster = LocalBroadcastManager.getInstance(this);

        final String intentType = intent.getStringExtra("INTENT_TYPE");

        // A stored date of 0 is treated as no pending new film.
        if (Settings.getNewFilmDate() != 0  && !this.newFilmTaskIsRunning) {
            this.startTaskForNewFilm();
        }

        startTaskForRedevelopment();

        startTaskForFilmDevelopment();
    }

    /**
     * Films whose delay has passed are marked in one transaction. For the others only one timer is
     * set, and when it fires its callback rescans, which schedules the next.
     */
    private void startTaskForRedevelopment() {

        if (mTimer == null) {
            mTimer = new Timer();
        }


        final RealmDB realm = initRealm();

        final List<Film> items = realm.getFilmsInRedevelopment();

        realm.update(new OnBaseAction() {
            @Override
            public void onAction() {
                for (Film item : items) {
                    final Long filmId = item.getId();
                    // An id is in this list from the moment its redevelopFilm job is posted until
                    // it has run, so a rescan does not post it again.
                    if (!filmIdsInRedevelopment.contains(filmId)) {
                        // The result is used as a millisecond delay. For example, an init date
                        // that makes it -1000 marks the film at once, while 60000 sets a timer one
                        // minute ahead.
                        long redevelopmentDelay = Utils.getReDevelopmentDelay(item.getRedevelopmentInitDate().getTime());
                        // Added before the post so the id is already present if another scan runs
                        // before the job starts; remove(filmId) takes a Long, so it removes the
                        // value rather than an index.
                        filmIdsInRedevelopment.add(filmId);
                        getBackgroundHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                redevelopFilm(filmId);
                                filmIdsInRedevelopment.remove(filmId);
                            }
                        });

                        if (redevelopmentDelay < 0) {//Film ready
                            item.setRedeveloped(true);
                            item.setDeveloped(true);
                            item.setRedevelopmentDate(new Date());
                        } else if (!redevelopmentIsRunning) {
                            mTimer.schedule(new FilmReDevelopedTimerTask(item.getId()), redevelopmentDelay);
                            redevelopmentIsRunning = true;
                        }
                    }
                }
            }
        });
        realm.close();

    }

    private void redevelopFilm(Long filmId) {

        // Runs on the background HandlerThread, so it opens its own copy. Only the pictures of
        // this film are refiltered.
        RealmDB localRealm = initRealm();

        // Runs the query on the raw Realm of the copy, filtering pictures by their filmId field.
        List<Picture> pictures = localRealm.getRealm().where(Picture.class).equalTo("filmId", filmId).findAll();

        for (Picture picture:pictures) {
            Bitmap originBitmap = Utils.readBitmap(picture.getUrlNoFilter());
            if (originBitmap == null) {
                // The loop stops at the first picture whose unfiltered bitmap cannot be read, so
                // later pictures keep their current file.
                break;
            }

            // Each filtered file overwrites the picture's filtered url, using the picture's
            // creation date as input to the filter.
            Utils.saveFile(picture.getUrl(),
                    FilterHelper.filterBitmap(getApplicationContext(), originBitmap, picture.getCreationDate()));

            // The source bitmap is recycled after saving, so only one full-size source is held at
            // a time.
            originBitmap.recycle();
        }
        localRealm.close();
    }

    /**
     * Creates a film and records its id as the restored-picture film. In one transaction it then
     * deletes every unfinished film except the current one and the new one.
     */
    private void startSpecialTask() {
        Log.i(TAG, "Start Special Task");
        final RealmDB realm = initRealm();
        try {
            final Film film = realm.createFilm();
            Settings.setRestoredPictureFilmId(film.getId());
            final List<Film> items = realm.getNotFinishedFilms();

            //Update Films and Pictures
            realm.update(new OnBaseAction() {
                @Override
                public void onAction() {
                    Picture firstPhoto = null;
                    boolean hasFirstPicture = false;

                    for (Film item : items) {

                        if (!item.getId().equals(Settings.getFilmId()) && !item.getId().equals(film.getId())) {

                            item.deleteFromRealm();

                        }

                    }

                    if (hasFirstPicture) {
                        String url = firstPhoto.getUrl();
                        film.setFirstPictureUrl(url);
                        film.setEndDate(firstPhoto.getCreationDate());

                        film.finish();
                        film.develop();
                    } else {
                        film.deleteFromRealm();
                    }
                }
            });
        } catch (Exception exception) {
            // Any failure is only printed; the finally block still closes the copy.
            exception.printStackTrace();
        } finally {
            realm.close();
        }
    }

    private boolean specialTaskHasBeenStarted() {
        return Settings.specialTaskHasBeenStarted();
    }

    /**
     * Unlike redevelopment, every film still in development gets its own timer, tracked in
     * filmIdsInDevelopment.
     */
    private void startTaskForFilmDevelopment() {

        if (mTimer == null) {
            mTimer = new Timer();
        }

        final RealmDB realm = initRealm();

        final List<Film> items = realm.getFilmListUnderDevelopment();

        realm.update(new OnBaseAction() {
            @Override
            public void onAction() {
                for (Film item : items) {
                    // A negative delay means the development date has passed. A delay of 0 goes to
                    // the timer branch and fires right away.
                    long developmentDelay = Utils.getDelay(item.getDevelopmentDate());
                    if (developmentDelay < 0) {
                        //Film ready
                        item.develop();
                        // Runs inside the same update call, with the same copy that is closed
                        // afterwards.
                        if (Settings.getAutoSavePhotosEnabled()) {
                            Utils.copyPicturesToGallery(item.getId(), realm, getApplicationContext());
                        }
                    }
                    else if (!filmIdsInDevelopment.contains(item.getId())){
                        // Ids stay in the list until FilmDevelopedTimerTask removes them, so a
                        // rescan while the timer is pending schedules nothing new.
                        filmIdsInDevelopment.add(item.getId());
                        mTimer.schedule(new FilmDevelopedTimerTask(item.getId()), developmentDelay);
                    }
                }
            }
        });
        realm.close();

    }

    private RealmDB initRealm() {
        // Each task works on a fresh copy and closes it itself, so no instance is shared across
        // timer runs or threads.
        return Settings.getRealm().copyInstance();
    }

    private void startTaskForNewFilm() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        long delay = Utils.getNewFilmDelay(Settings.getNewFilmDate());

        // A date that has already passed is handled at once.
        mTimer.schedule(new TimeDisplayTimerTask(), Math.max(delay, 0));
        // Cleared in the finally of TimeDisplayTimerTask, and also in FilmDevelopedTimerTask.
        this.newFilmTaskIsRunning = true;
    }

    /**
     * id is a string resource for the text. Every call uses notification id 100, so a new
     * notification replaces the one still shown.
     */
    public static void sendNotification(int id, Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 and flags 0 mean repeated calls get the same PendingIntent opening
        // MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(id))
                        .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(100, notificationBuilder.build());
    }

    /**
     * Fires when the new-film date is reached. It broadcasts the event, then clears the stored
     * date and resets the current film id to 0.
     */
    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            // Work is moved from the Timer thread to mHandler so Settings and the broadcaster are
            // used on the handler's thread.
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        updateActivityUI();
                        Settings.clearNewFilmDate();
                        Settings.setCurrentFilmId(0L);
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        // Runs even when a step throws, so a later intent can schedule the
                        // new-film timer again.
                        TaskService.this.newFilmTaskIsRunning = false;
                    }
                }
            });
        }
    }

    private void updateActivityUI() {
        Intent intent = new Intent(TASK_RESULT);
        intent.putExtra(TASK_MESSAGE, "new film");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Marks one film redeveloped and developed when its delay ends, then restarts the scan to
     * schedule the next film waiting in redevelopment.
     */
    class FilmReDevelopedTimerTask extends TimerTask {

        private final Long filmId;

        public FilmReDevelopedTimerTask(Long filmId) {
            this.filmId = filmId;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    final RealmDB realm = initRealm();
                    try {
                        final Film film = realm.getFilm(filmId);
                        // The early return still passes through finally, so the flag is cleared
                        // and the rescan still happens.
                        if (film == null) {
                            return;
                        }
                        realm.update(new OnBaseAction() {
                            @Override
                            public void onAction() {
                                film.setRedeveloped(true);
                                film.setDeveloped(true);
                                film.setRedevelopmentDate(new Date());
                            }
                        });
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        realm.close();
                        // Cleared before the rescan so that startTaskForRedevelopment may schedule
                        // a new timer.
                        redevelopmentIsRunning = false;
                        startTaskForRedevelopment();
                    }
                }
            });
        }
    }

    /**
     * Develops one film when its timer fires and copies its pictures to the gallery if auto-save
     * is on. It then rescans so films added meanwhile are scheduled.
     */
    class FilmDevelopedTimerTask extends TimerTask {

        private final Long filmId;

        public FilmDevelopedTimerTask(Long filmId) {
            this.filmId = filmId;
        }

        @Override
        public void run() {
            // A one-element array lets the inner Runnable store the film and the finally block
            // read it.
            final Film[] film = new Film[1];
            mHandler.post(new Runnable() {
                public void run() {
                    final RealmDB realm = initRealm();
                    try {
                        film[0] = realm.getFilm(filmId);
                        // Skips a missing film, and a film already developed whose development
                        // time is not valid.
                        if (film[0] == null || (film[0].isDeveloped() && !film[0].isValidDevelopmentTime())) {
                            return;
                        }
                        realm.update(new OnBaseAction() {
                            @Override
                            public void onAction() {
                                film[0].develop();
                            }
                        });
                        if (Settings.getAutoSavePhotosEnabled()) {
                            Utils.copyPicturesToGallery(filmId, realm, getApplicationContext());
                        }
                        // Runs before finally removes this film's id, so the rescan still sees it
                        // as scheduled.
                        startTaskForFilmDevelopment();
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        TaskService.this.newFilmTaskIsRunning = false;
                        if (film[0] != null) {
                            // remove is given a Long, so it removes that id by value, not by
                            // index.
                            filmIdsInDevelopment.remove(film[0].getId());
                        }
                        realm.close();
                    }
                }
            });
        }
    }

    /**
     * Stops the background thread and clears the handler, so a later getBackgroundHandler call
     * starts a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundHandler != null) {
            // quitSafely, available from API 18, still delivers messages already due; quit drops
            // every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }
}
