/*
 * Callback with no arguments; RealmDB.update and PicturesPicker.askForPermission run it.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnBaseAction {
    void onAction();
}
