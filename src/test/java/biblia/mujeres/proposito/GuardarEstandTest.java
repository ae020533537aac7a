/*
 * Checks the launcher's first start against a later run. Building the activity and draining the
 * looper copies bible.db, sets databaseReady and isUpgraded, and caches bookTotal. A later
 * prepareDatabase on the existing file sets the flag without any looper step.
 */
package biblia.mujeres.proposito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import bible.storage.BibleDatabase;
import biblia.mujeres.proposito.miliciaechate.BibleTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GuardarEstandTest {

    @Test
    public void startCopiesTheDatabaseOnceAndALaterRunTakesTheFastPath() {
        // The copy task runs inline, and the idle below delivers its completion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The static flag is cleared so that only this start can set it.
        GuardarEstand.databaseReady = false;
        Context context = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(GuardarEstand.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = BibleTextUtils.INSTANCE.getPreferences(context);
        assertTrue(context.getDatabasePath("bible.db").isFile());
        assertTrue(GuardarEstand.databaseReady);
        assertTrue(prefs.getBoolean("isUpgraded", false));
        // A bookTotal of 3 matches the three books in the asset.
        assertEquals(3, prefs.getInt("bookTotal", 0));

        // A later run finds the file and isUpgraded: ready at once, with no task posted.
        GuardarEstand.databaseReady = false;
        // There is no idle after this call, so the flag must be set before prepareDatabase
        // returns.
        new BibleDatabase(context).prepareDatabase();
        assertTrue(GuardarEstand.databaseReady);
    }
}
