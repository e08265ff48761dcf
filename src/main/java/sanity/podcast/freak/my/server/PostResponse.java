package sanity.podcast.freak.my.server;

/**
 * Reply of the vote and add endpoints, e.g. {"ok": "true", "message": "..."}. A message containing
 * "not find" means the server does not know the episode yet.
 */
public class PostResponse {

    private String ok;
    private String message;

    public String getOk() {
        return ok;
    }

    public String getMessage() {
        return message;
    }
}
