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

    @Test
    public void pauseAndResumeWhileTheSplashShowsLeaveTheStartToIt() throws Exception {
        GameHarness.fillKeyTable();
        GameHarness.decodeFrames(20);
        GM gm = new GM();
        // startApp has shown the splash; the system pauses and resumes before it launches the game.
        GM.startCount = 1;
        gm.pauseApp();
        gm.startApp();
        org.microemu.MIDletBridge.setCurrentMIDlet(gm);
        gm.initGame();
        gm.resumeGame();
        assertTrue(GameScreen.instance.thread.isAlive());
    }
}
