/*
 * Reads process and device memory figures from ActivityManager, Debug and Runtime, mostly in
 * bytes, and combines them into a memory check for ad events. getWithinMemoryThresholdInfo gathers
 * the process PSS from getPSSforProcess along with available, total and low-threshold RAM and heap
 * sizes. It decides whether free RAM above the system threshold exceeds the manager's configured
 * threshold. It returns that flag with rounded megabyte figures and a JSON report, under the
 * string constants declared here. Each getter makes a fresh system query, so values read moments
 * apart may differ.
 */
package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryUtils {

    public static final String TAG = "MEMORY_LOG";
    public static final String IS_WITHIN_MEMORY_THRESHOLD = "IS_WITHIN_MEMORY_THRESHOLD";
    public static final String USED_PSS = "USED_PSS";
    public static final String AVAILABLE_PSS = "AVAILABLE_PSS";
    public static final String MESSAGE = "MESSAGE";
    public static final String THRESHOLD_PSS = "THRESHOLD_PSS";
    public static final String TOTAL_DEVICE_MEM = "TOTAL_DEVICE_MEM";
    public static final boolean LOGGING_ENABLED = true;
    public static final String TOTAL_PSS = "TOTAL_PSS";
    public static final String TOTAL_SHARED_DIRTY = "TOTAL_SHARED_DIRTY";
    public static final String TOTAL_PRIVATE_DIRTY = "TOTAL_PRIVATE_DIRTY";

    /**
     * Debug.MemoryInfo totals are in kilobytes; multiplying by this gives bytes.
     */
    public static final int kilobyteInBytes = 1024;
    /**
     * Declared float so that dividing a long byte count yields fractional megabytes, e.g.
     * 3221225472 / 1048576 = 3072.0.
     */
    public static final float MegabyteInBytes = 1024*1024;

    /**
     * The result is the VM heap ceiling from Runtime.maxMemory, in bytes.
     */
    public static long getMaxRuntimeHeapBeforeError(Context c) {
        ActivityManager activityManager = getActivityManager(c);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        return Runtime.getRuntime().maxMemory();
    }

    public static ActivityManager getActivityManager(Context c) {
        return (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context c) {
        ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Unlike the byte-valued getters here, getMemoryClass reports megabytes.
     */
    public static int getIdealHeapUseSize(Context c) {
        return getActivityManager(c).getMemoryClass();
    }

    public static long getNativeHeapAllocatedSize() {
        return Debug.getNativeHeapAllocatedSize();
    }

    public static long getNativeHeapSize() {
        return Debug.getNativeHeapSize();
    }

    public static long getNativeHeapFreeSize() {
        return Debug.getNativeHeapFreeSize();
    }

    public static long getAvailableMemory(Context c) {
        return getMemoryInfo(c).availMem;
    }

    public static long getTotalMemory(Context c) {
        return getMemoryInfo(c).totalMem;
    }

    /**
     * All sizes are converted to megabytes first, so the configured threshold is compared as a
     * megabyte count.
     */
    public static HashMap<String, Object> getWithinMemoryThresholdInfo(Context c, String eventName) {
        HashMap<String, Object> withinMemoryThresholdInfo = new HashMap<String, Object>();
        long threshold = MeldelixAdsManager.getMemoryThreshold();

        String packageName = c.getPackageName();

        DecimalFormat formatter = new DecimalFormat("#.00");
        formatter.setRoundingMode(RoundingMode.CEILING);

        // Called outside the try, so a RuntimeException when no matching process exists propagates
        // to the caller. A missing TOTAL_PSS entry, unboxed just below, propagates as well.
        HashMap<String, Long> pssMap = getPSSforProcess(c, packageName);
        float availableMemory = getAvailableMemory(c)/MemoryUtils.MegabyteInBytes;
        float thresholdPSS = getLowMemoryThreshold(c)/MegabyteInBytes;
        float totalDeviceMem = getTotalMemory(c)/MegabyteInBytes;
        float usedPss = pssMap.get(MemoryUtils.TOTAL_PSS)/MegabyteInBytes;
        float heapHardLimit = MemoryUtils.getNativeHeapAllocatedSize()/MegabyteInBytes;
        float heapSoftLimit = MemoryUtils.getNativeHeapSize()/MegabyteInBytes;
        float vmHeapHardLimit = MemoryUtils.getRuntimeAllocatedHeap()/MegabyteInBytes;
        float vmHeapSoftLimit = MemoryUtils.getRuntimeTotalHeap()/MegabyteInBytes;


        JSONObject messageInfo = new JSONObject();
        // A JSONException or NullPointerException here only cuts the report short: fields put
        // before the failure remain, and the result map is still built.
        try {
            float privateDirtyPSSInMB = pssMap.get(MemoryUtils.TOTAL_PRIVATE_DIRTY)/MegabyteInBytes;
            float totalPSSInMB= pssMap.get(MemoryUtils.TOTAL_PSS)/MegabyteInBytes;
            float sharedDirtyPSSinMB = pssMap.get(MemoryUtils.TOTAL_SHARED_DIRTY)/MegabyteInBytes;
            float percentUsed = usedPss;
            float availableRAM = availableMemory;

            messageInfo.put("Private Dirty Process PSS (RAM) (MB)", formatter.format(privateDirtyPSSInMB));
            messageInfo.put("Total Process PSS (RAM) (MB)", formatter.format(totalPSSInMB));
            messageInfo.put("Device", MemoryUtils.getDeviceModel());
            messageInfo.put("Low Memory State", MemoryUtils.isLowMemory(c));
            messageInfo.put("Event", eventName);
            messageInfo.put("Percent Used Memory", formatter.format(percentUsed));
            messageInfo.put("OS", MemoryUtils.getDeviceOS());
            messageInfo.put("Available Memory (RAM) (MB)", formatter.format(availableRAM));
            messageInfo.put("Native Heap Allocated (MB)", formatter.format(heapHardLimit));
            messageInfo.put("Shared Dirty Process PSS (RAM) (MB)", formatter.format(sharedDirtyPSSinMB));
            messageInfo.put("Runtime Heap Available Size (MB)", formatter.format(vmHeapHardLimit));
            messageInfo.put("Native Heap Available Size (MB)", formatter.format(heapSoftLimit));
            // Passed in bytes, unlike the megabyte figures around it.
            messageInfo.put("Low Memory Threshold", formatter.format(MemoryUtils.getLowMemoryThreshold(c)));
            messageInfo.put("Native Heap Usage Percentage (%)", formatter.format(heapHardLimit/heapSoftLimit*100f));
            messageInfo.put("Runtime Heap Available Percent (%)", formatter.format(vmHeapHardLimit/vmHeapSoftLimit*100f));
        }
        catch (JSONException e) {
            AdLog.e(TAG, "JSON exception putting memory usage information in message");
        }
        catch (NullPointerException e) {
            AdLog.e(TAG, "Nullpointer exception putting memory usage information in message");
        }

        // True when free RAM above the system low-memory threshold exceeds the configured
        // threshold. For example, 1500 MB available, a 200 MB system threshold and 1024 configured
        // give 1300 > 1024, which is true.
        withinMemoryThresholdInfo.put(IS_WITHIN_MEMORY_THRESHOLD, (availableMemory - thresholdPSS) > threshold);
        // The long casts drop the fraction, so 812.9 MB is stored as 812.
        withinMemoryThresholdInfo.put(USED_PSS, (long)(pssMap.get(MemoryUtils.TOTAL_PSS)/MegabyteInBytes));
        // Queries available memory again, so this value can differ from the one used in the check
        // above.
        withinMemoryThresholdInfo.put(AVAILABLE_PSS, (long)(getAvailableMemory(c)/MegabyteInBytes));
        withinMemoryThresholdInfo.put(MESSAGE, messageInfo.toString());
        withinMemoryThresholdInfo.put(THRESHOLD_PSS, (long)thresholdPSS);
        withinMemoryThresholdInfo.put(TOTAL_DEVICE_MEM, (long)totalDeviceMem);
        return withinMemoryThresholdInfo;
    }

    public static boolean isLowMemory(Context c) {
        return getMemoryInfo(c).lowMemory;
    }

    public static long getLowMemoryThreshold(Context c) {
        return getMemoryInfo(c).threshold;
    }

    public static long getRuntimeAllocatedHeap() {
        // Heap in use: the memory the runtime has reserved minus what is free within it.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static long getRuntimeTotalHeap() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Matches by substring, so a package name also picks up its sub-processes such as name:remote,
     * and throws a RuntimeException when nothing matches. Pids are visited in ascending TreeMap
     * order and each writes the same three keys. The figures left in the map are therefore those
     * of the highest matching pid, converted from kilobytes to bytes.
     */
    public static HashMap<String, Long> getPSSforProcess(Context c, String processName) {
        HashMap<String, Long> pssMap = new HashMap<String, Long>();
        Boolean gotPss = false;

        List<ActivityManager.RunningAppProcessInfo> procList = getActivityManager(c).getRunningAppProcesses();
        Map<Integer, String> processes = new TreeMap<Integer,String>();

        for (ActivityManager.RunningAppProcessInfo process : procList) {
            if (process.processName.contains(processName)) {
                processes.put(process.pid, process.processName);
                gotPss = true;
            }
        }
        if (!gotPss)
            throw new RuntimeException("Could not find Process with name" + processName);

        for (Integer pid : processes.keySet()) {

            int[] reqPid = new int[1];

            reqPid[0] = pid;

            Debug.MemoryInfo [] memoryInfo = getActivityManager(c).getProcessMemoryInfo(reqPid);

            for (Debug.MemoryInfo memInfo : memoryInfo) {
                pssMap.put(TOTAL_PRIVATE_DIRTY, (long)(memInfo.getTotalPrivateDirty()* kilobyteInBytes));
                pssMap.put(TOTAL_SHARED_DIRTY, (long)(memInfo.getTotalSharedDirty() * kilobyteInBytes));
                pssMap.put(TOTAL_PSS, (long)(memInfo.getTotalPss()* kilobyteInBytes));
            }
        }
        return pssMap;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceOS() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static long getDevicePhysicalRAM(Context c) {
        // ActivityManager.MemoryInfo.totalMem exists from API level 16, so older devices report 0.
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager actManager = getActivityManager(c);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            return memInfo.totalMem;
        }
        else return 0;
    }
}
