package unnamed;

import androidx.activity.OnBackPressedDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A bound member reference handed out as Function0 (called with the receiver, the member's owner,
 * name and JVM signature as a compiled Kotlin reference is); variant picks the member run.
 * 0 = OnBackPressedDispatcher.updateEnabledCallbacks() on the bound dispatcher.
 */
public final class FunctionReferenceAdapter implements Function0<Unit> {

    private final Object receiver;
    private final byte variant;

    public FunctionReferenceAdapter(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, byte variant) {
        this.receiver = receiver;
        this.variant = variant;
    }

    @Override
    public Unit invoke() {
        switch (variant) {
            case 0:
                ((OnBackPressedDispatcher) receiver).updateEnabledCallbacks();
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("Unknown function reference variant " + variant);
        }
    }
}
