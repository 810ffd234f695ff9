package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.TimeoutKt;

/**
 * Hands on to Kotlin's result helpers (internal to Kotlin code), to withTimeoutOrNull and to
 * withContext for hand-written suspend lambdas that pass their own continuation.
 */
public final class CoroutineBridge {
    private CoroutineBridge() {
    }

    /** Rethrows the exception of a failed raw result. */
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    /** The raw failed result holding [exception]. */
    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    /** withTimeoutOrNull(timeMillis, block) resumed through continuation. */
    @SuppressWarnings("unchecked")
    public static Object withTimeoutOrNull(long timeMillis, Object block, Continuation continuation) {
        return TimeoutKt.withTimeoutOrNull(timeMillis, (Function2) block, continuation);
    }

    /** withContext(context, block) resumed through continuation. */
    @SuppressWarnings("unchecked")
    public static Object withContext(CoroutineContext context, Object block, Continuation continuation) {
        return BuildersKt.withContext(context, (Function2) block, continuation);
    }
}
