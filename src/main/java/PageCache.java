/*
 * Keeps recently decoded symbols in a ring buffer so text near the current position can be read by
 * offset, and caches the inline payloads that follow carriage-return symbols. getByte decodes
 * forward from position, writing each symbol into cacheBuffer and calling loadSlot when a payload
 * starts; if the wanted offset has left the ring, it jumps back with skipTo and empties both
 * caches. loadSlot keeps payloads in parallel per-slot arrays keyed by symbol position, evicting
 * the lowest keys while the slotCost estimate would reach memoryLimit. initCache sizes the ring,
 * shrinking it when allocation fails.
 */
import javax.microedition.lcdui.Image;

public abstract class PageCache extends BookDecoder
{
  /**
   * Ring of cacheLimit symbols; cachePos is the next write slot.
   */
  public byte[] cacheBuffer = null;
  public int cacheLimit;
  public int memoryLimit;
  public int cachePos;
  public int cacheUsed;
  /**
   * The slot arrays are parallel, each slotCount long; a key of -1 marks a free slot.
   */
  public int slotCount;
  public int[] slotKinds = null;
  public int[] slotFlags = null;
  public int[] slotSizes = null;
  public int[] slotKeys = null;
  public int[] slotLengths = null;
  public byte[][] slotData = null;
  public Image[] slotImages = null;

  /**
   * Cap on the ring size set after an allocation failure; -1 means no cap.
   */
  public int maxCacheSize = -1;

  public PageCache() {
    cacheBuffer = null;
    slotKinds = null;
    slotFlags = null;
    slotSizes = null;
    slotKeys = null;
    slotLengths = null;
    slotData = null;
    slotImages = null;

    // E.g. 1,000,000 free bytes give a 100,000-symbol ring and a 700,000-byte payload budget.
    int free = (int)Runtime.getRuntime().freeMemory();
    initCache(free / 10, free / 10 * 7);
  }

  public final int loadSlot(int slot)
  {
    int index = -1;

    // A hit returns at once; otherwise the last free slot seen is remembered.
    for (int i = 0; i < slotCount; i++) {
      if (slotKeys[i] == slot) {
        return i;
      }
      if (slotKeys[i] == -1)
        index = i;
    }
    // With no free slot every array grows by one, keeping old entries, e.g. three used slots give
    // new index 3.
    if (index < 0) {
      int n = slotCount;
      int[] arrKinds = new int[n + 1];
      if (slotKinds != null) {
        System.arraycopy(slotKinds, 0, arrKinds, 0, n); slotKinds = null;
      }
      slotKinds = arrKinds;
      slotKinds[n] = 0;
      int[] arrFlags = new int[n + 1];
      if (slotFlags != null) {
        System.arraycopy(slotFlags, 0, arrFlags, 0, n); slotFlags = null;
      }
      slotFlags = arrFlags;
      slotFlags[n] = 0;
      int[] arrSizes = new int[n + 1];
      if (slotSizes != null) {
        System.arraycopy(slotSizes, 0, arrSizes, 0, n); slotSizes = null;
      }
      slotSizes = arrSizes;
      slotSizes[n] = 0;
      int[] arrKeys = new int[n + 1];
      if (slotKeys != null) {
        System.arraycopy(slotKeys, 0, arrKeys, 0, n); slotKeys = null;
      }
      slotKeys = arrKeys;
      slotKeys[n] = -1;
      int[] arrLengths = new int[n + 1];
      if (slotLengths != null) {
        System.arraycopy(slotLengths, 0, arrLengths, 0, n); slotLengths = null;
      }
      slotLengths = arrLengths;
      slotLengths[n] = -1;
      byte[][] arrData = new byte[n + 1][];
      if (slotData != null) {
        System.arraycopy(slotData, 0, arrData, 0, n); slotData = null;
      }
      slotData = arrData;
      slotData[n] = null;
      Image[] arrImages = new Image[n + 1];
      if (slotImages != null) {
        System.arraycopy(slotImages, 0, arrImages, 0, n); slotImages = null;
      }
      slotImages = arrImages;
      slotImages[n] = null;
      index = n;
      slotCount += 1;
    }
    slotKeys[index] = slot;
    boolean reposition = false;
    // When the carriage return just read is at slot, the stream already sits at its payload;
    // otherwise the decoder jumps there and rereads that symbol.
    if (slot != position - 1) {
      reposition = true;
    }
    int savedPosition = position;
    if (reposition) {
      skipTo(slot);
      readSymbol();
    }
    // Same layout skipTo passes over: 8-bit kind, then 32-bit byte length.
    slotKinds[index] = readBits(8);
    slotLengths[index] = readBits(32);

    // endBit is the bit offset just past the payload.
    int endBit = bitPosition + (slotLengths[index] << 3);
    switch (slotKinds[index])
    {
    case 1:
    case 2:
      // Kinds 1 and 2 begin with a 32-bit flags word that is counted in the length.
      slotFlags[index] = readBits(32);
      slotLengths[index] -= 4;
      break;
    }

    while (true)
    {
      // Evict the loaded slot with the lowest key, never the new one, until the new slot fits or
      // no other slot is counted. The starting bound exceeds any key.
      if (cacheUsed > 0 && cacheUsed + slotCost(index) >= memoryLimit) {
        // out of budget: evict the slot with the lowest key and retry
        int lowest = totalLength + 1977;
        int victim = -1;
        for (int i = 0; i < slotCount; i++) {
          if (i != index && slotKeys[i] != -1 && slotKeys[i] < lowest) {
            victim = i;
            lowest = slotKeys[i];
          }
        }
        cacheUsed -= slotCost(victim);

        if (slotData[victim] != null)
          slotData[victim] = null;
        if (slotImages[victim] != null)
          slotImages[victim] = null;
        slotKeys[victim] = -1;
        continue;
      }
      slotImages[index] = null;
      // Payload bytes are read in order; a length of 0 or less reads nothing.
      if (slotLengths[index] > 0) {
        slotData[index] = new byte[slotLengths[index]];

        if (slotData[index] != null) {
          for (int i = 0; i < slotLengths[index]; i++) {
            slotData[index][i] = (byte)readBits(8);
          }
        }
      }
      slotImages[index] = null;
      switch (slotKinds[index])
      {
      // Kind 1 is decoded into an Image and its raw bytes dropped; if decoding fails the flags get
      // a fixed value.
      case 1:
        try
        {
          try {
            slotImages[index] = Image.createImage(slotData[index], 0, slotLengths[index]);
          } catch (Exception e) {
            slotImages[index] = null;
          }
        }
        catch (OutOfMemoryError e)
        {
          slotImages[index] = null;
        }
        slotData[index] = null;

        if (slotImages[index] == null) {
          slotFlags[index] = 524296;
        }
        break;
      // Kind 2 keeps its bytes and flags; other kinds keep their bytes but get the same fixed
      // flags.
      case 2:
        break;
      default:
        slotFlags[index] = 524296; break;
      }
      // Cost is added once the final form is known, so a decoded image counts by its pixels.
      cacheUsed += slotCost(index);
      // return the decoder to where it was before the slot was read
      if (reposition) {
        skipTo(savedPosition);
      }
      else if (bitPosition != endBit) {
        seek(endBit);
      }
      slotSizes[index] = slotFlags[index];
      return index;
    }
  }

  public final void clearCache() {
    if (slotKinds != null) {
      slotKinds = null;
    }
    if (slotFlags != null) {
      slotFlags = null;
    }
    if (slotSizes != null) {
      slotSizes = null;
    }
    if (slotKeys != null) {
      slotKeys = null;
    }
    if (slotLengths != null) {
      slotLengths = null;
    }
    if (slotData != null) {
      slotData = null;
    }
    if (slotImages != null) {
      slotImages = null;
    }
    // loadSlot rebuilds the arrays from empty afterwards.
    slotCount = 0;
    cacheUsed = 0;
  }

  public final int slotCost(int slot)
  {
    // Raw bytes plus 32 bytes of overhead per slot.
    int cost = slotLengths[slot] + 32;
    switch (slotKinds[slot])
    {
    case 1:
      // decoded image: width and height packed into the flags
      int width = slotFlags[slot] & 0xFFFF;
      // E.g. flags 0x00400080 give width 128, height 64 and cost 32 + 64 * 128 * 3 = 24608.
      int pixels = (slotFlags[slot] >> 16 & 0xFFFF) * width * 3;
      cost = cost - slotLengths[slot] + pixels; break;
    case 2:
      // Kind 2 counts only its bytes.
      cost = slotLengths[slot]; break;
    }
    return cost;
  }
  public final void initCache(int size, int memLimit) {
    if (cacheBuffer != null) {
      cacheBuffer = null;
    }
    clearCache();
    // A size of 0 or less only clears, leaving no ring and memoryLimit unchanged.
    if (size > 0) {
      cacheLimit = size;
      cachePos = 0;
      if ((maxCacheSize > 0) && (cacheLimit > maxCacheSize)) {
        cacheLimit = maxCacheSize;
      }
      boolean error = true;
      while (error) {
        error = false;
        try {
          // On OutOfMemoryError the size drops by 128 and the allocation retries; maxCacheSize
          // stays 128 below the last tried size, e.g. 100000 fails, retries at 99872, cap 99744.
          cacheBuffer = new byte[cacheLimit]; } catch (OutOfMemoryError e) {
          error = true;
          cacheLimit -= 128;

          cacheBuffer = null;
          maxCacheSize = (cacheLimit - 128);
        }
      }
      memoryLimit = memLimit;
      slotCount = 0;
    }
  }

  public final int getByte(int offset)
  {
    int n = -1; int index = -1;

    // Offsets outside contentOffset up to spanEnd return -1.
    if ((offset >= contentOffset) && (offset < spanEnd)) {
      // The ring holds only the last cacheLimit symbols; an older offset forces a jump to
      // cacheLimit - 1 before it, clamped at 0, and both caches restart.
      if (position - offset > cacheLimit) {
        index = offset - cacheLimit + 1;
        if (index < 0)
          index = 0;
        skipTo(index);

        cachePos = 0;

        clearCache();
      }
      // Decodes until position passes offset; the stored values are alphabet indexes. After a
      // carriage return position - 1 is that symbol, so loadSlot reads the payload in place and
      // moves the stream past it.
      while (offset >= position) {
        if ((n = readSymbol()) == carriageReturnIndex) {
          loadSlot(position - 1);
        }

        cacheBuffer[cachePos] = (byte)n;
        cachePos += 1;

        if (cachePos == cacheLimit) {
          cachePos = 0;
        }
      }
      // the cache is a ring buffer ending at the current position
      index = cachePos - (position - offset);

      // E.g. cacheLimit 100, cachePos 10, position 500: offset 495 gives 5, offset 480 gives -10,
      // wrapped to 90.
      while (index < 0)
        index += cacheLimit;
      n = cacheBuffer[index] & 0xFF;
    }

    return n;
  }
}
