package com.bumptech.glide.load;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.w;

/**
 * An interface for transforming loaded resources before they are displayed.
 *
 * @param <T> The type of resource that will be transformed.
 */
public interface Transformation<T> extends m {

  /**
   * Returns a w containing the transformed resource either the input resource if no
   * transformation is done, or a new w if a transformation is done.
   *
   * @param context    A {@link Context}.
   * @param resource   The w to transform.
   * @param outWidth   The ideal width of the transformed resource (this is not a strict requirement).
   * @param outHeight  The ideal height of the transformed resource (this is not a strict requirement).
   */
  @NonNull
  w<T> transform(@NonNull Context context, @NonNull w<T> resource, int outWidth, int outHeight);
}
