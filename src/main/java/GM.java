import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. state is 0 after init, 1 after a pause and 2 while running.
 */
public class GM extends MIDlet {
    private GameScreen board;
    private byte state;
    public static GM instance;
    public static int startCount = 0;

    public void startApp() {
        // The first start shows the splash, which later calls initGame and resumeGame. Any later
        // start, such as after a pause, resumes directly.
        if (startCount == 0) {
            new SplashCanvas(this).startThread();
            startCount++;
        } else {
            startGame();
        }
    }

    public void pauseApp() {
        // A pause while the splash still shows finds no board yet: the splash builds it later.
        if (this.board == null) return;
        this.state = 1;
        this.board.pause();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void init() {
        instance = this;
        this.state = 0;
        this.board = new GameScreen();
    }

    public void startGame() {
        // A resume while the splash still shows leaves the start to the splash.
        if (this.board == null) return;
        // The loop thread is created only on the first start after init. A resume from pause
        // (state 1) skips this block.
        if (this.state == 0) {
            try {
                this.board.thread = new Thread(this.board);
                this.board.thread.start();
                this.board.running = false;
                this.board.enterState((short) 20);
                Display.getDisplay(instance).setCurrent(this.board);
            } catch (Exception e) {
            }
        }
        this.board.resume();
        this.state = 2;
    }

    public void initGame() {
        init();
    }

    public void resumeGame() {
        startGame();
    }
}
