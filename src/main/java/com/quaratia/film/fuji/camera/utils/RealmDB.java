/*
 * Wraps one Realm instance and runs the app's queries and writes on Film, Picture and
 * PictureSettings objects. The context constructor initialises Realm with a versioned
 * configuration and migration and opens the default instance, while the Realm constructor and
 * copyInstance wrap a given or newly opened instance. createPicture, createPictureSettings,
 * createFilm, update and removePicture open their own transaction, but
 * removeFilmPicturesInTransaction, changeFilmCover and removeFilm change objects without one, so
 * the caller must hold a write transaction, for example through update. Returned objects and
 * RealmResults are live, tied to this instance's thread and unusable after close.
 */
package com.quaratia.film.fuji.camera.utils;

import android.content.Context;

import com.quaratia.film.fuji.camera.main.fragments.PictureDetailsFragment;
import com.quaratia.film.fuji.camera.models.Film;
import com.quaratia.film.fuji.camera.models.Picture;
import com.quaratia.film.fuji.camera.models.manual.PictureSettings;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RealmDB {

	/**
	 * Built once and cached, so every instance opened here shares the same schema version and
	 * migration.
	 */
	private RealmConfiguration realmConfiguration;
	private Realm realm;

	public RealmDB(Context context) {
		// Realm.init must run before a configuration is built or an instance is opened.
		Realm.init(context);
		Realm.setDefaultConfiguration(getConfiguration());

		realm = Realm.getDefaultInstance();
	}

	/**
	 * Opens a separate instance with the same configuration; the caller must close the returned
	 * wrapper on its own.
	 */
	public RealmDB copyInstance() {
		return new RealmDB(Realm.getInstance(getConfiguration()));
	}

	private RealmConfiguration getConfiguration(){
		if(realmConfiguration==null){
			realmConfiguration = new RealmConfiguration.Builder()
					.schemaVersion(8) // Must be bumped when the schema changes
					.migration(new RealmMigrationClass()) // Migration to run instead of throwing an exception

					.build();
		}

		return realmConfiguration;
	}

	public RealmDB(Realm realmArg){
		realm = realmArg;
	}

	/**
	 * Returns every film, unsorted.
	 */
	public Collection<? extends Film> getFilmList(int page) {

		return realm.where(Film.class)
				.findAll();
	}

	public RealmResults<Picture> getPictureList() {
		return realm.where(Picture.class).findAllSorted("creationDate", Sort.DESCENDING);
	}


	public void close() {
		realm.close();
	}

	public void createPicture(Picture picture) {
		realm.beginTransaction();
		// copyToRealmOrUpdate inserts the object or overwrites the stored one with the same
		// primary key.
		realm.copyToRealmOrUpdate(picture);
		realm.commitTransaction();
	}

	public void createPictureSettings(PictureSettings ps) {
		realm.beginTransaction();
		realm.copyToRealmOrUpdate(ps);
		realm.commitTransaction();
	}

	public Film getFilm(Long filmId) {
		return realm.where(Film.class).equalTo("id", filmId).findFirst();
	}

	public Film createFilm() {
		Film result;

		realm.beginTransaction();
		Film item = new Film(new Date());
		// The returned managed copy is the live object; the unmanaged item built above is not
		// stored.
		result = realm.copyToRealm(item);
		realm.commitTransaction();

		return result;
	}

	/**
	 * Everything the action changes on managed objects of this instance is committed together.
	 */
	public void update(OnBaseAction action){
		realm.beginTransaction();
		action.onAction();
		realm.commitTransaction();
	}

	public RealmResults<Film> getDevelopedFilms() {
		return realm.where(Film.class)
				.equalTo("developed", true)
				.findAllSorted("creationDate", Sort.DESCENDING);
	}

	public List<Film> getAllFilmsWithPictures() {
		return realm.where(Film.class)
				.isNotNull("firstPictureUrl")
				.findAllSorted("creationDate", Sort.DESCENDING);
	}

	/**
	 * Finished, undeveloped films whose redeveloped flag is false or unset; a query failure yields
	 * an empty list.
	 */
	public List<Film> getFilmListUnderAnyDevelopment() {
		List<Film> list;

		try {
			list = realm.where(Film.class).
						equalTo("developed", false).
						equalTo("finished", true).
						beginGroup().
							equalTo("redeveloped",false).
							or().
							isNull("redeveloped").
						endGroup().
						findAll();
		} catch (Exception exception) {
			System.out.println(exception.getStackTrace());
			list = new ArrayList<>();
		}

		return list;
	}

	/**
	 * Like the query above, but redeveloped must be null, so films marked false are left out.
	 */
	public List<Film> getFilmListUnderDevelopment() {
		List<Film> list;
		try {
			list = realm.where(Film.class).
					equalTo("developed", false).
					equalTo("finished", true).
					isNull("redeveloped").
					findAll();
		} catch (Exception exception) {
			System.out.println(exception.getStackTrace());
			list = new ArrayList<>();
		}

		return list;
	}

	/**
	 * Opens its own transaction, so it must not be called while one is already open on this
	 * instance.
	 */
	public void removePicture(Long id) {
		Picture item = realm.where(Picture.class)
				.equalTo("id", id)
				.findFirst();

		if(item!=null) {
			realm.beginTransaction();
			item.deleteFromRealm();
			realm.commitTransaction();
		}
	}

	/**
	 * Deletes each picture's file through PictureDetailsFragment and then its object; needs a
	 * caller-held write transaction.
	 */
	public void removeFilmPicturesInTransaction(Long id) {
		List<Picture> items = realm.where(Picture.class).equalTo("filmId", id)
				.findAllSorted("creationDate", Sort.DESCENDING);

		for(Picture item : items){
			PictureDetailsFragment.removeFileFromOS(item.getUrl());
			item.deleteFromRealm();
		}
	}

	/**
	 * Uses the newest remaining picture, or an empty string when none is left; the film then has
	 * no cover. The caller must hold a write transaction.
	 */
	public String changeFilmCover(Long id) {
		Film film = getFilm(id);
		List<Picture> pictures = realm.where(Picture.class).equalTo("filmId", id)
				.findAllSorted("creationDate", Sort.DESCENDING);
		String firstPictureUrl = "";

		if(pictures.size()>0){
			// Sorted newest first, so index 0 is the picture with the latest creationDate.
			firstPictureUrl = pictures.get(0).getUrl();
		}

		// The film gets null when no picture remains, while the method then returns an empty
		// string.
		film.setFirstPictureUrl(pictures.size()>0 ? firstPictureUrl : null);

		return firstPictureUrl;
	}

	public void removeFilm(Long id) {
		Film item = getFilm(id);

		if(item !=null){
			// Deletes only the film object, not its pictures, and needs a caller-held write
			// transaction.
			item.deleteFromRealm();
		}
	}

	/**
	 * The next id is the current maximum plus one, for example 1234567895 gives 1234567896; with
	 * no pictures it starts at 1234567890. The lock is on this RealmDB object.
	 */
	public synchronized Long getNextPictureId(){
		Number item = realm.where(Picture.class).max("id");

		if(item==null){
			return 1234567890L;
		}

		return item.longValue() + 1;
	}

	/**
	 * True while the wrapped realm is open.
	 */
	public boolean isValid() {
		return !realm.isClosed();
	}

	public void reInit() {
		// Replaces the wrapped realm with a new instance from the cached configuration, building
		// it first when needed.
		realm = Realm.getInstance(getConfiguration());
	}

	public Realm getRealm() {
		return realm;
	}

	public List<Film> getNotFinishedFilms() {
		return realm.where(Film.class).equalTo("finished",false).findAll();
	}

	public List<Film> getFilmsInRedevelopment(){
		// equalTo false does not match null, so films with an unset redeveloped flag are excluded.
		return realm.where(Film.class).equalTo("redeveloped",false).findAll();
	}

	public Long getPictureCountByFilm(Long id) {
		return realm.where(Picture.class).equalTo("filmId", id).count();
	}

	public Picture getPicture(Long id) {
		return realm.where(Picture.class).equalTo("id", id).findFirst();
	}

	public PictureSettings getPictureSettings(Long id) {
		return realm.where(PictureSettings.class).equalTo("id", id).findFirst();
	}
}
