package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;

/** Hands on to withContext for hand-written suspend lambdas that pass their own continuation. */
public final class b42 {
    private b42() {
    }

    @SuppressWarnings("unchecked")
    public static Object y(CoroutineContext context, Object block, Continuation continuation) {
        return BuildersKt.withContext(context, (Function2) block, continuation);
    }
}
