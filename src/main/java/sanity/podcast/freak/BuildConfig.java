package sanity.podcast.freak;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sanity.podcast.freak";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 569;
  public static final String VERSION_NAME = "2.24.4";
}
