import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The tests share one MIDlet in one MicroEmulator, so they run in this order: the start first,
 * the exit, which starts a new MIDlet, last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ StartTest.class, ReadingKeysTest.class, PictureTest.class, GotoTest.class,
        BookmarksTest.class, IndexTest.class, InfoHelpTest.class, OptionsTest.class, ColourOptionsTest.class,
        DecoderTest.class, ExitTest.class })
public class AllTests {
}
