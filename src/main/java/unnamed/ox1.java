package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.TimeoutKt;

/**
 * Hands on to Kotlin's result helpers (internal to Kotlin code) and to withTimeoutOrNull for
 * hand-written suspend lambdas that pass their own continuation.
 */
public final class ox1 {
    private ox1() {
    }

    /** Rethrows the exception of a failed raw result. */
    public static void z(Object result) {
        ResultKt.throwOnFailure(result);
    }

    /** The raw failed result holding [exception]. */
    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    /** withTimeoutOrNull(timeMillis, block) resumed through continuation. */
    @SuppressWarnings("unchecked")
    public static Object B(long timeMillis, Object block, Continuation continuation) {
        return TimeoutKt.withTimeoutOrNull(timeMillis, (Function2) block, continuation);
    }
}
