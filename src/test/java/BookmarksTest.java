/*
 * Drives the bookmarks list with Phone commands on the shared reader. It saves positions under
 * names, visits them and deletes them, and checks both the list's rows and the bytes kept in the
 * "bookmarks" record store. Each test starts with no store, so the list's row 0 holds no bookmark
 * and saving on it adds a new one. Saved bookmarks follow from row 1 on, newest first, and the
 * record keeps that same order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class BookmarksTest {
    private final TextScroller reader = Phone.home();

    @Before
    public void noBookmarks() {
        try {
            // The exception is swallowed for the first test, when no store exists yet, so every
            // test starts with no bookmarks.
            RecordStore.deleteRecordStore("bookmarks");
        } catch (Exception none) {
        }
    }

    /** Opens the bookmarks, selects a row and gives a command on it. */
    private static void onRow(int row, Command c) {
        Phone.command(SeBook.cmdBookmarks);
        // The command acts on the row selected here in the list that the Bookmarks command just
        // opened.
        Phone.command(row, c);
    }

    /** Saves the current position on a row under a name. */
    private static void save(int row, String name) {
        onRow(row, SeBook.cmdSave);
        ((TextField) ((Form) Phone.current()).get(0)).setString(name);
        Phone.command(SeBook.cmdSave);
    }

    /** The bookmark list's rows after the first, read when the list opens. */
    private static String rows() {
        // Rows are read from index 1, so row 0, which holds no bookmark, is left out. Back then
        // returns to the reader, where the next command starts.
        String rows = Phone.rows(Phone.command(SeBook.cmdBookmarks), 1);
        Phone.command(SeBook.cmdBack);
        return rows;
    }

    /** The stored bookmarks: the record's names and positions, as name@position;... */
    private static String record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("bookmarks", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        StringBuffer b = new StringBuffer();
        // The record is an int count, then for each bookmark an int length, that many chars of
        // name and an int position; "First" at 500 reads as 5, five chars, 500, giving
        // "First@500;".
        for (int n = in.readInt(); n > 0; n--) {
            for (int l = in.readInt(); l > 0; l--)
                b.append(in.readChar());
            b.append('@').append(in.readInt()).append(';');
        }
        return b.toString();
    }

    @Test
    public void bookmarksAreSavedVisitedAndDeleted() throws Exception {
        reader.setProperty(20, 500);
        save(0, "First");
        reader.setProperty(20, 1000);
        save(0, "Second");
        // The bookmark saved last, at 1000, is listed first.
        assertEquals("Second;First;", rows());

        Phone.home();
        // Row 2 is "First", saved at 500, so going to it must put symbol 500 at the top line.
        onRow(2, SeBook.cmdGoto);
        assertSame(reader, Phone.command(SeBook.cmdGoto));
        assertEquals(500, reader.lineStart[reader.firstLine]);

        // Row 1 is "Second", so deleting it leaves only "First".
        onRow(1, SeBook.cmdDelete);
        assertSame(reader, Phone.command(SeBook.cmdDelete));
        assertEquals("First;", rows());

        // Delete and Go on the first row do nothing
        List list = (List) Phone.command(SeBook.cmdBookmarks);
        // Row 0 holds no bookmark, so both commands leave the same list on the screen.
        assertSame(list, Phone.command(SeBook.cmdDelete));
        assertSame(list, Phone.command(SeBook.cmdGoto));
        Phone.command(SeBook.cmdBack);
    }

    @Test
    public void savingOnARowReplacesItAndDeletedOnesArePackedOut() throws Exception {
        // After A, B and C at 10 the list reads C, B, A in rows 1 to 3. Saving B2 on row 2 at 20
        // replaces B, and deleting row 1 removes C, so the record packs down to B2@20 then A@10
        // with no gap.
        reader.setProperty(20, 10);
        save(0, "A");
        save(0, "B");
        save(0, "C");
        reader.setProperty(20, 20);
        save(2, "B2");
        onRow(1, SeBook.cmdDelete);
        Phone.command(SeBook.cmdDelete);
        assertEquals("B2@20;A@10;", record());
    }
}
