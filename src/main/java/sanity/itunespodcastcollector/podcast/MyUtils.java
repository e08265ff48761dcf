/*
 * Keeps a plain-text log file at a fixed path under external storage. appendLog creates the file
 * when it is absent and adds one timestamped line, cleanBigLogFile deletes it once it passes 4 MB
 * and writes a note into a fresh file, and deleteLogFile removes it. Each call builds a new File
 * from the shared path, so no handle stays open between calls.
 */
package sanity.itunespodcastcollector.podcast;

import android.os.Environment;

import com.socks.library.KLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class MyUtils {

    private static String logFilePath = Environment.getExternalStorageDirectory().toString() + "/Android/data/sanity.podcast.freak/files/log.txt";


    public static void appendLog(String text)
    {
        Date currentTime = Calendar.getInstance().getTime();

        // The prefix is Date.toString() of the current time, so each line reads as "<date>: text".
        text = currentTime + ": " + text;

        File logFile = new File(logFilePath);
        if (!logFile.exists())
        {
            try
            {
                // If creation fails, the stack trace is printed and the append below is still
                // attempted.
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    public static void cleanBigLogFile()
    {
        File logFile = new File(logFilePath);

        long logLengthInBytes =  logFile.length();

        // Bytes divided by 1,048,576; for example, 5,242,880 bytes gives 5.0 MB, which passes the
        // check below.
        float logSize = (float)logLengthInBytes/(1024*1024);

        KLog.d("Log file size = "+logSize+"MB");

        if(logSize > 4)
        {
            KLog.d("Log file to big");

            logFile.delete();

            // This runs after the delete, so the note becomes the first line of the new file.
            appendLog("Log file deleted. Size was "+logSize+"MB");
        }
    }

    public static void deleteLogFile()
    {
        File logFile = new File(logFilePath);
        logFile.delete();
    }

}
