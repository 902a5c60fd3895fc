package app.compat;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

/**
 * Holds a reflective reference to {@link Throwable#addSuppressed}, or null when
 * no such method is found.
 */
public abstract class SuppressedMethods {

    public static final Method addSuppressedMethod;

    static {
        // getMethods returns only public methods, including inherited ones.
        Method[] all = Throwable.class.getMethods();
        Intrinsics.checkNotNull(all);
        Method add = null;
        for (Method m : all) {
            if (Intrinsics.areEqual(m.getName(), "addSuppressed")) {
                Class<?>[] p = m.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(p, "getParameterTypes(...)");
                // Only a single-parameter overload counts; any other arity gives null and fails
                // the Throwable check.
                Class<?> first = p.length == 1 ? p[0] : null;
                if (Intrinsics.areEqual(first, Throwable.class)) {
                    add = m;
                    // The first matching method wins; later ones are not examined.
                    break;
                }
            }
        }
        addSuppressedMethod = add;
        // Also searches for getSuppressed; the result is not kept.
        for (Method m : all) {
            if (Intrinsics.areEqual(m.getName(), "getSuppressed")) break;
        }
    }
}
