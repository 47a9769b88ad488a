/*
 * Declares make, which returns a T and may throw the listed reflection exceptions.
 */
package com.quaratia.film.fuji.camera.scaleView.decoder;

import java.lang.reflect.InvocationTargetException;

public interface DecoderFactory<T> {
  T make() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}
