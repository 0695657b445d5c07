import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

/**
 * Starts the game behind the protected splash, as PROJECT.md describes: MicroEmulator runs headless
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
            fillKeyTable();
            decodeFrames(20);
            gm = new GM();
            gm.initGame();
            gm.resumeGame();
        }
        return GameScreen.instance;
    }

    private static void startHost() {
        if (!hostStarted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", Host.class.getName()});
            hostStarted = true;
        }
    }
}
