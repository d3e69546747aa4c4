/*
 * Exits through the exit command, then starts the MIDlet again through MicroEmulator's launcher.
 * It checks that the new reader opens at the saved top line and keeps the auto-scroll delay
 * changed with '1'. It runs last because it replaces SeBook.reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.app.Common;

public class ExitTest {
    @Test
    public void exitSavesThePositionAndTheNextStartOpensThere() throws Exception {
        TextScroller reader = Phone.home();
        reader.setProperty(20, 700);
        // '1' changes the delay, property 9, so the restart shows that settings were stored as
        // well as the position.
        Phone.key('1');
        int position = reader.getProperty(20), delay = reader.getProperty(9);
        Phone.app().commandAction(SeBook.cmdExit, reader);
        assertNull(SeBook.midlet);

        // start the MIDlet again, as MicroEmulator's launcher does
        Method instance = Common.class.getDeclaredMethod("getInstance");
        // getInstance is reached by reflection with its access check turned off.
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        Phone.app();
        assertNotSame(reader, SeBook.reader);
        assertEquals(position, SeBook.reader.lineStart[SeBook.reader.firstLine]);
        assertEquals(delay, SeBook.reader.getProperty(9));
    }
}
