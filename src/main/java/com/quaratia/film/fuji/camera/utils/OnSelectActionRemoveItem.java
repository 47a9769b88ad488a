/*
 * Selection callback that receives its item as an untyped Object.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnSelectActionRemoveItem {
    void onSelect(Object item);
}
