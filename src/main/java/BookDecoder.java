/*
 * Decodes compressed text and metadata from numbered resource files: the constructor reads a
 * header, the symbol tables, the alphabet, colours, three strings, an entry list and settings,
 * then later calls pull text one symbol at a time. Every read goes through readBit, which fills a
 * 1024-byte window from the current resource as bitPosition advances, so readBits, seek,
 * readSymbol and skipTo all move one shared cursor. readSymbol walks a state table to turn bits
 * into alphabet indexes, and readString maps those to chars. skipTo uses a separate index resource
 * to jump to a symbol position, and saveSettings writes the 21 settings back to the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Left abstract with no paint of its own; all decoder state is public so subclasses such as the
 * cache layer drive the same cursor.
 */
public abstract class BookDecoder extends Canvas
{
  /**
   * Holds the current 1024 bytes of the stream; a byte's index here is its stream offset mod 1024.
   */
  public byte[] window = null;
  public DataInputStream stream;
  /**
   * Once the constructor shifts it left by 3, this is a bit offset into the stream; readBit
   * derives the window slot, refill points and resource file from it.
   */
  public int bitPosition;
  /**
   * The byte being consumed; readBit shifts it right, so bits leave each byte low bit first.
   */
  public byte currentByte;
  public int nodeCount;
  public int runLength;
  /**
   * Decoding tables: nodeCount start-node bytes, then runLength symbols, runLength next-state high
   * bytes, and the packed 4-bit low parts.
   */
  public byte[] data = null;
  public int sectionOneStart;
  public int sectionTwoStart;
  public int sectionThreeStart;
  /**
   * Reset state of readSymbol; when symbolState equals it, the next symbol first chooses a fresh
   * start node.
   */
  public int firstNode;
  public int symbolState;
  public int colorMode;
  public int charCount;
  public int wordBreakLimit;
  public char[] alphabet = null;
  public int carriageReturnIndex;
  public int spaceIndex;
  public int newlineIndex;
  public int colorCount;
  public int[] colors = null;
  public int startPosition;
  public String titleText;
  public String subtitleText;
  public String commentText;
  public int totalLength;
  public int entryCount;
  public short[] entryKeys;
  public int[] entryValues;
  public String[] entryNames;
  public short[] entryLengths;
  public int dataOffset;
  public int contentOffset;
  public int fixupCount;
  public byte[] scratch;
  public int settingCount;
  /**
   * Twenty-one ints: defaults below, then replaced from the stream, then from the record store,
   * and saved as a whole by saveSettings.
   */
  public int[] settings = new int[21];
  /**
   * Symbol counter advanced by readSymbol and reset by skipTo.
   */
  public int position;
  public int spanEnd;
  public int spanLength;
  public int fieldWidth;
  /**
   * Bit offset where symbol data begins; skipTo adds index deltas to it.
   */
  public int streamBase;

  public BookDecoder()
  {
    try
    {
      titleText = null;
      subtitleText = null;
      commentText = null;
      window = null;
      stream = null;
      scratch = null;
      entryKeys = null;
      entryValues = null;
      entryNames = null;

      // Resource /0 holds the header and the start of the stream; readBit opens later numbered
      // resources itself.
      stream = new DataInputStream(getClass().getResourceAsStream("/0"));

      window = new byte[1024];
      bitPosition = 0;

      // header: node count and run length of the decoding tables
      stream.read(window, 0, 12);

      nodeCount = (window[9] & 0xFF) + 1;
      // Byte 9 plus one gives the start-node table length; bytes 10 and 11 form a little-endian
      // run length, e.g. 0x34, 0x12 gives 0x1234.
      runLength = window[10] & 0xFF | (window[11] & 0xFF) << 8;
      sectionOneStart = nodeCount;
      sectionTwoStart = sectionOneStart + runLength;
      sectionThreeStart = sectionTwoStart + runLength;

      // The last section packs two 4-bit values per byte, so a run length of 5 needs 3 bytes.
      int size = sectionThreeStart + (runLength + 1) / 2;

      data = new byte[size];
      stream.read(data, 0, size);
      // Byte offset just past the header and tables.
      bitPosition = (12 + size);

      // Fill the window from the byte offset reached so far, so that window index equals file
      // offset mod 1024 and readBit keeps addressing it correctly. On a 1024-byte boundary readBit
      // loads the next window itself.
      if ((bitPosition & 0x3FF) != 0)
        stream.read(window, bitPosition & 0x3FF, 1024 - (bitPosition & 0x3FF));
      // From here on bitPosition counts bits, not bytes.
      bitPosition <<= 3;

      // readBits builds each field high bit first from bits taken low bit first within each byte.
      firstNode = readBits(12);
      // Starting at firstNode makes the first readSymbol choose a start node.
      symbolState = firstNode;
      charCount = readBits(8) + 1;
      wordBreakLimit = readBits(8);

      alphabet = new char[charCount];
      carriageReturnIndex = -1;
      spaceIndex = -1;
      newlineIndex = -1;

      // Each alphabet entry is a 16-bit char; if a control char occurs twice the last index wins,
      // and absent ones stay -1.
      int i; for (i = 0; i < charCount; i++) {
        alphabet[i] = (char)readBits(16);

        if (alphabet[i] == '\r')
          carriageReturnIndex = i;
        else if (alphabet[i] == ' ')
          spaceIndex = i;
        else if (alphabet[i] == '\n') {
          newlineIndex = i;
        }
      }

      colorMode = readBit();
      colorCount = 1;

      // With the flag set, 4 bits give 1 to 16 colours; otherwise only colors[0] exists.
      if (colorMode == 1) {
        colorCount = (readBits(4) + 1);
      }
      colors = new int[colorCount];
      colors[0] = 0;

      // colors[0] is left at 0 here and later taken from settings[12].
      for (i = 1; i < colorCount; i++) {
        colors[i] = readBits(32);
      }

      i = readBits(8);
      // Strings use the same symbol tables as the body, so each 8-bit length counts symbols.
      titleText = readString(i);

      i = readBits(8);
      subtitleText = readString(i);

      i = readBits(8);
      commentText = readString(i);

      totalLength = readBits(32);
      entryCount = readBits(16);

      // The four entry arrays are parallel and indexed alike; findEntry and getEntryName read
      // them.
      if (entryCount > 0) {
        entryKeys = new short[entryCount];
        entryValues = new int[entryCount];
        entryNames = new String[entryCount];
        entryLengths = new short[entryCount];

        for (i = 0; i < entryCount; i++) {
          entryKeys[i] = (short)readBits(16);
          entryValues[i] = readBits(32);
          entryLengths[i] = (short)readBits(8);
          entryNames[i] = readString(entryLengths[i]);
        }
      }
      else {
        entryKeys = null;
        entryValues = null;
        entryNames = null;
        entryLengths = null;
      }

      // Pads to the next byte boundary before the settings block.
      while ((bitPosition & 0x7) != 0) {
        readBit();
      }
      // Defaults are written first so any index the stream does not supply keeps its value.
      settings[1] = 0;
      settings[2] = 1;
      settings[0] = 0;
      settings[3] = 1;
      settings[4] = 1;
      settings[5] = 1;
      settings[6] = 0;
      settings[8] = 0;
      settings[9] = 100;
      settings[10] = 100;
      settings[20] = -666;
      settings[11] = 16777215;
      settings[12] = 0;
      settings[13] = 16711680;
      settings[14] = 0;
      settings[15] = 0;
      settings[16] = 0;
      settings[17] = 0;

      // Only the first settingCount indexes are replaced, in order from 0.
      settingCount = readBits(8);
      for (i = 0; i < settingCount; i++) {
        settings[i] = readBits(32);
      }

      // settings[7] is forced to 1 over any stream value, though the record store read next can
      // still replace it; colors[0] is copied before that read.
      colors[0] = settings[12];
      settings[7] = 1;
      // stored settings override the defaults
      try
      {
        RecordStore store;
        if ((store = RecordStore.openRecordStore("props", true)).getNumRecords() > 0) {
          byte[] buf = store.getRecord(1);
          ByteArrayInputStream arrInput = new ByteArrayInputStream(buf);
          DataInputStream dataInput = new DataInputStream(arrInput);

          // Record 1 holds big-endian ints as written by saveSettings; an 84-byte record restores
          // all 21.
          int count = buf.length / 4;
          for (int j = 0; j < count; j++) {
            settings[j] = dataInput.readInt();
          }
          dataInput.close();
        }
        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }

      // contentOffset lies a 16-bit distance past the 32-bit dataOffset.
      dataOffset = readBits(32);
      contentOffset = (dataOffset + readBits(16));

      // i is a count of padding bits, skipped after fixupCount is read.
      i = readBits(8);

      fixupCount = readBits(16);
      while (i > 0) {
        readBit();
        i--;
      }

      // Marks the first bit of symbol data; skipTo counts its index deltas from here.
      streamBase = bitPosition;
      DataInputStream stream2 = new DataInputStream(getClass().getResourceAsStream("/h"));
      try
      {
        scratch = new byte[1024];
        if (scratch != null) {
          // the last 5 bytes of the index hold the field width and the span length
          i = 0;
          int read;
          // The first pass only measures the index resource; it is then reopened to read again
          // from its start.
          while ((read = stream2.read(scratch, 0, 1024)) > 0) {
            i += read;
          }
          i -= 5;
          stream2.close();
          stream2 = new DataInputStream(getClass().getResourceAsStream("/h"));

          // Whole windows are read until at most 1024 bytes remain before the trailer, then the
          // rest, leaving the 5 trailer bytes next; e.g. length 2053 gives i 2048, two 1024-byte
          // reads, then 0.
          while (i > 1024)
            i -= stream2.read(scratch, 0, 1024);
          stream2.read(scratch, 0, i);
          stream2.read(scratch, 0, 5);
          fieldWidth = (scratch[0] & 0xFF);
          // Span length is little-endian across four bytes.
          spanLength = (scratch[1] & 0xFF | (scratch[2] & 0xFF) << 8 | (scratch[3] & 0xFF) << 16 | (scratch[4] & 0xFF) << 24);

          // getByte accepts offsets from contentOffset up to, not including, spanEnd.
          spanEnd = (contentOffset + spanLength);
        }
        stream2.close(); } catch (Exception e) {
      }
      position = dataOffset;
      settings[18] = 128;
      settings[19] = 128;
      // If settings[20] still holds its default, no stored offset exists and reading starts at
      // contentOffset; the slot is then overwritten with contentOffset.
      startPosition = (settings[20] == -666 ? contentOffset : settings[20]);

      settings[20] = contentOffset;
    }
    catch (Exception e)
    {
    }
  }

  public final int readBit()
  {
    // A new byte is loaded only on byte boundaries; between them the cached byte is shifted.
    if ((bitPosition & 0x7) == 0) {
      int windowBit = 0;

      // windowBit is the bit offset inside the 8192-bit window; zero means the window is used up
      // and the next 1024 bytes are read.
      if ((windowBit = bitPosition & 0x1FFF) == 0) {
        // every 16 KB of data lives in its own resource file
        if ((bitPosition & 0x1FFFF) == 0) {
          // E.g. bitPosition 131072 opens resource 1 and reads its first window.
          int fileIndex = bitPosition >> 17;
          try {
            stream.close();
            stream = null;
          } catch (Exception e) {
          }
          stream = new DataInputStream(getClass()
            .getResourceAsStream("/" + fileIndex));
        }
        try
        {
          stream.read(window, 0, 1024); } catch (Exception e) {
        }
      }
      // windowBit >> 3 is the byte index inside the window.
      currentByte = window[(windowBit >> 3)];
    }

    int bit = currentByte & 0x1;
    currentByte = (byte)(currentByte >> 1);
    bitPosition += 1;
    return bit;
  }

  public final int readBits(int count)
  {
    int n = 0;

    // Earlier bits land higher: reading 1, 0, 1 with count 3 yields 5.
    for (int i = 0; i < count; i++) {
      n <<= 1;
      n |= readBit();
    }
    return n;
  }

  public final void seek(int offset)
  {
    // offset is a bit offset; block is its 1024-byte window number, 16 windows per resource file,
    // e.g. 140000 gives block 17, file 1, one window skipped and 736 bits read.
    int block = offset >> 13 & 0x7FFFF;
    try {
      stream.close();
      stream = null;
    } catch (Exception e) {
    }
    stream = new DataInputStream(getClass().getResourceAsStream(Integer.toString(block >> 4)));

    // Discarding the earlier windows leaves the stream so that the first readBit, landing on a
    // window boundary, loads the wanted window.
    int skip = block & 0xF;
    try
    {
      for (int i = 0; i < skip; i++) {
        stream.read(window, 0, 1024);
      }
    }
    catch (Exception e) {
    }
    int n = offset & 0x1FFF;
    bitPosition = (block * 1024 * 8);
    // Bits up to the target are consumed one at a time so currentByte is in step.
    while (n > 0) {
      readBit();
      n--;
    }
  }

  public final int readSymbol()
  {
    if (symbolState == firstNode) {
      // pick the start node: 5 low bits, high bits found by walking the table
      symbolState = readBits(5);
      int index = 0;
      byte b;
      // A byte with bit 7 clear is a jump of b + 1 plus the next bit; a byte with bit 7 set ends
      // the walk and supplies 7 high bits of the state.
      while (((b = data[index]) & 0x80) == 0) {
        index += b + 1 + readBit();
      }

      symbolState |= (b & 0x7F) << 5;
    }
    // The state indexes three parallel sections: the emitted symbol, the high 8 bits of the next
    // state, and a 4-bit low part.
    int symbol = data[(sectionOneStart + symbolState)] & 0xFF;
    int next = data[(sectionTwoStart + symbolState)] & 0xFF;
    int low = data[(sectionThreeStart + (symbolState >> 1))];
    // Odd states take the upper nibble, even states the lower; e.g. state 7 with packed byte 0x5A
    // and next 0x12 gives next state 0x125.
    if ((symbolState & 0x1) == 1) {
      low >>= 4;
    }
    symbolState = (next << 4 | low & 0xF);
    // position counts every symbol, whatever the state.
    position += 1;
    return symbol;
  }

  /**
   * Moves to a symbol position and returns where the decoder last came back to the start node on
   * the way.
   */
  public final int skipTo(int offset)
  {
    int start = 0;
    // n is measured from dataOffset.
    int n = offset - dataOffset;
    DataInputStream stream2 = new DataInputStream(getClass().getResourceAsStream("h"));
    try
    {
      // the index holds one bit delta per 1024 symbols
      int tmpBase = streamBase;
      // E.g. n = 2500 sums two index fields, seeks to that block, then decodes 452 symbols from
      // position 2048.
      int blocks = n >> 10;

      for (int i = 0; i < blocks; i++) {
        stream2.read(scratch, 0, fieldWidth);
        for (int j = 0; j < fieldWidth; j++) {
          // Each field is fieldWidth bytes, little-endian.
          tmpBase += (scratch[j] & 0xFF) << j * 8;
        }
      }
      stream2.close();

      seek(tmpBase);
      // Each indexed block starts from a fresh start node.
      symbolState = firstNode;
      int remaining = n & 0x3FF;
      position = (n & 0xFFFFFC00);

      // In the first block the first fixupCount symbols are counted as passed without decoding; a
      // negative remainder decodes nothing.
      if (blocks == 0) {
        remaining -= fixupCount;
        position += fixupCount;
      }
      start = position;

      while (remaining > 0) {
        // A carriage-return symbol is followed by an inline payload of an 8-bit kind, a 32-bit
        // byte length and that many bytes, all skipped here; loadSlot reads the same layout.
        if (readSymbol() == carriageReturnIndex) {
          readBits(8);
          int length = readBits(32);
          for (int i = 0; i < length; i++) {
            readBits(8);
          }
        }
        remaining--;
        // start follows the last symbol after which the decoder returned to the start node.
        if (symbolState == firstNode) {
          start = position;
        }
      }
      // position ends at contentOffset plus n.
      position = (contentOffset + n);
    }
    catch (Exception e) {
    }
    return start;
  }

  public final int findEntry(int mode, int n)
  {
    int entry = -1;
    short key = (short)n;

    switch (mode)
    {
    case 0:
      // length of the first run of entries with this key
      entry = 0;
      // E.g. keys 3, 5, 5, 2, 5 with key 5 give 2; no match gives 0.
      for (int i = 0; i < entryCount && entry == 0; i++) {
        for (int j = i; j < entryCount && entryKeys[j] == key; j++) {
          entry++;
        }
      }
      break;
    case 1:
      // Index of the first entry with the key, or -1.
      for (int i = 0; i < entryCount && entry < 0; i++) {
        if (entryKeys[i] == key)
          entry = i;
      }
      break;
    case 2:
      // Modes 2 and 5 read the key or the value at index n directly.
      entry = entryKeys[n];break;
    case 3:
      // Modes 3 and 4 return the neighbouring index only when it shares the key, else -1, so a run
      // of one key can be stepped through.
      if ((n > 0) && 
        (entryKeys[(n - 1)] == entryKeys[n])) {
        entry = n - 1;
      }break;
    case 4:
      if ((n < entryCount - 1) && 
        (entryKeys[(n + 1)] == entryKeys[n])) {
        entry = n + 1;
      }break;
    case 5:
      entry = entryValues[n];
    }
    // Any other mode returns -1.
    return entry;
  }
  public final String getEntryName(int index) {
    return entryNames[index];
  }

  public final String readString(int count) {
    char[] chars = new char[count];

    // Each symbol is an alphabet index; a count of 0 gives an empty string.
    for (int i = 0; i < count; i++) {
      chars[i] = alphabet[readSymbol()];
    }
    return new String(chars);
  }

  public final void saveSettings()
  {
    try {
      byte[] buffer = null;
      RecordStore store;
      ByteArrayOutputStream arrOutput = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(arrOutput);
      // All 21 ints are written, 84 bytes, matching the constructor's read of length / 4.
      for (int i = 0; i < 21; i++) {
        dataOutput.writeInt(settings[i]);
      }

      dataOutput.flush();
      dataOutput.close();
      buffer = arrOutput.toByteArray();
      try {
        // Record 1 is replaced when the store has records, otherwise added as the first record.
        if ((store = RecordStore.openRecordStore("props", true)).getNumRecords() > 0)
          store.setRecord(1, buffer, 0, buffer.length);
        else
          store.addRecord(buffer, 0, buffer.length);
        store.closeRecordStore(); } catch (Exception e) {
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * frames maps 0..3 to the rotations 0, 90, 180 and 270 degrees.
   */
  public static void drawFrame(Graphics g, int x, int y, Image img, int frame)
  {
    int[] frames = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
    // The whole image is drawn with its top-left at x, y; frame must be 0 to 3.
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
  }
}
