/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat (no support-library artifact
 * is served here): the calls the app makes, done on the framework for the running API level.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/**
 * Context calls that differ between API levels.
 */
public final class ContextCompat
{
    private ContextCompat()
    {
    }

    /**
     * Whether this process holds the permission.
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Starts a service that is to call startForeground; before API 26 a plain start is all there is.
     */
    public static void startForegroundService(Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
}
