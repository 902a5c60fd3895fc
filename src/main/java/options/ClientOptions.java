/*
 * Keeps one shared instance in DEFAULT; the private constructor stops any other instance from
 * being made.
 */
package options;

/**
 * Stand-in for Play services' default sign-in options, which common.service.ClientSettings
 * stores (SignInOptions has no public default). Nothing reads it.
 */
public final class ClientOptions {
    public static final ClientOptions DEFAULT = new ClientOptions();

    private ClientOptions() {
    }
}
