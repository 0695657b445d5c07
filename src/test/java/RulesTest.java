import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the battle rests on, on /level0 as a new game lays it out. */
public class RulesTest {

    private static GameScreen game;

    @BeforeClass
    public static void battle() throws Exception {
        game = GameHarness.toBattle();
        game.hideNotify();
    }

    private static byte[][][] map() throws Exception {
        return (byte[][][]) GameHarness.get("map");
    }

    @Test
    public void reachSpendsTerrainCostsAndThePathClimbsBackToTheUnit() throws Exception {
        Player3 fighter = game.units[3];
        game.selectUnit(fighter);
        byte[][][] map = map();
        assertEquals(fighter.derived[2], map[1][4][3]);
        // Forest costs 2: one forest tile leaves 1 of 3 points, a second is out of reach and only
        // marked for attack.
        assertEquals(1, map[2][4][3]);
        assertTrue(map[3][4][3] <= -2);
        assertTrue(game.tryReach(3, 5));
        // The path runs from the target back to the tile next to the unit, each step adjacent.
        byte[][] path = game.path;
        assertEquals(3, path[0][0]);
        assertEquals(5, path[0][1]);
        for (int i = 1; i <= game.pathEnd; i++) {
            assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
        }
        int[] last = {path[game.pathEnd][0], path[game.pathEnd][1]};
        assertEquals(1, Math.abs(last[0] - 1) + Math.abs(last[1] - 4));
        assertFalse(game.tryReach(11, 0));
        game.clearLayer(3, (byte) -1);
    }

    @Test
    public void rangeListsOnlyEnemiesWithinAWeaponsBand() throws Exception {
        Player3 guard = game.units[4];
        // The guard's bow reaches 2 to 3 tiles and its sword 1; enemies 11 at 3 tiles, 12 at 4.
        GameHarness.place(game.units[11], 1, 3);
        GameHarness.place(game.units[12], 1, 2);
        game.computeRange(guard);
        assertEquals(1, game.targetCount);
        assertEquals(11, game.targets[0]);
        // A unit of its own side is never a target.
        assertFalse(game.canTarget(guard, (byte) 0));
        game.clearLayer(3, (byte) -1);
        GameHarness.place(game.units[11], 8, 4);
        GameHarness.place(game.units[12], 9, 6);
    }


    @Test
    public void hitChanceAndDamageFollowAccuracyDefenceAndElements() throws Exception {
        Player3 striker = new Player3();
        Player3 target = new Player3();
        striker.derived[1] = 6;
        target.derived[0] = 2;
        assertEquals(95, striker.hitChance(target));
        target.derived[0] = 6;
        assertEquals(50, striker.hitChance(target));
        striker.derived[1] = 0;
        target.derived[0] = 0;
        assertEquals(50, striker.hitChance(target));
        striker.derived[7] = 20;
        striker.derived[16] = 25;
        target.derived[6] = 4;
        assertEquals(11, striker.computeDamage(target));
        // Element 2 (bit value 2) meets the target's resist to it, derived[11].
        striker.derived[8] = 2;
        target.derived[11] = 5;
        assertEquals(6, striker.computeDamage(target));
        // A matching armour element halves the defence first.
        target.derived[9] = 2;
        assertEquals(8, striker.computeDamage(target));
        target.derived[6] = 30;
        assertEquals(0, striker.computeDamage(target));
    }

    @Test
    public void aTakenBuildingMovesItsBonusFromTheOldOwnerToTheNew() throws Exception {
        byte[][] buildings = (byte[][]) GameHarness.get("buildings");
        // Object 2, side 1's forge, gives attack to its side's units.
        Player3 enemy = game.units[13];
        Player3 nora = game.units[0];
        int enemyAttack = enemy.derived[7];
        int noraAttack = nora.derived[7];
        GameHarness.place(nora, buildings[2][0], buildings[2][1]);
        game.selectedUnit = 0;
        game.currentSide = 0;
        game.captureBuilding(nora);
        assertEquals(0, buildings[2][3]);
        assertTrue(enemy.derived[7] < enemyAttack);
        assertEquals(noraAttack + enemyAttack - enemy.derived[7], nora.derived[7]);
    }
}
