// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): a service callback that holds
// its owner weakly and drops the answer when the owner is gone.
package com.atlassian.jconnect.droid.service;

import java.lang.ref.WeakReference;

public abstract class AbstractWrappingServiceCallback<O, R> {
    private final WeakReference<O> owner;

    protected AbstractWrappingServiceCallback(O owner) {
        this.owner = new WeakReference<>(owner);
    }

    public final void success(R result) {
        O o = owner.get();
        if (o != null) {
            onSuccess(o, result);
        }
    }

    public final void failure(R result) {
        O o = owner.get();
        if (o != null) {
            onFailure(o, result);
        }
    }

    protected abstract void onSuccess(O owner, R result);

    protected abstract void onFailure(O owner, R result);
}
