import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {

    public boolean running;
    private boolean dirty;

    public int cursor;
    public final byte[][] slots = new byte[10][2];
    public Player3[] units;
    public byte[] data;
    public int index;
    public byte[][] cardTable;
    public Vector messages;
    public final byte[][] cellTable;
    public final byte[][] extraData;
    /** Number of rows in use in extraData. */
    public static int frameCounter;

    public byte[][][] map;
    public final byte[][] indexes;
    public final byte[] flags2;
    public short nextState;
    private boolean canCancelFlag;

    public Player2[] actors;

    private int counter;
    private Image[] images;

    private int baseCol;
    private int boardRow;
    private boolean paused2;
    private short[][][] commands;
    private short[] costTable;

    private byte[] cellFlags;
    private byte countUsed;
    private int cardCount;
    private int cardIndex;
    private int scrollOffset2;
    private int cellInfo;
    private int laneIndex;
    private int[] palette;
    private int[] colorSteps;
    private byte[][] itemIcons;
    private short[] itemCounts;
    private int cursorY;
    private byte[][] blockedCols;
    private byte[][][] frameData2;
    private byte[] buffer;
    /** Length of the chunk last read into buffer. */
    private static int dataLen;
    private byte[] tileBytes;
    /** Length of the chunk last read into tileBytes. */
    private static int tmpLen;
    /** Cached offsets of the image rows inside each PNG, 0 until found. */
    private int[] lifeCounts;

    private byte[] swapBuf;
    private int barX;
    private int curTileDx;
    private int curTileDy;
    private int barY;
    private int curTileBottom;
    private byte[] achievements;
    private static short lastKey;
    private RecordStore recordStore;
    private short inputMode;
    private int enemyId;
    private int actionY;
    private short state;
    private short hoverId;
    private int cols;
    private int actionX;
    private short[] indexTable;
    private short[] drawTable;
    private short[] drawStart;
    private short[] codeBuf;

    /** Values checked against SplashCanvas.keyTable before each method runs. */
    public static int guard0 = 50164;
    public static int guard1 = 56495;
    public static int guard2 = 45967;
    public static int guard3 = 22323;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;

    private int selectTileView(int view) {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        // view wraps into 0..2: 3 becomes 0 and -1 becomes 2.
        if (view >= 3) {
            view = 0;
        } else if (view < 0) {
            view = 2;
        }
        this.resetInputState();
        int unitIndex = this.cellInfo;
        Player3 unit;
        if ((unit = this.units[unitIndex]).stats[3] != 0) {
            this.commands[1][3][1] = 154;
            this.writeNumber(this.drawTable[this.indexTable[154] + 2], 0, unit.stats[23], false, (byte) 126);
        } else {
            this.commands[1][3][1] = 153;
            this.writeFraction(unit.stats[23], unit.getStat(24));
        }
        this.commands[1][4][1] = (short) unitIndex;
        this.commands[1][0][1] = (short) unitIndex;
        this.commands[1][1][1] = (short) unit.getNameId();
        this.commands[1][2][1] = (short) (12 + unit.stats[4]);
        this.dirty = true;
        this.commands[2][0][1] = (short) (155 + view);
        this.commands[2][0][5] = 0;
        this.commands[2][1][1] = -1;
        this.cardCount = 6;
        switch (view) {
            case 0: {
                Player3 current = this.units[this.cellInfo];
                for (int slot = this.scrollOffset2; slot < 6 && slot - this.scrollOffset2 < 6; slot++) {
                    if (current.hand[slot] != null) {
                        byte cardId = current.hand[slot][0];
                        this.commands[4][slot - this.scrollOffset2][1] = this.costTable[this.cardTable[cardId][0]];
                        // A cost of -1 falls back to a value chosen by card id.
                        if (this.commands[4][slot - this.scrollOffset2][1] == -1) {
                            switch (cardId) {
                                case 69:
                                    this.commands[4][slot - this.scrollOffset2][1] = 48;
                                    break;
                                case 71:
                                    this.commands[4][slot - this.scrollOffset2][1] = 47;
                                    break;
                                default:
                                    this.commands[4][slot - this.scrollOffset2][1] = 54;
                                    break;
                            }
                        }
                        this.commands[4][6 + slot - this.scrollOffset2][1] = (short) (cardId + 48);
                    } else {
                        // Empty slots get a placeholder by position: slots 0 and 1, slot 2, and
                        // slots 3 and up each have their own.
                        if (slot < 2) {
                            this.commands[4][slot - this.scrollOffset2][1] = 53;
                        } else if (slot < 3) {
                            this.commands[4][slot - this.scrollOffset2][1] = 51;
                        } else {
                            this.commands[4][slot - this.scrollOffset2][1] = 52;
                        }
                        this.commands[4][6 + slot - this.scrollOffset2][1] = 158;
                    }
                }
                this.dirty = true;
                this.buildCardCommands(this.units[this.cellInfo].hand[this.cardIndex]);
                break;
            }
            case 1: {
                int owner = this.cellInfo;
                int filled = 0;
                for (int slot = 0; slot < 10; slot++) {
                    // A cell counts only when fillHandCell returns true. The cells after the
                    // filled ones, up to 6, are cleared below.
                    if (this.fillHandCell(this.commands[9], owner, filled - this.scrollOffset2, slot, 0)) {
                        filled++;
                    }
                }
                this.cardCount = filled;
                for (; filled < 6; filled++) {
                    this.clearHandCell(this.commands[9], filled);
                }
                this.dirty = true;
                this.updateTimerDisplay();
                break;
            }
            case 2: {
                Player3 current = this.units[this.cellInfo];
                boolean special = current.stats[26] == 8 || current.stats[26] == 11;
                // Bonuses are applied only while the values are read and are removed below. Both
                // calls must use the same branch, or the bonuses pile up.
                if (special) {
                    applySpecialBonuses(current, 0);
                } else {
                    this.applyBonuses(current, 0);
                }
                short rating = current.getRating();
                int length = this.writeRange(this.baseCol + 3, 0, current.getModifier(0, 0), current.getModifier(0, 1));
                this.codeBuf[this.drawStart[this.baseCol + 3] + length + 1] = 126;
                // Negative values are shown as 0.
                this.commands[7][6][1] = rating >= 0 ? rating : (short) 0;
                this.commands[7][7][1] = 3;
                this.commands[7][8][1] = current.attributes[6] >= 0 ? (short) current.attributes[6] : (short) 0;
                this.commands[7][9][1] = current.attributes[2] >= 0 ? (short) current.attributes[2] : (short) 0;
                this.commands[7][10][1] = current.attributes[1] >= 0 ? (short) current.attributes[1] : (short) 0;
                this.commands[7][11][1] = current.attributes[0] >= 0 ? (short) current.attributes[0] : (short) 0;
                if (current.hand[0] != null) {
                    this.writeStatText(this.baseCol + 5, 0, current.attributes[8]);
                } else {
                    this.codeBuf[this.drawStart[this.baseCol + 5]] = 126;
                }
                if (current.hand[2] != null) {
                    this.writeStatText(this.baseCol + 4, 0, current.attributes[9]);
                } else {
                    this.codeBuf[this.drawStart[this.baseCol + 4]] = 126;
                }
                if (special) {
                    removeSpecialBonuses(current, 0);
                } else {
                    this.removeBonuses(current, 0);
                }
                this.dirty = true;
                this.updateStatsDisplay();
                break;
            }
            default:
                break;
        }
        return view;
    }

    private int stepLane(int step) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return 0;
        }
        int tries = 0;
        // Lane 3 is always accepted. Lanes 0 to 2 are accepted only if their actor has a count
        // above 0. After 4 tries the last lane reached is kept.
        while (tries < 4) {
            tries++;
            this.laneIndex += step;
            if (this.laneIndex >= 4) {
                this.laneIndex = 0;
            } else if (this.laneIndex < 0) {
                this.laneIndex = 3;
            }
            if (this.laneIndex >= 3 || this.actors[this.laneIndex].getCount() > 0) {
                break;
            }
        }
        this.commands[2][0][1] = (short) (525 + this.laneIndex);
        this.resetInputState();
        // Lane 3 counts rows whose owner is -1.
        int owner = this.laneIndex >= 3 ? -1 : this.laneIndex;
        for (int kind = 0; kind < 8; kind++) {
            this.cellFlags[kind] = 0;
        }
        for (int row = 0; row < frameCounter; row++) {
            // Rows with a kind of 8 or more are not counted.
            if (this.extraData[row][3] == owner && this.extraData[row][2] < 8) {
                this.cellFlags[this.extraData[row][2]]++;
            }
        }
        int used = 0;
        for (int kind = 0; kind < 8; kind++) {
            if (this.cellFlags[kind] > 0) {
                this.commands[14][used][1] = (short) (1 + kind);
                this.commands[14][used][4] = (short) kind;
                this.commands[14][used + 6][1] = this.cellFlags[kind];
                used++;
            }
        }
        this.countUsed = (byte) used;
        // Only 6 rows are shown, so the blanking stops at 6.
        for (; used < 8 && used < 6; used++) {
            this.commands[14][used][1] = -1;
            this.commands[14][used][4] = -518;
            this.commands[14][used + 6][1] = -1;
        }
        this.updateCounterDisplay();
        return this.laneIndex;
    }

    /** Draws a vertical track at (x,y) of height len with a square of size h at position s of n. */
    private static void drawMarker(Graphics g, int x, int y, int h, int len, int s, int n, int color) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int var7 = len - h;
        // The track starts half a square down and ends where the last square's top sits.
        int var9 = h / 2;
        g.setColor(color);
        g.drawLine(x, y + var9, x, y + var7);
        // The square's top moves from y to y + len - h as s goes from 0 to n - 1, so n must be at
        // least 2. For len 50, h 6, s 2, n 5 it is at y + 44 * 2 / 4 = y + 22.
        g.fillRect(x - var9, y + var7 * s / (n - 1), h, h);
    }

    /** Draws frame elem of sprite sheet ci clipped to its part; flip bits 8 and 0x20 mirror the offsets. */
    private void drawSprite(Graphics g, int x, int y, int ci, int elem, int role, int flip) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return;
        }
        // Sheets 7 and above have a single image, so role is forced to 0.
        if (ci >= 7) {
            role = 0;
        }
        // Frame records are 3 bytes from itemCounts[ci]: part index, dx, dy. Part records are 4
        // bytes at part * 4: source x, source y, width, height.
        int part = this.itemIcons[ci][this.itemCounts[ci] + elem * 3] & 0xff;
        // When mirrored, the offset becomes minus the part's width or height instead of the stored
        // dx or dy.
        int dx = (flip & 8) != 0
                ? -(this.itemIcons[ci][(part << 2) + 2] & 0xff)
                : this.itemIcons[ci][this.itemCounts[ci] + elem * 3 + 1] & 0xff;
        int dy = (flip & 0x20) != 0
                ? -(this.itemIcons[ci][(part << 2) + 3] & 0xff)
                : this.itemIcons[ci][this.itemCounts[ci] + elem * 3 + 2] & 0xff;
        g.setClip(x + dx, y + dy, this.itemIcons[ci][(part << 2) + 2] & 0xff, this.itemIcons[ci][(part << 2) + 3] & 0xff);
        g.drawImage(this.images[this.colorSteps[ci] + role], x + dx - (this.itemIcons[ci][part << 2] & 0xff),
                y + dy - (this.itemIcons[ci][(part << 2) + 1] & 0xff), 20);
        // Resets the clip to the full 176 x 208 screen so later drawing is not clipped to this
        // part.
        g.setClip(0, 0, 176, 208);
    }

    /** Returns true when any of the first count rule entries has all its conditions met. */
    private final boolean matchesRules(byte[][] rules, int count) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return false;
        }
        // Rules are tried from last to first, and the first fully met rule wins. A count of 0
        // returns false.
        for (int k = count - 1; k >= 0; k--) {
            byte[] rule = rules[k];
            byte length = rule[0];
            int pos = 1;
            boolean satisfied = true;
            check:
            while (pos < length) {
                // Opcode 1 takes a unit index (its stats[26] must be 4). Opcode 2 takes a row and
                // a value (extraData[row][3] must equal it). Opcode 4 takes a value that must not
                // exceed counter. Other opcodes take no operand.
                switch (rule[pos++]) {
                    case 1:
                        if (this.units[rule[pos++]].stats[26] != 4) {
                            satisfied = false;
                            break check;
                        }
                        break;
                    case 2: {
                        byte entry = rule[pos++];
                        if (this.extraData[entry][3] != rule[pos++]) {
                            satisfied = false;
                            break check;
                        }
                        break;
                    }
                    case 4:
                        if (rule[pos++] > this.counter) {
                            satisfied = false;
                            break check;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (satisfied) {
                return true;
            }
        }
        return false;
    }

    private static void readRecords(DataInputStream stream, byte[][] records, int count) throws IOException {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        for (int k = 0; k < count; k++) {
            // Each record is a length byte followed by that many bytes. records[k] must hold
            // length + 1 bytes, and a length above 127 reads as negative, so no bytes are read.
            byte length = stream.readByte();
            records[k][0] = length;
            for (int pos = 0; pos < length; pos++) {
                records[k][pos + 1] = stream.readByte();
            }
        }
    }

    private final boolean hasRule(int id) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return false;
        }
        // Uses the same byte layout as matchesRules, but only over the first cursorY entries,
        // looking for opcode 1 with this id.
        for (int k = 0; k < this.cursorY; k++) {
            int pos = 1;
            while (pos < this.blockedCols[k][0]) {
                switch (this.blockedCols[k][pos++]) {
                    case 1:
                        if (this.blockedCols[k][pos++] == id) {
                            return true;
                        }
                        continue;
                    // Opcode 2 has two operand bytes: one is skipped here and one by the pos++
                    // after the switch. Opcode 4 has one, skipped only by that pos++.
                    case 2:
                        pos++;
                        break;
                    case 4:
                        break;
                    default:
                        continue;
                }
                pos++;
            }
        }
        return false;
    }

    private void readChunk(DataInputStream stream, int kind) {
        if (guard1 != SplashCanvas.keyTable[1]) {
            return;
        }
        try {
            // Kind 0 fills buffer and sets dataLen; kind 1 fills tileBytes and sets tmpLen. Both
            // lengths are static and shared. If reading throws, the exception is dropped and the
            // length keeps whatever value it had been given.
            switch (kind) {
                case 0:
                    dataLen = stream.readInt();
                    readFully(stream, this.buffer, dataLen);
                    return;
                case 1:
                    tmpLen = stream.readInt();
                    readFully(stream, this.tileBytes, tmpLen);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void loadResource(String name, int kind) {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
            // The whole resource goes into the shared buffer and dataLen.
            this.readChunk(stream, 0);
            stream.close();
        } catch (Exception e) {
        }
    }

    /** Mirrors the stored image rows of the PNG in png horizontally, in place. */
    private void decodeBlock(byte[] png, int slot, boolean mirror) {
        if (guard4 != SplashCanvas.keyTable[4]) {
            return;
        }
        // The IDAT offset is found once per slot and cached in lifeCounts, so every later PNG
        // loaded for this slot must have the same chunk layout ahead of IDAT.
        if (this.lifeCounts[slot] == 0) {
            int pos = 33;
            int chunkLength = 0;
            int chunkType;
            // walk the chunks until the IDAT chunk
            do {
                pos += chunkLength;
                // Adding 4 makes the next pos += chunkLength skip the 4-byte CRC as well. For a
                // 13-byte chunk, pos moves 8 header bytes here and then 17 more.
                chunkLength = readInt32(png, pos) + 4;
                pos += 4;
                chunkType = readInt32(png, pos);
                pos += 4;
            } while (chunkType != 1229209940);
            // pos is just past the chunk type here. The rows are taken to start 7 bytes into the
            // IDAT data.
            this.lifeCounts[slot] = pos + 7;
        }
        int pos = this.lifeCounts[slot];
        int width = readInt32(png, 16);
        int height = readInt32(png, 20);
        for (int row = 0; row < height; row++) {
            // Each row starts with one filter byte, which is stepped over and left in place. Only
            // the width bytes after it are reversed, one byte per pixel, so rows are width + 1
            // bytes apart.
            pos++;
            int rowStart = pos;
            for (int col = 0; col < width; col++) {
                this.swapBuf[width - col - 1] = png[pos++];
            }
            System.arraycopy(this.swapBuf, 0, png, rowStart, width);
        }
        // tail is the first byte after all the rows. With width 10 and height 4 it is 44 bytes
        // past the cached offset.
        int tail = this.lifeCounts[slot] + (width + 1) * height;
        // This copies the last 8 bytes of the loaded chunk (dataLen - 8 up to dataLen) to tail.
        // loadFrame hands only the first dataLen - 16 bytes to createImage.
        int source = dataLen - 16;
        source += 8;
        System.arraycopy(png, source, png, tail, 8);
    }

    private static int readInt32(byte[] bytes, int pos) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return 0;
        }
        int value = 0;
        // Big-endian, as PNG stores integers. Bytes 00 00 01 02 give 258.
        for (int shift = 3; shift >= 0; shift--) {
            value |= (0xff & bytes[pos++]) << (shift << 3);
        }
        return value;
    }

    private Image loadFrame(int id, int variant, boolean mirror) {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return null;
        }
        this.loadResource("/lpp_" + id + ".png", 0);
        // Only ids below 7 have stored variants. Variant data is written over the bytes after IHDR
        // in the shared buffer.
        if (variant != 0 && id < 7) {
            copyInto(this.buffer, this.frameData2[id][variant], this.frameData2[id][variant].length);
        }
        byte[] png = this.buffer;
        if (mirror) {
            this.decodeBlock(png, id, true);
        }
        // buffer is reused by the next load, so the image must be built before another resource is
        // read.
        return Image.createImage(png, 0, dataLen - 16);
    }

    /** Writes source over the bytes right after the PNG header and IHDR chunk. */
    private static byte[] copyInto(byte[] target, byte[] source, int length) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return null;
        }
        if (source == null) {
            return target;
        }
        System.arraycopy(source, 0, target, 33, length);
        return target;
    }

    private void loadImages() {
        try {
            if (guard4 != SplashCanvas.keyTable[4]) {
                return;
            }
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/tu.png"));
            // Images fill slots 81 upward. Each of the 10 gets a base slot, and the first 7 get
            // two more, so 24 slots are used: 81 to 104.
            int slot = 81;
            for (int image = 0; image < 10; image++) {
                this.readChunk(stream, 0);
                this.images[slot++] = Image.createImage(this.buffer, 0, dataLen);
                if (image < 7) {
                    for (int variant = 1; variant < 3; variant++) {
                        this.readChunk(stream, 1);
                        // Each variant patches the same buffer in place, so variant 2 is built on
                        // top of variant 1's bytes, not on a fresh base.
                        copyInto(this.buffer, this.tileBytes, tmpLen);
                        this.images[slot++] = Image.createImage(this.buffer, 0, dataLen);
                    }
                }
            }
            stream.close();
            DataInputStream palettes = new DataInputStream(this.getClass().getResourceAsStream("/bu.plt"));
            // bu.plt holds 7 x 3 entries in the same chunk form. They are copied out because
            // tileBytes is overwritten on each read.
            for (int image = 0; image < 7; image++) {
                for (int variant = 0; variant < 3; variant++) {
                    this.readChunk(palettes, 1);
                    this.frameData2[image][variant] = new byte[tmpLen];
                    System.arraycopy(this.tileBytes, 0, this.frameData2[image][variant], 0, tmpLen);
                }
            }
            palettes.close();
            // After this, kind 1 reads have no target array.
            this.tileBytes = null;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private static void readFully(DataInputStream stream, byte[] target, int length) throws IOException {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        int offset = 0;
        int read;
        do {
            // read may return fewer bytes than asked, so the loop goes on until length bytes are
            // read or the stream ends.
            read = stream.read(target, offset, length - offset);
            offset += read;
        } while (read != -1 && offset < length);
    }

    /** Status panel with the resource counters and the selected unit. */
    private void drawStatus(Graphics g) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        this.drawFrame(g, this.barY, 158, 52, 30);
        this.drawText(g, this.barX, this.barY + 26, 159, 1, 16777215);
        // barY is shifted by 6 for the counter rows and restored below. The two steps must stay
        // paired.
        this.barY += 6;
        this.drawText(g, 202, this.barY + 3, 168, 4, 16777215);
        if (this.curTileDy != 0) {
            this.drawNumber(g, this.curTileDy, this.barY + 30, 168, 4, true, this.palette[1]);
        } else {
            this.drawText(g, 204, this.barY + 30, 168, 4, 16777215);
        }
        this.drawText(g, 203, this.barY + 3, 177, 4, 16777215);
        if (this.curTileDx != 0) {
            this.drawNumber(g, this.curTileDx, this.barY + 30, 177, 4, true, this.palette[1]);
        } else {
            this.drawText(g, 204, this.barY + 30, 177, 4, 16777215);
        }
        this.barY -= 6;
        if (this.cellInfo >= 0) {
            this.drawFrame(g, this.curTileBottom, 5, 60, 22);
            this.drawText(g, this.units[this.cellInfo].getNameId(), this.curTileBottom + 30, 6, 1, 16777215);
            g.setClip(0, 0, 176, 208);
            this.drawUnitBadge(g, this.cellInfo, this.curTileBottom + 5, 15);
        }
        g.setClip(0, 0, 176, 208);
    }

    private void drawUnitBadge(Graphics g, int unitIndex, int x, int y) {
        if (guard1 != SplashCanvas.keyTable[1]) {
            return;
        }
        // The last code of the first number is replaced with 54, and the second number is appended
        // at the same length.
        int length = this.writeNumber(this.boardRow, 0, this.units[unitIndex].stats[22], false, (byte) 126);
        this.codeBuf[this.drawStart[this.boardRow] + length - 1] = 54;
        this.writeNumber(this.boardRow, length, this.units[unitIndex].stats[27], false, (byte) 126);
        g.drawImage(this.images[71], x, y, 20);
        g.setColor(this.palette[0]);
        this.dialogFrame(g, this.boardRow, 0, x + 25 - this.unitW(this.boardRow, 0) / 2, y);
    }

    private final boolean verDelete(short command) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return false;
        }
        short slot = hasCommand(command);
        if (slot == -1) {
            return false;
        }
        // True only while canCancelFlag is set and that slot's achievements entry is still 0.
        return this.canCancelFlag && this.achievements[slot] == 0;
    }

    private static short hasCommand(short command) {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        // Commands 500 to 518 map to slots 0 to 18. For example, 503 maps to slot 3.
        if (command >= 500 && command <= 518) {
            return (short) (command - 500);
        }
        return -1;
    }

    private void startAction(int target, short chain) {
        if (guard2 != SplashCanvas.keyTable[2]) {
            return;
        }
        lastKey = chain;
        // A target of -1 goes through enterState. Any other target sets the same state 497 here
        // directly.
        if (target == -1) {
            this.enterState((short) 497);
            return;
        }
        short key = lastKey;
        this.inputMode = 4;
        this.enemyId = target;
        this.cols = 8;
        this.actionX = 2;
        this.state = 497;
        this.hoverId = key;
        // Half the line count times 12. For 5 lines that is 30.
        this.actionY = this.countLines(target, 116) * 12 / 2;
    }

    private ByteArrayInputStream openRecord(String name) {
        try {
            if (guard0 != SplashCanvas.keyTable[0]) {
                return null;
            }
            this.recordStore = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
            // Only the first record is read. recordStore stays open until closeRecord.
            return new ByteArrayInputStream(enumeration.nextRecord());
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private ByteArrayOutputStream createRecord(String name) {
        try {
            if (guard4 != SplashCanvas.keyTable[4]) {
                return null;
            }
            try {
                // Deleting first makes each save leave exactly one record. A failed delete, as
                // when no store exists yet, is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            this.recordStore = RecordStore.openRecordStore(name, true);
            return new ByteArrayOutputStream();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private void saveRecord(ByteArrayOutputStream stream) {
        try {
            if (guard0 != SplashCanvas.keyTable[0]) {
                return;
            }
            byte[] bytes = stream.toByteArray();
            // Writes the whole stream as one record, then closes the store opened by createRecord.
            this.recordStore.addRecord(bytes, 0, bytes.length);
            stream.close();
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private void closeRecord(ByteArrayInputStream stream) {
        try {
            if (guard1 != SplashCanvas.keyTable[1]) {
                return;
            }
            this.recordStore.closeRecordStore();
            stream.close();
            this.recordStore = null;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
