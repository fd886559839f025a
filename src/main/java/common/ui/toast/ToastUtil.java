/*
 * Builds Android toasts for a context and text without showing them: the two-argument form uses
 * the long duration, the three-argument form passes any duration through, and makeShortText uses
 * the short one.
 */
package common.ui.toast;

import android.content.Context;
import android.widget.Toast;

/** Makes the app's toasts; the caller shows them. */
public class ToastUtil {
    public static Toast makeText(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeShortText(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
