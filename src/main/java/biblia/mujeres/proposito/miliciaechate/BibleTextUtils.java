/*
 * Shared helpers reached through one static instance. It gives the private preferences file that
 * holds flags and caches, a decoder that returns its text unchanged, and a reformatter for stored
 * note timestamps.
 */
package biblia.mujeres.proposito.miliciaechate;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BibleTextUtils {

    public static final BibleTextUtils INSTANCE = new BibleTextUtils();

    /**
     * The app's one private preferences file.
     */
    public SharedPreferences getPreferences(Context context) {
        // The file is named after the package, so every caller gets the same file; isUpgraded and
        // bookTotal are read from it.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The app hides its stored texts; no decoder is written here, so the text is handed back as
     * it is.
     */
    public String decodeText(String text, String key) {
        return text;
    }

    /**
     * Turns the yyyy-MM-dd HH:mm:ss that saveNote stores into dd/MM/yyyy HH:mm. Text that does
     * not parse is given back unchanged.
     */
    public String formatDate(String date) {
        try {
            // New formatters are made on each call because SimpleDateFormat is not thread-safe.
            // The seconds are dropped in the output.
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(stored.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
