import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main full-screen game canvas. Nearly every method first compares one of the static guard values
 * with the matching Guard.codes entry and, on a mismatch, returns at once without effect (false, 0
 * or null where a value is expected).
 */
public final class GameScreen extends FullCanvas implements Runnable {
    private static long currentTime;
    public boolean running;
    private WindowSelector cursorPanel;
    private WindowSelector helpMenu;
    private WindowSelector bonusPanel;
    private WindowSelector optionsPanel;
    private WindowSelector levelPanel;
    private WindowSelector livesPanel;
    private WindowSelector hintPanel;
    private WindowSelector menu;
    private WindowSelector infoPanel;
    private WindowSelector dialogPanel;
    private WindowSelector boardPanel;
    private WindowSelector activePanel;
    private int activeIndex;
    private int activeOffset;
    public int cursor;
    public final byte[][] slotPairs = new byte[10][2];
    public Unit[] units;
    public byte[] slots;
    public int slotCount;
    public int selection;
    public byte[][] itemTypes;
    public final byte[] flags;
    public Vector items;
    private Vector itemPool;
    public final byte[][] records;
    public static int recordCount;
    public byte[][][] map;
    private int currentSlot;
    private int gameSlot;
    private int backupSlot;
    private int playerSlot;
    public short previousState;
    public short state;
    public int playerLevel;
    private boolean soundOn;
    private boolean effectsOn;
    private boolean extraOption;
    public Side[] sides;
    public int currentSide;
    private int turnCount;
    public static GameScreen instance;
    private Image[] images;
    private Image titleImage;
    public short viewX;
    public short viewY;
    private int textStart;
    private int textAfterNames;
    private int textDynamic;
    private int textLabel;
    private int textListEnd;
    private int textListStart;
    private int textNext;
    private long messageDeadline;
    private boolean busy;
    private short lastBlockLength;
    private short[][][][] spriteFrames;
    private byte[][] buttonData;
    private short[] buttonLengths;
    private short[][][][] buttonFrames;
    private Image[] buttonImages;
    public Vector[] itemLists;
    private Vector[] storedLists;
    private short[][][] sequences;
    private byte[] typeTable;
    private short funds;
    private byte playerFlags;
    private int[] textOffsets;
    private byte[][] tutorialData;
    private short[] tutorialLengths;
    private byte[] progress;
    private String recordName;
    private short boxStart;
    private short boxPosition;
    private short boxLimit;
    private short boxTop;
    private short boxOffset;
    private short boxWidth;
    private short boxHeight;
    private short boxText;
    private short boxMode;
    private short pendingState;
    private int messageId;
    private int messageParam;
    private int scrollStep;
    private int scrollDelay;
    private short[] blankGrid;
    private short[] blueGrid;
    private short[] redGrid;
    private boolean effectPlayed;
    private boolean soundPlaying;
    private Player[] sounds;
    private int currentSound;
    private int textCount;
    private short[] textIndex;
    private short[] textData;
    private int[] activeTextOffsets;
    private short dynamicTextStart;
    private short nameTextStart;
    private static StringBuffer numberBuffer;
    public static int guard0 = 50164;
    public static int guard1 = 56495;
    public static int guard2 = 45967;
    public static int guard3 = 22323;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;

    // Reads the option flags and save slot numbers; falls back to defaults when missing.
    private void loadOptions() {
        if (guard7 != Guard.codes[7]) {
            return;
        }
        ByteArrayInputStream stream = null;
        try {
            stream = openRecordIn("OpSt");
            soundOn = stream.read() > 0;
            effectsOn = stream.read() > 0;
            extraOption = stream.read() > 0;
            // Slots are stored as one byte; the byte cast turns a stored 255 back into -1, so "no
            // slot" round-trips. A short record also gives -1 here, because read returns -1 at the
            // end of the stream.
            gameSlot = (byte) stream.read();
            playerSlot = (byte) stream.read();
            backupSlot = (byte) stream.read();
        } catch (Exception e) {
            soundOn = true;
            effectsOn = true;
            extraOption = true;
            backupSlot = -1;
            playerSlot = -1;
            gameSlot = -1;
            for (int i = 0; i < 19; i++) {
                progress[i] = 0;
            }
        }
        // finishRead runs only when the record was opened; its failure is ignored.
        if (stream != null) {
            try {
                finishRead(stream);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void saveOptions() {
        if (guard0 != Guard.codes[0]) {
            return;
        }
        try {
            ByteArrayOutputStream stream;
            (stream = openRecordOut("OpSt")).write(soundOn ? 1 : 0);
            stream.write(effectsOn ? 1 : 0);
            stream.write(extraOption ? 1 : 0);
            stream.write(gameSlot);
            stream.write(playerSlot);
            stream.write(backupSlot);
            finishWrite(stream);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void copyRecord(String from, String to) {
        if (guard5 != Guard.codes[5]) {
            return;
        }
        try {
            ByteArrayInputStream stream = openRecordIn(from);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            // Copies byte by byte until read returns -1 at the end of the source.
            do {
                if ((read = stream.read()) >= 0) {
                    buffer.write(read);
                }
            } while (read >= 0);
            finishRead(stream);
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            ByteArrayOutputStream target = openRecordOut(to);
            for (int i = 0; i < bytes.length; i++) {
                target.write(bytes[i]);
            }
            finishWrite(target);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private boolean loadGame(boolean playerOnly) {
        if (guard2 != Guard.codes[2]) {
            return false;
        }
        stopSound();
        for (int i = 39; i >= 0; i--) {
            units[i].setMode((short) 3);
        }
        try {
            if (playerOnly) {
                recordName = "PlSt";
                currentSlot = playerSlot;
            } else {
                currentSlot = gameSlot;
                recordName = "GmSt";
                // The level is loaded before the record is read, so the saved values are applied
                // on top of what the level load sets.
                loadLevel(currentSlot, false);
            }
            // A player-only load of slot 0 or 1 reads no record and just loads the level fresh.
            if (!playerOnly || currentSlot > 1) {
                ByteArrayInputStream stream = openRecordIn(recordName);
                DataInputStream input = new DataInputStream(stream);
                readPlayerState(input);
                if (!playerOnly) {
                    readGameState(input);
                }
                finishRead(stream);
            }
            if (!playerOnly) {
                // When the backup slot is the slot just loaded but differs from the player slot,
                // the backup (AdSt) is restored into PlSt, and the new player slot is saved at
                // once.
                if (backupSlot > 1 && backupSlot != playerSlot && backupSlot == currentSlot) {
                    copyRecord("AdSt", "PlSt");
                    playerSlot = backupSlot;
                    saveOptions();
                }
                for (int i = 0; i < 40; i++) {
                    Unit unit = units[i];
                    short kind;
                    // Only units in state 29, or with stats[3] non-zero, are reloaded, and only
                    // when stats[26] is 0, 5 or 13.
                    if ((state == 29 || unit.stats[3] != 0)
                            && ((kind = unit.stats[26]) == 0 || kind == 5 || kind == 13)) {
                        unit.reload(unit.stats[0]);
                    }
                }
                refreshUnits();
                // updateMap is skipped while in state 29.
                if (state != 29) {
                    updateMap();
                }
                goToState(state);
                updateView();
                centerOn(units[1].x, units[1].y, 22);
                return true;
            }
            loadLevel(currentSlot, true);
            setScroll(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean saveGame(boolean playerOnly) {
        if (guard6 != Guard.codes[6]) {
            return false;
        }
        // The slot number is updated before writing, so it changes even if the write then fails.
        if (playerOnly) {
            playerSlot = currentSlot;
            recordName = "PlSt";
        } else {
            gameSlot = currentSlot;
            recordName = "GmSt";
        }
        try {
            ByteArrayOutputStream stream = openRecordOut(recordName);
            DataOutputStream output = new DataOutputStream(stream);
            writePlayerState(output);
            if (!playerOnly) {
                writeGameState(output);
            }
            finishWrite(stream);
            // Mirror of the restore in loadGame: after a full save of slot 2 or higher whose
            // player record belongs to this slot, PlSt is copied to AdSt and recorded as the
            // backup.
            if (!playerOnly && currentSlot > 1 && backupSlot != currentSlot && playerSlot == currentSlot) {
                copyRecord("PlSt", "AdSt");
                backupSlot = playerSlot;
            }
            saveOptions();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Field order here must match readPlayerState exactly.
     */
    private void writePlayerState(DataOutputStream stream) throws IOException {
        if (guard6 != Guard.codes[6]) {
            return;
        }
        short count = (short) items.size();
        stream.writeShort(count);
        for (short s = 0; s < count; s++) {
            stream.write((byte[]) items.elementAt(s));
        }
        writeItemLists(stream, itemLists);
        writeItemLists(stream, storedLists);
        stream.writeShort(funds);
        stream.writeByte(playerFlags);
        stream.writeByte(playerLevel);
        sides[0].save(stream);
        for (int i = 0; i < 19; i++) {
            stream.write(progress[i]);
        }
    }

    // Each list is stored as indices into the item vector.
    private void writeItemLists(DataOutputStream stream, Vector[] lists) throws IOException {
        if (guard2 != Guard.codes[2]) {
            return;
        }
        for (short s = 0; s < 10; s++) {
            short size = (short) lists[s].size();
            // The list size is stored as one signed byte and read back with readByte, so a list
            // must stay at 127 entries or fewer to load again.
            stream.writeByte(size);
            for (short s1 = 0; s1 < size; s1++) {
                byte[] item = (byte[]) lists[s].elementAt(s1);
                // Vector.lastIndexOf uses equals, which for byte[] is identity, so each list entry
                // must be the very array held in items; any other array is written as -1 and fails
                // on reload.
                stream.writeShort(items.lastIndexOf(item));
            }
        }
    }

    /**
     * Field order here must match readGameState; one byte is written per record, taken from
     * records[i][3].
     */
    private void writeGameState(DataOutputStream stream) throws IOException {
        if (guard5 != Guard.codes[5]) {
            return;
        }
        stream.writeShort(state);
        // write keeps only the low 8 bits, so turnCount survives a save only in 0..255; for
        // example, 300 comes back as 44.
        stream.write(turnCount);
        for (int i = 0; i < recordCount; i++) {
            stream.writeByte(records[i][3]);
        }
        sides[1].save(stream);
        sides[2].save(stream);
    }

    private void readPlayerState(DataInputStream stream) throws IOException {
        if (guard0 != Guard.codes[0]) {
            return;
        }
        // Existing items go back to itemPool before reading, so items then holds only what the
        // record lists.
        AiSide.moveElements(items, itemPool, 0, items.size());
        short count = stream.readShort();
        for (short s = 0; s < count; s++) {
            byte[] item = newItemBuffer();
            // Each stored item is read at the length of a fresh buffer; this must equal the array
            // lengths written by writePlayerState.
            readFully(stream, item, item.length);
            items.addElement(item);
        }
        readItemLists(stream, itemLists);
        readItemLists(stream, storedLists);
        funds = stream.readShort();
        playerFlags = stream.readByte();
        playerLevel = stream.readByte();
        sides[0].load(stream, true);
        for (int i = 0; i < 19; i++) {
            progress[i] = (byte) stream.read();
        }
    }

    private void readItemLists(DataInputStream stream, Vector[] lists) throws IOException {
        if (guard7 != Guard.codes[7]) {
            return;
        }
        for (short s = 0; s < 10; s++) {
            lists[s].removeAllElements();
            // Signed byte: a stored size above 127 comes back negative and the list loads empty.
            byte size = stream.readByte();
            for (short s1 = 0; s1 < size; s1++) {
                short index = stream.readShort();
                // An index of -1 or out of range throws here, and loadGame then returns false.
                lists[s].addElement((byte[]) items.elementAt(index));
            }
        }
    }

    private void readGameState(DataInputStream stream) throws IOException {
        if (guard1 != Guard.codes[1]) {
            return;
        }
        state = stream.readShort();
        turnCount = stream.read();
        for (int i = 0; i < recordCount; i++) {
            records[i][3] = stream.readByte();
        }
        sides[1].load(stream, true);
        sides[2].load(stream, true);
    }

    private void startTextBox(int position, int limit) {
        if (guard0 != Guard.codes[0]) {
            return;
        }
        boxPosition = boxStart = (short) position;
        boxLimit = (short) limit;
        boxOffset = 0;
        boxMode = 1;
        scrollStep = 2;
        scrollDelay = 7;
    }

    private void showMessageThen(int messageId, int messageParam, boolean withSound, short pendingState) {
        if (guard5 != Guard.codes[5]) {
            return;
        }
        this.pendingState = pendingState;
        showMessage(messageId, -1, withSound);
    }

    private void showMessage(int messageId, int messageParam, boolean withSound) {
        if (guard3 != Guard.codes[3]) {
            return;
        }
        boxMode = 2;
        // The message expires 1500 ms after the current frame time.
        messageDeadline = currentTime + 1500L;
        this.messageId = messageId;
        this.messageParam = messageParam;
        // Step and delay of -1 mark message mode, unlike the 2 and 7 set by startTextBox.
        scrollDelay = -1;
        scrollStep = -1;
        if (withSound) {
            playSound(3, 1);
        }
    }

    private void closeMessage() {
        if (guard3 != Guard.codes[3]) {
            return;
        }
        boxMode = 0;
        // -1 means there is no queued state, so control returns to previousState.
        if (this.pendingState == -1) {
            returnToState(previousState);
            return;
        }
        short next = this.pendingState;
        // pendingState is cleared before goToState, so goToState can queue a new state that is not
        // then overwritten.
        this.pendingState = -1;
        goToState(next);
    }

    private void drawImageAt(Graphics graphics, int imageId, int x, int unusedY, int unusedAnchor) {
        if (guard6 != Guard.codes[6]) {
            return;
        }
        if (imageId >= 0) {
            // The y and anchor arguments are ignored: the image is always centred on (x, 200),
            // since anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
            graphics.drawImage(images[imageId], x, 200, 3);
        }
    }

    private void openTextPanel(short boxText, short left, short top) {
        if (guard7 != Guard.codes[7]) {
            return;
        }
        boxPosition = 0;
        boxStart = 0;
        boxTop = 0;
        boxOffset = 0;
        this.boxText = boxText;
        boxWidth = 148;
        boxHeight = 180;
        // The limit is the count of wrapped lines minus the 15 lines that fit (180 / 12) minus 1;
        // for example, 40 lines gives 40 - 15 - 1 = 24.
        boxLimit = (short) (countLines(boxText, 148) - boxHeight / 12 - 1);
    }

    private int itemValue(byte[] item) {
        if (guard1 != Guard.codes[1]) {
            return 0;
        }
        int value = 0;
        if (item != null) {
            // Base value is the type's byte 2 times 50, scaled by item[1] against the type's byte
            // 6 when that is non-zero. For example, 4 * 50 = 200, and with 3 of 6 this gives 200 *
            // 3 / 6 = 100. Multiplying before dividing keeps integer precision.
            value = itemTypes[item[0]][2] * 50;
            byte full;
            if ((full = itemTypes[item[0]][6]) != 0) {
                value = value * item[1] / full;
            }
        }
        return value;
    }

    private static Image loadImage(int id) {
        if (guard0 != Guard.codes[0]) {
            return null;
        }
        try {
            // Images are resources named "/<id>.png"; any failure returns null.
            return Image.createImage(new StringBuffer("/").append(id).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources(int stage) {
        if (guard2 != Guard.codes[2]) {
            return;
        }
        System.gc();
        try {
            switch (stage) {
                case 0:
                    {
                        DataInputStream stream;
                        short count;
                        short[] ids = new short[count = (stream = new DataInputStream(getClass()
                                .getResourceAsStream("/p.hdr"))).readShort()];
                        short[] sizes = new short[count];
                        // The grids are 22 by 22 cells, indexed as i1 + i2 * 22.
                        blankGrid = new short[484];
                        for (int i1 = 0; i1 < 22; i1++) {
                            for (int i2 = 0; i2 < 22; i2++) {
                                // As a 16-bit value, -20480 is 0xB000, the same layout as the
                                // alpha values below, which fill the top nibble.
                                blankGrid[i1 + i2 * 22] = -20480;
                            }
                        }
                        blueGrid = new short[484];
                        redGrid = new short[484];
                        for (int i1 = 0; i1 < 22; i1++) {
                            for (int i2 = 0; i2 < 22; i2++) {
                                int alpha = 16384;
                                // the ring one cell inside the border is drawn stronger
                                if ((i1 == 1 || i2 == 1 || i1 == 20 || i2 == 20) && i1 > 0 && i2 > 0 && i1 < 21
                                        && i2 < 21) {
                                    alpha = 40960;
                                }
                                // The low nibble is set in the blue grid and 0xf00 in the red one;
                                // the alpha sits above both.
                                blueGrid[i1 + i2 * 22] = (short) (0xf | alpha);
                                redGrid[i1 + i2 * 22] = (short) (0xf00 | alpha);
                            }
                        }
                        for (int i1 = 0; i1 < count; i1++) {
                            ids[i1] = stream.readShort();
                            // Each header entry is an id, eight skipped bytes, then the entry
                            // size.
                            stream.readLong();
                            sizes[i1] = stream.readShort();
                        }
                        stream.close();
                        // The buffer is sized from the first pack entry, so no later entry may be
                        // larger than the first; a larger one overruns the buffer and the
                        // exception ends this stage.
                        byte[] buffer = new byte[sizes[0]];
                        DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/p.pak"));
                        for (int i1 = 0; i1 < count; i1++) {
                            int offset = 0;
                            short size = sizes[i1];
                            int read;
                            do {
                                // A single read may return fewer bytes than asked, so reading
                                // repeats until the entry's full size is in the buffer.
                                read = pack.read(buffer, offset, size - offset);
                                offset += read;
                            } while (read != -1 && offset < size);
                            // Images are stored by header id, so images must be long enough for
                            // the largest id.
                            images[ids[i1]] = Image.createImage(buffer, 0, size);
                        }
                        pack.close();
                        return;
                    }
                case 1:
                    {
                        prepareData();
                        DataInputStream stream;
                        short typeCount = (stream = new DataInputStream(getClass()
                                .getResourceAsStream("/bt.d"))).readShort();
                        itemTypes = new byte[typeCount][];
                        for (int i1 = 0; i1 < typeCount; i1++) {
                            short length = stream.readShort();
                            itemTypes[i1] = new byte[length];
                            for (int i2 = 0; i2 < length; i2++) {
                                itemTypes[i1][i2] = stream.readByte();
                            }
                        }
                        short tableLength = stream.readShort();
                        typeTable = new byte[tableLength];
                        for (int i1 = 0; i1 < tableLength; i1++) {
                            typeTable[i1] = stream.readByte();
                        }
                        short sequenceCount = stream.readShort();
                        sequences = new short[sequenceCount][][];
                        for (int i1 = 0; i1 < sequenceCount; i1++) {
                            short stepCount = stream.readShort();
                            sequences[i1] = new short[stepCount][];
                            for (int i2 = 0; i2 < stepCount; i2++) {
                                short valueCount = stream.readShort();
                                sequences[i1][i2] = new short[valueCount];
                                for (int i3 = 0; i3 < valueCount; i3++) {
                                    sequences[i1][i2][i3] = stream.readShort();
                                }
                            }
                        }
                        stream.close();
                        return;
                    }
                case 2:
                    {
                        activeTextOffsets = textOffsets;
                        textCount = 71;
                        numberBuffer = new StringBuffer(10);
                        try {
                            loadTexts("/texts.res", 2, 40);
                            parseTexts();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        putText(((MIDlet) GM.midlet).getAppProperty("MIDlet-Version"), 282, 5, 2, (byte) 126);
                        return;
                    }
                case 3:
                    {
                        // progress must exist before loadOptions, whose fallback clears it.
                        progress = new byte[19];
                        loadOptions();
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/tu.dat"));
                        for (int i1 = 0; i1 < 11; i1++) {
                            tutorialData[i1] = readBlock(stream);
                            // lastBlockLength is set by readBlock, so it must be read right after
                            // each call.
                            tutorialLengths[i1] = lastBlockLength;
                        }
                        stream.close();
                        buttonImages = new Image[2];
                        DataInputStream buttons = new DataInputStream(getClass().getResourceAsStream("/bu.dat"));
                        for (int i1 = 0; i1 < 10; i1++) {
                            buttonData[i1] = readBlock(buttons);
                            buttonLengths[i1] = lastBlockLength;
                        }
                        buttons.close();
                        spriteFrames = new short[2][][][];
                        buttonFrames = loadFrames("/bu.frm");
                        titleImage = null;
                        titleImage = loadImage(1);
                        return;
                    }
                case 4:
                    {
                        textStart = nameTextStart;
                        // Text indices are laid out from nameTextStart. For example, a start of
                        // 100 gives after-names 112, label 116, next 117, list start 118 and list
                        // end 138.
                        textAfterNames = textStart + 6 + 6;
                        textLabel = 4 + textAfterNames;
                        // Entries 255 and 532-534 have their second value patched to point at the
                        // computed label and list-end indices.
                        textData[textIndex[255] + 1] = (short) textLabel;
                        textNext = textLabel + 1;
                        textListStart = textNext + 1;
                        textListEnd = textListStart + 20;
                        textData[textIndex[534] + 1] = (short) textListEnd;
                        textData[textIndex[533] + 1] = (short) textListEnd;
                        textData[textIndex[532] + 1] = (short) textListEnd;
                        textDynamic = dynamicTextStart;
                        for (int i1 = 0; i1 < 12; i1++) {
                            // Sounds 0-11 are WAV and 12-13 MIDI, so sounds needs at least 14
                            // slots.
                            sounds[i1] = createPlayer(new StringBuffer("/").append(i1).append(".wav").toString(),
                                    "audio/x-wav");
                        }
                        sounds[12] = createPlayer("/12.mid", "audio/midi");
                        sounds[13] = createPlayer("/13.mid", "audio/midi");
                        break;
                    }
                case 5:
                    map = new byte[20][20][4];
                    this.items = new Vector(20);
                    // The 40 units match the loops over indices 0..39 in loadGame.
                    units = new Unit[40];
                    slots = new byte[10];
                    slotCount = 0;
                    for (int i1 = 39; i1 >= 0; i1--) {
                        units[i1] = new Unit();
                    }
                    sides = new Side[3];
                    sides[0] = new Side(0);
                    sides[1] = new AiSide(1);
                    sides[2] = new AiSide(2);
                    initSides();
                    helpMenu = new WindowSelector(7, 205);
                    optionsPanel = new WindowSelector(7, 212);
                    cursorPanel = new WindowSelector(8, 219);
                    levelPanel = new WindowSelector(3, 227);
                    livesPanel = new WindowSelector(2, 230);
                    bonusPanel = new WindowSelector(3);
                    menu = new WindowSelector(8, 234);
                    hintPanel = new WindowSelector(2, 232);
                    infoPanel = new WindowSelector(8, 242);
                    dialogPanel = new WindowSelector(5, 250);
                    boardPanel = new WindowSelector(13, 35);
                    boardPanel.offset = 10;
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private Player createPlayer(String path, String contentType) throws IOException, MediaException {
        if (guard7 != Guard.codes[7]) {
            return null;
        }
        Player player;
        (player = Manager.createPlayer(getClass().getResourceAsStream(path), contentType)).realize();
        player.prefetch();
        player.setLoopCount(1);
        return player;
    }

    private void stopSound() {
        if (guard5 != Guard.codes[5]) {
            return;
        }
        // Clearing effectPlayed lets playSoundOnce play again; a stop failure is ignored.
        effectPlayed = false;
        try {
            sounds[currentSound].stop();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void playSound(int currentSound, int loops) {
        if (guard4 != Guard.codes[4]) {
            return;
        }
        // Plays only with sound on, with no sound flagged as playing, and with a non-negative id.
        if (soundOn && !soundPlaying && currentSound >= 0) {
            if (sounds[this.currentSound] != null) {
                stopSound();
            }
            this.currentSound = currentSound;
            try {
                // A failure to rewind is ignored so that start is still tried.
                sounds[this.currentSound].setMediaTime(0L);
                sounds[this.currentSound].setLoopCount(loops);
            } catch (Exception e) {}
            try {
                sounds[this.currentSound].start();
                soundPlaying = true;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void playSoundOnce(int sound, int loops) {
        if (guard1 != Guard.codes[1]) {
            return;
        }
        if (!effectPlayed && effectsOn) {
            playSound(sound, loops);
            // Set even if playSound did nothing, so a further effect waits for stopSound.
            effectPlayed = true;
        }
    }

    private void setActivePanel(WindowSelector panel, int index, int offset) {
        if (guard3 != Guard.codes[3]) {
            return;
        }
        activePanel = panel;
        activeIndex = index;
        activeOffset = offset;
    }

    private static void clearScreen(Graphics graphics, int color) {
        if (guard7 != Guard.codes[7]) {
            return;
        }
        graphics.setColor(color);
        // The fill covers a fixed 176 by 208 area.
        graphics.fillRect(0, 0, 176, 208);
    }
}
