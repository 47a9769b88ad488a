/*
 * Tests the time helpers in Utils, Film.mustBeDeveloped, and the defaults and persistence of
 * Settings. Delays count in milliseconds from a start time and turn negative once their period has
 * passed.
 */
package com.quaratia.film.fuji.camera.utils;


import com.quaratia.film.fuji.camera.TestApp;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.models.Film;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void delaysCountFromTheirStartAndTurnNegativeOnceDue() {
        long now = System.currentTimeMillis();
        // Started now, the delay is nearly all of DEVELOPMENT_TIME, and one second of slack covers
        // the time the call takes.
        assertTrue(Utils.getDevelopmentDelay(now) > Utils.DEVELOPMENT_TIME - 1000);
        // Started DEVELOPMENT_TIME plus one second ago, the delay is already a second past due.
        assertTrue(Utils.getDevelopmentDelay(now - Utils.DEVELOPMENT_TIME - 1000) < 0);
        assertTrue(Utils.getReDevelopmentDelay(now - Utils.REDEVELOPMENT_TIME - 1000) < 0);
        assertTrue(Utils.getNewFilmDelay(now) > 0);
        assertTrue(Utils.getDelay(new Date(now - 1)) < 0);

        Film film = new Film(new Date());
        // A film ended just now is not yet due, and moving its end date back past DEVELOPMENT_TIME
        // makes it due, so mustBeDeveloped follows the end date.
        assertFalse(film.mustBeDeveloped());
        film.setEndDate(new Date(now - Utils.DEVELOPMENT_TIME - 1000));
        assertTrue(film.mustBeDeveloped());
    }

    @Test
    public void durationsAndDatesAreFormatted() {
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s. 93784000 ms is one day of 86400 s plus
        // 7384 s, which is 2 h 3 min 4 s.
        assertEquals("01:02:03", Utils.formatDuration(3723000));
        assertEquals("1d 02:03:04", Utils.formatDuration(93784000));
        // A negative duration keeps its sign in front of the clock.
        assertEquals("-00:00:05", Utils.formatDuration(-5000));
        assertEquals("", Utils.formatDateTime(null));
    }

    @Test
    public void settingsStartWithTheirDefaultsAndKeepWhatIsSaved() throws Exception {
        // TestApp.start comes first, since the assertions below read Settings right away.
        TestApp.start();
        assertFalse(Settings.hasUserProLicence());
        assertTrue(Settings.getDateStampActive());
        assertEquals("yy MM dd", Settings.getDateStampFormat());
        assertEquals(0, (int) Settings.getDateStampYear());
        assertEquals(0L, (long) Settings.getFilmId());

        Settings.saveDateStampFormat("MM dd yy");
        Settings.saveThemeColor(4);
        Settings.setCurrentFilmId(7L);
        // Calling initialize again rereads what was saved, so the three values outlive a fresh
        // initialize.
        Settings.initialize(RuntimeEnvironment.getApplication());
        assertEquals("MM dd yy", Settings.getDateStampFormat());
        assertEquals(4, Settings.getThemeColor());
        assertEquals(7L, (long) Settings.getFilmId());
    }
}
