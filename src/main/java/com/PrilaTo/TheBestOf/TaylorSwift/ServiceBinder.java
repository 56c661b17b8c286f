/*
 * A client reading serviceRef gets null once the service has been garbage collected, so it must
 * check before use.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client its service; weak, so a held binder does not keep the service. */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
