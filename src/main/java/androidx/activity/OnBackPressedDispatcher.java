/*
 * Routes back presses to a stack of callbacks, newest first, and runs the fallback Runnable when
 * no callback on the stack is enabled. Callbacks join and leave the stack through a
 * lifecycle-bound cancellable, and each change it makes to the stack is followed by
 * updateEnabledCallbacks, which recomputes hasEnabledCallbacks. On API 33 and later the platform
 * back callback built in the constructor is registered with invokedDispatcher while some callback
 * is enabled and unregistered when none is. The registration happens only once invokedDispatcher
 * has been assigned.
 */
package androidx.activity;

import android.os.Build;

import java.util.Iterator;
import java.util.ListIterator;

import unnamed.BackCallbackAdapter;
import kotlin.collections.ArrayDeque;
import unnamed.BackInvokedAdapter;
import unnamed.BackInvokedApi33;
import unnamed.BackInvokedApi34;
import unnamed.Cancellable;
import unnamed.FunctionReferenceAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import unnamed.OnBackPressedCallback;

public final class OnBackPressedDispatcher {

    public final Runnable fallbackOnBackPressed;
    /**
     * Ordered oldest to newest, so the last element is the top of the stack and gets the first
     * chance at a back press.
     */
    public final ArrayDeque<OnBackPressedCallback> onBackPressedCallbacks;
    /**
     * Cleared both by onBackPressed and when its callback is cancelled, so it never points at a
     * callback that has left the stack through cancel.
     */
    public OnBackPressedCallback inProgressCallback;
    public android.window.OnBackInvokedCallback onBackInvokedCallback;
    public android.window.OnBackInvokedDispatcher invokedDispatcher;
    /**
     * Tracks whether onBackInvokedCallback is currently registered, so register and unregister
     * each happen once per transition instead of on every update.
     */
    public boolean backInvokedCallbackRegistered;
    /**
     * The last computed result, kept so updateEnabledCallbacks can tell a real change from a
     * repeat.
     */
    public boolean hasEnabledCallbacks;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
        this.onBackPressedCallbacks = new ArrayDeque<>();

        // Below API 33 onBackInvokedCallback stays null, which makes
        // updateBackInvokedCallbackState return without doing anything.
        if (Build.VERSION.SDK_INT >= 33) {
            if (Build.VERSION.SDK_INT >= 34) {
                this.onBackInvokedCallback = BackInvokedApi34.INSTANCE.createCallback(
                        new BackCallbackAdapter(this, (byte) 0),
                        new BackCallbackAdapter(this, (byte) 1),
                        new BackInvokedAdapter(this, (byte) 0),
                        new BackInvokedAdapter(this, (byte) 1)
                );
            } else {
                this.onBackInvokedCallback = BackInvokedApi33.INSTANCE.createCallback(
                        new BackInvokedAdapter(this, (byte) 2)
                );
            }
        }
    }

    public final void addCallback(LifecycleOwner owner, OnBackPressedCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // A destroyed owner would never deliver ON_START again, so the callback is not bound at
        // all and never reaches the stack.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }

        // Constructing the cancellable adds a lifecycle observer, and a LifecycleRegistry replays
        // the events up to the current state, so for an owner that is already started the callback
        // is pushed onto the stack during this call.
        onBackPressedCallback.cancellables.add(
                new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        updateEnabledCallbacks();

        // Set after the callback is bound, built from this dispatcher and the name
        // updateEnabledCallbacks.
        onBackPressedCallback.enabledChangedCallback =
                new FunctionReferenceAdapter(0, this, OnBackPressedDispatcher.class,
                        "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0, (byte) 0);
    }

    public final void onBackPressed() {
        OnBackPressedCallback callback = null;
        // Starting the iterator at the size lets previous() walk from newest to oldest; with a
        // stack of [A enabled, B disabled], B is skipped and A handles the press.
        ListIterator<OnBackPressedCallback> iter = onBackPressedCallbacks.listIterator(onBackPressedCallbacks.getSize());
        while (iter.hasPrevious()) {
            OnBackPressedCallback previous = iter.previous();
            if (previous.enabled) {
                callback = previous;
                break;
            }
        }

        inProgressCallback = null;
        if (callback != null) {
            callback.handleOnBackPressed();
        } else {
            // Reached for an empty stack as well as for a stack where every callback is disabled.
            fallbackOnBackPressed.run();
        }
    }

    public final void updateBackInvokedCallbackState(boolean enabled) {
        android.window.OnBackInvokedDispatcher dispatcher = invokedDispatcher;
        android.window.OnBackInvokedCallback callbackWrapper = onBackInvokedCallback;
        // Nothing can be registered until both the platform dispatcher and the platform callback
        // exist.
        if (dispatcher == null || callbackWrapper == null) return;

        boolean alreadyRegistered = backInvokedCallbackRegistered;
        if (enabled && !alreadyRegistered) {
            BackInvokedApi33.INSTANCE.registerCallback(dispatcher, android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callbackWrapper);
            backInvokedCallbackRegistered = true;
        } else if (!enabled && alreadyRegistered) {
            BackInvokedApi33.INSTANCE.unregisterCallback(dispatcher, callbackWrapper);
            backInvokedCallbackRegistered = false;
        }
    }

    public final void updateEnabledCallbacks() {
        boolean previouslyEnabled = hasEnabledCallbacks;
        boolean enabled = false;
        ArrayDeque<OnBackPressedCallback> stack = onBackPressedCallbacks;
        // The deque is never null here; for an empty stack the loop is skipped and enabled stays
        // false.
        if (stack == null || !stack.isEmpty()) {
            Iterator<OnBackPressedCallback> it = stack.iterator();
            while (it.hasNext()) {
                if (it.next().enabled) {
                    enabled = true;
                    break;
                }
            }
        }

        this.hasEnabledCallbacks = enabled;
        // Only a change between having and not having an enabled callback is passed on, so
        // repeated updates with the same result do not touch the platform registration.
        if (enabled != previouslyEnabled && Build.VERSION.SDK_INT >= 33) {
            updateBackInvokedCallbackState(enabled);
        }
    }

    /**
     * Binds a back callback to a lifecycle: the callback is on the dispatcher's stack from ON_START
     * to ON_STOP, and leaves for good on ON_DESTROY or when cancelled.
     */
    public static final class LifecycleOnBackPressedCancellable implements LifecycleEventObserver, Cancellable {

        private final OnBackPressedDispatcher dispatcher;
        private final Lifecycle lifecycle;
        private final OnBackPressedCallback callback;

        public LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, Lifecycle lifecycle, OnBackPressedCallback callback) {
            this.dispatcher = dispatcher;
            this.lifecycle = lifecycle;
            this.callback = callback;
            // Observer events can arrive from inside this call, so the fields must be assigned
            // before the observer is added.
            lifecycle.addObserver(this);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                // Appending on each start puts a callback that comes back after a stop on top of
                // the stack again.
                dispatcher.onBackPressedCallbacks.addLast(callback);
                dispatcher.updateEnabledCallbacks();
            } else if (event == Lifecycle.Event.ON_STOP) {
                // A stop only takes the callback off the stack; the observer stays attached, so
                // the next ON_START adds it back.
                dispatcher.onBackPressedCallbacks.remove(callback);
                dispatcher.updateEnabledCallbacks();
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                cancel();
            }
        }

        @Override
        public void cancel() {
            // The observer is removed first so no later lifecycle event can push the callback back
            // onto the stack after it has been removed.
            lifecycle.removeObserver(this);
            callback.cancellables.remove(this);
            dispatcher.onBackPressedCallbacks.remove(callback);
            if (dispatcher.inProgressCallback == callback) {
                dispatcher.inProgressCallback = null;
            }
            dispatcher.updateEnabledCallbacks();
        }
    }
}
