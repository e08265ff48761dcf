/*
 * Checked exception that passes only a message string up to Exception.
 */
package sanity.itunespodcastcollector.podcast;

public class FileDeletedException extends Exception {
    public FileDeletedException(String message) {
        super(message);
    }
}
