import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    // ── input ────────────────────────────────────────────────────────── //
    private int[]   keyCodes    = { '4', -3, '6', -4, '2', -1, '8', -2, '5', -5, '1', '3', '7', '9', -6, -7, '#', '*', '0', -11 };
    private int[]   keyMasks    = {  1,   1,   2,   2,   4,   4,   8,   8,  16,  16,   5,   6,   9,  10,  32,  64, 128, 256, 512, 1024 };
    /**
     * Bitwise OR of held keys; the largest mask, 1024, fits in a short.
     */
    private short   keyState;

    // ── core ─────────────────────────────────────────────────────────── //
    public boolean          running;
    private Random          random;             // RNG instance
    private WindowSelector  menu;               // current selection window
    private boolean         menuDirty;          // true = skip the next cursor reset
    private boolean         dirty;              // set when the action menu is rebuilt

    // ── movement / pathfinding ───────────────────────────────────────── //
    public int              cursor;             // index of the last path step in slots
    /**
     * With ten rows, a path holds at most ten tiles including the mover's own.
     */
    public final byte[][]   slots = new byte[10][2];   // path steps
    private int             maxMove;            // largest reach of the mover's two slots
    private Player3            mover;              // unit currently being pathfound
    private byte[][]        rangeBuf = new byte[2][2];  // [slot][0=min,1=max]
    public final byte[]     flags;              // slot used for each range entry

    // ── units / actors ───────────────────────────────────────────────── //
    public Player3[]            units;
    public byte[]           data;   // target list
    public int              count;  // number of entries in target list
    private int             orderIndex;
    public int              index;  // cursor: index into units[]
    private Player3            attacker;
    private Player3            defender;
    public byte[][]         cardTable;  // card effect table
    public final byte[]     colorIndices;
    public Vector           messages;
    /**
     * Layer 3 holds a move budget. A value of 0 or more is reachable with that many points left,
     * -1 is unreached, and -2 or less is in attack range only.
     */
    public byte[][][]       map;    // [x][y][layer]: 1=unit index, 3=move cost
    public final byte[][]   indexes;
    public short            currentState;
    private short           lastScreen; // location/screen state
    public short            nextState;
    private boolean         canAttackFlag;
    private boolean         canWaitFlag;
    private boolean         canCancelFlag;
    public Player2[]           actors;
    private Image[]         images;

    // ── cursor / selection ───────────────────────────────────────────── //
    private int             cursorRow;  // pixel row
    private int             cursorCol;  // pixel col
    private byte            attackPower;
    private Player3[]           activeEntities;
    private boolean[]       battleFlags;    // [1]=counterHit
    private boolean         paused;
    // ── combat animation ─────────────────────────────────────────────── //
    private short[][][][]   animFrames;
    private short[][][][]   frameList ;
    private byte            scrollOffset;
    private short[][]       animState;       // [side][3]=effectMask,[4]=unitIdx

    // ── battle resolver ──────────────────────────────────────────────── //
    private int             activeSide;
    private byte[]          battleDamage;   // damage to each side
    private Player3           attacker2;      // resolved battle subject (may differ from attacker)
    private Player3           defender2;      // resolved battle target  (may differ from defender)
    private int[]           battleTerrain;  // [0]=attacker2, [1]=defender2
    // ── camera / screen ──────────────────────────────────────────────── //
    private int             cellInfo;           // unit index under the cursor
    private int[]           palette;

    // ── integrity guards ─────────────────────────────────────────────── //
    public static int guard0 = 50164;
    public static int guard1 = 56495;
    public static int guard2 = 45967;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;

    private void refreshCellInfo() {
        if (guard2 != SplashCanvas.stage[2]) return;
        int iIndex, jIndex;
        cellInfo = map[iIndex = cursorRow / 22][jIndex = cursorCol / 22][1];
        // An empty cell (negative) falls back to actors[0].pieceIds[0].
        if(cellInfo<0) cellInfo=actors[0].pieceIds[0];
        enterState((short)506);
    }

    public final void keyPressed(int keyCode) {
        if (guard6 != SplashCanvas.stage[6]) return;
        for (int k = keyCodes.length-1; k >= 0; k--) {
            if (keyCode == keyCodes[k]) { keyState |= keyMasks[k]; return; }
        }
    }

    /**
     * Releasing a diagonal key clears both of its bits, even if one of those direction keys is
     * still held.
     */
    public final void keyReleased(int keyCode) {
        if (guard1 != SplashCanvas.stage[1]) return;
        for (int k = keyCodes.length-1; k >= 0; k--) {
            if (keyCode == keyCodes[k]) { keyState &= ~keyMasks[k]; return; }
        }
    }
    // ── cancel ──────────────────────────────────────────────────── //
    public final void cancelSelection() {
        if (guard4 != SplashCanvas.stage[4]) return;
        // Must happen before index is cleared to -1 below.
        units[index].setMode((short) 5);
        setPending(3, (byte) -1);
        index = -1;
        enterState((short) 29);
        refreshTileInfo();
    }

    // ── random ───────────────────────────────────────────────────── //
    public final int randomInt(int limit) {
        if (guard7 != SplashCanvas.stage[7]) return 0;
        // A limit of 100 gives a divisor of 21474836, so the quotient spans -100 to 100 and the
        // result spans 0 to 100. A limit of 0 or less returns 0.
        return limit > 0 ? Math.abs(random.nextInt() / (Integer.MAX_VALUE / limit)) : 0;
    }
    // ── sign ────────────────────────────────────────────────────── //
    public static byte sign(int value) {
        if (guard1 != SplashCanvas.stage[1]) return 0;
        return (byte)(value < 0 ? -1 : (value > 0 ? 1 : 0));
    }
    // ── menu visibility ──────────────────────────────────────────── //
    private void setMenuPair(int IndexA, boolean showA) {
        if (guard6 != SplashCanvas.stage[6]) return;
        // Exactly one of each pair is flagged: IndexA+1 when showA is true, otherwise IndexA.
        menu.setFlag(IndexA,     !showA);
        menu.setFlag(IndexA + 1,  showA);
    }

    // ── rebuild action menu from current canAttackFlag/canWaitFlag/canCancelFlag ────────────────── //
    private void scrollMenu(boolean direction) {
        if (guard5 != SplashCanvas.stage[5]) return;
        dirty = true;
        setMenuPair(234, canAttackFlag);
        setMenuPair(236, canWaitFlag);
        menu.setFlag(238, true);
        menu.setFlag(239, true);
        setMenuPair(240, canCancelFlag);
        if (direction) menu.focus--; else menu.focus++;
        if (canWaitFlag) {
            if (lastScreen == 60)  { playSoundOnce(12, 1);  }
            else if (lastScreen == 507) playSoundOnce(13, -1);
        } else {
            stopSound();
        }
        // Makes the next measureMenu skip its resetCursor(true), keeping the focus moved above.
        menuDirty = true;
        menu.resetCursor(false);
    }


    private void measureMenu(WindowSelector wmSelect, boolean allRows) {
        if (guard6 != SplashCanvas.stage[6]) return;
        int oz;
        // Visible rows (flag 0), capped at windowSize, set the height at 13 pixels each plus 4, so
        // three rows give 43.
        if ((oz = wmSelect.countZerosUpTo(0, wmSelect.size - 1)) > wmSelect.windowSize)
            oz = wmSelect.windowSize;
        int wMax = 0, len;
        // With allRows set, hidden lines also count, so the width stays fixed as items toggle.
        for (int i = 0; i < wmSelect.size; i++)
            if ((allRows || wmSelect.flags[i] == 0)
                    && (len = measureLine(wmSelect.values[i])) > wMax) wMax = len;
        wmSelect.spareCountA = wMax + 8;
        wmSelect.spareCountB = (oz * 13) + 4;
        if (!menuDirty) wmSelect.resetCursor(true);
        menuDirty = false;
    }

    private void drawFrame(Graphics drawGraphicsBottomMiddle, int centerX, int dx, int width, int dw) {
        if (guard5 != SplashCanvas.stage[5]) return;
        // Resets the clip to the full 176 by 208 screen so a narrower clip left by earlier drawing
        // cannot cut the frame.
        drawGraphicsBottomMiddle.setClip(0, 0, 176, 208);
        drawGraphicsBottomMiddle.setColor(palette[8]);
        drawGraphicsBottomMiddle.fillRect(centerX - 3, dx - 3, width + 6, dw + 6);
        drawGraphicsBottomMiddle.setColor(palette[9]);
        drawGraphicsBottomMiddle.drawRect(centerX, dx, width, dw);
        drawGraphicsBottomMiddle.drawRect(centerX-4, dx-4, width+7, dw+7);
        drawGraphicsBottomMiddle.setColor(palette[10]);  //提亮
        drawGraphicsBottomMiddle.drawRect(centerX - 3, dx - 3, width + 7, dw + 7);
        drawGraphicsBottomMiddle.drawLine(centerX, dx, centerX, dx + dw);
        drawGraphicsBottomMiddle.setColor(0);  // 压暗
        drawGraphicsBottomMiddle.drawLine(centerX, dx + dw +5, centerX + width, dx + dw +5);
        drawGraphicsBottomMiddle.drawLine(centerX + width +5, dx, centerX + width +5, dx + dw);
        // Anchors 20, 24, 36 and 40 are top-left, top-right, bottom-left and bottom-right. 17 and
        // 33 centre horizontally, and 6 and 10 centre vertically.
        drawGraphicsBottomMiddle.drawImage(images[62], centerX - 4, dx - 4, 20);
        drawGraphicsBottomMiddle.drawImage(images[62], centerX + width +6, dx - 4, 24);
        drawGraphicsBottomMiddle.drawImage(images[62], centerX - 4, dx + dw +6, 36);
        drawGraphicsBottomMiddle.drawImage(images[62], centerX + width +6, dx + dw +6, 40);
        drawGraphicsBottomMiddle.drawImage(images[61], centerX + width / 2, dx+1, 33);
        drawGraphicsBottomMiddle.drawImage(images[58], centerX + width / 2, dx + dw, 17);
        drawGraphicsBottomMiddle.drawImage(images[59], centerX+1, dx+ dw / 2, 10);
        drawGraphicsBottomMiddle.drawImage(images[60], centerX+ width, dx+ dw / 2, 6);
    }

    private void drawMenu(Graphics drawGraphicsBottomMiddle, WindowSelector wmSelect, int centerX, int dx, boolean showBox, int hi, int[] itemColorTable) {
        if (guard7 != SplashCanvas.stage[7]) return;
        int nDrawn, len, wB, hB;
        wB = wmSelect.spareCountA;
        hB = wmSelect.spareCountB;
        nDrawn = dx + 4;
        // A header line widens the box to at least its text plus 8 and adds a 13-pixel row.
        if (hi >= 0) {
            len = measureLine(hi) + 4 + 4;
            if (wmSelect.spareCountA < len) wB = len;
            hB += 13;
        }
        drawGraphicsBottomMiddle.setColor(0);  // 阴影
        drawGraphicsBottomMiddle.fillRect(centerX-10+3, dx-10+3, wB+20, hB+20);
        // filled box with a four-pixel border, outer and inner rings in the light colour
        int frameH = hB + 14;
        int frameW = wB + 14;
        int frameY = dx - 7;
        int frameX = centerX - 7;
        drawGraphicsBottomMiddle.setClip(0, 0, 176, 208);
        drawGraphicsBottomMiddle.setColor(palette[8]);
        drawGraphicsBottomMiddle.fillRect(frameX, frameY, frameW, frameH);
        for (int ring = 0; ring < 4; ring++) {
            if (ring != 0 && ring != 3) drawGraphicsBottomMiddle.setColor(palette[10]);
            else drawGraphicsBottomMiddle.setColor(palette[9]);
            drawGraphicsBottomMiddle.drawRect(frameX - ring, frameY - ring, frameW + (ring << 1), frameH + (ring << 1));
        }
        drawGraphicsBottomMiddle.drawImage(images[65], centerX+ wB / 2, dx +2-10+4-1, 33);
        drawGraphicsBottomMiddle.drawImage(images[64], centerX+ wB / 2, dx +hB+10-1-4+1, 17);
        if (hi >= 0) {
            nDrawn -= 6;
            drawLineInRect(drawGraphicsBottomMiddle, hi, centerX + wB / 2, nDrawn -2, 1, 16777215);
            drawGraphicsBottomMiddle.setClip(0, 0, 176, 208);
            drawGraphicsBottomMiddle.setColor(palette[9]);  //提亮
            drawGraphicsBottomMiddle.drawLine(centerX, nDrawn + 12 -2, centerX + wB, nDrawn + 12 -2);
            nDrawn += 19;
        }
        int windowBase = wmSelect.current;
        int idx = 0;
        int rowStartY = nDrawn;
        // Runs at least once. It walks every row from current onward; hidden rows are skipped
        // without advancing, and only the first windowSize visible rows get text.
        do {
            if (wmSelect.flags[windowBase] == 0) {
                if (windowBase == wmSelect.focus) {
                    drawGraphicsBottomMiddle.setColor(palette[9]);  //提亮
                    drawGraphicsBottomMiddle.setClip(0, 0, 176, 208);
                    drawGraphicsBottomMiddle.drawLine(centerX - 4,nDrawn -1, centerX + wB +4,nDrawn -1);
                    drawGraphicsBottomMiddle.drawLine(centerX - 4, nDrawn -4 + 13 +1, centerX + wB +4, nDrawn -4 + 13 +1);
                    drawGraphicsBottomMiddle.drawImage(images[63], centerX-4,nDrawn -2, 24);
                    drawGraphicsBottomMiddle.drawImage(images[63], centerX+ wB +4+1,nDrawn -2, 20);
                }
                if (idx < wmSelect.windowSize) {
                    int color = itemColorTable != null ?
                            itemColorTable[windowBase] : 16777215;
                    drawLineInRect(drawGraphicsBottomMiddle, wmSelect.values[windowBase], centerX + 4, nDrawn, 4, color);
                    nDrawn += 13;
                }
                idx++;
            }
            windowBase++;
        } while (windowBase < wmSelect.size);
        // A scroll marker is drawn once the visible rows counted plus the start index exceed
        // windowSize.
        if (idx + wmSelect.current > wmSelect.windowSize) {
            drawGraphicsBottomMiddle.setClip(0, 0, 176, 208);
            drawMarker(drawGraphicsBottomMiddle, centerX + wB, rowStartY + 6 - 4, 4,
                    (hB - 13 - rowStartY) + dx + 4, wmSelect.focus, windowBase, palette[9]);
        }
    }

    public final boolean tryReach(int sx, int sy) {
        if (guard5 != SplashCanvas.stage[5]) return false;
        cursor = -1;
        // A -1 tile was never reached. The path is recorded backwards from the target, then its
        // last entry, the mover's own tile, is dropped. Next to the start, cursor goes from 1 to 0
        // and true is returned; on the start itself it goes from 0 to -1 and false is returned.
        if (map[sx][sy][3] == -1) return false;
        slots[++cursor][0] = (byte)sx;
        slots[cursor][1] = (byte)sy;
        expandPath(slots[cursor]);
        return --cursor >= 0;
    }

    private void expandPath(byte[] cx) {
        if (guard1 != SplashCanvas.stage[1]) return;
        int bestDir=0; byte bestCost;
        byte startCost = bestCost = map[cx[0]][cx[1]][3];
        int nX, nY; byte bv;
        // Greedy ascent to the strictly highest neighbour. On ties the first direction scanned,
        // counting down from 3, wins. The ascent stops where no neighbour is higher.
        for (int d = 3; d >= 0; d--) {  //倒序
            nX = cx[0] + Player3.directions[d][0]; nY = cx[1] + Player3.directions[d][1];
            if (isInBounds(nX, nY) && (bv = map[nX][nY][3]) > bestCost) { bestCost = bv; bestDir = d; }
        }
        if (bestCost != startCost) {
            slots[++cursor][0] = (byte)(cx[0] + Player3.directions[bestDir][0]);
            slots[cursor][1] = (byte)(cx[1] + Player3.directions[bestDir][1]);
            expandPath(slots[cursor]);
        }
    }

    public final void computeReach(Player3 unit) {
        if (guard0 != SplashCanvas.stage[0]) return;
        unit.equipItem(2);
        short sx, sy;
        count = 0;
        orderIndex = 0;
        // The mover's own tile starts with its full budget, derived[2], and tryReach climbs the
        // budgets back toward it.
        map[(sx = unit.stats[1])][(sy = unit.stats[2])][3] = unit.derived[2];
        maxMove = Math.max( unit.getSlotStat(0, 1), unit.getSlotStat(1, 1));
        mover = unit;
        spreadCost(sx, sy);
        // Range marks on tiles with a step cost of 127 or more are cleared to -1, so only passable
        // tiles keep them.
        for (int ix = 19; ix >= 0; ix--) {  //倒序
            for (int iy = 19; iy >= 0; iy--) {  //倒序
                if (map[ix][iy][3] <= -2 && stepCost(null, ix, iy) >= 127)
                    map[ix][iy][3] = -1;
            }
        }
        unit.useItem(2);
    }

    private void spreadCost(int cx, int cy) {
        if (guard0 != SplashCanvas.stage[0]) return;
        byte baseCost = map[cx][cy][3];

        short st4;

        boolean blocked, adjBlocked; int cost; int costAvail;
        adjBlocked = blocked = false;
        int nX, nY; byte ev;
        for (int d = 3; d >= 0; d--) {  //倒序
            nX = cx + Player3.directions[d][0]; nY = cy + Player3.directions[d][1];
            if (isInBounds(nX, nY)) {
                cost      = stepCost(mover, nX, nY);
                costAvail = baseCost - cost;
                st4 = mover.stats[4];
                // Terrain whose cost equals indexes[2][1] is closed to movers with stats[4] of 0
                // or 9, whatever budget is left.
                if (cost == indexes[2][1] && (st4 == 0 || st4 == 9)) costAvail = -1;
                if (costAvail >= 0) {
                    // A neighbour is rewritten when it is unreached or when this route leaves more
                    // points, then it is searched again. A tile may therefore be visited several
                    // times before its best budget settles.
                    if ((ev = map[nX][nY][3]) <= -1 || ev < costAvail) {
                        if (ev == -1) adjBlocked = true;
                        map[nX][nY][3] = (byte)costAvail;
                        spreadCost(nX, nY);
                    }
                } else {
                    blocked = true;   /* 此地无路了 */
                }
            }
        }

        // Attack-range marks spread from this tile unless it just opened a neighbour that was at
        // -1 while no neighbour was out of budget.
        if (!adjBlocked || blocked) applyZoneOfControl(cx, cy, maxMove);

    }

    private void fillRangeBounds(int slot, Player3 unit) {
        if (guard4 != SplashCanvas.stage[4]) return;
        for (int k = 1; k >= 0; k--)
            rangeBuf[slot][k] = (byte)unit.getSlotStat(flags[slot], k);
    }

    public final void computeRange(Player3 Unit) {
        if (guard4 != SplashCanvas.stage[4]) return;
        // The scan radius is the largest bound of either slot; minimum bounds count too.
        byte maxRange = 0;
        for (int s = 1; s >= 0; s--) {
            fillRangeBounds(s, Unit);
            for (int k = 1; k >= 0; k--)
                if (rangeBuf[s][k] > maxRange) maxRange = rangeBuf[s][k];
        }
        markRange(Unit, maxRange);
    }

    private void markRange(Player3 exceptUnit, int maxRange) {
        if (guard1 != SplashCanvas.stage[1]) return;
        short sx, sy; sx=exceptUnit.pixelX; sx/=22; sy=exceptUnit.pixelY; sy/=22;
        count = 0;
        orderIndex = 0;
        int dist; byte uidx;
        // Scans the square around the unit but keeps only Manhattan distances inside a slot's min
        // to max band, skipping its own tile. Slot 1 is tested first, and break stops a unit from
        // being listed twice.
        for (int x=sx-maxRange; x<=sx+maxRange; x++) {
            for (int y=sy-maxRange; y<=sy+maxRange; y++) {
                if (isInBounds(x, y) && (dist = Math.abs(sx - x) + Math.abs(sy - y)) != 0 )
                    for (int s = 1; s >= 0; s--) {
                        if (dist >= rangeBuf[s][0] && dist <= rangeBuf[s][1] ) {
                            // Passable tiles in range are marked -2 whether or not a unit stands
                            // there.
                            if (stepCost(null, x, y) < 127) map[x][y][3] = -2;
                            uidx = map[x][y][1];
                            if (canTarget(exceptUnit, uidx) && canReach(exceptUnit, units[uidx], s)) {
                                data[count++] = uidx;
                                break;
                            }
                        }
                    }
            }
        }
    }

    /**
     * Marks rings out to Radius steps: with maxMove 2 the first ring gets -3 and the next gets -2.
     * A mark only replaces an unreached or weaker one, never a reachable tile.
     */
    private void applyZoneOfControl(int cx, int cy, int Radius) {
        if (guard6 != SplashCanvas.stage[6]) return;
        Radius--;
        int x, y; byte bv;
        int d = 3;
        while (d >= 0) {  //倒序
            x = cx + Player3.directions[d][0]; y = cy + Player3.directions[d][1];
            if (isInBounds(x, y) && (bv = map[x][y][3]) > -2 - Radius && bv <= -1) {
                map[x][y][3] = (byte)(-2 - Radius );
                if (Radius > 0) applyZoneOfControl(x, y, Radius);
            }
            d--;
        }
    }

    public final void moveUnit(Player3 unit, int nX, int nY) {
        if (guard2 != SplashCanvas.stage[2]) return;
        // Runs first so that slots and cursor hold the path before the state change.
        tryReach(nX, nY);
        unit.setMode((short) 2);
        setPending(3, (byte) -1);
        nextState = 29;
        enterState((short)55);
        // Sound plays only if the destination differs from the unit's tile in stats[1] and
        // stats[2].
        if (nX != unit.stats[1] || nY != unit.stats[2]) {
            if (unit.isRaceA())                                           playSound(0, 1);
            else if (unit.stats[4] != 4)playSound(1, 1);
        }
    }


    public final int distance(Player3 u1, Player3 u2) {
        if (guard2 != SplashCanvas.stage[2]) return 0;
        short u1x, u1y, u2x, u2y;
        // Tiles are 22 pixels, so pixels (44,0) and (0,22) are 2 + 1 = 3 apart.
        return Math.abs((u1x=u1.pixelX)/22 - (u2x=u2.pixelX)/22) +
               Math.abs((u1y=u1.pixelY)/22 - (u2y=u2.pixelY)/22);
    }


    public final boolean canTarget(Player3 Unit, byte targetIdx) {
        if (guard7 != SplashCanvas.stage[7]) return false;
        if (targetIdx == -1 || targetIdx == Unit.stats[0]) return false;
        Player3 target = units[targetIdx];
        int reqOwnership = 0;
        // Units with stats[4] of 5 need ownedBy to be 1 for the target's side, and all others need
        // 0. A value of -1 is an empty cell, and a unit never targets itself.
        if (Unit.stats[4] == 5) reqOwnership = 1;
        return actors[Unit.stats[3]].ownedBy[target.stats[3]] == reqOwnership;
    }

    public static boolean canReach(Player3 Unit, Player3 target, int rangeSlot) {
        if (guard0 != SplashCanvas.stage[0]) return false;
        int iWeapon;
        // Only units with stats[4] of 5 are restricted. Holding item 60 or 58 in the slot, they
        // may only pick targets whose stats[22] is below stats[27].
        return Unit.stats[4] != 5 || (iWeapon = Unit.getSlotItem(rangeSlot)) != 60
                    && iWeapon != 58
                || target.stats[22] < target.stats[27];
    }

    public final boolean inRange(Player3 Unit, Player3 target, int rangeSlot) {
        if (guard6 != SplashCanvas.stage[6]) return false;
        int dist;
            return (dist = distance(Unit, target)) >= Unit.getSlotStat(rangeSlot, 0)
                  && dist <= Unit.getSlotStat(rangeSlot, 1);
    }

    public final void resolveFight(int defIdx, int atkIdx, int terrainType) {
        if (guard6 != SplashCanvas.stage[6]) return;
        defender = units[defIdx];
        attacker = units[atkIdx];

        actors[attacker.stats[3]].onMove(attacker, defender);
        activeEntities[0] = defender;
        activeEntities[1] = attacker;

        defender.syncTileFromPixel();

        defender.die();
        if (terrainType != 0) defender.getSlotStat(1, defender.clearSlot(0));

        finishUnit(defender, 0);
        finishUnit(attacker, 0);
        byte defAnim = 0;
        byte atkEffect = 0;
        byte[] attackerSlot = attacker.slots[0];
        int dmgToUnit1 = 0, dmgToUnit2 = 0;
        int dist = distance(defender, attacker);
        boolean canDoubleAtk = true;
        boolean defenderIsRed = defender.isRaceB();
        boolean attackerIsRed = attacker.isRaceB();
        boolean defCritical = false, atkCritical = false;
        // first strike
        if (randomInt(100) < defender.calcHitChance(attacker)) {
            if ((dmgToUnit1 = defender.calcDamage(attacker)) > 0
                    && randomInt(100) < defender.derived[3] && !defenderIsRed) {
                defCritical = true;
                // A critical doubles the damage, so 12 becomes 24.
                dmgToUnit1 <<= 1;
                defAnim = 8;
            }
        } else {
            canDoubleAtk = false;
            defAnim = 4;
        }
        boolean counterHit = false;
        // A further strike needs neither side to be isRaceB and the unit at atkIdx to have slot 0.
        // Bit 0x10 is rolled only after a non-critical hit, and counter range is checked only when
        // that roll does not set it.
        if (!defenderIsRed && !attackerIsRed && attackerSlot != null) {
            if (canDoubleAtk && !defCritical && randomInt(100) < defender.derived[4]) defAnim |= 0x10;
            else if (inRange(attacker, defender, 0)) counterHit = true;
        }

        // counter strike
        if (counterHit) {
            boolean counterAttack = false;
            // Two independent rolls are made against the same stat, so the chance is p(1-p). With
            // derived[5] at 30 that is 0.3 × 0.7, about 21 percent, and it is never above 25
            // percent.
            if (randomInt(100) < attacker.derived[5]
                    && randomInt(100) >= attacker.derived[5] ) {
                atkEffect = 64; counterAttack = true;
            }
            if (randomInt(100) < attacker.calcHitChance(defender)) {
                if ((dmgToUnit2 = attacker.calcDamage(defender)) > 0 && randomInt(100) < attacker.derived[3]) {
                    dmgToUnit2 <<= 1;
                    atkCritical = true;
                    atkEffect |= 8;
                }
            } else {
                atkEffect |= 4;
            }
            // When this bit fires the first strike is cancelled: its damage is dropped and bit 1
            // is set on the other side's mask.
            if (counterAttack && !atkCritical && randomInt(100) < attacker.derived[4]) {
                atkEffect |= 0x10;
                defAnim |= 1;
                dmgToUnit1 = 0;
            }
        } else {
            atkEffect = 1;
        }
        battleFlags[0] = true; battleFlags[1] = counterHit;

        // The card effect is applied to the attacker only to measure its change to stats[22]. The
        // old value is then restored, and only the difference survives as dmgToUnit1.
        if (defenderIsRed) {
            short x2 = attacker.stats[22];
            byte redCardIdx = defender.slots[0][0];
            attacker.applyEffects(cardTable[redCardIdx], 8);
            dmgToUnit1=x2-attacker.stats[22]; attacker.stats[22]=x2;
        }

        // Only one side can fall. With 0x40 the counter lands first, so a lethal counter voids the
        // first strike; otherwise a lethal first strike voids the counter.
        if ((atkEffect & 0x40) != 0) {
            if (defender.stats[22] - dmgToUnit2 <= 0) dmgToUnit1 = 0;
        } else if (attacker.stats[22] - dmgToUnit1 <= 0) dmgToUnit2 = 0;

        // Bit 32 on either mask marks a unit brought to zero by the other's damage.
        if (defender.stats[22] - dmgToUnit2 <= 0) atkEffect |= 32;
        if (attacker.stats[22] - dmgToUnit1 <= 0) { defAnim |= 32; }
        int k;

        settleUnit(defender, 0);
        settleUnit(attacker, 0);

        // Any distance over one tile sets the 15-pixel scroll offset.
        if (dist > 1)
            k = 1;
        else
            k = 0;

        attackPower = 1;
        animState[0][4] = (short)defIdx;
        animState[1][4] = (short)atkIdx;
        Player3 Unit=units[defIdx]; Player3 cUnit=units[atkIdx];
        activeSide = 0;
        battleDamage[0] = (byte)dmgToUnit1;
        battleDamage[1] = (byte)dmgToUnit2;
        animState[0][3] = defAnim;
        animState[1][3] = atkEffect;
        // Display sides are swapped as a whole: unit indexes, damage and effect masks move
        // together, so entry 0 of each array always describes the same unit.
        if (Unit.stats[3] != 0 && (Unit.stats[3] == 1 || cUnit.stats[3] == 0)) {
            animState[0][4] = (short)atkIdx;
            animState[1][4] = (short)defIdx;
            activeSide = 1;
            battleDamage[0] = (byte)dmgToUnit2;
            battleDamage[1] = (byte)dmgToUnit1;
            animState[0][3] = atkEffect;
            animState[1][3] = defAnim;
        }
        attacker2 = units[animState[0][4]];
        defender2 = units[animState[1][4]];
        int iRand2 = (activeSide + 1) % 2;
        // With 0x40 the side opposite activeSide acts first; (0+1)%2 is 1 and (1+1)%2 is 0.
        if ((atkEffect & 0x40) != 0) {
            activeSide = iRand2;
        }

        battleTerrain[0] = attacker2.stats[4];
        battleTerrain[1] = defender2.stats[4];
        animFrames[1] = frameList[battleTerrain[1]];
        animFrames[0] = frameList[battleTerrain[0]];
        if (k != 0) {
            scrollOffset = 15;
        } else
            scrollOffset = 0;
        drawHint(attacker2.getStatValue(24) +1, attacker2.getStatRemainder(24));
        index = -1;
        setPending(3, (byte) -1);
        enterState((short) 32);
    }


}
