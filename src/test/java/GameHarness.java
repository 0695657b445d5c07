import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

/**
 * Starts the game behind the protected splash, as the README describes: MicroEmulator runs headless
 * with a host MIDlet, SplashCanvas fills its own key table (its constructor, on a throwaway MIDlet
 * that its missing splash resource destroys) and decodes it with its own per-frame decodeKey, then
 * the test calls what SplashCanvas.launchGame calls.
 */
public final class GameHarness {

    /** The MIDlet MicroEmulator starts, so that the display and record stores exist. */
    public static final class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Key codes as the phone sends them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean hostStarted;
    private static GM gm;

    private GameHarness() {
    }

    /** Fills SplashCanvas.keyTable with its encoded values, as a new splash does. */
    public static synchronized void fillKeyTable() throws Exception {
        startHost();
        Thread thread = new Thread() {
            public void run() {
                try {
                    new SplashCanvas(new Host());
                } catch (RuntimeException e) {
                    // The splash resource is not supplied, so the splash destroys its MIDlet.
                }
            }
        };
        thread.start();
        thread.join();
    }

    /** Runs SplashCanvas's own per-frame decode for the given number of frames. */
    public static void decodeFrames(int frames) throws Exception {
        SplashCanvas splash = new SplashCanvas();
        Method decodeKey = SplashCanvas.class.getDeclaredMethod("decodeKey");
        decodeKey.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            decodeKey.invoke(splash);
        }
    }

    /** The game built behind the splash once: GM.initGame, then GM.resumeGame. */
    public static synchronized GameScreen game() throws Exception {
        if (gm == null) {
            newStart();
        }
        return GameScreen.instance;
    }

    /** A new start of the program behind the splash; the game of an earlier start stops. */
    public static synchronized GameScreen newStart() throws Exception {
        if (GameScreen.instance != null) {
            GameScreen.instance.thread = null;
        }
        fillKeyTable();
        decodeFrames(20);
        gm = new GM();
        // The emulator makes the MIDlet it starts the current one; the game thread finds its
        // resources through it.
        org.microemu.MIDletBridge.setCurrentMIDlet(gm);
        gm.initGame();
        gm.resumeGame();
        return GameScreen.instance;
    }

    /** The GM of the last start. */
    public static GM midlet() {
        return gm;
    }

    /** Presses and releases a key as a player does, a few frames apart. */
    public static void press(int keyCode) throws Exception {
        GameScreen game = GameScreen.instance;
        game.keyPressed(keyCode);
        Thread.sleep(100);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the game is in the given state; false after five seconds. */
    public static boolean waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (GameScreen.instance.currentState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameScreen.instance.currentState == state;
    }

    /** A new start, through loading and the title, to the main menu. */
    public static GameScreen toMainMenu() throws Exception {
        GameScreen game = newStart();
        if (!waitFor(26)) {
            throw new AssertionError("no title, state " + game.currentState);
        }
        press(FIRE);
        if (!waitFor(60)) {
            throw new AssertionError("no main menu, state " + game.currentState);
        }
        // The tips (the third option) would cover each screen the first time; tests turn them
        // on where they check them.
        set("tipsOn", Boolean.FALSE);
        return game;
    }

    /** A new game from the main menu, through the intro and the deployment, to the player's turn. */
    public static GameScreen toBattle() throws Exception {
        GameScreen game = toMainMenu();
        choose(206);
        long end = System.currentTimeMillis() + 20000;
        while (game.currentState != 508 && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        press(SOFT_LEFT);
        waitFor(29);
        while (((Short) get("inputMode")) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return game;
    }

    /** A battle won at once (its fort taken), through its closing script, to the menu between battles. */
    public static GameScreen toBetweenBattles() throws Exception {
        GameScreen game = toBattle();
        ((byte[][]) get("buildings"))[1][3] = 0;
        press(RIGHT);
        long end = System.currentTimeMillis() + 30000;
        while (game.currentState != 66 && System.currentTimeMillis() < end) {
            press(FIRE);
        }
        if (game.currentState != 66) {
            throw new AssertionError("not between battles, state " + game.currentState);
        }
        return game;
    }

    /** Moves the map cursor to a tile with the arrow keys, a press a tile. */
    public static void cursorTo(int x, int y) throws Exception {
        GameScreen game = GameScreen.instance;
        for (int i = 0; i < 40 && ((Integer) get("cursorX")) / 22 != x; i++) {
            press(((Integer) get("cursorX")) / 22 < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 40 && ((Integer) get("cursorY")) / 22 != y; i++) {
            press(((Integer) get("cursorY")) / 22 < y ? DOWN : UP);
        }
    }

    /** Chooses the unit on one tile and moves it to another; returns once its action menu opens. */
    public static void move(int fromX, int fromY, int toX, int toY) throws Exception {
        cursorTo(fromX, fromY);
        press(FIRE);
        cursorTo(toX, toY);
        press(FIRE);
        if (!waitFor(507)) {
            throw new AssertionError("no action menu, state " + GameScreen.instance.currentState);
        }
    }

    /** Puts a unit on a tile with its own methods, as a level sets it up. */
    public static void place(Player3 unit, int x, int y) {
        unit.setMapCell((short) -1);
        unit.stats[1] = (short) x;
        unit.stats[2] = (short) y;
        unit.setMode((short) 0);
    }

    /** Chooses the item of the open menu with the given text id, as a player scrolls to it. */
    public static void choose(int item) throws Exception {
        WindowSelector panel = (WindowSelector) get("activePanel");
        for (int i = 0; i < panel.size && panel.values[panel.focus] != item; i++) {
            press(DOWN);
        }
        if (panel.values[panel.focus] != item) {
            throw new AssertionError("no item " + item + " in the menu");
        }
        press(FIRE);
    }

    /** A field of the game, read as the game's own code sees it. */
    public static Object get(String name) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameScreen.instance);
    }

    /** Sets a field of the game. */
    public static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(GameScreen.instance, value);
    }

    /** Calls a method of the game with int arguments, as the game's own code does. */
    public static Object invoke(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(GameScreen.instance, values);
    }

    /** Shows a pile of the named piles, as selectPile does for the piles screens. */
    public static int invokePile(String piles, int pile) throws Exception {
        java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod("selectPile", java.util.Vector[].class, int.class);
        method.setAccessible(true);
        return (Integer) method.invoke(GameScreen.instance, get(piles), pile);
    }

    private static void startHost() {
        if (!hostStarted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", Host.class.getName()});
            hostStarted = true;
        }
    }
}
