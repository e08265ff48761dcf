/*
 * Empty abstract base type that declares no fields or methods.
 */
package sanity.podcast.freak.fragments;

public abstract class FragmentBase {
}
