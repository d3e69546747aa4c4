/*
 * Presses reading keys on the shared reader and checks where its top line goes: 8 and 2 by lines,
 * 6 and 4 by pages, 9 and 3 held down by pixels through a scrolling thread, and 5 with 1 and 7 for
 * auto-scroll and its delay. Tests that need motion poll the top line and the pixel offset instead
 * of waiting a fixed time, and they check that the thread is gone once scrolling stops. The
 * settings are restored after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ReadingKeysTest {
    private final TextScroller reader = Phone.home();
    private final int[] saved = reader.settings.clone();

    @After
    public void restore() {
        Phone.restore(saved);
    }

    private int top() {
        return reader.lineStart[reader.firstLine];
    }

    /** Waits up to two seconds for the top line or its pixel offset to leave the given state. */
    private boolean movesFrom(int top, int subLineOffset) throws InterruptedException {
        // The wait is at most 100 polls of 20 ms each, two seconds in all.
        for (int i = 0; i < 100 && top() == top && reader.subLineOffset == subLineOffset; i++)
            Thread.sleep(20);
        return top() != top || reader.subLineOffset != subLineOffset;
    }

    @Test
    public void linesAndPagesMoveWithTheirKeys() {
        int second = reader.lineStart[reader.firstLine + 1];
        Phone.key('8');
        assertEquals(second, top());
        Phone.key('2');
        assertEquals(reader.contentOffset, top());

        // A page down makes the last visible line the new top line.
        int last = reader.lineStart[reader.lastVisibleLine];
        Phone.key('6');
        assertEquals(last, top());
        Phone.key('4');
        assertEquals(reader.contentOffset, top());
    }

    @Test
    public void holdingThreeOrNineScrollsByPixelsUntilReleased() throws InterruptedException {
        reader.keyPressed('9');
        assertTrue(movesFrom(reader.contentOffset, 0));
        reader.keyReleased('9');
        // Release ends the thread, and the 300 ms pause that follows shows that neither the top
        // line nor the offset drifts.
        assertNull(reader.thread);
        int top = top(), offset = reader.subLineOffset;
        Thread.sleep(300);
        assertEquals(top, top());
        assertEquals(offset, reader.subLineOffset);

        // After one line down, holding 3 scrolls back up, and the top is at the first symbol once
        // the key is released.
        Phone.key('8');
        reader.keyPressed('3');
        assertTrue(movesFrom(top(), 0));
        reader.keyReleased('3');
        assertEquals(reader.contentOffset, top());
    }

    @Test
    public void fiveTogglesAutoScrollAndOneAndSevenChangeItsDelay() throws InterruptedException {
        Phone.key('5');
        assertNull("auto-scroll is off while settings[8] is 0", reader.thread);

        Phone.key('1');
        Phone.key('1');
        Phone.key('7');
        // Two '1' presses and one '7' leave the delay 100 above its saved value.
        assertEquals(saved[9] + 100, reader.settings[9]);

        // Auto-scroll mode 2 moves by pages, as the check on the top line below shows.
        reader.settings[8] = 2;
        int last = reader.lineStart[reader.lastVisibleLine];
        Phone.key('5');
        assertNotNull(reader.thread);
        assertTrue(movesFrom(reader.contentOffset, 0));
        Phone.key('5');
        assertNull(reader.thread);
        int top = top();
        assertTrue("auto-scroll by pages", top >= last);
        Thread.sleep(400);
        assertEquals(top, top());
    }

    @Test
    public void pauseStopsAutoScroll() throws InterruptedException {
        // Mode 1 starts the thread; pauseApp must stop it so that the top line stays put.
        reader.settings[8] = 1;
        Phone.key('5');
        assertNotNull(reader.thread);
        Phone.app().pauseApp();
        assertNull(reader.thread);
        int top = top();
        Thread.sleep(400);
        assertEquals(top, top());
    }
}
