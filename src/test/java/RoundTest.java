import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/** The computer sides' turns, the round and the end of a level, on the level files. */
public class RoundTest {


    /** Ends the player's turn from the map menu and waits for the next one; returns the fights seen. */
    private static Set<String> endTurnAndWait(GameScreen game) throws Exception {
        int round = (Integer) GameHarness.get("turnCount");
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(212);
        return waitForRound(game, round);
    }

    /** The computer's units whose turn came in the last round waited for. */
    private static final Set<Integer> acted = new HashSet<Integer>();

    /** Waits for the player's turn of the round after the given one; returns the fights seen. */
    private static Set<String> waitForRound(GameScreen game, int round) throws Exception {
        Set<String> fights = new HashSet<String>();
        long end = System.currentTimeMillis() + 90000;
        acted.clear();
        while (System.currentTimeMillis() < end) {
            UnitAi side = game.currentSide > 0 ? (UnitAi) game.actors[game.currentSide] : null;
            if (side != null && side.cursor >= 0) {
                acted.add((int) side.pieceIds[side.cursor]);
            }
            if (game.currentState == 100) {
                short[][] anim = (short[][]) GameHarness.get("animState");
                fights.add(Math.min(anim[0][4], anim[1][4]) + "-" + Math.max(anim[0][4], anim[1][4]));
            }
            if (game.currentSide == 0 && game.currentState == 29 && (Integer) GameHarness.get("turnCount") > round
                    && (Short) GameHarness.get("inputMode") == 0) {
                return fights;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no new round, state " + game.currentState + " side " + game.currentSide);
    }

    /** Moves a unit, strikes the first target in its range and waits for the map after the battle. */
    private static void strike(int fromX, int fromY, int toX, int toY) throws Exception {
        GameHarness.move(fromX, fromY, toX, toY);
        GameHarness.choose(220);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(100));
        assertTrue(GameHarness.waitFor(29));
    }

    private static int owned(byte[][] buildings, int count, int side) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (buildings[i][3] == side) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void computerSidesMoveCaptureAndFightThenANewRoundBegins() throws Exception {
        GameScreen game = GameHarness.toBattle();
        byte[][] buildings = (byte[][]) GameHarness.get("buildings");
        int taken = owned(buildings, GameScreen.buildingCount, 1) + owned(buildings, GameScreen.buildingCount, 2);
        // The player's soldier waits between the fort and the guard that holds fast at (9, 6).
        GameHarness.place(game.units[1], 9, 5);
        int soldierHp = game.units[1].stats[22];
        Set<String> fights = endTurnAndWait(game);
        assertEquals(2, GameHarness.get("turnCount"));
        // The fighter went towards (4, 4), the rider towards the temple.
        assertFalse(game.units[13].stats[1] == 7 && game.units[13].stats[2] == 2);
        assertFalse(game.units[21].stats[1] == 9 && game.units[21].stats[2] == 7);
        assertTrue(owned(buildings, GameScreen.buildingCount, 1) + owned(buildings, GameScreen.buildingCount, 2) > taken);
        // Aldric at the fort and the guard next to it strike the soldier (whichever comes first).
        assertTrue(fights.toString(), fights.contains("1-10") || fights.contains("1-12"));
        assertTrue(game.units[1].stats[22] <= soldierHp);
        // The hidden mage waits two turns before it comes out.
        assertEquals(8, game.units[14].stats[26]);
        // The player's units can act again.
        assertTrue(game.units[0].stats[25] > 0);
    }

    @Test
    public void aTurnThatEndsByItselfLetsEveryComputerUnitAct() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // All of the player's units but Nora have acted; her wait ends the turn by itself.
        for (int i = 0; i < game.actors[0].count; i++) {
            Player3 unit = game.units[game.actors[0].pieceIds[i]];
            if (unit.stats[0] != 0 && unit.stats[26] == 0) {
                unit.setMode((short) 5);
            }
        }
        GameHarness.move(1, 5, 1, 5);
        GameHarness.choose(226);
        waitForRound(game, 1);
        // Every unit of both computer sides had its turn.
        for (int i = 10; i < 23; i += i == 14 ? 6 : 1) {
            assertTrue(acted.toString(), acted.contains(i));
        }
    }

    @Test
    public void aHealReachesTheUnitsHp() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // The healer stands next to Nora alone.
        GameHarness.place(game.units[0], 5, 6);
        GameHarness.place(game.units[2], 5, 7);
        game.units[0].stats[22] = 5;
        strike(5, 7, 5, 7);
        assertTrue(game.units[0].stats[22] > 5);
    }

    @Test
    public void aCaptureThatWinsEndsTheLevelAtOnce() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // Aldric has left the fort; Nora stands before it.
        GameHarness.place(game.units[10], 10, 3);
        GameHarness.place(game.units[0], 9, 5);
        GameHarness.move(9, 5, 10, 5);
        GameHarness.choose(223);
        assertTrue(GameHarness.waitFor(491));
    }

    @Test
    public void theTurnLimitEndsTheLevelAsTheRoundBegins() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // Defeat rule 4 20: the round that reaches turn 20 is lost.
        GameHarness.set("turnCount", 19);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.choose(212);
        long end = System.currentTimeMillis() + 90000;
        while (game.currentState != 490 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(490, game.currentState);
    }

    @Test
    public void woundedComputerUnitDrinksItsPotion() throws Exception {
        GameScreen game = GameHarness.toBattle();
        Player3 aldric = game.units[10];
        aldric.stats[22] = 3;
        endTurnAndWait(game);
        assertTrue(aldric.stats[22] > 3);
        assertNull(aldric.slots[3]);
    }

    @Test
    public void attackedHoldingUnitGoesAfterItsAttacker() throws Exception {
        GameScreen game = GameHarness.toBattle();
        GameHarness.place(game.units[10], 4, 5);
        game.units[10].stats[22] = 99;
        game.units[10].stats[27] = 99;
        strike(1, 5, 3, 5);
        java.lang.reflect.Field field = UnitAi.class.getDeclaredField("orders");
        field.setAccessible(true);
        byte[][] orders = (byte[][]) field.get(game.actors[1]);
        int row = -1;
        for (int i = 0; i < game.actors[1].count; i++) {
            if (game.actors[1].pieceIds[i] == 10) {
                row = i;
            }
        }
        // Its order turns to a move on the tile Nora set out from: resolveFight tells the side of
        // the attacked unit before it syncs the acting unit's tile.
        assertEquals(2, orders[row][0]);
        assertEquals(1, orders[row][1]);
        assertEquals(5, orders[row][2]);
    }

    @Test
    public void wonLevelLeadsToTheNext() throws Exception {
        GameScreen game = GameHarness.toBattle();
        byte[][] buildings = (byte[][]) GameHarness.get("buildings");
        // Victory rule 2 1 0: the fort, object 1, is the player's.
        buildings[1][3] = 0;
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(GameHarness.waitFor(491));
        long end = System.currentTimeMillis() + 30000;
        while (!(game.currentState == 31 && (Integer) GameHarness.get("currentLevel") == 1)
                && System.currentTimeMillis() < end) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(1, GameHarness.get("currentLevel"));
        assertEquals((short) 14, GameHarness.get("mapCols"));
    }

    @Test
    public void lostLevelEndsTheGame() throws Exception {
        GameScreen game = GameHarness.toBattle();
        // Defeat rule 1 0: Nora has fallen.
        game.units[0].changeHp(-100);
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(GameHarness.waitFor(490));
        assertTrue(GameHarness.waitFor(60));
    }

    @Test
    public void rulesCheckDeadUnitsOwnersAndTurns() throws Exception {
        GameScreen game = GameHarness.toBattle();
        game.hideNotify();
        byte[][] rules = {{2, 1, 10}, {3, 2, 1, 0}, {2, 4, 3}};
        assertFalse((Boolean) invokeRules(rules, 3));
        game.units[10].stats[26] = 4;
        assertTrue((Boolean) invokeRules(new byte[][] {rules[0]}, 1));
        assertFalse((Boolean) invokeRules(new byte[][] {rules[1]}, 1));
        ((byte[][]) GameHarness.get("buildings"))[1][3] = 0;
        assertTrue((Boolean) invokeRules(new byte[][] {rules[1]}, 1));
        assertFalse((Boolean) invokeRules(new byte[][] {rules[2]}, 1));
        java.lang.reflect.Field turns = GameScreen.class.getDeclaredField("turnCount");
        turns.setAccessible(true);
        turns.setInt(game, 3);
        assertTrue((Boolean) invokeRules(new byte[][] {rules[2]}, 1));
        // A count of 0 checks no rule.
        assertFalse((Boolean) invokeRules(rules, 0));
    }

    private static Object invokeRules(byte[][] rules, int count) throws Exception {
        java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod("matchesRules", byte[][].class, int.class);
        method.setAccessible(true);
        return method.invoke(GameScreen.instance, rules, count);
    }

    @Test
    public void pathGoesAroundAUnitInTheWay() throws Exception {
        GameScreen game = GameHarness.toBattle();
        game.hideNotify();
        UnitAi ai = (UnitAi) game.actors[1];
        Player3 walker = game.units[13];
        GameHarness.place(game.units[11], 6, 5);
        assertTrue(ai.findPath(5, 5, 8, 5, walker, true));
        Vector path = new Vector();
        UnitAi.collectPath(path);
        byte[] last = {5, 5};
        for (int i = path.size() - 1; i >= 0; i--) {
            byte[] step = (byte[]) path.elementAt(i);
            assertEquals(1, Math.abs(step[0] - last[0]) + Math.abs(step[1] - last[1]));
            assertFalse(step[0] == 6 && step[1] == 5);
            last = step;
        }
        assertEquals(8, last[0]);
        assertEquals(5, last[1]);
        // Sea is closed: no path onto it.
        assertFalse(ai.findPath(5, 5, 0, 0, walker, true));
    }

    @Test
    public void targetScoreFavoursTheWoundedFoe() throws Exception {
        GameScreen game = GameHarness.toBattle();
        game.hideNotify();
        java.lang.reflect.Field coins = GameScreen.class.getDeclaredField("coins");
        coins.setAccessible(true);
        coins.setInt(game, 1);
        UnitAi ai = (UnitAi) game.actors[1];
        Player3 soldier = game.units[11];
        GameHarness.place(soldier, 5, 5);
        // Two soldiers of the player, alike but for their wounds, stand in the soldier's reach.
        GameHarness.place(game.units[1], 5, 3);
        GameHarness.place(game.units[6], 5, 7);
        game.units[6].stats[3] = 0;
        game.units[6].stats[22] = (short) (game.units[6].stats[27] - 1);
        for (int i = 0; i < ai.count; i++) {
            if (ai.pieceIds[i] == 11) {
                ai.cursor = i;
            }
        }
        game.selectUnit(soldier);
        java.lang.reflect.Method tryFire = UnitAi.class.getDeclaredMethod("tryFire", Player3.class);
        tryFire.setAccessible(true);
        assertTrue((Boolean) tryFire.invoke(ai, soldier));
        java.lang.reflect.Field field = UnitAi.class.getDeclaredField("orders");
        field.setAccessible(true);
        byte[][] orders = (byte[][]) field.get(ai);
        assertEquals(8, orders[ai.cursor][0]);
        assertEquals(6, orders[ai.cursor][7]);
    }
}
