/*
 * Realm-persisted record of one roll of film, keyed by the epoch milliseconds of its creation
 * time, tracking end, development and redevelopment dates plus finished and developed flags. init
 * stamps both id and creationDate, so a film built with the no-argument constructor needs init
 * before it is stored. The end, development and last-change getters fall back to the current time
 * when their field is unset, so they never return null.
 */
package com.quaratia.film.fuji.camera.models;

import android.support.annotation.NonNull;

import com.quaratia.film.fuji.camera.utils.Utils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Film extends RealmObject {

    /**
     * Stays null until init copies the creation time into it.
     */
    @PrimaryKey
    private Long id;
    private Date creationDate;
    private String firstPictureUrl;
    private Date endDate;
    private Date developmentDate;
    private Date redevelopmentDate;
    private Date redevelopmentInitDate;
    private boolean completed;
    /**
     * finished and developed start false; redeveloped starts null, so an unset state is kept apart
     * from false.
     */
    private Boolean finished = false;
    private  Boolean developed = false;
    private  Boolean redeveloped = null;

    /**
     * Realm requires a public no-argument constructor; call init afterwards to set id and
     * creationDate.
     */
    public Film(){}

    public Film(Date date){
        init(date);
    }


    public Long getId(){
        return id;
    }

    /**
     * A date of 1,000,000 ms gives id 1000000L and completed false.
     */
    public void init(Date date){
        id = date.getTime();
        creationDate = date;
        completed = false;
    }


    public void setEndDate(Date date){
        endDate = date;
    }

    /**
     * While no end date is set, an open film reads as ending now.
     */
    public Date getEndDate(){
        return (endDate == null) ? new Date() : endDate;
    }

    public void setFirstPictureUrl(String url){
        firstPictureUrl = url;
    }

    public String getFirstPictureUrl(){
        return firstPictureUrl;
    }

    /**
     * True only once endDate is set and Utils.getDevelopmentDelay, given its milliseconds, returns
     * a negative number.
     */
    public boolean mustBeDeveloped() {
        return (endDate != null && new Date() != null && Utils.getDevelopmentDelay(this.endDate.getTime()) < 0);
    }

    public void develop() {
        developed = true;
    }
    public void finish() {
        finished = true;
    }


    public boolean isDeveloped() {
        return developed;
    }
    public boolean isFinished() {
        return finished;
    }

    public void initDevelopmentDate() {
        developmentDate = getEndDateWithDelay();
    }

    @NonNull
    private Date getEndDateWithDelay() {
        return new Date();
    }


    /**
     * Unset means the current time is returned, not a stored one.
     */
    public Date getDevelopmentDate(){
        return developmentDate == null ? getEndDateWithDelay() : developmentDate;
    }


    /**
     * Integer division truncates toward zero, so a 5,999 ms gap gives delta 5 and passes, while
     * 6,000 ms gives 6 and fails; the window covers both past and future.
     */
    public boolean isValidDevelopmentTime(){
        Date now = new Date();
        // difference in seconds
        long delta = (now.getTime() - getDevelopmentDate().getTime()) / 1000;
        return delta <= 5  && delta >= -5;
    }

    public void setDeveloped(boolean developed) {
        this.developed = developed;
    }

    public void setRedeveloped(boolean redeveloped) {
        this.redeveloped = redeveloped;
    }

    public Date getImagesLastChange() {
        // Precedence is redevelopmentDate, then creationDate, then now.
        return (redevelopmentDate != null ? redevelopmentDate : (creationDate != null ? creationDate : new Date()));
    }

    public Date getRedevelopmentInitDate(){
        return redevelopmentInitDate;
    }

    public void setRedevelopmentDate(Date redevelopmentDate) {
        this.redevelopmentDate = redevelopmentDate;
    }
}
