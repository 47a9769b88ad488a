/*
 * Selection callback taking film and settings ids, a picture id and a Boolean.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnSelectFilmAction {
    void onSelect(Long filmId, Long pictureSettingsId, String pictureId, Boolean isExisted);
}
