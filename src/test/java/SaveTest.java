/*
 * Drives the save and load menus through GameHarness key presses and menu choices, then starts the
 * program again and checks that the right menu entry is shown and that the loaded game holds the
 * values set before saving. Each test makes a change first, such as a move, a stat or a building
 * owner, so that a load that fell back to a fresh game would fail the assertions. The record
 * stores "GmSt" and "AdSt" are opened or deleted directly to check what the saves left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving and loading a game in the record stores, across new starts of the program. */
public class SaveTest {

    /**
     * A menu entry counts as shown when its flag is 0, and the flags start at the menu's first
     * value, so with values[0] at 200, item 205 reads flags[5].
     */
    private static boolean visible(WindowSelector menu, int item) {
        return menu.flags[item - menu.values[0]] == 0;
    }

    @Test
    public void battleSavedMidTurnGoesOnAfterANewStart() throws Exception {
        GameScreen game = GameHarness.toBattle();
        GameHarness.move(1, 4, 3, 5);
        GameHarness.choose(226);
        assertTrue(GameHarness.waitFor(29));
        // Set after the move, so the saved record must carry a change the level data cannot
        // supply; it is read back below.
        game.units[2].stats[22] = 7;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(218);
        assertTrue(GameHarness.waitFor(60));

        game = GameHarness.toMainMenu();
        // After a new start, the entry that loads the battle must be shown before it is chosen.
        assertTrue(visible((WindowSelector) GameHarness.get("activePanel"), 205));
        GameHarness.choose(205);
        assertTrue(GameHarness.waitFor(29));
        assertEquals(0, game.currentSide);
        assertEquals(1, GameHarness.get("turnCount"));
        assertEquals(3, game.units[3].stats[1]);
        assertEquals(5, game.units[3].stats[2]);
        assertEquals(5, game.units[3].stats[26]);
        // Layer 1 of the map cell at the moved unit's new tile (3, 5) holds the unit's index, 3.
        assertEquals(3, ((byte[][][]) GameHarness.get("map"))[3][5][1]);
        assertEquals(7, game.units[2].stats[22]);
        // An enemy unit is checked as well, so the load restores both sides, not only the
        // player's.
        assertEquals(7, game.units[13].stats[1]);
        assertEquals(1, game.units[13].stats[3]);
    }

    @Test
    public void armyIsCarriedToTheNextLevel() throws Exception {
        GameScreen game = GameHarness.toBetweenBattles();
        GameHarness.choose(242);
        assertTrue(GameHarness.waitFor(31));
        assertEquals(1, GameHarness.get("currentLevel"));
        // Level 1 is won too; its army, trained, is kept for level 2.
        while (game.currentState != 29 || (Short) GameHarness.get("inputMode") != 0) {
            // SOFT_LEFT is pressed in state 508 and FIRE in any other state; the loop has no
            // bound, so it runs until the game reaches state 29 with inputMode 0.
            GameHarness.press(game.currentState == 508 ? GameHarness.SOFT_LEFT : GameHarness.FIRE);
        }
        // Both marks are set before the level is saved, so only a carried army can show them after
        // the next start.
        game.units[7].stats[6] = 321;
        ((byte[][]) GameHarness.get("buildings"))[1][3] = 0;
        GameHarness.press(GameHarness.RIGHT);
        while (game.currentState != 66) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(2, GameHarness.get("playerSlot"));
        GameHarness.choose(249);

        game = GameHarness.toMainMenu();
        WindowSelector menu = (WindowSelector) GameHarness.get("activePanel");
        assertTrue(visible(menu, 211));
        GameHarness.choose(211);
        assertTrue(GameHarness.waitFor(31));
        assertEquals(2, GameHarness.get("currentLevel"));
        assertEquals(0, game.units[7].stats[3]);
        assertEquals(321, game.units[7].stats[6]);
        assertEquals(8, game.actors[0].count);
        // Saving a battle of this level keeps a backup of the army it started with.
        while (game.currentState != 29 || (Short) GameHarness.get("inputMode") != 0) {
            GameHarness.press(game.currentState == 508 ? GameHarness.SOFT_LEFT : GameHarness.FIRE);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(218);
        assertTrue(GameHarness.waitFor(60));
        // The backup slot matches the level of the army being saved, 2.
        assertEquals(2, GameHarness.get("backupSlot"));
        RecordStore backup = RecordStore.openRecordStore("AdSt", false);
        assertTrue(backup.getNumRecords() > 0);
        backup.closeRecordStore();
    }

    @Test
    public void loadWithNoRecordLeavesTheMenuWorking() throws Exception {
        GameScreen game = GameHarness.toBattle();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(218);
        assertTrue(GameHarness.waitFor(60));
        // The save just made creates the store, so the delete finds it; the load that follows then
        // runs with no record.
        RecordStore.deleteRecordStore("GmSt");
        game = GameHarness.toMainMenu();
        GameHarness.choose(205);
        assertTrue(GameHarness.waitFor(60));
        GameHarness.choose(207);
        assertTrue(GameHarness.waitFor(61));
        // A load that failed must still leave the game thread in place for the menu.
        assertFalse(game.thread == null);
    }
}
