import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen
        extends FullCanvas implements Runnable {

    private static long frameTime;
    public Thread thread = null;
    public boolean running;
    private Random random = new Random(System.currentTimeMillis());
    public final byte[][] slots = new byte[10][2];
    public final byte[] flags = {0, 1};
    public Player3[] units;
    private byte[][] slotPositions = new byte[8][2];
    public byte[] data;
    public int count;
    public int index;
    private int[] counters = new int[13];
    private int[] dirBits = {4, 1, 8, 2};
    public byte[][] cardTable = new byte[0][];
    public final byte[] colorIndices = {4, 5};
    public Vector messages;
    private Vector pendingMessages = new Vector();
    public final byte[][] cellTable = {
            {76, 1, 4, 28, 2, 0, 1, 1, 2, 1},
            {69, 2, 4, 28, 1, 0, 1, 1, 3, 10},
            {78, 3, 10, 14, 2, 1, 1, 1, 1, 1},
            {22, 4, 10, 16, 1, 1, 1, 1, 6, 2},
            {77, 5, 4, 28, 3, 0, 1, 1, 0, 1},
            {70, 6, 4, 28, 1, 2, 1, 1, 7, 5},
            {26, 7, 4, 30, 1, 0, 1, 1, 15, 20},
            {80, 8, 11, 21, 2, 0, 1, 1, 14, 1},
            {41, 9, 4, 28, 1, 0, 0, 0},
            {68, 10, 0, 0, 1, 0, 0, 0},
            {79, 11, 0, 0, 0, 0, 0, 0},
            {0, 9, 4, 28, 1, 1, 0, 0}
    };
    public final byte[][] extraData = new byte[20][4];
    public byte[][][] map;
    public final byte[][] indexes = {
            {0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}
    };
    public final byte[] flags2 = {2, 0, 0, 6, 0};
    private byte[][] layerData = {{0, 1}, {0, 2}, {1, 2}};
    private byte blinkStep = 1;
    private boolean autoMove;
    public short currentState;
    private short lastScreen;
    public Player2[] actors;
    private int[] offsetTable = {29, 35, 32, 38};
    private byte[] saveBytes = new byte[6];
    public static GameScreen instance;

    private Image[] frameImages = new Image[2];
    private Graphics[] frameGraphics = new Graphics[2];
    private int frameIndex;
    private int cameraX;
    private int cameraY;
    private int cursorRow;
    private int cursorCol;
    public short stage;
    private short mapWidth;
    private short mapHeight;
    private short maxCameraX;
    private short maxCameraY;
    private byte attackPower;
    private Player3[] activeEntities = new Player3[2];
    private boolean[] battleFlags = new boolean[2];
    private long deadline;
    private byte battlePhase;
    private boolean paused2;
    private boolean canDraw = true;
    private boolean alertShown = false;
    private byte musicState = 0;
    private short lastRead;
    private short[][][][] animFrames;
    private byte[][] frameData = new byte[10][];
    private short[] frameLens = new short[10];
    private int[][][] frameTable = {
            {{100, 0, 10}, {9, 1, 6}, {2, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}, {101, 4, 10}},
            {{4, 0, 8}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}},
            {{4, 0, 8}, {9, 1, 6}},
            {{0, 0, 10}, {9, 1, 6}, {3, 2, 10}},
            {{6, 0, 2}},
            {{7, 0, 4}},
            {{1, 0, 10}, {0, 1, 10}, {101, 2, 10}},
            {{4, 0, 8}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}, {101, 4, 10}}
    };
    private int timerDelay;
    private byte scrollOffset;
    private Image[] bulletImages;
    private short[][] animState = new short[2][6];
    private int activeSide;
    private byte[] battleDamage = new byte[2];
    private int[] battleTerrain = new int[2];
    private boolean dirty2 = false;
    public Vector[] buckets = new Vector[10];
    private Vector[] altGroups = new Vector[10];
    private short[][][] commands = new short[0][][];
    private int[] speedMap = {3, 5, 4};
    private byte[] order = new byte[0];
    private short[] keyMap = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
    private short lastTile = 0;
    private byte[] cellFlags = new byte[8];
    private int cellInfo;
    private int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137,
            11695415, 10502410};
    private int[] colorSteps = {81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
    private byte[][] itemIcons = new byte[11][];
    private short[] itemCounts = new short[11];
    private int cursorX;
    private int cursorY;
    private byte[][] blockedRows = new byte[8][25];
    private byte[][] blockedCols = new byte[8][25];
    private boolean needsRefresh;
    private byte[][][] frameData2 = new byte[7][3][];
    private byte[] buffer = new byte[12300];
    private byte[] tileBytes = new byte[130];
    private int[] lifeCounts = new int[10];
    private byte[] swapBuf = new byte[120];
    private int curTileDx;
    private int curTileDy;
    private int curTileBottom;
    private int barY;
    private int barX;
    private short lastAction = -1;
    private int cols = -1;
    private int hoverId = -1;
    private int pendingId = 0;
    private int[] abilitySets = {4, 8, 1, 20, 24, 36, 40, 3};
    private byte messageTimer = 0;
    private int energyWave = -1;
    private Player[] players = new Player[16];
    private int playerIndex = 0;
    private int soundState = 1;
    // Integrity values; each method only runs while its value matches SplashCanvas.keyTable.
    public static int integrityKey0 = 50164;
    public static int integrityKey1 = 56495;
    public static int integrityKey2 = 45967;
    public static int integrityKey3 = 22323;
    public static int integrityKey4 = 33970;
    public static int integrityKey5 = 3547;
    public static int integrityKey6 = 301;
    public static int integrityKey7 = 36992;

    public GameScreen() {
        instance = this;
        for (int i = 0; i < 2; i++) {
            // Two 176 x 208 off-screen buffers, selected by frameIndex.
            this.frameImages[i] = Image.createImage(176, 208);
            this.frameGraphics[i] = this.frameImages[i].getGraphics();
        }
        this.frameIndex = 0;
        this.lastScreen = (short) 0;
        this.currentState = (short) 0;
    }

    /**
     * Clamps the cursor to the map, then scrolls the camera only as far as needed to keep the
     * cursor at least cardWidth or cardHeight inside a 176 x 208 view of 22-pixel cells. With
     * cardWidth 22, cameraX 0 and the cursor at 200, 200 exceeds 0 + 132, so cameraX becomes 68
     * before it is clamped to maxCameraX.
     */
    private void centerCamera(int x, int y, int cardWidth, int cardHeight) {
        if (integrityKey6 == SplashCanvas.keyTable[6]) {
            this.cursorRow = x;
            this.cursorCol = y;
            // The cursor stays within the map minus one 22-pixel cell, so cursorRow / 22 and
            // cursorCol / 22 in refreshTileInfo always index a cell that exists.
            this.cursorRow = (this.cursorRow < 0 ? 0 : this.cursorRow > this.mapWidth - 22 ? this.mapWidth - 22 : this.cursorRow);
            this.cursorCol = (this.cursorCol < 0 ? 0 : this.cursorCol > this.mapHeight - 22 ? this.mapHeight - 22 : this.cursorCol);
            if (this.cursorRow - this.cameraX < cardWidth) {
                this.cameraX = (this.cursorRow - cardWidth);
            }
            if (this.cursorRow > this.cameraX + 176 - cardWidth - 22) {
                this.cameraX = (this.cursorRow - (176 - cardWidth - 22));
            }
            if (this.cursorCol - this.cameraY < cardHeight) {
                this.cameraY = (this.cursorCol - cardHeight);
            }
            if (this.cursorCol > this.cameraY + 208 - cardHeight - 22) {
                this.cameraY = (this.cursorCol - (208 - cardHeight - 22));
            }
            this.cameraX = (this.cameraX < 0 ? 0 : this.cameraX > this.maxCameraX ? this.maxCameraX : this.cameraX);
            this.cameraY = (this.cameraY < 0 ? 0 : this.cameraY > this.maxCameraY ? this.maxCameraY : this.cameraY);
            refreshTileInfo();
            return;
        }
    }

    private void refreshTileInfo() {
        if (integrityKey1 == SplashCanvas.keyTable[1]) {
            byte b;
            // A value other than -1 in slot 2 of the cell selects an extraData row, and column 2
            // of that row selects the cellTable row.
            if ((b = this.map[this.cursorRow / 22][this.cursorCol / 22][2]) != -1) {
                this.curTileDx = this.cellTable[this.extraData[b][2]][1];
                this.curTileBottom = this.cellTable[this.extraData[b][2]][4];
                this.curTileDy = this.cellTable[this.extraData[b][2]][5];
            } else {
                int i;
                // The getTileCost result indexes `indexes`, so it must lie in 0 to 9.
                this.curTileDx = ((i = getTileCost(this.cursorRow / 22, this.cursorCol / 22)) + 193);
                this.curTileBottom = this.indexes[i][0];
                this.curTileDy = 0;
            }
            this.cellInfo = this.map[this.cursorRow / 22][this.cursorCol / 22][1];
            // When the cursor cell's centre lies past the middle of the 176-pixel view, the bar
            // moves to the top-left corner; otherwise it sits at 108, 116.
            if (this.cursorRow - this.cameraX + 11 > 88) {
                this.barX = 7;
                this.barY = 7;
            } else {
                this.barY = 116;
                this.barX = 108;
            }
            // These checks run only while needsRefresh is false. The first match enters its state
            // and latches the flag. blockedCols is tested before blockedRows, so it wins when both
            // match.
            if (!this.needsRefresh) {
                if (matchesRules(this.blockedCols, this.cursorY)) {
                    enterState((short) 490);
                    this.needsRefresh = true;
                } else if (matchesRules(this.blockedRows, this.cursorX)) {
                    enterState((short) 491);
                    this.needsRefresh = true;
                } else {
                    this.needsRefresh = false;
                }
            }
            // When no piece of actors[0] has stats[25] above 0 together with stats[26] equal to 0,
            // state 504 is entered.
            if ((!this.autoMove) && (this.currentState == 29)) {
                boolean bool = true;
                for (int j = actors[0].count - 1; j >= 0; j--) {
                    if ((Player2.board.units[this.actors[0].pieceIds[j]].stats[25] > 0) && (Player2.board.units[this.actors[0].pieceIds[j]].stats[26] == 0)) {
                        bool = false;
                        break;
                    }
                }
                if (bool) {
                    enterState((short) 504);
                }
            }
            return;
        }
    }

    private static int backSpriteFrames(int slotType) {
        if (integrityKey7 != SplashCanvas.keyTable[7]) {
            return 0;
        }
        int result = 0;
        // Types 3, 8 and 10 have no entry. Other types shift down by the number of skipped types
        // below them, so 4 gives 3, 9 gives 7 and 11 gives 8.
        if ((slotType == 3) || (slotType == 8) || (slotType == 10)) {
            return -1;
        }
        if (slotType > 10) {
            result = slotType - 3;
        } else if (slotType > 8) {
            result = slotType - 2;
        } else if (slotType > 3) {
            result = slotType - 1;
        } else {
            result = slotType;
        }
        return result;
    }

    private byte[] readSpriteTable(DataInputStream stream) throws IOException {
        if (integrityKey2 != SplashCanvas.keyTable[2]) {
            return null;
        }
        // The layout is two shorts, then rectCount four-byte rectangles, then pieceCount
        // three-byte pieces. For example, 5 and 2 give a 26-byte table whose pieces start at byte
        // 20. A negative count throws NegativeArraySizeException, and a short stream throws
        // EOFException.
        short rectCount = stream.readShort();
        short pieceCount = stream.readShort();
        byte[] table = new byte[(rectCount << 2) + pieceCount * 3];
        // Records the offset where piece records begin, just past the rectangles.
        this.lastRead = (short) (rectCount << 2);
        int j = 0;
        for (int i = 0; i < rectCount; i++) {
            for (int num = 0; num < 4; num++) {
                table[j++] = stream.readByte();
            }
        }
        for (int i = 0; i < pieceCount; i++) {
            for (int num = 0; num < 3; num++) {
                table[j++] = stream.readByte();
            }
        }
        return table;
    }

    private int findFrameIndex(int side, Player3 entity) {
        if (integrityKey2 == SplashCanvas.keyTable[2]) {
            int result = 0;
            byte propId;
            if (entity.slots[0] != null) {
                // Id 10 maps to 101, and ids 16 and 21 map to 100. Any other id is looked up in
                // cardTable, which must already hold a row for it.
                if ((propId = entity.slots[0][0]) == 10) {
                    propId = 101;
                } else if ((propId == 16) || (propId == 21)) {
                    propId = 100;
                } else {
                    propId = this.cardTable[propId][0];
                }
                // Only the first column of each frameTable row is compared. The first match wins;
                // 0 is returned when slot 0 is empty or nothing matches.
                for (int i = 0; i < this.frameTable[side].length; i++) {
                    if (this.frameTable[side][i][0] == propId) {
                        return i;
                    }
                }
            }
            return result;
        }
        return 0;
    }

    private short[][][][] loadAnimTable(String path) throws IOException {
        if (integrityKey6 != SplashCanvas.keyTable[6]) {
            return null;
        }
        DataInputStream localDataInputStream = new DataInputStream(
                getClass().getResourceAsStream(path));
        // Ten groups, each a byte count of sequences; each sequence is a byte count of entries,
        // and each entry is a short then a byte. Counts are signed, so a count above 127 throws
        // NegativeArraySizeException.
        short[][][][] arrayOfShort = new short[10][][][];
        for (int i = 0; i < 10; i++) {
            byte b = localDataInputStream.readByte();
            arrayOfShort[i] = new short[b][][];
            for (int j = 0; j < b; j++) {
                byte b2 = localDataInputStream.readByte();
                arrayOfShort[i][j] = new short[b2][2];
                for (int k = 0; k < b2; k++) {
                    arrayOfShort[i][j][k][0] = localDataInputStream.readShort();
                    arrayOfShort[i][j][k][1] = localDataInputStream.readByte();
                }
            }
        }
        localDataInputStream.close();
        return arrayOfShort;
    }

    /**
     * The last entry of a sequence only marks where the previous frame's pieces end. The frame
     * therefore stops at length minus 2, and true is returned once it gets there. With five
     * entries, frames 0 to 3 play, and the step that would reach 4 leaves it at 3.
     */
    private boolean advanceAnimFrame(int slot) {
        if (integrityKey5 != SplashCanvas.keyTable[5]) {
            return false;
        }
        this.animState[slot][1]++;
        int i = this.animFrames[slot][this.animState[slot][2]].length - 1;
        if (this.animState[slot][1] >= i) {
            this.animState[slot][1] = ((byte) (i - 1));
            return true;
        }
        return false;
    }

    private void setSpeedLevel(byte level) {
        if (integrityKey2 != SplashCanvas.keyTable[2]) {
            return;
        }
        this.battlePhase = level;
        // Phase 1 waits 200, phase 2 waits 750, phase 7 waits 3000 and any other phase waits 1000,
        // each before the attackPower division.
        switch (this.battlePhase) {
            case 1:
                startTimer(200);
                break;
            case 2:
                startTimer(750);
                break;
            case 7:
                startTimer(3000);
                break;
            default:
                startTimer(1000);
        }
    }

    private void startTimer(int delay) {
        if (integrityKey4 != SplashCanvas.keyTable[4]) {
            return;
        }
        // attackPower must be nonzero, or this throws ArithmeticException. A power of 2 turns 1000
        // into 500. The timer counts from the current frameTime.
        this.timerDelay = delay / this.attackPower;
        this.deadline = frameTime;
    }

    private void scheduleCurrentAnim() {
        if (integrityKey0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int delay;
        // Above 10, a frame's second value packs a sound and a delay: the tens digit goes to
        // playSound and the units digit is the delay. For example, 35 plays with 3 and waits 5; a
        // value of 10 or less is a plain delay.
        if ((delay = this.animFrames[this.activeSide][this.animState[this.activeSide][2]][this.animState[this.activeSide][1]][1]) > 10) {
            short type;
            // Sound type 6 becomes 5 when the acting unit's first card has 85, 86 or 88 in
            // cardTable column 1.
            if ((type = this.animState[this.activeSide][5]) == 6) {
                byte b = this.cardTable[this.units[this.animState[this.activeSide][4]].slots[0][0]][1];
                if ((b == 85) || (b == 86) || (b == 88)) {
                    type = 5;
                }
            }
            playSound(type, delay / 10);
            delay %= 10;
        }
        // Each delay unit is 80 before dividing by attackPower here, and startTimer divides by it
        // again.
        startTimer(delay * 80 / attackPower);
    }

    private void drawSprites(Graphics g, int slotIndex) {
        if (integrityKey3 != SplashCanvas.keyTable[3]) {
            return;
        }
        short b;
        if ((b = this.animState[slotIndex][1]) >= 0) {
            if ((this.animState[slotIndex][3] & 0x80) == 0) {
                DirectUtils.getDirectGraphics(g);
                // 176 / 2 - 88 is zero, so the shift is scrollOffset alone, and the second side
                // moves the opposite way. The translate after the loop undoes this one, so the two
                // must stay paired.
                int yOffset = this.scrollOffset + 176 / 2 - 88;
                if (slotIndex == 1) {
                    yOffset = -yOffset;
                }
                g.translate(-yOffset, 0);
                int animCount;
                // Frame b draws the pieces from its own start index up to the next frame's start
                // index, so frame b + 1 must exist. Pieces are drawn last to first, which leaves
                // the first piece on top.
                for (int i = (animCount = this.animFrames[slotIndex][this.animState[slotIndex][2]][b + 1][0] - this.animFrames[slotIndex][this.animState[slotIndex][2]][b][0]) - 1; i >= 0; i--) {
                    int animIndex = this.animFrames[slotIndex][this.animState[slotIndex][2]][b][0] + i;
                    // Piece records start at frameLens for this terrain and are three bytes each:
                    // rectangle number, x and y. Masking reads each byte as 0 to 255.
                    int x = this.frameData[this.battleTerrain[slotIndex]][this.frameLens[this.battleTerrain[slotIndex]] + 3 * animIndex + 1] & 0xff;
                    int y = this.frameData[this.battleTerrain[slotIndex]][this.frameLens[this.battleTerrain[slotIndex]] + 3 * animIndex + 2] & 0xff;
                    int frame = this.frameData[this.battleTerrain[slotIndex]][this.frameLens[this.battleTerrain[slotIndex]] + 3 * animIndex] & 0xff;
                    if (slotIndex == 0) {
                        // Rectangle records are four bytes: source x and source y in the sheet,
                        // then width and height. The clip exposes just that area of the sheet,
                        // drawn so its corner lands on the piece position.
                        g.setClip(x, y, this.frameData[this.battleTerrain[slotIndex]][(frame << 2) + 2] & 0xFF, this.frameData[this.battleTerrain[slotIndex]][(frame << 2) + 3] & 0xFF);
                        g.drawImage(this.bulletImages[slotIndex], x - (this.frameData[this.battleTerrain[slotIndex]][frame << 2] & 0xFF), y - (this.frameData[this.battleTerrain[slotIndex]][(frame << 2) + 1] & 0xFF), 20);
                    } else {
                        // The second side is mirrored in position. Its clip starts at 176 - x -
                        // width, and the sheet is anchored TOP | RIGHT (24) instead of TOP | LEFT
                        // (20), so source x counts from the sheet's right edge.
                        g.setClip(176 - x - (this.frameData[this.battleTerrain[slotIndex]][(frame << 2) + 2] & 0xFF), y, this.frameData[this.battleTerrain[slotIndex]][(frame << 2) + 2] & 0xFF, this.frameData[this.battleTerrain[slotIndex]][(frame << 2) + 3] & 0xFF);
                        g.drawImage(this.bulletImages[slotIndex], 176 - x + (this.frameData[this.battleTerrain[slotIndex]][frame << 2] & 0xFF), y - (this.frameData[this.battleTerrain[slotIndex]][(frame << 2) + 1] & 0xFF), 24);
                    }
                }
                g.translate(yOffset, 0);
            }
        }
    }
}
