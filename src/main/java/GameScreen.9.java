import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
	private WindowSelector boardPanel;
    public int cursor;
    public final byte[][] slots = new byte[10][2];
    public Player3[] units;
    public byte[] data;
    public int index;
    public final byte[][] cellTable;
    public final byte[][] extraData;
    public final byte[][] indexes;
    public short currentState;
    private Image[] images;
    public Vector[] buckets;
    private int iconBase;
    private int charSpacing;
    private short[] indexTable;
    private short[] drawTable;
    private byte[] lengths;
    private short[] drawStart;
    private byte[] wordLengths;
    private short[] codeBuf;
    private byte drawMark;
    private int[] colors;
    private short lineCount;
    private short colBase;
    private static StringBuffer numberBuffer;
    private short[] glyphOffsets;
    private byte[] glyphData;
    private byte[] glyphWidths;
    
    public static int guard0 = 50164;
    public static int guard1 = 56495;
    public static int guard3 = 22323;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;
    
    private void loadLayout(final String s, final int n, final int n2) throws IOException {
        // Does nothing unless guard0 matches SplashCanvas.keyTable[0]; every method here has the
        // same kind of check and returns 0 or does nothing on a mismatch.
        if (GameScreen.guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
        // The file stores one above the control mark. A word code equal to drawMark starts a
        // two-code control sequence.
        this.drawMark = (byte)(dataInputStream.readByte() - 1);
        final short short1 = dataInputStream.readShort();
        final short short2 = dataInputStream.readShort();
        this.colBase = dataInputStream.readShort();
        final int n3 = this.colBase + n2;
        // The codes of the stored words come first, then 30 per extra slot. For example, 500
        // stored codes and 3 extra slots give 590 entries, with the extra slots starting at 500,
        // 530 and 560. Offsets are shorts, so the total must stay below 32768.
        this.codeBuf = new short[short1 + n2 * 30];
        this.drawStart = new short[n3];
        this.wordLengths = new byte[n3];
        int i;
        short n4 = 0;
        for (i = 0; i < this.colBase; ++i) {
            this.drawStart[i] = n4;
            this.wordLengths[i] = dataInputStream.readByte();
            for (int j = 0; j < this.wordLengths[i]; ++j) {
                this.codeBuf[n4] = dataInputStream.readShort();
                ++n4;
            }
        }
        // reserve 30 codes for each extra word slot
        while (i < this.colBase + n2) {
            this.drawStart[i] = n4;
            this.wordLengths[i] = 30;
            n4 += 30;
            ++i;
        }
        this.lineCount = dataInputStream.readShort();
        // Each line is a list of word indexes. Line k's entries start at indexTable[k] and run for
        // lengths[k] entries.
        final int n6 = this.lineCount + n;
        this.indexTable = new short[n6];
        this.lengths = new byte[n6];
        this.drawTable = new short[short2 + n * 30];
        int k = 0;
        short n7 = 0;
        while (k < this.lineCount) {
            this.indexTable[k] = n7;
            this.lengths[k] = (byte)dataInputStream.readByte();
            for (int l = 0; l < this.lengths[k]; ++l) {
                this.drawTable[n7] = dataInputStream.readShort();
                ++n7;
            }
            ++k;
        }
        // extra lines start out empty (-1 = no word)
        while (k < this.lineCount + n) {
            this.indexTable[k] = n7;
            this.lengths[k] = 30;
            for (int n8 = 0; n8 < this.lengths[k]; ++n8) {
                this.drawTable[n7++] = -1;
            }
            ++k;
        }
        dataInputStream.close();
    }
    
    private void loadFont() {
        if (GameScreen.guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        try {
            final DataInputStream dataInputStream;
            final short short1 = (dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/fnt")))
                    .readShort();
            final short short2 = dataInputStream.readShort();
            this.glyphWidths = new byte[short2];
            this.glyphData = new byte[short1];
            this.glyphOffsets = new short[short2];
            short n = 0;
            for (int i = 0; i < short2; ++i) {
                this.glyphOffsets[i] = n;
                // The width is the low nibble plus one, so it ranges from 1 to 16 pixels.
                this.glyphWidths[i] = (byte)((dataInputStream.readByte() & 0xFF & 0xF) + 1);
                int n2;
                // Glyphs 75, 126 and 127 have no stroke count in the file and get zero strokes.
                // 127 is the space code and 126 ends a word.
                if (i == 75 || i == 126 || i == 127) {
                    n2 = 0;
                }
                else {
                    n2 = (dataInputStream.readByte() & 0xFF);
                }
                this.glyphData[n++] = (byte)n2;
                for (int j = 0; j < n2; ++j) {
                    this.glyphData[n++] = dataInputStream.readByte();
                    this.glyphData[n++] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    private int measureWord(final int n, final int n2) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        if (n < 0) {
            return 0;
        }
        // Passing null graphics only measures. A negative index is an empty entry and has width
        // zero.
        return this.drawWord(null, n, 0, 0, 0);
    }
    
    private int measureLine(final int n) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        return this.measureRange(n, 0, this.lengths[n]);
    }
    
    private int measureRange(final int n, final int n2, final int n3) {
        if (GameScreen.guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        return this.drawLine(null, n, n2, 0, 0, n3, 0, 0, 4);
    }
    
    private int drawLine(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        if (GameScreen.guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        int n9 = 0;
        // flag 4: measure only, 8: right aligned, 1: centred
        if ((n8 & 0x4) == 0x0) {
            final int n10 = this.measureRange(n, n2, n5);
            if ((n8 & 0x8) != 0x0) {
                n9 = n10;
            }
            else if ((n8 & 0x1) != 0x0) {
                // For a width of 40, right alignment starts 40 pixels left of x and centring
                // starts 21 pixels left.
                n9 = n10 / 2 + 1;
            }
        }
        if (graphics != null) {
            graphics.setColor(n3);
        }
        int n11 = 0;
        for (int i = n2; i < n5; ++i) {
            if (this.drawTable[this.indexTable[n] + i] >= 0) {
                // Words are separated by a 4 pixel gap. A zero-width word after the first one,
                // such as a lone colour code, takes its gap back.
                if (n11 > 0) {
                    n11 += 4;
                }
                final int drawWord;
                if ((drawWord = this.drawWord(graphics, this.drawTable[this.indexTable[n] + i], 0, n6
                        + n11 - n9, n7)) <= 0 && i != n2) {
                    n11 -= 4;
                }
                n11 += drawWord;
            }
        }
        return n11;
    }
    
    private int drawWord(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (GameScreen.guard0 != SplashCanvas.keyTable[0]) {
            return 0;
        }
        final short[] array = this.codeBuf;
        final int n5 = this.drawStart[n] + n2;
        final int n6 = this.drawStart[n] + this.wordLengths[n];
        int i = n5;
        int n7 = 0;
        while (i < n6) {
            final short n8;
            // 127 is a 4 pixel space and 126 ends the word early. A control mark as the last code
            // has no argument and is skipped.
            if ((n8 = array[i]) == 127) {
                n7 += 4;
            }
            else if (n8 == this.drawMark) {
                // control code: below 8 selects a colour, 8..13 draws an icon
                if (i + 1 < n6) {
                    final short n9 = array[++i];
                    if (n9 < 8) {
                        if (graphics != null) {
                            graphics.setColor(this.colors[n9]);
                        }
                    }
                    else if (n9 < 14) {
                        if (graphics != null) {
                            final int clipX = graphics.getClipX();
                            final int clipY = graphics.getClipY();
                            final int clipWidth = graphics.getClipWidth();
                            final int clipHeight = graphics.getClipHeight();
                            // Clip to the 24x24 icon cell and restore the previous clip
                            // afterwards. Anchor 20 is TOP|LEFT. Each icon advances 12 pixels.
                            graphics.setClip(n3 + n7, n4, 24, 24);
                            graphics.drawImage(this.images[this.iconBase + (n9 - 8)], n3 + n7, n4 - 1, 20);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        n7 += 12;
                    }
                }
            }
            else if (n8 != 126) {
                // Character spacing goes only between drawn parts, never before the first one.
                if (n7 > 0) {
                    n7 += this.charSpacing;
                }
                n7 += this.drawGlyph(graphics, n3 + n7, n4, n8);
            }
            else {
                break;
            }
            ++i;
        }
        return n7;
    }
    
    private final int drawGlyph(final Graphics graphics, final int n, final int n2, final int n3) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        if (n3 == 127) {
            return 4;
        }
        if (graphics != null) {
            // each stroke: x/y nibbles, then length and direction bit
            for (int i = 0; i < this.glyphData[this.glyphOffsets[n3]]; ++i) {
                // For stroke bytes 0x23 and 0x09, the stroke starts at (2,3), is vertical and is 5
                // pixels long. The length byte is signed, so the shift keeps its sign.
                final int n4 = (this.glyphData[this.glyphOffsets[n3] + (i << 1) + 1] & 0xFF) >> 4;
                final int n5 = this.glyphData[this.glyphOffsets[n3] + (i << 1) + 1] & 0xF;
                final int n6 = this.glyphData[this.glyphOffsets[n3] + (i << 1) + 2] >> 1;
                if ((this.glyphData[this.glyphOffsets[n3] + (i << 1) + 2] & 0x1) == 0x0) {
                    graphics.fillRect(n + n4, n2 + n5, n6 + 1, 1);
                }
                else {
                    graphics.fillRect(n + n4, n2 + n5, 1, n6 + 1);
                }
            }
        }
        // Without graphics, only the advance width is returned.
        return this.glyphWidths[n3];
    }
    
    private int drawLineInRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (GameScreen.guard5 != SplashCanvas.keyTable[5]) {
            return 0;
        }
        return this.drawLine(graphics, n, 0, n5, 0, this.lengths[n], n2, n3, n4);
    }
    
    private int drawNumber(final Graphics graphics, final int n, int n2, final int n3, final int n4, final boolean b, final int n5) {
        if (GameScreen.guard1 != SplashCanvas.keyTable[1]) {
            return 0;
        }
        GameScreen.numberBuffer.delete(0, GameScreen.numberBuffer.length());
        GameScreen.numberBuffer.append(String.valueOf(Math.abs(n)));
        // Glyph 10 is drawn before a non-negative number and 11 before a negative one, but only
        // when b is set. Glyphs 0 to 9 are the digits.
        final int n6 = (n < 0) ? 11 : 10;
        int n7 = 0;
        // Alignment 4 skips measuring, 8 right-aligns and 1 centres on x. For example, -25 with
        // its sign, digits 5 wide and spacing 1 is 17 pixels wide.
        if (n4 != 4) {
            if (b) {
                n7 += this.glyphWidths[n6] + this.charSpacing;
            }
            for (int i = 0; i < GameScreen.numberBuffer.length(); ++i) {
                n7 += this.glyphWidths[GameScreen.numberBuffer.charAt(i) - 48] + this.charSpacing;
            }
            final int n8 = n7 - this.charSpacing;
            if (n4 == 8) {
                n2 -= n8;
            }
            else if (n4 == 1) {
                n2 -= n8 / 2;
            }
        }
        int n9 = 0;
        if (graphics != null) {
            graphics.setColor(n5);
        }
        if (b) {
            n9 += this.drawGlyph(graphics, n2, n3, n6) + this.charSpacing;
        }
        for (int j = 0; j < GameScreen.numberBuffer.length(); ++j) {
            n9 += this.drawGlyph(graphics, n2 + n9, n3, GameScreen.numberBuffer.charAt(j) - 48) + this.charSpacing;
        }
        // The trailing spacing is removed, so the result is the drawn width.
        return n9 - this.charSpacing;
    }
    
    private short drawWrapped(final Graphics graphics, final int n, int i, final int n2, final int n3, final int n4, final int n5, final int n6, int n7) {
        if (GameScreen.guard1 != SplashCanvas.keyTable[1]) {
            return 0;
        }
        int n8 = 0;
        // take the last colour set before the start word
        for (int n10 = i - 1; n10 >= 0; --n10) {
            final int n12 = this.drawTable[this.indexTable[n] + n10];
            final int n13 = this.drawStart[n12];
            final int n14 = this.wordLengths[n12];
            int n11 = -1;
            for (int j = n14 - 1; j >= 0; --j) {
                if (this.codeBuf[n13 + j] == this.drawMark && j + 1 < n14 && this.codeBuf[n13 + j + 1] < 8) {
                    n11 = this.colors[this.codeBuf[n13 + j + 1]];
                    break;
                }
            }
            if (n11 >= 0) {
                n7 = n11;
                break;
            }
        }
        if (graphics != null) {
            graphics.setColor(n7);
        }
        // Each row starts in the colour the previous row ended with, since colour codes inside
        // words change it.
        int n10 = 16777215;
        int lineBreak;
        do {
            // Rows are 12 pixels apart and are drawn while the offset is at most n5, so n5 = 24
            // allows three rows. Returns the first undrawn word index, or -1 once the whole line
            // is drawn.
            if (n8 > n5) {
                return (short)i;
            }
            // A word wider than n4 makes no progress. Later rows then stay empty until the height
            // runs out, and that word's index is returned.
            lineBreak = this.findLineBreak(n, i, n4);
            if (graphics != null) {
                n10 = graphics.getColor();
            }
            this.drawLine(graphics, n, i, n10, 0, lineBreak, n2, n3 + n8, n6);
            i = lineBreak;
            n8 += 12;
        } while (lineBreak < this.lengths[n]);
        return -1;
    }
    
    private int findLineBreak(final int n, final int n2, final int n3) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        int i = n2;
        int n4 = 0;
        while (i < this.lengths[n]) {
            if (i != n2) {
                n4 += 4;
            }
            // Stops before the word that would exceed n3. If the first word alone is too wide, n2
            // is returned unchanged.
            if ((n4 += this.measureWord(this.drawTable[this.indexTable[n] + i], 0)) > n3) {
                break;
            }
            // a word ending in the control mark forces a break
            if (i > n2 && this.drawTable[this.indexTable[n] + i - 1] >= 0) {
                final short n5 = this.drawTable[this.indexTable[n] + i - 1];
                if (this.codeBuf[this.drawStart[n5] + this.wordLengths[n5] - 1] == this.drawMark) {
                    return i;
                }
            }
            ++i;
        }
        return i;
    }
    
    private int countLines(final int n, final int n2) {
        if (GameScreen.guard7 != SplashCanvas.keyTable[7]) {
            return 0;
        }
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        // Stops when a break makes no progress, so a word wider than n2 ends the count early. An
        // empty line gives 0.
        while (n4 < this.lengths[n] && (n4 = this.findLineBreak(n, n4, n2)) != n5) {
            n5 = n4;
            ++n3;
        }
        return n3;
    }
    
    private int writeNumber(final int n, final int n2, final int n3, final boolean b, final byte b2) {
        if (GameScreen.guard4 != SplashCanvas.keyTable[4]) {
            return 0;
        }
        final int n4 = this.drawStart[n];
        int n5 = n2;
        // The sign code is written only when b is set. The return value counts the sign and the
        // terminator b2; for example, -42 with its sign writes 11, 4, 2, b2 and returns 4.
        if (b) {
            if (n3 < 0) {
                this.codeBuf[n4 + n2] = 11;
            }
            else {
                this.codeBuf[n4 + n5] = 10;
            }
            ++n5;
        }
        GameScreen.numberBuffer.delete(0, GameScreen.numberBuffer.length());
        GameScreen.numberBuffer.append(Math.abs(n3));
        int i;
        // Digits beyond the slot length are dropped, but the return value still counts them.
        for (i = 0; i < GameScreen.numberBuffer.length() && n5 + i < this.wordLengths[n]; ++i) {
            this.codeBuf[n4 + n5 + i] = (byte)(GameScreen.numberBuffer.charAt(i) - 48);
        }
        this.codeBuf[n4 + n5 + i] = b2;
        return GameScreen.numberBuffer.length() + (b ? 2 : 1);
    }
    
    private int writeLine(final int n, final int n2, int n3, final byte b) {
        if (GameScreen.guard5 != SplashCanvas.keyTable[5]) {
            return 0;
        }
        int n4 = -1;
        for (int i = 0; i < this.lengths[n]; ++i) {
            final int n5 = this.drawTable[this.indexTable[n] + i];
            // n4 starts at -1 so the first word lands at n3. Each later word starts one code after
            // the previous copy, leaving room for the 127 space.
            n3 += n4 + 1;
            int j;
            for (j = 0; j < this.wordLengths[n5] && n3 + j < this.wordLengths[n2]; ++j) {
                this.codeBuf[this.drawStart[n2] + n3 + j] = this.codeBuf[this.drawStart[n5] + j];
            }
            this.codeBuf[this.drawStart[n2] + n3 + j] = 127;
            n4 = j;
        }
        // The terminator overwrites the space after the last word. For example, words of 3 and 2
        // codes at offset 0 fill 0..2, space at 3, then 4..5, with b at 6; the method returns 7.
        this.codeBuf[this.drawStart[n2] + n3 + n4] = b;
        return n3 + n4 + 1;
    }
    
    private void fillPlaceholder(final int n, final byte b, final int n2, final int n3, final byte b2) {
        if (GameScreen.guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int i;
        // Writes nine code-11 glyphs and a 126 terminator. A slot shorter than nine gets no
        // terminator.
        for (i = 0; i < 9; ++i) {
            if (i >= this.wordLengths[n]) {
                return;
            }
            this.codeBuf[this.drawStart[n] + i] = 11;
        }
        this.codeBuf[this.drawStart[n] + i] = 126;
    }
    
    private void setTextSlot(final String s, final int n, final int n2, final int n3, final byte b) {
        if (GameScreen.guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        int i = 0;
        final short n4 = this.drawTable[this.indexTable[282] + 5];
        for (; i < s.length() && i < this.wordLengths[n4] - 1; ++i) {
            final char charAt = s.charAt(i);
            byte b2 = 50;
            if (charAt >= '0' && charAt <= '9') {
                // Digits map to codes 0 to 9, and every other character becomes code 50.
                b2 = (byte)(charAt - 48);
            }
            this.codeBuf[this.drawStart[n4] + 2 + i] = b2;
        }
        this.codeBuf[this.drawStart[n4] + 2 + i] = 126;
    }
}
