/*
 * Walks the unit details, army list, lanes, shop and storage screens as a player does, by key
 * presses and menu choices, and reads the game's fields back by name through GameHarness.get. The
 * shop and storage piles are arrays of Vectors of byte[] items, indexed by the same pile number,
 * so a bought item lands in the storage pile with the shop pile's number. Entries of the commands
 * array are compared with fixed values to tell which screen, tab or row is shown, and entry
 * [2][0][5] of a pile screen is 0 when that pile is open. The private item price is reached by
 * reflection, and two tests set private fields directly to check pile rules without walking the
 * menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Unit screens, the army, the lanes and the piles of items, reached as a player does. */
public class ScreensTest {

    /**
     * Casts the named game field to its Vector array; the index is the pile number.
     */
    private static Vector[] piles(String name) throws Exception {
        return (Vector[]) GameHarness.get(name);
    }

    @Test
    public void unitDetailsOpenFromTheMapAndTheArmy() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // An enemy under the cursor opens its details; the keys change the tab.
        GameHarness.cursorTo(8, 4);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(506));
        assertEquals(11, GameHarness.get("shownUnit"));
        short[][][] commands = (short[][][]) GameHarness.get("commands");
        // An enemy shows 154 here and a unit of the player's side shows 153, as checked below.
        assertEquals(154, commands[1][3][1]);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameHarness.get("actionIndex"));
        assertEquals(156, commands[2][0][1]);
        // The tab index wraps: from 1, one LEFT gives 0 and a second gives 2, so there are three
        // tabs.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(2, GameHarness.get("actionIndex"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(29));
        // The army list opens a unit of the player's side and closes back to itself.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(215);
        assertTrue(GameHarness.waitFor(518));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(509));
        // Entry 3 of stats is 0 for the unit opened from the army list, as it is for the player's
        // units elsewhere in these tests.
        assertEquals(0, game.units[(Integer) GameHarness.get("shownUnit")].stats[3]);
        assertEquals(153, commands[1][3][1]);
        // DOWN moves the row cursor within the unit's cards, starting at 0.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.get("cardIndex"));
        // SOFT_RIGHT goes back one screen at a time: details, then the army list, then the map.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(518));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(29));
    }

    @Test
    public void lanesCountTheBuildingsOfEachSideAndHintsOpen() throws Exception {
        GameScreen game = GameHarness.toBattle();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(216);
        assertTrue(GameHarness.waitFor(513));
        short[][][] commands = (short[][][]) GameHarness.get("commands");
        // Side 0 has its camp (kind 4): one row, counted 1.
        assertEquals(525, commands[2][0][1]);
        assertEquals(216, commands[6][0][1]);
        // laneRows is a boxed Byte, so the expected value is cast to byte; an int would box to
        // Integer and never equal it.
        assertEquals((byte) 1, GameHarness.get("laneRows"));
        assertEquals(5, commands[14][0][1]);
        assertEquals(1, commands[14][6][1]);
        // Side 1 holds the fort and the forge.
        GameHarness.press(GameHarness.RIGHT);
        // RIGHT switches the lane to side 1, with its own title and two rows.
        assertEquals(526, commands[2][0][1]);
        assertEquals((byte) 2, GameHarness.get("laneRows"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(29));
        // Key code 35 is the MIDP pound key; press and release together open the hint screen.
        game.keyPressed(35);
        game.keyReleased(35);
        assertTrue(GameHarness.waitFor(503));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(29));
    }

    @Test
    public void shopSellsAndStorageBuysBackForHalf() throws Exception {
        GameScreen game = GameHarness.toBetweenBattles();
        // Funds are a boxed Short, hence the short casts in every funds check.
        assertEquals((short) 500, GameHarness.get("funds"));
        GameHarness.choose(244);
        assertTrue(GameHarness.waitFor(511));
        // The shop of the next stage: the first pile with stock.
        Vector[] shop = piles("shop");
        // Moves right until the shown shop pile has stock; the loop has no bound.
        while (shop[(Integer) GameHarness.get("pileIndex")].size() == 0) {
            GameHarness.press(GameHarness.RIGHT);
        }
        int pile = (Integer) GameHarness.get("pileIndex");
        byte[] item = (byte[]) shop[pile].elementAt(0);
        // The price is read before buying, from the same item object the purchase moves.
        int price = itemValue(item);
        int stock = shop[pile].size();
        GameHarness.press(GameHarness.FIRE);
        assertEquals((short) (500 - price), GameHarness.get("funds"));
        assertEquals(stock - 1, shop[pile].size());
        assertTrue(piles("storage")[pile].contains(item));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(66));
        GameHarness.choose(245);
        assertTrue(GameHarness.waitFor(510));
        while ((Integer) GameHarness.get("pileIndex") != pile) {
            GameHarness.press(GameHarness.RIGHT);
        }
        int size = piles("storage")[pile].size();
        // The first item in the pile may not be the one bought, so its own value is used for the
        // sale.
        byte[] sold = (byte[]) piles("storage")[pile].elementAt(0);
        GameHarness.press(GameHarness.FIRE);
        // Selling pays half the value with integer division: an item worth 150 adds 75, one worth
        // 75 adds 37.
        assertEquals((short) (500 - price + itemValue(sold) / 2), GameHarness.get("funds"));
        assertEquals(size - 1, piles("storage")[pile].size());
    }

    @Test
    public void theFirstStorageVisitOpensEveryPile() throws Exception {
        GameHarness.toBetweenBattles();
        // The cursor was left on no unit, as after a level won by its captains' fall.
        GameHarness.set("shownUnit", -1);
        GameHarness.choose(245);
        assertTrue(GameHarness.waitFor(510));
        // At most ten presses, so if pile 8 never comes up the assertion below fails instead of
        // the loop running on.
        for (int i = 0; i < 10 && (Integer) GameHarness.get("pileIndex") != 8; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        short[][][] commands = (short[][][]) GameHarness.get("commands");
        // 0 marks the pile as open; from the rule table in the price test, 2 marks it closed.
        assertEquals(0, commands[2][0][5]);
        int stored = piles("storage")[8].size();
        GameHarness.press(GameHarness.FIRE);
        assertEquals(stored - 1, piles("storage")[8].size());
    }

    @Test
    public void aWeaponEquippedIntoTheFirstSlotLeavesTheSecond() throws Exception {
        GameScreen game = GameHarness.toBetweenBattles();
        // A sword from the shop goes to the storage.
        GameHarness.choose(244);
        assertTrue(GameHarness.waitFor(511));
        for (int i = 0; i < 10 && (Integer) GameHarness.get("pileIndex") != 0; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        byte[] bought = (byte[]) piles("shop")[0].elementAt(0);
        // FIRE buys the first item of pile 0; SOFT_RIGHT leaves the shop.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(66));
        // Olaf's first slot takes it.
        GameHarness.choose(243);
        assertTrue(GameHarness.waitFor(518));
        GameHarness.choose(36);
        assertTrue(GameHarness.waitFor(509));
        Player3 olaf = game.units[(Integer) GameHarness.get("shownUnit")];
        // Both slots are kept by reference so the checks below can test identity, not equal
        // contents.
        byte[] sword = olaf.slots[0];
        byte[] bow = olaf.slots[1];
        // FIRE on row 0 opens the storage for that slot, and the second FIRE equips the first item
        // of the pile.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(510));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(509));
        assertSame(bought, olaf.slots[0]);
        assertSame(bow, olaf.slots[1]);
        // The replaced weapon goes back to the storage pile it belongs to, while slot 1 keeps its
        // own object.
        assertTrue(piles("storage")[0].contains(sword));
    }

    private static int itemValue(byte[] item) throws Exception {
        // The method is private, so it is looked up and made accessible; it runs on the running
        // GameScreen.instance.
        java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod("itemValue", byte[].class);
        method.setAccessible(true);
        return (Integer) method.invoke(GameScreen.instance, (Object) item);
    }

    @Test
    public void anItemIsEquippedFromTheStorageAndTakenBack() throws Exception {
        GameScreen game = GameHarness.toBetweenBattles();
        GameHarness.choose(243);
        assertTrue(GameHarness.waitFor(518));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(509));
        Player3 unit = game.units[(Integer) GameHarness.get("shownUnit")];
        // Nora's hand slot 3 holds a potion; slot 4 is empty and takes an item from the storage.
        for (int i = 0; i < 4; i++) {
            // Four DOWN presses move the row cursor from 0 to slot 4.
            GameHarness.press(GameHarness.DOWN);
        }
        assertNull(unit.slots[4]);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(510));
        // Only the items pile is open for this slot.
        assertEquals(8, GameHarness.get("pileIndex"));
        byte[] item = (byte[]) piles("storage")[8].elementAt(0);
        int stored = piles("storage")[8].size();
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(509));
        // The same byte[] object moves from the pile into the slot; it is not copied.
        assertSame(item, unit.slots[4]);
        assertEquals(stored - 1, piles("storage")[8].size());
        for (int i = 0; i < 4; i++) {
            // The cursor is walked down four rows again before SOFT_LEFT, which empties slot 4 and
            // puts the item back in pile 8.
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertNull(unit.slots[4]);
        assertEquals(stored, piles("storage")[8].size());
    }

    @Test
    public void trainingASkillCostsFundsAndRaisesTheUnit() throws Exception {
        GameScreen game = GameHarness.toBetweenBattles();
        GameHarness.choose(243);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(509));
        Player3 unit = game.units[(Integer) GameHarness.get("shownUnit")];
        // RIGHT moves to the skills tab.
        GameHarness.press(GameHarness.RIGHT);
        // The first listed skill is swords, stat 6.
        int before = unit.stats[6];
        // The cost is read before training, because training raises stats[6], the skill level the
        // cost is taken from.
        int cost = unit.getTrainCost(6, false);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(before + 1, unit.stats[6]);
        assertEquals((short) (500 - cost), GameHarness.get("funds"));
    }

    @Test
    public void pricesScaleWithUsesAndPilesOpenByHandSlot() throws Exception {
        GameScreen game = GameHarness.toBattle();
        game.hideNotify();
        byte[][] cards = (byte[][]) GameHarness.get("cardTable");
        // A card's price is column 2 times 50, scaled by the uses left against column 6.
        byte[] sword = {1, 0};
        // Item bytes are {card, uses}; with uses 0 the value is column 2 times 50, unscaled.
        assertEquals(cards[1][2] * 50, itemValue(sword));
        byte saved = cards[69][6];
        cards[69][6] = 4;
        // With column 6 set to 4 and one use left, the value is a quarter of the full price,
        // rounded down: a column 2 of 3 gives 150 / 4 = 37.
        assertEquals(cards[69][2] * 50 * 1 / 4, itemValue(new byte[] {69, 1}));
        // Put back so the shared card table is left as it was found.
        cards[69][6] = saved;
        assertEquals(0, itemValue(null));
        // Which piles a hand slot opens: weapons the unit has the skill of, armour, items.
        java.lang.reflect.Field slot = GameScreen.class.getDeclaredField("equipSlot");
        slot.setAccessible(true);
        java.lang.reflect.Field cell = GameScreen.class.getDeclaredField("shownUnit");
        cell.setAccessible(true);
        // Shown unit 0 is the unit whose skills decide the weapon piles.
        cell.setInt(game, 0);
        short[][][] commands = (short[][][]) GameHarness.get("commands");
        // Each row is {pile, equipSlot, expected flag}: slot 0 opens pile 2 but not pile 1, slot 4
        // opens pile 8 but not pile 5, slot 2 opens pile 5, and slot -1 opens pile 3.
        int[][] open = {{2, 0, 0}, {1, 0, 2}, {8, 4, 0}, {5, 4, 2}, {5, 2, 0}, {3, -1, 0}};
        for (int[] c : open) {
            slot.setInt(game, c[1]);
            GameHarness.invokePile("storage", c[0]);
            // The message names the pile and slot of a failing row.
            assertEquals("pile " + c[0] + " slot " + c[1], c[2], commands[2][0][5]);
        }
    }

    /**
     * Checks that a slot's bonus, added to and then removed from derived, leaves every byte as
     * before, that training cost and the new-skill flag relate as the assertions show, and that a
     * trained point crossing the unit's level times 100 sets the static levelUpPending flag.
     */
    @Test
    public void cardEffectsComeOffAsTheyCameOnAndTrainingRaisesLevels() throws Exception {
        GameScreen game = GameHarness.toBattle();
        game.hideNotify();
        Player3 nora = game.units[0];
        byte[] before = nora.derived.clone();
        nora.applySlotBonus(0);
        assertTrue(nora.derived[7] > before[7]);
        nora.removeSlotBonus(0);
        assertTrue(java.util.Arrays.equals(before, nora.derived));
        // Training: a point costs by the skill's level, capped below 500; a new skill costs double.
        nora.stats[6] = 497;
        // At 497 points a new skill costs 3.
        assertEquals(3, nora.getTrainCost(6, true));
        nora.stats[6] = 150;
        assertEquals(nora.getTrainCost(6, false) * 2, nora.getTrainCost(6, true));
        // Points trained up to the unit's level in hundreds raise the unit a level.
        int level = nora.stats[23];
        // One point short of the threshold, so the single trainStat below crosses it: at level 2,
        // 199 becomes 200.
        nora.stats[24] = (short) (level * 100 - 1);
        // The flag is static and shared, so it is cleared first to show that this call sets it.
        Player3.levelUpPending = false;
        nora.trainStat(6);
        assertTrue(Player3.levelUpPending);
        int hp = nora.stats[27];
        nora.addLevels(1);
        assertEquals(level + 1, nora.stats[23]);
        // Raising a level never lowers entry 27 of stats.
        assertTrue(nora.stats[27] >= hp);
    }
}
