/*
 * Maps the package that installed this app to one of four labels: "bazaar", "myket", "other" or
 * "unknown". On API 30 and later it reads the installing package and falls back to the initiating
 * package; older releases use the single-installer lookup. Any exception is logged and reported as
 * "unknown".
 */
package ir.obdatec.app;

import android.app.Activity;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class InstallSource {
    private static final String TAG = "ObdatecInstall";
    public static final String INSTALLER_MYKET = "ir.mservices.market";
    public static final String INSTALLER_BAZAAR = "com.farsitel.bazaar";

    private InstallSource() {}

    public static String resolve(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            String installer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = pm.getInstallSourceInfo(activity.getPackageName());
                if (info != null) {
                    installer = info.getInstallingPackageName();
                    // Falls back only when the installer is null or empty, so a non-empty
                    // installer wins even if the initiator differs.
                    if (installer == null || installer.isEmpty()) {
                        installer = info.getInitiatingPackageName();
                    }
                }
            } else {
                installer = pm.getInstallerPackageName(activity.getPackageName());
            }
            if (INSTALLER_BAZAAR.equals(installer)) return "bazaar";
            if (INSTALLER_MYKET.equals(installer)) return "myket";
            // An empty installer string counts as "unknown", not "other".
            if (installer != null && !installer.isEmpty()) return "other";
            return "unknown";
        } catch (Exception e) {
            Log.w(TAG, "install source lookup failed", e);
            return "unknown";
        }
    }
}
