/*
 * Selection callback that receives an item of type E with its Long id.
 */
package com.quaratia.film.fuji.camera.utils;

public interface OnSelectDictionaryValueAction<E> {
    void onSelect(Long id, E item);
}
