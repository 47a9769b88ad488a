/*
 * Supplier-style callback: onAction takes no argument and returns a T.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnSourceAction<T> {
    T onAction();
}
