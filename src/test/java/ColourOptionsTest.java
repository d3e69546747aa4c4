/*
 * Walks the options menus to change the background's green component with a slider, then checks
 * the new colour both in the settings and in the painted buffer. It also checks that the progress
 * option opens a list of its own. The settings are copied when the test object is made and put
 * back after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class ColourOptionsTest {
    private final int[] saved = Phone.home().settings.clone();

    @After
    public void restore() {
        Phone.restore(saved);
    }

    @Test
    public void backgroundColourIsChangedAndProgressMenuOpens() {
        TextScroller reader = SeBook.reader;
        Phone.command(SeBook.cmdOptions);
        Phone.command("COLORS", SeBook.cmdChange);
        Phone.command("COLORBG", SeBook.cmdChange);
        StepSlider slider = (StepSlider) Phone.command("GREEN", SeBook.cmdChange);
        // One '4' press leaves green at 239 (0xEF), so with red and blue at 0xFF the background
        // becomes 0xFFEFFF, kept as settings[11].
        slider.keyPressed('4');
        List editor = (List) Phone.command(SeBook.cmdOk);
        assertEquals(SeBook.localize("GREEN") + ": 239", editor.getString(1));
        assertEquals(SeBook.localize("COLORS"), ((List) Phone.command(SeBook.cmdDone)).getTitle());
        Phone.command(SeBook.cmdDone);
        assertSame(reader, Phone.command(SeBook.cmdDone));
        assertEquals(0xFFEFFF, reader.settings[11]);
        // A pixel near the buffer's top right shows the background painted after Done, not just
        // the stored value.
        assertEquals(0xFFEFFF, Phone.pixel(reader.bufferWidth - 5, 2));

        Phone.command(SeBook.cmdOptions);
        assertEquals(SeBook.localize("PROGRESS"), ((List) Phone.command("PROGRESS", SeBook.cmdChange)).getTitle());
        Phone.command(SeBook.cmdDone);
        assertSame(reader, Phone.command(SeBook.cmdDone));
    }
}
