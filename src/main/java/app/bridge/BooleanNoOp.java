package app.bridge;

import collections.LambdaBase;
import functions.Callback;
import results.NoValue;

/**
 * Callback that ignores a permission answer.
 */
public final class BooleanNoOp extends LambdaBase implements Callback {
    /**
     * One shared stateless instance, usable wherever an answer must be accepted and ignored.
     */
    public static final BooleanNoOp INSTANCE = new BooleanNoOp();

    @Override
    public final Object invoke(Object value) {
        return NoValue.INSTANCE;
    }
}
