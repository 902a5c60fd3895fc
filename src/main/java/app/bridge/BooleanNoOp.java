/*
 * A shared Kotlin one-argument function that accepts any value, ignores it and returns Unit.
 */
package app.bridge;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Callback that ignores a permission answer.
 */
public final class BooleanNoOp extends Lambda implements Function1 {
    /**
     * The constructor is private, so this is the only instance. super(1) declares an arity of one.
     */
    public static final BooleanNoOp INSTANCE = new BooleanNoOp();

    private BooleanNoOp() {
        super(1);
    }

    @Override
    public final Object invoke(Object value) {
        return Unit.INSTANCE;
    }
}
