/*
 * Generic callback that receives one value of type T and returns nothing.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnReturnAction<T> {
    void onAction(T value);
}
