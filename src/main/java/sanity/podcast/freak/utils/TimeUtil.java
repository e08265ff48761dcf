/*
 * Measures time between successive calls from one start point and logs each interval with the
 * caller's class, line and method, choosing the log level from the elapsed milliseconds.
 */
package sanity.podcast.freak.utils;

import android.util.Log;

public class TimeUtil {
    long startTime;
    public TimeUtil() {
        startTime = System.currentTimeMillis();
    }

    public void getTimeDiv(){
        getTimeDiv("");
    }
    public void getTimeDiv(String msg){

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String _FILE_;
        String _FUNC_;
        String _LINE_;
        String _TAG_;
        String _MSG_ = msg;


        StringBuilder sb = new StringBuilder(100);
        String logtag = "[ ";
        // The reported caller is frame 3, or frame 4 when the no-argument overload delegated here.
        int depth = 3;
        if (stack[depth].getClassName().equals(TimeUtil.class.getName()))
            depth++;
        // The caller's class is cut to its simple name and any inner-class suffix is dropped:
        // "a.b.Foo$1" becomes "Foo$1.java:" and then "Foo.java:".
        _FILE_ = stack[depth].getClassName();
        String[] strArrFile = _FILE_.split("\\.");
        if(strArrFile.length > 0)
            _FILE_ = strArrFile[strArrFile.length-1]+ ".java" + ":";
        if (_FILE_.contains("$")) {
            strArrFile = _FILE_.split("\\$");
            _FILE_ = strArrFile[0] + ".java" + ":";
        }

        _FUNC_ = stack[depth].getMethodName();
        _LINE_ = stack[depth].getLineNumber()+"";

        // startTime briefly holds the elapsed milliseconds and is reset at the end, so each call
        // measures from the previous one.
        startTime = System.currentTimeMillis() - startTime;

        _TAG_ = "TimeDiv";
        sb.append(logtag).append("(" + _FILE_ + _LINE_ + ")" + "#" + _FUNC_).append(" ]").append(" ")
                .append(_MSG_).append(" timeDiv = ").append(startTime).append(" ms");

        // Under 50 ms logs at debug, under 100 at warn, otherwise at error, so 75 ms gives a
        // warning.
        if(startTime < 50)
            Log.d(_TAG_, sb.toString());
        else if(startTime < 100)
            Log.w(_TAG_, sb.toString());
        else
            Log.e(_TAG_, sb.toString());

        startTime = System.currentTimeMillis();
    }
}
