package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import unnamed.Cancellable;
import unnamed.OnBackPressedCallback;

/**
 * Binds a back callback to a lifecycle: the callback is on the dispatcher's stack from ON_START
 * to ON_STOP, and leaves for good on ON_DESTROY or when cancelled.
 */
public final class OnBackPressedDispatcher$LifecycleOnBackPressedCancellable implements LifecycleEventObserver, Cancellable {

    private final OnBackPressedDispatcher dispatcher;
    private final Lifecycle lifecycle;
    private final OnBackPressedCallback callback;

    public OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, Lifecycle lifecycle, OnBackPressedCallback callback) {
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
        this.callback = callback;
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            dispatcher.b.addLast(callback);
            dispatcher.updateEnabledCallbacks();
        } else if (event == Lifecycle.Event.ON_STOP) {
            dispatcher.b.remove(callback);
            dispatcher.updateEnabledCallbacks();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            cancel();
        }
    }

    @Override
    public void cancel() {
        lifecycle.removeObserver(this);
        callback.cancellables.remove(this);
        dispatcher.b.remove(callback);
        if (dispatcher.inProgressCallback == callback) {
            dispatcher.inProgressCallback = null;
        }
        dispatcher.updateEnabledCallbacks();
    }
}
