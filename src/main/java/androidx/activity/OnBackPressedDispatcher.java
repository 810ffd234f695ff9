package androidx.activity;

import android.os.Build;

import java.util.Iterator;
import java.util.ListIterator;

import unnamed.BackCallbackAdapter;
import kotlin.collections.ArrayDeque;
import unnamed.BackInvokedAdapter;
import unnamed.BackInvokedApi33;
import unnamed.BackInvokedApi34;
import unnamed.FunctionReferenceAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;
import unnamed.OnBackPressedCallback;

public final class OnBackPressedDispatcher {

    public final Runnable fallbackOnBackPressed;
    public final ArrayDeque<OnBackPressedCallback> b;
    public OnBackPressedCallback inProgressCallback;
    public android.window.OnBackInvokedCallback onBackInvokedCallback;
    public android.window.OnBackInvokedDispatcher invokedDispatcher;
    public boolean f;
    public boolean g;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
        this.b = new ArrayDeque<>();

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
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }

        onBackPressedCallback.cancellables.add(
                new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        updateEnabledCallbacks();

        onBackPressedCallback.enabledChangedCallback =
                new FunctionReferenceAdapter(0, this, OnBackPressedDispatcher.class,
                        "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0, (byte) 0);
    }

    public final void onBackPressed() {
        OnBackPressedCallback callback = null;
        ListIterator<OnBackPressedCallback> iter = b.listIterator(b.getSize());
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
            fallbackOnBackPressed.run();
        }
    }

    public final void c(boolean enabled) {
        android.window.OnBackInvokedDispatcher dispatcher = invokedDispatcher;
        android.window.OnBackInvokedCallback callbackWrapper = onBackInvokedCallback;
        if (dispatcher == null || callbackWrapper == null) return;

        boolean alreadyRegistered = f;
        if (enabled && !alreadyRegistered) {
            BackInvokedApi33.INSTANCE.registerCallback(dispatcher, 0, callbackWrapper);
            f = true;
        } else if (!enabled && alreadyRegistered) {
            BackInvokedApi33.INSTANCE.unregisterCallback(dispatcher, callbackWrapper);
            f = false;
        }
    }

    public final void updateEnabledCallbacks() {
        boolean previouslyEnabled = g;
        boolean enabled = false;
        ArrayDeque<OnBackPressedCallback> stack = b;
        if (stack == null || !stack.isEmpty()) {
            Iterator<OnBackPressedCallback> it = stack.iterator();
            while (it.hasNext()) {
                if (it.next().enabled) {
                    enabled = true;
                    break;
                }
            }
        }

        this.g = enabled;
        if (enabled != previouslyEnabled && Build.VERSION.SDK_INT >= 33) {
            c(enabled);
        }
    }
}
