import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;

public class DecoderTest {
    private final TextScroller reader = Phone.home();
    private final String text = Phone.text(reader.contentOffset, reader.spanEnd);
    private final int cacheLimit = reader.cacheLimit, memoryLimit = reader.memoryLimit;

    @After
    public void restoreCache() {
        cache(cacheLimit, memoryLimit);
    }

    /** Gives the reader a new cache and starts decoding again from the first symbol. */
    private void cache(int size, int memory) {
        reader.initCache(size, memory);
        reader.skipTo(reader.contentOffset);
    }

    /** Asserts that every line on the screen reads as the same range of the whole text. */
    private void assertScreenReadsAsTheText() {
        for (int n = 0; n < reader.visibleLineCount; n++) {
            int l = (reader.firstLine + n) % reader.bufferHeight;
            assertEquals("line at " + reader.lineStart[l], text.substring(reader.lineStart[l], reader.lineEnd[l] + 1),
                    Phone.line(n));
        }
    }

    @Test
    public void wholeSampleDecodesAsWritten() throws Exception {
        assertEquals(3014, text.length());
        assertTrue(text.startsWith("The Keeper\nMorning\nEvery morning Tom Bell climbed the one hundred"));
        assertTrue(text.endsWith("a light answered once, and then was gone.\n\n"));
        assertTrue(text.contains("put it in his coat.\n\r\nHe carried up extra oil"));
        CRC32 crc = new CRC32();
        crc.update(text.getBytes("ISO-8859-1"));
        assertEquals(0xb26b4687L, crc.getValue());
    }

    @Test
    public void smallCacheSeeksBackAndForthThroughTheIndex() {
        cache(64, memoryLimit);
        int[] positions = { 2500, 100, 1700, 1030, 2990, 0, 2048 };
        for (int i = 0; i < positions.length; i++) {
            reader.setProperty(20, positions[i]);
            assertEquals(positions[i], reader.lineStart[reader.firstLine]);
            assertScreenReadsAsTheText();
        }
    }

    @Test
    public void pictureEvictedByTheBudgetIsReloadedWithTheTextAfterIt() {
        // 2350 bytes hold the 32x24 picture (2336) or the box record, not both
        cache(cacheLimit, 2350);
        reader.setProperty(20, text.indexOf('\r') - 4);
        for (int i = 0; i < 4; i++) {
            assertScreenReadsAsTheText();
            Phone.key(i < 2 ? '8' : '2');
        }
    }
}
