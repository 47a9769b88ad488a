/*
 * Callback receiving one boxed Boolean, which as an object may be null.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnBaseCheckedAction {
    void onAction(Boolean value);
}
