import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Test helper: runs SeBook in MicroEmulator, headless in the test JVM, and drives it as the phone
 * does, with commands on the current screen and keys on the reading screen.
 */
final class Phone {
    private Phone() {
    }

    /**
     * Starts the MIDlet on the first call; returns it once the reading screen has been painted at
     * the screen's size and every pending screen change is applied.
     */
    static SeBook app() {
        // The MIDlet is started only once. Every test drives that same instance through SeBook's
        // static fields.
        if (SeBook.midlet == null)
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "SeBook" });
        TextScroller r;
        long end = System.currentTimeMillis() + 10000;
        // This busy-waits until the reader reports being painted at the canvas's size, for at most
        // 10 seconds.
        while (current() == null || (r = SeBook.reader).getProperty(18) != r.getWidth()
                || r.getProperty(19) != r.getHeight())
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the reading screen is not shown");
        // Flushes any screen change queued during that first paint.
        current();
        return (SeBook) SeBook.midlet;
    }

    /** The current screen, once MicroEmulator has applied every pending Display.setCurrent. */
    static Displayable current() {
        final boolean[] ran = { false };
        // callSerially runs the Runnable on the event thread after the events already queued, so
        // once it has run, earlier setCurrent calls are applied.
        SeBook.display.callSerially(new Runnable() {
            public void run() {
                synchronized (ran) {
                    ran[0] = true;
                    ran.notifyAll();
                }
            }
        });
        synchronized (ran) {
            // The flag is checked in a loop under the lock, so a notify that comes before the wait
            // is not missed.
            while (!ran[0])
                try {
                    ran.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
        }
        return SeBook.display.getCurrent();
    }

    /** Gives a command on the current screen and returns the screen that follows. */
    static Displayable command(Command c) {
        // app() makes sure the MIDlet is running and shown before the command is given.
        app().commandAction(c, current());
        return current();
    }

    /** Selects the row of the current list whose text starts with the given string's value. */
    static void select(String key) {
        List list = (List) current();
        // Rows may show "name: value", so they are matched by the localized name as a prefix.
        String value = SeBook.localize(key);
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(value)) {
                list.setSelectedIndex(i, true);
                return;
            }
        throw new AssertionError(value + " is not in " + list.getTitle());
    }

    /** Selects a row, then gives a command on the list. */
    static Displayable command(String key, Command c) {
        select(key);
        return command(c);
    }

    /** Selects a row by its index, then gives a command on the list. */
    static Displayable command(int row, Command c) {
        ((List) current()).setSelectedIndex(row, true);
        return command(c);
    }

    /** The rows of a list from the given one on, each followed by ';'. */
    static String rows(Displayable list, int from) {
        StringBuffer b = new StringBuffer();
        for (int i = from; i < ((List) list).size(); i++)
            b.append(((List) list).getString(i)).append(';');
        return b.toString();
    }

    /** Puts back settings that a test changed and lays the book out again from its start. */
    static void restore(int[] settings) {
        TextScroller r = SeBook.reader;
        System.arraycopy(settings, 0, r.settings, 0, settings.length);
        // The restored settings are also stored, so that the next test and a restart read them.
        r.saveSettings();
        // startPosition is set before the rebuild, so the layout begins at the first symbol.
        r.startPosition = r.contentOffset;
        r.rebuildLayout();
        SeBook.display.setCurrent(r);
        current();
    }

    /** Presses and releases a key on the reading screen. */
    static void key(char k) {
        // The key is released too, which stops any scrolling that a held key starts.
        SeBook.reader.keyPressed(k);
        SeBook.reader.keyReleased(k);
    }

    /** The reading screen at the first symbol of the book. */
    static TextScroller home() {
        app();
        SeBook.display.setCurrent(SeBook.reader);
        // This is the same position property the tests use to move the reader.
        SeBook.reader.setProperty(20, SeBook.reader.contentOffset);
        current();
        return SeBook.reader;
    }

    /** The text from position from up to, not including, position to. */
    static String text(int from, int to) {
        StringBuffer b = new StringBuffer();
        for (int p = from; p < to; p++)
            b.append(SeBook.reader.alphabet[SeBook.reader.getByte(p)]);
        return b.toString();
    }

    /** The text of the n-th line on the screen, counted from the top line. */
    static String line(int n) {
        TextScroller r = SeBook.reader;
        // The line tables are a ring of bufferHeight entries.
        int l = (r.firstLine + n) % r.bufferHeight;
        return text(r.lineStart[l], r.lineEnd[l] + 1);
    }

    /** The colour of a pixel in the reading screen's buffer, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        SeBook.reader.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }
}
