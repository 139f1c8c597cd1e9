/*
 * Acts as the central logging switch for the SDK: static flags decide which calls reach Android's
 * log. Errors are always written; debug, warn, verbose and info are written only when logging is
 * enabled; memory reports need both flags set. Every entry goes out under the fixed tag "[ZADE]"
 * with the caller's name prefixed to the text. Long text is split into chunks of at most 4000
 * characters.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 *
 * This utility class allows for enabling/disabling meldelix advertising logging.
 */
public class AdLog {
  /**
   * Static and process-wide, so one setEnabled call affects every caller.
   */
  private static boolean sEnabled;
  private static boolean sMemoryLogEnabled;

  /**
   * @hide.
   */
  public static void setEnabled(boolean enabled) {
    sEnabled = enabled;
  }
  
  /**
   * @hide.
   */ 
  public static boolean isEnabled() {
    return sEnabled;
  }

  /**
   * @hide
   */
  public static void setMemoryLogEnabled(boolean memoryLogEnabled) {
    sMemoryLogEnabled = memoryLogEnabled;
  }

  public static boolean isMemoryLogEnabled() {
    return sMemoryLogEnabled;
  }

  /**
   * @hide.
   */
  public static void e(String logFrom, String logText) {
    log(Log.ERROR, logFrom, logText);
  }
  
  /**
   * @hide.
   */ 
  public static void e(String logFrom, String logText, Throwable t) {
    log(Log.ERROR, logFrom, logText, t);
  }

  /**
   * @hide.
   */
  public static void d(String logFrom, String logText) {
    if (sEnabled)
      log(Log.DEBUG , logFrom, logText);
  }
  
  /**
   * @hide.
   */ 
  public static void w(String logFrom, String logText) {
    if (sEnabled)
      log(Log.WARN, logFrom, logText);
  }
  
  /**
   * @hide.
   */ 
  public static void v(String logFrom, String logText) {
    if (sEnabled)
      log(Log.VERBOSE, logFrom, logText);
  }

  /**
   * @hide.
   */ 
  public static void i(String logFrom, String logText) {
    if (sEnabled)
      log(Log.INFO, logFrom, logText);
  }

  /**
   * @hide.
   */
  public static void m(String logFrom, String logText, Context mContext) {
    // Each figure is a byte count divided by a float megabyte and printed with two decimals
    // rounded up, e.g. 12.341 becomes "12.35". getPSSforProcess throws a RuntimeException when no
    // process name contains the package name, and that exception leaves this method.
    if (sEnabled && sMemoryLogEnabled) {
      DecimalFormat formatter = new DecimalFormat("#.00");
      formatter.setRoundingMode(RoundingMode.CEILING);

      String packageName  = mContext.getPackageName();

      float heapHardLimit = MemoryUtils.getNativeHeapAllocatedSize()/MemoryUtils.MegabyteInBytes;
      float heapSoftLimit = MemoryUtils.getNativeHeapSize()/MemoryUtils.MegabyteInBytes;
      float vmHeapHardLimit = MemoryUtils.getRuntimeAllocatedHeap()/MemoryUtils.MegabyteInBytes;
      float vmHeapSoftLimit = MemoryUtils.getRuntimeTotalHeap()/MemoryUtils.MegabyteInBytes;
      HashMap<String, Long> pssMap = MemoryUtils.getPSSforProcess(mContext, packageName);
      float availableMemory = MemoryUtils.getAvailableMemory(mContext)/MemoryUtils.MegabyteInBytes;
      float usedMemory = pssMap.get(MemoryUtils.TOTAL_PSS)/MemoryUtils.MegabyteInBytes;

      log(Log.INFO, logFrom, "Memory Log for: " + logText);
      // The ratio is allocated native heap over current native heap size, e.g. 30 MB of 120 MB
      // prints "25.00%".
      log(Log.INFO, logFrom, "Native Heap Allocation: " + formatter.format(heapHardLimit) + "MB / " + formatter.format(heapSoftLimit) + "MB [" + formatter.format(heapHardLimit/heapSoftLimit*100f) + "%]");
      log(Log.INFO, logFrom, "VM Heap Allocation: " + formatter.format(vmHeapHardLimit) + "MB / " + formatter.format(vmHeapSoftLimit) + "MB [" + formatter.format(vmHeapHardLimit/vmHeapSoftLimit*100f) + "%]");
      log(Log.INFO, logFrom, "PSS Usage for this Process:" + formatter.format(usedMemory) + "MB / " + formatter.format(availableMemory) + "MB [" + formatter.format(usedMemory/availableMemory*100f) + "%]");

    }
  }

  /**
   * Output is cut at 4000 characters per println call, and the rest goes back through the
   * three-argument overload, so each continuation chunk is prefixed again with "[ZADE]: ". For
   * 9000 characters, 4000 are printed, the remaining 5000 become 5008, then 4000 more are printed
   * and 1016 go out in the last call.
   */
  private static void log(int logType, String logFrom, String logText, Throwable e) {
    if (e != null)
      logText += "\n" + Log.getStackTraceString(e);

    int logTextLength = logText.length();

    int endIndex = Math.min(logTextLength, 4000);

    Log.println(logType, logFrom, logText.substring(0, endIndex));
    if (logTextLength > 4000) {
      log(logType, logFrom, logText.substring(4000));
    }
  }

  private static void log(int logType, String logFrom, String logText) {
    log(logType, "[ZADE]", logFrom + ": " + logText, null);
  }
}
