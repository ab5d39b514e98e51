/*
 * Contract for CPU sampling: record samples, then read usage percentages.
 */
package com.soltefen.mobile.util.cpu;

import java.util.List;

public interface CpuSampler {
    void sample();
    boolean isEnabled();
    List<Integer> getUsagePercentages();
}
