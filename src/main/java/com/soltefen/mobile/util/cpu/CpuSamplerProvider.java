/*
 * Chooses a CPU sampler by API level, once, in the static initializer. Below Android O it builds a
 * ProcCpuSampler for this process's pid; it always builds a no-op sampler that reports disabled
 * and returns null percentages. getSampler repeats the same SDK check and returns one of these two
 * shared instances, so every caller gets the same object.
 */
package com.soltefen.mobile.util.cpu;

import android.os.Build;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.List;

/**
 * CpuSamplerProvider provides the best CPU sampling support for the
 * current device based on the API level
 */
public class CpuSamplerProvider {

    public static final Logger log = LoggerFactory.getLogger(CpuSamplerProvider.class);

    public static CpuSampler procSampler = null;
    public static CpuSampler noOpSampler = null;

    static {
        try {
            noOpSampler = new CpuSampler() {
                @Override
                public void sample() {
                }

                @Override
                public boolean isEnabled() {
                    return false;
                }

                @Override
                public List<Integer> getUsagePercentages() {
                    return null;
                }
            };

            // /proc sampling is only used below Android O
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                int pid = android.os.Process.myPid();
                procSampler = new ProcCpuSampler(Integer.toString(pid));
            }
        } catch (Exception ex) {
            log.logThrowable('e', "Exception initializing profilers", ex);
        }
    }

    public CpuSampler getSampler() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? procSampler : noOpSampler;
    }
}
