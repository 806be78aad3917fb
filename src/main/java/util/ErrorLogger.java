package util;

import android.util.Log;

/**
 * Logs the errors that the screens catch, so that a failure is seen in the log instead of
 * ending the app.
 */
public class ErrorLogger {
    private static final String TAG = "Forum";

    public static void log(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
