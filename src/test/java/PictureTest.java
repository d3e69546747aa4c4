/*
 * Goes to the sample's first record, found by its carriage-return symbol, and checks the picture's
 * line height, its pixels and the text after it. It then finds the box record that follows,
 * reaches its y by adding up line heights, and checks its pixels. Finally it checks that the
 * picture's cache slot still holds an image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PictureTest {
    @Test
    public void pictureAndBoxAreDrawnWithTheTextAfterThem() {
        TextScroller reader = Phone.home();
        int picture = nextRecord(reader.contentOffset);
        reader.setProperty(20, picture);

        // the sample's picture is a plain 32x24 PNG of 0x0040A0, drawn at the top left
        assertEquals(24, reader.lineSizes[reader.firstLine] & 0xffff);
        assertEquals(0x0040A0, Phone.pixel(0, 0));
        assertEquals(0x0040A0, Phone.pixel(31, 23));
        assertEquals(0xFFFFFF, Phone.pixel(32, 10));
        String after = "He carried up extra oil, new wicks and a spare pane of glass for the lantern room.\n";
        // The record's '\r' and the '\n' after it make up the picture's line, so the next line
        // starts two symbols later.
        assertEquals(picture + 2, reader.lineStart[1]);
        assertEquals(after, Phone.text(picture + 2, picture + 2 + after.length()));

        // the [box] record that follows is drawn as an 8x8 red box
        int box = nextRecord(picture + 1), y = 0, n = 0;
        // Slots are read from 0 as the screen's lines from the top, and the low 16 bits of each
        // size are that line's height in pixels.
        for (; reader.lineStart[n] != box; n++)
            y += reader.lineSizes[n] & 0xffff;
        assertEquals(0xFF0000, Phone.pixel(0, y));
        assertEquals(0xFF0000, Phone.pixel(7, y + 7));
        assertEquals(0xFFFFFF, Phone.pixel(8, y + 3));
        assertEquals("He nailed the shutters", Phone.text(reader.lineStart[n + 1], reader.lineStart[n + 1] + 22));

        boolean cached = false;
        for (int i = 0; i < reader.slotCount; i++)
            cached |= reader.slotKeys[i] == picture && reader.slotImages[i] != null;
        assertTrue("the picture's slot stays in the cache", cached);
    }

    private static int nextRecord(int position) {
        // The loop scans symbol by symbol until the carriage-return symbol that starts a record.
        while (SeBook.reader.getByte(position) != SeBook.reader.carriageReturnIndex)
            position++;
        return position;
    }
}
