/*
 * An Android Handler that reaches its owner only through a WeakReference, so a queued message does
 * not keep the owner reachable.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Handler that keeps only a weak reference to its owner.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> reference;

    public WeakHandler(T referenceFragment) {
        reference = new WeakReference<T>(referenceFragment);
    }

    public WeakHandler(T referenceFragment, Looper looper) {
        super(looper);
        reference = new WeakReference<T>(referenceFragment);
    }

    /**
     * Returns null once the owner has been collected, so callers must check the result.
     */
    protected final T getReference() {
        return reference.get();
    }
}
