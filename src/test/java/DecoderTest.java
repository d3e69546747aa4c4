/*
 * Checks that decoding yields exactly the sample text: a checksum over the whole text, a book
 * packed on its own whose tables end on a window boundary, and the page cache under small limits
 * while seeking and scrolling. The whole text is decoded once for each test object, from the
 * content offset to the span end, and screen lines are compared with substrings of it. Tests that
 * shrink the cache put its limits back afterwards, which also sends decoding back to the first
 * symbol.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;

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
            // Line slots form a ring of bufferHeight entries that starts at firstLine, so the
            // index wraps. lineEnd is inclusive, hence the +1.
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
        // The '\r' here is the symbol that starts the sample's picture record, which is why the
        // text holds "\n\r\n".
        assertTrue(text.contains("put it in his coat.\n\r\nHe carried up extra oil"));
        CRC32 crc = new CRC32();
        // ISO-8859-1 turns each char up to 0xFF into exactly one byte, so a change in any of the
        // 3014 symbols changes the checksum.
        crc.update(text.getBytes("ISO-8859-1"));
        assertEquals(0xb26b4687L, crc.getValue());
    }

    /** A book read from the test folder given to its class loader, in place of the jar's root. */
    public static class FolderBook extends PageCache {
        public void paint(Graphics g) {
        }
    }

    private static PageCache book(final String folder) throws Exception {
        // The loader defines FolderBook itself from the parent's class bytes rather than
        // delegating. The class's own loader is then this one, whose getResourceAsStream reads
        // from the given folder.
        ClassLoader loader = new ClassLoader(DecoderTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class, PageCache included, comes from the parent, so FolderBook
                // extends the same PageCache that the cast below uses; a second copy of PageCache
                // would make that cast fail.
                if (!name.equals(FolderBook.class.getName()))
                    return super.loadClass(name, resolve);
                InputStream in = getParent().getResourceAsStream(name + ".class");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try {
                    for (int c; (c = in.read()) >= 0;)
                        b.write(c);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                return defineClass(name, b.toByteArray(), 0, b.size());
            }

            public InputStream getResourceAsStream(String name) {
                // Each resource name gets the folder prefixed, so the book is read from that
                // folder and not from the root.
                return getParent().getResourceAsStream(folder + "/" + name);
            }
        };
        // Making the instance is enough to read the header: the test reads titleText right after,
        // with no other call.
        return (PageCache) loader.loadClass(FolderBook.class.getName()).newInstance();
    }

    @Test
    public void headerAndTablesEndingOnAWindowBoundaryDecode() throws Exception {
        // packed with its states padded to 789, so that its tables end at byte 2048, a window's start
        PageCache book = book("aligned");
        assertEquals("Aligned", book.titleText);
        assertEquals("The tables end on a window boundary.", book.commentText);
        StringBuffer expected = new StringBuffer(), b = new StringBuffer();
        for (int i = 1; i <= 30; i++)
            expected.append("Line " + i + ": the header of this book ends where a window of the stream begins.\n");
        for (int p = book.contentOffset; p < book.spanEnd; p++)
            b.append(book.alphabet[book.getByte(p)]);
        // The expected text is the 30 lines followed by one more '\n'.
        assertEquals(expected.append('\n').toString(), b.toString());
    }

    @Test
    public void smallCacheSeeksBackAndForthThroughTheIndex() {
        // A cache of size 64 makes every jump go back through the index. The positions go forward
        // and back and include 0, the first symbol, and 2048, a window's start; each must land
        // exactly on the top line with the screen matching the text.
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
        int picture = text.indexOf('\r');
        cache(cacheLimit, 2350);
        // Starting four symbols before the picture, two '8' presses scroll down a line each and
        // two '2' presses scroll back. The picture and the box after it then take turns in the
        // 2350-byte budget.
        reader.setProperty(20, picture - 4);
        for (int i = 0; i < 4; i++) {
            assertScreenReadsAsTheText();
            // a record just loaded stays loaded, and the budget counts each loaded record once
            assertEquals(picture, reader.slotKeys[reader.loadSlot(picture)]);
            int loaded = 0;
            // A key of -1 marks an empty slot, so only loaded slots count toward cacheUsed.
            for (int s = 0; s < reader.slotCount; s++)
                if (reader.slotKeys[s] != -1)
                    loaded += reader.slotCost(s);
            assertEquals(loaded, reader.cacheUsed);
            Phone.key(i < 2 ? '8' : '2');
        }
    }
}
