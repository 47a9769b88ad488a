/*
 * Tests RealmDB as taken from Settings after TestApp.start in setUp. The helpers create pictures
 * and films through RealmDB itself. The tests then check picture ids, the development filters,
 * per-film counts and covers, and a closed copy that is reopened.
 */
package com.quaratia.film.fuji.camera.utils;

import com.quaratia.film.fuji.camera.TestApp;
import com.quaratia.film.fuji.camera.main.Settings;
import com.quaratia.film.fuji.camera.models.Film;
import com.quaratia.film.fuji.camera.models.Picture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RealmDBTest {

    private RealmDB realm;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        realm = Settings.getRealm();
    }

    private Picture picture(long id, Long filmId) throws InterruptedException {
        // Sleeping two milliseconds gives each new Date a later value than the one before, so
        // objects made in a row never share a creation time.
        Thread.sleep(2);
        // The third argument, the path without _original, is the one changeFilmCover is expected
        // to hand back.
        Picture picture = new Picture(id, "/none/" + id + "_original.jpg", "/none/" + id + ".jpg", "", new Date());
        picture.setFilmId(filmId);
        realm.createPicture(picture);
        return picture;
    }

    private Film film(final boolean finished, final boolean developed, final Boolean redeveloped) throws InterruptedException {
        Thread.sleep(2);
        final Film film = realm.createFilm();
        realm.update(new OnBaseAction() {
            @Override
            public void onAction() {
                if (finished) {
                    film.finish();
                }
                film.setDeveloped(developed);
                // A null redeveloped leaves that field as createFilm made it, which the filters
                // below tell apart from false.
                if (redeveloped != null) {
                    film.setRedeveloped(redeveloped);
                }
            }
        });
        return film;
    }

    private static List<Long> ids(List<Film> films) {
        List<Long> ids = new ArrayList<>();
        for (Film film : films) {
            ids.add(film.getId());
        }
        return ids;
    }

    @Test
    public void nextPictureIdStartsAtItsBaseThenFollowsTheHighest() throws Exception {
        // With no picture stored, the base id comes back.
        assertEquals(1234567890L, (long) realm.getNextPictureId());
        picture(1234567895L, 0L);
        picture(1234567890L, 0L);
        // 1234567895 + 1, even though the lower id was stored last, so the highest id counts and
        // not the latest.
        assertEquals(1234567896L, (long) realm.getNextPictureId());
    }

    @Test
    public void underDevelopmentFiltersTellNullFromFalseRedevelopment() throws Exception {
        // All five films differ in one flag. Only finished, undeveloped films with redeveloped
        // null or false are expected in any development. Null alone means waiting and false alone
        // means redeveloping; true, developed and unfinished films are left out.
        Film waiting = film(true, false, null);
        Film redeveloping = film(true, false, false);
        film(true, false, true);
        film(true, true, null);
        film(false, false, null);

        assertEquals(ids(List.of(waiting, redeveloping)), ids(realm.getFilmListUnderAnyDevelopment()));
        assertEquals(ids(List.of(waiting)), ids(realm.getFilmListUnderDevelopment()));
        assertEquals(ids(List.of(redeveloping)), ids(realm.getFilmsInRedevelopment()));
    }

    @Test
    public void filmPicturesAreCountedCoveredAndRemovedByFilm() throws Exception {
        final Film film = film(true, true, null);
        picture(1L, film.getId());
        picture(2L, film.getId());
        // Picture 3 belongs to film 99, so this film counts 2.
        picture(3L, 99L);
        assertEquals(2L, (long) realm.getPictureCountByFilm(film.getId()));

        realm.update(new OnBaseAction() {
            @Override
            public void onAction() {
                // Picture 2 is both the later one and the higher id; after the removal no picture
                // is left, and the empty string comes back.
                assertEquals("/none/2.jpg", realm.changeFilmCover(film.getId()));
                realm.removeFilmPicturesInTransaction(film.getId());
                assertEquals("", realm.changeFilmCover(film.getId()));
            }
        });
        assertEquals(0L, (long) realm.getPictureCountByFilm(film.getId()));
        // Only picture 3, of the other film, remains.
        assertEquals(1, realm.getPictureList().size());
    }

    @Test
    public void aClosedCopyReopensOnTheSameDatabase() throws Exception {
        // After close and reInit, the copy still sees a picture written through the original
        // instance, so both reach the same stored data.
        RealmDB copy = realm.copyInstance();
        copy.close();
        assertFalse(copy.isValid());
        copy.reInit();
        picture(1L, 0L);
        assertEquals(1, copy.getPictureList().size());
    }
}
