/*
 * Lays out and draws a span of encoded text bytes into an off-screen image, keeping each line's
 * positions and sizes in ring tables, and scrolls the view by pixels, lines or pages from keys or
 * a background thread. rebuildLayout sizes the buffer and tables from the screen settings and
 * loads the fonts, then setProperty(20, ...) lays out lines from a document position with
 * layoutLine, and renderLines draws them. scroll moves firstLine and subLineOffset, lays out any
 * new lines, re-lays out the visible range and calls renderLines; paint only copies the buffer to
 * the screen and fills the borders. Each text byte keeps an alphabet index in its low 8 bits and,
 * above them, an attribute that picks a font and colour. The auto-scroll thread is started and
 * stopped under threadLock and calls scroll once per delay.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// scrolling text view, rendered line by line into an off-screen buffer
//
public final class TextScroller extends PageCache implements Runnable {

    /**
     * Set by startThread and cleared by stopThread under threadLock; run reads it after each step
     * to decide whether to loop again, and renderLines repaints while it is true.
     */
    private boolean running = false;
    /**
     * Mode given to startThread; run maps 1 and 2 to line and page steps, 4 to one pixel up and
     * any other value to one pixel down.
     */
    private int scrollMode = 0;
    /**
     * Milliseconds run sleeps between steps; it is copied when the thread starts, so later changes
     * to settings[9] apply only to the next started thread.
     */
    private long scrollDelay = 100;
    /**
     * Held by scroll for its whole body, so the key handlers and the scroll thread never change
     * firstLine and subLineOffset at the same time.
     */
    private Object stateLock = new Object();
    /**
     * Guards running, scrollMode and thread; run() also holds it around each scroll step.
     */
    private Object threadLock = new Object();
    private Object paintLock = new Object();    // when rendering
    /**
     * Guards writes to settings in setProperty and the key handlers' reads and writes of settings
     * 8 to 10.
     */
    private Object valueLock = new Object();

    /**
     * Background scroller; null when none has been started, or once stopThread has joined it.
     */
    public Thread thread = null;
    /**
     * Size of the text area: the screen size from settings 18 and 19, swapped in odd screen modes,
     * minus the borders. bufferHeight is also the length of every line table.
     */
    public int bufferWidth;
    public int bufferHeight;

    public Graphics bufferGraphics;

    public Image buffer;

    /**
     * Line tables of length bufferHeight, used as a ring that starts at firstLine and wraps to 0.
     * lineStart and lineEnd hold a line's first and last byte positions, both inclusive, and -1
     * marks an entry as not laid out.
     */
    public int lineStart[];
    public int lineEnd[];
    /**
     * Low 16 bits hold the byte length of the line, bits 16 and up hold its space count, and bit
     * 31 is set when the line ends at a newline or at spanEnd.
     */
    public int lineFlags[];
    /**
     * Packed as pixel width << 16 | pixel height; the height already includes the settings[0]
     * spacing.
     */
    public int lineSizes[];
    /**
     * Packed as the number of bytes before the drawn text << 16 | the number of drawn bytes;
     * renderLines draws only that range, which leaves out the newlines and trimmed spaces at
     * either end.
     */
    public int lineExtents[];

    /**
     * Ring index of the top line on screen; -1 until a layout has been done.
     */
    public int firstLine;
    /**
     * Ring index of the last drawn line with non-zero height, set by renderLines; line scrolling
     * lays out new lines after it.
     */
    public int lastVisibleLine;
    /**
     * Recomputed after each layout by laying out forward from firstLine until the lines fill
     * bufferHeight or a zero-height line is reached.
     */
    public int visibleLineCount;

    /**
     * Pixel y just below the last drawn line, counted from the buffer top; a value above
     * bufferHeight means the last line is cut off, which scroll uses to allow further steps at the
     * end of the text.
     */
    public int scrollOffset;

    /**
     * Eight styles of the system font at the chosen size, with index bits bold = 1, italic = 2 and
     * underlined = 4, matching the low 3 bits of a byte's attribute.
     */
    public Font[] fonts = new Font[8];
    /**
     * Font for fontIndex, used for character widths and heights while laying out and drawing.
     */
    public Font currentFont;
    /**
     * Attribute last applied to bufferGraphics; layoutLine and renderLines compare each byte's
     * attribute with it and switch font and colour only when it changes.
     */
    public int fontIndex;

    /**
     * Pixels of the first line hidden above the buffer top; pixel scrolling keeps it below that
     * line's height, and line and page steps reset it to 0.
     */
    public int subLineOffset;


    // screen constructor
    public TextScroller() {

        // Starts with no buffer or tables so that rebuildLayout allocates them from the current
        // settings.
        bufferGraphics = null;
        buffer = null;
        lineStart = null;
        lineEnd = null;
        lineFlags = null;
        lineSizes = null;
        lineExtents = null;

        firstLine = -1;

        for (int i = 0; i < 8; ++i) {
            fonts[i] = null;
        }

        rebuildLayout();
    }

    // (re)initialize rendering
    public final void rebuildLayout() {

        // Drops every reference first, so the old image and tables can be reclaimed before new
        // ones of a possibly different size are allocated.
        if (bufferGraphics != null) {
            bufferGraphics = null;
        }
        if (buffer != null) {
            buffer = null;
        }
        if (lineStart != null) {
            lineStart = null;
        }
        if (lineEnd != null) {
            lineEnd = null;
        }
        if (lineFlags != null) {
            lineFlags = null;
        }
        if (lineSizes != null) {
            lineSizes = null;
        }
        if (lineExtents != null) {
            lineExtents = null;
        }
        for (int i = 0; i < 8; ++i) {
            if (fonts[i] != null) {
                fonts[i] = null;
            }
        }

        // odd screen modes swap width and height
        if ((settings[6] & 1) == 0) {
            bufferWidth = settings[18];
            bufferHeight = settings[19];
        } else {
            bufferWidth = settings[19];
            bufferHeight = settings[18];
        }

        // subtract the borders
        bufferWidth = bufferWidth - (settings[14] + settings[15]);
        bufferHeight = bufferHeight - (settings[16] + settings[17]);

        setFullScreenMode(settings[7] == 1);

        boolean iterateImageCreationCaveat = true;
        // With no usable width or height nothing is allocated and the layout is not rebuilt.
        if (bufferWidth > 0 && bufferHeight > 0) {

            // shrink the buffer until it fits into memory
            while (iterateImageCreationCaveat) {
                // Each OutOfMemoryError retries with a buffer one pixel row shorter, e.g. 319 rows
                // after 320 fail; any other exception leaves buffer null and ends the loop.
                iterateImageCreationCaveat = false;
                try {
                    buffer = Image.createImage(bufferWidth, bufferHeight);
                } catch (Exception e) {
                    // do nothing
                } catch (OutOfMemoryError e) {
                    iterateImageCreationCaveat = true;
                    bufferHeight--;

                    // explicitly mark for the gc
                    buffer = null;
                }
            }

            if (buffer != null) {
                bufferGraphics = buffer.getGraphics();
            }

            // The tables are sized after the shrinking loop, so their length matches the final
            // bufferHeight.
            lineStart = new int[bufferHeight];
            lineEnd = new int[bufferHeight];
            lineFlags = new int[bufferHeight];
            lineSizes = new int[bufferHeight];
            lineExtents = new int[bufferHeight];

            // settings[2] picks the font size: 1 is medium, 2 is large and any other value small.
            int fontSize = Font.SIZE_SMALL;
            if (settings[2] == 1) {
                fontSize = Font.SIZE_MEDIUM;
            } else if (settings[2] == 2) {
                fontSize = Font.SIZE_LARGE;
            }

            fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
            fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
            fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
            fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
            fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, fontSize);
            fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, fontSize);
            fonts[6] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);
            fonts[7] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, fontSize);

            fontIndex = 0;
            // Attribute 0 draws with colour slot 0, which takes the text colour from settings[12].
            colors[0] = settings[12];

            currentFont = fonts[fontIndex & 0x7];
            bufferGraphics.setFont(currentFont);
            // Bits 4 to 7 of an attribute select the colour slot, and bits 0 to 2 select the font.
            bufferGraphics.setColor(colors[(fontIndex >> 4) & 0xf]);

            // Lays out and renders the view from startPosition, which setProperty clamps into the
            // span.
            setProperty(20, startPosition);
        }
    }

    // lay out a text line into the line tables, return its height
    private int layoutLine(int destinationLine, int delta, int position) {

        int pendingWidth = 0;
        int height = 0;

        // Reuses a table entry that already starts (forward) or ends (backward) at position and
        // returns its stored height without rescanning; setProperty sets the tables to -1 so that
        // stale entries never match.
        if (delta > 0) {
            if (lineStart[destinationLine] == position) {
                return lineSizes[destinationLine] & 0xffff;
            }
        } else {
            if (lineEnd[destinationLine] == position) {
                return lineSizes[destinationLine] & 0xffff;
            }
        }

        // Kept for working out the line's first byte after the scan, because position moves during
        // it.
        int requestedPosition = position;

        int pendingChars = 0;
        int spaceCount = 0;
        int wordWidth = 0;

        int breakSegment = 0;    // current part of words[], 3 ends the line
        int words[] = new int[3];      // leading_nl, word, trailing_nl
        for (int i = 0; i < 3; i++) {
            words[i] = 0;
        }

        // Set when a backward scan starts on a newline. That newline ends this line, so a newline
        // met later in the scan is left uncounted and stays with the previous line.
        boolean paragraphStart = false;

        if (position >= contentOffset || spanEnd <= position) {

            // A backward scan that starts on a newline counts it in words[0] as this line's end
            // and steps over it.
            if (delta < 0) {
                if ((this.getByte(position) & 0x0000FF) == newlineIndex) {
                    words[0]++;
                    --position;
                    paragraphStart = true;
                }
            }

            // Reads one byte per step in direction delta, until breakSegment reaches 3 or position
            // leaves the range from contentOffset to spanEnd.
            while (breakSegment != 3 && contentOffset <= position  && position < spanEnd) {

                int c = this.getByte(position);
                char ch = (char) (c & 0x0000FF);

                if (ch == newlineIndex) {
                    // A newline on an otherwise empty line gives that line at least 8 pixels of
                    // height.
                    if (words[0] + words[1] == 0 || paragraphStart == true) {
                        height = Math.max(height, 8);
                    }
                    if (paragraphStart != true) {
                        // start-of-line state: note an explicit new line for terminating the line later
                        if (breakSegment != 1) {
                            words[breakSegment]++;
                        } else if (delta > 0) {
                            words[2]++;
                        }
                    }
                    // Any newline ends the scan, whether or not it was counted into the line.
                    breakSegment = 3;
                    continue;
                }

                // count spaces for justification
                if (ch == spaceIndex) {
                    spaceCount++;
                }

                if (breakSegment == 1) {    // word

                    int cwidth;
                    int cheight;

                    // This byte stands for an embedded slot object. Its size is packed in
                    // slotSizes as height << 16 | width.
                    if (ch == carriageReturnIndex) {
                        int ci = this.loadSlot(position);
                        cwidth = slotSizes[ci] & 0xffff;
                        cheight = (slotSizes[ci] >> 16) & 0xffff;
                    } else {
                        // Bits 8 and up of the byte hold the attribute; the font is switched here
                        // as well, so widths are measured in the same font renderLines will draw
                        // with.
                        int sw = c >> 8;
                        if (sw != fontIndex) {
                            currentFont = fonts[sw & 0x7];
                            bufferGraphics.setFont(currentFont);
                            bufferGraphics.setColor(colors[(sw >> 4) & 0xf]);
                            fontIndex = sw;
                        }
                        cwidth = currentFont.charWidth(alphabet[ch]);
                        cheight = currentFont.getHeight();
                    }

                    // The line is full once the next character would reach bufferWidth; e.g. with
                    // width 100, 95 pixels used and a 5-pixel character, 100 >= 100 ends the line
                    // without that character.
                    if (wordWidth + cwidth >= bufferWidth) {

                        // line finished
                        ++breakSegment;

                        // If not even the first character fits, it is counted anyway with its own
                        // size, so the line still holds at least one byte.
                        if (words[1] == 0) {    // ensure minimum sizes
                            words[1]++;
                            wordWidth = cwidth;
                            height = cheight;   // always first char here
                        }

                        // A space at the break is read again with breakSegment 2 and counted a
                        // second time there, so this decrement cancels that count; trailing spaces
                        // then go into words[2] until another byte ends the scan.
                        if (ch == spaceIndex) {
                            spaceCount--;
                            continue;
                        } else if (settings[1] == 1) {
                            // word wrap: move the unfinished word to the next line
                            if (words[1] != pendingChars) {  // unless it fills the whole line
                                // The last pendingChars bytes are taken back and their
                                // pendingWidth is removed; e.g. words[1] = 12 with pendingChars =
                                // 4 leaves 8 bytes on this line.
                                words[1] -= pendingChars;
                                wordWidth -= pendingWidth;
                            }
                            breakSegment = 3;
                            continue;
                        } else {
                            // character wrap
                            continue;
                        }
                    } else {    // line build
                        // pendingChars and pendingWidth measure the bytes added since the last
                        // byte below wordBreakLimit; that byte resets them after it is counted, so
                        // on a word wrap it stays on the current line.
                        ++pendingChars;
                        pendingWidth += cwidth;
                        if (ch < wordBreakLimit) {
                            pendingChars = 0;
                            pendingWidth = 0;
                        }
                        position += delta;
                        wordWidth += cwidth;
                        height = Math.max(height, cheight);
                        words[breakSegment]++;
                        continue;
                    }
                } else if (ch == spaceIndex) {     // whitespace
                    // Spaces before the word (segment 0) or after it (segment 2) are counted into
                    // that segment without changing state; any other byte falls through, moves on
                    // to the next segment and is read again there.
                    position += delta;
                    words[breakSegment]++;
                    continue;
                } else if (ch == newlineIndex) {     // cr/lf
                    position += delta;
                    words[breakSegment]++;
                }

                // next state
                breakSegment++;
            }
        }

        // settings[0] is added as line spacing and may be negative, but the result is clamped to
        // 1, e.g. 12 with -15 gives 1. A line with counted newlines and no measured height gets 8.
        if (height != 0) {
            height += settings[0];
            if (height <= 0) {
                height = 1;
            }
        } else if (words[0] + words[2] > 0) {
            height = 8;
        }

        int wordMark;
        // wordMark is the line's first byte in document order: forward it is the requested
        // position, backward it is counted back from it; e.g. requested 50 with 10 bytes gives 41,
        // so the line covers 41 to 50.
        if (delta == -1) {
            wordMark = requestedPosition - ((words[0] + words[1]) + words[2]) + 1;
        } else {
            wordMark = requestedPosition;
        }
        // position becomes the last byte of the word part; words[1 - delta] is the part that comes
        // before the word in document order, which is words[0] forward and words[2] backward.
        position = wordMark + words[1 - delta] + words[1] - 1;

        // the line ends at an explicit newline
        boolean paragraphEnd = false;
        // A line whose last byte is a newline ends its paragraph.
        int lineBytes = words[0] + words[1] + words[2];
        if (lineBytes > 0) {
            if ((this.getByte(wordMark + words[0] + words[1] + words[2] - 1) & 0x0000FF) == newlineIndex) {
                paragraphEnd = true;
            }
        }

        // compute real positions
        int wordcharSize = currentFont.charWidth(' ');
        // Trailing spaces of the word part move into the part after it and come off the width and
        // the space count, using the width of ' ' in the current font; only bytes equal to
        // spaceIndex in all 16 bits match, so a space with a non-zero attribute stays.
        if (wordMark < position) {
            while ((this.getByte(position) & 0x00FFFF) == spaceIndex && position < spanEnd) {
                --words[1];
                ++words[1 + delta];
                --position;
                --spaceCount;
                wordWidth -= wordcharSize;
            }
        }
        // Backward lines also move the leading spaces of the word part into words[2], the part
        // before the word in document order.
        if (delta < 0) {
            int cp = wordMark + words[2];
            while ((this.getByte(cp) & 0x00FFFF) == spaceIndex && cp < spanEnd) {
                --words[1];
                ++words[2];
                ++cp;
                --spaceCount;
                wordWidth -= wordcharSize;
            }
        }

        lineBytes = words[0] + words[1] + words[2];
        if (lineBytes > 0) {
            // A line that reaches spanEnd or is followed by a newline is flagged, and
            // justification is then not applied to it.
            if (wordMark + lineBytes >= spanEnd || (this.getByte(wordMark + lineBytes) & 0x0000FF) == newlineIndex) {
                paragraphEnd = true;
            }
        }

        int realLineLength = words[0] + words[1] + words[2];

        lineStart[destinationLine] = wordMark;
        // lineEnd is inclusive, so the line after this one starts at lineEnd + 1.
        lineEnd[destinationLine] = wordMark + realLineLength - 1;
        // The space count goes into bits 16 and up; renderLines reads only its low 7 bits.
        lineFlags[destinationLine] = spaceCount << 16 | realLineLength;
        lineSizes[destinationLine] = wordWidth << 16 | height;
        lineExtents[destinationLine] = words[1 - delta] << 16 | words[1];

        if (paragraphEnd == true) {
            lineFlags[destinationLine] |= 0x80000000;
        }

        return height;
    }

    // draw the laid out lines into the buffer. Update a cursor dot on scrollbar.
    private void renderLines() {

        // Holds paintLock for the whole pass, so two callers do not draw into the buffer at once.
        synchronized (paintLock) {

            int y;
            char c;

            int visibleLines = visibleLineCount; // consistency

            // Records the first visible line's start as the current position, so getProperty(20)
            // follows the scroll.
            if (visibleLines > 0) {
                settings[20] = lineStart[this.firstLine];
            }

            // Clears the whole buffer to the background colour settings[11] before drawing.
            bufferGraphics.setStrokeStyle(Graphics.SOLID);
            bufferGraphics.setColor(settings[11]);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            bufferGraphics.setColor(colors[(fontIndex >> 4) & 0xf]);

            int st = this.firstLine;
            // Drawing starts subLineOffset pixels above the top, so the first line is cut off by
            // that amount.
            y = -subLineOffset;
            while (visibleLines > 0) {

                // test for end-of-paragraph state
                int lineHeight = lineSizes[st] & 0xffff;
                int lineWidth = lineSizes[st] >> 16;
                // Bit 31 of lineFlags is the paragraph-end flag.
                boolean paragraphEnd = (((lineFlags[st] >> 16) >> 15) & 1) == 1;
                int spaceCount = (lineFlags[st] >> 16) & 0x7f;

                // spread the free width over the spaces
                int spaceFactor = 0;
                // spaceFactor is each space's even share of the free width, and addFactorCarry is
                // what the last space gets; e.g. width 100, line width 90 and 3 spaces give 3 and
                // 4, so the spaces add 3, 3 and 4 pixels, 10 in all.
                int addFactorCarry = 0;
                if (spaceCount > 0) {
                    spaceFactor = (bufferWidth - lineWidth) / spaceCount;
                    addFactorCarry = bufferWidth - lineWidth - (spaceCount - 1) * spaceFactor;
                }

                // character range of the line's text
                int xsum = 0;
                int tstart = lineStart[st] + (lineExtents[st] >> 16); // document coords
                int tend = tstart + (lineExtents[st] & 0xffff);
                // ychar is the line's bottom without the spacing; characters and slot objects are
                // drawn with their bottoms on it, so mixed heights share a baseline.
                int ychar = y + lineHeight - settings[0];

                // rasterize char on cursor
                int charCx = 0;
                for (int bi = tstart; bi < tend; ++bi) {

                    int c2 = this.getByte(bi);
                    c = (char) (c2 & 0x0000FF);
                    int fi = c2 >> 8;

                    // switch font and color on attribute change
                    if (fi != fontIndex) {
                        currentFont = fonts[fi & 0x7];
                        bufferGraphics.setFont(currentFont);
                        bufferGraphics.setColor(colors[(fi >> 4) & 0xf]);
                        fontIndex = fi;
                    }

                    if (c != newlineIndex) {
                        if (c != carriageReturnIndex) {

                            charCx = currentFont.charWidth(alphabet[c]);
                            int ch = currentFont.getHeight();
                            bufferGraphics.drawChar(alphabet[c], xsum, ychar - ch, Graphics.LEFT | Graphics.TOP);

                        } else {

                            // Slot objects advance by their packed width and are drawn with their
                            // bottoms on ychar.
                            int charIndex = this.loadSlot(bi);
                            charCx = slotSizes[charIndex] & 0xffff;
                            drawSymbol(charIndex, xsum, ychar - ((slotSizes[charIndex] >> 16) & 0xffff));

                        }
                    }
                    xsum += charCx;

                    // alter justification after spaces
                    if (c == spaceIndex) {
                        // Justification, on when settings[3] is 1, is not applied to a paragraph's
                        // last line or to a line whose text reaches spanEnd.
                        if (settings[3] == 1 && !paragraphEnd && tend < spanEnd) {

                            if (spaceCount != 1) {
                                xsum += spaceFactor;
                                if (addFactorCarry == spaceCount - 1 && addFactorCarry > 0) {
                                    ++xsum;
                                    --addFactorCarry;
                                }
                            } else {
                                xsum += addFactorCarry;
                            }

                        }
                        // The count falls with each space, so the line's last space sees
                        // spaceCount 1 and takes the remainder.
                        --spaceCount;
                    } // endif space

                } // next char

                // resolve advance pointer
                y += lineHeight;

                // Zero-height entries lie past the text and leave lastVisibleLine unchanged.
                if (lineHeight > 0) {
                    lastVisibleLine = st;
                }

                // next line
                if (++st == bufferHeight) {
                    // The index wraps at bufferHeight, matching the ring layout of the line
                    // tables.
                    st = 0;
                }

                visibleLines--;

            } // next visible line to draw

            scrollOffset = y; // record _pixel_ position of following line

            // mark_scrollbar_position
            int save = bufferGraphics.getColor();
            bufferGraphics.setColor(settings[13]);
            // The mark sits at the first line's offset into the text in proportion to totalLength;
            // e.g. offset 500 of 2000 in a 200-pixel buffer draws rows 50 to 53.
            int textLine = lineStart[firstLine] - contentOffset;

            if (settings[4] == 1) {       // vertical scrollbar

                int index = bufferHeight * textLine / totalLength;
                bufferGraphics.drawLine(bufferWidth - 1, index, bufferWidth - 1, index + 3);

            }
            if (settings[5] == 1) {       // horizontal scrollbar

                int index = bufferWidth * textLine / totalLength;
                bufferGraphics.drawLine(index, bufferHeight - 1, index + 3, bufferHeight - 1);

            }
            bufferGraphics.setColor(save);

            // While stopThread is joining, thread is set and running is false, so a final step
            // does not repaint here; stopThread repaints once the thread has ended.
            if (running || thread == null) {
                repaint();
            }
        }
    }

    /**
     * Draws the slot's loaded image at x, y. Without an image, slot kind 2 draws nothing in its
     * place, and every other kind gets a red box of the slot's packed size, drawn with the
     * previous colour restored afterwards.
     */
    private void drawSymbol(int charIndex, int x, int y) {

        if (this.slotImages[charIndex] != null) {
            bufferGraphics.drawImage(slotImages[charIndex], x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            boolean needRedBar = true;

            switch (slotKinds[charIndex]) {
                case 2:
                    System.currentTimeMillis();
                    int save = bufferGraphics.getColor();
                    int xcount = slotSizes[charIndex] & 0xffff;
                    final int loadingImage[] = new int[xcount];
                    for (int xc = 0; xc < xcount; ++xc) {
                        loadingImage[xc] = 0xFF000000 | (xc << 16 | xc << 8 | (xc + xc) >> 2);
                    }
                    bufferGraphics.setColor(save);
                    needRedBar = false;
                    break;

            }

            if (needRedBar) {
                int save;
                save = bufferGraphics.getColor();
                bufferGraphics.setColor(0xff, 0, 0);
                bufferGraphics.fillRect(x, y, slotSizes[charIndex] & 0xffff, (slotSizes[charIndex] >> 16) & 0xffff);
                bufferGraphics.setColor(save);
            }
        }
    }

    /**
     * For index 20 the value is first clamped into contentOffset to spanEnd - 1, e.g. 600 with
     * spanEnd 500 becomes 499, and the view is then rebuilt from it; other indexes are only
     * stored.
     */
    public final void setProperty(int index, int value) {

        // index 20 is the document position
        if (index == 20) {
            if (value < contentOffset) {
                value = contentOffset;
            } else if (value >= spanEnd) {
                value = spanEnd - 1;
            }
        }

        synchronized (valueLock) {
            settings[index] = value;
        }

        if (index == 20) {

            // Auto-scrolling is stopped first, so the thread has ended before the tables are
            // reset.
            stopThread();

            // Setting every start and end to -1 stops layoutLine from reusing old entries.
            for (int i = 0; i < bufferHeight; ++i) {
                lineStart[i] = -1;
                lineEnd[i] = -1;
            }
            subLineOffset = 0;

            int lineSize;
            int y = -subLineOffset;
            visibleLineCount = 0;
            // Lays out lines forward from the position into entries 0 onward, each line's byte
            // length leading to the next, until they fill bufferHeight or a line has zero height,
            // which happens once the position passes spanEnd.
            do {
                lineSize = layoutLine(visibleLineCount, 1, value);
                y += lineSize;
                value += (lineFlags[visibleLineCount] & 0xffff);
                if (lineSize > 0) {
                    ++visibleLineCount;
                }
            } while (lineSize > 0 && y < bufferHeight);

            // The view starts at entry 0 with no pixel offset.
            firstLine = 0;
            renderLines();
        }
    }

    public final int getProperty(int index) {
        return settings[index];
    }

    // scroll by pixels (0), lines (1) or pages (2)
    private void scroll(int reason, int size) {
        // Holds stateLock for the whole step; a negative size moves toward the start of the text,
        // and size 0 returns without rendering.
        synchronized (stateLock) {
            int sline;
            int bufferPosition;
            int y;

            if (size == 0) {
                return;
            }

            switch (reason) {
                case 0:

                    // When the last drawn line already ends the text, the step is limited to the
                    // part of the view still below the buffer; e.g. scrollOffset 210 in a
                    // 200-pixel buffer allows 10 pixels, and 0 or less stops scrolling.
                    if (size > 0) {
                        // stop at the document end
                        if (lineEnd[lastVisibleLine] + 1 >= spanEnd) {
                            size = Math.min(scrollOffset - bufferHeight, size);
                        }
                        if (size > 0) {
                            // Passing the first line's height drops it from the top; only one line
                            // is dropped per call, which suits run's one-pixel steps.
                            subLineOffset += size;
                            int lineHeight = lineSizes[firstLine] & 0xffff;
                            if (subLineOffset >= lineHeight) {
                                subLineOffset -= lineHeight;
                                ++firstLine;
                                if (firstLine == bufferHeight) {
                                    firstLine = 0;
                                }
                            }
                        }
                    } else {
                        // Moving up lays out each line before firstLine into the preceding ring
                        // entry, working backward from the byte before the current first line,
                        // until subLineOffset is no longer negative; at the start of the text the
                        // offset is set to 0.
                        subLineOffset += size;
                        int lineHeight = 1;
                        while (subLineOffset < 0 && lineHeight > 0) {
                            if (lineStart[firstLine] == contentOffset) {
                                subLineOffset = 0;
                                continue;
                            }
                            sline = firstLine;
                            firstLine = ((firstLine == 0) ? bufferHeight : firstLine) - 1;
                            lineHeight = layoutLine(firstLine, -1, lineStart[sline] - 1);
                            subLineOffset += lineHeight;
                            if (lineHeight > 0) {
                                ++visibleLineCount;
                            }
                        }
                    }
                    break;

                case 2:

                    if (size > 0) {
                        // Each page moves firstLine past lines while their heights still fit above
                        // the buffer bottom, or past one line taller than the buffer at the top.
                        // Each new first line is laid out from the byte after the previous one,
                        // and paging stops at the end of the text.
                        while (size > 0) {
                            y = subLineOffset;
                            if (subLineOffset != 0) {
                                subLineOffset = 0;
                            }

                            while (
                                    ((y + (lineSizes[firstLine] & 0xffff) < bufferHeight)
                                            || (y == 0
                                            && (lineSizes[firstLine] & 0xffff) > bufferHeight))
                                            && lineEnd[firstLine] + 1 < spanEnd) {
                                y += (lineSizes[firstLine] & 0xffff);
                                sline = firstLine;
                                ++firstLine;
                                if (firstLine == bufferHeight) {
                                    firstLine = 0;
                                }

                                layoutLine(firstLine, 1, lineEnd[sline] + 1);
                            }
                            --size;
                        }
                    } else {
                        // same but drawing up
                        while (size < 0) {
                            y = subLineOffset;
                            if (subLineOffset != 0) {
                                subLineOffset = 0;
                            }
                            while (
                                    ((y + (lineSizes[firstLine] & 0xffff) < bufferHeight)
                                            || (y == 0
                                            && (lineSizes[firstLine] & 0xffff) > bufferHeight))
                                            && lineStart[firstLine] > contentOffset) {
                                y += (lineSizes[firstLine] & 0xffff);
                                sline = firstLine;
                                // Each step lays out the line ending just before the current first
                                // line into the preceding ring entry.
                                firstLine = ((firstLine == 0) ? bufferHeight : firstLine) - 1;
                                layoutLine(firstLine, -1,
                                        lineStart[sline] - 1);
                            }
                            ++size;
                        }
                    }
                    break;

                case 1:

                    // A partly hidden first line counts as one step, so that step only aligns it
                    // with the top.
                    if (size > 0) {
                        if (subLineOffset != 0) {
                            subLineOffset = 0;
                            --size;
                        }
                        // pop counts the lines laid out after lastVisibleLine, and firstLine moves
                        // down by that many.
                        int pop = 0;
                        sline = lastVisibleLine;
                        while ((lineEnd[sline] + 1 < spanEnd && size != 0)) {
                            --size;
                            ++pop;

                            int psline = sline;
                            if (++sline == bufferHeight) {
                                sline = 0;
                            }
                            layoutLine(sline, 1, lineEnd[psline] + 1);
                        }
                        // If no new line is available but the last line is cut off and more than
                        // one line is shown, one line is still dropped so the cut-off line comes
                        // further into view.
                        if (pop == 0 && scrollOffset >= bufferHeight
                                && firstLine != lastVisibleLine) {
                            ++pop;
                        }
                        firstLine += pop;
                        if (firstLine >= bufferHeight) {
                            firstLine -= bufferHeight;
                        }
                    } else {
                        if (subLineOffset != 0) {
                            subLineOffset = 0;
                            ++size;
                        }
                        // push counts the lines laid out backward before firstLine, stopping at
                        // the start of the text; firstLine moves up by that many and wraps below
                        // 0.
                        int push = 0;
                        sline = firstLine;
                        while (lineStart[sline] > contentOffset && size != 0) {
                            ++size;
                            ++push;
                            int spos = sline;

                            if (sline == 0) {
                                sline = bufferHeight - 1;
                            } else {
                                --sline;
                            }
                            layoutLine(sline, -1, lineStart[spos] - 1);
                        }
                        firstLine -= push;
                        if (firstLine < 0) {
                            firstLine += bufferHeight;
                        }
                    }
                    break;

                default:

                    break;
            }

            // Rebuilds the visible range from firstLine down; entries whose start already matches
            // are reused from the tables, and a zero-height line ends the loop without being
            // counted.
            y = -subLineOffset;
            sline = firstLine;
            visibleLineCount = 0;

            // set bufferPosition to sline start
            bufferPosition = lineStart[sline];

            // reconstruct the user_view from first line
            int lineSize;
            do {
                lineSize = layoutLine(sline, 1, bufferPosition);
                y += lineSize;
                bufferPosition += (lineFlags[sline] & 0xffff);
                if (lineSize > 0) {
                    ++visibleLineCount;

                    ++sline;
                    if (sline == bufferHeight) {
                        sline = 0;
                    }
                }
            } while (lineSize > 0 && y < bufferHeight);

            renderLines();
        }
    }

    public final void paint(Graphics g) {

        // A canvas size that differs from settings 18 and 19 is stored, and the buffer, tables and
        // fonts are rebuilt for it before drawing.
        if (getWidth() != getProperty(18)
                || getHeight() != getProperty(19)) {

            setProperty(18, getWidth());
            setProperty(19, getHeight());
            rebuildLayout();
        }

        // The buffer, if there is one, is drawn inside the left and top borders; the border areas
        // are then filled with the background colour.
        if (buffer != null)
            drawFrame(g, settings[14], settings[16], buffer, settings[6]);

        // The left, right, top and bottom strips take their widths from settings 14 to 17, the
        // same borders rebuildLayout subtracts.
        g.setColor(settings[11]);

        // if unfilled areas
        if (settings[14] > 0) {
            g.fillRect(0, 0, settings[14], settings[19]);
        }
        if (settings[15] > 0) {
            g.fillRect(settings[18] - settings[15], 0,
                    settings[18], settings[19]);
        }
        if (settings[16] > 0) {
            g.fillRect(0, 0, settings[18], settings[16]);
        }
        if (settings[17] > 0) {
            g.fillRect(0, settings[19] - settings[17], settings[18], settings[19]);
        }

    }

    public final void keyPressed(int i) {

        // Game actions are mapped to number keys, so the direction keys and the keypad share one
        // set of cases.
        switch (getGameAction(i)) {
            case UP:
                i = KEY_NUM2;
                break;
            case LEFT:
                i = KEY_NUM4;
                break;
            case RIGHT:
                i = KEY_NUM6;
                break;
            case DOWN:
                i = KEY_NUM8;
                break;
            case FIRE:
                i = KEY_NUM5;
                break;
        }

        switch (i) {
            // 3 and 9 start pixel scrolling up (mode 4) and down (mode 5) with the delay in
            // settings[10]; keyReleased stops it, so these keys scroll only while held.
            case '3':
                synchronized (valueLock) {
                    startThread(4, settings[10]);
                }
                break;

            case '9':
                synchronized (valueLock) {
                    startThread(5, settings[10]);
                }
                break;

            // 2 and 8 move one line, and 4 and 6 one page.
            case '2':
                scroll(1, -1);
                break;

            case '8':
                scroll(1, 1);
                break;

            case '4':
                scroll(2, -1);
                break;

            case '6':
                scroll(2, 1);
                break;

            case '5':
                // 5 toggles auto-scrolling in the mode from settings[8] with the delay from
                // settings[9]; nothing happens while settings[8] is 0 or below.
                boolean start = false;
                synchronized (threadLock) {
                    start = (running == false);
                }
                synchronized (valueLock) {
                    if (settings[8] > 0) {
                        if (start == true) {
                            startThread(settings[8], settings[9]);
                        } else {
                            stopThread();
                        }
                    }
                }
                break;

            case '1':
                synchronized (valueLock) {
                    // 1 and 7 change the auto-scroll delay by 100 ms; a running thread keeps the
                    // delay it started with.
                    settings[9] = settings[9] + 100;
                }
                break;

            case '7':
                synchronized (valueLock) {
                    // never below 1 ms, the Options slider's lowest delay
                    settings[9] = Math.max(settings[9] - 100, 1);
                }
                break;

            default:
                break;

        }

    }

    public final void keyReleased(int i) {

        // Releasing 3 or 9 ends the scrolling their press started; FIRE maps to 5, which has no
        // case here.
        switch (getGameAction(i)) {
            case FIRE:
                i = KEY_NUM5;
                break;
        }

        switch (i) {

            case '3':
            case '9':
                stopThread();
                break;
        }
    }

    public final void run() {
        // Sleeps first, so the first step comes one delay after the start, and sleep interruptions
        // are ignored. running is read under threadLock after each step, so once stopThread clears
        // it the thread ends after its current step.
        boolean autoscroll = true;
        do {
            try {
                Thread.yield();
                Thread.sleep(scrollDelay);
            } catch (Exception e) {
            }

            synchronized (threadLock) {
                // modes 1 and 2 scroll by lines or pages, mode 4 scrolls pixels up, others pixels down
                scroll(((scrollMode == 1 || scrollMode == 2) ? scrollMode : 0),
                        ((scrollMode == 4) ? -1 : 1));
                autoscroll = running;
            }
        } while (autoscroll == true);
    }

    private void startThread(int mode, int delay) {

        // Does nothing while a thread is running, so a second press neither restarts it nor
        // changes its mode or delay; the thread runs at minimum priority, and a failure to set
        // that is ignored.
        synchronized (threadLock) {
            if (running != true) {
                running = true;
                scrollMode = mode;
                scrollDelay = delay;
                thread = new Thread(this);
                try {
                    thread.setPriority(Thread.MIN_PRIORITY);
                } catch (Exception e) {
                }
                thread.start();
            }
        }
    }

    public final void stopThread() {

        // Clears running under threadLock but joins outside it: run takes threadLock for every
        // step, so joining while holding the lock would block both threads. After the join it
        // repaints once, because renderLines skips its repaint in this window, and then clears
        // thread.
        synchronized (threadLock) {
            if (thread != null) {
                running = false;
            }
        }

        if (thread != null) {
            try {
                thread.join();
            } catch (Exception e) {
            }
            repaint();
        }

        synchronized (threadLock) {
            thread = null;
        }
    }
}
