/*
 * Hands a bound client its service through a weak reference, so the binder alone does not keep the
 * service alive; get() returns null once it is collected.
 */
package com.rensalia.straykidsmypace;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the in-process services: the connection reads the service back through serviceRef.
 */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<Service>(service);
    }
}
