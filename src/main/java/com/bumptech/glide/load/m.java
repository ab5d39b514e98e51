package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface m {

    /** Adds the identifying data of this key to the given digest. */
    void updateDigest(@NonNull MessageDigest messageDigest);

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    /**
     * Charset used to turn key strings into bytes for digests, as Options does.
     */
    Charset CHARSET = Charset.forName("UTF-8");
}
