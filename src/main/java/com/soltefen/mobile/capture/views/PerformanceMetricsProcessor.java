/*
 * Attaches a MemoryInfo performance snapshot to each event passed to evaluate. The snapshot holds
 * the latest memory state, CPU usage percentages and CPU time, the battery level, and timing
 * extras chosen by trigger. load reads the monitorMetrics config, switches the cpu, memory and
 * battery parts on or off, cancels both profiling tasks and reschedules the ones still enabled.
 * Memory figures come from the memoryState atomic reference, which load resets and evaluate only
 * reads, so each event copies one consistent snapshot.
 */
package com.soltefen.mobile.capture.views;

import android.app.ActivityManager;
import android.content.Context;

import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.events.EventAction;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.monitor.ViewMetrics;
import com.soltefen.mobile.payload.MemoryInfo;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.util.BatteryMonitor;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.cpu.CpuSampler;
import com.soltefen.mobile.viewstack.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PerformanceMetricsProcessor  extends EventProcessor implements ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(PerformanceMetricsProcessor.class);
    public static final Locale LOCALE = Locale.US;
    public static final String TAG = PerformanceMetricsProcessor.class.getSimpleName();
    public final CpuSampler cpuReader;
    public ActivityManager activityManager;
    public BatteryMonitor batteryReader;
    public final Context context;
    /**
     * The boxed flags start as TRUE, so every metric is collected until the first load; cpuEnabled
     * and batteryEnabled are unboxed in evaluate.
     */
    public Boolean cpuEnabled = Boolean.TRUE;
    public Boolean memoryEnabled = Boolean.TRUE;
    public Boolean batteryEnabled = Boolean.TRUE;
    public final TaskScheduler taskScheduler;
    public final FeatureSet featureToggles;
    /**
     * Holds an immutable MemoryState that is replaced as a whole, so a reader never mixes level,
     * free and used from different snapshots; all three fields are -1 after construction and after
     * each load.
     */
    public final AtomicReference<MemoryState> memoryState = new AtomicReference<>(new MemoryState(-1, -1, -1, null));

    /**
     * Services are fetched by numeric key. The context service must be non-null because
     * getSystemService is called on it right away.
     */
    public PerformanceMetricsProcessor(ServiceLocator serviceLocator, CpuSampler cpuReader) {
        super(serviceLocator);
        this.cpuReader = cpuReader;
        batteryReader = serviceLocator.getService(23);
        context = serviceLocator.getService(6);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        featureToggles = serviceLocator.getService(12);
        taskScheduler = serviceLocator.getService(10);
    }


    @Override
    public ProcessResult evaluate(EventInfo msg, Trigger state) {
        // Debug events pass on unchanged, with no memoryInfo attached.
        switch (state) {
            case Debug:
                return ProcessResult.Processed;
        }
        MemoryState memoryState = this.memoryState.get();
        // Fields are read by name, so MemoryInfo gets level, used and free in its own argument
        // order, which differs from the MemoryState constructor order of level, free, used.
        MemoryInfo memoryInfo = new MemoryInfo(memoryState.level, memoryState.used, memoryState.free);
        if (cpuEnabled) {
            List<Integer> usagePercentages = cpuReader.getUsagePercentages();
            // The cpu array is added only for a non-empty sampler list, and cpuTime only when
            // positive, so zero or missing readings leave those keys out.
            if (usagePercentages != null && !usagePercentages.isEmpty()) {
                JsonUtils.safePutObject(memoryInfo.json, "cpu", new JSONArray(usagePercentages));
            }
            if (msg.cpuTime > 0) {
                JsonUtils.safePutObject(memoryInfo.json, "cpuTime", msg.cpuTime);
            }
        }
        if (batteryEnabled) {
            // The battery level is written whatever value it holds. memoryEnabled is not checked
            // here because the memory figures always come from the stored snapshot.
            Float batteryLevel = batteryReader.getBatteryLevel();
            JsonUtils.safePutObject(memoryInfo.json, "batteryLevel", batteryLevel);
        }
        // Extras are selected by the trigger's ordinal position, so reordering the Trigger
        // constants changes which events receive them. Ordinal 5 adds focusTime for SetText
        // actions; ordinal 12 adds view and fragment timings.
        switch (state.ordinal()) {
            case 5:
                if (msg.action == EventAction.SetText) {
                    JsonUtils.safePutObject(memoryInfo.json, "focusTime", msg.focusTime);
                }
                break;
            case 12:
                // This case expects msg.viewMetrics to be set. Render and dwell times are written
                // only when positive.
                ViewMetrics viewMetrics = msg.viewMetrics;
                if (viewMetrics.visibleTimer.elapsedMs > 0) {
                    JsonUtils.safePutObject(memoryInfo.json, "renderTime", viewMetrics.visibleTimer.elapsedMs);
                }
                if (viewMetrics.pausedTimer.elapsedMs > 0) {
                    JsonUtils.safePutObject(memoryInfo.json, "dwellTime", viewMetrics.pausedTimer.elapsedMs);
                }
                Map<String, ViewMetrics> fragmentsMetrics = msg.fragmentMetrics;
                // Only fragments with a positive render or dwell time are listed, each named by
                // its map key. For example, A with render 120 and dwell 0, plus B with both 0,
                // gives [{renderTime:120, name:A}]. The array is attached whenever the map is
                // non-empty, even if every fragment was filtered out.
                if (fragmentsMetrics != null && !fragmentsMetrics.isEmpty()) {
                    JSONArray fragmentsMetricsJson = new JSONArray();
                    JSONObject fragmentMetricsJson;
                    ViewMetrics fragmentMetrics;
                    long visibleTime;
                    long elapsedTime;
                    for (Map.Entry<String, ViewMetrics> entry : fragmentsMetrics.entrySet()) {
                        fragmentMetricsJson = new JSONObject();
                        fragmentMetrics = entry.getValue();
                        visibleTime = fragmentMetrics.visibleTimer.elapsedMs;
                        if (visibleTime > 0) {
                            JsonUtils.safePutObject(fragmentMetricsJson, "renderTime", visibleTime);
                        }
                        elapsedTime = fragmentMetrics.pausedTimer.elapsedMs;
                        if (elapsedTime > 0) {
                            JsonUtils.safePutObject(fragmentMetricsJson, "dwellTime", elapsedTime);
                        }
                        if (visibleTime > 0 || elapsedTime > 0) {
                            JsonUtils.safePutObject(fragmentMetricsJson, "name", entry.getKey());
                            fragmentsMetricsJson.put(fragmentMetricsJson);
                        }
                    }
                    JsonUtils.safePutObject(memoryInfo.json, "fragmentsMetrics", fragmentsMetricsJson);
                }
                break;
        }
        msg.memoryInfo = memoryInfo;
        return ProcessResult.Processed;
    }

    @Override
    public void load(ConfigNode config) {
        ConfigNode monitorMetricsConfig = config.getChild("monitorMetrics");
        cpuEnabled = monitorMetricsConfig.getBoolean("cpu", Boolean.TRUE);
        // CPU profiling needs both the config flag, which defaults to true, and the cpuProfiling
        // feature toggle.
        cpuEnabled = cpuEnabled && featureToggles.isEnabled(FeatureToggle.cpuProfiling);
        memoryEnabled = monitorMetricsConfig.getBoolean("memory", Boolean.TRUE);
        batteryEnabled = monitorMetricsConfig.getBoolean("battery", Boolean.TRUE);
        // Cancelling first lets each load reschedule from scratch. Because the snapshot is also
        // reset, events evaluated before the next memory sample carry -1 values.
        taskScheduler.cancelTask(TaskScheduler.TaskType.ProfileCpu);
        taskScheduler.cancelTask(TaskScheduler.TaskType.ProfileMemory);
        memoryState.set(new MemoryState(-1, -1, -1, null));
        // The CPU task starts with delay 0 and repeats with period 250. It is scheduled only if
        // the sampler itself reports enabled.
        if (cpuEnabled && cpuReader.isEnabled()) {
            try {
                taskScheduler.scheduleRepeating(new CaptureFlushTask(this), TaskScheduler.TaskType.ProfileCpu,
                        0L, 250L);
            } catch (TaskScheduleException te) {
                LOG.logException('e', "Could not schedule cpu profiling task due to exception", te);
            }
        }
        // The memory task needs an ActivityManager and runs with delay 5 and period 3000. A
        // scheduling failure of either task is logged and does not stop the other from being
        // scheduled.
        if (memoryEnabled && activityManager != null) {
            try {
                taskScheduler.scheduleRepeating(new MemoryMetricsTask(this), TaskScheduler.TaskType.ProfileMemory,
                        5L, 3000L);
            } catch (TaskScheduleException te) {
                LOG.logException('e', "Could not schedule memory profiling task due to exception", te);
            }
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        // Because every config type is returned, ProcessorChainDelegate.dispatchConfig passes each
        // config to load, and load reads monitorMetrics from each one.
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * An immutable memory snapshot, swapped as a whole through memoryState.
     */
    public static class MemoryState {
        public final long level, free;
        public final int used;

        public MemoryState(long level, long free, int used, CaptureFlushTask captureFlushTask) {
            this.level = level;
            this.free = free;
            this.used = used;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MemoryState{").append("level=").append(level).append(", free=").append(free).append(", used=").append(used).append('}');
            return sb.toString();
        }
    }
}
