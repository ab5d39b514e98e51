package com.bumptech.glide.load;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.w;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

/**
 * A transformation that runs several transformations in series.
 *
 * <p>Transformations will be run in the order they are specified in this class's constructor.
 *
 * @param <T> The type of resource to be transformed.
 */
public class MultiTransformation<T> implements Transformation<T> {

  public final Collection<? extends Transformation<T>> transformations;

  /**
   * Rejects an empty list. Arrays.asList wraps the varargs array without copying it, so later
   * writes to that array show up here.
   */
  @SafeVarargs
  public MultiTransformation(@NonNull Transformation<T>... transformations) {
    if (transformations.length == 0) {
      throw new IllegalArgumentException(
          "MultiTransformation must contain at least one Transformation");
    }
    this.transformations = Arrays.asList(transformations);
  }

  @NonNull
  @Override
  public w<T> transform(@NonNull Context context, @NonNull w<T> resource, int outWidth,
      int outHeight) {
    // Each transformation receives the output of the one before it. The last output is returned,
    // and it may be the input itself.
    w<T> previous = resource;

    for (Transformation<T> transformation : transformations) {
      w<T> transformed = transformation.transform(context, previous, outWidth, outHeight);

      // Release intermediate results only: never the input resource, and never a resource that a
      // transformation handed back unchanged.
      if (previous != null
          && !previous.equals(resource)
          && !previous.equals(transformed)) {
        previous.d();
      }
      previous = transformed;
    }

    return previous;
  }

  @Override
  public void updateDigest(@NonNull MessageDigest md) {
    // Every transformation is keyed in order, so the same transformations in another order give a
    // different digest.
    for (Transformation<T> transformation : transformations) {
      transformation.updateDigest(md);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MultiTransformation) {
      MultiTransformation<?> that = (MultiTransformation<?>) o;
      // Equality follows list equality, so both order and each element's equals count.
      return transformations.equals(that.transformations);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return transformations.hashCode();
  }
}
