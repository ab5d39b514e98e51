/*
 * Builds one shared DeviceInfo whose json object holds screen, app, OS, hardware, network,
 * orientation, root and launch-state values. getInstance fills it fully through collect on the
 * first call. Later calls run only refreshDisplay, which rewrites screen resolution, physical
 * screen size and connection type, since these can change while the app runs. Hardware details
 * come from Build fields, system services and the output of shell commands such as getprop and
 * which su. Launch state is read from and written to one SharedPreferences file, so the order of
 * the reads and of the write at the end of collect matters.
 */
package com.soltefen.mobile.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.m.SdkHelpers;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.NetworkType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets information about the device's hardware, OS and resources. Device info is gathered once and cached.
 * The screen and network connection info are refreshed on every request as they may change.
 */
public class DeviceInfoCollector {

    public static final Logger LOG = LoggerFactory.getLogger(DeviceInfoCollector.class);

    /**
     * Holds the result of the first getInstance call; collect and refreshDisplay write into this
     * field, so it must be set before either of them runs.
     */
    public static DeviceInfo instance;

    public static DecimalFormat decimalFormat;

    static {
        // Locale.US keeps '.' as the decimal separator, so Double.parseDouble can read back what
        // roundTo2Decimals formats; the pattern allows at most two fraction digits, so 2.5714
        // becomes "2.57".
        decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.US);
        decimalFormat.applyPattern("##.##");
    }

    /**
     * Gets an instance with initialized information about the device
     *
     * @param context A context with which you can collect the device's information
     * @return a DeviceInfo instance
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        // Later calls skip the full collection and refresh only the values that can change: screen
        // resolution, physical screen size and connection type.
        if (null != instance) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            refreshDisplay(windowManager, context);
            return instance;
        }
        // The new object must be stored in the field before collect runs, because collect reads
        // instance rather than taking the object as an argument.
        instance = new DeviceInfo();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return collect(context, windowManager);
    }

    public static DeviceInfo collect(Context context, WindowManager windowManager) {
        Objects.requireNonNull(context, "Context can't be null");
        DeviceInfo deviceInfo = instance;
        Point screenSize = getScreenSize(windowManager, context);
        if (null != screenSize) {
            JsonUtils.safePutObject(deviceInfo.json, "screenResolution", JsonUtils.pointToJson(screenSize));
        }
        fillScreenSize(deviceInfo, windowManager);
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // This must run before checkFirstLaunchAfterUpgrade below, which builds its preference
            // key from getAppVersion.
            deviceInfo.addAppVersion(packageInfo.versionName, packageInfo.versionCode);
            JsonUtils.safePutObject(deviceInfo.json, "appVersion", packageInfo.versionName);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Uses "unknown" when the package has no ApplicationInfo; a failed package lookup
            // leaves appVersion and appName unset, but the rest of the collection still runs.
            CharSequence appName = null != applicationInfo ? packageManager.getApplicationLabel(applicationInfo) : "unknown";
            if (null != appName) {
                JsonUtils.safePutObject(deviceInfo.json, "appName", appName.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.logMessage('e', "could not retrieve PackageInfo for package %s", context.getPackageName());
        } catch (Resources.NotFoundException e) {
            LOG.logMessage('e', "could not found resource string for app label");
        }
        JsonUtils.safePutObject(deviceInfo.json, "osVersion", Build.VERSION.RELEASE);
        JsonUtils.safePutObject(deviceInfo.json, "manufacturer", Build.MANUFACTURER);
        JsonUtils.safePutObject(deviceInfo.json, "model", Build.MODEL);
        JsonUtils.safePutObject(deviceInfo.json, "ram", getDeviceRam(context));
        JsonUtils.safePutObject(deviceInfo.json, "core", getCpuAbi());
        deviceInfo.densityDpi = getScreenDensityDpi(context);
        NetworkType networkType = SdkHelpers.networkType(context);
        JsonUtils.safePutObject(deviceInfo.json, "connection", networkType.name());
        deviceInfo.networkType = networkType;
        JsonUtils.safePutObject(deviceInfo.json, "orientation", getDeviceOrientation(context));
        JsonUtils.safePutObject(deviceInfo.json, "rooted", isRooted());
        // This file holds the launch flags that the three check methods below read.
        SharedPreferences prefs = context.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE);
        JsonUtils.safePutObject(deviceInfo.json, "firstLaunch", checkFirstLaunch(prefs));
        JsonUtils.safePutObject(deviceInfo.json, "firstLaunchAfterUpgrade", checkFirstLaunchAfterUpgrade(prefs, deviceInfo));
        // The check runs after firstLaunch was computed, so that value reflects the preferences as
        // they were; once "appReportLaunched" is stored, checkFirstLaunch keeps returning true on
        // later runs even when the configuration key exists, until "appLaunched" is set.
        if (checkDeviceIsFirstLaunch(context, prefs)) {
            prefs.edit().putString("appReportLaunched", Boolean.TRUE.toString()).apply();
        }
        return deviceInfo;
    }

    public static void fillScreenSize(DeviceInfo deviceInfo, WindowManager windowManager) {
        Display display = null != windowManager ? windowManager.getDefaultDisplay() : null;
        if (null != display) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float widthDpi = metrics.xdpi;
            float heightDpi = metrics.ydpi;
            // Physical size is pixels divided by dots per inch on each axis: 1080 px at 420 xdpi
            // gives 2.571, which is stored as 2.57.
            double widthInches = widthPixels / widthDpi;
            double heightInches = heightPixels / heightDpi;
            JsonUtils.safePutObject(deviceInfo.json, "screenHeight", roundTo2Decimals(heightInches));
            JsonUtils.safePutObject(deviceInfo.json, "screenWidth", roundTo2Decimals(widthInches));
            // The diagonal is taken from the unrounded sides: 2.571 by 5.571 inches gives about
            // 6.136, which is stored as 6.14.
            double diagonalInches = Math.sqrt(Math.pow(heightInches, 2) + Math.pow(widthInches, 2));
            JsonUtils.safePutObject(deviceInfo.json, "screenSize", roundTo2Decimals(diagonalInches));
        } else {
            LOG.logMessage('e', "failed to retrieve window Manager");
        }
    }

    public static void refreshDisplay(WindowManager windowManager, Context context) {
        Point screenSize = getScreenSize(windowManager, context);
        if (null != screenSize) {
            // Precondition: instance must already exist; getInstance calls this only once it does.
            JsonUtils.safePutObject(instance.json, "screenResolution", JsonUtils.pointToJson(screenSize));
        }
        NetworkType networkType = SdkHelpers.networkType(context);
        JsonUtils.safePutObject(instance.json, "connection", networkType.name());
        instance.networkType = networkType;
        fillScreenSize(instance, windowManager);
    }

    public static double roundTo2Decimals(double d) {
        // Formats the value and parses it back, which rounds to two decimals with DecimalFormat's
        // default HALF_EVEN mode.
        return Double.parseDouble(decimalFormat.format(d));
    }

    private static String getCpuAbi() {
        // Prefers the abi2 property from getprop; when it is absent, takes the first entry of
        // Build.SUPPORTED_ABIS, or null if that array is empty.
        String prop = getDeviceProperties().getProperty("ro.product.cpu.abi2");
        if (null == prop) {
            prop = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
        }
        return prop;
    }

    // Reads the system properties printed by "getprop"
    private static Properties getDeviceProperties() {
        Properties properties = new Properties();
        // getprop prints lines like "[ro.product.cpu.abi]: [arm64-v8a]": group 1 takes the key and
        // group 2 the last bracketed value. A property with an empty value "[]" does not match and
        // is left out.
        Pattern propsPattern = Pattern.compile("^\\[(.+)\\]:.*\\[(.+?)\\]$");
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = propsPattern.matcher(line);
                if (matcher.matches()) {
                    properties.put(matcher.group(1), matcher.group(2));
                }
            }
        } catch (Exception ex) {
            // If getprop fails to start or to be read, the error is logged and the properties read
            // so far are returned, possibly none.
            LOG.log('e', "getDeviceProperties", ex);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.log('e', "Failed closing stream", e);
                }
            }
            if (null != process) {
                process.destroy();
            }
        }
        return properties;
    }

    private static boolean checkFirstLaunch(SharedPreferences prefs) {
        boolean appInitializedOnDevice = prefs.getString("soltefen_configuration", null) != null;
        boolean appLaunchedOnDevice = prefs.getString("appReportLaunched", null) != null;
        boolean firstLaunch = prefs.getString("appLaunched", null) == null;
        // True only if "appLaunched" was never stored and either the configuration key is absent
        // or "appReportLaunched" exists. For example, configuration present with appReportLaunched
        // absent gives false.
        return firstLaunch && (!appInitializedOnDevice || appLaunchedOnDevice);
    }

    private static boolean checkDeviceIsFirstLaunch(Context context, SharedPreferences prefs) {
        boolean appInitializedOnDevice = prefs.getString("soltefen_configuration", null) != null;
        // True while "soltefen_configuration" is absent; collect then stores "appReportLaunched".
        return !appInitializedOnDevice;
    }

    private static boolean checkFirstLaunchAfterUpgrade(SharedPreferences prefs, DeviceInfo deviceInfo) {
        // The key embeds the current app version, so each new version starts with no entry and
        // reports true until that key is stored.
        String installedVersion = prefs.getString("appLaunchedVersion" + deviceInfo.getAppVersion(), null);
        return null == installedVersion;
    }


    public static Point getScreenSize(WindowManager windowManager, Context context) {
        if (null == windowManager) {
            LOG.logMessage('e', "failed to retrieve windowManager");
            return null;
        }
        Display display = windowManager.getDefaultDisplay();
        Point screen = new Point();
        // getRealSize gives the full display in pixels, which can include areas such as system
        // bars that the getMetrics values used for inches leave out.
        display.getRealSize(screen);
        return screen;
    }

    private static int getDeviceRam(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int ram = -1;
        try {
            // The conversion below uses integer division by 1048576 first. For example, 3800 MB
            // gives log2 of about 11.89, which rounds to 12, so the result is 4096; -1 is returned
            // only when an exception is thrown.
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // total memory in MB, rounded to the nearest power of two
            return (int) Math.pow(2, Math.round(Math.log(mi.totalMem / 1048576L) / Math.log(2)));
        } catch (Exception ex) {
            LOG.log('e', "failed to get device RAM", ex);
        }
        return ram;
    }

    private static int getScreenDensityDpi(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = null;
        if(resources != null){
            metrics = resources.getDisplayMetrics();
        }
        // Without resources or metrics the density defaults to DENSITY_XHIGH, which is 320 dpi.
        return null != metrics ? metrics.densityDpi : DisplayMetrics.DENSITY_XHIGH;
    }

    private static String getDeviceOrientation(Context ctx) {
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // Rotation is measured from the display's natural orientation: 0 and 180 are reported as
        // Portrait, and 90 and 270 as Landscape.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? "Portrait" : "Landscape");

    }

    private static boolean isRooted() {
        boolean isEmulator = false;

        try {
            isEmulator = Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT);
        } catch (Exception ex) {
            LOG.log('e', "Failed checking if device is emulator", ex);
        }

        // A match on any emulator marker returns false at once, before any su path or shell
        // command is tried.
        if (isEmulator) {
            return false;
        }
        String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su", "/su/bin/su"};
        // The first su path that exists ends the search; an exception on one path is logged and
        // the loop moves on to the next.
        for (String path : suPaths) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    return true;
                }
            } catch (Exception ioException) {
                LOG.log('e', "exception while trying to check existence of file %s", ioException, path);
            }
        }

        // execute "which su" command
        return runCommandSucceeds("/system/xbin/which su") || runCommandSucceeds("/system/bin/which su") ||
                runCommandSucceeds("which su");
    }

    /**
     * Runs a command
     * @param  cmd the command
     * @return whether the command printed any output
     */
    public static boolean runCommandSucceeds(String cmd) {
        Process process = null;
        BufferedReader inReader = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Success means only that the command wrote at least one line to standard output; the
            // exit code and error output are not checked.
            return null != inReader.readLine();
        } catch (Throwable t) {
            // ignore
        } finally {
            // Any Throwable, such as a missing binary, leads to false after the process is
            // destroyed and the reader closed.
            if (null != process) {
                process.destroy();
            }
            if (null != inReader) {
                try {
                    inReader.close();
                } catch (IOException e) {
                    LOG.log('e', "Failed closing stream", e);
                }
            }
        }

        return false;
    }

}
