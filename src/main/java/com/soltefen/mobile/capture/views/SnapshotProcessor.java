/*
 * Decides for each event whether to capture a screen snapshot, and when it does, paints the
 * visible window hierarchy into a bitmap, masks text regions and stores the encoded image on the
 * event. evaluate runs the checks in order: registered trigger, sensitivity rules, the minimum
 * delay for touch and web triggers, top view present, foreground state and swipe masking. It then
 * takes painterLock, prepares a bitmap sized to the top view and runs the strategy registered for
 * the trigger. Every strategy ends in runPainter, which runs UiThreadPaintTask on the UI thread,
 * waits for it, and masks afterwards if the task did not. cpuTime and maskedOnUiThread carry
 * results from runPainter back to evaluate, which resets them in its finally block; load refreshes
 * the tunables from configuration.
 */
package com.soltefen.mobile.capture.views;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.m.SdkHelpers;

import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.concurrent.MainThreadCheck;
import com.soltefen.mobile.concurrent.UiThreadExecutor;
import com.soltefen.mobile.config.CompressionConfig;
import com.soltefen.mobile.config.CompressionSettings;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.errors.TaskInterruptedException;
import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.TextInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.events3.SensitiveScreenRules;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.monitor.DeviceStateMonitor;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.Converter;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;
import com.soltefen.mobile.viewhook.HookTarget;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class will be in charge of rendering the snapshots.
 */
public class SnapshotProcessor extends EventProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(SnapshotProcessor.class);
    /**
     * Filled only in the constructor, with Touch, Activity, Fragment and Dialog; evaluate returns
     * Processed without a snapshot for any trigger that is not a key here.
     */
    public final Map<Trigger, SnapshotStrategy> triggerStrategies;

    /**
     * Minimum gap in milliseconds between snapshots for Touch and Web triggers; load converts the
     * configured seconds, so 0.5 becomes 500.
     */
    public float minimumDelayMs;
    /**
     * When false, evaluate returns Processed right after the sensitivity checks, before the lock
     * is taken.
     */
    public boolean takeSnapshot;
    /**
     * When false, UiThreadPaintTask skips hooked targets tagged "FlutterActivity".
     */
    public boolean flutterRendering;
    /**
     * When true, UiThreadPaintTask draws the masks itself if any target is both visible and
     * hooked; otherwise runPainter masks after the wait.
     */
    public boolean maskOnUiThread;
    /**
     * Read only by the Touch strategy: All always paints, Load paints only while
     * viewManager.hasActiveWindow is set, and any other value, null included, makes touches return
     * BitmapNotTaken.
     */
    public SnapshotMode snapshotMode;

    /**
     * Shared mappers for applyMasks: mode 0 yields bounds of items that are unmasked or have empty
     * text, mode 1 yields bounds only for empty text, and NULLABLE_MAPPER yields bounds of masked
     * items.
     */
    public static final ModeValueMapper FIRST_MODE_MAPPER = new ModeValueMapper(0);
    public static final ModeValueMapper SECOND_MODE_MAPPER = new ModeValueMapper(1);
    public static final NullableValueMapper NULLABLE_MAPPER = new NullableValueMapper(null);
    /**
     * Duration of the last UI-thread task, written by runPainter, copied to event.cpuTime and
     * reset to 0 in evaluate's finally block.
     */
    public long cpuTime = 0;
    /**
     * Records whether the last task masked on the UI thread; it is used only in the slow-snapshot
     * log and reset in the same finally block.
     */
    public boolean maskedOnUiThread = false;

    /**
     * Held from renderer.prepare until bitmap.restore, so only one evaluate call uses the
     * painter at a time.
     */
    public final Lock painterLock = new ReentrantLock();

    /**
     * Turns each collected TextSnapshot into its TextInfo so that runPainter can report them
     * through event.addSensitiveViews.
     */
    public final Converter<TextSnapshot, TextInfo> valueExtractor = new Converter<TextSnapshot, TextInfo>() {
        @Override
        public TextInfo convert(TextSnapshot input) {
            return input.element;
        }
    };

    /**
     * Updated only when a Touch or Web snapshot passes the delay check, so skipped events do not
     * push the window forward.
     */
    public long lastSnapshotTime = 0;
    public final CompressionSettings compressionSettings;
    public final BitmapRenderer renderer;
    public final ViewStackTracker viewManager;
    public final DeviceStateMonitor deviceStateMonitor;
    public final ViewMaskingProvider maskingProvider;
    public final UiThreadExecutor uiThreadExecutor;
    public final ViewCollector hierarchyBuilder;
    /**
     * Read once at construction and passed with the event type to
     * compressionSettings.selectSettings.
     */
    public final int densityDpi = ((DeviceInfo) config.getService(13)).densityDpi;
    public final UiThreadExecutor.ThreadCheck threadConfig;

    /**
     * Pulls its collaborators from the service locator and sets defaults that match load's
     * defaults: 500 ms, every flag true, mode All.
     */
    public SnapshotProcessor(BitmapRenderer renderer, CompressionSettings compressionSettings, ServiceLocator serviceLocator, ViewCollector hierarchyBuilder, UiThreadExecutor.ThreadCheck threadConfig) {
        super(serviceLocator);
        triggerStrategies = new HashMap<Trigger, SnapshotStrategy>();
        viewManager = serviceLocator.getService(1);
        minimumDelayMs = 500;
        maskingProvider = serviceLocator.getService(7);
        this.renderer = renderer;
        this.compressionSettings = compressionSettings;
        uiThreadExecutor = serviceLocator.getService(9);
        takeSnapshot = true;
        flutterRendering = true;
        this.hierarchyBuilder = hierarchyBuilder;
        maskOnUiThread = true;
        deviceStateMonitor = serviceLocator.getService(25);
        this.threadConfig = threadConfig;
        snapshotMode = SnapshotMode.All;
        triggerStrategies.put(Trigger.Touch, new SnapshotStrategy() {
            @Override
            public SnapshotResult paint(final EventInfo event, final BitmapRenderer.CanvasOps bitmap) throws TaskInterruptedException {
                // Starts false, so a snapshotMode that is neither All nor Load leaves touches
                // ignored.
                Boolean hasActiveWindow = false;
                if(SnapshotMode.All == snapshotMode) {
                    hasActiveWindow = true;
                }
                else if(SnapshotMode.Load == snapshotMode) {
                    hasActiveWindow = viewManager.hasActiveWindow;
                    // Consuming the flag lets each window activation allow at most one touch
                    // snapshot in Load mode.
                    viewManager.hasActiveWindow = false;
                }

                if(!hasActiveWindow) {
                    LOG.log('d',"Touch event should be ignored");
                    return SnapshotResult.BitmapNotTaken;
                }

                final View topView = event.view;
                if (topView == null) {
                    LOG.log('w', "No view associated with latest user action, snapshot skipped");
                    // Failure makes evaluate return Discard, unlike BitmapNotTaken, which returns
                    // Processed.
                    return SnapshotResult.Failure;
                }
                return runPainter(SnapshotProcessor.this, bitmap, event) ? SnapshotResult.BitmapTaken : SnapshotResult.BitmapNotTaken;
            }
        });

        // Activity, Fragment and Dialog share this strategy, which has no mode or view check and
        // always paints.
        SnapshotStrategy sharedStrategy = new SnapshotStrategy() {
            @Override
            public SnapshotResult paint(EventInfo event, BitmapRenderer.CanvasOps bitmap) throws TaskInterruptedException {
                return runPainter(SnapshotProcessor.this, bitmap, event) ? SnapshotResult.BitmapTaken : SnapshotResult.BitmapNotTaken;
            }
        };

        triggerStrategies.put(Trigger.Activity, sharedStrategy);
        triggerStrategies.put(Trigger.Fragment, sharedStrategy);
        triggerStrategies.put(Trigger.Dialog, sharedStrategy);
    }

    /**
     * Runs the UI-thread paint task and returns whether it ran to completion; it also publishes
     * the task's duration and masking mode through the processor fields that evaluate reads.
     */
    public static boolean runPainter(SnapshotProcessor processor,
                                     final BitmapRenderer.CanvasOps bitmap,
                                     final EventInfo event) throws TaskInterruptedException {
        final UiThreadPaintTask task = processor.new UiThreadPaintTask(bitmap, event, null);
        // Blocks the calling thread while the task runs on the UI thread, with 10 as the wait
        // bound; a TaskInterruptedException propagates to evaluate, which logs it and returns
        // Processed.
        processor.uiThreadExecutor.runOnUiAndWait(task, 10L);
        // When the task did not mask on the UI thread, the same masks are drawn here on the
        // calling thread from the items it collected.
        if (!task.masked) {
            processor.applyMasks(bitmap, processor.resolveLayer(event), task.collectedItems);
        }
        // Collected items are reported as sensitive views whether masking happened here or on the
        // UI thread.
        event.addSensitiveViews(SdkHelpers.mapNotNull(task.collectedItems, processor.valueExtractor));
        processor.cpuTime = task.durationMs;
        processor.maskedOnUiThread = task.masked;
        return task.finished;
    }

    @Override
    public ProcessResult evaluate(EventInfo event, Trigger trigger) {
        // Starts from takeSnapshot and can still be cleared by the delay check below.
        boolean allowed = takeSnapshot;
        if (!triggerStrategies.containsKey(trigger)) {
            LOG.log('d', "Event due to trigger method %s should not be handled by the snapshot processor", trigger);
            return ProcessResult.Processed;
        } else if (SensitiveScreenRules.isSensitiveLevel(event.sensitivityLevel)) {
            LOG.log('d', "Sensitive Activity should not be handled by the snapshot processor");
            event.excludedFromSnapshot = true;
            return ProcessResult.Processed;
        } else {
            // An active fragment excludes the snapshot when its parsed level is sensitive, or when
            // the event is a swipe and its label is masked.
            for (Pair<String, Integer> fragmentInfo : viewManager.activeEvents) {
                int fragmentLevel = maskingProvider.parseHash(fragmentInfo.first);
                if ((EventAction.Swipe == event.action && maskingProvider.isMaskedLabel(fragmentInfo.first)) || SensitiveScreenRules.isSensitiveLevel(fragmentLevel)) {
                    LOG.log('d', "Excluding snapshot on fragment %s as sensitive screen configuration forbid it", event.fragmentName);
                    event.excludedFromSnapshot = true;
                    return ProcessResult.Processed;
                }
            }
            // Only Touch and Web are throttled; with a 500 ms gap and the last snapshot at 1000, a
            // touch at 1300 is skipped and leaves 1000 in place, while one at 1600 passes and
            // stores 1600.
            if (allowed && (Trigger.Touch == trigger || Trigger.Web == trigger)) {
                long snapShotTime = System.currentTimeMillis();
                if ((float) (snapShotTime - lastSnapshotTime) < minimumDelayMs) {
                    LOG.log('d', "Snapshot should not be taken as the last 1 occurred less then %f milliseconds ago ago", minimumDelayMs);
                    allowed = false;
                } else {
                    lastSnapshotTime = snapShotTime;
                }
            }
            if (!allowed) {
                LOG.log('d', "Snapshot should not be taken for this session");
                return ProcessResult.Processed;
            } else {
                View topView = viewManager.getTopView();
                if (topView == null) {
                    LOG.log('w', "Current application root view is null, can't take screenshot");
                    return ProcessResult.Processed;
                } else if (viewManager.inBackground) {
                    LOG.log('w', "Taking snapshot when application is in the background is not allowed. event %s is rejected", trigger);
                    return ProcessResult.Discard;
                } else {
                    if (EventAction.Swipe == event.action) {
                        Activity topActivity = viewManager.getTopActivity();
                        // Uses the top activity's name when there is one and falls back to the
                        // name recorded on the event.
                        String activityName = topActivity != null ? MaskingManager.getActivityName(topActivity) : event.activityName;
                        if (maskingProvider.isMaskedLabel(activityName)) {
                            LOG.log('d', "Excluding snapshot on activity %s as sensitive screen configuration forbid it", activityName);
                            event.excludedFromSnapshot = true;
                            return ProcessResult.Processed;
                        }
                    }
                    // Stored on the event before painting, so it stays set even if capture fails
                    // later.
                    CompressionConfig selectedConfig = compressionSettings.selectSettings(densityDpi, event.eventType);
                    event.compressionConfig = selectedConfig;
                    BitmapRenderer.CanvasOps bitmap = null;
                    boolean success = false;
                    try {
                        try {
                            // Waits up to 20 ms on the main thread and 500 ms elsewhere; success
                            // also tells the finally block whether to unlock.
                            success = painterLock.tryLock(((MainThreadCheck) threadConfig).isMainThread() ? 20 : 500, TimeUnit.MILLISECONDS);
                            if (!success) {
                                LOG.log('e', "could not acquire lock for painter");
                                event.putExtra("snapshotPainter", "Could not acquire lock for painter");
                                return ProcessResult.Processed;
                            } else {
                                // The bitmap is sized to the top view and scaled by the selected
                                // config's factor.
                                bitmap = renderer.prepare(topView.getWidth(), topView.getHeight(), compressionSettings.pixelConfig, selectedConfig.getScaleFactor());
                            }
                        } catch (IllegalStateException e) {
                            LOG.log('e', "painter is already in process, Snapshot should not be taken for this event");
                            event.putExtra("snapshotPainter", "painter is already in process, Snapshot is not taken for this event");
                            return ProcessResult.Processed;
                        } catch (InterruptedException e) {
                            LOG.logException('e', "could not acquire lock for painter", e);
                            event.putExtra("snapshotPainter", "could not acquire lock for painter, error = " + e.getMessage());
                            return ProcessResult.Processed;
                        }
                        if (LOG.isEnabled()) {
                            logScreenSizes(topView.getWidth(), topView.getHeight(), selectedConfig.getScaleFactor());
                        }
                        SnapshotResult snapshotResult = null;
                        try {
                            // get cannot return null here because evaluate already returned for
                            // any trigger not in the map.
                            snapshotResult = triggerStrategies.get(trigger).paint(event, bitmap);
                        } catch (TaskInterruptedException e) {
                            LOG.logException('e', "Snapshot was aborted, this event won't have a snapshot", e);
                            return ProcessResult.Processed;
                        } catch (WrappedCauseRuntimeException e) {
                            LOG.logException('e', "Failed to run action on UI thread, this event won't have a snapshot", e);
                            return ProcessResult.Processed;
                        } catch (Exception e) {
                            LOG.logException('e', "Failed taking snapshot", e);
                            LOG.log('i', "Recycling painter object");
                            renderer.reset();
                            return ProcessResult.Discard;
                        }
                        if (snapshotResult == SnapshotResult.Failure) {
                            LOG.log('w', "Failed to take a snapshot !!");
                            return ProcessResult.Discard;
                        } else if (snapshotResult != SnapshotResult.BitmapNotTaken && !event.excludedFromSnapshot) {
                            event.snapshot = bitmap.encode(selectedConfig.getEncoding());
                            event.hasSnapshot = true;
                            ProcessResult processResult = ProcessResult.Processed;
                            // Exceeding the device's duration threshold only adds a log line; both
                            // branches return Processed.
                            if (cpuTime > deviceStateMonitor.snapshotDurationThreshold) {
                                LOG.log('s', "cpu process time for event %s took %d which exceed threshold of %d. Screen Hierarchy: %s. maskOnUiThread: %b", String.format("Event at activity %s. Action %s", event.activityName, event.action), cpuTime, deviceStateMonitor.snapshotDurationThreshold, viewManager.describeStack(), maskedOnUiThread);
                                return processResult;
                            } else {
                                return processResult;
                            }
                        } else {
                            LOG.log('d', "Snapshot should not be taken for this event");
                            return ProcessResult.Processed;
                        }
                    } finally {
                        // Runs on every return after the lock attempt, early ones included: it
                        // publishes cpuTime, restores the bitmap, resets the shared fields and
                        // releases the lock.
                        event.cpuTime = cpuTime;
                        try {
                            if(bitmap != null) {
                                bitmap.restore();
                            }
                        } catch (Exception e) {
                            LOG.logException('e', "Exception when trying to recycle painter object", e);
                            LOG.log('i', "Recycling painter object");
                            renderer.reset();
                        }
                        // Reset so that the next evaluate, which may report before painting, never
                        // sees a stale duration.
                        cpuTime = 0;
                        maskedOnUiThread = false;
                        // Only a lock actually acquired is released, because unlocking a
                        // ReentrantLock the thread does not hold throws
                        // IllegalMonitorStateException.
                        if (success) {
                            painterLock.unlock();
                        }

                    }
                }
            }
        }
    }

    /**
     * Resolves the masking layer configured for the event's fragment, falling back to its activity.
     * Returns 0 when neither has one.
     */
    public final int resolveLayer(EventInfo event) {
        // A fragment id takes precedence: with no fragment id and an activity id of 1, the result
        // is 1.
        Integer fragmentHashId = maskingProvider.parseId(event.fragmentName);
        if (fragmentHashId != null) {
            return fragmentHashId;
        }
        Integer activityHashId = maskingProvider.parseId(event.activityName);
        if (activityHashId != null) {
            return activityHashId;
        }
        return 0;
    }

    /**
     * With layer 0, black rects cover items that are unmasked or have empty text, then
     * surface.paint covers masked items; any other layer only blacks out items with empty text.
     */
    public final void applyMasks(BitmapRenderer.CanvasOps bitmap, int layer, Collection<TextSnapshot> snapshot) {
        bitmap.drawRects(SdkHelpers.mapNotNull(snapshot, layer == 0 ? FIRST_MODE_MAPPER : SECOND_MODE_MAPPER),
                bitmap.renderer.surface.blackPaint);
        if (layer == 0) {
            bitmap.drawRects(SdkHelpers.mapNotNull(snapshot, NULLABLE_MAPPER),
                    bitmap.renderer.surface.paint);
        }
    }

    public final void logScreenSizes(int width, int height, int scale) {
        LOG.log('d', "Scale factor %d", scale);
        LOG.log('d', "Current Screen size (width : %d, height : %d)", width, height);
        // Integer division: 1080 by 2340 at scale 2 logs height 1170 and width 540.
        LOG.log('d', "after scale factor Height : %d, Width : %d", (height / scale), (width / scale));
    }

    @Override
    public void load(ConfigNode node) {
        // Seconds become milliseconds; the default 0.5 gives 500.
        minimumDelayMs = node.getFloat("minimumSecondsDelayBetweenSnapshot", 0.5f) * 1000;
        takeSnapshot = node.getBoolean("takeSnapshot", Boolean.TRUE);
        flutterRendering = node.getBoolean("enableFlutterRendering", Boolean.TRUE);
        maskOnUiThread = node.getBoolean("maskOnUIThread", Boolean.TRUE);
        // A string that maps to neither All nor Load leaves the Touch strategy ignoring touches.
        snapshotMode = SdkHelpers.enumOrNull(SnapshotMode.class, node.getString("snapshotMode", "All"));
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        // Listens to every configuration type rather than a subset.
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    @Override
    public String toString() {
        return SnapshotProcessor.class.getSimpleName();
    }

    public static class ModeValueMapper implements Converter {
        public final int mode;

        public ModeValueMapper(int mode) {
            this.mode = mode;
        }

        @Override
        public Object convert(Object input) {
            TextSnapshot i = (TextSnapshot) input;
            // Mode 0 returns bounds for unmasked items or empty text, any other mode only for
            // empty text, and null otherwise.
            return (mode == 0 && !i.config.isMasked()) || TextUtils.isEmpty(i.text) ? i.bounds : null;
        }
    }

    public static class NullableValueMapper implements Converter {

        public NullableValueMapper(DefaultConstructorMarker marker) {
        }

        @Override
        public Object convert(Object input) {
            TextSnapshot i = (TextSnapshot) input;
            // Returns bounds only for masked items, so the second layer-0 pass covers exactly what
            // the first pass left out.
            return i.config.isMasked() ? i.bounds : null;
        }
    }

    /**
     * Performed on the UI thread by runPainter; the caller reads finished, durationMs, masked and
     * collectedItems after the wait returns.
     */
    public class UiThreadPaintTask implements UiThreadExecutor.UiAction  {
        public final BitmapRenderer.CanvasOps painter;
        public final EventInfo event;
        public final Collection<TextSnapshot> collectedItems;
        /**
         * Volatile because it is written on the UI thread and read by the waiting caller.
         */
        public volatile boolean finished;
        public volatile long durationMs;
        public boolean masked;

        public UiThreadPaintTask(BitmapRenderer.CanvasOps painter, EventInfo event, DefaultConstructorMarker marker) {
            this.painter = painter;
            this.event = event;
            finished = false;
            durationMs = 0;
            // A set, so an item collected for several targets is reported once.
            collectedItems = new HashSet<TextSnapshot>();
        }

        @Override
        public void execute() {
            long start = System.currentTimeMillis();
            long maskDuration = 0;
            ArrayDeque<HookTarget> viewTree = (ArrayDeque<HookTarget>) viewManager.getVisibleElements();
            int layer = resolveLayer(event);
            // Mask on the UI thread when the hierarchy contains a float window
            if (maskOnUiThread) {
                // Set once and kept for every target of this run, even if only one target
                // qualifies.
                for (HookTarget target : viewTree) {
                    if (target.isVisible() && target.isHooked()) {
                        LOG.log('i', "About to mask on UI thread as window hierarchy contains at least 1 float window. hierarchy depth: %d. float window %s", viewTree.size(), target);
                        masked = true;
                        break;
                    }
                }
            }

            // Only hooked targets are painted; the rest are only logged.
            for (HookTarget target : viewTree) {
                if (target.isHooked()) {
                    Activity activity = target.getActivity();
                    String className = activity != null ? MaskingManager.getActivityName(activity) : event.activityName;
                    String fragmentClass = event.fragmentName;

                    // Refresh the painter's masked labels for layer 1
                    if (layer == 1) {
                        // For layer 1, hiddenViews is rebuilt for each hooked target, keyed by the
                        // lowercase hash of each non-empty text, so dispatchEvent for that target
                        // sees only its own entries.
                        Collection<TextSnapshot> textInfoCollection = hierarchyBuilder.collectMatching(className, fragmentClass, target.getRootView(), target.isVisible(), target.hashCode());
                        painter.renderer.surface.hiddenViews.clear();
                        if (!SdkHelpers.isEmpty(textInfoCollection)) {
                            for (TextSnapshot item : textInfoCollection) {
                                if (!TextUtils.isEmpty(item.text)) {
                                    painter.renderer.surface.hiddenViews.put(ViewUtils.hashLowerCase(item.text.toCharArray()), item.config);
                                }
                            }
                        }
                    }
                    // Skips the target only when it is tagged "FlutterActivity" and
                    // flutterRendering is false.
                    if (!(!"FlutterActivity".equals(target.getTag()) || flutterRendering)) {
                        continue;
                    }
                    target.dispatchEvent(painter, event);
                    // Collected again after dispatchEvent, so the items reflect the target's state
                    // after painting.
                    Collection<TextSnapshot> textInfoCollection = hierarchyBuilder.collectMatching(className, fragmentClass, target.getRootView(), target.isVisible(), target.hashCode());
                    if (!masked) {
                        collectedItems.addAll(textInfoCollection);
                        continue;
                    }
                    // Only the masking time is measured here; it feeds the debug log and not
                    // durationMs.
                    long maskStart = System.currentTimeMillis();
                    applyMasks(painter, layer, textInfoCollection);
                    maskDuration += System.currentTimeMillis() - maskStart;
                    collectedItems.addAll(textInfoCollection);
                } else {
                    LOG.log('s', "ViewElement not visible %s", target);
                }
            }
            // Set only at the end, so an exception earlier in the loop leaves it false and
            // runPainter reports BitmapNotTaken.
            finished = true;
            durationMs = System.currentTimeMillis() - start;
            LOG.log('d', "total run on UI thread %d mls, only mask %d mls", durationMs, maskDuration);
        }
    }

    public interface SnapshotStrategy {
        SnapshotResult paint(EventInfo event, BitmapRenderer.CanvasOps bitmap) throws TaskInterruptedException;
    }

    /**
     * evaluate encodes only on BitmapTaken, returns Processed on BitmapNotTaken and Discard on
     * Failure.
     */
    public enum SnapshotResult {
        BitmapTaken,
        BitmapNotTaken,
        Failure,
    }

    public enum SnapshotMode {
        Load,
        All,
    }
}
