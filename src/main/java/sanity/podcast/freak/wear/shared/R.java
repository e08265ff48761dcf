package sanity.podcast.freak.wear.shared;

public final class R {
}
