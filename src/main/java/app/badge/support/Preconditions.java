/*
 * Returns the reference unchanged, or throws NullPointerException carrying the given message.
 */
package app.badge.support;

import java.util.Objects;

public final class Preconditions {
    public static <T> T checkNotNull(T reference, String message) {
        return Objects.requireNonNull(reference, message);
    }
}
