/*
 * Runs a book reader on a MIDP device. On its first start it shows a logo, loads localized strings
 * from the "/l" resource, builds localized commands and opens the TextScroller reader. Every
 * screen it creates reports back to commandAction, which tells screens apart by identity and
 * switches between the reader, a position slider, the bookmark list and form, the index list and
 * nested option menus. Bookmarks live in record 1 of the "bookmarks" record store, and are
 * reloaded before each list and written back after each change. Options are edited in
 * savedOptions, a copy of the first 21 reader settings, which is written back only when the top
 * option menu is closed with Done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the single command listener, so each handler must check which displayable issued the
 * command before acting.
 */
public class SeBook extends MIDlet implements CommandListener {
	/**
	 * All commands stay null until startApp creates them, because their labels need the loaded
	 * locale.
	 */
	public static Command cmdBookmarks = null;
	public static Command cmdIndex = null;
	public static Command cmdGotoTo = null;
	public static Command cmdBookInfo = null;
	public static Command cmdOptions = null;
	public static Command cmdHelp = null;
	public static Command cmdExit = null;
	public static Command cmdBack = null;
	public static Command cmdCancel = null;
	public static Command cmdOk = null;
	public static Command cmdSave = null;
	public static Command cmdGoto = null;
	public static Command cmdOpen = null;
	public static Command cmdDelete = null;
	public static Command cmdDone = null;
	public static Command cmdChange = null;

	// locale strings
	private static Hashtable localStrings = null;

	// application objects
	public static MIDlet midlet = null;
	public static Display display = null;
	public static TextScroller reader = null;

	// options menu
	/**
	 * Maps every open option list to the descriptions of its items.
	 * Each description holds the menu id, the item id, the index of the item
	 * in the list and the depth of the list.
	 */
	private Hashtable optionMenus = new Hashtable();
	/**
	 * Non-null only while the reading-position slider is on screen; it is dropped after Goto or
	 * Back.
	 */
	private StepSlider gotoEditor = null;
	/**
	 * Set whenever updateOptionItem builds an option editor and cleared when it stores a value;
	 * commandAction uses it to route commands from editor screens.
	 */
	private boolean editingOption = false;
	/**
	 * Current list editor: either the choices of a list option or the three color components of an
	 * RGB option.
	 */
	private List optionChoice = null;
	/**
	 * Red, green and blue components (0 to 255) of the RGB option being edited; null when no color
	 * is being edited.
	 */
	private int[] colorValues = null;
	private StepSlider valueSlider = null;
	/**
	 * Working copy of reader.settings[0..20] that the option editors read and write.
	 */
	private int[] savedOptions = null;
	/**
	 * Marks the chosen entry of a list editor; the icons are loaded when Options opens and freed
	 * when the top menu closes.
	 */
	private Image okIcon = null;
	private Image emptyIcon = null;

	// options menu data
	// five values per option: type (0 list, 1 slider, 2 RGB color),
	// list kind (0 no/yes, 1 numbers, 2 named values), minimal value,
	// maximal value and step
	public int[] optionSpecs = { 1, 0, -10, 10, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 0, 1, 30000, 32, 1, 0, 1, 30000, 32, 2, 0, 0, 0, 0, 2, 0, 0, 0,
			0, 2, 0, 0, 0, 0, 0, 1, 0, 8, 1, 0, 1, 0, 8, 1, 0, 1, 0, 8, 1, 0, 1, 0, 8, 1 };

	// pairs of menu id and item id; item ids of 1000 and above are submenus
	public int[] menuTree = {
		1000, 1, 1000, 3, 1000, 0, 1000, 2, 1000, 7, 1000, 6, 1000, 1001, 1001, 4, 1001, 5, 1001, 13,
		1000, 1002, 1002, 11, 1002, 12, 1000, 1003, 1003, 14, 1003, 15, 1003, 16, 1003, 17, 1000, 1004, 1004, 10,
		1004, 8, 1004, 9
	};

	// index and bookmark menu
	private static List indexList = null;
	/**
	 * Row 0 is the "EMPTY" placeholder, so row i matches slot i of the bookmark arrays, whose slot
	 * 0 is kept empty.
	 */
	private static List bookmarkList = null;
	private static Form bookmarkForm = null;
	/**
	 * Parallel to bookmarkNames; saveBookmarks nulls both arrays, so loadBookmarks must run before
	 * they are used again.
	 */
	private static int[] bookmarkPositions = null;
	private static String[] bookmarkNames = null;
	/**
	 * Index entry whose children are listed, or -1 for the top level.
	 */
	private static int indexParent;
	private static TextField bookmarkNameField = null;

	/**
	 * Initialize application.
	 */
	public final void startApp() {
		// startApp is called again after pauseApp; only the first call builds the screens.
		if (midlet == null) {
			midlet = this;
			display = Display.getDisplay(this);

			// show logo
			Form s = new Form("");
			// If the image fails to load, the logo stays null.
			Image logo = null;
			try {
				logo = Image.createImage("/logo.png");
			} catch (Exception E) {
			}
			s.append(new ImageItem("", logo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
			display.setCurrent(s);

			// load application locale from "l" file
			// characters are stored as 16-bit little-endian values
			localStrings = new Hashtable();
			try {
				char[] key, value;
				int B = 0, b2;
				char ch;
				DataInputStream dis = new DataInputStream(
						this.getClass().getResourceAsStream("/l"));
				// skip the first two bytes
				dis.read();
				dis.read();
				while (B != -1) {
					key = new char[0];
					do {
						B = dis.read();
						b2 = dis.read();
						// At end of stream both reads return -1; the B != -1 tests keep that value
						// out of the key.
						ch = (char) (b2 * 256 + B);
						// The '\n' that follows each '\r' is dropped while reading the next key.
						if (ch != '=' && B != -1 && ch != '\n') {
							char[] nk = new char[key.length + 1];
							System.arraycopy(key, 0, nk, 0, key.length);
							nk[key.length] = ch;
							key = nk;
						}
					} while (ch != '=' && B != -1);

					// A key that comes up empty, such as one read at end of stream, stores
					// nothing.
					if (key.length > 0) {
						String ks = new String(key);
						value = new char[0];
						while (true) {
							B = dis.read();
							b2 = dis.read();
							ch = (char) (b2 * 256 + B);
							if (ch != '\r' && B != -1 && ch != '\n') {
								char[] nk = new char[value.length + 1];
								System.arraycopy(value, 0, nk, 0, value.length);
								nk[value.length] = ch;
								value = nk;
							}
							// A value ends at '\r' or at end of stream; the final line therefore
							// needs no terminator.
							if (ch == '\r' || B == -1) {
								String vs = new String(value);
								localStrings.put(ks, vs);
								break;
							}
						}
					}
				}
				dis.close();
			} catch (Exception E) {
			}

			// create commands
			cmdBookmarks = new Command(SeBook.localize("BOOKMARKS"),
					Command.SCREEN, 1);
			cmdIndex = new Command(SeBook.localize("INDEX"), Command.SCREEN,
					3);
			cmdGotoTo = new Command(SeBook.localize("GOTOTO"),
					Command.SCREEN, 3);
			cmdBookInfo = new Command(SeBook.localize("BOOKINFO"),
					Command.SCREEN, 5);
			cmdOptions = new Command(SeBook.localize("OPTIONS"),
					Command.SCREEN, 6);
			cmdHelp = new Command(SeBook.localize("HELP"), Command.HELP, 7);
			cmdExit = new Command(SeBook.localize("EXIT"), Command.EXIT, 8);
			cmdBack = new Command(SeBook.localize("BACK"), Command.BACK, 1);
			cmdCancel = new Command(SeBook.localize("CANCEL"), Command.CANCEL,
					1);
			cmdOk = new Command(SeBook.localize("OK"), Command.OK, 1);
			cmdSave = new Command(SeBook.localize("SAVE"), Command.SCREEN, 1);
			cmdGoto = new Command(SeBook.localize("GOTO"), Command.SCREEN, 2);
			cmdOpen = new Command(SeBook.localize("OPEN"), Command.SCREEN, 3);
			cmdDelete = new Command(SeBook.localize("DELETE"), Command.SCREEN,
					4);
			cmdDone = new Command(SeBook.localize("GOTOVO"), Command.BACK, 1);
			cmdChange = new Command(SeBook.localize("CHANGE"), Command.OK, 1);

			// initialize main reading screen
			reader = new TextScroller();
			reader.addCommand(cmdBookmarks);
			// Index and Go to are offered only when the book has index entries and a non-empty
			// content range.
			if (reader.entryCount > 0)
				reader.addCommand(cmdIndex);
			if (reader.contentOffset < reader.spanEnd)
				reader.addCommand(cmdGotoTo);
			reader.addCommand(cmdBookInfo);
			reader.addCommand(cmdOptions);
			reader.addCommand(cmdHelp);
			reader.addCommand(cmdExit);
			// display screen
			display.setCurrent(reader);
			reader.setCommandListener(this);
		}
	}

	/**
	 * Handle application termination.
	 */
	public final void destroyApp(boolean unconditional) {
		// Clearing midlet lets a later startApp initialize again.
		midlet = null;
	}

	/**
	 * Stop reading thread on midlet pause.
	 */
	public final void pauseApp() {
		reader.stopThread();
	}

	/**
	 * Handle application flow.
	 * 
	 * @param c
	 *            Command object
	 * @param s
	 *            Displayable object, on which command has been issued.
	 */
	public final void commandAction(Command c, Displayable s) {
		// stop reading process if it is running
		reader.stopThread();

		// The Goto command applies the slider value as property 20; Back discards it. Either way
		// the slider is dropped.
		if (s == gotoEditor) {
			// 20: reading position
			if (c == cmdGoto)
				reader.setProperty(20, gotoEditor.value);
			display.setCurrent(reader);
			gotoEditor = null;
			return;
		}
		// from reader to various screens
		if (s == reader) {
			if (c == cmdGotoTo) {
				// The slider starts at the current position settings[20] and covers contentOffset
				// to spanEnd - 1 in steps of 1.
				gotoEditor = new StepSlider(reader.settings[20],
						reader.contentOffset, reader.spanEnd - 1, 1);
				gotoEditor.addCommand(cmdBack);
				gotoEditor.addCommand(cmdGoto);
				gotoEditor.setCommandListener(this);
				display.setCurrent(gotoEditor);
				return;
			} else if (c == cmdBookmarks) {
				// The list is rebuilt from the record store each time, because saveBookmarks
				// clears the in-memory arrays.
				bookmarkList = new List(localize("BOOKMARKS"), List.IMPLICIT);
				bookmarkList.append(localize("EMPTY"), null);
				loadBookmarks();
				for (int i = 0; i < bookmarkNames.length; i++) {
					if (bookmarkNames[i] != null)
						bookmarkList.append(bookmarkNames[i], null);
				}
				bookmarkList.setSelectedIndex(0, true);
				bookmarkList.addCommand(cmdBack);
				bookmarkList.addCommand(cmdSave);
				bookmarkList.addCommand(cmdGoto);
				bookmarkList.addCommand(cmdDelete);
				bookmarkList.setCommandListener(this);
				display.setCurrent(bookmarkList);
				return;
			} else if (c == cmdExit) {
				// Settings are saved before the MIDlet asks to be destroyed.
				reader.saveSettings();
				midlet.notifyDestroyed();
				midlet = null;
				display = null;
				return;
			} else if (c == cmdBookInfo) {
				Alert a = new Alert(localize("BOOKINFO"));
				a.setTimeout(Alert.FOREVER);
				a.setString(localize("AUTHOR") + ":\n "
						+ reader.titleText + "\n"
						+ localize("NAME") + ":\n "
						+ reader.subtitleText + "\n"
						+ localize("COMMENT") + ":\n "
						+ reader.commentText + "\n"
						+ localize("LENGTH") + ":\n "
						+ reader.contentOffset + "-"
						+ reader.spanEnd + " (" + reader.totalLength + ") "
						+ localize("chars"));
				display.setCurrent(a, reader);
			} else if (c == cmdHelp) {
				Alert a = new Alert(localize("HELP"));
				a.setTimeout(Alert.FOREVER);
				// Turns the two-character sequence backslash-n in the help text into real line
				// breaks.
				a.setString(replaceText(localize("HELPTEXT"), "\\n", "\n"));
				display.setCurrent(a, reader);
			} else if (c == cmdOptions) {
				try {
					okIcon = Image.createImage("/ok.png");
					emptyIcon = Image.createImage("/empty.png");
				} catch (Exception E) {
				}
				// Only this copy changes while menus are open; Done on the top menu copies it back
				// into reader.settings.
				savedOptions = new int[21];
				System.arraycopy(reader.settings, 0, savedOptions, 0, 21);
				showOptions(1000);
				return;
			} else if (c == cmdIndex) {
				indexList = new List(localize("INDEX"), List.IMPLICIT);
				indexList.addCommand(cmdBack);
				indexList.addCommand(cmdCancel);
				indexList.addCommand(cmdGoto);
				indexList.addCommand(cmdOpen);
				display.setCurrent(indexList);
				// The list is shown before it is filled; if the book has no top-level entries, the
				// warning appears over the empty list.
				showIndexList(-1);
				return;
			}
			return;
		} else if (s == indexList) {
			if (c == cmdCancel) {
				display.setCurrent(reader);
				return;
			} else if (c == cmdBack) {
				// Back climbs one level by asking for the parent (2) of the current level; at the
				// top it returns to the reader.
				if (indexParent == -1) {
					display.setCurrent(reader);
					indexList = null;
					return;
				} else
					// 2: parent entry
					showIndexList(reader.findEntry(2, indexParent));
				return;
			} else if (indexList.size() > 0) {
				int idx = indexList.getSelectedIndex();
				// 1: first child entry, 4: next sibling entry
				int ie = reader.findEntry(1, indexParent);
				while (idx > 0) {
					ie = reader.findEntry(4, ie);
					idx--;
				}
				if (c == cmdGoto) {
					// 5: text position of the entry
					ie = reader.findEntry(5, ie);
					// A target outside the loaded range contentOffset..spanEnd is refused with a
					// warning.
					if (ie < reader.contentOffset || ie > reader.spanEnd) {
						Alert a = new Alert(localize("WARNING"));
						a.setTimeout(Alert.FOREVER);
						a.setString(localize("NOCURPOS"));
						display.setCurrent(a, indexList);
						return;
					} else {
						reader.setProperty(20, ie);
						display.setCurrent(reader);
						indexList = null;
						return;
					}
				} else if (c == cmdOpen) {
					// Opening an entry lists its children; showIndexList warns instead when it has
					// none.
					showIndexList(ie);
					return;
				}
			}
			return;
		} else if (s == bookmarkForm) {
			// The form reuses the bookmarkList selection, so bookmarkList must still exist when
			// these commands arrive.
			if (c == cmdBack) {
				display.setCurrent(bookmarkList);
				bookmarkForm = null;
				return;
			} else if (c == cmdSave) {
				int idx = bookmarkList.getSelectedIndex();
				// Saving on row 0 fills the empty slot, which becomes a new bookmark numbered 1..m
				// on the next load; saving on another row overwrites that bookmark.
				bookmarkNames[idx] = bookmarkNameField.getString();
				bookmarkPositions[idx] = reader.getProperty(20);
				// On failure saveBookmarks has already shown a warning in front of the reader, so
				// only success needs to switch screens here.
				if (saveBookmarks())
					display.setCurrent(reader);
				bookmarkList = null;
				return;
			} else if (c == cmdDelete) {
				int idx = bookmarkList.getSelectedIndex();
				// A null name is left out when saving, and the remaining bookmarks are renumbered
				// on the next load.
				bookmarkNames[idx] = null;
				bookmarkPositions[idx] = -1;
				if (saveBookmarks())
					display.setCurrent(reader);
				bookmarkList = null;
				return;
			} else if (c == cmdGoto) {
				int idx = bookmarkList.getSelectedIndex();
				// Goto moves the reader without touching the store.
				reader.setProperty(20, bookmarkPositions[idx]);
				display.setCurrent(reader);
				bookmarkList = null;
				return;
			}
			return;
		} else if (s == bookmarkList) {
			Form f;
			if (c == cmdBack) {
				display.setCurrent(reader);
				bookmarkList = null;
				return;
			} else if (c == cmdSave) {
				f = bookmarkForm = new Form(localize("BOOKMARK"));
				// The default bookmark name is the current position number; the field accepts up
				// to 32 characters.
				String defStr = Integer
						.toString(reader.getProperty(20));
				bookmarkNameField = new TextField(
						localize("BOOKMARKNAME"), defStr, 32,
						TextField.ANY);
				f.append(bookmarkNameField);
				f.append(new StringItem(localize("POSITION") + ": ",
						defStr));
				f.addCommand(cmdBack);
				f.addCommand(cmdSave);
				f.setCommandListener(this);
			} else if (c == cmdDelete || c == cmdGoto) {
				int idx = bookmarkList.getSelectedIndex();
				// Row 0 is the placeholder and has no bookmark to delete or go to.
				if (idx <= 0)
					return;
				f = bookmarkForm = new Form(localize("BOOKMARK"));
				f.append(new StringItem(localize("BOOKMARKNAME") + ": ", bookmarkNames[idx]));
				f.append(new StringItem(localize("POSITION") + ": ", Integer.toString(bookmarkPositions[idx])));
				f.addCommand(cmdBack);
				// The form gets the same command, so confirming it repeats Delete or Goto in the
				// bookmarkForm branch.
				f.addCommand(c);
				f.setCommandListener(this);
			} else
				return;
			display.setCurrent(f);
			return;
		} else {
			List currentMenu;
			if (optionMenus.containsKey(s)) {
				// option list and all its options
				if (c == cmdDone) {
					// The parent is looked up before removal because findMenu reads the depth
					// stored for s.
					currentMenu = findMenu(s);
					optionMenus.remove(s);
					// No parent means the top menu closed, so the edited copy is committed.
					if (currentMenu == null) {
						boolean changes = false;
						int savedValue;
						// Copying back changed values triggers a save and a layout rebuild that
						// starts from position settings[20].
						for (int j = 0; j < savedOptions.length; j++) {
							savedValue = savedOptions[j];
							if (reader.settings[j] != savedValue) {
								reader.settings[j] = savedValue;
								changes = true;
							}
						}
						if (changes) {
							reader.saveSettings();
							reader.startPosition = reader.settings[20];
							reader.rebuildLayout();
						}
						display.setCurrent(reader);
						okIcon = null;
						emptyIcon = null;
						return;
					} else {
						// A closed submenu falls through to the final setCurrent, which shows its
						// parent.
						s = currentMenu;
					}
				} else if (c == cmdChange) {
					// execute option editor
					List optionList = (List) s;
					int[][] opts = (int[][]) optionMenus.get(s);
					int itemIndex = optionList.getSelectedIndex();
					// Item ids of 1000 and above open a submenu; any other id opens its editor in
					// mode 1.
					if (opts[itemIndex][1] >= 1000) {
						showOptions(opts[itemIndex][1]);
						return;
					} else
						updateOptionItem(1, optionList,
								opts[itemIndex]);
					return;
				} else {
					return;
				}
			} else if (editingOption) {
				// Only the RGB component list carries Done among editor screens; Done stores the
				// color into the deepest menu's selected item.
				if (c == cmdDone) {
					currentMenu = findMenu(null);
					int[][] opts = (int[][]) optionMenus.get(currentMenu);
					updateOptionItem(2, currentMenu,
							opts[currentMenu.getSelectedIndex()]);
					return;
				} else if (c == cmdChange) {
					// edit RGB option value
					valueSlider = new StepSlider(colorValues[optionChoice
							.getSelectedIndex()], 0, 255, 16);
					valueSlider.addCommand(cmdCancel);
					valueSlider.addCommand(cmdOk);
					valueSlider.addCommand(cmdCancel);
					valueSlider.setCommandListener(this);
					s = valueSlider;
				} else if (!(((colorValues != null) && s == valueSlider))) {
					// get master menu list
					currentMenu = findMenu(null);
					if (c == cmdOk) {
						// change option, no sub-option selected
						int[][] opts = (int[][]) optionMenus
								.get(currentMenu);
						int itemIndex = currentMenu.getSelectedIndex();
						updateOptionItem(2, currentMenu,
								opts[itemIndex]);
						return;
					} else if (c == cmdCancel) {
						// cancel option change
						s = currentMenu;
					} else
						return;
				} else {
					// edit RGB option value
					int n = optionChoice.getSelectedIndex();
					if (c == cmdOk) {
						// done editing
						colorValues[n] = valueSlider.value;
						updateOptionItem(1000 + n, optionChoice, null);
					}
					display.setCurrent(optionChoice);
					valueSlider = null;
					return;
				}
			} else
				return;
		}
		// Shared exit for the branches that replaced s with the screen to show.
		display.setCurrent(s);
	}

	/**
	 * Replace all substrings contained in string with desired values.
	 * 
	 * @param source
	 *            Source string.
	 * @param from
	 *            Substring to replace.
	 * @param to
	 *            Replacement.
	 */
	public static String replaceText(String source, String from, String to) {
		// Scans left to right and compares a window of from.length characters at each position; a
		// match appends `to` and skips the whole match, so matches never overlap. For example
		// "a\\nb" with from "\\n" yields "a", a newline and "b"; the last character, which no
		// window reached, is copied after the loop.
		StringBuffer dst = new StringBuffer();
		char[] src = source.toCharArray();
		char[] sou = from.toCharArray();
		int lastpos = 0;
		int i = 0;
		for (i = 0; i < source.length() - from.length() + 1;) {
			if (from.equals(new String(src, i, from.length()))) {
				dst.append(to);
				i = i + from.length();
			} else
				dst.append(src[i++]);
		}
		dst.append(new String(src, i, source.length() - i));
		return dst.toString();
	}

	/**
	 * Get localized string.
	 * 
	 * @param key
	 *            String to search.
	 */
	public static String localize(String key) {
		// Needs the table that startApp builds; a missing key comes back wrapped, so "OK" gives
		// "<OK>".
		if (localStrings.get(key) == null)
			return "<" + key + ">";
		else
			return (String) (localStrings.get(key));
	}

	/**
	 * Show index list entries, associated with specified parent entry.
	 * 
	 * @param parentEntry
	 *            Parent index entry ID. If this is -1, top-level index list is
	 *            displayed.
	 */
	public final void showIndexList(int parentEntry) {
		// if there is no entries at this level, show alert
		if (reader.findEntry(0, parentEntry) == 0) {
			Alert a = new Alert(localize("WARNING"));
			a.setTimeout(Alert.FOREVER);
			a.setString(localize("NOSUBINDEX"));
			display.setCurrent(a, indexList);
			return;
		}

		// remove current content, if necessary
		indexList.setCommandListener(null);
		while (indexList.size() > 0)
			indexList.delete(0);
		indexParent = parentEntry;

		// add current entries: first child, then its next siblings
		int currentEntry = 0;
		int operation = 1;
		// Operation 1 gives the first child; after that, operation 4 gives the next sibling of the
		// previous entry until a negative id ends the level.
		while ((currentEntry = reader.findEntry(operation, parentEntry)) >= 0) {
			indexList.append(reader.getEntryName(currentEntry), null);
			operation = 4;
			parentEntry = currentEntry;
		}
		indexList.setCommandListener(this);
	}

	/**
	 * Load all bookmark positions and names.
	 */
	private static void loadBookmarks() {
		// Record 1 holds an int count m, then for each bookmark an int length, that many chars and
		// an int position. Names fill slots 1..m and slot 0 stays empty to match the "EMPTY" row.
		// An empty store yields arrays of length 1, and errors are ignored.
		try {
			DataInputStream dis;
			RecordStore bkms = RecordStore.openRecordStore("bookmarks", true);
			if (bkms.getNumRecords() > 0) {
				byte[] message = bkms.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(message);
				dis = new DataInputStream(bais);
				int m = dis.readInt();
				bookmarkPositions = new int[m + 1];
				bookmarkNames = new String[m + 1];
				for (int i = 1; i < m + 1; i++) {
					int l = dis.readInt();
					char[] str = new char[l];
					for (int s = 0; s < l; s++)
						str[s] = dis.readChar();
					bookmarkNames[i] = new String(str);
					bookmarkPositions[i] = dis.readInt();
				}
				dis.close();
			} else {
				bookmarkPositions = new int[1];
				bookmarkNames = new String[1];
			}
			bookmarkPositions[0] = -1;
			bookmarkNames[0] = null;
			bkms.closeRecordStore();
		} catch (Exception E) {
		}
	}

	/**
	 * Save all bookmark positions and names.
	 * 
	 * @return false, after showing a warning before the reader, when they could not be saved
	 */
	private static boolean saveBookmarks() {
		// Only non-null names are written, with their count first, so slots are compacted; for
		// example slots {empty, A, null, C} store 2 bookmarks.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int m = 0;
			for (int i = 0; i < bookmarkNames.length; i++)
				if (bookmarkNames[i] != null)
					m++;
			dos.writeInt(m);
			for (int i = 0; i < bookmarkNames.length; i++) {
				if (bookmarkNames[i] != null) {
					dos.writeInt(bookmarkNames[i].length());
					for (int s = 0; s < bookmarkNames[i].length(); s++) {
						dos.writeChar(bookmarkNames[i].charAt(s));
					}
					dos.writeInt(bookmarkPositions[i]);
				}
			}
			dos.flush();
			dos.close();
			// The arrays are cleared once serialized, even if writing the store then fails.
			bookmarkNames = null;
			bookmarkPositions = null;
			byte[] buf = baos.toByteArray();
			try {
				RecordStore bkm = RecordStore.openRecordStore("bookmarks",
						true);
				// Record 1 is replaced when it exists, otherwise it is created.
				if (bkm.getNumRecords() > 0)
					bkm.setRecord(1, buf, 0, buf.length);
				else
					bkm.addRecord(buf, 0, buf.length);
				bkm.closeRecordStore();
				return true;
			} catch (Exception E) {
			}
		} catch (Exception E) {
		}
		// Reached after any failure in building or writing the record.
		Alert a = new Alert(localize("WARNING"));
		a.setTimeout(Alert.FOREVER);
		a.setString(localize("NOSAVE"));
		display.setCurrent(a, reader);
		return false;
	}

	/**
	 * Returns localized option or menu name.
	 * 
	 * @param M Number of menu or option.
	 */
	public static String optionName(int M)
	{
		// Maps option ids 0 to 17 and menu ids 1000 to 1004 to locale keys; any other id gives
		// "<???>".
		String str = null;
		switch (M) {
		     case 0: str = "DROW"; break;
		     case 1: str = "WORDWRAP"; break;
			 case 2: str = "FONT"; break;
			case 3: str = "ALIGNWIDTH"; break;

			case 4: str = "VPROGRESS"; break;
			case 5: str = "GPROGRESS"; break;

			case 6: str = "ROTATE"; break;
			case 7: str = "FULLSCREEN"; break;
			case 8: str = "AUTOSCROLL"; break;
			case 9: str = "AUTOSCROLLTIME"; break;
			case 10: str = "SCROLLTIME"; break;
			case 11: str = "COLORBG"; break;
			case 12: str = "COLORTEXT"; break;
			case 13: str = "COLOR"; break;
			case 14: str = "LEFT"; break;
			case 15: str = "RIGHT"; break;
			case 16: str = "TOP"; break;
			case 17: str = "BOTTOM"; break;

			case 1000: str = "OPTIONS"; break;
		    case 1001: str = "PROGRESS"; break;
		    case 1002: str = "COLORS"; break;
			case 1003: str = "OFFSET"; break;
			case 1004: str = "SCROLL"; break;
		}
		String curstr = "<???>";
		if (str != null) curstr = SeBook.localize(str);
		return curstr;
	}

	/**
	 * Show sub-menu of options/options menu.
	 * 
	 * @param M
	 *            Menu index to display.
	 */
	public final void showOptions(int M) {
		// create new list
		int i;
		String str;
		// List, containing option list
		str = optionName(M);

		List currentMenu = new List(str, List.IMPLICIT);
		int[] bodyFontSize = { Font.SIZE_SMALL, Font.SIZE_MEDIUM,
				Font.SIZE_LARGE };
		// Compares the heights of small, medium and large system fonts in turn; if all three
		// match, the font option (id 2) is left out of every menu.
		Font readerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, bodyFontSize[0]), newFont;

		// the font option is shown only if font sizes really differ
		boolean fontDiffers = false;
		for (i = 1; i < bodyFontSize.length && !fontDiffers; i++) {
			newFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					bodyFontSize[i]);
			if (readerFont.getHeight() != newFont.getHeight()) {
				fontDiffers = true;
			}
			readerFont = newFont;
		}

		int count = 0, current = 0;
		// Counts matching menuTree pairs first and then fills them in. Each row gets {menu id,
		// item id, row, depth}, where depth is the number of menus already open, so the top menu
		// is 0. Menu 1000 yields 10 rows, or 9 without the font option.
		for (i = 0; i < menuTree.length; i += 2) {
			if ((menuTree[i] == M) && ((menuTree[i + 1] != 2) || (fontDiffers))) {
				count++;
			}
		}
		int[][] sub = new int[count][4];
		for (i = 0; i < menuTree.length; i += 2) {
			if ((menuTree[i] == M) && ((menuTree[i + 1] != 2) || (fontDiffers))) {
				System.arraycopy(menuTree, i, sub[current], 0, 2);
				sub[current][2] = current;
				sub[current][3] = optionMenus.size();
				// Mode 3 fills each placeholder row with the option's name and its current value
				// from savedOptions.
				currentMenu.append("", null);
				updateOptionItem(3, currentMenu,
						sub[current]);
				current++;
			}
		}
		// The menu is registered only after its rows are built, so depth used the size before
		// insertion; the final setCurrent shows this menu after the mode 3 calls.
		optionMenus.put(currentMenu, sub);
		currentMenu.addCommand(cmdDone);
		currentMenu.addCommand(cmdChange);
		currentMenu.setCommandListener(this);
		display.setCurrent(currentMenu);
	}

	/**
	 * Add option item to options menus in various ways.
	 * 
	 * @param mode
	 *            1 to show the option editor, 2 to store the edited value,
	 *            3 to build the list entry; 1000 and above redraw a color
	 *            component.
	 * @param currentList
	 *            Option list, current option is taken from.
	 * @param desc
	 *            Current option description. Tuple, describing option.
	 */
	public final void updateOptionItem(int mode, List currentList,
			int[] desc) {
		// Modes 1000 to 1002 redraw color row n (red, green, blue). Because - binds tighter than
		// <<, the shift is 16 - 8n, so green 128 becomes 0x008000 for the 12x12 swatch.
		if (colorValues != null && mode >= 1000) {
			// color edit mode
			int n = mode - 1000;
			String colors[] = { "RED", "GREEN", "BLUE" };
			Image image = Image.createImage(12, 12);
			Graphics im = image.getGraphics();
			im.setColor(colorValues[n] << 16 - 8 * n);
			im.fillRect(0, 0, image.getWidth(), image.getHeight());
			currentList.set(n, localize(colors[n]) + ": "
					+ Integer.toString(colorValues[n]), Image.createImage(image));
			return;
		}
		int row = desc[2];
		String str = optionName(desc[1]);
		if (desc[1] >= 1000) {
			// this is menu item at upper level
			currentList.set(row, str, null);
			return;
		}

		// Each option has five specs starting at id * 5; option 9 reads 1, 0, 1, 30000, 32, a
		// slider from 1 to 30000 in steps of 32.
		int type = optionSpecs[desc[1] * 5 + 0];
		int kind = optionSpecs[desc[1] * 5 + 1];
		int min = optionSpecs[desc[1] * 5 + 2];
		int max = optionSpecs[desc[1] * 5 + 3];
		int step = optionSpecs[desc[1] * 5 + 4];
		// Mode 3 builds an editor without showing it, then the finalize branch below reads that
		// editor back to write the row text, so the stored value is left the same.
		if (mode == 1 || mode == 3) {
			int selected = -1;
			// initialize value modificators
			switch (type) {
			// show option
			case 0: { // radio buttons
				optionChoice = new List(str, List.IMPLICIT);
				switch (kind) {
				case 0: {
					optionChoice.append(localize("NO"), emptyIcon);
					optionChoice.append(localize("YES"), emptyIcon);
					selected = savedOptions[desc[1]];
					break;
				}
				case 1: {
					int n;
					for (n = min; n <= max; n += step) {
						optionChoice.append(Integer.toString(n), emptyIcon);
					}
					// For numbered lists the row is the saved value plus min, and saving subtracts
					// min again.
					selected = savedOptions[desc[1]] + min;
					break;
					}
				case 2: {
					// add option picker
					switch (desc[1]) {
					case 2: {
						optionChoice.append(localize("SMALL"), emptyIcon);
						optionChoice.append(localize("MEDIUM"), emptyIcon);
						optionChoice.append(localize("LARGE"), emptyIcon);
						break;
					}
					case 6: {
						optionChoice.append(localize("0GR"), emptyIcon);
						optionChoice.append(localize("90GR"), emptyIcon);
						optionChoice.append(localize("180GR"), emptyIcon);
						optionChoice.append(localize("270GR"), emptyIcon);
						break;
					}
					case 8: {
						optionChoice.append(localize("AUTONO"), emptyIcon);
						optionChoice.append(localize("AUTOROW"), emptyIcon);
						optionChoice.append(localize("AUTOPAGE"),
								emptyIcon);
						optionChoice.append(localize("AUTOPIXEL"),
								emptyIcon);
						break;
					}
					}
					selected = savedOptions[desc[1]];
					break;
				}
				}
				// The selected row gets the ok icon and becomes the selection.
				optionChoice
						.set(selected, optionChoice.getString(selected), okIcon);
				optionChoice.setSelectedIndex(selected, true);
				if (mode == 1) {
					optionChoice.addCommand(cmdCancel);
					optionChoice.addCommand(cmdOk);
					optionChoice.setCommandListener(this);
					display.setCurrent(optionChoice);
				}
				break;
			}
			case 1: { // value slider
				valueSlider = new StepSlider(savedOptions[desc[1]], min, max,
						step);
				if (mode == 1) {
					valueSlider.addCommand(cmdCancel);
					valueSlider.addCommand(cmdOk);
					valueSlider.setCommandListener(this);
					display.setCurrent(valueSlider);
				}
				break;
			}
			case 2: { // RGB option
				colorValues = new int[3];
				optionChoice = new List(str, List.IMPLICIT);
				int rgb = savedOptions[desc[1]];
				int n;
				// Shifts of 16, 8 and 0 fill rows 0, 1 and 2, so 0x336699 becomes 51, 102 and 153.
				for (n = 16; n >= 0; n -= 8) {
					colorValues[optionChoice.size()] = (rgb >> n) & 0xFF;
					optionChoice.append("", null);
					updateOptionItem(1000 + optionChoice.size() - 1,
							optionChoice, null);
				}
				if (mode == 1) {
					optionChoice.addCommand(cmdDone);
					optionChoice.addCommand(cmdChange);
					optionChoice.setCommandListener(this);
					display.setCurrent(optionChoice);
				}
				break;
			}
			}
			editingOption = true;
		}
		if (mode == 2 || mode == 3) {
			// finalize value modificators
			switch (type) {
			// set option from option menus
			case 0: {
				// A list option's row shows "name: choice".
				currentList.set(row, str + ": "
						+ optionChoice.getString(optionChoice.getSelectedIndex()),
						null);
				switch (kind) {
				case 0:
				case 2: {
					savedOptions[desc[1]] = optionChoice.getSelectedIndex();
					break;
				}
				case 1: {
					savedOptions[desc[1]] = optionChoice.getSelectedIndex()
							- min;
					break;
				}
				}
				optionChoice = null;
				break;
			}
			case 1: {
				currentList.set(row, str + ": " + Integer.toString(valueSlider.value), null);
				savedOptions[desc[1]] = valueSlider.value;
				valueSlider = null;
				break;
			}
			case 2: {
				// Rebuilds the color from its components, so 51, 102 and 153 give 0x336699.
				savedOptions[desc[1]] = (colorValues[2]) | (colorValues[1] << 8)
						| (colorValues[0] << 16);
				colorValues = null;
				optionChoice = null;
				Image image = Image.createImage(12, 12);
				Graphics im = image.getGraphics();
				im.setColor(savedOptions[desc[1]]);
				im.fillRect(0, 0, image.getWidth(), image.getHeight());
				currentList.set(row, str, Image.createImage(image));
				break;
			}
			}
			// After storing, the deepest open menu is shown again.
			editingOption = false;
			display.setCurrent(findMenu(null));
		}
	}

	/**
	 * Find an open option menu.
	 * @param s Option menu whose parent menu is searched. If null, the most recently opened menu is taken.
	 */
	public final List findMenu(Object s) {
		// Menus are told apart by the depth in their first row's description; this relies on
		// depths 0..size-1 matching the order in which menus were opened.
		List currentMenu = null;
		if (s != null) {
			int[][] opts = (int[][]) optionMenus.get(s);
			// The parent of s has depth one less than s; a top menu (depth 0) has no parent and
			// null is returned.
			int pIndex = opts[0][3];
			pIndex--;
			if (pIndex >= 0) {
				for (Enumeration menus = optionMenus.keys(); (menus
						.hasMoreElements() && currentMenu == null);) {
					currentMenu = (List) menus.nextElement();
					opts = (int[][]) optionMenus.get(currentMenu);
					if (opts[0][3] != pIndex)
						currentMenu = null;
				}
			}
		} else
			// find the deepest option menu
			for (Enumeration menus = optionMenus.keys(); (menus
					.hasMoreElements() && currentMenu == null);) {
				currentMenu = (List) menus.nextElement();
				int opts[][] = (int[][]) optionMenus.get(currentMenu);
				// The deepest menu is the one whose depth equals the number of open menus minus
				// one.
				if (optionMenus.size() - 1 != opts[0][3])
					currentMenu = null;
			}
		return currentMenu;
	}
}
