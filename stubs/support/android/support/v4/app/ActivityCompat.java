/*
 * Stand-in for the Android support library's ActivityCompat, which no registry here serves.
 * Only the one member the SDK calls, handing on to the platform's own permission check.
 */
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Context.checkSelfPermission needs API 23; the support library instead checks by process
        // id and uid, so it also works below that.
        return context.checkSelfPermission(permission);
    }
}
