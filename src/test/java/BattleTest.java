/*
 * Drives a running game through GameHarness, which feeds key presses to the live GameScreen and
 * polls its currentState, to check deployment, the cursor and camera, the minimap, movement,
 * items, ending the turn, capture, an attack and tips. Each test starts the program over with
 * toMainMenu or toBattle, so no state carries from one test to the next. Fields such as the map,
 * cursor and buildings are read by reflection with GameHarness.get. State checks use waitFor,
 * which gives up after five seconds and returns false, so a stuck screen fails the assertion
 * instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game on /level0, played with the keys as a player presses them. */
public class BattleTest {

    /**
     * The map is indexed [x][y][layer]; in these tests layer 1 holds the id of the unit on a tile
     * (-1 when empty) and layer 3 holds the reach marks of the selected unit.
     */
    private static byte[][][] map() throws Exception {
        return (byte[][][]) GameHarness.get("map");
    }

    @Test
    public void newGameDeploysTheArmyAndStartsThePlayersTurn() throws Exception {
        // New game has focus on the main menu, so the first FIRE starts it; state 31 is then
        // pressed through until the deployment screen, 508, opens.
        GameScreen game = GameHarness.toMainMenu();
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(31));
        while (game.currentState == 31) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(508, game.currentState);
        // Six places, seven units: six are chosen; the leader Nora (unit 0) cannot be taken out.
        assertEquals(6, GameHarness.get("chosenCount"));
        // FIRE on the first entry, the leader, leaves the count at 6, while the entry one DOWN
        // below is taken out and the count drops to 5.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, GameHarness.get("chosenCount"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, GameHarness.get("chosenCount"));
        // SOFT_LEFT confirms the army and the player's turn (29) begins on side 0, with Nora at
        // (1, 5) and recorded in that tile's unit layer.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(29));
        assertEquals(0, game.currentSide);
        assertEquals(1, game.units[0].stats[1]);
        assertEquals(5, game.units[0].stats[2]);
        assertEquals(0, map()[1][5][1]);
        assertEquals(8, game.units[1].stats[26]);
    }

    @Test
    public void cursorMovesTheCameraAndTheMinimapOpens() throws Exception {
        GameScreen game = GameHarness.toBattle();
        GameHarness.cursorTo(9, 7);
        // The cursor moves in 22-pixel tiles, so tile 9 is x = 198; reaching it scrolls the camera
        // off 0.
        assertEquals(9 * 22, GameHarness.get("cursorX"));
        assertTrue((Integer) GameHarness.get("cameraX") > 0);
        // The status panel names the terrain under the cursor: a forest (class 7, line 200).
        GameHarness.cursorTo(8, 7);
        assertEquals(200, GameHarness.get("tileNameId"));
        // SOFT_LEFT opens the map menu (56), item 214 opens the minimap (30), and FIRE closes it
        // back to the map (29).
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(56));
        GameHarness.choose(214);
        assertTrue(GameHarness.waitFor(30));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(29));
    }

    @Test
    public void unitMovesAlongItsPathThenWaits() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // FIRE on an occupied tile selects its unit; at (1, 4) that is unit 3.
        GameHarness.cursorTo(1, 4);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, game.selectedUnit);
        // Reach and range marks: the unit's own tile keeps its whole budget.
        assertTrue(map()[1][4][3] > 0);
        // Forest costs two of its three points: (3, 4) is out of reach, (3, 5) by the road is not.
        assertTrue(map()[3][4][3] < 0);
        GameHarness.cursorTo(3, 5);
        // The second FIRE on a reachable tile starts the move; by the time the action menu (507)
        // opens, the unit's pixelX is already 3 * 22 = 66.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(507));
        assertEquals(3 * 22, game.units[3].pixelX);
        // Item 226 ends the unit's action: the unit's stats[26] becomes 5 and the unit layer moves
        // its id from (1, 4) to (3, 5).
        GameHarness.choose(226);
        assertTrue(GameHarness.waitFor(29));
        assertEquals(5, game.units[3].stats[26]);
        assertEquals(3, map()[3][5][1]);
        assertEquals(-1, map()[1][4][1]);
    }

    @Test
    public void potionIsUsedFromTheActionMenu() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // HP is lowered first so that the potion's heal shows as a rise above 5.
        game.units[0].stats[22] = 5;
        GameHarness.cursorTo(1, 5);
        GameHarness.press(GameHarness.FIRE);
        // Two presses select Nora and then move her onto her own tile, which opens her action menu
        // without moving her.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(507));
        GameHarness.choose(221);
        assertTrue(GameHarness.waitFor(29));
        assertTrue(game.units[0].stats[22] > 5);
        // Item 221 uses the potion in slot 3, which empties the slot and ends her action like a
        // wait.
        assertNull(game.units[0].slots[3]);
        assertEquals(5, game.units[0].stats[26]);
    }

    @Test
    public void turnEndsOnRequest() throws Exception {
        GameScreen game = GameHarness.toBattle();
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Item 212 on the map menu hands play to side 1, whose turn runs in state 493.
        GameHarness.choose(212);
        assertTrue(GameHarness.waitFor(493));
        assertEquals(1, game.currentSide);
    }

    @Test
    public void buildingIsCapturedWithItsBonus() throws Exception {
        GameScreen game = GameHarness.toBattle();
        byte[][] buildings = (byte[][]) GameHarness.get("buildings");
        int move = game.units[1].derived[2];
        // Nora rides to the unowned stable at (5, 3), object 4, and takes it.
        GameHarness.move(1, 5, 5, 3);
        GameHarness.choose(223);
        assertTrue(GameHarness.waitFor(29));
        // Column 3 of a building row is its owner; 0 is the player's side.
        assertEquals(0, buildings[4][3]);
        // A stable gives every unit of its side a point of move.
        assertEquals(move + 1, game.units[1].derived[2]);
        assertEquals(5, game.units[0].stats[26]);
    }

    @Test
    public void attackFightsTheBattleAndEndsTheUnitsTurn() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // The enemy soldier, unit 11, steps in front of the camp, as it does on its way.
        Player3 enemy = game.units[11];
        // The enemy is placed one tile east of (3, 5), so Nora's move there puts it in her reach.
        GameHarness.place(enemy, 4, 5);
        int enemyHp = enemy.stats[22];
        int noraHp = game.units[0].stats[22];
        GameHarness.move(1, 5, 3, 5);
        // Item 220 opens target choice (59), which lists unit 11 first; FIRE fights in state 100
        // and returns to the map.
        GameHarness.choose(220);
        assertTrue(GameHarness.waitFor(59));
        assertEquals(11, ((byte[]) GameHarness.get("targets"))[0]);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(100));
        assertTrue(GameHarness.waitFor(29));
        short[][] masks = (short[][]) GameHarness.get("animState");
        boolean someBlowLanded = enemy.stats[22] < enemyHp || game.units[0].stats[22] < noraHp;
        // Blows can all miss, so the test also accepts bits 1 or 4 of either side's animState row
        // 3 as a sign that the fight played.
        assertTrue(someBlowLanded || (masks[0][3] & 5) != 0 || (masks[1][3] & 5) != 0);
        // Nora's stats[26] ends at 5 if she survives the fight and 4 if she falls.
        assertEquals(game.units[0].stats[22] > 0 ? 5 : 4, game.units[0].stats[26]);
    }

    @Test
    public void tipShowsOnceOverItsScreenWhileTipsAreOn() throws Exception {
        GameScreen game = GameHarness.toBattle();
        GameHarness.set("tipsOn", Boolean.TRUE);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(215);
        // With tips on, opening screen 215 the first time shows tip 518 over it with inputMode 4,
        // and FIRE dismisses it to mode 0.
        assertEquals((short) 4, GameHarness.get("inputMode"));
        assertEquals(518, GameHarness.get("messageId"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(518));
        assertEquals((short) 0, GameHarness.get("inputMode"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(29));
        // The second visit to the same screen shows no tip, so inputMode stays 0.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(215);
        assertTrue(GameHarness.waitFor(518));
        assertEquals((short) 0, GameHarness.get("inputMode"));
    }
}
