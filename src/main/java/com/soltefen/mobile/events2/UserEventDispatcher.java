/*
 * Turns app callbacks (touches, key presses, orientation changes, activity and fragment lifecycle,
 * and payloads delivered through an EventListener) into EventInfo records, adds screen context,
 * runs them through a chain from ProcessorChains and adds them to the EventQueue. Most callbacks
 * go through dispatchEvent, which fills screen info and then runs an EventWorker inline or hands
 * it to the TaskScheduler. The activity, custom, stats and crash paths build their EventWorker
 * directly. Activity events from onActivityDestroyed and fragment events from
 * onFragmentStateChanged are delayed on the scheduler by screenRenderDelayMs. Callbacks share
 * lastTouch for dropping repeated pointers, a ViewStackTracker flag that marks an orientation
 * change so the next delayed activity event counts as tilt-triggered, and the ScreenTracker page
 * history that populateScreenInfo trims to find the previous page.
 */
package com.soltefen.mobile.events2;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.ErrorReporter;
import com.soltefen.mobile.ScreenNamed;
import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.events.BaseEventQueue;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events.EventQueue;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.FatalExceptionHandler;
import com.soltefen.mobile.events.NamedTimestamp;
import com.soltefen.mobile.events.ServiceHolder;
import com.soltefen.mobile.httpcapture.HttpTransaction;
import com.soltefen.mobile.capture.views.EventProcessor;
import com.soltefen.mobile.capture.views.ProcessorChains;
import com.soltefen.mobile.events.touch.Pointers;
import com.soltefen.mobile.events.touch.detection.TouchListener;
import com.soltefen.mobile.errors.ReportableException;
import com.soltefen.mobile.errors.SimpleRuntimeException;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.events3.ActivityEventListener;
import com.soltefen.mobile.events3.FragmentEventListener;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.events3.ObjectEventListener;
import com.soltefen.mobile.events3.OrientationChangedListener;
import com.soltefen.mobile.events3.ViewEventListener;
import com.soltefen.mobile.events3.ViewMaskingProvider;
import com.soltefen.mobile.device.DeviceId;
import com.soltefen.mobile.device.DeviceInfoCollector;
import com.soltefen.mobile.viewstack.ViewElementFactory;
import com.soltefen.mobile.viewstack.ViewStackTracker;
import com.soltefen.mobile.viewstack.ViewTypes.ViewType;
import com.soltefen.mobile.monitor.ScreenTracker;
import com.soltefen.mobile.monitor.ViewMetrics;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.webview.event.DomEvent;
import com.soltefen.mobile.webview.event.EncodedBody;
import com.soltefen.mobile.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Turns touch, key, lifecycle, fragment, orientation and listener callbacks into EventInfo
 * records, processes them with a processor chain and adds them to the event queue.
 */
public class UserEventDispatcher implements EventTriggers,
        TouchListener,
        ActivityEventListener,
        ObjectEventListener,
        OrientationChangedListener,
        ConfigListener,
        FragmentEventListener {
    public static final Logger LOGGER = LoggerFactory.getLogger(UserEventDispatcher.class);

    /**
     * Receives each processed event through addEvent. The fatal-crash handler also casts it to
     * BaseEventQueue to drain it directly.
     */
    public final EventQueue eventQueue;
    /**
     * Source of the session id that every EventInfo built here is stamped with.
     */
    public final DeviceId sessionTracker;
    /**
     * Supplies the top activity, view and screen names, the current view type, the active-events
     * list and the background flags read while events are built.
     */
    public final ViewStackTracker appState;
    public final ProcessorChains eventProcessors;
    public final ScreenTracker screenHistory;
    public final TaskScheduler scheduler;
    public final ErrorReporter errorReporter;
    /**
     * Called with onViewEvent before each event is processed and with onViewEventDelayed and the
     * elapsed time after it.
     */
    public final ViewEventListener metricsRecorder;
    /**
     * Turns a page name into the numeric screenId stored on each event.
     */
    public final ViewMaskingProvider indexer;

    /**
     * Pointers of the last touch that was dispatched. A touch callback with equal pointers is
     * dropped as a repeat. It is updated only after a dispatch, so dropped touches leave it
     * unchanged.
     */
    public Pointers lastTouch;
    /**
     * Delay before the activity and fragment tasks run on the scheduler. load replaces it from
     * configuration, and tasks scheduled afterwards use the new value.
     */
    public long screenRenderDelayMs = 700L;
    /**
     * Copied into each touch event as touchSlop. It can be overridden by load.
     */
    public int pixelRadius = 100;

    /**
     * Stores the collaborators, then registers one callback per EventListener.EventType on
     * objectEventListener. Each callback reads its inputs from the EventPayload attribute map
     * under fixed keys.
     */
    public UserEventDispatcher(EventQueue eventsQueue,
                               ProcessorChains eventsProcessors,
                               final TaskScheduler scheduler,
                               DeviceId sessionTracker,
                               EventListener objectEventListener,
                               ViewStackTracker appState,
                               ErrorReporter errorReporter,
                               ServiceHolder serviceHolder,
                               ScreenTracker screenHistory,
                               ViewMaskingProvider indexer,
                               ViewEventListener metricsRecorder) {
        this.eventProcessors = eventsProcessors;
        this.scheduler = scheduler;
        this.sessionTracker = sessionTracker;
        this.eventQueue = eventsQueue;
        this.appState = appState;
        this.errorReporter = errorReporter;
        this.screenHistory = screenHistory;
        this.indexer = indexer;
        this.metricsRecorder = metricsRecorder;
        objectEventListener.addCallback(
                EventListener.EventType.Error, new FatalExceptionHandler(serviceHolder, new EventListener.EventCallback() {
                    @Override
                    public void handle(EventPayload event) {
                        LOGGER.log('d', "On error event %s", event);
                        // nonFatal is true only when isFatalException is exactly Boolean.FALSE. It
                        // decides both whether the crash event is enqueued and whether the queue
                        // is flushed.
                        boolean nonFatal = Boolean.FALSE.equals(event.attributes.get("isFatalException"));
                        String topActivityName = appState.getTopActivityName();
                        EventInfo crashEventInfo = new EventInfo(sessionTracker.getUuid(), topActivityName);
                        crashEventInfo.action = EventAction.UnHandledException;
                        Throwable exception = (Throwable)event.attributes.get("exception");
                        Map crashThreads = (Map) event.attributes.get("runningThreads");
                        Thread currentThread = (Thread) event.attributes.get("currentThread");
                        // These casts unbox, so the payload must carry crashDuration as a Long and
                        // isFatalException as a Boolean.
                        long crashDuration = ((Long) event.attributes.get("crashDuration")).longValue();
                        boolean isFatal = ((Boolean) event.attributes.get("isFatalException")).booleanValue();
                        crashEventInfo.eventType = EventType.crashReport;
                        crashEventInfo.throwable = exception;
                        crashEventInfo.currentThread = currentThread;
                        crashEventInfo.allStackTraces = crashThreads;
                        crashEventInfo.crashSource = crashDuration;
                        crashEventInfo.crashMetadata = isFatal;
                        // anrSequenceCount is optional. When absent, crashState keeps its default.
                        Integer anrSequenceCount = (Integer) event.attributes.get("anrSequenceCount");
                        if(anrSequenceCount != null) {
                            crashEventInfo.crashState = anrSequenceCount;
                        }
                        // This path skips dispatchEvent, so screen info and screenId are filled
                        // here before the crash chain runs.
                        populateScreenInfo(crashEventInfo);
                        crashEventInfo.screenId = indexer.parseId(crashEventInfo.pageName);
                        EventWorker dynamicAttributesEventWorker = new EventWorker(Trigger.Crash,
                                crashEventInfo);
                        // The event is added to the queue only for non-fatal crashes. A fatal
                        // crash event is not enqueued; it is passed to onEventsHandled below
                        // together with the queued events.
                        dynamicAttributesEventWorker.processEvent(eventProcessors.crashChain(), nonFatal);
                        // Flush the queue only if have fatal crash
                        if(!nonFatal){
                            // The eventQueue must be a BaseEventQueue whose store is an
                            // events2.EventQueue, or these casts throw.
                            BaseEventQueue baseEventQueue = (BaseEventQueue) eventQueue;
                            boolean locked = false;
                            try {
                                // Waits at most 5 units of the queue's lockTimeUnit. If the lock
                                // is not obtained, the flush is abandoned and the crash event goes
                                // no further.
                                locked = baseEventQueue.lock.tryLock(5L, baseEventQueue.lockTimeUnit);
                                if (!locked) {
                                    BaseEventQueue.logger.log('d', "Stop onApplicationTerminate for crash event info=%s", crashEventInfo);
                                    return;
                                }
                                baseEventQueue.flushPending();
                                BaseEventQueue.logger.log('d',
                                        "On onApplicationTerminate crashEventInfo=%s eventsQueue=%s, currentCache=%s",
                                        crashEventInfo, baseEventQueue.store, baseEventQueue.currentBatch);
                                // Drains every stored batch using the queue's batchLimit, then
                                // appends the current unsent batch so stored events come before
                                // it. The combined list and the crash info are handed to
                                // onEventsHandled in one call.
                                List pendingEvents = ((com.soltefen.mobile.events2.EventQueue) baseEventQueue.store).drainAllBatches(baseEventQueue.batchLimit);
                                pendingEvents.addAll(baseEventQueue.currentBatch);
                                baseEventQueue.onEventsHandled(pendingEvents, crashEventInfo, true);
                            } catch (InterruptedException e) {
                                BaseEventQueue.logger.log('w',
                                        "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
                            } finally {
                                // Unlocks only when tryLock succeeded, since releasing a lock that
                                // was never taken would throw.
                                if (locked) {
                                    baseEventQueue.lock.unlock();
                                }
                            }
                        }
                    }
                }));

        objectEventListener.addCallback(EventListener.EventType.ViewFocusedChanged, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {

                // A null payload is only logged. No event is produced.
                if(payload != null) {

                    LOGGER.log('d', "On Event for event %s", payload.type);

                    String screenName = null;

                    // The screen name comes from the Context attribute only when it is a String.
                    // Otherwise the EventInfo starts with a null screen name, and
                    // populateScreenInfo fills pageName from topScreenName or stays empty.
                    Object context = payload.attributes.get("Context");
                    if (context instanceof String) {
                        screenName = (String) context;
                    }

                    EventPayload finalPayload = payload;
                    EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), screenName);
                    eventInfo.action = EventAction.SetText;
                    eventInfo.view = finalPayload.view;

                    // FocusTime is copied only when it is a Long. Any other type, or a missing
                    // value, leaves focusTime at its default.
                    if(finalPayload.attributes.get("FocusTime") instanceof Long){
                        eventInfo.focusTime = (Long) finalPayload.attributes.get("FocusTime");
                    }

                    dispatchEvent(Trigger.View, eventInfo, false);

                } else {
                    LOGGER.log('w', "event notification with null parameters !");
                }
            }
        });

        objectEventListener.addCallback(EventListener.EventType.WebViewEvent, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                LOGGER.log('d', "On hybrid dom event");
                DomEvent domEvent = (DomEvent) payload.attributes.get("dom");
                String topActivityName;
                // The DOM element's tagName serves as the screen name when a DomEvent is present.
                // Otherwise the top activity name is used.
                if (domEvent != null) {
                    topActivityName = domEvent.tagName;
                } else {
                    topActivityName = appState.getTopActivityName();
                }
                EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), topActivityName);
                if (domEvent != null) {
                    eventInfo.action = domEvent.action;
                    eventInfo.location = domEvent.position;
                } else {
                    // Without a DomEvent, the timestamp is set here. This keeps it positive, so
                    // the EventWorker constructor does not read domEvent.timestamp, which it would
                    // do for a Web trigger.
                    eventInfo.timestamp = System.currentTimeMillis();
                }
                eventInfo.domEvent = domEvent;
                eventInfo.view = payload.view;
                // the page's window, which click-like events carry for their click maps
                eventInfo.rootView = payload.view.getRootView();
                // Runs inline on the calling thread. The Web trigger also makes assignSource mark
                // the event with source 1.
                dispatchEvent(Trigger.Web, eventInfo, false);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.DialogPopup, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                LOGGER.log('d', "onDialog event triggered post delay ");
                EventInfo dialogEventInfo = new EventInfo(sessionTracker.getUuid(), appState.getTopActivityName());
                dialogEventInfo.action = EventAction.Alert;
                dialogEventInfo.rootView = payload.rootView;
                dispatchEvent(Trigger.Dialog, dialogEventInfo, false);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.StartScreenName, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                // Runs processActivity at once on the calling thread, with tiltTriggered set to
                // true and payload.view as the root. processActivity reads the activity's class,
                // so a top activity must exist.
                processActivity(payload.view, appState.getTopActivity(), System.currentTimeMillis(), true);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.Custom, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), appState.getTopActivityName());
                eventInfo.eventType = EventType.custom;
                // The custom event's name is carried in the payload's viewId, and its whole
                // attribute map becomes the event parameters.
                eventInfo.eventName = payload.viewId;
                eventInfo.eventParams = payload.attributes;
                populateScreenInfo(eventInfo);
                eventInfo.screenId = indexer.parseId(eventInfo.pageName);
                // Custom and Stats events skip dispatchEvent. They fill screen info themselves,
                // process inline with a fixed chain and always enqueue.
                new EventWorker(Trigger.Custom, eventInfo).processEvent(eventProcessors.customChain(), true);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.PayLoad, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                // PayLoad events use httpTransaction.startTime as their timestamp in EventWorker,
                // so the rawhttp attribute has to be present.
                HttpTransaction requestResponseInfo = (HttpTransaction) payload.attributes.get("rawhttp");
                LOGGER.log('d', "On PayLoad event, requestResponseInfo=%s", requestResponseInfo);
                EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), appState.getTopActivityName());
                eventInfo.eventType = EventType.rawCapture;
                eventInfo.httpTransaction = requestResponseInfo;
                dispatchEvent(EventTriggers.Trigger.PayLoad, eventInfo, false);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.PageUnload, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                LOGGER.log('d', "On PageUnload event");
                ViewMetrics metrics = (ViewMetrics) payload.attributes.get("PageUnloadMetrics");
                Map<Object, ViewMetrics> fragmentsMetrics = (Map<Object, ViewMetrics>) payload.attributes.get("PageUnloadFragmentsMetrics");
                Class clazz = payload.viewClass;

                String topActivityName;

                // A non-empty payload label wins over the current top activity name as the screen
                // the page unload is reported for.
                if (!TextUtils.isEmpty(payload.label)) {
                    topActivityName = payload.label;
                } else {
                    topActivityName = appState.getTopActivityName();
                }
                EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), topActivityName);
                eventInfo.action = EventAction.PageUnload;
                eventInfo.targetClass = clazz;
                eventInfo.viewMetrics = metrics;
                eventInfo.fragmentMetrics = fragmentsMetrics;
                dispatchEvent(Trigger.PageUnload, eventInfo, false);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.Debug, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                LOGGER.log('d', "On Debug event");
                String screenName = (String) payload.attributes.get("message");
                String warn = (String) payload.attributes.get("errorMessage");
                // The payload must hold timestamp as a Long and id as an Integer; these casts
                // unbox them.
                long timestamp = (long) payload.attributes.get("timestamp");
                int errorCode = (int) payload.attributes.get("id");
                Collection<Map<String, Object>> prev = (Collection<Map<String, Object>>) payload.attributes.get("prev");
                String sessionId = sessionTracker.getUuid();
                EventInfo eventInfo = new EventInfo(sessionId, errorCode, screenName, timestamp, warn, prev);
                dispatchEvent(EventTriggers.Trigger.Debug, eventInfo, false);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.Background, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload event) {
                LOGGER.log('d', "On AppBackground event");
                EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), appState.getTopActivityName());
                eventInfo.action = EventAction.Background;
                dispatchEvent(Trigger.AppBackground, eventInfo, false);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.DomBlob, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                LOGGER.log('d', "On dom blob event");
                EncodedBody encodedBody = (EncodedBody) payload.attributes.get("dom");
                EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), appState.getTopActivityName());
                eventInfo.eventType = EventType.userEvent;
                eventInfo.encodedBody = encodedBody;
                eventInfo.action = EventAction.Tap;
                // Uses the checked dispatch, so the event runs on the scheduler unless a popup,
                // dialog or floating window is on top.
                dispatchEventChecked(Trigger.View, eventInfo);
            }
        });

        objectEventListener.addCallback(EventListener.EventType.Stats, new EventListener.EventCallback() {
            @Override
            public void handle(EventPayload payload) {
                EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), appState.getTopActivityName());
                eventInfo.eventType = EventType.deviceStats;
                // The device statistics event carries the shared DeviceInfoCollector instance. It
                // is processed with the crash chain under the Metrics trigger and always enqueued.
                eventInfo.deviceInfo = DeviceInfoCollector.instance;
                populateScreenInfo(eventInfo);
                eventInfo.screenId = indexer.parseId(eventInfo.pageName);
                new EventWorker(Trigger.Metrics, eventInfo).processEvent(eventProcessors.crashChain(), true);
            }
        });
    }

    /**
     * Produces a Back action on the top view, processed inline under the Key trigger.
     */
    @Override
    public void onObjectDeactivated(Object source) {
        LOGGER.log('d', "On Back Key clicked");
        EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), appState.getTopActivityName());
        eventInfo.action = EventAction.Back;
        eventInfo.rootView = appState.getTopView();
        dispatchEvent(Trigger.Key, eventInfo, false);
    }

    /**
     * Only logs. No event is produced.
     */
    @Override
    public void onObjectActivated(Object source) {
        LOGGER.log('d', "On Menu Key clicked");
    }

    @Override
    public void onDetectorConnected(Object detector) {
        LOGGER.log('d', "connected to detector %s", detector);
    }

    /**
     * Drops a null pointer set or one equal to the previous touch. Otherwise it builds a touch
     * event at the pointer position, with the configured slop, and dispatches it threaded unless
     * an overlay view type is on top.
     */
    @Override
    public void onTouch(Object source, Pointers pointers, EventAction action, View rootView) {
        if (pointers == null || pointers.equals(lastTouch)) {
            LOGGER.log('w', "drop event after repeat it %s", lastTouch);
        } else {
            String activeViewName = appState.getTopActivityName();
            EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), activeViewName);
            eventInfo.action = action;
            eventInfo.location = pointers.getPosition();
            eventInfo.startPointers = pointers;
            eventInfo.rootView = rootView;
            eventInfo.touchSlop = pixelRadius;
            dispatchEventChecked(Trigger.Touch, eventInfo);
            lastTouch = pointers;
        }

    }


    /**
     * Same as onTouch, but records the previous pointers as startPointers and the new ones as
     * endPointers. Only the new pointers are compared with, and stored as, lastTouch.
     */
    @Override
    public void onTouchTransition(Object source, Pointers pointers,
                                  Pointers oldPointers,
                                  EventAction eventAction, View rootView) {
        if (pointers == null || pointers.equals(lastTouch)) {
            LOGGER.log('w', "drop event after repeat it %s", lastTouch);
        } else {
            String activeViewName = appState.getTopActivityName();
            EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), activeViewName);
            eventInfo.action = eventAction;
            eventInfo.location = pointers.getPosition();
            eventInfo.endPointers = pointers;
            eventInfo.rootView = rootView;
            eventInfo.startPointers = oldPointers;
            eventInfo.touchSlop = pixelRadius;
            dispatchEventChecked(Trigger.Touch, eventInfo);
            lastTouch = pointers;
        }
    }

    /**
     * Sends a tilt event only while the application is in the foreground
     * and has an active view.
     */
    @Override
    public void onOrientationChanged(Object source, int orientation) {
        LOGGER.log('d', "On Orientation changed");
        if (!appState.inBackground && !appState.viewStack.isEmpty()) {
            String topScreenName = appState.getTopActivityName();
            EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), topScreenName);
            eventInfo.action = EventAction.Tilt;
            eventInfo.orientation = orientation;
            // Sets the ViewStackTracker flag that onActivityDestroyed's delayed task reads and
            // clears. This marks the activity event that follows as tilt-triggered.
            appState.trySetBackgroundFlag(true);
            dispatchEventChecked(Trigger.Tilt, eventInfo);
        } else {
            LOGGER.log('d', "Detected application orientation change while application is background. not sending tilt event");
        }
    }

    @Override
    public void onActivityCreated(Object source, Activity activity, final String topScreenName) {
        LOGGER.log('d', "onActivityResumed");
    }

    @Override
    public void onActivityResumed(Object source, Activity activity, final String topScreenName) {

    }

    /**
     * Records the screen in ScreenTracker at once, then schedules the activity event after
     * screenRenderDelayMs. The timestamp is captured now, so the event's time is the callback
     * time, not the time the task runs. With the default 700 ms, a callback at t=10000 gives an
     * event stamped 10000 that runs at about 10700.
     */
    @Override
    public void onActivityDestroyed(Object source, final Activity resumedActivity, final String screenName) {
        final long now = System.currentTimeMillis();
        screenHistory.trackPage(screenName);
        try {
            scheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    if (resumedActivity == null) {
                        LOGGER.log('s', "Empty activity");
                    } else {
                        // Reads the flag and clears it, so one orientation change marks at most
                        // one following activity event.
                        boolean isFromTiltEvent = appState.backgroundFlag.get();
                        LOGGER.log('d', "Is Triggering Activity from Tilt Event: " + isFromTiltEvent);
                        appState.trySetBackgroundFlag(false);
                        // A window without a root view gives no event. The error is logged and the
                        // activity event is dropped.
                        View rootView =  ViewUtils.getRootView(resumedActivity.getWindow());
                        if(rootView != null) {
                            processActivity(rootView, resumedActivity, now, isFromTiltEvent);
                        } else {
                            LOGGER.log('e',"Failed extracting root view from activity %s, dropping activity event", resumedActivity);
                        }
                    }
                }
            }, TaskScheduler.TaskType.Activity, true, screenRenderDelayMs);
        } catch (TaskScheduleException e) {
            // A scheduling failure drops the activity event. Only the page record made above
            // remains.
            LOGGER.logException('s',"Could not schedule task %s due to exception",e,TaskScheduler.TaskType.Activity);
        }
    }

    /**
     * The name comes from ScreenNamed when the activity implements it, else from the simple class
     * name. run() processes on the caller thread with the event chain and enqueues.
     */
    public final void processActivity(View rootView, Activity activity, long stamp, boolean tiltTriggered) {
        String activityName;
        if (activity instanceof ScreenNamed) {
            activityName = ((ScreenNamed)activity).getScreenName();
        } else {
            activityName = MaskingManager.getSimpleClassName(activity.getLocalClassName());
        }

        String screenName = activityName;


        Class activityClass = activity.getClass();
        EventInfo eventInfo = new EventInfo(sessionTracker.getUuid(), screenName);
        eventInfo.action = EventAction.Activity;
        eventInfo.targetClass = activityClass;
        eventInfo.timestamp = stamp;
        eventInfo.rootView = rootView;

        // Calling populateScreenInfo with action Activity also computes prevPage and trims the
        // screen history.
        populateScreenInfo(eventInfo);
        eventInfo.screenId = indexer.parseId(eventInfo.pageName);

        if (!tiltTriggered) {
            if (ReflectionUtils.instance.isInstanceOf(ViewElementFactory.flutterActivityClass,appState.getTopActivity()) ||
                    ReflectionUtils.instance.isInstanceOf(ViewElementFactory.flutterFragmentActivityClass,appState.getTopActivity())) {
                // The result of these checks is not used
            }
        } else {
            LOGGER.log('d', "Triggering Activity event with screenName: " + eventInfo.screenName);
        }
        // run() uses the event chain and enqueues. Here it runs on whatever thread called
        // processActivity: the scheduler for onActivityDestroyed, the caller for StartScreenName.
        new EventWorker(Trigger.Activity, eventInfo).run();


    }

    @Override
    public void onActivityPaused(Object source, Activity activity, String activityName) {
    }

    @Override
    public void onFragmentStarted(String fragmentName) {

    }

    /**
     * Defers the fragment event by screenRenderDelayMs. The fragment name is recorded in the
     * screen history only when the task runs, not when the callback arrives.
     */
    @Override
    public void onFragmentStateChanged(final String fragmentName, final EventPayload payload) {
        try {
            scheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    screenHistory.trackPage(fragmentName);
                    String label = payload.label;
                    String sessionId = sessionTracker.getUuid();
                    View rootView =  payload.rootView;
                    View targetView = payload.view;
                    String topPageName = null;
                    int fragmentScreenId = indexer.parseId(fragmentName);
                    EventType targetEventType = EventType.userEvent;
                    // The payload label becomes the screen name. topScreenName and pageName start
                    // as null, so populateScreenInfo derives pageName from the label.
                    EventInfo eventInfo = new EventInfo(sessionId, label);
                    eventInfo.eventType = targetEventType;
                    eventInfo.topScreenName = null;
                    eventInfo.pageName = topPageName;
                    eventInfo.rootView = rootView;
                    eventInfo.view = targetView;
                    eventInfo.action = EventAction.Activity;
                    eventInfo.screenId = fragmentScreenId;
                    dispatchEvent(Trigger.Fragment, eventInfo, false);
                }
            }, TaskScheduler.TaskType.Fragment, true, screenRenderDelayMs);
        } catch ( Exception e) {
            LOGGER.logException('e',"Could not schedule task %s due to exception",e,TaskScheduler.TaskType.Fragment);
        }

    }

    @Override
    public void onFragmentPaused(String fragmentName, EventPayload payload) {

    }

    @Override
    public void onFragmentResumed(String fragmentName, EventPayload payload) {

    }


    @Override
    public void onFragmentCreated(String fragmentName) {

    }

    /**
     * Fills screen info, screenId and pendingBackground, then processes the event. When threaded,
     * it runs on the scheduler with no delay, after any event still pending there. If scheduling
     * fails, it runs on the caller with the fallback chain. Otherwise it runs inline with the event
     * chain. Every path enqueues.
     */
    public void dispatchEvent(final Trigger triggerMethod, final EventInfo eventInfo, boolean isThreadedFlow) {
        populateScreenInfo(eventInfo);
        eventInfo.screenId = indexer.parseId(eventInfo.pageName);
        eventInfo.pendingBackground = appState.pendingBackground.get();
        EventWorker eventWorker = new EventWorker(triggerMethod, eventInfo);
        if(isThreadedFlow) {
            try {
                try {
                    // The first attempt uses scheduleTask with no delay. The existing comment
                    // below explains the scheduleImmediate fallback used when the scheduler
                    // reports it is busy.
                    scheduler.scheduleTask(eventWorker,TaskScheduler.TaskType.Event,false,0L);
                } catch (TaskScheduleException busy) {
                    // A quick next event runs after the pending one rather than beside it through
                    // the same processors.
                    scheduler.scheduleImmediate(eventWorker,TaskScheduler.TaskType.Event);
                }
            } catch (TaskScheduleException tse) {
                LOGGER.log('e',"could not start processing event %s due to exception %s",eventInfo.action, tse.getMessage());
                LOGGER.log('d',"Attempting recovery for event %s",eventInfo.action);
                // Process the event on the caller thread when it could not be scheduled
                eventWorker.processEvent(eventProcessors.fallbackChain(),true);
            }
        } else {
            // In the non-threaded case, the caller's thread runs the event chain, so processing
            // finishes before dispatchEvent returns.
            eventWorker.run();
        }
    }

    /**
     * Events are processed on the scheduler unless the current view type is Popup, Dialog or
     * FloatingWindow. In those three cases they run inline on the caller.
     */
    public final void dispatchEventChecked(final Trigger triggerMethod, final EventInfo eventInfo) {
        ViewType viewType = appState.currentType();
        dispatchEvent(triggerMethod, eventInfo, (viewType != ViewType.Popup) &&
                (viewType != ViewType.Dialog) && (viewType != ViewType.FloatingWindow));
    }


    /**
     * Sets source to 1 for the Web trigger, whatever the view is. For other triggers it sets 6
     * when the event's view is a WebView, else 2. The dispatcher argument is not read.
     */
    public static void assignSource(UserEventDispatcher userEventDispatcher, EventInfo eventInfo, Trigger triggerMethod) {
        switch (triggerMethod) {
            case Web:
                eventInfo.source = 1;
                break;
            default:
                if (eventInfo.view instanceof WebView) {
                    eventInfo.source = 6;
                } else {
                    eventInfo.source = 2;
                }
        }
    }

    /**
     * Runnable that carries one trigger and one EventInfo. Its run() applies the event chain.
     * Other callers use processEvent with a chosen chain and enqueue flag.
     */
    public class EventWorker implements Runnable {
        public final Trigger eventType;
        public final EventInfo eventInfo;

        public EventWorker(Trigger eventType, EventInfo eventInfo) {
            this.eventType = eventType;
            this.eventInfo = eventInfo;
            // A positive timestamp set by the caller, as in processActivity or the WebView
            // handler, is kept. Otherwise Web events take the DOM event time, PayLoad events take
            // the request start time, and all others take the current time.
            if (eventInfo.timestamp > 0L) {
                LOGGER.log('d', "skip set timestamp for method=%s", eventType);
            } else {
                eventInfo.timestamp = eventType == Trigger.Web ? eventInfo.domEvent.timestamp :
                        eventType == Trigger.PayLoad ? eventInfo.httpTransaction.startTime :
                                System.currentTimeMillis();
            }
        }

        @Override
        public void run() {
            processEvent(eventProcessors.eventChain(),true);
        }

        @Override
        public String toString() {
            return "User Event Processor Event Worker runnable";
        }

        /**
         * Notifies metricsRecorder, runs the chain, sets the source and, when enqueue is true,
         * adds the event to the queue. The reported duration covers the chain, source assignment
         * and enqueue, but not the first metrics call.
         */
        public final void processEvent(EventProcessor eventProcessor, boolean enqueue) {
            try {
                UserEventDispatcher.LOGGER.log('d', "Processing start for event %s", eventInfo.action);
                metricsRecorder.onViewEvent(eventInfo);
                long timeStampGeneralProcessingStart = System.currentTimeMillis();
                eventProcessor.process(eventType, eventInfo);
                // Runs after the chain, so the source is based on eventInfo.view as the chain
                // leaves it.
                assignSource(UserEventDispatcher.this, eventInfo, eventType);
                if(enqueue) {
                    eventQueue.addEvent(eventInfo);
                }
                long timeStampGeneralProcessingEnd = System.currentTimeMillis();
                long durationGeneralProcessing = timeStampGeneralProcessingEnd - timeStampGeneralProcessingStart;
                metricsRecorder.onViewEventDelayed(eventInfo, durationGeneralProcessing);
            } catch (ReportableException aex) {
                LOGGER.log('e', aex.getMessage());
            } catch (SimpleRuntimeException ex) {
                LOGGER.log('e', "Aborted exception : %s", ex.getMessage());
            } catch (Exception e) {
                LOGGER.logException('e', "Failed processing event", e);
            } catch (OutOfMemoryError error) {
                errorReporter.report(error);
            } finally {
                UserEventDispatcher.LOGGER.log('d', "Processing end for event %s", eventInfo.action);
            }
        }
    }


    @Override
    public void load(ConfigNode configuration) {
        // The defaults match the field initializers, so a missing key restores 700 ms and a 100
        // pixel radius.
        screenRenderDelayMs = configuration.getValue("screenRenderTimeDelayMs", 700L);
        pixelRadius = configuration.getValue("pixelRadiusSettingConfig", 100);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        // Asks to be given every configuration type.
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    //fill screen early and late info on event.
    public final void populateScreenInfo(EventInfo eventInfo) {
        String screenName = "";
        String pageName = null;
        if (!TextUtils.isEmpty(pageName)) {
            eventInfo.pageName = pageName;
        } else {
            // pageName is read from topScreenName before that field is overwritten below. For
            // example, topScreenName null and screenName Checkout give pageName Checkout.
            pageName = !TextUtils.isEmpty(eventInfo.topScreenName) ? eventInfo.topScreenName : eventInfo.screenName;
            eventInfo.pageName = pageName;
        }

        List<Pair<String, Integer>> eventList = appState.activeEvents;
        eventInfo.pendingBackground = appState.pendingBackground.get();
        // The last entry of appState.activeEvents supplies the new topScreenName. An empty list,
        // or a null last entry, falls back to ViewStackTracker.emptyEntry. With a last entry
        // (Cart, 3), topScreenName becomes Cart.
        Pair<String, Integer> item = androidx.appcompat.app.m.SdkHelpers.isEmpty(eventList) ? ViewStackTracker.emptyEntry :
                eventList.get(eventList.size() -1) != null ? eventList.get(eventList.size() -1):ViewStackTracker.emptyEntry;
        screenName = item.first;
        eventInfo.topScreenName = screenName;

        String displayName = eventInfo.activityName;
        // displayName prefers pageName, then the new topScreenName, then the screen the event was
        // made on (the constructor keeps it as activityName).
        if (!TextUtils.isEmpty(pageName)) {
            displayName = pageName;
        } else if (!TextUtils.isEmpty(screenName)) {
            displayName = screenName;
        }
        eventInfo.parentPage = displayName;

        // Only Activity events look up the previous screen and trim the ScreenTracker history.
        if (eventInfo.action == EventAction.Activity) {
            String prevActivityName = null;
            long currentTimeMillis = System.currentTimeMillis();
            // This list replaces screenHistory.pages on a match, so the retained history is a
            // synchronized list.
            List<NamedTimestamp> retainedScreens = Collections.synchronizedList(new ArrayList<NamedTimestamp>());
            // Walk back to the newest screen older than the threshold and keep it with all later screens
            for (int index = screenHistory.pages.size() - 1; index >= 0; index--) {
                NamedTimestamp screenEntry = screenHistory.pages.get(index);
                retainedScreens.add(0, screenEntry);
                // Example with renderDelayMs 700, now 10000 and pages [A@0, B@9000, C@9500]: C is
                // 500 ms old and is kept but passed over; B is 1000 ms old, so pages becomes [B,
                // C] and prevPage is B. If no entry is old enough, pages stays unchanged and
                // prevPage stays null.
                if (currentTimeMillis - screenEntry.startTime > screenHistory.renderDelayMs) {
                    screenHistory.pages = retainedScreens;
                    ScreenTracker.logger.log('d', "retrieving prevScreen %s", screenEntry.name);
                    prevActivityName = screenEntry.name;
                    break;
                }
            }
            eventInfo.prevPage = prevActivityName;
        }
    }

}
