/*
 * Stand-in for android.support.v4.app.ActivityCompat (Android Support Library), of which the app
 * calls only these two methods; they hand on to the platform's own Context.checkPermission and
 * Activity.requestPermissions.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    /**
     * Null permission isn't rejected, unlike the support library.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
