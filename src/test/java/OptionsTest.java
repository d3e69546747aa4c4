/*
 * Changes options through the menus and checks that Done stores the first eighteen settings in the
 * "props" record store and lays the text out with them. It also checks that Cancel on a sub-list
 * keeps a setting as it was. Other tests set settings fields directly and call rebuildLayout:
 * margins as tall as the screen leave no buffer while painting still runs, and word wrap removes
 * line ends inside words. The settings are copied when the test object is made and restored after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class OptionsTest {
    private final TextScroller reader = Phone.home();
    private final int[] saved = reader.settings.clone();

    @After
    public void restore() {
        Phone.restore(saved);
    }

    /** Opens an option's list, selects a row and confirms it. */
    private static void choose(String option, int row) {
        // Change opens the option's own list; Ok confirms the row selected in it.
        Phone.command(option, SeBook.cmdChange);
        Phone.command(row, SeBook.cmdOk);
    }

    @Test
    public void doneStoresTheOptionsAndLaysTheTextOutWithThem() throws Exception {
        List top = (List) Phone.command(SeBook.cmdOptions);
        choose("WORDWRAP", 1);
        StepSlider spacing = (StepSlider) Phone.command("DROW", SeBook.cmdChange);
        spacing.keyPressed('6');
        spacing.keyPressed('6');
        assertSame(top, Phone.command(SeBook.cmdOk));
        choose("ROTATE", 1);
        Phone.command("ALIGNWIDTH", SeBook.cmdChange);
        Phone.select("NO");
        // ALIGNWIDTH is set to NO and then cancelled, so its setting keeps the saved value, which
        // is why the expected array leaves it alone.
        assertSame(top, Phone.command(SeBook.cmdCancel));
        Phone.command("OFFSET", SeBook.cmdChange);
        // Row 4 under LEFT sets the left margin to 4, shown as "LEFT: 4" and kept as settings[14].
        choose("LEFT", 4);
        assertEquals(SeBook.localize("LEFT") + ": 4", ((List) Phone.current()).getString(0));
        assertSame(top, Phone.command(SeBook.cmdDone));
        assertEquals(SeBook.localize("WORDWRAP") + ": " + SeBook.localize("YES"), top.getString(0));
        assertSame(reader, Phone.command(SeBook.cmdDone));

        // Word wrap's row 1 gives settings[1] = 1 and the left margin gives settings[14] = 4; the
        // other two entries come from the rotation and the spacing.
        int[] expected = saved.clone();
        expected[0] = 2;
        expected[1] = 1;
        expected[6] = 1;
        expected[14] = 4;
        RecordStore store = RecordStore.openRecordStore("props", false);
        DataInputStream props = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record holds the settings as consecutive ints in their array order.
        for (int i = 0; i < 18; i++) {
            assertEquals("setting " + i, expected[i], reader.settings[i]);
            assertEquals("stored setting " + i, expected[i], props.readInt());
        }
        // rotated by 90 degrees: the buffer's sides are swapped, and the left margin narrows it
        assertEquals(reader.getHeight() - 4, reader.bufferWidth);
        assertEquals(reader.getWidth(), reader.bufferHeight);
        // The low 16 bits of lineSizes hold a line's height, here the font's height plus 2 after
        // the two spacing presses.
        assertEquals(reader.fonts[0].getHeight() + 2, reader.lineSizes[reader.firstLine] & 0xffff);

        int height = reader.getHeight();
        Phone.command(SeBook.cmdOptions);
        choose("FULLSCREEN", 0);
        Phone.command(SeBook.cmdDone);
        // app() waits until the reader has painted at the new screen size with the commands shown.
        Phone.app();
        assertEquals(0, reader.settings[7]);
        assertTrue("the screen is shorter with the commands shown", reader.getHeight() < height);
    }

    @Test
    public void marginsAsTallAsTheScreenLeaveTheLayoutUnbuilt() {
        // A margin the height of the whole screen leaves no rows for text, so no buffer is built,
        // and paint runs with the buffer null.
        reader.settings[16] = reader.getHeight();
        reader.rebuildLayout();
        assertNull(reader.buffer);
        reader.paint(Image.createImage(reader.getWidth(), reader.getHeight()).getGraphics());
    }

    /** Whether some line on the screen ends inside a word that goes on on the next line. */
    private boolean splitsAWord() {
        boolean split = false;
        for (int n = 0; n < reader.visibleLineCount - 1; n++) {
            int end = reader.lineEnd[(reader.firstLine + n) % reader.bufferHeight];
            // lineEnd is a line's last symbol, so if it and the next symbol are both letters, a
            // word goes on past the line's end.
            String s = Phone.text(end, end + 2);
            split |= Character.isLetter(s.charAt(0)) && Character.isLetter(s.charAt(1));
        }
        return split;
    }

    @Test
    public void wordWrapMovesAWordThatDoesNotFitToTheNextLine() {
        // With the saved settings word wrap is off, and the sample's first screen splits a word.
        assertTrue(splitsAWord());
        reader.settings[1] = 1;
        reader.rebuildLayout();
        assertFalse(splitsAWord());
    }
}
