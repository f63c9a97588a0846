package com.rensalia.straykidsmypace;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** TEMP placeholder until helper "playback" commits the real LocalBinder. */
public class LocalBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<Service>(service);
    }
}
