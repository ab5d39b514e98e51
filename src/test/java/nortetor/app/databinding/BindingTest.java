package nortetor.app.databinding;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;
import androidx.test.core.app.ApplicationProvider;

import nortetor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A data-binding layout gives its binding class, through the app's mapper, with its views bound. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // NBAppApplication needs Firebase initialized first
public class BindingTest {
    @Test
    public void splashLayoutGivesItsBinding() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme));
        SplashBaseBinding binding = DataBindingUtil.inflate(inflater, R.layout.activity_splash, null, false);
        assertTrue(binding instanceof SplashBinding);
        assertSame(binding.getRoot().findViewById(R.id.pbLoader), binding.pbLoader);
        assertSame(binding.getRoot().findViewById(R.id.retryBtn), binding.retryBtn);
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
    }
}
