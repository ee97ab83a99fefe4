/*
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager (no support-library
 * artifact is served here). It keeps the receivers of this process, matches each sent Intent against their
 * IntentFilters and delivers it on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts: receivers registered here get only the Intents sent through this manager.
 */
public final class LocalBroadcastManager
{
    /**
     * One receiver registered with one filter.
     */
    private static final class Registration
    {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        /**
         * Set on unregistering, so a delivery already posted skips this receiver.
         */
        volatile boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter)
        {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static LocalBroadcastManager instance;

    private final Context appContext;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guarded by itself: receivers are registered on the main thread but broadcasts may come from any thread.
     */
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = appContext;
    }

    /**
     * Returns the manager of the application that the context belongs to.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        // A different application context gets a fresh manager with no receivers, unlike the
        // support library, which keeps its first instance for the whole process.
        if (instance == null || instance.appContext != appContext)
            instance = new LocalBroadcastManager(appContext);
        return instance;
    }

    /**
     * Registers the receiver for the Intents that the filter matches.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        synchronized (registrations)
        {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Removes every registration of the receiver; deliveries already posted to it are dropped.
     */
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        synchronized (registrations)
        {
            for (int i = registrations.size() - 1; i >= 0; i--)
            {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver)
                {
                    registration.removed = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Posts the Intent to every receiver whose filter matches it; the receivers get it on the main thread.
     * Callable from any thread.
     * @return true if at least one receiver matched.
     */
    public boolean sendBroadcast(final Intent intent)
    {
        final List<Registration> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (registrations)
        {
            for (Registration registration : registrations)
            {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0)
                    matched.add(registration);
            }
        }
        if (matched.isEmpty())
            return false;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Registration registration : matched)
                {
                    if (!registration.removed)
                        registration.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
