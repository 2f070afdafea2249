// Stand-in for the crash reporting library's start call: it only logs; no report is ever sent.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {

    public static void a(Context context, Object... kits) {
        Log.d("CrashReporting", "started with " + kits.length + " kit(s)");
    }
}
