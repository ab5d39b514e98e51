package nortetor.app.databinding;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import nortetor.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A data-binding layout gives its binding class with the layout's views bound to its fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until NBAppApplication is in the build
public class BindingTest {
    @Test
    public void homeScreenLayoutBindsItsViews() {
        View root = LayoutInflater.from(new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme))
                .inflate(R.layout.activity_home_screen, null);
        WebLoaderBaseBinding binding = new WebLoaderBinding(null, root);
        assertSame(root.findViewById(R.id.wvWebApps), binding.wvWebApps);
        assertSame(root.findViewById(R.id.llRegLoader), binding.llRegLoader);
        assertSame(root.findViewById(R.id.cnslAddPhotoLoader), binding.cnslAddPhotoLoader);
        assertSame(binding, root.getTag(androidx.databinding.library.R.id.dataBinding));
        assertNull(root.getTag());
    }
}
