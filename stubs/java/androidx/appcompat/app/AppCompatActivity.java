// Stand-in for androidx.appcompat's AppCompatActivity (an AAR that no reachable registry serves):
// the app uses only the plain Activity API through it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
