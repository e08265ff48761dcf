/*
 * Declares an empty abstract type that can only be subclassed, never instantiated.
 */
package sanity.podcast.freak.activities;

public abstract class ActivityBaseG2 {
}
