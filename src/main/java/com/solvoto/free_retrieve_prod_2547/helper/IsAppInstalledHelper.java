/*
 * Reports whether a package is installed by asking PackageManager for its info; any exception,
 * such as NameNotFoundException for an absent package, gives false.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class IsAppInstalledHelper {
    public static boolean isPackageInstalled(String packagename, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
