// Stand-in for androidx.core's ActivityCompat (an AAR that no reachable registry serves):
// hands the request to the framework's Activity.requestPermissions.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
