import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part 4 of 11 of the game screen class: selection, tile lookup, level loading and map drawing.
// The other members of the class are declared in the other parts.
public final class GameScreen extends FullCanvas implements Runnable {

    private static long baseTime;
    public boolean running;
    private WindowSelector boardPanel;
    private boolean dirty;
    public int cursor;
    public final byte[][] slots = new byte[10][2];
    public final byte[] flags;
    public Player3[] units;
    private byte[][] slotPositions;
    private int slotCount;
    public byte[] data;
    public int count;
    public int index;
    private int[] counters;
    private int activeCount;
    public byte[][] cardTable;
    public final byte[] colorIndices;
    public Vector messages;
    private Vector pendingMessages; // pool of reusable byte[2] buffers
    public final byte[][] cellTable;
    public final byte[][] extraData;
    public static int frameCounter;
    public byte[][][] map;
    public final byte[][] indexes;
    public final byte[] flags2;
    private byte[][] layerData;
    private byte blinkPhase;
    private int day;
    private byte winFlag;
    private byte loseFlag;
    private boolean autoMove;
    public short currentState;
    public Player2[] actors;
    private int[] offsetTable;
    public int side;
    private static byte[][] scriptData;
    private int deployed;
    private int scriptPos;
    private int scriptIndex;
    private Image[] images;
    private Image[] frameImages;
    private int frameIndex;
    private int cameraX;
    private int cameraY;
    private int cursorRow;
    private int cursorCol;
    private int targetX;
    private int targetY;
    public short mapWidth2;
    public short levelState;
    private short mapWidth;
    private short mapHeight;
    private short maxCameraX;
    private short maxCameraY;
    private long moveDelay;
    private long lastMove;
    private short clickCount;
    private int bufMid;
    private boolean paused2;
    private boolean paused;
    public Vector[] buckets;
    private short lastTile;
    private boolean hasExtra;
    private byte difficultyLevel;
    private int[] palette;
    private int cursorX;
    private int cursorY;
    private byte[][] blockedRows;
    private byte[][] blockedCols;
    private boolean needsRefresh;
    private int frameTimer;

    // Integrity values compared against SplashCanvas.keyTable; a method does nothing
    // when its value differs.
    public static int guard0 = 50164;
    public static int guard1 = 56495;
    public static int guard2 = 45967;
    public static int guard3 = 22323;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;

    // =================================================================
    // HUD / board rendering helpers
    // =================================================================

    private void clearSlots(int newState) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        activeCount = 0;
        boardPanel.resetAll(true);
        for (int i = 0; i < counters.length; i++) {
            counters[i] = newState;
        }
    }

    private void finishTurn() {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        // The second bar starts at the position returned by the first, so the active slots come
        // first and then the slots up to slotCount.
        int n = updateSlotBar(bufMid, 0, activeCount, false, (byte) 54);
        updateSlotBar(bufMid, n, slotCount, false, (byte) 126);
        dirty = true;
    }

    private void highlightMovable() {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        // Every counter is reset to the free value first, so slots are refilled from nothing. A
        // unit in state 11 that cannot act gets the second fill value.
        clearSlots(10526880);
        for (int i = 0; i < actors[0].count; i++) {
            if (units[actors[0].pieceIds[i]].isActive()) {
                int id = units[actors[0].pieceIds[i]].getSlotId();
                boardPanel.setItem(id, false);
                if (canAct(actors[0].pieceIds[i]))
                    applyAction(id, 16776960);
                else if (units[actors[0].pieceIds[i]].stats[26] == 11)
                    applyAction(id, 16777215);
                else
                    units[actors[0].pieceIds[i]].setState((short) 8);
            }
        }
        finishTurn();
    }

    private void renderPhase() {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        clearSlots(10526880);
        for (int i = 0; i < actors[0].count; i++) {
            if (units[actors[0].pieceIds[i]].isActive()) {
                int id = units[actors[0].pieceIds[i]].getSlotId();
                boardPanel.setItem(id, false);
                if (canAct(actors[0].pieceIds[i]))
                    applyAction(id, 16776960);
                else
                    units[actors[0].pieceIds[i]].setState((short) 8);
            }
        }
        // This second pass runs in reverse and fills the still-free counters until slotCount is
        // reached. Each unit whose counter is filled here moves to state 11 through applyAction.
        for (int i = actors[0].count - 1; i >= 0; i--) {
            if (units[actors[0].pieceIds[i]].isActive()) {
                applyAction(units[actors[0].pieceIds[i]].getSlotId(), 16777215);
            }
        }
        dirty = true;
    }

    private int findSlotOf(int boardId) {
        if (guard1 != SplashCanvas.keyTable[1]) return 0;
        for (int i = 0; i < actors[0].count; i++) {
            if (boardId == units[actors[0].pieceIds[i]].getSlotId())
                return actors[0].pieceIds[i];
        }
        // The result is a unit id, or -1 when no unit of side 0 has this board id.
        return -1;
    }

    private void applyAction(int boardId, int color) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // The counter index is the board id less 35. Clearing is allowed only for units that
        // cannot act, so a slot filled for an acting unit stays filled.
        int result = toggleSlot(boardId - 35, color, findSlotOf(boardId),
                slotCount, !canAct(findSlotOf(boardId)));
        if (result == 1)
            units[findSlotOf(boardId)].setState((short) 11);
        else if (result == 2)
            units[findSlotOf(boardId)].setState((short) 8);
        finishTurn();
    }

    /**
     * Counters holding 10526880 are free. A free counter is filled only while activeCount is below
     * limit and unit is not negative. A filled counter is freed only when allowClear is set. The
     * result is 0 when nothing changed, 1 when a counter was filled and 2 when one was freed, so
     * activeCount always matches the number of filled counters.
     */
    private int toggleSlot(int slot, int color, int unit, int limit, boolean allowClear) {
        if (guard0 != SplashCanvas.keyTable[0]) return 0;
        int result = 0;
        dirty = true;
        if (counters[slot] == 10526880) {
            if (activeCount < limit && unit >= 0) {
                activeCount++;
                counters[slot] = color;
                result = 1;
            }
        } else if (unit >= 0 && allowClear) {
            counters[slot] = 10526880;
            activeCount--;
            result = 2;
        }
        return result;
    }

    private int lookupValue(int key, int target) {
        if (guard6 != SplashCanvas.keyTable[6]) return 0;
        // Entry 8 holds the pair count, and the pairs start at entry 9 as key then value. With i
        // equal to 2, the key is at 13 and the value at 14. The result is 0 when no key matches.
        for (int i = 0; i < cardTable[key][8]; i++) {
            if (cardTable[key][9 + (i << 1)] == target)
                return cardTable[key][9 + (i << 1) + 1];
        }
        return 0;
    }

    private byte[] takeBuffer() {
        if (guard0 != SplashCanvas.keyTable[0]) return null;
        byte[] buf = null;
        // Pooled buffers are reused oldest first, and a fresh two-byte buffer is made only when
        // the pool is empty.
        if (pendingMessages.size() > 0) {
            buf = (byte[]) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
        } else {
            buf = new byte[2];
        }
        return buf;
    }

    public final short addEntry(byte type) {
        if (guard2 != SplashCanvas.keyTable[2]) return 0;
        // Reuse an expired entry of the same type.
        for (int i = messages.size() - 1; i >= 0; i--) {
            byte[] entry = (byte[]) messages.elementAt(i);
            if (entry[0] == type && entry[1] == 0) {
                entry[1] = cardTable[type][6];
                return (short) i;
            }
        }
        // Create a new entry.
        byte[] entry = takeBuffer();
        entry[0] = type;
        entry[1] = cardTable[type][6];
        messages.addElement(entry);
        return (short) (messages.size() - 1);
    }

    /**
     * The loop runs downward, so when two objects share a tile the lower index is written last and
     * is the one kept.
     */
    private void resetTileIndexes() {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        clearLayer(2, (byte) -1);
        for (int i = frameCounter - 1; i >= 0; i--)
            map[extraData[i][0]][extraData[i][1]][2] = (byte) i;
    }

    public final void relocateActor(Player3 actor) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        cancelSelection();
        // The old owner's pieces lose the cell's bonus before ownership changes, and the pieces of
        // the current side then gain it.
        byte idx = map[actor.stats[1]][actor.stats[2]][2];
        if (idx != -1) {
            byte owner = extraData[idx][3];
            byte type = extraData[idx][2];
            if (owner != -1) {
                Player2 previous = actors[owner];
                for (int i = previous.count - 1; i >= 0; i--)
                    Player2.board.units[previous.pieceIds[i]].removeEffects(Player2.board.cellTable[type], 7);
            }
            extraData[idx][3] = (byte) actor.stats[3];
            Player2 current = actors[side];
            for (int i = current.count - 1; i >= 0; i--)
                Player2.board.units[current.pieceIds[i]].applyEffects(Player2.board.cellTable[type], 7);
        }
    }

    public final boolean isInBounds(int tx, int ty) {
        if (guard6 != SplashCanvas.keyTable[6]) return false;
        return tx >= 0 && tx < mapWidth2 && ty >= 0 && ty < levelState;
    }

    public final void clearLayer(int layer, byte value) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // This always covers a fixed 20 by 20 grid whatever the level size, and it writes -1 into
        // the layer.
        for (int col = 0x13; col >= 0; col--) {
            for (int row = 0x13; row >= 0; row--)
                map[col][row][layer] = -1;
        }
    }

    /**
     * This fills only flags2[2] and flags2[4]. An object on the tile takes precedence over the
     * terrain class.
     */
    public final void fillTileStats(int col, int row) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        byte idx = map[col][row][2];
        if (idx != -1) {
            byte[] stats = cellTable[extraData[idx][2]];
            flags2[2] = stats[4];
            flags2[4] = stats[5];
        } else {
            flags2[2] = indexes[getTileCost(col, row)][0];
            flags2[4] = 0;
        }
    }

    public final void placeOnTile(Player3 actor, int buffId) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        prepareActor(actor, buffId);
        int px = actor.pixelX, py = actor.pixelY;
        fillTileStats(px / 22, py / 22);
        actor.applyEffects(flags2, 0);
    }

    private static void prepareActor(Player3 actor, int buffId) {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        if (!actor.isRaceB()) actor.equipItem(buffId);
        actor.equipItem(2);
    }

    public final void restoreOnTile(Player3 actor, int buffId) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        restoreActor(actor, buffId);
        int px = actor.pixelX, py = actor.pixelY;
        // The tile is read from the current pixel position. The removal therefore cancels
        // placeOnTile only if the actor has not changed tile since then. For example, a pixel x of
        // 50 gives column 2.
        fillTileStats(px / 22, py / 22);
        actor.removeEffects(flags2, 0);
    }

    private static void restoreActor(Player3 actor, int buffId) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        if (!actor.isRaceB()) actor.useItem(buffId);
        actor.useItem(2);
    }

    /**
     * Cards whose entry 6 is 0 never expire. Other slots count down once per call and are cleared
     * when they reach 0 or less.
     */
    public final boolean expireEffect(Player3 actor, int idx) {
        if (guard6 != SplashCanvas.keyTable[6]) return false;
        byte[] slot = actor.slots[idx];
        if (slot != null) {
            byte[] card = cardTable[slot[0]];
            if (card[6] != 0) {
                slot[1]--;
                if (slot[1] <= 0) {
                    actor.clearSlot(idx);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A negative value in layer 3 blocks the tile. A tile occupied by any unit other than this
     * actor also blocks it.
     */
    public final boolean canPass(Player3 actor, int col, int row) {
        if (guard4 != SplashCanvas.keyTable[4]) return false;
        if (map[col][row][3] < 0) return false;
        byte idx = map[col][row][1];
        if (idx != -1 && idx != actor.stats[0]) return false;
        return true;
    }

    /**
     * A cost of 127 marks the tile as impassable. A unit of a non-allied side blocks the move
     * unless the mover's stats[4] is 4, and an object of type 10 always blocks it.
     */
    private int moveCost(Player3 actor, int tx, int ty) {
        if (guard4 != SplashCanvas.keyTable[4]) return 0;
        if (actor != null) {
            byte actorId = map[tx][ty][1];
            if (actorId != -1) {
                Player3 other = units[actorId];
                if (actor.stats[4] != 4) {
                    int ownerSide = actor.stats[3];
                    Player2 owner = actors[ownerSide];
                    int otherSide = other.stats[3];
                    if (owner.ownedBy[otherSide] == 0)
                        return 127;
                }
            }
        }
        byte cellIdx = map[tx][ty][2];
        if (cellIdx != -1 && extraData[cellIdx][2] == 10)
            return 127;
        return indexes[getTileCost(tx, ty)][1];
    }

    /**
     * The thresholds are tested from high to low, so the first match gives the class; a tile value
     * of 30, for example, gives class 5. Values outside the map, negative values and values of 50
     * or more all give 9.
     */
    public final int getTileCost(int x, int y) {
        if (guard0 != SplashCanvas.keyTable[0]) return 0;
        if (!isInBounds(x, y)) return 9;
        byte b = map[x][y][0];
        if (b >= 50) return 9;
        if (b >= 47) return 8;
        if (b >= 37) return 7;
        if (b >= 35) return 6;
        if (b >= 28) return 5;
        if (b >= 21) return 4;
        if (b >= 19) return 3;
        if (b >= 10) return 2;
        if (b >= 5)  return 1;
        if (b < 0)   return 9;
        return 0;
    }

    private void startLevel() {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        stopSound();
        playSoundOnce(11, 1);
        try {
            // resetState runs even when loading throws.
            loadLevel(day, true);
        } catch (Exception e) {}
        resetState(0);
    }

    private void resetState(int scriptIndex) {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        index = -1;
        deployed = 0;
        scriptPos = 0;
        this.scriptIndex = scriptIndex;
        refreshScroll();
        side = -1;
        enterState((short) 0x1F);
        paused = false;
    }

    /**
     * Reads must follow the file order exactly, because every field comes from the same stream.
     * The order is: width and height in tiles, tiles row by row, objects, alliance bytes, two
     * actor blocks, two record lists, a script, slot positions, and then the full-load fields.
     */
    private void loadLevel(int level, boolean fullLoad) throws IOException {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        index = -1;
        autoMove = false;
        needsRefresh = false;
        clearLayer(1, (byte) -1);
        clearLayer(3, (byte) -1);
        ((UnitAi)actors[1]).reset();
        ((UnitAi)actors[2]).reset();
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/level" + level);
        DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        this.mapWidth2 = (short)dataInputStream.readByte();
        this.levelState = (short)dataInputStream.readByte();
        this.mapWidth = (short)(this.mapWidth2 * 22);
        this.mapHeight = (short)(this.levelState * 22);
        // The screen is 176 by 208 pixels. A 10-tile-wide map is 220 pixels, which gives a maximum
        // camera x of 44.
        this.maxCameraX = (short)(this.mapWidth - 176);
        this.maxCameraY = (short)(this.mapHeight - 208);
        for (int i = 0; i < this.levelState; ++i) {
            for (int j = 0; j < this.mapWidth2; ++j) {
                // The file stores tiles row by row, but map is indexed [column][row].
                this.map[j][i][0] = (byte)(0 + dataInputStream.readByte());
            }
        }
        frameCounter = dataInputStream.read();
        for (int k = 0; k < frameCounter; ++k) {
            for (int l = 0; l < 4; ++l) {
                // Each object record is four bytes, read in the order column, row, type and owner;
                // an owner of -1 means the object is unowned.
                this.extraData[k][l] = (byte)dataInputStream.read();
            }
        }
        for (int u = 39; u >= 0; --u) {
            final Player3 actor;
            if ((actor = this.units[u]).stats[3] != 0) {
                actor.setState((short)3);
            }
            else {
                actor.reset();
            }
        }
        for (int pair = 0; pair < 3; ++pair) {
            int allied = 0;
            if (dataInputStream.readByte() != 0) {
                allied = 1;
            }
            // Each alliance byte is written both ways so that the two ownedBy entries of a pair
            // always agree; any nonzero byte counts as allied.
            this.actors[this.layerData[pair][0]].ownedBy[this.layerData[pair][1]] = (byte)allied;
            this.actors[this.layerData[pair][1]].ownedBy[this.layerData[pair][0]] = (byte)allied;
        }
        this.actors[1].load(dataInputStream, false);
        this.actors[2].load(dataInputStream, false);
        this.cursorX = dataInputStream.readByte();
        readRecords(dataInputStream, this.blockedRows, this.cursorX);
        this.cursorY = dataInputStream.readByte();
        readRecords(dataInputStream, this.blockedCols, this.cursorY);
        // This must come after the object records are read, since it indexes their positions into
        // map layer 2.
        resetTileIndexes();
        this.side = 0;
        for (int scriptLength = 0xFF & dataInputStream.readByte(), m = 0; m < scriptLength; ++m) {
            GameScreen.scriptData[1][m] = dataInputStream.readByte();
        }
        this.slotCount = 0;
        for (int positions = dataInputStream.readByte(), n = 0; n < positions; ++n) {
            this.slotPositions[this.slotCount][0] = dataInputStream.readByte();
            this.slotPositions[this.slotCount][1] = dataInputStream.readByte();
            ++this.slotCount;
        }
        this.hasExtra = (compactIndex(this.day) >= 9);
        if (fullLoad) {
            this.winFlag = (byte)dataInputStream.readByte();
            this.loseFlag = (byte)dataInputStream.readByte();
            this.actors[0].load(dataInputStream, false);
            this.actors[0].collectPieces();
            // Each unit of this byte adds 50 to lastTile, so a byte of 3 adds 150.
            this.lastTile += dataInputStream.read() * 0x32;
            for (int entries = dataInputStream.read(), n = 0; n < entries; ++n) {
                addToPile(this.buckets, this.addEntry((byte)dataInputStream.read()));
            }
            for (int scriptLength = 0xFF & dataInputStream.readByte(), n = 0; n < scriptLength; ++n) {
                GameScreen.scriptData[0][n] = dataInputStream.readByte();
            }
            if (this.hasExtra) {
                ++this.difficultyLevel;
            }
        }
        prepareStage(compactIndex(level));
        renderPhase();
        resourceAsStream.close();
        this.scrollView(0, 0, 22);
    }

    // ---- drawing ----

    private void drawUnitAt(Graphics g, int x, int y, int unitIdx) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        Player3 unit = this.units[unitIdx];
        // The label sits 34 pixels above the tile and moves with unit.extra. Nothing is drawn
        // while extra is 0.
        y = y - 22 - 12 + unit.extra;
        x += 10;
        if (unit.extra != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(this.palette[8]);
            g.fillRect(x - 3, y + 1, 17, 9);
            // Anchor 24 is TOP|RIGHT, 20 is TOP|LEFT, 33 is BOTTOM|HCENTER and 36 is BOTTOM|LEFT.
            g.drawImage(this.images[unit.icon], x, y, 24);
            this.drawIconPanel(g, unit.effectValue, x + 6, y, 1, false, this.palette[0]);
        }
    }

    private void drawActor(Graphics g, Player3 unit, int x, int y) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        this.drawSprite(g, x, y, unit.stats[4], unit.getFrame(false), unit.stats[3], 36);
    }

    private void paintLevel(Graphics g) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // Nine columns and eleven rows of 22 pixels cover 176 by 208 with a partly shown tile on
        // each edge. For example, 11 rows give 242 pixels, against 208 plus up to 21 pixels of
        // offset.
        int firstCol = this.cameraX / 22;
        int firstRow = this.cameraY / 22;
        int cols = 9;
        int rows = 11;
        int offsetX = this.cameraX % 22;
        int offsetY = this.cameraY % 22;
        int cellY = 0;
        int cellX = 0;
        g.drawImage(this.frameImages[this.frameIndex], 0, 0, 20);
        if (firstCol + 9 >= this.mapWidth2) {
            cols = this.mapWidth2 - firstCol;
        }
        if (firstRow + 11 >= this.levelState) {
            rows = this.levelState - firstRow;
        }
        // frameTimer cycles through 0, 1 and 2 to pick the animation frame of the flag.
        if (++this.frameTimer >= 3) {
            this.frameTimer = 0;
        }
        for (int col = 0; col < cols; col++) {
            int tileX = firstCol + col;
            for (int row = 0; row < rows; row++) {
                int tileY = firstRow + row;
                int screenX = cellX - offsetX;
                int screenY = cellY - offsetY;
                byte objectIdx = this.map[tileX][tileY][2];
                int flagImage = 38;
                if (objectIdx != -1) {
                    byte type = this.extraData[objectIdx][2];
                    byte owner;
                    if ((owner = this.extraData[objectIdx][3]) != -1) {
                        flagImage = this.offsetTable[owner];
                    }
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(this.images[this.cellTable[type][0]], screenX + 11, screenY + 22, 33);
                    if (this.cellTable[type][6] == 1) {
                        g.drawImage(this.images[flagImage + this.frameTimer], screenX + this.cellTable[type][2], screenY - 22 + this.cellTable[type][3], 36);
                    }
                }
                byte unitIdx;
                if ((unitIdx = this.map[tileX][tileY][1]) != -1 && unitIdx != this.index) {
                    Player3 actor = this.units[unitIdx];
                    if (actor.stats[3] == Player3.board.side && actor.stats[25] == 0 || actor.stats[26] == 13) {
                        this.drawSprite(g, screenX, screenY + 22 - 1, 10, actor.stats[4], actor.stats[3], 36);
                    }
                    else {
                        this.drawActor(g, actor, screenX, screenY + 22 - 1);
                    }
                    this.drawUnitAt(g, cellX - offsetX, cellY - offsetY + 22 - 1, unitIdx);
                }
                if (this.index != -1) {
                    Player3 moving = this.units[this.index];
                    int relX = moving.pixelX - this.cameraX;
                    // The moving unit is drawn in the row its pixel y falls in; a pixel y of 44
                    // gives row 43/22+1 = 2. It is skipped when more than a tile off screen
                    // horizontally.
                    if (tileY == (moving.pixelY - 1) / 22 + 1 && moving.stats[26] != 4 && relX >= -22 && relX <= 176) {
                        this.drawActor(g, moving, relX, moving.pixelY - this.cameraY + 22 - 1);
                        this.drawUnitAt(g, this.units[this.index].pixelX - this.cameraX, this.units[this.index].pixelY - this.cameraY + 22 - 1, this.index);
                    }
                }
                cellY += 22;
            }
            cellY = 0;
            cellX += 22;
        }
        // Units in states 1, 2, 10 and 12 are drawn again on top only while no unit is moving and
        // no side is set.
        if (this.index >= 0 || this.side >= 0) {
            return;
        }
        for (int n = 39; n >= 0; --n) {
            if (n != this.index) {
                final Player3 actor;
                final short state = (actor = this.units[n]).stats[26];
                if (state == 1 || state == 10 || state == 12 || state == 2) {
                    this.drawActor(g, actor, actor.pixelX - this.cameraX, actor.pixelY - this.cameraY + 22 - 1);
                }
            }
        }
    }

    private void paintCursor(Graphics graphics) {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        // cursorRow and cursorCol are used here as x and y pixel positions.
        graphics.drawImage(this.images[23 + this.blinkPhase], this.cursorRow - this.cameraX - 1, this.cursorCol - this.cameraY - 1, 20);
    }

    private boolean moveViewTowards(int col, int row, int step) {
        if (guard7 != SplashCanvas.keyTable[7]) return false;
        final short targetPx = (short)(col * 22);
        final short targetPy = (short)(row * 22);
        final byte dirX = sign(targetPx - this.cursorRow);
        final byte dirY = sign(targetPy - this.cursorCol);
        // Each axis moves by step and snaps to the target once within step, so it never
        // overshoots. With a position of 30, a target of 44 and a step of 22, the next value 52 is
        // within 8 and snaps to 44.
        int nextX = this.cursorRow + step * dirX;
        int nextY = this.cursorCol + step * dirY;
        if (Math.abs(targetPx - nextX) < step) {
            nextX = targetPx;
        }
        if (Math.abs(targetPy - nextY) < step) {
            nextY = targetPy;
        }
        this.scrollView(nextX, nextY, 22);
        // The method returns true only when both axes have reached the tile.
        if (targetPx == nextX && targetPy == nextY) {
            return true;
        }
        return false;
    }

    // ---- scripts / input ----

    public final void setScrollTarget(int x, int y) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        this.targetX = x;
        this.targetY = y;
        // Re-entering state 160 is skipped, so repeated calls only replace the target.
        if (this.currentState != 160) {
            this.enterState((short)160);
        }
    }

    private void updateFlags(short pressed) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        // Bits 1 and 2 are opposite directions, as are bits 4 and 8.
        short bits = (short)(pressed | this.clickCount);
        // A newly pressed direction clears the opposite one.
        if ((pressed & 1) != 0) {
            bits &= 0xfffd;
        } else if ((pressed & 2) != 0) {
            bits &= 0xfffe;
        }
        if ((pressed & 4) != 0) {
            bits &= 0xfff7;
        } else if ((pressed & 8) != 0) {
            bits &= 0xfffb;
        }
        this.clickCount = bits;
        // lastMove is set two move delays before baseTime. A delay of 100 and a baseTime of 5000
        // give 4800.
        this.lastMove = GameScreen.baseTime - (this.moveDelay << 1);
    }

    private void scrollView(int x, int y, int margin) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        this.centerCamera(x, y, margin, margin);
    }
}
