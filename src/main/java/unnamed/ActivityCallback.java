package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A callback of several roles; kind picks the role.
 * 4 = the remote-config step after a successful fetch: the fetched values stay in the cache for
 *     the activate step, so it hands on an empty result.
 * 20 = the preloader's result callback for its registered contract (CallbackConfig 0, the
 *      notification permission request): logs the answer.
 */
public final class ActivityCallback implements SuccessContinuation<Object, Void> {

    private final Object target;
    private final byte kind;

    public ActivityCallback(byte kind) {
        this(null, kind);
    }

    public ActivityCallback(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Task<Void> then(Object fetched) {
        return Tasks.forResult(null);
    }

    /** Refuses an unsupported operation with [message]. */
    public static void fail(String message) {
        throw new UnsupportedOperationException(message);
    }

    /** Receives the contract's parsed result. */
    public void onActivityResult(Object result) {
        Log.d(target.getClass().getSimpleName(), "notification permission granted=" + result);
    }
}
