/*
 * Checks the go-to slider opened from the reader: it starts at the current position, clamps at the
 * text's start, and moves the reader only on Go, not on Back. A second test drives a StepSlider
 * directly, checking that it clamps at both bounds and that a slider with equal bounds can be
 * painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GotoTest {
    @Test
    public void goToMovesTheReaderAndBackLeavesIt() {
        TextScroller reader = Phone.home();
        StepSlider slider = (StepSlider) Phone.command(SeBook.cmdGotoTo);
        assertEquals(reader.contentOffset, slider.value);
        // The slider starts at the first symbol, so '4' cannot go lower.
        slider.keyPressed('4');
        assertEquals("clamped to the start of the text", reader.contentOffset, slider.value);
        slider.keyPressed('6');
        slider.keyPressed('2');
        slider.keyPressed('2');
        slider.keyPressed('6');
        slider.keyPressed('8');
        slider.keyPressed('4');
        assertEquals(3, slider.value);
        assertSame(reader, Phone.command(SeBook.cmdGoto));
        assertEquals(3, reader.lineStart[reader.firstLine]);

        slider = (StepSlider) Phone.command(SeBook.cmdGotoTo);
        assertEquals(3, slider.value);
        slider.keyPressed('6');
        // Back drops the '6' move, and the reader stays at 3.
        assertSame(reader, Phone.command(SeBook.cmdBack));
        assertEquals(3, reader.lineStart[reader.firstLine]);
    }

    @Test
    public void sliderClampsItsValueAndKeepsItsStepAtLeastOne() {
        StepSlider slider = new StepSlider(5, 0, 10, 1);
        // By the assertions, '8' leaves '6' moving by one, five to six. After four '2' presses the
        // next '6' overshoots and clamps at 10, and '4' clamps at 0.
        slider.keyPressed('8');
        slider.keyPressed('6');
        assertEquals(6, slider.value);
        for (int i = 0; i < 4; i++)
            slider.keyPressed('2');
        slider.keyPressed('6');
        assertEquals(10, slider.value);
        slider.keyPressed('4');
        assertEquals(0, slider.value);

        // a slider with equal bounds, as go-to gives on a one-symbol book, paints
        new StepSlider(3, 3, 3, 1).paint(Image.createImage(100, 100).getGraphics());
    }
}
