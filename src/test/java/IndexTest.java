/*
 * Exercises the book's two-level index: the list of chapters, opening a chapter's parts, going to
 * a part, the alert for an entry with no sub-index, and Back and Cancel returning to the reader. A
 * second test calls findEntry directly against the six entries listed in its comment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class IndexTest {
    private final TextScroller reader = Phone.home();

    @Test
    public void indexOpensChaptersAndGoesToAPart() {
        List index = (List) Phone.command(SeBook.cmdIndex);
        assertEquals("The Keeper;The Storm;", Phone.rows(index, 0));
        // Row 1 is "The Storm", whose parts are "Warning" and "After"; going to row 1 puts "After"
        // on the top line.
        assertEquals("Warning;After;", Phone.rows(Phone.command(1, SeBook.cmdOpen), 0));
        assertSame(reader, Phone.command(1, SeBook.cmdGoto));
        assertEquals("After\n", Phone.line(0));

        index = (List) Phone.command(SeBook.cmdIndex);
        assertEquals("Morning;Night;", Phone.rows(Phone.command(0, SeBook.cmdOpen), 0));
        // "Night" has no level below it, so Open gives an alert, and the index is then shown again
        // directly.
        Alert alert = (Alert) Phone.command(1, SeBook.cmdOpen);
        assertEquals(SeBook.localize("NOSUBINDEX"), alert.getString());
        SeBook.display.setCurrent(index);
        // Back here shows the chapter list and a second Back returns to the reader, both with the
        // top line unchanged.
        assertEquals("The Keeper;The Storm;", Phone.rows(Phone.command(SeBook.cmdBack), 0));
        assertSame(reader, Phone.command(SeBook.cmdBack));
        assertEquals("After\n", Phone.line(0));

        Phone.command(SeBook.cmdIndex);
        assertSame(reader, Phone.command(SeBook.cmdCancel));
    }

    @Test
    public void findEntryModes() {
        // entries: 0 The Keeper, 1 The Storm (key -1); 2 Morning, 3 Night (key 0); 4 Warning, 5 After (key 1)
        assertEquals(2, reader.findEntry(0, -1));
        // Modes 0 to 4 return an entry number in the numbering above, or -1 where none matches.
        // Mode 5 returns a text position, where "Warning" starts, and mode 6 gives -1.
        assertEquals(2, reader.findEntry(0, 1));
        assertEquals(0, reader.findEntry(0, 3));
        assertEquals(4, reader.findEntry(1, 1));
        assertEquals(-1, reader.findEntry(1, 5));
        assertEquals(1, reader.findEntry(2, 5));
        assertEquals(2, reader.findEntry(3, 3));
        assertEquals(-1, reader.findEntry(3, 4));
        assertEquals(-1, reader.findEntry(3, 0));
        assertEquals(5, reader.findEntry(4, 4));
        assertEquals(-1, reader.findEntry(4, 3));
        assertEquals(-1, reader.findEntry(4, 5));
        assertEquals("Warning\n", Phone.text(reader.findEntry(5, 4), reader.findEntry(5, 4) + 8));
        assertEquals(-1, reader.findEntry(6, 0));
    }
}
