/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat (no support-library artifact is
 * served here): runtime permission requests on the framework, with the pre-API-23 answer from the manifest.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Activity calls that differ between API levels.
 */
public final class ActivityCompat
{
    private ActivityCompat()
    {
    }

    /**
     * Whether the activity should explain why it asks for the permission (never before API 23).
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult. Before API 23
     * permissions are granted at install time, so the answer is what the process already holds.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        final int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
        {
            grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
