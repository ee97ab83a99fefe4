package com.garlabex.rahayauchungumarioonyimbompya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that an in-process service returns from onBind. Clients read the service from
 * serviceRef; get() returns null once the service is gone.
 *
 * @param <T> type of the service
 */
public class LocalBinder<T> extends Binder
{
    /**
     * Weak, so a client holding the binder does not keep the service reachable. Callers must check
     * get() for null.
     */
    public final WeakReference<T> serviceRef;

    /**
     * @param service the service handed to bound clients
     */
    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
