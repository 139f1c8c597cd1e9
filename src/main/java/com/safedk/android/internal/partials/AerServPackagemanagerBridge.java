/*
 * Filters the installed-package query for the com.aerserv.sdk package through the
 * PackagemanagerBridge enabled check.
 */
package com.safedk.android.internal.partials;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AerServPackagemanagerBridge {

    public static List<PackageInfo> packageManagerGetInstalledPackages(PackageManager targetInstance, int flags) {
        Logger.d("AerServPackagemanager|SafeDK: Partial-Packagemanager> Lcom/safedk/android/internal/partials/AerServPackagemanagerBridge;->packageManagerGetInstalledPackages(Landroid/content/pm/PackageManager;I)Ljava/util/List;");
        if (PackagemanagerBridge.isPackageManagerEnabled("com.aerserv.sdk")) {
            return targetInstance.getInstalledPackages(flags);
        } else {
            // When disabled the caller gets a new empty mutable list, so it sees no installed
            // packages rather than null and can still iterate or add to the result.
            return new ArrayList<>();
        }
    }
}
