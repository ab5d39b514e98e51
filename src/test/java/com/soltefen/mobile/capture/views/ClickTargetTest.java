package com.soltefen.mobile.capture.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.soltefen.mobile.HybridConfig;
import com.soltefen.mobile.concurrent.UiThreadExecutorImpl;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.touch.PointerArray;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.tagging.SparseViewTags;
import com.soltefen.mobile.view.ViewInfo;
import com.soltefen.mobile.view.ViewTreeWalkers;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

/** The view a tap lands on, and the path and masking of the ViewInfo built for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClickTargetTest {
    Activity activity;
    Button ok, cancel;
    EditText password;
    MaskingManager masking;
    ServiceLocator locator;

    @Before
    public void screen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("secret");
        ok = new Button(activity);
        ok.setId(android.R.id.button1);
        cancel = new Button(activity);
        cancel.setText("Cancel");
        for (View v : new View[]{password, ok, cancel}) {
            v.setOnClickListener(x -> { });
            form.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        }
        activity.setContentView(form);
        shadowOf(Looper.getMainLooper()).idle();
        masking = new MaskingManager(new ViewStackTracker(), activity, new ViewTreeWalkers.DepthFirstWalker());
        SparseViewTags tags = new SparseViewTags();
        locator = new ServiceLocator() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T getService(int id) {
                return (T) (id == 7 ? masking : id == 16 ? tags : null);
            }
        };
    }

    EventInfo tapOn(View target) {
        Rect r = new Rect();
        target.getGlobalVisibleRect(r);
        EventInfo event = new EventInfo();
        event.action = EventAction.Tap;
        event.rootView = activity.getWindow().getDecorView();
        event.startPointers = new PointerArray(new Point[]{new Point(r.centerX(), r.centerY())}, 1, null);
        return event;
    }

    @Test
    public void tapFindsTheButtonUnderTheFinger() throws Exception {
        EventInfo event = tapOn(cancel);
        new ClickTargetProcessor(new HybridConfig(), new ViewTreeWalkers.DepthFirstWalker(), new SparseViewTags(), masking,
                new UiThreadExecutorImpl(error -> { }))
                .evaluate(event, Trigger.Touch);
        assertSame(cancel, event.view);
    }

    @Test
    public void viewInfoNamesThePathByIdOrClassAndIndex() {
        ViewInfoCreator creator = new ViewInfoCreator(locator, new ViewTreeWalkers.ParentChainVisitor(), new ViewTreeWalkers.DepthFirstWalker(), false);
        ViewInfo okInfo = creator.buildViewInfo(ok, tapOn(ok), true);
        ViewInfo cancelInfo = creator.buildViewInfo(cancel, tapOn(cancel), true);
        assertEquals("LinearLayout[0]>content[0]>LinearLayout[0]>button1[0]", okInfo.selector);
        // the second Button among the siblings, named by class
        assertEquals("LinearLayout[0]>content[0]>LinearLayout[0]>Button[1]", cancelInfo.selector);
        assertEquals("Cancel", cancelInfo.visualName);
    }

    @Test
    public void passwordInputIsMaskedAndCarriesNoText() {
        ViewInfoCreator creator = new ViewInfoCreator(locator, new ViewTreeWalkers.ParentChainVisitor(), new ViewTreeWalkers.DepthFirstWalker(), false);
        ViewInfo info = creator.buildViewInfo(password, tapOn(password), true);
        assertEquals(true, info.masked);
        assertNull(info.visualName);
        assertNull(info.text);
    }

    @Test
    public void twoUiActionsPostedFromAWorkerBothRun() throws Exception {
        UiThreadExecutorImpl ui = new UiThreadExecutorImpl(error -> { });
        AtomicInteger ran = new AtomicInteger();
        Thread worker = new Thread(() -> {
            ui.runOnUi(ran::incrementAndGet);
            ui.runOnUi(ran::incrementAndGet);
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.get());
    }

    @Test
    public void shownDialogIsDescribedUnderTheScreenBeneathIt() throws Exception {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Language").setMessage("Change the language?").create();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // as the dispatcher makes a shown dialog's event: named after the top screen
        EventInfo event = new EventInfo("session", "Activity");
        event.action = EventAction.Alert;
        event.rootView = dialog.getWindow().getDecorView();
        new ViewInfoCreator(locator, new ViewTreeWalkers.ParentChainVisitor(), new ViewTreeWalkers.DepthFirstWalker(), false)
                .evaluate(event, Trigger.Dialog);
        assertEquals("Language", event.viewInfo.text);
    }
}
