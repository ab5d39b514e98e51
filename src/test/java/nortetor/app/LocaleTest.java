package nortetor.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import nortetor.app.common.LocaleContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The language the user chose is what the screens' context is wrapped in. */
@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
    @Test
    public void wrapAppliesChosenLanguage() {
        Context app = ApplicationProvider.getApplicationContext();
        Context wrapped = LocaleContextWrapper.wrap(app, "ta");
        assertEquals("ta", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
