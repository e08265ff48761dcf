/*
 * Declares an empty abstract base type with no members or behavior.
 */
package sanity.podcast.freak.activities;

public abstract class AbstractActivityBase {
}
