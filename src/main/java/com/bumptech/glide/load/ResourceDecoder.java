package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.w;

import java.io.IOException;

/**
 * An interface for classes that can decode a resource from a given source.
 *
 * @param <T> The type of the source the resource is decoded from (InputStream,
 *            FileDescriptor).
 * @param <Z> The type of resource that will be decoded (Bitmap, Drawable).
 */
public interface ResourceDecoder<T, Z> {
  /** Returns {@code true} if this decoder can decode the given resource. */
  boolean handles(@NonNull T source, @NonNull Options options) throws IOException;

  /** Returns a decoded {@link w} for the given resource. */
  w<Z> decode(@NonNull T source, int width, int height, @NonNull Options options)
      throws IOException;
}
