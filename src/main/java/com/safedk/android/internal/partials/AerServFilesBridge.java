/*
 * Wraps java.io.File operations for the com.aerserv.sdk package so each one runs only when
 * FilesBridge reports file access enabled for it. Each method logs its call, then either does the
 * real operation or returns a neutral value: false, zero, an empty array, or, for opening a
 * stream, an exception.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class AerServFilesBridge {

    public static boolean fileDelete(File targetInstance) {
        Logger.d("AerServFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AerServFilesBridge;->fileDelete(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.aerserv.sdk")) {
            return targetInstance.delete();
        } else {
            // A blocked delete reports false, the same as a delete that failed, so callers cannot
            // tell the two apart.
            return false;
        }
    }

    public static boolean fileExists(File targetInstance) {
        Logger.d("AerServFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AerServFilesBridge;->fileExists(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.aerserv.sdk")) {
            return targetInstance.exists();
        } else {
            return false;
        }
    }

    public static long fileLength(File targetInstance) {
        Logger.d("AerServFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AerServFilesBridge;->fileLength(Ljava/io/File;)J");
        if (FilesBridge.isFilesEnabled("com.aerserv.sdk")) {
            return targetInstance.length();
        } else {
            // Returns 0L when blocked, which matches what File.length gives for a missing file.
            return 0L;
        }
    }

    public static File[] fileListFiles(File targetInstance) {
        Logger.d("AerServFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AerServFilesBridge;->fileListFiles(Ljava/io/File;)[Ljava/io/File;");
        if (FilesBridge.isFilesEnabled("com.aerserv.sdk")) {
            return targetInstance.listFiles();
        } else {
            // An empty array rather than null, so a caller looping over the result sees no
            // entries; File.listFiles itself can still return null when access is enabled.
            return new File[0];
        }
    }

    public static boolean fileMkdirs(File targetInstance) {
        Logger.d("AerServFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AerServFilesBridge;->fileMkdirs(Ljava/io/File;)Z");
        if (FilesBridge.isFilesEnabled("com.aerserv.sdk")) {
            return targetInstance.mkdirs();
        } else {
            return false;
        }
    }

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("AerServFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/AerServFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        if (FilesBridge.isFilesEnabled("com.aerserv.sdk"))  {
            return new FileOutputStream(file);
        } else {
            // Throws the checked exception type that the FileOutputStream constructor declares, so
            // existing catch blocks handle a blocked open.
            throw new FileNotFoundException();
        }
    }
}
