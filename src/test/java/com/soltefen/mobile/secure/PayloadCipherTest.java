package com.soltefen.mobile.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.soltefen.mobile.payload.model.PayloadBuilder;
import com.soltefen.mobile.payload.model.PayloadModel;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.SafeJsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** A payload encrypted with a group's AES key decrypts with that key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PayloadCipherTest {

    static CryptoEngine engine(byte[] key) {
        return CryptoRegistry.createCipher(5, null, Base64.encodeToString(key, Base64.NO_WRAP));
    }

    @Test
    public void payloadRoundTrip() {
        byte[] key = CryptoRegistry.generateKey(2, null);
        String sealed = Base64.encodeToString(engine(key).encryptTextToBytes("{\"report\":1}"), Base64.NO_WRAP);
        assertNotEquals("{\"report\":1}", new String(Base64.decode(sealed, Base64.NO_WRAP)));
        assertEquals("{\"report\":1}", engine(key).decryptText(sealed));
        assertEquals("snapshot", engine(key).decryptText(engine(key).encryptToString("snapshot".getBytes())));
    }

    @Test
    public void encryptedTextsKeepTheirSlashesInTheReport() throws Exception {
        // the encrypted texts go into SafeJsonObjects as the event store puts them
        SafeJsonObject control = new SafeJsonObject();
        JsonUtils.safePutString(control, "input", "__ENC_ab/cd_");
        PayloadBuilder.Builder builder = new PayloadBuilder.Builder(null);
        builder.payload = control;
        builder.texts = new JSONArray().put(control);
        JSONObject report = new JSONObject(new PayloadModel(builder, Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyList()).toJson());
        assertEquals("__ENC_ab/cd_", report.getJSONObject("payload").getString("input"));
        assertEquals("__ENC_ab/cd_", report.getJSONArray("texts").getJSONObject(0).getString("input"));
    }
}
