/*
 * Generic callback run with one selected item of type E.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnSelectAction<E> {
    void onSelect(E item);
}
