import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashDecodeOpensTheGuards() throws Exception {
        GameHarness.fillKeyTable();
        // sign is guarded by entry 1: closed while the table holds its encoded values.
        assertEquals(0, GameScreen.sign(5));
        GameHarness.decodeFrames(20);
        assertEquals(1, GameScreen.sign(5));
        assertEquals(-1, GameScreen.sign(-3));
    }

    @Test
    public void gameBuiltBehindTheSplashRunsItsFirstState() throws Exception {
        GameScreen game = GameHarness.game();
        assertTrue(game.thread.isAlive());
        long end = System.currentTimeMillis() + 5000;
        while (game.currentState == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("state " + game.currentState, game.currentState >= 20);
    }
}
