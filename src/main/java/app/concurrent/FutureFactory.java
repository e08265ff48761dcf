/*
 * Each call returns a new, uncompleted CompletableFuture with a raw type, so callers get no
 * element type checking.
 */
package app.concurrent;

import java.util.concurrent.CompletableFuture;

public abstract class FutureFactory {
    public static CompletableFuture create() {
        return new CompletableFuture<>();
    }
}
