/*
 * Static logger with two independent switches. loggingEnabled gates Android log output, and
 * fileLoggingEnabled gates appending lines to PersonaLog.txt in the app's external cache
 * directory. The tagged methods prefix the text with the caller's tag. Debug output goes through
 * debugLong, which splits text into lines and chunks. debug and debugTagged check loggingEnabled
 * before calling debugLong, so they reach the file only when both switches are on, while
 * logException writes to the Android log regardless of either switch.
 */
package ly.persona.sdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class PersonaLogger {

    private static String logTag = "Personaly";

    private static String logFileName = "PersonaLog.txt";

    private static boolean loggingEnabled = false;

    private static boolean fileLoggingEnabled = false;

    public static void setLoggingEnabled(boolean value) {

        Log.i("PersonaSdkLog", "enableLogging: " + value);

        PersonaLogger.loggingEnabled = value;
    }

    public static void setFileLoggingEnabled(boolean value) {

        PersonaLogger.fileLoggingEnabled = value;
    }

    public static void warn(String text) {

        if (loggingEnabled) {
            Log.w(logTag, text);
        }

        if(fileLoggingEnabled) {
            writeToFile(logTag, text, false);
        }
    }

    public static void debug(String text) {
        if (loggingEnabled) {
            debugLong(logTag, text);
        }
    }

    public static void error(String text) {

        if (loggingEnabled) {
            errorTagged(logTag, text);
        }

        if(fileLoggingEnabled) {
            writeToFile(logTag, text, false);
        }
    }

    public static void info(String text) {

        info(logTag, text);
    }

    /**
     * Splits the text at each newline, then cuts each line into chunks of at most 4000 characters,
     * each logged as "tag - chunk". For a 9000-character line the chunks are 0-4000, 4000-8000 and
     * 8000-9000. The do-while runs once even for an empty line, so "a\n\nb" logs three messages,
     * the middle one empty after the prefix. start++ steps over the newline itself.
     */
    public static void debugLong(String tag, String text) {

        int start = 0;
        int length = text.length();

        for (; start < length; ) {

            int nextBreak = text.indexOf('\n', start);
            if (nextBreak == -1) nextBreak = length;
            do {
                int end = Math.min(nextBreak, start + 4000);

                String msg = tag + " - " + text.substring(start, end);
                Log.d(logTag, msg);

                if(fileLoggingEnabled) {
                    writeToFile(logTag, msg, false);
                }

                start = end;
            } while (start < nextBreak);

            start++;
        }

    }

    public static void info(String tag, String text) {

        if (loggingEnabled) {

            Log.i(logTag, tag + " - " + text);
        }

        if(fileLoggingEnabled) {

            writeToFile(logTag, tag + " - " + text, false);
        }
    }

    public static void debugTagged(String tag, String text) {
        if (loggingEnabled) {
            debugLong(logTag, tag + " - " + text);
        }
    }

    public static void errorTagged(String tag, String text) {

        if (loggingEnabled) {
            Log.e(logTag, tag + " - " + text);
        }

        if(fileLoggingEnabled) {
            writeToFile(logTag, tag + " - " + text, false);
        }
    }

    public static void logException(Throwable th) {
        Log.e(logTag, th.getMessage(), th);
    }

    public static void logExceptionTagged(String tag, Throwable th) {
        if (loggingEnabled) {
            // The tag goes in as the message, and the throwable reaches only the Android log, not
            // the file.
            logError(logTag, tag, th);
        }
    }

    public static void logError(String tag, String message, Throwable th) {
        if (loggingEnabled) {
            Log.e(tag, message, th);
        }

        if(fileLoggingEnabled) {
            writeToFile(logTag, tag + " - " + message, false);
        }
    }

    public static void testLog(boolean test, String message) {
        if (test) debugLong("TEST MODE", message);
    }


    //Log to File
    public static void writeToFile(String tag, String message, boolean forceClean) {

        try {
            // Each entry ends with \n and newLine adds another separator, so entries are separated
            // by a blank line.
            final String msg = "[" + Clock.now() + "] " + tag + ": " + message + "\n";

            File folder = new File(getLogDirectory());
            File logFile = new File(folder + File.separator + logFileName);

            if (!folder.exists()) {
                folder.mkdirs();
            }

            // With forceClean the existing file is deleted, so this entry starts a new file.
            if(logFile.exists() && forceClean) {
                logFile.delete();
            }

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A writer is opened in append mode and closed on every call. Any failure, such as a
            // missing context or no external cache directory, is caught and printed.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufferedWriter.append(msg);
            bufferedWriter.newLine();
            bufferedWriter.close();
        }
        catch (Throwable ignored) {

            ignored.printStackTrace();
        }
    }


    private static String getLogDirectory() {
        return Personaly.getContext().getExternalCacheDir().toString();
    }

}
