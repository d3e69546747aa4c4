/*
 * Checks that the first start shows the reading screen at the book's first symbol, with "The
 * Keeper" and "Morning" as its first two lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheBookFromItsFirstLine() {
        Phone.app();
        TextScroller reader = SeBook.reader;
        assertSame(reader, Phone.current());
        assertEquals(reader.contentOffset, reader.lineStart[reader.firstLine]);
        assertEquals("The Keeper\n", Phone.line(0));
        assertEquals("Morning\n", Phone.line(1));
    }
}
