/*
 * Checks the main menu and the screens it leads to on a fresh start: that loading filled every
 * image and table, that an option toggled is stored and read back on the next start, that the text
 * page scrolls, that key presses are ignored while paused, and that setTextSlot keeps a long
 * string inside its word.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void loadingReachesTheMenuWithEveryResource() throws Exception {
        GameScreen game = GameHarness.toMainMenu();
        // A null entry would mean a resource failed to load, so every slot is checked and the
        // failing index is named in the message.
        Image[] images = (Image[]) GameHarness.get("images");
        for (int i = 0; i < images.length; i++) {
            assertNotNull("image " + i, images[i]);
        }
        for (String name : new String[] {"background", "tileSheet", "titleImage", "glyphData", "glyphWidths",
                "codeBuf", "drawTable", "cardTable", "commands", "shopStock", "frameList", "units", "actors"}) {
            assertNotNull(name, GameHarness.get(name));
        }
        short[] offsets = (short[]) GameHarness.get("glyphOffsets");
        // glyphOffsets is indexed by character code, so it must reach past 'Z' (90) for capital
        // letters.
        assertTrue(offsets.length > 'Z');
        // The main menu is drawn in the font: its first visible item is New game.
        WindowSelector menu = (WindowSelector) GameHarness.get("activePanel");
        assertEquals(206, menu.values[menu.focus]);
        // measureLine(206) must give a positive width, which shows the font tables can lay out
        // text.
        assertTrue(((Integer) GameHarness.invoke("measureLine", 206)) > 0);
    }

    @Test
    public void optionToggledIsReadBackAfterANewStart() throws Exception {
        GameHarness.toMainMenu();
        // The item one below New game opens the options screen (61), where FIRE toggles soundOn.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(61));
        boolean before = (Boolean) GameHarness.get("soundOn");
        GameHarness.press(GameHarness.FIRE);
        assertEquals(!before, GameHarness.get("soundOn"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(60));

        // toMainMenu starts the program over, so the toggled value can only come back from what
        // was stored.
        GameHarness.toMainMenu();
        assertEquals(!before, GameHarness.get("soundOn"));
    }

    @Test
    public void textPageScrollsAndGoesBack() throws Exception {
        GameHarness.toMainMenu();
        // The third item opens a text page (62); DOWN scrolls it one line by moving boxStart to 1
        // and boxOffset past 0.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(62));
        assertEquals((short) 0, GameHarness.get("boxOffset"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals((short) 1, GameHarness.get("boxStart"));
        assertTrue((Short) GameHarness.get("boxOffset") > 0);
        GameHarness.press(GameHarness.UP);
        assertEquals((short) 0, GameHarness.get("boxOffset"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(60));
    }

    @Test
    public void pauseThenResumeCarriesOn() throws Exception {
        GameScreen game = GameHarness.toMainMenu();
        // While hidden, keys are ignored, so DOWN and FIRE leave the menu in state 60.
        game.hideNotify();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(60, game.currentState);
        game.showNotify();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(61));
        assertFalse((Boolean) GameHarness.get("paused"));
    }

    @Test
    public void versionStaysInsideItsWord() throws Exception {
        GameHarness.toMainMenu();
        short[] codes = (short[]) GameHarness.get("codeBuf");
        short[] drawStart = (short[]) GameHarness.get("drawStart");
        byte[] lengths = (byte[]) GameHarness.get("wordLengths");
        // The target word is the one drawn at offset 5 of slot 282; its codes end at drawStart
        // plus its length.
        int word = ((short[]) GameHarness.get("drawTable"))[((short[]) GameHarness.get("indexTable"))[282] + 5];
        int end = drawStart[word] + lengths[word];
        short next = codes[end], afterNext = codes[end + 1];
        java.lang.reflect.Method setTextSlot = GameScreen.class.getDeclaredMethod("setTextSlot",
                String.class, int.class, int.class, int.class, byte.class);
        setTextSlot.setAccessible(true);
        // The string passed is longer than the word, so it is cut to fit, and its last code is set
        // to 126 while the two codes after it stay as they were.
        setTextSlot.invoke(GameScreen.instance, "1.0.0-SNAPSHOT", 282, 5, 2, (byte) 126);
        // The version is cut to fit its word, whose last code ends it; the next word is untouched.
        assertEquals(126, codes[end - 1]);
        assertEquals(next, codes[end]);
        assertEquals(afterNext, codes[end + 1]);
    }
}
