package nortetor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app's start on its host (not a test): Robolectric creates the Application from the manifest
 * and launches the launcher activity, the main looper runs, and the screen that shows is printed
 * (the resumed activity and its texts). Activities that the shown one starts are followed.
 * Run with: mvn -q test-compile exec:exec@start
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        for (String name : new String[] {"nortetor.app.NBAppApplication", "nortetor.app.view.SplashScreenActivity"}) {
            try {
                Class.forName(name, false, AppStart.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println(name + " is not in the build (see the pom's build.excludes)");
                return;
            }
        }
        // the app's servers are the backend stand-in on this machine (stubs/nortetor/backend)
        System.setProperty("nortetor.backend", nortetor.backend.Backend.start());
        // and so is the capture SDK's collector
        System.setProperty("soltefen.collector", nortetor.backend.Backend.start().replaceAll("/$", ""));
        System.setProperty("soltefen.appKey", "app-1");
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void start() throws Exception {
            Context app = ApplicationProvider.getApplicationContext();
            System.out.println("Application: " + app.getClass().getName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int screens = 0; intent != null && screens < 4; screens++) {
                String name = intent.getComponent().getClassName();
                Class<? extends Activity> type;
                try {
                    type = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + " is not in the build (see the pom's build.excludes)");
                    return;
                }
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                // five seconds of the app's clock, in steps, with real time between them for the server's replies
                for (int step = 0; step < 50; step++) {
                    Thread.sleep(20);
                    Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                Activity shown = controller.get();
                System.out.println("Resumed: " + name);
                printTexts(shown.getWindow().getDecorView(), "  ");
                intent = Shadows.shadowOf(shown).getNextStartedActivity();
                if (intent != null) System.out.println("It starts: " + intent);
            }
        }

        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
