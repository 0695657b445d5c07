import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas.
public final class GameScreen extends FullCanvas implements Runnable  {

	// Key codes, matched by index with the bit masks in keyMasks.
	private int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
	/**
	 * Both arrays must stay the same length (20), since a key code's mask is found at its own
	 * index. The diagonal keys 49, 51, 55 and 57 map to combined masks: 49 gives 5 = 1|4, 51 gives
	 * 6 = 2|4, 55 gives 9 = 1|8, and 57 gives 10 = 2|8. Digit keys and their soft-key twins share
	 * one mask each, as 52 and -3 both give 1.
	 */
	private int[] keyMasks = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
	/**
	 * The masks are packed as bits into a short. The largest mask used is 1024, so there is room
	 * in 16 bits, but any new mask at 32768 or above would not fit.
	 */
	private short heldKeys;
	private short pressedKeys;
	private boolean paused;
	private static long startTime;
	private long lastFrameTime;
	public Thread thread;
	public boolean running;
	private Random random;
	private Panel mainMenu;
	private Panel optionsMenu;
	private Panel helpMenu;
	private Panel aboutPanel;
	private Panel confirmPanel;
	private Panel statusPanel;
	private Panel infoPanel;
	private Panel messagePanel;
	private Panel dialogPanel;
	private Panel pausePanel;
	private Panel listPanel;
	private boolean panelVisible;
	private Panel cursorPanel;
	private int panelX;
	private int panelY;
	private boolean dirty;
	public int gameState;
	public final byte[][] cellTable = new byte[10][2];
	private int selectedIndex;
	private Unit selectedUnit;
	private byte[][] cursorPositions = new byte[2][2];
	public final byte[] board;
	public Unit[] units;
	private byte[][] unitGrid;
	private int unitCount;
	public byte[] sideFlags;
	public int currentSide;
	private int turnCounter;
	public int turnNumber;
	private int actionPhase;
	private Unit attacker;
	private Unit defender;
	private int[] scores;
	private int scoreIndex;
	private int[] bonusValues;
	public byte[][] mapData;
	public final byte[] mapHeader;
	public Vector messages;
	private Vector pendingMessages;
	public final byte[][] moveTable;
	public final byte[][] attackTable;
	public static int frameCounter;
	public byte[][][] levelData;
	public final byte[][] pathTable;
	public final byte[] pathBuffer;
	private static int tickCount;
	private byte[][] reachMap;
	private long lastInputTime;
	private byte sideCount;
	private byte groupCount;
	private int cursorX;
	private int cursorY;
	private int targetX;
	private int targetY;
	private byte moveDirection;
	private byte moveStep;
	private boolean moving;
	public short scrollX;
	private short scrollSpeed;
	public short scrollY;
	public int score;
	private boolean soundEnabled;
	private boolean vibrationEnabled;
	private boolean musicEnabled;
	public Actor[] actors;
	private int[] actorOrder;
	public int actorCount;
	private int activeActor;
	private static byte[] phaseLengths;
	private static byte[][] recordBuffers;
	private int animFrame;
	private int animTimer;
	private byte[] animSequence;
	private int animIndex;
	public static GameScreen instance;
	private Image[] tileImages;
	private Image backgroundImage;
	private Image titleImage;
	private Image fontImage;
	private Image[] bufferImages;
	private Graphics[] bufferGraphics;
	private int screenWidth;
	private int screenHeight;
	private int viewWidth;
	private int viewHeight;
	private int viewX;
	private int viewY;
	private int tileSize;
	private int mapColumns;
	private int mapRows;
	public short worldWidth;
	public short worldHeight;
	private short clipX;
	private short clipY;
	private short clipWidth;
	private short clipHeight;
	private long frameStart;
	private long frameDuration;
	private short frameDelay;
	private int effectX;
	private int effectY;
	private int effectTimer;
	private int effectType;
	private int shakeX;
	private int shakeY;
	private int shakeTimer;
	private byte effectFrame;
	private Unit[] targetUnits;
	private boolean[] targetFlags;
	private long messageTime;
	private byte messageType;
	private boolean messageShown;
	private int messageX;
	private int messageY;
	private int messageWidth;
	private long blinkTime;
	private boolean blinkOn;
	private boolean highlightOn;
	private byte highlightType;
	private short highlightColor;
	private short[][][][] spriteFrames;
	private byte[][] spriteFlags;
	private short[] spriteOffsets;
	private short[][][][] effectFrames;
	private int[][][] paletteData;
	private int paletteIndex;
	private byte paletteCount;
	private Image[] spriteImages;
	private short[][] spriteRects;
	private int spriteCount;
	private byte[] spriteTypes;
	private Unit previousUnit;
	private Unit nextUnit;
	private int[] hitPoints;
	private boolean gameOver;
	private boolean victory;
	private boolean defeat;
	private int resultTimer;
	public Vector[] unitLists;
	private Vector[] moveLists;
	private Vector[] attackLists;
	private short listIndex;
	private int listCount;
	private short[][][] routeData;
	private int[] routeLengths;
	private byte[] routeSteps;
	private short[] textOffsets;
	private short textCount;
	private byte[] textData;
	private byte language;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private int textLine;
	private int textLineCount;
	private int textScroll;
	private boolean textWrapped;
	private byte textAlign;
	private int[] lineStarts;
	private int[] lineEnds;
	private byte[][] menuItems;
	private short[] menuLabels;
	private int menuIndex;
	private int menuTop;
	private byte[][] saveSlots;
	private byte[][] saveHeaders;
	private boolean saveAvailable;
	private byte[][][] campaignData;
	private byte[] unlockedLevels;
	private static int currentLevel;
	private byte[] levelStars;
	private static int levelCount;
	private int[] bestScores;
	private byte[] settings;
	private int soundVolume;
	private int musicVolume;
	private int difficulty;
	private int gameSpeed;
	private int controlMode;
	private byte[] recordData;
	private short recordId;
	private static short recordVersion;
	private String recordName;
	private RecordStore store;
	private short hudX;
	private short hudY;
	private short hudWidth;
	private short hudHeight;
	private short barX;
	private short barY;
	private short barWidth;
	private short barHeight;
	private short iconX;
	private short iconY;
	private int loadProgress;
	private int loadStep;
	private int loadTotal;
	private short dialogX;
	private short dialogY;
	private int dialogWidth;
	private int dialogHeight;
	private int dialogLines;
	private short[] charX;
	private short[] charY;
	private short[] charWidths;
	private int[] colors;
	private byte colorIndex;
	private int soundIndex;
	private boolean soundOn;
	private boolean soundPlaying;
	private Player[] players;
	private int currentTrack;
	private int trackLoops;
	private int trackVolume;
	private short[] tileIndices;
	private short[] tileFlags;
	private byte[] tileTypes;
	private short[] terrainCosts;
	private byte[] terrainDefense;
	private short[] terrainBonus;
	private byte weather;
	private int[] weatherEffects;
	private short windX;
	private short windY;
	private static StringBuffer numberBuffer;
	private short[] glyphOffsets;
	private byte[] glyphData;
	private byte[] glyphWidths;
	// Each method returns early unless its guard value matches the shared key table.
	public static int guard0 = 50164;
	public static int guard1 = 56495;
	public static int guard2 = 45967;
	public static int guard3 = 22323;
	public static int guard4 = 33970;
	public static int guard5 = 3547;
	public static int guard6 = 301;
	public static int guard7 = 36992;

	static {
		// Entries 3 and 4 of the lengths array are never assigned, so they keep the array default
		// of 0.
		tickCount = 0;
		byte[] lengths = new byte[11];
		lengths[0] = 5;
		lengths[1] = 1;
		lengths[2] = 3;
		lengths[5] = 2;
		lengths[6] = 2;
		lengths[7] = 2;
		lengths[8] = 1;
		lengths[9] = 2;
		lengths[10] = 1;
		phaseLengths = lengths;
		// These are two fixed 255-byte buffers shared by every instance, because the field is
		// static.
		recordBuffers = new byte[2][255];
	}

	/** Resumes the game and requests a repaint. */
	public final void resume() {
		// Each method checks its own key table entry, and the indices do not follow declaration
		// order. Here resume uses entry 0 while pause uses entry 6.
		if (guard0 != Guard.keyTable[0]) return;
		paused = false;
		dirty = true;
	}

	/** Pauses the game and stops sound. */
	public final void pause() {
		if (guard6 != Guard.keyTable[6]) return;
		// The paused flag is set before sound is stopped. That way it holds even if stopping the
		// sound is never reached.
		paused = true;
		stopSound();
	}

	/**
	 * Pauses the game when leaving the canvas.
	 */
	public final void hideNotify() {
		if (guard2 != Guard.keyTable[2]) return;
		// This call only pauses if guard6 also matches, because pause has its own check. A match
		// on guard2 alone returns with nothing changed.
		pause();
	}

	/**
	 * Resumes the game when the canvas returns.
	 */
	public final void showNotify() {
		if (guard1 != Guard.keyTable[1]) return;
		// Resuming also depends on guard0, through the check inside resume. When it does resume,
		// it sets dirty so the next frame redraws.
		resume();
	}

}
