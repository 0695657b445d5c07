/*
 * Scrolls four items down the main menu and selects that item, then checks that the game loop
 * thread stops within two seconds and GameScreen.thread is cleared.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMenuEndsTheGame() throws Exception {
        GameScreen game = GameHarness.toMainMenu();
        Thread loop = game.thread;
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertNull(game.thread);
    }
}
