/*
 * Declares an empty abstract class in the workers package with no members.
 */
package sanity.podcast.freak.workers;

public abstract class WorkMarkerB {}
