package com.beldanix.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. A bound client reads the service from
 * serviceReference; the weak reference keeps the binder from holding a destroyed service.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
