package com.soltefen.mobile;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.soltefen.mobile.capture.views.BitmapRenderer;
import com.soltefen.mobile.capture.views.ClickMapCapture;
import com.soltefen.mobile.capture.views.ClickTargetProcessor;
import com.soltefen.mobile.capture.views.ContentCaptureHandler;
import com.soltefen.mobile.capture.views.CrashEventProcessor;
import com.soltefen.mobile.capture.views.CustomEventProcessor;
import com.soltefen.mobile.capture.views.EventDescriptionFactory;
import com.soltefen.mobile.capture.views.StruggleDetectionProcessor;
import com.soltefen.mobile.capture.views.EventFilter;
import com.soltefen.mobile.capture.views.EventProcessor;
import com.soltefen.mobile.capture.views.PerformanceMetricsProcessor;
import com.soltefen.mobile.capture.views.ProcessorChainDelegate;
import com.soltefen.mobile.capture.views.ProcessingLogs;
import com.soltefen.mobile.capture.views.ProcessorSettings;
import com.soltefen.mobile.capture.views.RawPayloadFilter;
import com.soltefen.mobile.capture.views.SnapshotProcessor;
import com.soltefen.mobile.capture.views.ThirdPartyProcessor;
import com.soltefen.mobile.capture.views.TouchLocationAdjuster;
import com.soltefen.mobile.capture.views.UserActionProcessor;
import com.soltefen.mobile.capture.views.ViewCollector;
import com.soltefen.mobile.capture.views.ViewInfoCreator;
import com.soltefen.mobile.concurrent.MainThreadCheck;
import com.soltefen.mobile.concurrent.ScheduledTaskManager;
import com.soltefen.mobile.concurrent.UiThreadExecutorImpl;
import com.soltefen.mobile.config.CompressionSettings;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.config.UploadPolicy;
import com.soltefen.mobile.device.DeviceId;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events.EventRepository;
import com.soltefen.mobile.events.EventStore;
import com.soltefen.mobile.events.ServiceHolder;
import com.soltefen.mobile.events.callback.CallbackFactory;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventQueue;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.events2.EventSynchronizer;
import com.soltefen.mobile.events2.PayloadCache;
import com.soltefen.mobile.events2.SizePolicy;
import com.soltefen.mobile.events2.UserEventDispatcher;
import com.soltefen.mobile.events3.ActivityLifecycleDispatcher;
import com.soltefen.mobile.events3.AgentController;
import com.soltefen.mobile.events3.ConfigurationMonitor;
import com.soltefen.mobile.events3.CrashHandler;
import com.soltefen.mobile.events3.CrashReporter;
import com.soltefen.mobile.events3.ExceptionListener;
import com.soltefen.mobile.events3.FragmentEventDispatcher;
import com.soltefen.mobile.events3.MaskingManager;
import com.soltefen.mobile.events3.TerminationAware;
import com.soltefen.mobile.events3.TerminationFlow;
import com.soltefen.mobile.events3.ViewEventListener;
import com.soltefen.mobile.events3.TerminationFlowFactory;
import com.soltefen.mobile.events3.WindowMonitor;
import com.soltefen.mobile.exceptions.SdkException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.monitor.AppBackgroundTracker;
import com.soltefen.mobile.monitor.DeviceStateMonitor;
import com.soltefen.mobile.monitor.LifecycleMonitor;
import com.soltefen.mobile.monitor.ReferrerMonitor;
import com.soltefen.mobile.monitor.ScreenTracker;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.payload.ScreenDepths;
import com.soltefen.mobile.tagging.ClassNameTagResolver;
import com.soltefen.mobile.transport.ConfigFetcher;
import com.soltefen.mobile.transport.DefaultServiceStarter;
import com.soltefen.mobile.transport.EventBatcher;
import com.soltefen.mobile.transport.EventDispatchTask;
import com.soltefen.mobile.transport.RequestDispatcher;
import com.soltefen.mobile.transport.ServiceConnector;
import com.soltefen.mobile.transport.ServiceManager;
import com.soltefen.mobile.transport.ServiceMetadataReader;
import com.soltefen.mobile.transport.SessionData;
import com.soltefen.mobile.transport.TransmitterFactory;
import com.soltefen.mobile.util.BatteryMonitor;
import com.soltefen.mobile.util.ReflectionUtils;
import com.soltefen.mobile.util.cpu.CpuSamplerProvider;
import com.soltefen.mobile.view.ViewTreeWalkers;
import com.soltefen.mobile.view.adapter.ViewAdapterManager;
import com.soltefen.mobile.view.adapter.WebViewAdapter;
import com.soltefen.mobile.viewhook.EditTextFocusListener;
import com.soltefen.mobile.viewhook.LayoutMonitor;
import com.soltefen.mobile.viewhook.WindowHooker;
import com.soltefen.mobile.viewhook.WindowRootFinder;
import com.soltefen.mobile.viewstack.PermissionCheckerFactory;
import com.soltefen.mobile.viewstack.ViewElementFactory;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewStackTracker;
import com.soltefen.mobile.webview.event.DomEventProcessor;
import com.soltefen.mobile.webview.event.JsonFields;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's facade: starts the session, sends custom events and registers WebViews. Starting builds
 * the agent: configuration, scheduler, session data, the capture chain behind the activity and
 * window callbacks, the event queue with its upload task and the service connection.
 */
public final class Soltefen {

    /** The start configuration of the running session, or null before the start. */
    public static volatile StartConfiguration config;
    /** The session's parts that custom events and WebViews are handed to. */
    public static volatile EventListener eventBus;
    public static volatile HybridConfig hybridConfig;
    public static volatile WebViewAdapter webViewAdapter;

    /**
     * Holder of the session callback: a strong reference, or a weak one when the callback is a
     * Context.
     */
    public static final class SessionCallbackHolder {
        public static final SessionCallbackHolder INSTANCE = new SessionCallbackHolder();
        public volatile SessionCallback callback;
        public volatile WeakReference<Context> contextCallback;

        /** The registered callback, or null. */
        public SessionCallback get() {
            if (callback != null) return callback;
            Object context = contextCallback != null ? contextCallback.get() : null;
            return context instanceof SessionCallback ? (SessionCallback) context : null;
        }
    }

    /** The SDK's static logger. */
    public static final class FacadeLog {
        public static final Logger LOG = LoggerFactory.getLogger(Soltefen.class);

        public static void log(char level, String message, Throwable throwable) {
            LOG.logException(level, message, throwable);
        }
    }

    /**
     * The first non-empty of the configuration's value, the system property (which a test or a
     * run on this machine sets) and the SDK service's meta-data.
     */
    public static String setting(String configured, String property, ServiceMetadataReader metaData, String key) {
        if (!TextUtils.isEmpty(configured)) {
            return configured;
        }
        String value = System.getProperty(property);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        Object meta = metaData.getMetaData(key);
        return meta != null ? String.valueOf(meta) : null;
    }

    /** Starts the session. */
    public static synchronized void start(StartConfiguration configuration) throws SdkException {
        if (configuration == null || configuration.application == null) {
            throw new SdkException("Start configuration without an application");
        }
        if (config != null) {
            throw new SdkException("The session has already started");
        }
        final Application app = configuration.application;
        ServiceMetadataReader metaData = new ServiceMetadataReader(app, SoltefenService.class, new HashMap<String, Object>());
        String reportUrl = setting(configuration.reportUrl, "soltefen.collector", metaData, "reportUrl");
        String configUrl = setting(configuration.configUrl, "soltefen.collector", metaData, "configUrl");
        String appKey = setting(configuration.appKey, "soltefen.appKey", metaData, "appKey");
        if (TextUtils.isEmpty(reportUrl) || TextUtils.isEmpty(appKey)) {
            throw new SdkException("No collector URL or application key: set them in the start configuration or the service meta-data");
        }
        String appName = configuration.appName != null ? configuration.appName : app.getPackageName();
        SessionData session = new SessionData(reportUrl, appKey, configUrl, configuration.optedOut,
                configuration.sessionId != null ? configuration.sessionId : DeviceId.generateTimeUuid(), appName,
                configuration.sdkVersion, configuration.debug,
                configuration.userProperties != null ? configuration.userProperties : new JSONObject());

        final ConfigurationManager configManager = new ConfigurationManager();
        final ScheduledTaskManager scheduler = new ScheduledTaskManager();
        final EventDispatcher bus = new EventDispatcher();
        final FeatureSet features = new FeatureSet();
        final CrashHandler crashHandler = new CrashHandler(new CrashReporter(bus));
        final ViewStackTracker tracker = ViewStackTracker.getInstance();
        final MaskingManager masking = new MaskingManager(tracker, app, new ViewTreeWalkers.DepthFirstWalker());
        final DeviceInfo device = DeviceInfo.getInstance(app);
        final DeviceId deviceId = new DeviceId();
        final UiThreadExecutorImpl uiExecutor = new UiThreadExecutorImpl(new ErrorReporter() {
            @Override
            public void report(Throwable error) {
                notifyError(error);
            }
        });
        final BatteryMonitor battery = new BatteryMonitor(app);
        final DeviceStateMonitor deviceState = new DeviceStateMonitor(battery, device, features);
        final EventRepository customEvents = new EventRepository(bus);
        final ClassNameTagResolver tags = new ClassNameTagResolver();
        final DomEventProcessor domEvents = new DomEventProcessor(JsonFields.INSTANCE, bus, deviceId);
        final ViewAdapterManager adapters = new ViewAdapterManager(bus, uiExecutor, domEvents, tracker);
        final ServiceManager serviceManager = new ServiceManager(app);
        final Object[] services = new Object[28];
        services[1] = tracker;
        services[2] = tracker;
        services[3] = metaData;
        services[4] = bus;
        services[6] = app;
        services[7] = masking;
        services[8] = adapters;
        services[9] = uiExecutor;
        services[10] = scheduler;
        services[12] = features;
        services[13] = device;
        services[15] = serviceManager;
        services[16] = tags;
        services[20] = DataProtectionConfig.getInstance();
        services[22] = deviceId;
        services[23] = battery;
        services[24] = customEvents;
        services[25] = deviceState;
        services[26] = session;
        services[27] = crashHandler;
        ServiceLocator locator = new ServiceLocator() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T getService(int id) {
                if (id == 11) {
                    return (T) configManager.currentConfig;
                }
                return id >= 0 && id < services.length ? (T) services[id] : null;
            }
        };

        // the processor chains: user events, crashes, recovered events, custom events
        HybridConfig hybrid = new HybridConfig();
        ViewCollector collector = new ViewCollector(new ViewTreeWalkers.DepthFirstWalker(), masking);
        EventProcessor userChain = chain(new EventFilter(locator), new TouchLocationAdjuster(locator),
                new ClickTargetProcessor(hybrid, new ViewTreeWalkers.DepthFirstWalker(), tags, masking, uiExecutor),
                new ViewInfoCreator(locator, new ViewTreeWalkers.ParentChainVisitor(), new ViewTreeWalkers.DepthFirstWalker(), true),
                new UserActionProcessor(new PayloadCache()), new StruggleDetectionProcessor(locator),
                new ContentCaptureHandler(new ViewTreeWalkers.DepthFirstWalker(), locator, new ScreenDepths()),
                new PerformanceMetricsProcessor(locator, new CpuSamplerProvider().getSampler()),
                new ClickMapCapture(locator, new ViewTreeWalkers.DepthFirstWalker()),
                new SnapshotProcessor(new BitmapRenderer(deviceState), new CompressionSettings(device), locator, collector, new MainThreadCheck()),
                new ThirdPartyProcessor(), new RawPayloadFilter(new ProcessingLogs()),
                new EventDescriptionFactory(new AtomicBoolean(true)));
        EventProcessor crashChain = chain(new CrashEventProcessor(locator));
        EventProcessor customChain = chain(new CustomEventProcessor());
        ProcessorChainDelegate processors = new ProcessorChainDelegate(new ProcessorSettings(userChain, userChain, crashChain, customChain));

        // the queue, its upload task and the service connection
        final SecurityBreachListenerImpl breach = new SecurityBreachListenerImpl();
        ConfigFetcher fetcher = new ConfigFetcher(scheduler, breach, session);
        AgentController agent = new AgentController(configManager, fetcher, scheduler, bus, app, device, features, crashHandler,
                PermissionCheckerFactory.createPermissionChecker(app), locator, configuration.assetFolder, configuration.offlineAllowed);
        breach.agent = agent;
        EventSynchronizer synchronizer = new EventSynchronizer(deviceId);
        final EventStore queue = new EventStore(app, tracker, new EventQueue<EventRecord>(), new UploadPolicy(device), synchronizer,
                new TerminationFlowFactory() {
                    @Override
                    public TerminationAware create(List<EventRecord> events, boolean requiresNetwork) {
                        return new TerminationFlow(scheduler, configManager.currentConfig, RequestDispatcher.createRequestHandler(session.isEnabled(), app,
                                TransmitterFactory.create(session, serviceManager), DataProtectionConfig.getInstance(),
                                SizePolicy.<EventRecord>fromSettings(configManager.currentConfig)), events, requiresNetwork, app);
                    }
                }, scheduler, session, features, deviceState, agent, serviceManager, locator,
                new EventBatcher(DataProtectionConfig.getInstance(), SizePolicy.<EventRecord>fromSettings(configManager.currentConfig)));
        ServiceConnector connector = new ServiceConnector(app, session, new DefaultServiceStarter(), breach);
        EventDispatchTask uploads = new EventDispatchTask(scheduler, queue, connector, fetcher, features);

        ScreenTracker screens = new ScreenTracker(bus, tracker, scheduler, true);
        UserEventDispatcher userEvents = new UserEventDispatcher(queue, processors, scheduler, deviceId, bus, tracker,
                uiExecutor.errorReporter, new ServiceHolder(uiExecutor, scheduler), screens, masking, new ViewEventListener() {
                    @Override
                    public void onViewEvent(EventInfo info) {
                    }

                    @Override
                    public void onViewEventDelayed(EventInfo info, long timeout) {
                    }
                });
        FragmentEventDispatcher fragments = new FragmentEventDispatcher();
        WindowHooker hooker = new WindowHooker(new CallbackFactory(userEvents), ReflectionUtils.instance,
                new EditTextFocusListener(adapters, true), true, false);
        // a screen's first layout is what the user event dispatcher captures as the screen event
        LayoutMonitor layouts = new LayoutMonitor();
        layouts.activityProcessors.add(userEvents);
        layouts.reportProcessors.add(userEvents);
        WindowMonitor windows = new WindowMonitor(tracker, hooker, new WindowRootFinder(), userEvents, layouts,
                masking, bus, scheduler, new ViewElementFactory(), fragments);
        // screen and fragment timings (sent as page unloads) and the app-link referrer
        LifecycleMonitor timings = new LifecycleMonitor(bus);
        ReferrerMonitor referrer = new ReferrerMonitor(device);
        fragments.addListener(windows);
        fragments.addListener(tracker);
        fragments.addListener(timings);
        ActivityLifecycleDispatcher lifecycle = new ActivityLifecycleDispatcher(tracker);
        lifecycle.activityListeners.add(timings);
        lifecycle.activityListeners.add(referrer);
        lifecycle.lifecycleListeners.add(timings);
        lifecycle.activityListeners.add(windows);
        lifecycle.activityListeners.add(userEvents);
        lifecycle.activityListeners.add(screens);
        lifecycle.activityListeners.add(adapters);
        lifecycle.lifecycleListeners.add(windows);
        lifecycle.lifecycleListeners.add(screens);
        lifecycle.lifecycleListeners.add(adapters);
        app.registerActivityLifecycleCallbacks(lifecycle);
        // memory trims that mean the app went to the background, and orientation changes
        ConfigurationMonitor configurations = new ConfigurationMonitor(tracker);
        configurations.addOrientationListener(userEvents);
        tracker.addBackgroundListener(scheduler);
        tracker.addBackgroundListener(new AppBackgroundTracker(bus));
        app.registerComponentCallbacks(configurations);

        // the queue's session (for reading back what was backed up to disk) and the log cache's reporter
        queue.onConfigUpdate(locator);
        LoggerFactory.CACHE.onConfigUpdate(locator);
        for (ConfigListener source : new ConfigListener[]{features, masking, processors, userEvents, queue, uploads,
                deviceState, screens, adapters, customEvents, synchronizer, DataProtectionConfig.getInstance(), referrer, LoggerFactory.CACHE}) {
            configManager.addListener(source);
        }

        agent.listeners.add(new ExceptionListener() {
            @Override
            public void onError(Throwable t) {
                notifyError(t);
            }

            @Override
            public void load(ConfigNode node) {
                // the configuration manager has already loaded the configuration into the sources
                SessionCallback callback = SessionCallbackHolder.INSTANCE.get();
                if (callback != null) {
                    callback.onConfigurationApplied(node.asMap());
                    callback.onSessionStarted("configuration applied", node.asMap());
                }
            }

            @Override
            public Collection<Integer> getConfigTypes() {
                return ConfigNode.ALL_CONFIG_TYPES;
            }
        });

        config = configuration;
        eventBus = bus;
        hybridConfig = hybrid;
        webViewAdapter = new WebViewAdapter(domEvents, uiExecutor);
        agent.start();
        SessionCallback callback = SessionCallbackHolder.INSTANCE.get();
        if (callback != null) {
            callback.onInitialized();
        }
    }

    /** Links the processors into one chain, in the order given, and returns its head. */
    public static EventProcessor chain(EventProcessor... processors) {
        for (int k = 0; k + 1 < processors.length; k++) {
            processors[k].next = processors[k + 1];
        }
        return processors[0];
    }

    public static void notifyError(Throwable error) {
        FacadeLog.log('e', "Session error", error);
        SessionCallback callback = SessionCallbackHolder.INSTANCE.get();
        if (callback != null) {
            callback.onSessionError(error);
        }
    }

    /** Stops the session when the collector reports a security breach. */
    public static final class SecurityBreachListenerImpl implements com.soltefen.mobile.transport.SecurityBreachListener {
        public volatile AgentController agent;

        @Override
        public void onSecurityBreach() {
            SessionCallback callback = SessionCallbackHolder.INSTANCE.get();
            if (callback != null) {
                callback.onSessionStopped();
            }
        }
    }

    /** Sends a custom event. */
    public static void sendCustomEvent(String name, Map<String, Object> attributes) {
        EventListener bus = eventBus;
        if (bus == null) {
            FacadeLog.log('w', "Custom event " + name + " before the session started", null);
            return;
        }
        EventPayload payload = new EventPayload(name);
        payload.viewId = name;
        if (attributes != null) {
            payload.attributes.putAll(attributes);
        }
        bus.onEvent(EventListener.EventType.Custom, payload);
    }

    /** Registers a WebView for hybrid capture. */
    public static void registerWebView(WebView webView) throws SdkException {
        if (webView == null) {
            throw new SdkException("No WebView to register");
        }
        if (webViewAdapter == null) {
            throw new SdkException("The session has not started");
        }
        hybridConfig.webViewHashes.add(webView.hashCode());
        webViewAdapter.adapt(webView);
    }
}
