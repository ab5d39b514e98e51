/*
 * Reads a whole file from the app's bundled assets into a String. It returns null instead of
 * throwing when the name is empty, no AssetManager is available or reading fails.
 */
package com.soltefen.mobile.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Help class to read from Android assets
 */
public class AssetReader {
    public static final Logger log = LoggerFactory.getLogger(AssetReader.class);
    /**
     * Stays null when constructed with a null context, which makes every read return null.
     */
    public AssetManager assetManager;

    public AssetReader(Context context){
        if(context != null) {
            assetManager = context.getAssets();
        }
    }

    public String readAsset(String fileName){
        String result = null;
        if(TextUtils.isEmpty(fileName)){
            log.log('s', "Ask to read from assets empty file name");
            return result;
        }
        if (assetManager == null) {
            log.log('s', "assetManager is null");
            return result;
        }
        try (InputStream stream = assetManager.open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1, so assets of any length are read
            // whole.
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            byte[] b = out.toByteArray();
            stream.close();
            // Bytes are decoded with the platform default charset.
            return new String(b);
        } catch (IOException e) {
            log.log('s', "failed to read file %s ", fileName, e);
        }
        return result;
    }
}
