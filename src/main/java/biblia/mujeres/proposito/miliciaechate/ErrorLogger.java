/*
 * Writes each error to Android's log as a single line, under the caller's tag, with the location
 * and message joined by a colon and a space.
 */
package biblia.mujeres.proposito.miliciaechate;

import android.content.Context;
import android.util.Log;

public class ErrorLogger {

    public static final ErrorLogger INSTANCE = new ErrorLogger();

    /**
     * Writes one error line to Android's log.
     */
    public void logError(Context context, String tag, String where, String message) {
        Log.e(tag, where + ": " + message);
    }
}
