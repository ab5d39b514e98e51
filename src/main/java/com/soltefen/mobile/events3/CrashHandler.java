/*
 * Installs itself as the process-wide default uncaught exception handler, keeping the handler it
 * replaces in previousHandler. For each uncaught throwable it asks the CrashReporter for an Error
 * report and then forwards the throwable to that previous handler. The static lastCrashRef and
 * lastCrashTime are shared by all instances and make a repeat delivery of the very same throwable
 * within 60 seconds return early. collectAllThreads, read from the "crashRecording" node in load,
 * decides whether reports carry every thread's stack trace.
 */
package com.soltefen.mobile.events3;

import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigListener;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * Global uncaught exception handler.
 * <p/>
 * Reports every uncaught exception of the application through the {@link CrashReporter}
 * and then passes it on to the previously installed handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler, ConfigListener {
    /**
     * Written in the finally block after each handled crash, and compared with the current time
     * only while lastCrashRef still yields the same throwable.
     */
    public static long lastCrashTime;

    public static final Logger LOG = LoggerFactory.getLogger(CrashHandler.class);

    public Thread.UncaughtExceptionHandler previousHandler;
    public final CrashReporter reporter;
    public boolean collectAllThreads;

    /**
     * Weak, so the last throwable is not kept alive; once it is collected, get returns null and
     * the next throwable is always handled.
     */
    public static WeakReference<Throwable> lastCrashRef;

    public CrashHandler(CrashReporter reporter) {
        this.reporter = reporter;
        this.collectAllThreads = false;
    }

    public void install() {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler == null) {
            LOG.log('d', "DefaultUncaughtException is empty");
        } else {
            LOG.log('d', "Replacing current application UncaughtExceptionHandler %s with Glassbox UncaughtExceptionHandler", defaultHandler);
            // never chain to another instance of this handler, take over its previous handler instead
            previousHandler = defaultHandler instanceof CrashHandler ?
                    ((CrashHandler) defaultHandler).previousHandler : defaultHandler;
        }
        // Because a CrashHandler found as the default is replaced by its own previousHandler,
        // handler A installed over X and then B over A leaves B chaining straight to X, so a crash
        // is reported once.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void uninstall() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        LOG.log('w', "replace the UncaughtExceptionHandler by the internal %s", previousHandler);
    }

    @Override
    public void load(ConfigNode clientConfig) {
        ConfigNode crashRecordingConfig = clientConfig.getNode("crashRecording");
        collectAllThreads = crashRecordingConfig.getOrDefault("collectAllThreads", Boolean.FALSE).booleanValue();
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // ignore the same throwable when it comes back within a minute
        try {
            WeakReference<Throwable> rthrow = lastCrashRef;
            Throwable lastError = rthrow != null ? rthrow.get() : null;
            // Identity check, so an equal but distinct throwable is still reported; the same
            // object at 0 ms and again at 30 000 ms is skipped the second time, forwarding
            // included, while at 61 000 ms it is handled again.
            if (lastError != null && lastError == e && (System.currentTimeMillis() - lastCrashTime) < 60 * 1000) {
                LOG.log('w', "we in recursive call");
                return;
            }
        } catch (Exception ex) {
            LOG.logException('s', "error while checking recursive call", ex);
            return;
        }

        try {
            reporter.reportException(EventListener.EventType.Error, t, e, collectAllThreads, true);
        } catch (Exception ex) {
            LOG.logException('s', "Exception while processing uncaught excretion", ex);
        } finally {
            // Done in finally, so the timestamp, the reference and the forwarding happen even when
            // reporting throws.
            lastCrashTime = System.currentTimeMillis();
            lastCrashRef = new WeakReference<>(e);
            // pass the exception on to the previous handler
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    }
}
