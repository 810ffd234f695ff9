package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A Back handler for the project's OnBackPressedDispatcher. Only enabled callbacks take part;
 * the dispatcher is told through enabledChangedCallback whenever the flag changes.
 */
public abstract class OnBackPressedCallback {

    public boolean enabled;

    public final List<Cancellable> cancellables = new CopyOnWriteArrayList<>();

    public Function0<Unit> enabledChangedCallback;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        Function0<Unit> changed = enabledChangedCallback;
        if (changed != null) {
            changed.invoke();
        }
    }

    public abstract void handleOnBackPressed();
}
