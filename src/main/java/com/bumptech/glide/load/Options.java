package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

/**
 * A lightweight mapping system to hold key,value pairs where the key is
 * a {@link Option} and the value is a value defined by the Option.
 */
public final class Options implements m {
  public final androidx.collection.a<Option<?>, Object> values = new com.bumptech.glide.util.b<>();

  @SuppressWarnings("unchecked")
  public <T> T get(@NonNull Option<T> option) {
    // A key that is present returns its stored value, even a null one. Only an absent key falls
    // back to the option's a_4.
    return values.e(option) >= 0 ? (T) values.getOrDefault(option, null) : option.a_4;
  }

  @Override
  public void updateDigest(@NonNull MessageDigest messageDigest) {
    for (int i = 0; i < values.d_4; i++) {
      Option option = (Option) values.h(i);
      Object value = values.l(i);
      Option.b updater = option.b;
      // The key bytes are computed once and cached on the option.
      if (option.d == null) {
        option.d = option.c.getBytes(CHARSET);
      }
      // Each entry passes its cached key bytes and its value to the option's own updater. Keys and
      // values are not written to the digest directly here.
      updater.a(option.d, value, messageDigest);
    }
  }

  public void putAll(@NonNull Options options) {
    values.i(options.values);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{"
        + "values=" + values
        + '}';
  }
}
