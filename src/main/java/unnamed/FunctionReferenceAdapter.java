package unnamed;

import androidx.activity.OnBackPressedDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A bound member reference handed out as Function0 (the receiver, the member's owner, name and
 * JVM signature as a compiled Kotlin reference carries them); variant picks the member run.
 * 0 = OnBackPressedDispatcher.updateEnabledCallbacks() on the bound dispatcher.
 */
public final class FunctionReferenceAdapter implements Function0<Unit> {

    public final int arity;
    public final Object receiver;
    public final Class<?> owner;
    public final String name;
    public final String signature;
    public final int flags;
    public final byte variant;

    public FunctionReferenceAdapter(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, byte variant) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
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
