package com.dalnolia.simon.ws;

import java.lang.ref.WeakReference;

/**
 * Weak reference usable as a map key: two references are equal when they hold equal referents.
 * The hash code is taken once from the referent, so it stays stable after the referent is
 * collected; a cleared reference only equals itself.
 */
public class WsWeakReference<T> extends WeakReference<T> {
    private final int mHashCode;

    public WsWeakReference(T referent) {
        super(referent);
        mHashCode = (referent == null) ? 0 : referent.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WsWeakReference)) {
            return false;
        }
        T referent = get();
        return (referent != null) && referent.equals(((WsWeakReference<?>) other).get());
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }
}
