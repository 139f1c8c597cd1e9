/*
 * Checks that code runs on an expected thread, usually MAIN_THREAD, which stays null until
 * assigned; since the current thread is never null, main-thread checks fail until it is set. A
 * failed check logs only when enableThreadLogs is on and throws IllegalThreadError only when
 * enableThreadErrors is on; both start false, so mismatches are silent by default.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/** Class to enforce thread rules */
class ThreadChecker {
    private static final String LOG_TAG = ThreadChecker.class.getSimpleName();

    public static boolean enableThreadLogs = false;
    public static boolean enableThreadErrors = false;
    public static Thread MAIN_THREAD = null;

    public static void assertOnThread(Thread thread) {
        if (Thread.currentThread() != thread) {
            // A null expected thread is named "null" in both the tag and the error message.
            assertFailed(new IllegalThreadError(thread), "onThread " + (thread == null ? "null" : thread.getName()));
        }
    }

    public static void assertOnUiThread() {
        assertOnMainThread();
    }

    public static void assertOnMainThread() {
        assertOnThread(MAIN_THREAD);
    }

    private static void assertFailed(Error err, String tag) {
        boolean isThreadError = (err instanceof IllegalThreadError);
        if (isThreadError && enableThreadLogs) {
            AdLog.e(LOG_TAG, "ASSERT: " + tag, err);
        }
        if (isThreadError && enableThreadErrors) {
            throw err;
        }
    }

    public static class IllegalThreadError extends Error {
        private static final long serialVersionUID = 3965061260233210476L;

        public IllegalThreadError(Thread threadExpected) {
            super("Wrong Thread : " + Thread.currentThread().getName()
                    + " Expected : " + (threadExpected == null ? "null" : threadExpected.getName()));
        }
    }
}
