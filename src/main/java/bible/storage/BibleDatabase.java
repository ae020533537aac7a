/*
 * Manages a SQLite Bible database that ships as an app asset. It copies the file into the app's
 * database path on first run, and otherwise adds a "bless" table from an SQL asset once, tracked
 * by a preference flag. prepareDatabase chooses between marking the database ready at once and
 * starting a background task that copies or upgrades and then sets the ready flags. All queries
 * share one SQLiteDatabase handle whose lifetime is reference-counted by open2 and release; some
 * lookups open it themselves, while others expect the caller to have opened it. Stored text is
 * decoded with BibleTextUtils using a key read from preferences, and simple per-book lookups are
 * cached in SharedPreferences.
 */
package bible.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.mujeres.proposito.GuardarEstand;
import biblia.mujeres.proposito.R;
import biblia.mujeres.proposito.miliciaechate.BibleTextUtils;
import biblia.mujeres.proposito.miliciaechate.ErrorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabase extends SQLiteOpenHelper {

    private final BibleTextUtils textUtils = BibleTextUtils.INSTANCE;
    private final ErrorLogger logger = ErrorLogger.INSTANCE;
    /**
     * Counts open2 calls not yet matched by release. The handle is opened when the count goes from
     * 0 to 1 and closed when it returns to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Shared handle used by every query. It stays null until the first successful open2 and keeps
     * pointing at a closed object after release, so code checks isOpen() as well as null.
     */
    private SQLiteDatabase database;
    private SharedPreferences prefs;
    private Context context;
    private String dbPath;
    /**
     * Cached copy of the "isUpgraded" preference. It is re-read before use in upgradeDatabase and
     * getBlessing because CopyTask writes the preference from a background thread.
     */
    private boolean isUpgraded;
    private static BibleDatabase instance;

    /**
     * Does the first-run copy or the one-time upgrade off the main thread, then publishes
     * readiness on the main thread in onPostExecute. The constructor argument is not stored; the
     * task reaches the outer instance through the implicit outer reference.
     */
    private class CopyTask extends AsyncTask<Void, Void, Void> {

        CopyTask(BibleDatabase bibleDatabase) {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh copy is flagged as upgraded straight away, so a later upgradeDatabase call
            // skips running bless.sql against it.
            if (!databaseExists()) {
                copyDatabaseFile();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                upgradeDatabase();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prefs.edit().putBoolean("sbhpigSujetad", true).apply();
            GuardarEstand.databaseReady = true;
            if (prefs.getInt("bookTotal", 0) == 0) {
                open2();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                release();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text in 2048-char chunks into a String. The underlying
     * stream is closed in finally, even when a read throws.
     */
    private static String readStream(InputStream stream) throws IOException {
        final char[] buffer = new char[2048];
        Writer out = new StringWriter();
        try {
            Reader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            while (true) {
                int read = in.read(buffer, 0, buffer.length);
                if (read == -1)
                    break;
                out.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
        return out.toString();
    }

    // Singleton pattern
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * The helper is named "bible.db" at version 1, but the file is opened directly by path in
     * open2, so onCreate and onUpgrade stay empty. If getDatabasePath returns null, dbPath stays
     * null.
     */
    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = textUtils.getPreferences(context);
        isUpgraded = prefs.getBoolean("isUpgraded", false);
        GuardarEstand.decodeKey = prefs.getString("ucastigoMibsa", "DEFAULT");
        File dbFile = context.getDatabasePath("bible.db");
        if (dbFile != null) {
            dbPath = dbFile.toString();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing
    }

    /**
     * Runs only while the "isUpgraded" preference is false. Each line of bless.sql is executed as
     * one statement, so the asset must hold one complete SQL statement per line. The finally block
     * marks the transaction successful and sets the flag even after an IOException, so rows
     * inserted before the failure are committed and the upgrade is not retried.
     */
    private void upgradeDatabase() {
        isUpgraded = prefs.getBoolean("isUpgraded", false);
        if (!isUpgraded) {
            try {
                open2();
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                String insertBless = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner scanBless = new Scanner(insertBless);
                while (scanBless.hasNextLine()) {
                    String line = scanBless.nextLine();
                    database.execSQL(line);
                }
                scanBless.close();
            } catch (IOException io) {
                logger.logError(context, "DB Helper", "Add update", "Error: " + io);
                io.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                release();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Returns false when the path is missing or is a directory, or when opening it read-write
     * throws SQLiteException. If the open succeeds and a later setup call throws, the handle is
     * non-null and the method still returns true. It also writes version 1 into the file as a side
     * effect.
     */
    private boolean databaseExists() {
        boolean doesExist = true;
        SQLiteDatabase mySQLiteDatabase = null;
        try {
            File dbFile = new File(dbPath);
            if (!dbFile.exists() || dbFile.isDirectory()) {
                return false;
            }

            mySQLiteDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            mySQLiteDatabase.setLocale(Locale.getDefault());
            mySQLiteDatabase.setLockingEnabled(true);
            mySQLiteDatabase.setVersion(1);

        } catch (SQLiteException e) {
            logger.logError(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (mySQLiteDatabase != null) {
            mySQLiteDatabase.close();
        }
        if (mySQLiteDatabase == null) {
            doesExist = false;
        }
        return doesExist;
    }

    /**
     * Copies the asset byte-for-byte in 1 KB chunks over any file already at dbPath. An
     * IOException is logged and rethrown as an Error, which ends the background task.
     */
    private void copyDatabaseFile() {
        try {
            InputStream myInput = context.getAssets().open("bible.db");
            OutputStream myOutput = new FileOutputStream(dbPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            logger.logError(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Fast path: if the file opens and the upgrade flag is set, readiness is published
     * synchronously. Otherwise CopyTask runs and databaseReady becomes true only in its
     * onPostExecute, so callers must wait for that flag before querying.
     */
    public void prepareDatabase() {
        if (databaseExists() && isUpgraded) {
            prefs.edit().putBoolean("sbhpigSujetad", true).apply();
            GuardarEstand.databaseReady = true;
        } else {
            new CopyTask(this).execute();
        }
    }

    /**
     * Only the first caller opens the file and switches it to WAL journaling; nested callers only
     * bump the count. If the open throws, the count is still incremented and the field keeps its
     * old value. Every call must be paired with one release.
     */
    public void open2() {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
            try {
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logError(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Closes the handle only when the last holder releases it. The field is not cleared, which is
     * why callers test database.isOpen(). Calling this more often than open2 drives the count
     * below 0, after which open2 no longer reopens.
     */
    public void release() {
        if (openCount.decrementAndGet() == 0) {
            // Closing database
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Closes the shared handle whatever openCount says, then closes the helper. The count is not
     * reset, so a later open2 reopens the file only when the count passes from 0 to 1.
     */
    @Override
    public synchronized void close() {
        if (database != null) database.close();
        super.close();
    }

    /**
     * opened is true when this method had to open the handle itself, so only then does it release
     * it before returning. BETWEEN is inclusive on both ends, so min 1 and max 3 returns rows with
     * _id 1, 2 and 3. Returns null if no handle could be opened; otherwise the cursor is
     * positioned on its first row.
     */
    public Cursor getBooksInRange(int min, int max) {
        Cursor cursor = null;
        String[] columns = {"_id", "nombre"};
        boolean opened = database == null || !database.isOpen();
        if (opened) open2();
        if (database != null && database.isOpen()) {
            cursor = database.query("libros", columns, "_id BETWEEN " + min + " AND " + max, null, null, null, null);
            if (cursor != null) cursor.moveToFirst();
        }
        if (opened) release();
        return cursor;
    }

    /**
     * Looks the name up by book_number and caches the decoded result under "avalladBajara_" plus
     * the number, so later calls skip the database. Returns null when no row matches, and a null
     * result is not cached.
     */
    public String getBookName(int bookNum) {
        String bookName = prefs.getString("avalladBajara_" + bookNum, null);
        if (bookName == null) {
            boolean opened = database == null || !database.isOpen();
            if (opened) open2();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNum, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = cursor.getString(0);
                    bookName = textUtils.decodeText(bookName, GuardarEstand.decodeKey);
                    prefs.edit().putString("avalladBajara_" + bookNum, bookName).apply();
                }
                if (cursor != null) cursor.close();
            }
            if (opened) release();
        }
        return bookName;
    }

    /**
     * A cached value of 0 means "not cached", so a missing row, or a book whose number really is
     * 0, is queried again on every call.
     */
    public int getBookNumber(int bookID) {
        int bookNum = prefs.getInt("hdijistPedasur_" + bookID, 0);
        if (bookNum == 0) {
            boolean opened = database == null || !database.isOpen();
            if (opened) open2();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookID, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNum = cursor.getInt(0);
                    prefs.edit().putInt("hdijistPedasur_" + bookID, bookNum).apply();
                }
                if (cursor != null) cursor.close();
            }
            if (opened) release();
        }
        return bookNum;
    }

    /**
     * Does not open the handle itself, so the caller must hold it open via open2. Returns every
     * verse with a non-zero mark, with texto still encoded, positioned on the first row; the
     * caller closes the cursor.
     */
    public Cursor getMarkedVerses() {
        Cursor cursor = null;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursor = database.query("versiculos", columns, "mark != 0", null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Same precondition as getMarkedVerses; selects verses whose bis column equals 1.
     */
    public Cursor getBisVerses() {
        Cursor cursor = null;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursor = database.query("versiculos", columns, "bis = 1", null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * versiculos.libro stores the libros _id rather than the book number, so the number is first
     * translated with getBookId. For example, if book_number 10 maps to _id 1, the query uses
     * libro = 1. If no book matches, the id is 0 and the cursor comes back empty.
     */
    public Cursor getVerseCursor(int bookNum, int chapter, int verseNum) {
        int bookId = getBookId(bookNum);
        Cursor cursor = null;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursor = database.query("versiculos", columns, "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verseNum, null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Picks the bless row sent the fewest times, choosing randomly among ties. It then returns
     * five strings: verse number, book _id, chapter, decoded book name and decoded verse text. The
     * chosen row's sent count is incremented, so verses rotate before any repeats.
     */
    public ArrayList<String> getBlessing() {
        ArrayList<String> quote = new ArrayList<>();
        isUpgraded = prefs.getBoolean("isUpgraded", false);
        if (database != null) {
            if (isUpgraded && tableExists(database, "bless")) {
                try {
                    Cursor quoteCur = null;
                    Cursor cursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // By the CREATE TABLE in upgradeDatabase, bless columns 1 to 4 are book,
                        // chapter, verse and sent. The book value is passed as a book number,
                        // which getVerseCursor translates to a libros _id.
                        quoteCur = getVerseCursor(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                        if (quoteCur != null && quoteCur.moveToFirst()) {
                            quote.add(quoteCur.getString(quoteCur.getColumnIndexOrThrow("numero")));
                            quote.add(quoteCur.getString(quoteCur.getColumnIndexOrThrow("libro")));
                            quote.add(quoteCur.getString(quoteCur.getColumnIndexOrThrow("capitulo")));
                            quote.add(getBookNameById(Integer.parseInt(quoteCur.getString(quoteCur.getColumnIndexOrThrow("libro")))));
                            quote.add(textUtils.decodeText(quoteCur.getString(quoteCur.getColumnIndexOrThrow("texto")), GuardarEstand.decodeKey));
                            ContentValues sentValue = new ContentValues();
                            sentValue.put("sent", cursor.getInt(4) + 1);
                            String bId = String.valueOf(cursor.getInt(0));
                            String[] whereArgs = {bId};
                            try {
                                database.beginTransaction();
                                database.update("bless", sentValue, "id=?", whereArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }

                        }
                    }
                    if (quoteCur != null) quoteCur.close();
                    if (cursor != null) cursor.close();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (quote.isEmpty()) {
                    // The static attempt counter is not reset here. After ten empty results in
                    // total, further calls return an empty list without retrying.
                    GuardarEstand.blessingAttempts++;
                    if (GuardarEstand.blessingAttempts < 10) quote = getBlessing();
                }
            } else if (!tableExists(database, "bless")) {
                // Reached when the table is missing. upgradeDatabase does nothing while the
                // preference flag is already true, and this call returns an empty list either way.
                upgradeDatabase();
            }
        }
        return quote;
    }

    /**
     * Keyed by book_number, not the libros _id. Returns null when the comentarios table is absent
     * or no commentary starts at that verse.
     */
    public String getCommentary(int book, int chapter, int verse) {
        String commentary = null;
        if (tableExists(database, "comentarios")) {
            String raw = "SELECT text FROM comentarios WHERE book_number = " + book + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse;
            Cursor cursor = database.rawQuery(raw, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentary = cursor.getString(0);
                commentary = textUtils.decodeText(commentary, GuardarEstand.decodeKey);
            }
            if (cursor != null) cursor.close();
        }
        return commentary;
    }

    /**
     * Returns 0 when no handle has been set; it does not open one itself.
     */
    public int getBookCount() {
        int books = 0;
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                books = cursor.getInt(0);
            }
            if (cursor != null) cursor.close();
        }
        return books;
    }

    /**
     * Maps a book number to its libros _id and caches it under "usentaraLicito_" plus the number.
     * As in getBookNumber, 0 means not cached and also not found.
     */
    public int getBookId(int bookNum) {
        int id = prefs.getInt("usentaraLicito_" + bookNum, 0);
        if (id == 0) {
            boolean opened = database == null || !database.isOpen();
            if (opened) open2();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNum, null);
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                    prefs.edit().putInt("usentaraLicito_" + bookNum, id).apply();
                }
                if (cursor != null) cursor.close();
            }
            if (opened) release();
        }
        return id;
    }

    /**
     * Reverse of getBookName, keyed by libros _id; the decoded name is cached under
     * "hnecesarCuatro_" plus the id.
     */
    public String getBookNameById(int bookID) {
        String bookName = prefs.getString("hnecesarCuatro_" + bookID, null);
        if (bookName == null) {
            boolean opened = database == null || !database.isOpen();
            if (opened) open2();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookID, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = cursor.getString(0);
                    bookName = textUtils.decodeText(bookName, GuardarEstand.decodeKey);
                    prefs.edit().putString("hnecesarCuatro_" + bookID, bookName).apply();
                }
                if (cursor != null) cursor.close();
            }
            if (opened) release();
        }
        return bookName;
    }

    /**
     * Counts distinct capitulo values for a book given as libros _id. A book whose verses use
     * chapters 1 to 5 yields 5. A count of 0 is not cached, so a book with no verses is queried
     * again each time.
     */
    public int getChapterCount(int book) {
        int count = prefs.getInt("zperdiesNumeros_" + book, 0);
        if (count == 0) {
            boolean opened = database == null || !database.isOpen();
            if (opened) open2();
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    prefs.edit().putInt("zperdiesNumeros_" + book, count).apply();
                }
                if (cursor != null) cursor.close();
            }
            if (opened) release();
        }
        return count;
    }

    /**
     * Unlike the other verse queries, this cursor has no mark column, and texto is left encoded.
     */
    public Cursor getVerseById(int id) {
        Cursor cursor = null;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        cursor = database.query("versiculos", columns, "_id = " + id, null, null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Checks sqlite_master on the handle passed in, not the field. The table name is spliced into
     * the SQL text.
     */
    public boolean tableExists(SQLiteDatabase database, String table) {
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Copies the chapter into an in-memory MatrixCursor with texto already decoded, so the
     * database cursor can be closed before returning. book is the libros _id. An empty chapter
     * leaves isAfterLast true after moveToFirst, so an empty cursor is returned.
     */
    public Cursor getChapterVerses(int book, int chapter) {
        prefs = textUtils.getPreferences(context);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = database.query("versiculos", columns, "libro = " + book + " AND capitulo = " + chapter, null, null, null, null);
        if (cursor != null) {
            int column = 0, verseId = 0, verseNum = 0, chapterNum = 0, bookNum = 0, isBis = 0, isMarked = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                column = cursor.getColumnIndexOrThrow("texto");
                String texto = cursor.getString(column);
                texto = textUtils.decodeText(texto, GuardarEstand.decodeKey);
                column = cursor.getColumnIndexOrThrow("_id");
                verseId = cursor.getInt(column);
                column = cursor.getColumnIndexOrThrow("numero");
                verseNum = cursor.getInt(column);
                column = cursor.getColumnIndexOrThrow("capitulo");
                chapterNum = cursor.getInt(column);
                column = cursor.getColumnIndexOrThrow("libro");
                bookNum = cursor.getInt(column);
                column = cursor.getColumnIndexOrThrow("bis");
                isBis = cursor.getInt(column);
                column = cursor.getColumnIndexOrThrow("mark");
                isMarked = cursor.getInt(column);
                matrixCursor.addRow(new Object[]{verseId, verseNum, chapterNum, bookNum, texto, isBis, isMarked});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return matrixCursor;
    }

    /**
     * Works as a toggle: a verse with any non-zero mark is cleared to 0, any other gets value.
     * The return value is the new state.
     */
    public boolean setVerseMark(String verseID, int value) {
        boolean isMarked;
        ContentValues newValue = new ContentValues();
        // The current state is read first; the read and the update are separate statements, not
        // one atomic toggle.
        if (!isVerseMarked(verseID)) {
            newValue.put("mark", value);
            isMarked = true;
        } else {
            newValue.put("mark", "0");
            isMarked = false;
        }
        try {
            database.beginTransaction();
            database.update("versiculos", newValue, "_id = ?", new String[]{verseID});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isMarked;
    }

    /**
     * Returns false when no verse has that id.
     */
    public boolean isVerseMarked(String verseID) {
        boolean isMarked = false;
        Cursor c;
        String[] columns = {"mark"};
        String[] whereArgs = {verseID};
        c = database.query("versiculos", columns, "_id = ?", whereArgs, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                isMarked = c.getInt(0) != 0;
            }
            c.close();
        }
        return isMarked;
    }

    /**
     * Flips bis between the strings "1" and "0" and returns the new state. Like setVerseMark, it
     * reads then writes in two steps.
     */
    public boolean toggleBis(String verseID) {
        boolean isBis;
        ContentValues newValue = new ContentValues();
        if (!isBis(verseID)) {
            newValue.put("bis", "1");
            isBis = true;
        } else {
            newValue.put("bis", "0");
            isBis = false;
        }
        try {
            database.beginTransaction();
            database.update("versiculos", newValue, "_id = ?", new String[]{verseID});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isBis;
    }

    /**
     * Compares the stored value as text, so only a value that reads back as "1" counts as set; a
     * missing row gives false.
     */
    public boolean isBis(String verseID) {
        boolean isBis = false;
        Cursor c;
        String[] columns = {"bis"};
        String[] whereArgs = {verseID};
        c = database.query("versiculos", columns, "_id = ?", whereArgs, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                isBis = c.getString(0).equals("1");
            }
            c.close();
        }
        return isBis;
    }

    /**
     * Creates the cabezales table first so that the select succeeds on a database file without it.
     * Returns null when there is no subheading for that exact verse.
     */
    public String getSubheading(int book, int chapter, int verse) {
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String subheading = null;
        String raw = "SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(raw, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = cursor.getString(0);
            subheading = textUtils.decodeText(subheading, GuardarEstand.decodeKey);
        }
        if (cursor != null) cursor.close();
        return subheading;
    }

    /**
     * Grouping by capitulo yields one row per chapter. _id comes from one of the rows in each
     * group, as SQLite allows for bare columns in a grouped query.
     */
    public Cursor getChapters(int book) {
        Cursor cursor = null;
        String[] columns = {"_id", "capitulo"};
        cursor = database.query("versiculos", columns, "libro = " + book, null, "capitulo", null, null, null);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Walks the notes in _id order and joins each one to its verse through getVerseCursor. Each
     * note must point at an existing verse, because the verse cursor is read without checking for
     * a row. Each previous verse cursor is closed before it is replaced, and the last one after
     * the loop. Verse text is copied without decoding, and the note date is formatted and wrapped
     * in parentheses.
     */
    public Cursor getNotes() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        Cursor verseCursor = null;
        Cursor cursor = null;
        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        cursor = database.query("notas", columns, null, null, null, null, "_id");
        if (cursor != null) {
            int bookNum, chapterNum, verseNum;
            String noteText;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                bookNum = cursor.getInt(cursor.getColumnIndexOrThrow("book_number"));
                chapterNum = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                verseNum = cursor.getInt(cursor.getColumnIndexOrThrow("verse"));
                if (verseCursor != null) verseCursor.close();
                verseCursor = getVerseCursor(bookNum, chapterNum, verseNum);
                int verseId = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int verseNumber = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapterNumber = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int bookNumber = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String verseText = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                noteText = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                int isBis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int isMarked = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                String dateText = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                dateText = textUtils.formatDate(dateText);
                dateText = "(" + dateText + ")";
                matrixCursor.addRow(new Object[]{verseId, verseNumber, chapterNumber, bookNumber, verseText, isBis, isMarked, noteText, dateText});
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (verseCursor != null) verseCursor.close();
        return matrixCursor;
    }

    /**
     * Keeps one note per book number, chapter and verse: getNoteId returning 0 means none exists,
     * so a row is inserted; otherwise the existing row is overwritten. The date is stored in local
     * time as yyyy-MM-dd HH:mm:ss.
     */
    public void saveNote(int bookNum, int chapter, int verse, String note) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteID = getNoteId(bookNum, chapter, verse);
        ContentValues newValues = new ContentValues();
        newValues.put("book_number", bookNum);
        newValues.put("chapter", chapter);
        newValues.put("verse", verse);
        newValues.put("text", note);
        newValues.put("date", simpleDateFormat.format(date));
        if (noteID == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, newValues);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", newValues, "_id = " + noteID, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes by the notes _id, as returned by getNoteId or the third field of getNoteText.
     */
    public void deleteNote(int noteID) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + noteID, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns 0 when no note exists; saveNote depends on that value to choose between insert and
     * update.
     */
    public int getNoteId(int book, int chapter, int verse) {
        int id = 0;
        Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        return id;
    }

    /**
     * Packs the note as text, date and _id joined by "|", in that order; returns null when the
     * verse has no note.
     */
    public String getNoteText(int book, int chapter, int verse) {
        String data = null;
        Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            data = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return data;
    }

    public Cursor searchVerses(int book, int chapter, String query) {
        // The & 0xffffff mask drops the alpha byte so the value fits an HTML color, for example
        // 0xFFFF0000 becomes "ff0000".
        String highlightColor = Integer.toHexString(ContextCompat.getColor(context, R.color.vhubierNietos) & 0xffffff);
        String markColor = Integer.toHexString(ContextCompat.getColor(context, R.color.inecedadProfes) & 0xffffff);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        // Searches one chapter of already-decoded text, so matches are found in plain text.
        Cursor cursor = getChapterVerses(book, chapter);
        if (cursor != null) {
            int _id = 0, numero = 0, capitulo = 0, libro = 0, marked = 0, bis = 0;
            cursor.moveToFirst();
            int hits = 0;
            while (!cursor.isAfterLast()) {
                String verseText = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // Wrap every case-insensitive match of the query in a highlighted span
                String newText = verseText.replaceAll("(?i)" + Pattern.quote(String.valueOf(query)), "<span style='background-color: #" + markColor + "'><font color='#" + highlightColor + "'>$0</font></span>");

                _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                capitulo = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                libro = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                marked = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                // A changed string means at least one match was wrapped. An empty query matches at
                // every position, so every verse of the chapter is returned. A null query is
                // searched as the literal text "null". $0 keeps each match in its original case.
                if (!newText.equals(verseText)) {
                    matrixCursor.addRow(new Object[]{_id, numero, capitulo, libro, newText, bis, marked});
                    hits++;
                }
                cursor.moveToNext();
            }
            if (hits == 0) {
                // With no hits, the empty result cursor is closed before it is returned.
                matrixCursor.close();
            }
        }
        return matrixCursor;
    }
}
