/*
 * Checks the text of the book-info and help alerts, lookups in the strings file including a key it
 * lacks, and how replaceText turns escaped newlines into real ones.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class InfoHelpTest {
    @Test
    public void bookInfoShowsTheHeaderAndTheLength() {
        Phone.home();
        Alert info = (Alert) Phone.command(SeBook.cmdBookInfo);
        // The length reads as the content's start, its end and their difference, 0, 3014 and 3014.
        assertEquals("Author:\n Mara Quill\nTitle:\n The Lamp on Gull Point\n"
                + "Comment:\n A short sample book for the reader.\nLength:\n 0-3014 (3014) chars", info.getString());
    }

    @Test
    public void helpShowsTheKeysOnSeparateLines() {
        Phone.home();
        Alert help = (Alert) Phone.command(SeBook.cmdHelp);
        assertEquals("2/8: line up/down\n4/6: page up/down\n3/9: hold to scroll up/down\n"
                + "5: start/stop auto-scroll\n1/7: auto-scroll slower/faster", help.getString());
    }

    @Test
    public void stringsFileIsReadFromFirstToLastKey() {
        Phone.app();
        assertEquals("Bookmarks", SeBook.localize("BOOKMARKS"));
        assertEquals("Scrolling", SeBook.localize("SCROLL"));
        // A key missing from the strings file comes back wrapped in angle brackets.
        assertEquals("<NOSUCHKEY>", SeBook.localize("NOSUCHKEY"));
    }

    @Test
    public void replaceTextReplacesEveryMatchUpToTheEnd() {
        // Each "\\n" pair becomes a newline, also when two follow each other. A lone trailing
        // backslash stays, and empty input stays empty.
        assertEquals("a\nb\n", SeBook.replaceText("a\\nb\\n", "\\n", "\n"));
        assertEquals("\n\n", SeBook.replaceText("\\n\\n", "\\n", "\n"));
        assertEquals("ab\\", SeBook.replaceText("ab\\", "\\n", "\n"));
        assertEquals("", SeBook.replaceText("", "\\n", "\n"));
    }
}
