/*
 * Runs BibleDatabase under Robolectric against a real copy of the asset, covering book reads,
 * preference caching, chapters, verses, subheadings, commentary, marks, notes, blessings and
 * search. Each test gets a freshly prepared file: AsyncTask bodies run inline and the main looper
 * is drained so the copy is finished before open2. openFile gives a second, independent handle for
 * changing or dropping tables, which shows what BibleDatabase reads afresh and what it serves from
 * the preferences cache.
 */
package bible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import biblia.mujeres.proposito.miliciaechate.BibleTextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each job on the database that prepareDatabase copies from the asset bible.db, opened with open2.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {

    /**
     * Text of verse row 7, book number 500, chapter 3, verse 16; the verse, note and blessing
     * checks all compare against it.
     */
    private static final String JUAN_3_16 = "Porque de tal manera amó Dios al mundo, que ha dado á su Hijo unigénito, para que todo aquel que en él cree, no se pierda, mas tenga vida eterna.";

    private Context context;
    private BibleDatabase db;

    @Before
    public void prepare() {
        // AsyncTask bodies now run on the calling thread, so the copy is synchronous; idle below
        // then delivers the posted completion before open2.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        // A fresh instance rather than the singleton, so each test owns the handle it closes
        // afterwards.
        db = new BibleDatabase(context);
        db.prepareDatabase();
        shadowOf(Looper.getMainLooper()).idle();
        db.open2();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    private SharedPreferences prefs() {
        return BibleTextUtils.INSTANCE.getPreferences(context);
    }

    /** A second handle on the prepared file, for changing it behind BibleDatabase's back. */
    private SQLiteDatabase openFile() {
        // Opened by path in read-write mode, so its changes reach the file without passing through
        // BibleDatabase or its caches.
        return SQLiteDatabase.openDatabase(context.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Test
    public void upgradeAddsBlessRowsOnce() {
        SQLiteDatabase file = openFile();
        // Dropping bless and clearing isUpgraded reproduces an install from before the upgrade.
        file.execSQL("DROP TABLE bless");
        prefs().edit().putBoolean("isUpgraded", false).apply();

        // The second preparation finds isUpgraded set and adds nothing, so only the three rows for
        // books 10, 230 and 500 exist; a repeated upgrade would show six values.
        new BibleDatabase(context).prepareDatabase();
        new BibleDatabase(context).prepareDatabase();

        assertEquals("10,230,500", DatabaseUtils.stringForQuery(file, "SELECT group_concat(book) FROM (SELECT book FROM bless ORDER BY id)", null));
        assertTrue(prefs().getBoolean("isUpgraded", false));
        file.close();
    }

    @Test
    public void sharedHandleClosesOnLastReleaseAndOnClose() {
        // A second open2 raises the share count to two, and the first release lowers it to one, so
        // queries still work.
        db.open2();
        db.release();
        assertEquals(3, db.getBookCount());
        // The last release closes the handle, so any query after it throws.
        db.release();
        assertThrows(IllegalStateException.class, db::getBookCount);

        db.open2();
        assertEquals(3, db.getBookCount());
        // close ends the handle directly, without a matching release.
        db.close();
        assertThrows(IllegalStateException.class, db::getBookCount);
    }

    @Test
    public void missingFileGivesNoRowsAndCachesNothing() {
        // The handle is closed first so the file can be deleted.
        db.close();
        context.deleteDatabase("bible.db");
        BibleDatabase missing = new BibleDatabase(context);

        // With no file, reads return null instead of throwing, and no avalladBajara_ key is stored
        // for the name that failed.
        assertNull(missing.getBooksInRange(1, 3));
        assertNull(missing.getBookName(10));
        assertFalse(prefs().contains("avalladBajara_10"));
    }

    @Test
    public void booksAreReadThenCachedInPreferences() {
        // Rows are selected by id, inclusive, in id order: Salmos at id 2 and Juan at id 3. The
        // cursor is already on its first row.
        Cursor books = db.getBooksInRange(2, 3);
        assertEquals(2, books.getCount());
        assertEquals("Salmos", books.getString(1));
        books.moveToNext();
        assertEquals("Juan", books.getString(1));
        books.close();
        assertEquals(3, db.getBookCount());
        assertEquals("Salmos", db.getBookName(230));
        assertEquals("Juan", db.getBookNameById(3));
        assertEquals(500, db.getBookNumber(3));
        assertEquals(3, db.getBookId(500));

        SQLiteDatabase file = openFile();
        // Every name and book number in the file is changed. The values read above still come
        // back, which shows they were cached in preferences.
        file.execSQL("UPDATE libros SET nombre = ?, book_number = book_number + 1", new Object[]{"Otro"});
        file.close();
        assertEquals("Salmos", db.getBookName(230));
        assertEquals("Juan", db.getBookNameById(3));
        assertEquals(500, db.getBookNumber(3));
        assertEquals(3, db.getBookId(500));
        // Book 231 was never asked for before, so its name is read afresh from the file as Otro.
        assertEquals("Otro", db.getBookName(231));
    }

    @Test
    public void chaptersOfABook() {
        // One row per chapter, with the chapter number in column 1; the cursor is already on its
        // first row. Book id 1 has chapters 1 and 2, and id 2 has one chapter.
        Cursor chapters = db.getChapters(1);
        assertEquals(2, chapters.getCount());
        assertEquals(1, chapters.getInt(1));
        chapters.moveToNext();
        assertEquals(2, chapters.getInt(1));
        chapters.close();
        assertEquals(2, db.getChapterCount(1));
        assertEquals(1, db.getChapterCount(2));
    }

    @Test
    public void versesOfAChapterByNumberAndById() {
        // Chapter 1 of book id 1 has three verses, and moveToLast reaches verse 3.
        Cursor chapter = db.getChapterVerses(1, 1);
        assertEquals(3, chapter.getCount());
        chapter.moveToLast();
        assertEquals(3, chapter.getInt(chapter.getColumnIndexOrThrow("numero")));
        assertEquals("Y dijo Dios: Sea la luz: y fué la luz.", chapter.getString(chapter.getColumnIndexOrThrow("texto")));

        // Looked up by book number, chapter and verse; column 0 holds the verse row id, 7.
        Cursor verse = db.getVerseCursor(500, 3, 16);
        assertEquals(7, verse.getInt(0));
        assertEquals(JUAN_3_16, verse.getString(verse.getColumnIndexOrThrow("texto")));
        verse.close();

        // Looked up by row id alone; row 5 is Salmos 23:1.
        Cursor byId = db.getVerseById(5);
        assertEquals("Jehová es mi pastor; nada me faltará.", byId.getString(byId.getColumnIndexOrThrow("texto")));
        byId.close();
    }

    @Test
    public void subheadingFoundOrNullAndTableMadeWhenMissing() {
        // Keyed by book number, chapter and verse. A verse with no heading gives null.
        assertEquals("La creación", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));

        SQLiteDatabase file = openFile();
        // With cabezales dropped, the lookup gives null rather than an SQL error.
        file.execSQL("DROP TABLE cabezales");
        file.close();
        assertNull(db.getSubheading(10, 1, 1));
    }

    @Test
    public void commentaryFoundOrNullWhenTableAbsent() {
        assertEquals("El amor de Dios se muestra en la entrega de su Hijo.", db.getCommentary(500, 3, 16));

        SQLiteDatabase file = openFile();
        file.execSQL("DROP TABLE comentarios");
        // tableExists works on any handle passed to it, here the second one, and sees the drop at
        // once.
        assertFalse(db.tableExists(file, "comentarios"));
        file.close();
        // With the table gone, getCommentary returns null instead of failing.
        assertNull(db.getCommentary(500, 3, 16));
    }

    @Test
    public void markWithAnyValueTogglesAndIsListed() {
        // The verse id is passed as a string. The first call stores mark 2 and returns true.
        assertTrue(db.setVerseMark("3", 2));
        Cursor marked = db.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(3, marked.getInt(0));
        assertEquals(2, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        marked.close();

        // The same call again clears the mark, returns false and leaves no marked rows.
        assertFalse(db.setVerseMark("3", 2));
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void bisTogglesAndIsListedWhileSet() {
        // Each call flips the flag and returns its new state. Only set verses are listed, by verse
        // id in column 0.
        assertTrue(db.toggleBis("5"));
        assertTrue(db.isBis("5"));
        Cursor bis = db.getBisVerses();
        assertEquals(1, bis.getCount());
        assertEquals(5, bis.getInt(0));
        bis.close();

        assertFalse(db.toggleBis("5"));
        assertEquals(0, db.getBisVerses().getCount());
    }

    @Test
    public void noteIsSavedUpdatedListedAndDeleted() {
        // A second save for the same verse updates the existing note in place, so the id stays the
        // same.
        db.saveNote(500, 3, 16, "Primera");
        int id = db.getNoteId(500, 3, 16);
        assertTrue(id > 0);
        db.saveNote(500, 3, 16, "Segunda");
        assertEquals(id, db.getNoteId(500, 3, 16));

        // getNoteText packs note text, stored timestamp and note id into one string, separated by
        // pipes.
        String[] parts = db.getNoteText(500, 3, 16).split("\\|");
        assertEquals("Segunda", parts[0]);
        String date = parts[1];
        assertTrue(date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), parts[2]);

        Cursor notes = db.getNotes();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        assertEquals(7, notes.getInt(0));
        assertEquals(JUAN_3_16, notes.getString(notes.getColumnIndexOrThrow("texto")));
        assertEquals("Segunda", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // getNotes shows the stored date as dd/MM/yyyy HH:mm in parentheses. It is rebuilt here
        // from the stored value so the test does not depend on the clock.
        String shown = "(" + date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4) + " " + date.substring(11, 16) + ")";
        assertEquals(shown, notes.getString(notes.getColumnIndexOrThrow("date")));
        notes.close();

        // After deletion, getNoteId gives 0 and getNoteText gives null.
        db.deleteNote(id);
        assertEquals(0, db.getNoteId(500, 3, 16));
        assertNull(db.getNoteText(500, 3, 16));
    }

    @Test
    public void blessingGivesEachRowOnceBeforeAnyRepeats() {
        Set<List<String>> seen = new HashSet<>();
        // Three calls over a three-row bless table must yield three different verses.
        for (int i = 0; i < 3; i++) {
            seen.add(db.getBlessing());
        }
        assertEquals(3, seen.size());
        // Each result lists verse, book id, chapter, book name and text, all as strings: Juan 3:16
        // is 16, 3, 3.
        assertTrue(seen.contains(Arrays.asList("16", "3", "3", "Juan", JUAN_3_16)));
        assertTrue(seen.contains(Arrays.asList("1", "2", "23", "Salmos", "Jehová es mi pastor; nada me faltará.")));
        assertTrue(seen.contains(Arrays.asList("1", "1", "1", "Génesis", "En el principio crió Dios los cielos y la tierra.")));
        SQLiteDatabase file = openFile();
        // Every row has now been given at least once, so min(sent) is 1.
        assertEquals(1, DatabaseUtils.longForQuery(file, "SELECT min(sent) FROM bless", null));
        file.close();
    }

    @Test
    public void searchWrapsEveryHitInTheColouredSpan() {
        // LUZ matches the lowercase luz, so the match ignores case; column 0 is the verse id, 3.
        Cursor hits = db.searchVerses(1, 1, "LUZ");
        assertEquals(1, hits.getCount());
        hits.moveToFirst();
        assertEquals(3, hits.getInt(0));
        String span = "<span style='background-color: #fff59d'><font color='#b71c1c'>luz</font></span>";
        // Every occurrence is wrapped in the stored case; two hits in one verse give two spans.
        assertEquals("Y dijo Dios: Sea la " + span + ": y fué la " + span + ".", hits.getString(hits.getColumnIndexOrThrow("texto")));

        // pastor appears only in Salmos, id 2, which is outside the range 1 to 1.
        assertEquals(0, db.searchVerses(1, 1, "pastor").getCount());
    }
}
