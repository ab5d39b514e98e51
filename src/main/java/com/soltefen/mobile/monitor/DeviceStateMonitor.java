/*
 * Grades how well the device is doing and decides whether it is good enough for monitoring. It
 * uses the battery level, the running network and screenshot averages in a NetStats, and a device
 * filter. Network samples arrive through accumulateNetworkSample. Thresholds and the filter come
 * from load, which the config system calls. isPerformanceGood writes a grade into the reporter's
 * JSON and then runs its checks in a fixed order. Both methods write to the shared reporter.json.
 */
package com.soltefen.mobile.monitor;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.FilterParser;
import com.soltefen.mobile.config.ConfigListener;
import com.soltefen.mobile.config.Query;
import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.BatteryMonitor;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceStateMonitor implements ConfigListener
{
    public static final Logger logger = LoggerFactory.getLogger(DeviceStateMonitor.class);
    /**
     * The device fields the configured filter is matched against in isPerformanceGood.
     */
    public static final Set<String> DEVICE_KEYS = new HashSet<>(Arrays.asList("manufacturer", "osName", "model", "connection", "core", "ram"));

    public final BatteryMonitor batteryProbe;
    public final DeviceInfo reporter;
    public final NetStats aggregator;
    public final FeatureSet config;

    /**
     * These defaults match the fallback values load uses, so the checks behave the same before and
     * after a config that leaves the keys out.
     */
    public int snapshotDurationThreshold = 200;
    public int networkLevelThreshold = 5;
    public int batteryLevelThreshold=15;
    public int bestNetworkLevelThreshold = 400;

    // retrieved from device filter collection
    public Query filter;


    public DeviceStateMonitor(BatteryMonitor batteryProbe, DeviceInfo reporter, FeatureSet config)
    {
        this.batteryProbe = batteryProbe;
        this.reporter = reporter;
        this.config = config;
        this.aggregator = new NetStats();
    }

    public void accumulateNetworkSample(int bitsPerMsAvg)
    {
        logger.log('d', "accumulateNetworkPerMsSum, bitsPerMs=%d", bitsPerMsAvg);
        // Zero or negative samples are not counted, so they never pull the average down or raise
        // netCounter.
        if (bitsPerMsAvg > 0)
        {
            aggregator.sumOfBitsPerMs += bitsPerMsAvg;
            aggregator.netCounter++;
        }
        // The current average is written on every call, even when the sample was ignored.
        JsonUtils.safePutObject(reporter.json, "avgNetwork", aggregator.averageBitsPerMs());
    }

    /** Reports a performance grade and returns whether the device state is good enough.
     */
    public boolean isPerformanceGood()
    {
        // getBatteryLevel is scaled by 100 and truncated, so 0.806 becomes 80.
        int batteryLevelPercent = (int) (batteryProbe.getBatteryLevel() * 100);
        int screenshotDurationMsAvg = aggregator.averageScreenshotDuration();
        int networkBitsPerMsAvg = aggregator.averageBitsPerMs();

        // For example, battery 80 gives 1.0 - 0.2 = 0.8.
        double batteryGrade = 1.0 - shortfall(100, batteryLevelPercent);
        // This adds shortfall rather than 1 - shortfall, so a shorter average screenshot raises
        // the grade. For example, 150 ms against 200 gives 0.8 + 0.25 = 1.05.
        double screenshotDurationGrade = batteryGrade + shortfall(snapshotDurationThreshold, screenshotDurationMsAvg);
        // Continuing the example, an average of 300 against 400 gives 0.75, so the final grade is
        // (1.05 + 0.75) / 3 = 0.6, reported as 60.
        double finalGrade = (screenshotDurationGrade + (1.0 - shortfall(bestNetworkLevelThreshold, networkBitsPerMsAvg))) / 3;

        // The grade is written before any check, so it is reported even when the feature is off.
        JsonUtils.safePutObject(reporter.json, "performanceGrade", (int) (finalGrade * 100));

        // With the feature off, every device passes, whatever its battery, network or filter
        // result.
        if (!config.isEnabled(FeatureToggle.performanceThresholds))
        {
            logger.log('w', "performanceThresholds feature close - aggregator=%s", aggregator);
            return true;
        }
        if (batteryLevelPercent < batteryLevelThreshold)
        {
            logger.log('w', "low batteryLevel- aggregator=%s",aggregator);
            return false;
        }
        // The network check only applies once at least one positive sample has been counted, so a
        // device with no samples is not failed on network.
        if (aggregator.netCounter > 0&&
            aggregator.averageBitsPerMs() < networkLevelThreshold )
        {
            logger.log('w', "low getAvgBitsPerMs - aggregator=%s", aggregator);
            return false;
        }
        if (aggregator.averageScreenshotDuration() > snapshotDurationThreshold)
        {
            logger.log('w', "high AvgScreenshotDuration - aggregator=%s", aggregator);
            return false;
        }
        // The filter is checked last, and only after a config with a "device" entry has been
        // loaded. A match means the device is excluded.
        if (filter != null && filter.matches(reporter, DEVICE_KEYS)) {
            logger.log('w', "filter aggregator=%s", aggregator);
            return false;
        }
        logger.log('d', "Device state look just fine aggregator=%s", aggregator);
        return true;
    }

    /**
     * Returns the fraction by which value falls short of target. Any value above target gives 0
     * rather than a negative number. For example, shortfall(200, 150) is 0.25 and shortfall(200,
     * 250) is 0.
     */
    public final double shortfall(int target, int value)
    {
        // A zero target divides by zero in double arithmetic, which gives an infinite or NaN
        // result rather than an exception.
        final double res = (double) (target - value) / target;
        return res < 0 ? 0 : res;
    }

    @Override
    public void load(ConfigNode appConfig)
    {
        ConfigNode deviceFilterThreshold = appConfig.getNode("performanceThresholds");
        // The config key "cpuThreshold" sets the screenshot duration limit. Each value is cast to
        // Integer, so a value of another type throws ClassCastException.
        snapshotDurationThreshold = (Integer) deviceFilterThreshold.getOrDefault("cpuThreshold", 200);
        networkLevelThreshold = (Integer) deviceFilterThreshold.getOrDefault("networkLevel", 5);
        batteryLevelThreshold = (Integer) deviceFilterThreshold.getOrDefault("batteryLevel",15);
        bestNetworkLevelThreshold = (Integer) deviceFilterThreshold.getOrDefault("bestNetworkLevelThreshold", 400);

        // Get filters
        Map deviceCollection = (Map) appConfig.getRaw("device");
        // Without a "device" entry, the filter from an earlier load is kept, not cleared.
        if (deviceCollection != null)
        {
            filter = new FilterParser().parseFilter(deviceCollection);
        }

        logger.log('d', "on config: snapshotDurationThreshold=%d, networkLevelThreshold=%d, batteryLevelThreshold=%d",
                snapshotDurationThreshold, networkLevelThreshold, batteryLevelThreshold);
    }

    @Override
    public Collection<Integer> getConfigTypes()
    {
        return ConfigNode.ALL_CONFIG_TYPES;
    }

}
