/*
 * Offers static prepare and finish methods whose bodies do nothing.
 */
package spacing;

/**
 * No-op hooks.
 */
public abstract class ReleaseHelpers {
    public static void prepare() {
    }
    public static void finish() {
    }
}
