/*
 * Wraps a string into lines that carry inline style and colour tags, draws a clipped window of
 * those lines with an optional scrollbar, and moves that window each frame, either from keys or on
 * its own. setText must run before paint or advanceScroll. It fills lines and tagMarks, and it
 * derives lineHeight, contentHeight, pageStep, viewHeight and the starting scrollOffset that the
 * other two methods read. setText and paint both switch the shared MathUtil font to fontType and
 * put it back afterwards, because text widths and line height come from that global font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hud {
    /**
     * Input masks read by advanceScroll. Mode 0 uses them for line up, line down, page up and page
     * down. Mode 1 turns the page with index 3 only. Mode 2 pauses while index 0 is held and
     * speeds up while index 1 is held.
     */
    public int[] keyMasks = {4100, 8448, 16400, 295008};
    public int scrollMode; // 0 scrolls by key, 1 pages, 2 scrolls by itself
    /**
     * Set only in mode 0 when the text overflows boundsHeight; the bar then takes a 5-pixel column
     * off the wrap width.
     */
    private boolean scrollbarVisible;
    public int contentWidth;
    public int viewHeight;
    private int baseWidth;
    private int boundsHeight;
    private String[] lines;
    private int pageStep;
    private int lineHeight;
    private int contentHeight;
    public int wrapWidth;
    public int backColor;
    public int primaryColor;
    public int secondaryColor;
    public int scrollTrackColor = 0xff666666;
    public int scrollThumbColor = 0xffaaaaaa;
    /**
     * Bit 1 shrinks the width to the widest line. Bit 2 shrinks the view height to the content, or
     * to one whole page. Bit 4 shows all the content with no scrolling and no scrollbar.
     */
    public int flags;
    public int styleBits = 0;  // Font style bits
    public int textAnchor = 6;
    public int scrollStep = 1; // Pixels to scroll per frame (mode 2)
    /**
     * Frames in a row that any scroll key has been held; past 5, a held key repeats every frame.
     */
    private int holdFrames = 0;
    /**
     * Pixels of content scrolled off the top; negative only in mode 2, where it places the text
     * below the top of the view.
     */
    private int scrollOffset;
    /**
     * Entries follow text order, so their line indexes never decrease; paint relies on this to
     * resume styles.
     */
    private int[][] tagMarks;  // Tag positions: line, char, style, colors
    public int fontType = 8; // Font type for text rendering

    public Hud(int scrollMode, int width, int height, int primaryColor, int secondaryColor, int bgColor, int options) {
        this.scrollMode = scrollMode;
        this.baseWidth = width;
        this.boundsHeight = height;
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.backColor = bgColor;
        this.flags = options;
        this.tagMarks = new int[0][];
    }

    /**
     * Lays out message one character at a time: '\n' and '|' end a line, a backtick starts a tag,
     * and any other character is appended, wrapping the line once it gets too wide. Afterwards the
     * sizes used by paint and advanceScroll are derived from the line count and flags.
     */
    public final void setText(String message) {
        // Save current font, apply Hud's font during layout
        int savedFont = MathUtil.font.getSize();
        MathUtil.setFontType(this.fontType);

        this.clearText();
        // Adds a 2-pixel gap per row, so a 12-pixel font gives 14-pixel rows.
        this.lineHeight = MathUtil.lineHeight + 2;
        Vector lineList = new Vector();
        this.wrapWidth = this.baseWidth;
        this.scrollbarVisible = false;
        StringBuffer word = new StringBuffer();
        int styleBits = this.styleBits;
        int fg = this.primaryColor;
        int bg = this.secondaryColor;
        int textLength = message.length();

        for (int i = 0; i < textLength; i++) {
            if (message.charAt(i) == '\n' || message.charAt(i) == '|') {
                lineList.addElement(word.toString());
                word.setLength(0);
            } else if (message.charAt(i) == '`') {
                // Tag markup: `sX (style), `c (fg), `b (bg)
                int count = this.tagMarks.length;
                // The array grows by one entry per tag. Slot 0 is the line the tag falls on, and
                // slot 1 is the column in that line where the next character will go.
                int[][] saved = this.tagMarks;
                this.tagMarks = new int[count + 1][];
                System.arraycopy(saved, 0, this.tagMarks, 0, count);
                this.tagMarks[count] = new int[5];
                this.tagMarks[count][0] = lineList.size();
                this.tagMarks[count][1] = word.length();
                switch (message.charAt(i + 1)) {
                    case 'c':
                        // The six hex digits after 'c' give an RGB colour, forced opaque, so
                        // "`c00ff00" yields 0xff00ff00. Adding 7 skips the letter and the digits,
                        // and the loop step skips the backtick.
                        fg = Integer.valueOf(message.substring(i + 2, i + 8), 16).intValue() | 0xff000000;
                        i += 7;
                        break;
                    case 'b':
                        bg = Integer.valueOf(message.substring(i + 2, i + 8), 16).intValue() | 0xff000000;
                        i += 7;
                        break;
                    case 's':
                        switch (message.charAt(i + 2)) {
                            case 'N': styleBits = 0; break;
                            case 'S': styleBits = 256; break;
                            case 'C': styleBits = 170; break;
                            case 'A': styleBits = 495; break;
                        }
                        i += 2;
                        break;
                }
                this.tagMarks[count][2] = styleBits;
                this.tagMarks[count][3] = fg;
                this.tagMarks[count][4] = bg;
            } else {
                word.append(message.charAt(i));
                // Wrapping works per character: the line is measured after each append. A
                // character that pushes the width past wrapWidth is taken back, the line is
                // pushed, and i-- makes that character start the next line.
                int lineWidth = MathUtil.textWidth(word.toString());
                if (lineWidth > this.wrapWidth) {
                    word.setLength(word.length() - 1);
                    i--;
                    lineList.addElement(word.toString());
                    word.setLength(0);
                }
            }
            // The last partial line is pushed here; an empty message never enters the loop and
            // leaves no lines.
            if (i == textLength - 1) {
                lineList.addElement(word.toString());
            }
            int totalHeight;
            // In mode 0, the first time the rows so far overflow boundsHeight (or fill it
            // exactly with text still to come), wrapping restarts from the first character, 5
            // pixels narrower to leave room for the bar, and the tags and colours start over.
            // scrollbarVisible prevents a second restart. With 14-pixel rows and boundsHeight 100,
            // the eighth row gives 110 and triggers it.
            if (this.scrollMode == 0 && !this.scrollbarVisible && (this.flags & 4) == 0 && ((totalHeight = lineList.size() * this.lineHeight - 2) > this.boundsHeight || (totalHeight == this.boundsHeight && i < textLength - 1))) {
                this.scrollbarVisible = true;
                i = -1;
                this.wrapWidth = this.baseWidth - 5;
                lineList.removeAllElements();
                this.tagMarks = new int[0][];
                styleBits = this.styleBits;
                fg = this.primaryColor;
                bg = this.secondaryColor;
            }
        }
        this.lines = new String[lineList.size()];
        lineList.copyInto(this.lines);
        this.contentHeight = this.lines.length * this.lineHeight - 2;
        if ((this.flags & 1) != 0) {
            this.wrapWidth = 0;
            for (int i = 0; i < this.lines.length; i++) {
                int lineWidth;
                if ((lineWidth = MathUtil.textWidth(this.lines[i])) > this.wrapWidth) {
                    this.wrapWidth = lineWidth;
                }
            }
            this.contentWidth = this.wrapWidth;
            if (this.scrollbarVisible) {
                this.contentWidth += 5;
            }
        } else {
            this.contentWidth = this.baseWidth;
        }
        if ((this.flags & 4) != 0) {
            this.viewHeight = this.contentHeight;
            this.pageStep = this.contentHeight;
        } else {
            // Counts the whole rows that fit, with the last row needing no gap. boundsHeight 100
            // with 14-pixel rows gives 102 / 14 = 7 rows, a page of 98.
            this.pageStep = (this.boundsHeight + 2) / this.lineHeight * this.lineHeight;
            if ((this.flags & 2) != 0) {
                // Flag 2 fits the view to short content, or else to one page minus the last gap
                // (96 in the example above).
                this.viewHeight = this.contentHeight <= this.boundsHeight ? this.contentHeight : this.pageStep - 2;
            } else {
                this.viewHeight = this.boundsHeight;
            }
        }
        // Mode 2 starts one full view below, so the text scrolls in from the bottom edge.
        this.scrollOffset = this.scrollMode == 2 ? -this.viewHeight : 0;
        // Restore original font
        MathUtil.setFontType(savedFont);
    }

    public final void clearText() {
        if (this.lines != null) {
            this.tagMarks = new int[0][];
            this.lines = null;
        }
    }

    /**
     * Fills the box, draws the visible rows clipped to the text column, then restores the caller's
     * clip so the scrollbar outside that column can be drawn.
     */
    public final void paint(Graphics g, int x, int y) {
        MathUtil.fillRect(g, x, y, this.contentWidth, this.viewHeight, this.backColor);
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, this.wrapWidth, this.viewHeight);
        int sourceStart;
        int destY;
        // Maps the offset to the first visible row and its y. Offset 30 with 14-pixel rows gives
        // row 2 drawn at -2, partly above the top. A negative mode 2 offset draws from row 0,
        // pushed that far down.
        if (this.scrollMode != 2 || this.scrollOffset >= 0) {
            sourceStart = this.scrollOffset / this.lineHeight;
            destY = -this.scrollOffset % this.lineHeight;
        } else {
            destY = -this.scrollOffset;
            sourceStart = 0;
        }
        int renderHeight = this.scrollMode == 1 ? this.pageStep : this.viewHeight;
        // Set Hud's font for rendering
        int savedFont = MathUtil.font.getSize();
        MathUtil.setFontType(this.fontType);

        int currentStyle = this.styleBits;
        int currentFg = this.primaryColor;
        int currentBg = this.secondaryColor;
        // Walks the tags backwards to the last one on a row before the first visible row; its
        // style applies at the start of the window. tagIndex then points just after that tag, or
        // at 0 when none was found.
        int tagIndex = this.tagMarks.length - 1;
        while (tagIndex >= 0) {
            if (this.tagMarks[tagIndex][0] < sourceStart) {
                currentStyle = this.tagMarks[tagIndex][2];
                currentFg = this.tagMarks[tagIndex][3];
                currentBg = this.tagMarks[tagIndex][4];
                break;
            }
            tagIndex--;
        }
        tagIndex++;
        for (int i = sourceStart; i < this.lines.length && destY < renderHeight; i++, destY += this.lineHeight) {
            int charPos = 0;
            int drawX = x;
            // Each tag on this row splits it. The text up to the tag's column is drawn in the
            // current style and drawX moves past it; then the tag's style takes over. Setting
            // tagIndex to j lets later rows skip tags already passed.
            for (int j = tagIndex; j < this.tagMarks.length; j++) {
                if (this.tagMarks[j][0] == i) {
                    tagIndex = j;
                    String line = this.lines[i].substring(charPos, this.tagMarks[j][1]);
                    charPos = this.tagMarks[j][1];
                    MathUtil.drawText(g, line, currentFg, currentBg, drawX, y + destY, this.wrapWidth, MathUtil.lineHeight, currentStyle, this.textAnchor);
                    drawX += MathUtil.textWidth(line);
                    currentStyle = this.tagMarks[j][2];
                    currentFg = this.tagMarks[j][3];
                    currentBg = this.tagMarks[j][4];
                }
            }
            MathUtil.drawText(g, this.lines[i].substring(charPos, this.lines[i].length()), currentFg, currentBg, drawX, y + destY, this.wrapWidth, MathUtil.lineHeight, currentStyle, this.textAnchor);
        }
        // Restore font
        MathUtil.setFontType(savedFont);

        g.setClip(clipX, clipY, clipW, clipH);
        if (this.scrollbarVisible) {
            int scrollbarX = x + this.contentWidth - 5;
            int scrollbarY = y + 5 - 1;
            int scrollbarHeight = this.viewHeight - 8;
            MathUtil.drawRect(g, scrollbarX, y, 5, 5, 1, this.scrollTrackColor);
            MathUtil.drawRect(g, scrollbarX, y + this.viewHeight - 5, 5, 5, 1, this.scrollTrackColor);
            MathUtil.drawRect(g, scrollbarX, scrollbarY, 5, scrollbarHeight, 1, this.scrollTrackColor);
            int gripHeight;
            // The grip length is the track (minus 2) scaled by the visible share of the content,
            // at least 1 pixel. Its position scales scrollOffset over the scrollable range. A view
            // of 100 over content of 200 gives a 92-pixel track and a 45-pixel grip; at offset 50
            // the grip sits at 45 * 50 / 100 + 1 = 23.
            if ((gripHeight = (scrollbarHeight - 2) * this.viewHeight / this.contentHeight) < 1) {
                gripHeight = 1;
            }
            int gripY = (scrollbarHeight - 2 - gripHeight) * this.scrollOffset / (this.contentHeight - this.viewHeight) + 1;
            MathUtil.fillRect(g, scrollbarX + 2, y + 1, 1, 1, this.scrollThumbColor);
            MathUtil.fillRect(g, scrollbarX + 1, y + 2, 1, 1, this.scrollThumbColor);
            MathUtil.fillRect(g, scrollbarX + 3, y + 2, 1, 1, this.scrollThumbColor);
            MathUtil.fillRect(g, scrollbarX + 2, y + this.viewHeight - 2, 1, 1, this.scrollThumbColor);
            MathUtil.fillRect(g, scrollbarX + 1, y + this.viewHeight - 3, 1, 1, this.scrollThumbColor);
            MathUtil.fillRect(g, scrollbarX + 3, y + this.viewHeight - 3, 1, 1, this.scrollThumbColor);
            MathUtil.fillRect(g, scrollbarX + 1, scrollbarY + gripY, 3, gripHeight, this.scrollThumbColor);
        }
    }

    /**
     * Called once per frame. Returns true when there is no text, or when the reader has moved past
     * the end in the current mode.
     */
    public final boolean advanceScroll() {
        if (this.lines == null || this.lines.length == 0) {
            return true;
        }
        switch (this.scrollMode) {
            case 0:
                // A press moves once; after any scroll key has been held more than 5 frames, a
                // held key moves every frame. && binds tighter than ||.
                if (this.holdFrames > 5 && Input.isHeld(this.keyMasks[0]) || Input.isPressed(this.keyMasks[0])) {
                    this.scrollOffset -= this.lineHeight;
                } else if (this.holdFrames > 5 && Input.isHeld(this.keyMasks[1]) || Input.isPressed(this.keyMasks[1])) {
                    this.scrollOffset += this.lineHeight;
                } else if (this.holdFrames > 5 && Input.isHeld(this.keyMasks[2]) || Input.isPressed(this.keyMasks[2])) {
                    this.scrollOffset -= this.pageStep;
                } else if (this.holdFrames > 5 && Input.isHeld(this.keyMasks[3]) || Input.isPressed(this.keyMasks[3])) {
                    if (this.scrollOffset < this.contentHeight - this.viewHeight) {
                        this.scrollOffset += this.pageStep;
                    } else {
                        return true;
                    }
                }
                this.holdFrames = Input.isHeld(this.keyMasks[0] | this.keyMasks[1] | this.keyMasks[2] | this.keyMasks[3]) ? this.holdFrames + 1 : 0;
                // Clamps the offset to 0 .. contentHeight - viewHeight. The lower clamp runs last,
                // so text shorter than the view stays at 0.
                if (this.scrollOffset + this.viewHeight > this.contentHeight) {
                    this.scrollOffset = this.contentHeight - this.viewHeight;
                }
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                break;
            case 1:
                if (Input.isPressed(this.keyMasks[3])) {
                    // Turns the page while the next page still starts inside the content;
                    // otherwise the text is reported finished.
                    if (this.scrollOffset + this.pageStep < this.contentHeight) {
                        this.scrollOffset += this.pageStep;
                    } else {
                        return true;
                    }
                }
                break;
            case 2:
                if (!Input.isHeld(this.keyMasks[0])) {
                    // Faster while the second key mask is held
                    if (Input.isHeld(this.keyMasks[1])) {
                        this.scrollOffset += this.scrollStep << 2;  // 4x speed
                    } else {
                        this.scrollOffset += this.scrollStep;  // Normal speed
                    }
                }
                // Once the whole text has scrolled past the top, it restarts below the view and
                // one completed pass is reported.
                if (this.scrollOffset >= this.contentHeight) {
                    this.scrollOffset = -this.viewHeight;
                    return true;
                }
                break;
        }
        return false;
    }
}
