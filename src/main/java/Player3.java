/*
 * Keeps one unit's state for a tile-based game: a stats array, derived combat values, six
 * equipment slots, pixel and tile position, and an animation and mode machine. Its position is set
 * through load or initialize; equip, applySlotBonus and recalcDerived build the derived values,
 * which computeDamage, getAttack and hitChance then read. update is called once per tick and works
 * according to stats[26], the mode: walking a path, sliding between tiles, or playing a number
 * effect. setMode handles each mode change and writes the unit's id into, or clears it from, the
 * shared GameScreen map. Every method except the constructor first compares one of four static
 * guard values with an entry of SplashCanvas.keyTable, and returns a default without acting when
 * they differ.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Player3 {
    /**
     * Roles shown in this file: 1 and 2 are tile x and y, 4 the class row, 16 to 21 slot item
     * indices or -1, 22 hp, 23 level, 24 training points, 26 mode, 27 max hp.
     */
    public short stats[]; // size 35
    public static final byte directions[][] = { { 0, 1 }, { 0, -1 }, { -1, 0 }, { 1, 0 } };
    /**
     * Offset added to frameStart for the bobbing animation; update keeps it between 0 and
     * frameCount - 1.
     */
    private int bobOffset;
    public static GameScreen game;
    /**
     * Derived values. Entries 0 to 6 copy stats[28] to stats[34]. Entries 8 and 9 are bit masks.
     * The other entries sum the effect amounts.
     */
    public byte derived[]; // size 17
    /**
     * Each non-null entry is the same byte array as an element of game.items, so any write through
     * a slot also changes that item. Its byte 0 indexes game.cardTable.
     */
    public byte slots[][]; // size 6
    // per class: base stats, max hp / 100, pair count, then (stat index, value / 100) pairs
    public static final byte classTable[][] = {
        { 20, 0, 1, 0, 6, 2, 3, 6, 1, 8, 1, 15, 1 },
        { 22, 0, 0, 0, 4, 2, 4, 6, 1, 7, 1, 9, 1, 15, 1 },
        { 18, 0, 0, 2, 3, 2, 3, 8, 1, 10, 1, 15, 1 },
        { 16, 0, 2, 0, 4, 2, 2, 10, 1, 15, 2 },
        { 16, 2, 0, 0, 5, 1, 3, 6, 1, 9, 1, 15, 1 },
        { 14, 2, 0, 0, 4, 1, 1, 12, 1 },
        { 14, 2, 0, 0, 3, 1, 1, 13, 1 },
        { 14, -1, 0, 0, 4, 2, 2, 6, 1, 7, 1 },
        { 18, 0, -1, 0, 4, 2, 4, 6, 1, 9, 1, 10, 1, 15, 1 },
        { 16, 0, 0, 0, 5, 2, 3, 8, 1, 7, 1, 15, 1 }
    };
    /**
     * Stats filled from the first five columns of a classTable row; applyLevelGains scales only
     * the first four.
     */
    private static final int statIndices[] = { 27, 28, 29, 34, 30 };
    // derived index raised together with each stat, -1 for none
    private static final int statSlots[] = { -1, 0, 1, 6, 2 };
    /**
     * Pixel position, 22 pixels to a tile; syncTileFromPixels and syncPixelsFromTile convert
     * between this and stats[1] and stats[2].
     */
    public short pixelX;
    public short pixelY;
    /**
     * Pixel goal of the current slide in mode 1; stepX and stepY hold the sign of each axis toward
     * it.
     */
    private short targetPixelX;
    private short targetPixelY;
    private byte stepX;
    private byte stepY;
    /**
     * Mode to return to when a slide (mode 1) or an effect (mode 9) ends; setMode(10) switches
     * back to it.
     */
    private short savedMode;
    /**
     * Resting direction: 2 for class rows 0 and 9, otherwise 3. It selects the frame range used
     * when the unit is idle.
     */
    private short homeFacing;
    /**
     * Shared by all units: holds the per-stat gains from the most recent applyLevelGains call, so
     * the caller must read it before any other unit levels up.
     */
    public static short gains[] = new short[4];
    /**
     * Training cost indexed by stat level (stat / 100). A stat at 500 or more would index past 5.
     */
    private static final short trainCosts[] = { 0, 15, 7, 5, 4, 0 };
    /**
     * Set by trainStat when the training points call for a new level; addLevels clears it.
     */
    public static boolean levelUpPending = false;
    private short facing;
    /**
     * Steps as byte[]{x, y}, with the next step at the end of the Vector; mode 12 in update uses
     * up this list from the end.
     */
    public Vector path;
    /**
     * Counts down so that bobOffset advances on every second update call.
     */
    private int frameTimer;
    private int bobStep;
    private int frameStart;
    private int frameCount;
    /**
     * {first frame, frame count} for each direction index returned by directionBetween.
     */
    private int frameRanges[][] = {
        { 9, 3 },
        { 0, 3 },
        { 6, 3 },
        { 3, 3 }
    };
    /**
     * Number effect played in mode 9: an id, a value truncated to a byte, and the timer and step
     * of its animation.
     */
    public short effectId;
    public byte effectValue;
    public byte effectTimer;
    private byte effectStep;

    /**
     * Changes both the logical facing and the frames drawn.
     */
    public final void setFacing(short direction) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return;
        }
        this.facing = direction;
        this.applyFrameRange(this.facing);
    }

    /**
     * With current true, returns the first frame of the home-facing range; otherwise returns the
     * moving frame, start plus bob offset.
     */
    public final int getFrame(boolean current) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return 0;
        }
        return current ? frameRanges[homeFacing][0] : frameStart + bobOffset;
    }

    private void applyFrameRange(short direction) {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return;
        }
        frameStart = frameRanges[direction][0];
        frameCount = frameRanges[direction][1];
    }

    /**
     * Rebuilds derived from the base stats. Entries 7 to 16 are zeroed, so any slot or effect
     * bonus added earlier is lost until it is applied again.
     */
    public final void recalcDerived() {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return;
        }
        // Walks down from 16, so the loop covers all 17 entries.
        for (int index = 16; index >= 0; --index) {
            if (index < 7) {
                derived[index] = (byte)stats[28 + index];
                continue;
            }

            derived[index] = 0;
        }
        // Re-applies buildingTypes effects, read at offset 7, for every buildings entry whose column 3
        // equals stats[3].
        for (int entry = GameScreen.buildingCount - 1; entry >= 0; --entry) {
            if (game.buildings[entry][3] == stats[3]) {
                byte cell = game.buildings[entry][2];
                applyEffects(game.buildingTypes[cell], 7);
            }
        }
    }

    /**
     * Undoes applySlotBonus for one slot by the same rules, with subtraction in place of addition.
     * Returns false when the slot is empty.
     */
    public final boolean removeSlotBonus(int slot) {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return false;
        }
        int item;
        if ((item = getSlotItem(slot)) >= 0) {
            // applySlotBonus added no effects of item 70 for class rows 5 and 6.
            if (item != 70 || !isRaceB()) {
                this.removeEffects(game.cardTable[item], 8);
            }
            byte kind = game.cardTable[item][0];
            int level;
            // The bonus grows with stats[6 + kind]: for level 3 (300 to 399), 2 is removed from
            // evasion (kind 5) and from accuracy (first two slots, kind not 6 or 7).
            if ((level = getStatLevel(6 + kind)) > 1) {
                if (kind == 5) {
                    this.derived[0] = (byte)(this.derived[0] - (level - 1));
                }

                if (slot < 2 && kind != 6 && kind != 7) {
                    this.derived[1] = (byte)(this.derived[1] - (level - 1));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Effect lists hold a count at offset, followed by that many (target, amount) pairs, which are
     * processed last to first.
     */
    public final void removeEffects(final byte[] effects, final int offset) {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return;
        }
        for (int i = effects[offset] - 1; i >= 0; --i) {
            byte target = effects[offset + (i << 1) + 1];
            final byte amount = effects[offset + (i << 1) + 2];
            // Targets 17 and above are one-shot actions in applyEffects and have nothing to undo.
            if (target < 17) {
                switch (target) {
                case 8:
                case 9:
                    // Entries 8 and 9 are flags set with OR, so removing them clears the bits
                    // instead of subtracting.
                    derived[target] &= (byte)~amount;
                    continue;
                }
                derived[target] -= amount;
            }
        }
    }

    /**
     * Gives percent of max hp, capped so hp does not go past max. Example: max 40, hp 35, 25%
     * gives 10, capped to 5.
     */
    private int healAmount(final int percent) {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return 0;
        }
        if (percent != 0) {
            final short maxHp = stats[27];
            final short hp = stats[22];
            int amount;
            // Integer division rounds down, so a small max hp with a small percent can heal 0.
            if (hp + (amount = maxHp * percent / 100) > maxHp) {
                amount = maxHp - hp;
            }
            return amount;
        }
        return 0;
    }

    /**
     * Adds delta to hp and clamps it to 0..stats[27]. Returns true only when hp drops to 0, after
     * which the unit is in mode 4.
     */
    public final boolean changeHp(final int delta) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return false;
        }
        stats[22] += delta;
        if (stats[22] <= 0) {
            stats[22] = 0;
            setMode((short)4);
            return true;
        }
        if (stats[22] > stats[27]) {
            stats[22] = stats[27];
        }
        return false;
    }

    /**
     * Adds the effects of the item in one slot, starting at cardTable column 8, plus the level
     * bonuses from stats[6 + kind] that removeSlotBonus mirrors. Returns false when the slot is
     * empty.
     */
    public final boolean applySlotBonus(final int slot) {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return false;
        }
        int item;
        if ((item = getSlotItem(slot)) >= 0) {
            // Item 70 gives no effects to class rows 5 and 6; removeSlotBonus checks the same
            // test, so both sides stay balanced.
            if (item != 70 || !isRaceB()) {
                applyEffects(game.cardTable[item], 8);
            }
            final byte kind = game.cardTable[item][0];
            int level;
            if ((level = getStatLevel(6 + kind)) > 1) {
                if (kind == 5) {
                    derived[0] += level - 1;
                }
                if (slot < 2 && kind != 6 && kind != 7) {
                    derived[1] += level - 1;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs an effect list (count at offset, then pairs). Targets 8 and 9 OR in flags, 17 to 20
     * trigger actions, and every other target adds to derived.
     */
    public final void applyEffects(final byte[] effects, final int offset) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return;
        }
        for (int i = effects[offset] - 1; i >= 0; --i) {
            byte target = effects[offset + (i << 1) + 1];
            final byte amount = effects[offset + (i << 1) + 2];
            switch (target) {
            case 8:
                derived[target] |= amount;
                break;
            case 9:
                derived[target] |= amount;
                break;
            case 17:
                // Target 17 heals amount percent of max hp through the same capped path that
                // recover uses.
                changeHp(healAmount(amount));
                break;
            case 18:
                recover();
                break;
            case 19:
                setMode((short)13);
                break;
            case 20:
                // Target 20 lowers hp directly, skipping changeHp, so no clamp and no switch to
                // mode 4 happen here.
                stats[22] -= amount;
                break;
            default:
                derived[target] += amount;
                break;
            }
        }
    }

    /**
     * Writes stats[0], the bytes for stats[1] to [5], the count 10 with ten (index, short) pairs
     * for stats 6 to 15, six slot item indices, stats 22 to 27 as shorts, then 17 derived bytes.
     * Write errors are ignored.
     */
    public final void save(DataOutputStream out) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return;
        }
        try {
            out.writeByte(stats[0]);
            for (int index = 0; index < 5; ++index) {
                out.writeByte(stats[1 + index]);
            }
            // This count matches the count byte that load reads before the stat pairs.
            out.writeByte(10);
            for (short index = 0; index < 10; ++index) {
                out.writeByte(index + 6);
                out.writeShort(stats[index + 6]);
            }
            for (int index = 0; index <= 5; ++index) {
                out.writeShort(stats[16 + index]);
            }
            for (int index = 0; index < 6; ++index) {
                out.writeShort(stats[22 + index]);
            }
            for (int index = 0; index < 17; ++index) {
                out.write(derived[index]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * unitId becomes stats[0]. A full save reads shorts; otherwise stats come as bytes in
     * hundreds and items as ids. A read error ends loading silently, with the unit partly set.
     */
    public final void load(DataInputStream in, short unitId, boolean fullSave) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return;
        }
        try {
            // Clears every stat and slot first, so values missing from the stream stay 0 or null.
            int index = 0;
            while (index < 35) {
                stats[index++] = 0;
            }
            index = 0;
            while (index < 6) {
                slots[index++] = null;
            }
            index = 0;
            // Reading starts at stats[1]; load does not read the stats[0] byte that save writes
            // first.
            while (index < 5) {
                stats[1 + index++] = in.readByte();
            }
            int i;
            // stats[4], read just above, chooses the classTable row used for the base stats.
            for (i = 0; i < 5; ++i) {
                stats[statIndices[i]] = classTable[stats[4]][i];
            }
            // Column 5 (times 100) goes to stats[11]. Column 6 gives the number of (stat index,
            // value / 100) pairs that follow from column 7.
            stats[11] = (short)(classTable[stats[4]][5] * 100);
            for (i = 0; i < classTable[stats[4]][6]; ++i) {
                stats[classTable[stats[4]][7 + (i << 1)]] = (short)(classTable[stats[4]][8 + (i << 1)] * 100);
            }
            // A fresh unit starts at level 1 with no training points and full hp, before the saved
            // values are applied on top.
            stats[23] = 1;
            stats[24] = 0;
            stats[22] = stats[27];
            for (i = 5; i >= 0; --i) {
                clearSlot(i);
            }
            // Each entry is a stat index with its value; a full save stores the exact short.
            byte count = in.readByte();
            for (byte entry = 0; entry < count; ++entry) {
                byte statIndex = in.readByte();
                short value;
                if (fullSave) {
                    value = in.readShort();
                } else {
                    // In a short save the value is in hundreds. Raising a stat adds a level per
                    // 100 and counts the rise as training points. Example: a stat at 200 loaded as
                    // 4 becomes 400, adds 2 levels, and adds 200 to stats[24].
                    value = (short)(in.readByte() * 100);
                    if (stats[statIndex] < value) {
                        addLevels((value - stats[statIndex]) / 100);
                        stats[24] += value - stats[statIndex];
                    }
                }
                stats[statIndex] = value;
            }
            // Slots are stored as item indices in a full save and as item ids otherwise;
            // negative means empty.
            for (i = 0; i <= 5; ++i) {
                short itemIndex;
                if (fullSave) {
                    if ((itemIndex = in.readShort()) >= 0) {
                        equip(i, itemIndex);
                    } else {
                        stats[16 + i] = -1;
                    }
                } else {
                    byte itemId;
                    if ((itemId = in.readByte()) >= 0) {
                        equip(i, game.addItem(itemId));
                    } else {
                        stats[16 + i] = -1;
                    }
                }
            }
            // Must run after the tile bytes and slots are read: it sets the id, fills hp, rebuilds
            // derived and places the pixels.
            initialize(unitId);
            if (fullSave) {
                for (i = 0; i < 6; ++i) {
                    stats[22 + i] = in.readShort();
                }
                // Rebuilds the stat gains for the saved level without touching hp. The derived
                // bytes read next then replace whatever this and initialize computed.
                applyLevelGains(false);
                for (i = 0; i < 17; ++i) {
                    derived[i] = (byte)in.read();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Places the unit with the given id at its tile, with full hp, rebuilt derived values and home
     * facing. It does not write the map cell.
     */
    public final void initialize(short index) {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return;
        }
        stats[0] = index;
        stats[22] = stats[27];
        recalcDerived();
        syncPixelsFromTile();
        if (isRaceA()) {
            this.homeFacing = 2;
        } else {
            this.homeFacing = 3;
        }
        applyFrameRange(this.homeFacing);
    }

    /**
     * A new unit has no owner value (stats[3] = -1), empty slots and mode 3. setMode(3) clears the
     * map cell at stats[1] and stats[2], which are still 0 at this point.
     */
    public Player3() {
        this.bobStep = 1;
        this.effectTimer = 0;
        this.stats = new short[35];
        this.slots = new byte[6][];
        game = GameScreen.instance;
        this.stats[3] = -1;
        this.derived = new byte[17];
        for (int slot = 5; slot >= 0; --slot) {
            this.stats[16 + slot] = -1;
        }
        this.setMode((short)3);
    }

    /**
     * Uses 12 + class row when stats[5] is negative, otherwise 22 + stats[5].
     */
    public final int getImageIndex() {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return 0;
        }
        if (this.stats[5] < 0) {
            return 12 + this.stats[4];
        }
        return 22 + this.stats[5];
    }

    public final void setMapCell(short value) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return;
        }
        // Column 1 of a map cell holds a unit id, or -1 for none.
        game.map[this.stats[1]][this.stats[2]][1] = (byte)value;
    }

    /**
     * Damage is getAttack minus the target's defense, never below 0. Example: defense 10, halved
     * by a shared 8/9 bit to 5, plus target derived[10] = 3 for attacker bit 0, gives 8; an attack
     * of 15 deals 7.
     */
    public final int computeDamage(Player3 target) {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return 0;
        }
        short defense = target.derived[6];
        if ((this.derived[8] & target.derived[9]) != 0) {
            defense >>= 1;
        }

        // The low four bits of the attacker's derived[8] each add one of the target's derived[10]
        // to derived[13].
        byte mask = 1;
        for (int i = 0; i < 4; ++i) {
            if ((this.derived[8] & mask) != 0) {
                defense += target.derived[10 + i];
            }
            mask <<= 1;
        }
        int damage;
        if ((damage = this.getAttack() - defense) < 0) {
            damage = 0;
        }
        return damage;
    }

    /**
     * derived[7] reduced by derived[16] percent. Example: 20 and 25 give 20 - 5 = 15.
     */
    public final short getAttack() {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return 0;
        }
        byte attack;
        return (short)((attack = this.derived[7]) - attack * this.derived[16] / 100);
    }

    /**
     * Percent chance to hit, from the attacker's accuracy (derived[1]) against the target's
     * evasion (derived[0]), with negative values treated as 0.
     */
    public final int hitChance(Player3 target) {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return 0;
        }
        // Class rows 5 and 6 always hit.
        if (this.isRaceB()) {
            return 100;
        }

        byte evasion;
        if ((evasion = target.derived[0]) < 0) {
            evasion = 0;
        }
        byte accuracy;
        if ((accuracy = this.derived[1]) < 0) {
            accuracy = 0;
        }

        // Checked first because the formula below divides by this sum.
        if (evasion + accuracy == 0) {
            return 50;
        }
        int chance;
        // Example: accuracy 6, evasion 2 gives 400/8 + 50 = 100, clamped to 95; the reverse gives
        // 0, raised to 5.
        if ((chance = (accuracy - evasion) * 100 / (accuracy + evasion) + 50) < 5) {
            chance = 5;
        }
        if (chance > 95) {
            chance = 95;
        }
        return chance;
    }

    /**
     * One tick. The bob animation runs in every mode; then the mode in stats[26] chooses the
     * movement or effect step. force skips merging path steps and ends a slide at once.
     */
    public final void update(boolean force) {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return;
        }
        // With frameCount 3 the offset runs 0, 1, 2, 1, 0, changing once every two ticks.
        if (--this.frameTimer < 0) {
            this.frameTimer = 1;
            this.bobOffset += this.bobStep;
            if (this.bobOffset >= this.frameCount - 1 || this.bobOffset <= 0) {
                this.bobStep = -this.bobStep;
            }
        }
        switch (this.stats[26]) {
        case 12: {
            int size;
            if ((size = this.path.size()) > 0) {
                byte tileX;
                byte tileY;
                short facing;
                short nextFacing;
                int steps = 0;
                // Takes steps from the end of the path for as long as the next step keeps the same
                // direction, so a straight run becomes one slide. Example: three steps east all
                // collapse, and the slide goes to element 0.
                do {
                    ++steps;
                    byte[] step;
                    tileX = (step = (byte[])this.path.elementAt(size - steps))[0];
                    tileY = step[1];
                    facing = directionBetween(this.pixelX / 22, this.pixelY / 22, tileX, tileY);
                    if (size - steps > 0) {
                        byte[] nextStep;
                        nextFacing = directionBetween(tileX, tileY, (nextStep = (byte[])this.path.elementAt(size - steps - 1))[0], nextStep[1]);
                    } else {
                        nextFacing = -1;
                    }
                } while (facing == nextFacing && !force);
                // The consumed steps are handed to the pool and leave the path, so the next tick
                // starts from what remains.
                UnitAi.releaseToPool(this.path, size - steps, steps);
                this.setFacing(facing);
                // moveTo enters mode 1 and saves 12 as the mode to return to, so path walking
                // resumes once the slide ends.
                this.moveTo((short)(tileX * 22), (short)(tileY * 22));
                return;
            }

            // The tile is taken from the pixels first, because setMode(0) recomputes the pixels
            // from the tile.
            this.syncTileFromPixels();
            short direction = this.facing;
            this.setMode((short)0);
            // resetPosition in setMode(0) forces facing 3, so the walking direction is restored
            // here.
            this.setFacing(direction);
            return;
        }
        case 1: {
            byte signX = GameScreen.sign(this.targetPixelX - this.pixelX);
            byte signY = GameScreen.sign(this.targetPixelY - this.pixelY);
            this.pixelX += this.stepX * 5;
            this.pixelY += this.stepY * 5;
            // Moves 5 pixels per tick. Arrival is detected when the sign of the remaining distance
            // changes (the goal was reached or overshot); the unit then snaps to the goal.
            if (force || GameScreen.sign(this.targetPixelX - this.pixelX) != signX || GameScreen.sign(this.targetPixelY - this.pixelY) != signY) {
                this.pixelX = this.targetPixelX;
                this.pixelY = this.targetPixelY;
                // Mode 10 is not stored; setMode swaps in the mode that was saved when the slide
                // began.
                this.setMode((short)10);
            }
            break;
        }
        // Like mode 12, but uses the shared game.path array, reading down from game.pathEnd, which
        // is decremented as steps are taken.
        case 2: {
            if (game.pathEnd >= 0) {
                byte tileX;
                byte tileY;
                short facing;
                short nextFacing;
                do {
                    tileX = game.path[game.pathEnd][0];
                    tileY = game.path[game.pathEnd][1];
                    facing = directionBetween(this.pixelX / 22, this.pixelY / 22, tileX, tileY);
                    --game.pathEnd;
                    if (game.pathEnd >= 0) {
                        nextFacing = directionBetween(tileX, tileY, game.path[game.pathEnd][0], game.path[game.pathEnd][1]);
                    } else {
                        nextFacing = -1;
                    }
                } while (facing == nextFacing && !force);
                this.setFacing(facing);
                // Records column 3 of the tile being entered.
                this.stats[25] = game.map[tileX][tileY][3];
                this.moveTo((short)(tileX * 22), (short)(tileY * 22));
                return;
            }
            // When the shared path is used up, the unit goes to mode 6.
            this.setMode((short)6);
            return;
        }
        // Effect animation started by showEffect. The timer falls by 4 per tick from -1 to a clamp
        // at -12, then climbs by 4 to 0. It then stays at 1 while the step grows each tick, and
        // after the step passes 14 the saved mode returns.
        case 9:
            if (this.effectTimer != 0) {
                this.effectTimer += this.effectStep;
                if (this.effectTimer < -12) {
                    this.effectTimer = -12;
                    this.effectStep = 4;
                    return;
                }
                if (this.effectTimer >= 0) {
                    this.effectTimer = 1;
                    ++this.effectStep;
                    if (this.effectStep > 14) {
                        this.effectTimer = 0;
                        this.setMode(this.savedMode);
                    }
                }
            }
            break;
        }
    }

    /**
     * Returns the item index in cardTable held by the slot, or -1 when the slot is empty.
     */
    public final int getSlotItem(int slot) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return 0;
        }
        if (this.slots[slot] == null) {
            return -1;
        }
        return this.slots[slot][0];
    }

    /**
     * Returns a card value for the item in the slot, or 0 when the slot is empty.
     */
    public final int getSlotValue(int slot, int kind) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return 0;
        }
        int item;
        if ((item = getSlotItem(slot)) >= 0) {
            byte[] card;
            // The column comes from game.rangeColumns; kind 1 adds derived[14] when card column 7
            // is positive.
            int value = (card = game.cardTable[item])[game.rangeColumns[kind]];
            if (kind == 1 && card[7] > 0) {
                value += this.derived[14];
            }
            return value;
        }

        return 0;
    }

    /**
     * The slot takes the game.items entry by reference, and its index is kept in stats[16 + slot]
     * so that save can write it.
     */
    public final void equip(int slot, short itemIndex) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return;
        }
        // Equipping slot 1 while slot 0 is empty fills slot 0, so slot 1 is never the only one in
        // use.
        if (slot == 1 && this.slots[0] == null) {
            slot = 0;
        }
        this.slots[slot] = (byte[])game.items.elementAt(itemIndex);
        this.stats[16 + slot] = itemIndex;
    }

    /**
     * Empties a slot and returns its former item index, or -1.
     */
    public final short clearSlot(int slot) {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return 0;
        }
        this.slots[slot] = null;
        short itemIndex = this.stats[16 + slot];
        this.stats[16 + slot] = -1;
        // the second slot moves up when the first one is emptied
        if (slot == 0 && this.slots[1] != null) {
            // The recursive call empties slot 1 and returns its index, which is then put into slot
            // 0; this keeps the rule that equip follows.
            this.equip(0, clearSlot(1));
        }
        return itemIndex;
    }

    /**
     * Sets stats[26] after the side effects of the new mode. The bob animation restarts on every
     * change.
     */
    public final void setMode(short mode) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return;
        }
        short newMode = mode;
        switch (mode) {
        case 0:
            this.resetPosition();
            break;
        case 3:
            this.setMapCell((short)-1);
            // Before leaving, each held item gets its byte 1 set to 0. The write goes to the
            // shared game.items entry.
            for (int slot = 5; slot >= 0; --slot) {
                if (getSlotItem(slot) >= 0) {
                    this.slots[slot][1] = 0;
                }
                this.clearSlot(slot);
            }
            this.stats[3] = -1;
            break;
        case 2:
        case 12:
            this.setMapCell((short)-1);
            break;
        case 1:
        case 9:
            this.savedMode = this.stats[26];
            break;
        case 13:
        case 5:
            this.stats[25] = 0;
            this.syncTileFromPixels();
            this.setMapCell(this.stats[0]);
            this.facing = this.homeFacing;
            this.applyFrameRange(this.facing);
            break;
        case 4:
            this.setMapCell((short)-1);
            // On defeat, the items of a unit whose stats[3] is 0 go to game.storage. The slots
            // themselves are not cleared here.
            if (this.stats[3] == 0) {
                for (int slot = 0; slot < 6; ++slot) {
                    if (this.slots[slot] != null) {
                        GameScreen.instance.addToPile(game.storage, this.stats[16 + slot]);
                    }
                }
            }
            break;
        // Used when a slide ends, to return to the mode saved by setMode(1) or setMode(9).
        case 10:
            newMode = this.savedMode;
            break;
        }
        this.bobOffset = 0;
        this.bobStep = 1;
        this.stats[26] = newMode;
    }

    /**
     * Starts a slide to a pixel goal. If the unit is already there the mode stays the same, and
     * the next update takes the next step.
     */
    private void moveTo(short x, short y) {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return;
        }
        this.stepX = GameScreen.sign(x - this.pixelX);
        this.stepY = GameScreen.sign(y - this.pixelY);
        if (this.stepX != 0 || this.stepY != 0) {
            this.targetPixelX = x;
            this.targetPixelY = y;
            this.setMode((short)1);
        }
    }

    /**
     * Returns a frameRanges index. Horizontal movement wins: 0 for +x, 2 for -x, then 1 for -y,
     * otherwise 3, including no movement.
     */
    public static short directionBetween(int fromX, int fromY, int toX, int toY) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return 0;
        }
        int dx;
        if ((dx = toX - fromX) > 0) {
            return 0;
        }
        if (dx < 0) {
            return 2;
        }
        int dy;
        return (short)((dy = toY - fromY) < 0 ? 1 : (dy >= 0 ? 3 : 1));
    }

    /**
     * Copies stats[30] into stats[25] and shows the home-facing frames without changing the facing
     * field.
     */
    public final void resetFacing() {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return;
        }
        this.stats[25] = this.stats[30];
        this.applyFrameRange(this.homeFacing);
    }

    /**
     * Units in modes 8 and 4 are skipped. Others heal derived[15] percent of max hp and return to
     * mode 0, or to mode 5 when in mode 13.
     */
    public final void recover() {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return;
        }
        short mode;
        if ((mode = this.stats[26]) != 8 && mode != 4) {
            int heal = this.healAmount(this.derived[15]);
            if (mode != 13) {
                this.setMode((short)0);
            } else {
                this.setMode((short)5);
            }
            // The mode is set first so that showEffect saves 0 or 5, which the unit returns to
            // after the number effect.
            if (heal > 0) {
                this.stats[22] += heal;
                this.showEffect(71, heal);
            }
        }
    }

    /**
     * Integer division rounds down, so a unit in the middle of a slide counts as being on the tile
     * of its top-left pixel.
     */
    public final void syncTileFromPixels() {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return;
        }
        this.stats[1] = (short)(this.pixelX / 22);
        this.stats[2] = (short)(this.pixelY / 22);
    }

    private void syncPixelsFromTile() {
        if (guard16 != SplashCanvas.keyTable[16]) {
            return;
        }
        this.pixelX = (short)(this.stats[1] * 22);
        this.pixelY = (short)(this.stats[2] * 22);
    }

    /**
     * Modes 3 and 4 count as inactive.
     */
    public final boolean isActive() {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return false;
        }
        return (this.stats[26] == 4 || this.stats[26] == 3) ? false : true;
    }

    /**
     * Puts the unit back on its tile: it snaps the pixels, writes the id into the map, and sets
     * facing 3 with the home frames.
     */
    public final void resetPosition() {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return;
        }
        this.syncPixelsFromTile();
        this.setMapCell(this.stats[0]);
        this.facing = 3;
        this.resetFacing();
    }

    /**
     * Class rows 0 and 9.
     */
    public final boolean isRaceA() {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return false;
        }
        if (this.stats[4] == 9 || this.stats[4] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Class rows 5 and 6, which always hit and get no effects from item 70.
     */
    public final boolean isRaceB() {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return false;
        }
        short race;
        if ((race = this.stats[4]) != 5 && race != 6) {
            return false;
        }
        return true;
    }

    /**
     * Stats hold values in hundreds; the level is the whole hundreds, for example 250 gives 2.
     */
    public final int getStatLevel(final int statIndex) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return 0;
        }
        return this.stats[statIndex] / 100;
    }

    public final int getStatRemainder(final int statIndex) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return 0;
        }
        return this.stats[statIndex] % 100;
    }

    /**
     * For the first four stats in statIndices, the class base is scaled by 25% per level above 1.
     * The difference from the current stat, taken as a positive number, goes into gains and is
     * added to the stat and its linked derived entry. Example: base 20 at level 3 gives 30.
     */
    private void applyLevelGains(final boolean addHp) {
        if (guard15 != SplashCanvas.keyTable[15]) {
            return;
        }
        final short race = this.stats[4];
        int derivedIndex;
        for (int i = 0; i < 4; ++i) {
            // base value scaled by 25% per level above the first
            final short scaled = (short)(Player3.classTable[race][i] * (100 + (this.stats[23] - 1) * 25) / 100);
            Player3.gains[i] = (short)(scaled - this.stats[Player3.statIndices[i]]);
            if (Player3.gains[i] < 0) {
                Player3.gains[i] = (short)(-Player3.gains[i]);
            }
            this.stats[Player3.statIndices[i]] += Player3.gains[i];
            if ((derivedIndex = Player3.statSlots[i]) >= 0) {
                this.derived[derivedIndex] += (byte)Player3.gains[i];
            }
        }
        // On a real level-up, hp rises by the same amount as max hp.
        if (addHp) {
            this.stats[22] += Player3.gains[0];
        }
    }

    /**
     * Called by load and, after a pending level-up, by other code; it raises the level and hp
     * together.
     */
    public final void addLevels(final int levels) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return;
        }
        this.stats[23] += levels;
        this.applyLevelGains(true);
        Player3.levelUpPending = false;
    }

    /**
     * Adds one point to the stat and one training point. Returns true when the stat enters a new
     * hundred.
     */
    public final boolean trainStat(final int statIndex) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return false;
        }
        final int before = this.getStatLevel(statIndex);
        this.stats[statIndex]++;
        this.stats[24]++;
        // The pending flag is set once training points / 100 + 1 exceeds the level. Example: at
        // level 1 this happens when stats[24] reaches 100.
        if (this.getStatLevel(24) + 1 > this.stats[23]) {
            Player3.levelUpPending = true;
        }
        return this.getStatLevel(statIndex) > before;
    }

    /**
     * The cost depends on the stat's level and is doubled when asked. It is capped at the distance
     * left to 500. Example: 495 at level 4 costs 4, doubled to 8, capped to 5.
     */
    public final int getTrainCost(final int statIndex, final boolean doubled) {
        if (guard14 != SplashCanvas.keyTable[14]) {
            return 0;
        }
        int cost = Player3.trainCosts[this.getStatLevel(statIndex)];
        if (doubled) {
            cost <<= 1;
        }
        if (cost > 500 - this.stats[statIndex] && 500 - this.stats[statIndex] > 0) {
            cost = 500 - this.stats[statIndex];
        }
        return cost;
    }

    /**
     * Starts mode 9. setMode saves the current mode, and update restores it when the animation
     * ends.
     */
    public final void showEffect(final int id, final int value) {
        if (guard17 != SplashCanvas.keyTable[17]) {
            return;
        }
        this.effectId = (short)id;
        this.effectValue = (byte)value;
        this.effectTimer = -1;
        this.effectStep = -4;
        this.setMode((short)9);
    }

    // compared against SplashCanvas.keyTable before each method runs
    public static int guard14 = 42621;
    public static int guard15 = 36489;
    public static int guard16 = 16123;
    public static int guard17 = 39351;
}
