/*
 * Info, warning and error helpers all funnel into log, which checks Log.isLoggable for the tag
 * before building any message, so calls that would not be logged do no string work.
 */
package sanity.podcast.freak.utils;

import android.util.Log;

/**
 * Helper class for {@link Log}, which shortens the tag and prepends it with a common
 * prefix.
 */
public class LogHelper {

    /**
     * Length of the tag prefix used by makeLogTag; it matches the five characters of the literal
     * prefix.
     */
    private static final int tagPrefixLength;
    static
    {
        tagPrefixLength=5;
    }

    // Debug and verbose output is disabled.
  public  static void d(String TAG, Object... objects){
    }
    public  static void v(String TAG, Object... objects){
    }



    public  static void i(String TAG, Object... objects){
            log(TAG, Log.INFO, null, objects);
    }

    public  static void w(String TAG, Object... objects){
        log(TAG, Log.WARN, null, objects);
    }

    public  static void e(String TAG, Object... objects){
        log(TAG, Log.ERROR, null, objects);
    }

    public  static void e(String TAG, Throwable throwable, Object... objects){
        log(TAG, Log.ERROR, throwable, objects);
    }

    public  static void w(String TAG, Throwable throwable, Object... objects){
        log(TAG, Log.WARN, throwable, objects);
    }

    /**
     * One object with no throwable is logged by its toString. Otherwise the objects are
     * concatenated in order, with a null array giving empty text, and a throwable adds a newline
     * and its stack trace.
     */
    public static void log( String TAG, int level, Throwable throwable, Object... objects){
        if (Log.isLoggable(TAG, level)) {
            String message;
            if (throwable == null&&objects != null&&objects.length==1) {
                message = objects[0].toString();
            } else {
                StringBuilder sb = new StringBuilder();
                if (objects != null) for (Object object : objects) {
                    sb.append(object);
                }
                if (throwable != null) {
                    sb.append("\n");
                    sb.append(Log.getStackTraceString(throwable));
                }
                message = sb.toString();
            }
            Log.println(level, TAG, message);
        }
    }





    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static String makeLogTag(String str) {
        // Names longer than 18 characters keep their first 17, so a 20-character name gives a
        // 22-character tag, while an 18-character name is kept whole and gives 23.
        if (str.length() > 23 - tagPrefixLength) {
            return  "uamp_" + str.substring(0, 22 - tagPrefixLength);
        }

        return  "uamp_" + str;
    }


}
