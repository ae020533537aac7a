/*
 * Starts database preparation when the launcher activity is created. On a first start that is done
 * only after the main looper runs the copy's completion, and prepareDatabase then sets
 * databaseReady to true.
 */
package biblia.mujeres.proposito;

import android.app.Activity;
import android.os.Bundle;

import bible.storage.BibleDatabase;

/**
 * The launcher activity. It gets the BibleDatabase singleton and prepares the database; the
 * static fields are shared with BibleDatabase.
 */
public class GuardarEstand extends Activity {

    /**
     * Set true by prepareDatabase once the copied file is in place.
     */
    public static boolean databaseReady;
    public static String decodeKey;
    public static int blessingAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabase.getInstance(getApplicationContext()).prepareDatabase();
    }
}
