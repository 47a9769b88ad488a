/*
 * Realm-persisted photo record holding paths to the filtered image, the unfiltered image and an
 * optional thumbnail, plus timestamps and the id of its film. The full constructor stamps
 * creationDate with the current time, and filmId is attached afterwards through setFilmId.
 * getUrlForAdapter chooses the thumbnail when one is present and the main url otherwise.
 */
package com.quaratia.film.fuji.camera.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Picture extends RealmObject {

    @PrimaryKey
    private Long id;
    private String url;
    private String urlNoFilter;
    private String thumbnailUrl;
    private Date creationDate;
    private Date lastModifyDate;
    private Date photoDate;
    /**
     * Refers to a Film id; stays null until setFilmId is called.
     */
    private Long filmId;

    /**
     * The unfiltered path comes before the filtered one; lastModifyDate and filmId stay null here.
     */
    public Picture(Long pictureID, String pathNoFilter, String path, String thumbnailUrl, Date photoDate){
        this.id = pictureID;
        this.url = path;
        this.urlNoFilter = pathNoFilter;
        creationDate = new Date();
        this.thumbnailUrl = thumbnailUrl;
        this.photoDate = photoDate;
    }

    /**
     * No-argument constructor required by Realm.
     */
    public Picture(){}

    public String getUrl(){
        return url;
    }

    public Long getId(){return id;}
    public String getUrlNoFilter(){return urlNoFilter;}

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastModifyDate() {
        return lastModifyDate;
    }
    public void setLastModifyDate(Date lastModifyDate) {
        this.lastModifyDate = lastModifyDate;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * A null or empty thumbnail falls back to url; every call also prints the thumbnail value to
     * standard output.
     */
    public String getUrlForAdapter(){
        System.out.println("Thumbnail: " + getThumbnailUrl());
        return (getThumbnailUrl() == null || "".equals(getThumbnailUrl())) ? getUrl() : getThumbnailUrl();
    }

    public Date getPhotoDate() {
        return photoDate;
    }

    public void setFilmId(Long filmId) {
        this.filmId = filmId;
    }
}
