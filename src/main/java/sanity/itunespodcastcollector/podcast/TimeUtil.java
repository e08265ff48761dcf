/*
 * Measures elapsed wall-clock time and logs it under the tag TimeDiv. getInstance keeps one
 * TimeUtil per string tag in a shared static map, so separate code paths reach the same timer
 * until removeAllInstances empties the map. Each timer's startTime is reset after every
 * measurement: getTimeDiv logs the gap since the last reset, while acummulateTime adds spans into
 * cumulativeTime, which getCumulativeTime logs and sets back to zero.
 */
package sanity.itunespodcastcollector.podcast;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TimeUtil {

    /**
     * Set when the instance is built, so the first interval counts from creation unless
     * startAcummulateTime is called first.
     */
    private long startTime = System.currentTimeMillis();
    private long cumulativeTime ;
    /**
     * Raw map from tag string to TimeUtil; an entry lives until removeAllInstances is called.
     */
    private static Map instances = new HashMap();

    // Check if instance for tag exists and return, otherwise create new one
    public static TimeUtil getInstance(String tag){

       TimeUtil oneSecondTimeUtil = (TimeUtil) instances.get(tag);
        if (oneSecondTimeUtil == null){
            oneSecondTimeUtil = new TimeUtil();
            instances.put(tag, oneSecondTimeUtil);
        }
        return oneSecondTimeUtil;
    }

    public static void removeAllInstances()
    {
        // After clearing, getInstance builds a new timer for any tag, and its clock starts at that
        // moment.
        instances.clear();
    }


    public  void acummulateTime()
    {
        long currentTime = System.currentTimeMillis();
        // Adds the span since the last start; for example, a start at 1000 ms and a call at 1250
        // ms adds 250.
        cumulativeTime += currentTime - startTime;
        startTime = System.currentTimeMillis();
    }

    public  void getCumulativeTime(String tag)
    {
        String LOG_TAG = "TimeDiv";

        //get className
        String className = Thread.currentThread().getStackTrace()[3].
                getClassName();
        //get methodName
        String methodName = Thread.currentThread().getStackTrace()[3].
                getMethodName();

        // Keeps the simple name: "com.example.Foo$Bar" becomes "Foo$Bar.java:" here, then
        // "Foo.java:" after the inner-class step, giving a label such as "[ (Foo.java:42)#run ]".
        final String[] split = className.split("\\.");
        if(split.length > 0)
            className = split[split.length - 1]+".java:";

        if (className.contains("$")) // inner class
            className = className.split("\\$")[0]+".java:";

        String message = "[ ("+className + (Thread.currentThread().getStackTrace()[3].getLineNumber() )
                + ")#" + methodName + " ] "+tag+" getCummulateTime = "+ cumulativeTime + " ms";
        Log.i(LOG_TAG, message);
        // The total is reset after logging, so each report covers only the spans gathered since
        // the previous report.
        cumulativeTime = 0;

    }

    public void startAcummulateTime()
    {
        startTime = System.currentTimeMillis();
    }

    public void getTimeDiv()
    {
        String LOG_TAG = "TimeDiv";

        //get className
        String className = Thread.currentThread().getStackTrace()[3].
                getClassName();
        //get methodName
        String methodName = Thread.currentThread().getStackTrace()[3].
                getMethodName();


        final String[] split = className.split("\\.");
        if(split.length > 0)
            className = split[split.length - 1]+".java:";

        if (className.contains("$")) // inner class
            className = className.split("\\$")[0]+".java:";


        long currentTime = System.currentTimeMillis();

        long timeDiv = currentTime - startTime;

        String message = "[ ("+className + (Thread.currentThread().getStackTrace()[3].getLineNumber() )
                + ")#" + methodName + " ]  timeDiv = "+ timeDiv + " ms";

        // Severity grows with the gap: under 50 ms logs at debug, 50 to 99 ms at warning, and 100
        // ms or more at error; for example, 75 ms logs a warning.
        if(timeDiv < 50)
            Log.d(LOG_TAG, message);
        else if(timeDiv < 100)
            Log.w(LOG_TAG, message);
        else
            Log.e(LOG_TAG, message);

        // The clock restarts after logging, so back-to-back calls report the time between them,
        // excluding the logging itself.
        startTime = System.currentTimeMillis();
    }


    /**
     * Same as getTimeDiv(), with the tag placed before "timeDiv" in the message.
     */
    public  void getTimeDiv(String tag)
    {
        String LOG_TAG = "TimeDiv";

        //get className
        String className = Thread.currentThread().getStackTrace()[3].
                getClassName();
        //get methodName
        String methodName = Thread.currentThread().getStackTrace()[3].
                getMethodName();


        final String[] split = className.split("\\.");
        if(split.length > 0)
            className = split[split.length - 1]+".java:";

        if (className.contains("$")) // inner class
            className = className.split("\\$")[0]+".java:";


        long currentTime = System.currentTimeMillis();

        long timeDiv = currentTime - startTime;

        String message = "[ ("+className + (Thread.currentThread().getStackTrace()[3].getLineNumber() )
                + ")#" + methodName + " ] "+tag+" timeDiv = "+ timeDiv + " ms";

        if(timeDiv < 50)
            Log.d(LOG_TAG, message);
        else if(timeDiv < 100)
            Log.w(LOG_TAG, message);
        else
            Log.e(LOG_TAG, message);

        startTime = System.currentTimeMillis();
    }

}
