/*
 * Wraps one caught Throwable in a public final field that only the constructor sets.
 */
package results;

/**
 * The failure that runCatching holds (Kotlin keeps its own one internal): the exception caught.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
