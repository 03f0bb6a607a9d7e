package io.avm.r7;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Stand-in for the mod site's update-check SDK. The update service is not rebuilt: this reads the
 * installed version and reports that no update service is reachable.
 */
public final class s {
    private s() { }

    public static void g(Activity activity) {
        String version;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        Log.i("AV-RORR", "update check: installed " + version + ", no update service reachable");
    }
}
