/*
 * Runs a turn-based tactics game on a 176 x 208 full-screen canvas made of 22-pixel tiles. The
 * game thread in run() hands the key bits that keyPressed gathered to updateState, which acts on
 * currentState, and then repaints; enterState prepares each state and paint draws it. The map
 * array, the 40 units, the three sides in actors and the buildings rows are shared by movement
 * (computeReach, tryReach), by fights (resolveFight decides them, updateBattle plays them back)
 * and by drawing. Text is drawn, or measured when the Graphics is null, from tables built by
 * loadLayout. loadResources must finish its six stages, one per frame, before play starts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main full-screen game canvas. Nearly every method first compares one of the static guard values
 * with the matching SplashCanvas.keyTable entry and, on a mismatch, returns at once without effect (false, 0
 * or null where a value is expected).
 */
// Main game canvas.
public final class GameScreen extends FullCanvas implements Runnable {

    // Key codes, matched by index with the bit masks in keyMasks.
    private int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    /**
     * keyPressed and keyReleased pair each entry of keyCodes with the mask at the same index, so
     * several codes can share one bit. As updateMap reads them, bits 1 and 2 are left and right
     * and bits 4 and 8 are up and down. Bit 16 chooses, and 32, 64 and 128 are the other keys the
     * map and menus test. The masks 5, 6, 9 and 10 set two direction bits at once.
     */
    private int[] keyMasks = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    /**
     * Bits of the keys held down right now. keyPressed sets them and keyReleased clears them, and
     * updateMap masks heldDirections with this value so that a released direction stops repeating.
     */
    private short keyState;
    /**
     * Bits of the keys pressed since the last frame. keyReleased leaves them set, so a press and
     * release that both fall between two frames is still seen; run() hands them to the state once
     * and then clears them.
     */
    private short pressedKeys;
    private boolean paused;
    /**
     * Time of the current frame, copied from the clock by run(). The battle timers, the message
     * deadline, the cursor repeat and the minimap blink all compare against this value, not
     * against the clock.
     */
    private static long baseTime;
    private long lastFrameTime;
    public Thread thread = null;
    public boolean running;
    private Random random = new Random(System.currentTimeMillis());  // RNG instance
    private WindowSelector actionMenu;
    private WindowSelector mainMenu;
    private WindowSelector bonusPanel;
    private WindowSelector mapMenu;
    private WindowSelector levelPanel;
    private WindowSelector livesPanel;
    private WindowSelector hintPanel;
    private WindowSelector optionsMenu;  // the options window
    private WindowSelector campMenu;
    private WindowSelector dialogPanel;
    private WindowSelector armyPanel;
    /**
     * refreshOptions sets this so that the measureMenu call made by toggledOption right after it
     * keeps the focus refreshOptions moved; measureMenu then clears it again.
     */
    private boolean menuDirty;  // true = skip the next cursor reset
    private WindowSelector activePanel;
    private int panelX;
    private int panelY;
    private boolean dirty;  // set when the screen must be redrawn
    /**
     * -1 when there is no path. The entries run from the target at path[0] back towards the unit
     * and leave out the unit's own tile; moveUnit and the walking code get the path through these
     * public fields. The array has room for 10 tiles.
     */
    public int pathEnd;  // index of the last path step in path
    public final byte[][] path = new byte[10][2];  // path steps
    /**
     * Radius of the attack marks laid around the edge of the movement area: the larger of the two
     * weapon slots' maximum ranges, set by computeReach.
     */
    private int maxMove;  // largest reach of the mover's two slots
    private Player3 mover;  // unit currently being pathfound
    private byte[][] rangeBuf = new byte[2][2];  // [slot][0=min,1=max]
    public final byte[] weaponSlots = {0, 1};  // slot used for each range entry
    public Player3[] units;
    /**
     * Tiles where the chosen units are placed, up to 8, read from the level. deployCount is both
     * how many were read and the most units the army list lets the player choose.
     */
    private byte[][] deployPositions = new byte[8][2];
    private int deployCount;
    /**
     * Units that computeRange found within reach, at most 10, each listed only once. targetCount
     * counts them and targetChoice picks one of them.
     */
    public byte[] targets;  // target list
    public int targetCount;  // number of entries in target list
    private int orderIndex;
    public int selectedUnit;  // chosen unit: index into units[]
    private int targetChoice;  // which of the listed targets an attack is aimed at
    private Player3 defender;
    private Player3 attacker;
    /**
     * Text colour of each of the 13 army-list rows, indexed by board id minus 35. The value
     * 10526880 marks a free row, as toggleSlot tests.
     */
    private int[] armyColors = new int[13];
    private int chosenCount;
    private int[] dirBits = {4, 1, 8, 2};
    /**
     * Card rows from /bt.d, indexed by card id. Columns read here: 0 the pile, 1 a value
     * scheduleCurrentAnim tests, 2 the price in units of 50, 3 the skill level needed, 4 and 5 the
     * range shown after text 120, 6 the number of uses or turns (0 for none), 8 the count of
     * effect pairs, with the pairs from column 9.
     */
    public byte[][] cardTable = new byte[0][];  // card effect table
    public final byte[] rangeColumns = {4, 5};
    /**
     * Every item in play, as a byte[2] holding a card id and the uses left. Piles, unit slots and
     * saves refer to these arrays or to their index, so an index returned by addItem must keep
     * pointing at the same entry.
     */
    public Vector items;
    private Vector itemPool = new Vector();  // pool of reusable byte[2] buffers
    /**
     * Building kinds, indexed by buildings[i][2]. Columns: 0 the image, 1 the name text, 2 and 3
     * the flag's offset, 4 and 5 the tile's two bonuses, 6 set to 1 when a flag is drawn and
     * capture is offered, 7 the count of effect pairs given to the owner's units, and the pairs
     * from column 8. Kind 10 blocks movement.
     */
    public final byte[][] buildingTypes = {
            {76, 1, 4, 28, 2, 0, 1, 1, 2, 1},
            {69, 2, 4, 28, 1, 0, 1, 1, 3, 10},
            {78, 3, 10, 14, 2, 1, 1, 1, 1, 1},
            {22, 4, 10, 16, 1, 1, 1, 1, 6, 2},
            {77, 5, 4, 28, 3, 0, 1, 1, 0, 1},
            {70, 6, 4, 28, 1, 2, 1, 1, 7, 5},
            {26, 7, 4, 30, 1, 0, 1, 1, 15, 20},
            {80, 8, 11, 21, 2, 0, 1, 1, 14, 1},
            {41, 9, 4, 28, 1, 0, 0, 0},
            {68, 10, 0, 0, 1, 0, 0, 0},
            {79, 11, 0, 0, 0, 0, 0, 0},
            {0, 9, 4, 28, 1, 1, 0, 0}
    };
    /**
     * One row per building of the level: column, row, kind (a buildingTypes row) and owning side,
     * -1 when nobody owns it. loadLevel fills buildingCount rows and resetTileIndexes writes each
     * row's index into map layer 2.
     */
    public final byte[][] buildings = new byte[20][4];
    /** Number of rows in use in buildings. */
    public static int buildingCount;
    /**
     * Layer 0 holds the tile graphic, from which terrainClass derives the terrain, and layer 2 the
     * buildings row or -1. In layer 3 a value of 0 or more is the movement left on reaching the
     * tile, -1 means not reached, and -2 and below mark a tile that can be attacked.
     */
    public byte[][][] map;  // [x][y][layer]: 1=unit index, 3=move cost
    /**
     * Indexed by terrainClass. Column 0 is the value shown as tileEvasion and applied through
     * tileEffects[2]; column 1 is the movement cost, where 127 makes the tile impassable.
     */
    public final byte[][] terrainTable = {
            {0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}
    };
    public final byte[] tileEffects = {2, 0, 0, 6, 0};
    private static int tickCount;
    /**
     * The three pairs of sides. loadLevel reads one flag per pair and writes it into both sides'
     * ownedBy entries, so an alliance always holds both ways.
     */
    private byte[][] alliancePairs = {{0, 1}, {0, 2}, {1, 2}};
    private long lastInputTime;
    /**
     * 0 or 1. mapFrame flips it every four frames and paintCursor draws images[23 + blinkPhase].
     */
    private byte blinkPhase = 1;
    private byte groupCount;
    private int currentLevel;
    /**
     * Level numbers of the saved records: gameSlot for GmSt, playerSlot for PlSt and backupSlot
     * for AdSt, each -1 when there is no record. saveOptions stores all three.
     */
    private int gameSlot;
    private int backupSlot;
    private int playerSlot;
    private byte winFlag;
    private byte loseFlag;
    /**
     * True from the end of side 0's turn until the round wraps back to side 0; while it is set,
     * refreshTileInfo skips its check for the player's turn being over.
     */
    private boolean autoMove;
    public short currentState;
    private short lastScreen;  // location/screen state
    /**
     * State entered after a passing one: after an effect in state 54, after a walk, and when a
     * saved battle is continued.
     */
    public short nextState;
    public int coins;
    private boolean soundOn;
    private boolean musicOn;
    private boolean tipsOn;
    public Player2[] actors;
    /**
     * Flag image per owning side. paintLevel adds frameTimer (0 to 2) to animate it; the last
     * value, 38, is also what unowned buildings use.
     */
    private int[] flagImages = {29, 35, 32, 38};
    /**
     * 0 for the player, 1 and 2 for the computer sides, -1 while a level script runs. redrawTiles
     * draws the reach overlay only for side 0.
     */
    public int currentSide;
    private int turnCount;
    private static byte[] phaseLengths;
    /**
     * Two level scripts of up to 255 bytes. [0] runs when a level opens and is read only by a full
     * load; [1] runs after the level is won and is read on every load.
     */
    private static byte[][] scriptData;
    private int deployed;
    private int scriptPos;
    private byte[] saveBytes = new byte[6];
    private int scriptIndex;
    public static GameScreen instance;
    private Image[] images;
    private Image background;
    private Image titleImage;
    private Image tileSheet;
    /**
     * Two off-screen copies of the map view. When the camera moves, paint shifts the current one
     * into the other, redraws only the uncovered strips and swaps frameIndex.
     */
    private Image[] frameImages = new Image[2];
    private Graphics[] frameGraphics = new Graphics[2];
    private int frameIndex;
    /**
     * Camera position at which the current buffer was drawn; paint compares it with cameraX and
     * cameraY to find how far to shift.
     */
    private int lastScrollX;
    private int lastScrollY;
    private int cameraX;
    private int cameraY;
    private int cursorX;  // pixel x
    private int cursorY;  // pixel y
    /**
     * Tile the camera heads for in state 160, approached a step per frame by moveViewTowards.
     */
    private int targetX;
    private int targetY;
    public short mapCols;
    public short mapRows;
    private short mapWidth;
    private short mapHeight;
    /**
     * Largest camera positions, the map's size less the screen's; loadLevel sets them.
     */
    private short maxCameraX;
    private short maxCameraY;
    /**
     * Milliseconds between cursor steps while a direction is held. lastMove is the time of the
     * last step and heldDirections the directions still held.
     */
    private long moveDelay;
    private long lastMove;
    private short heldDirections;
    /**
     * Word slots that loadLayout reserves after the fixed words, assigned in loadResources stage
     * 4. fillVisibleItems and showDetailTab write rows from textStart on, textLabel and textNext
     * are single words, textListStart to textListEnd are the lines for effect lists, and
     * textListEnd holds the army count. textDynamic is a line, not a word.
     */
    private int textStart;
    private int textAfterNames;
    private int textDynamic;
    private int textLabel;
    private int textListEnd;
    private int textListStart;
    private int textNext;
    /**
     * Divides every battle wait in startTimer and in scheduleCurrentAnim, so it must never be 0.
     */
    private byte timerDivisor;
    /**
     * The two units of the current fight: first the one that started it, then its target.
     */
    private Player3[] activeEntities = new Player3[2];
    private boolean[] battleFlags = new boolean[2];  // [1]=counterHit
    /**
     * Battle timer: it has run out once baseTime - deadline reaches timerDelay.
     */
    private long deadline;
    /**
     * Battle step: 0 opens the fight, 1 animates a blow, 5 shows its result, 6 and 7 are the end
     * panel. Phase 2 is the pause on the map before the battle screen and before a turn passes.
     */
    private byte battlePhase;
    private boolean paused2;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private long messageDeadline;
    /**
     * Battle view controls. flash paints the screen white for one frame and then starts shake,
     * unless the unit of the striking row has kind 6.
     */
    private boolean canDraw = true;
    private boolean flash = false;
    private byte shake = 0;
    /**
     * Byte offset of the piece records in the table readSpriteTable returned last; callers copy it
     * right after each call.
     */
    private short pieceStart;
    /**
     * Per battle row, the animation sequences of that unit's kind, taken from frameList; each
     * entry is {first piece, delay}.
     */
    private short[][][][] animFrames;
    private byte[][] battleSprites = new byte[10][];
    private short[] battlePieceStarts = new short[10];
    /**
     * From /bu.frm: per battle kind, a list of sequences, each a list of {first piece, delay}
     * pairs.
     */
    private short[][][][] frameList;
    /**
     * Per battle kind, the weapon classes it can show as {class, sequence in frameList, sound}.
     * findFrameIndex matches the class and startBattle copies the sequence and the sound into
     * animState. The classes 101 and 100 are what findFrameIndex gives card 10 and cards 16 and
     * 21.
     */
    private int[][][] frameTable = {
            {{100, 0, 10}, {9, 1, 6}, {2, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}, {101, 4, 10}},
            {{4, 0, 8}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}},
            {{4, 0, 8}, {9, 1, 6}},
            {{0, 0, 10}, {9, 1, 6}, {3, 2, 10}},
            {{6, 0, 2}},
            {{7, 0, 4}},
            {{1, 0, 10}, {0, 1, 10}, {101, 2, 10}},
            {{4, 0, 8}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}},
            {{1, 0, 10}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}, {101, 4, 10}}
    };
    private int timerDelay;
    /**
     * Extra horizontal spacing between the two fighters: 15 when they fought from more than one
     * tile apart, otherwise 0.
     */
    private byte scrollOffset;
    private Image[] battleSheets;
    /**
     * Other columns: [0] becomes 1 once that row's blow has landed, [1] is the current frame, [2]
     * the sequence and [5] the sound type, both from frameTable.
     */
    private short[][] animState = new short[2][6];  // [side][3]=effectMask,[4]=unitIdx
    /**
     * The animState row whose blow plays now. It starts on the row that strikes first and moves to
     * the other row for a counter.
     */
    private int activeSide;
    private byte[] battleDamage = new byte[2];  // damage to each side
    private Player3 leftUnit;  // unit drawn left (the attacker or defender)
    private Player3 rightUnit;  // unit drawn right (the defender or attacker)
    private int[] battleKinds = new int[2];  // [0]=leftUnit, [1]=rightUnit
    private boolean labelShown = false;
    private boolean scripted;
    private boolean dirty2;
    private int resultTimer;
    /**
     * Ten piles, one per value of card column 0. Their entries are the same byte arrays that items
     * holds.
     */
    public Vector[] storage = new Vector[10];
    private Vector[] shop = new Vector[10];
    private Vector[] activePiles;
    /**
     * State that opened a pile screen, recorded by enterKeepingPrevious; 509 means the storage was
     * opened to equip a slot of shownUnit.
     */
    private short previousState;
    /**
     * Slot of shownUnit being equipped, or -1 when the pile screen came from the camp menu, in
     * which case every pile is enabled.
     */
    private int equipSlot;
    /**
     * Draw lists from /bt.d for the menu screens. Each entry is {kind, value, x, y, then sizes or
     * a colour, then an anchor or colour index}. A negative value hides most kinds (see
     * drawCommands), and other methods write into [1] to change what shows.
     */
    private short[][][] commands = new short[0][][];
    private int[] speedMap = {3, 5, 4};
    /**
     * Card ids the shop sells, in stages split by -128; stockShop adds the stages up to the
     * level's own.
     */
    private byte[] shopStock = new byte[0];
    /**
     * Icon image for each pile, -1 for pile 8; showDetailTab picks fixed icons for cards of that
     * pile.
     */
    private short[] pileIcons = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
    /**
     * Money for the shop and for training. Items cost itemValue and sell for half of it.
     */
    private short funds = 0;
    /**
     * Per building kind below 8, how many the lane's side owns; laneRows counts the kinds with
     * any.
     */
    private byte[] laneCounts = new byte[8];
    private byte laneRows;
    /**
     * Rows of the skills tab. cardIndex is the cursor of any list and listTop its first visible
     * row, so the highlighted row on screen is cardIndex - listTop.
     */
    private int cardCount;
    private int cardIndex;
    private int listTop;
    private int pileIndex;
    private int shownUnit;  // unit index under the cursor
    private int laneIndex;
    private int actionIndex;
    /**
     * Whether pile 9 can be chosen; loadLevel sets it for levels from 9 on.
     */
    private boolean hasExtra;
    /**
     * Raised by one for each full load of a level from 9 on, and saved with the player state.
     */
    private byte difficultyLevel;
    /**
     * Colours by index, also used as the text colours. 8, 9 and 10 are the frame fill, outline and
     * light edge that drawFrame and drawMenu use.
     */
    private int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137,
            11695415, 10502410};
    /**
     * First image of each unit sheet. For sheets below 7, drawSprite adds the side, since
     * loadImages stores each base image followed by two colour variants (81, 84, up to 99); the
     * rest have one image.
     */
    private int[] sheetImages = {81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
    private byte[][] unitSprites = new byte[11][];
    private short[] unitPieceStarts = new short[11];
    private int winRuleCount;
    private int loseRuleCount;
    /**
     * Up to 8 rules each. Byte 0 of a row is the rule's length and opcodes with their operands
     * follow, so a rule holds at most 24 bytes.
     */
    private byte[][] winRules = new byte[8][25];
    private byte[][] loseRules = new byte[8][25];
    private boolean levelDecided;
    /**
     * Per battle kind below 7 and per side, the bytes that loadBattleSheet writes over a PNG from
     * byte 33, where the chunk after IHDR begins.
     */
    private byte[][][] palettePatches = new byte[7][3][];
    /**
     * Holds one whole resource at a time, usually a PNG being loaded, with bufferLength its size.
     * Each load overwrites it, so an image must be created before the next load.
     */
    private byte[] buffer = new byte[12300];
    /** Length of the chunk last read into buffer. */
    private static int bufferLength;
    private byte[] patchBuffer = new byte[130];
    /** Length of the chunk last read into patchBuffer. */
    private static int patchLength;
    /** Cached offsets of the image rows inside each PNG, 0 until found. */
    private int[] rowOffsets = new int[10];
    /**
     * One row of pixels for mirrorRows; images more than 120 bytes wide do not fit.
     */
    private byte[] swapBuf = new byte[120];
    private int tileNameId;
    private int tileDefense;
    private int tileEvasion;
    private int tilePanelX;
    private int unitPanelX;
    /**
     * One flag per tip slot (state - 500), set once that tip has shown. It is saved with the
     * player state and cleared when no options record exists.
     */
    private byte[] tipsShown;
    private short recordId;
    /**
     * State the game returns to when a tip closes in state 497.
     */
    private static short tipReturnState;
    private String recordName;
    private RecordStore recordStore;
    /**
     * Text box state. boxStart is the line shown (in text pages, the top row), boxLimit its last
     * value, boxOffset the first word drawn, and boxNext the first word drawWrapped could not fit,
     * or -1 when everything fitted.
     */
    private short boxStart;
    private short boxPosition;
    private short boxLimit;
    private short boxNext;
    private short boxOffset;
    private short boxWidth;
    private short boxHeight;
    private short boxText;
    /**
     * Box over the screen: 0 none, 1 and 5 a paged text box, 2 a timed one-line message, 3 a full
     * text page, 4 a tip.
     */
    private short inputMode;
    /**
     * State closeMessage enters when the message ends; -1 for none.
     */
    private short pendingState = -1;
    private int messageId;
    private int messageParam;
    /**
     * Half the height of a tip's text, from its line count at 12 pixels a line.
     */
    private int boxHalfHeight;
    private short boxNextState;
    private short tipChain;
    /**
     * Corner icons drawn at the bottom of the screen, -1 for none; enterState resets both.
     */
    private int leftIcon = -1;
    private int rightIcon = -1;
    /**
     * Runs 0 to 2, advanced on every paintLevel call to animate the flags.
     */
    private int frameTimer = 0;
    /**
     * 22 x 22 overlays in 16-bit ARGB 4444 for DirectGraphics.drawPixels, built in loadResources
     * stage 0: blue for tiles the chosen unit can reach, red for tiles it can attack.
     */
    private short[] blankGrid;
    private short[] blueGrid;
    private short[] redGrid;
    /**
     * Graphics anchor values, picked by column 6 of a draw command.
     */
    private int[] anchors = {4, 8, 1, 20, 24, 36, 40, 3};
    /**
     * How many loadResources stages are done, 0 to 6; the loading bar shows it.
     */
    private byte loadStage = 0;
    private int energyWave = -1;
    private boolean musicPlayed;
    private boolean soundPlaying;
    /**
     * Sound players: 0 to 11 are sound effects from wav files, 12 and 13 music from midi files.
     */
    private Player[] players = new Player[16];
    private int currentSound = 0;
    /**
     * Image index of the icon for control code 8; codes 8 to 13 pick images 71 to 76.
     */
    private int textIconBase;
    private int charSpacing = 1;
    /**
     * Text tables built by loadLayout. A line is lengths[line] entries of drawTable from
     * indexTable[line], each a word id or -1. A word is wordLengths[word] codes of codeBuf from
     * drawStart[word]: a glyph index, 127 for a space, 126 ending the word early, or controlMark
     * followed by an argument.
     */
    private short[] indexTable;
    private short[] drawTable;
    private byte[] lengths;
    private short[] drawStart;
    private byte[] wordLengths;
    private short[] codeBuf;
    private byte controlMark;
    private int[] textColors;
    /**
     * First reserved line, which stage 4 names textDynamic; nameTextStart is the first reserved
     * word slot.
     */
    private short dynamicTextStart;
    private short nameTextStart;
    /**
     * Scratch for digits, shared by drawNumber and writeNumber.
     */
    private static StringBuffer numberBuffer;
    /**
     * Font from /fnt: per glyph its start in glyphData, where a stroke count is followed by two
     * bytes per stroke, and its width.
     */
    private short[] glyphOffsets;
    private byte[] glyphData;
    private byte[] glyphWidths;
    // Each method returns early unless its guard value matches the shared key table.
    /** Values checked against SplashCanvas.keyTable before each method runs. */
    public static int guard0 = 50164;
    public static int guard1 = 56495;
    public static int guard2 = 45967;
    public static int guard3 = 22323;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;

	static {
		// tickCount counts frames; mapFrame derives the cursor blink from it.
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
		// scriptData is static and shared; 255 bytes match the length byte loadLevel reads
		// unsigned.
		scriptData = new byte[2][255];
	}

	/** Resumes the game and requests a repaint. */
	public final void resume() {
		if (guard0 != SplashCanvas.keyTable[0]) return;
		paused = false;
		dirty = true;
	}

	/** Pauses the game and stops sound. */
	public final void pause() {
		if (guard6 != SplashCanvas.keyTable[6]) return;
		// run() keeps looping while paused, only without updating or drawing.
		paused = true;
		stopSound();
	}

	/**
	 * Pauses the game when leaving the canvas.
	 */
	public final void hideNotify() {
		if (guard2 != SplashCanvas.keyTable[2]) return;
		pause();
	}

	/**
	 * Resumes the game when the canvas returns.
	 */
	public final void showNotify() {
		if (guard1 != SplashCanvas.keyTable[1]) return;
		resume();
	}

    private void openUnitUnderCursor() {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        // The unit index sits in layer 1 of the tile under the cursor; -1 means no unit.
        shownUnit = map[cursorX / 22][cursorY / 22][1];
        // Without a unit there, the first piece of side 0 is opened instead, so state 506 always
        // has a unit to show.
        if(shownUnit<0) shownUnit=actors[0].pieceIds[0];
        enterState((short)506);
    }

    public final void keyPressed(int keyCode) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        // The first match from the end of the table sets both the held bit and the pressed bit; a
        // code not in the table is ignored.
        for (int k = keyCodes.length-1; k >= 0; k--) {
            if (keyCode == keyCodes[k]) { keyState |= keyMasks[k]; pressedKeys |= keyMasks[k]; return; }
        }
    }

    public final void keyReleased(int keyCode) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        // Only the held bit is cleared, so pressedKeys keeps the press until run() has handed it
        // to the state once.
        for (int k = keyCodes.length-1; k >= 0; k--) {
            if (keyCode == keyCodes[k]) { keyState &= ~keyMasks[k]; return; }
        }
    }

    // ── cancel ──────────────────────────────────────────────────── //
    public final void cancelSelection() {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        // Must happen before selectedUnit is cleared to -1 below.
        units[selectedUnit].setMode((short) 5);
        // The reach and attack marks are removed so that the next redraw shows the plain map.
        clearLayer(3, (byte) -1);
        selectedUnit = -1;
        // refreshTileInfo then checks the level rules and, since this unit is no longer in mode 0,
        // whether every unit of side 0 has acted.
        enterState((short) 29);
        refreshTileInfo();
    }

    // ── random ───────────────────────────────────────────────────── //
    public final int randomInt(int limit) {
        if (guard7 != SplashCanvas.keyTable[7]) return 0;
        // Dividing the signed draw by MAX_VALUE / limit spreads it over about -limit to limit, and
        // abs folds that onto 0 to limit; a limit of 0 or less gives 0. Callers compare the result
        // with a percentage, so randomInt(100) < 75 holds in about three draws of four.
        return limit > 0 ? Math.abs(random.nextInt() / (Integer.MAX_VALUE / limit)) : 0;
    }

    // ── sign ────────────────────────────────────────────────────── //
    public static byte sign(int value) {
        if (guard1 != SplashCanvas.keyTable[1]) return 0;
        return (byte)(value < 0 ? -1 : (value > 0 ? 1 : 0));
    }

    // ── menu visibility ──────────────────────────────────────────── //
    private void setMenuPair(int item, boolean showFirst) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        // Exactly one of each pair is flagged: item+1 when showFirst is true, otherwise item.
        optionsMenu.setFlag(item,     !showFirst);
        optionsMenu.setFlag(item + 1,  showFirst);
    }

    // ── rebuild options menu from current soundOn/musicOn/tipsOn ────────────────── //
    private void refreshOptions(boolean turnedOn) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // Both twins of each option are flagged again from the new values; 238 and 239 stay
        // hidden.
        dirty = true;
        setMenuPair(234, soundOn);
        setMenuPair(236, musicOn);
        optionsMenu.setFlag(238, true);
        optionsMenu.setFlag(239, true);
        setMenuPair(240, tipsOn);
        // The chosen item is replaced by its twin on the neighbouring row. Turning an option on
        // shows the item just above, so the focus moves up one; turning it off moves it down one.
        if (turnedOn) optionsMenu.focus--; else optionsMenu.focus++;
        // Music follows musicOn at once: tune 12 when the main menu was the last screen, 13 when
        // the map was. It also needs soundOn, since playSound tests it.
        if (musicOn) {
            if (lastScreen == 60)  { playSoundOnce(12, 1);  }
            else if (lastScreen == 507) playSoundOnce(13, -1);
        } else {
            stopSound();
        }
        // menuDirty makes the measureMenu that toggledOption runs next keep this focus instead of
        // resetting the cursor.
        menuDirty = true;
        optionsMenu.resetCursor(false);
    }

    private void measureMenu(WindowSelector panel, boolean allRows) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        // Only rows whose flag is 0 are shown, and at most windowSize of them at a time.
        int rows;
        if ((rows = panel.countZerosUpTo(0, panel.size - 1)) > panel.windowSize)
            rows = panel.windowSize;
        // With allRows the hidden rows are measured too, so the box keeps its width when an option
        // switches to its twin.
        int widest = 0, len;
        for (int i = 0; i < panel.size; i++)
            if ((allRows || panel.flags[i] == 0)
                    && (len = measureLine(panel.values[i])) > widest) widest = len;
        // Four pixels of margin each side, and 13 pixels a row plus 4: three rows give a box 43
        // pixels high.
        panel.boxWidth = widest + 8;
        panel.boxHeight = (rows * 13) + 4;
        if (!menuDirty) panel.resetCursor(true);
        menuDirty = false;
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // The clip is widened to the whole screen before drawing.
        g.setClip(0, 0, 176, 208);
        g.setColor(palette[8]);
        // The fill reaches 3 pixels beyond the given rectangle and the outer ring 4, so callers
        // pass the inner area that holds the text.
        g.fillRect(x - 3, y - 3, width + 6, height + 6);
        g.setColor(palette[9]);
        g.drawRect(x, y, width, height);
        g.drawRect(x-4, y-4, width+7, height+7);
        g.setColor(palette[10]);  //提亮
        g.drawRect(x - 3, y - 3, width + 7, height + 7);
        g.drawLine(x, y, x, y + height);
        g.setColor(0);  // 压暗
        g.drawLine(x, y + height +5, x + width, y + height +5);
        g.drawLine(x + width +5, y, x + width +5, y + height);
        // The corner pieces use the top-left, top-right, bottom-left and bottom-right anchors (20,
        // 24, 36, 40), so one image sits at all four corners.
        g.drawImage(images[62], x - 4, y - 4, 20);
        g.drawImage(images[62], x + width +6, y - 4, 24);
        g.drawImage(images[62], x - 4, y + height +6, 36);
        g.drawImage(images[62], x + width +6, y + height +6, 40);
        // Edge ornaments sit just outside each edge: 61 above the top and 58 below the bottom,
        // both centred, and 59 and 60 left and right, centred vertically.
        g.drawImage(images[61], x + width / 2, y+1, 33);
        g.drawImage(images[58], x + width / 2, y + height, 17);
        g.drawImage(images[59], x+1, y+ height / 2, 10);
        g.drawImage(images[60], x+ width, y+ height / 2, 6);
    }

    private void drawMenu(Graphics g, WindowSelector panel, int x, int y, boolean showBox, int title, int[] colors) {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        int rowY, len, boxWidth, boxHeight;
        boxWidth = panel.boxWidth;
        boxHeight = panel.boxHeight;
        rowY = y + 4;
        // A title adds a 13-pixel row and may widen the box to the title's width plus 8.
        if (title >= 0) {
            len = measureLine(title) + 4 + 4;
            if (panel.boxWidth < len) boxWidth = len;
            boxHeight += 13;
        }
        g.setColor(0);  // 阴影
        // The shadow is offset 3 pixels right and down and reaches 10 pixels beyond the box on
        // every side.
        g.fillRect(x-10+3, y-10+3, boxWidth+20, boxHeight+20);
        // filled box with a four-pixel border, outer and inner rings in the light colour
        int frameH = boxHeight + 14;
        int frameW = boxWidth + 14;
        int frameY = y - 7;
        int frameX = x - 7;
        g.setClip(0, 0, 176, 208);
        g.setColor(palette[8]);
        g.fillRect(frameX, frameY, frameW, frameH);
        for (int ring = 0; ring < 4; ring++) {
            if (ring != 0 && ring != 3) g.setColor(palette[10]);
            else g.setColor(palette[9]);
            // Rings 0 and 3 use the outline colour and rings 1 and 2 the light one, each a pixel
            // further out.
            g.drawRect(frameX - ring, frameY - ring, frameW + (ring << 1), frameH + (ring << 1));
        }
        g.drawImage(images[65], x+ boxWidth / 2, y +2-10+4-1, 33);
        g.drawImage(images[64], x+ boxWidth / 2, y +boxHeight+10-1-4+1, 17);
        if (title >= 0) {
            // The title sits 6 pixels above where the first row would, is underlined, and pushes
            // the rows down by 19 pixels.
            rowY -= 6;
            drawLineInRect(g, title, x + boxWidth / 2, rowY -2, 1, 16777215);
            g.setClip(0, 0, 176, 208);
            g.setColor(palette[9]);  //提亮
            g.drawLine(x, rowY + 12 -2, x + boxWidth, rowY + 12 -2);
            rowY += 19;
        }
        // Rows are walked from panel.current, the first one scrolled into view, counting every
        // shown row but drawing only windowSize of them; the do-while needs current to be below
        // size.
        int row = panel.current;
        int shown = 0;
        int rowStartY = rowY;
        do {
            if (panel.flags[row] == 0) {
                // The focused row is marked by two lines and an arrow image on each side.
                if (row == panel.focus) {
                    g.setColor(palette[9]);  //提亮
                    g.setClip(0, 0, 176, 208);
                    g.drawLine(x - 4,rowY -1, x + boxWidth +4,rowY -1);
                    g.drawLine(x - 4, rowY -4 + 13 +1, x + boxWidth +4, rowY -4 + 13 +1);
                    g.drawImage(images[63], x-4,rowY -2, 24);
                    g.drawImage(images[63], x+ boxWidth +4+1,rowY -2, 20);
                }
                if (shown < panel.windowSize) {
                    // colors gives each row its own colour by row index, as the army list does
                    // with armyColors.
                    int color = colors != null ?
                            colors[row] : 16777215;
                    drawLineInRect(g, panel.values[row], x + 4, rowY, 4, color);
                    rowY += 13;
                }
                shown++;
            }
            row++;
        } while (row < panel.size);
        // A scroll marker appears when the shown rows from current on exceed the window; it places
        // focus out of row, which equals panel.size after the loop.
        if (shown + panel.current > panel.windowSize) {
            g.setClip(0, 0, 176, 208);
            drawMarker(g, x + boxWidth, rowStartY + 6 - 4, 4,
                    (boxHeight - 13 - rowStartY) + y + 4, panel.focus, row, palette[9]);
        }
    }

    public final boolean tryReach(int sx, int sy) {
        if (guard5 != SplashCanvas.keyTable[5]) return false;
        pathEnd = -1;
        // A -1 tile was never reached. The path is recorded backwards from the target, then its
        // last entry, the mover's own tile, is dropped. Next to the start, pathEnd goes from 1 to 0
        // and true is returned; on the start itself it goes from 0 to -1 and false is returned.
        if (map[sx][sy][3] == -1) return false;
        path[++pathEnd][0] = (byte)sx;
        path[pathEnd][1] = (byte)sy;
        expandPath(path[pathEnd]);
        return --pathEnd >= 0;
    }

    private void expandPath(byte[] step) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        int bestDir=0; byte bestCost;
        // Each step goes to the neighbour with the most movement left. spreadCost gave every tile
        // its best neighbour's value less the tile's cost, so the highest neighbour is one step
        // nearer the unit.
        byte startCost = bestCost = map[step[0]][step[1]][3];
        int nX, nY; byte cost;
        // Directions are tried from 3 down to 0 and only a strictly higher value replaces the
        // choice, so among equal neighbours the highest direction index wins.
        for (int d = 3; d >= 0; d--) {  //倒序
            nX = step[0] + Player3.directions[d][0]; nY = step[1] + Player3.directions[d][1];
            // Marks of -1 and below never beat a reached tile, so the walk stays on reached tiles.
            if (isInBounds(nX, nY) && (cost = map[nX][nY][3]) > bestCost) { bestCost = cost; bestDir = d; }
        }
        // The unit's tile holds the whole budget and every cost is at least 1, so no neighbour
        // beats it and the recursion ends there; that tile is the last entry, which tryReach
        // drops.
        if (bestCost != startCost) {
            path[++pathEnd][0] = (byte)(step[0] + Player3.directions[bestDir][0]);
            path[pathEnd][1] = (byte)(step[1] + Player3.directions[bestDir][1]);
            expandPath(path[pathEnd]);
        }
    }

    public final void computeReach(Player3 unit) {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        // Slot 2's bonus is applied for the whole computation and removed at the end, so
        // derived[2] and the slot values read here include it; the two calls must stay paired.
        unit.applySlotBonus(2);
        short sx, sy;
        targetCount = 0;
        orderIndex = 0;
        // The unit's own tile starts with its whole movement budget, derived[2], and spreadCost
        // subtracts each tile's cost from there.
        map[(sx = unit.stats[1])][(sy = unit.stats[2])][3] = unit.derived[2];
        // Column 1 of a slot is its maximum range, so maxMove is as far as either weapon reaches.
        maxMove = Math.max( unit.getSlotValue(0, 1), unit.getSlotValue(1, 1));
        mover = unit;
        spreadCost(sx, sy);
        for (int ix = 19; ix >= 0; ix--) {  //倒序
            for (int iy = 19; iy >= 0; iy--) {  //倒序
                // Attack marks on tiles nothing can stand on are reset to -1. Cells outside the
                // map have terrain class 9 and cost 127, so sweeping the whole 20 x 20 array
                // clears them too.
                if (map[ix][iy][3] <= -2 && moveCost(null, ix, iy) >= 127)
                    map[ix][iy][3] = -1;
            }
        }
        unit.removeSlotBonus(2);
    }

    private void spreadCost(int cx, int cy) {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        // Depth-first flood: a neighbour is entered again whenever a cheaper route leaves more
        // movement on it, so each tile ends with the most movement left over any route. With a
        // budget of 5, a tile reached over tiles of cost 1 and 2 holds 2.
        byte baseCost = map[cx][cy][3];

        short moverKind;

        boolean blocked, adjBlocked; int cost; int costAvail;
        adjBlocked = blocked = false;
        int nX, nY; byte known;
        for (int d = 3; d >= 0; d--) {  //倒序
            nX = cx + Player3.directions[d][0]; nY = cy + Player3.directions[d][1];
            if (isInBounds(nX, nY)) {
                // moveCost with the mover counts a tile holding a unit of a non-allied side as
                // 127, so the flood cannot pass through enemies.
                cost      = moveCost(mover, nX, nY);
                costAvail = baseCost - cost;
                moverKind = mover.stats[4];
                // Terrain whose cost equals terrainTable[2][1] is closed to movers with stats[4] of 0
                // or 9, whatever budget is left.
                if (cost == terrainTable[2][1] && (moverKind == 0 || moverKind == 9)) costAvail = -1;
                // An attack mark (-2 and below) is overwritten like an unreached tile.
                if (costAvail >= 0) {
                    if ((known = map[nX][nY][3]) <= -1 || known < costAvail) {
                        // adjBlocked records that this call reached some tile for the first time.
                        if (known == -1) adjBlocked = true;
                        map[nX][nY][3] = (byte)costAvail;
                        spreadCost(nX, nY);
                    }
                } else {
                    blocked = true;   /* 此地无路了 */
                }
            }
        }

        // At an edge, where a neighbour could not be entered or no tile was reached here for the
        // first time, the attack marks spread maxMove tiles outwards.
        if (!adjBlocked || blocked) applyZoneOfControl(cx, cy, maxMove);

    }

    private void fillRangeBounds(int slot, Player3 unit) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        for (int k = 1; k >= 0; k--)
            rangeBuf[slot][k] = (byte)unit.getSlotValue(weaponSlots[slot], k);
    }

    public final void computeRange(Player3 unit) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        // maxRange is the largest bound of both slots and only sets the size of the square
        // markRange scans; each tile is still checked against each slot's own minimum and maximum.
        byte maxRange = 0;
        for (int s = 1; s >= 0; s--) {
            fillRangeBounds(s, unit);
            for (int k = 1; k >= 0; k--)
                if (rangeBuf[s][k] > maxRange) maxRange = rangeBuf[s][k];
        }
        markRange(unit, maxRange);
    }

    private void markRange(Player3 unit, int maxRange) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        // The centre is taken from the pixel position, as enterState does in state 507.
        short sx, sy; sx=unit.pixelX; sx/=22; sy=unit.pixelY; sy/=22;
        targetCount = 0;
        orderIndex = 0;
        int dist; byte uidx;
        for (int x=sx-maxRange; x<=sx+maxRange; x++) {
            for (int y=sy-maxRange; y<=sy+maxRange; y++) {
                // Tiles are compared by Manhattan distance, so a range of 1 to 2 covers the 4
                // neighbours and the 8 tiles two steps away; the unit's own tile is skipped.
                if (isInBounds(x, y) && (dist = Math.abs(sx - x) + Math.abs(sy - y)) != 0 )
                    for (int s = 1; s >= 0; s--) {
                        if (dist >= rangeBuf[s][0] && dist <= rangeBuf[s][1] ) {
                            // Passable tiles in range get the -2 mark that redrawTiles paints red.
                            if (moveCost(null, x, y) < 127) map[x][y][3] = -2;
                            uidx = map[x][y][1];
                            // canTarget rejects -1 before units is indexed. The break keeps the
                            // other slot from listing the same unit again; targets holds at most
                            // 10.
                            if (canTarget(unit, uidx) && canReach(unit, units[uidx], s)) {
                                targets[targetCount++] = uidx;
                                break;
                            }
                        }
                    }
            }
        }
    }

    /**
     * Marks rings out to radius steps: with maxMove 2 the first ring gets -3 and the next gets -2.
     * A mark only replaces an unreached or weaker one, never a reachable tile.
     */
    private void applyZoneOfControl(int cx, int cy, int radius) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        // The radius is lowered first, so the ring written here gets -2 - (radius - 1): a radius
        // of 1 writes a single ring of -2.
        radius--;
        int x, y; byte mark;
        int d = 3;
        while (d >= 0) {  //倒序
            x = cx + Player3.directions[d][0]; y = cy + Player3.directions[d][1];
            // Only unreached tiles and attack marks weaker (nearer -1) than the new one are
            // written, which also keeps the recursion from revisiting tiles.
            if (isInBounds(x, y) && (mark = map[x][y][3]) > -2 - radius && mark <= -1) {
                map[x][y][3] = (byte)(-2 - radius );
                if (radius > 0) applyZoneOfControl(x, y, radius);
            }
            d--;
        }
    }

    public final void moveUnit(Player3 unit, int nX, int nY) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        // Runs first so that path and pathEnd hold the path before the state change.
        tryReach(nX, nY);
        // Mode 2 starts the walk; state 55 waits until the unit reaches mode 6.
        unit.setMode((short) 2);
        clearLayer(3, (byte) -1);
        nextState = 29;
        enterState((short)55);
        // A step sound plays only when the unit really leaves its tile: sound 0 for isRaceA units,
        // otherwise sound 1 unless the kind is 4.
        if (nX != unit.stats[1] || nY != unit.stats[2]) {
            if (unit.isRaceA())                                           playSound(0, 1);
            else if (unit.stats[4] != 4)playSound(1, 1);
        }
    }

    public final int distance(Player3 u1, Player3 u2) {
        if (guard2 != SplashCanvas.keyTable[2]) return 0;
        // Tiles come from pixel positions divided by 22, so a walking unit counts at the tile its
        // top-left corner is in.
        return Math.abs(u1.pixelX/22 - u2.pixelX/22) +
               Math.abs(u1.pixelY/22 - u2.pixelY/22);
    }

    public final boolean canTarget(Player3 unit, byte targetIdx) {
        if (guard7 != SplashCanvas.keyTable[7]) return false;
        // -1 is an empty tile and stats[0] the unit's own index.
        if (targetIdx == -1 || targetIdx == unit.stats[0]) return false;
        Player3 target = units[targetIdx];
        int reqOwnership = 0;
        // Kind 5 aims at sides marked 1 in its own side's ownedBy and every other kind at sides
        // marked 0; loadLevel writes 1 for allied pairs.
        if (unit.stats[4] == 5) reqOwnership = 1;
        return actors[unit.stats[3]].ownedBy[target.stats[3]] == reqOwnership;
    }

    public static boolean canReach(Player3 unit, Player3 target, int rangeSlot) {
        if (guard0 != SplashCanvas.keyTable[0]) return false;
        int item;
        // && binds tighter than ||. Every kind but 5 passes, and so does kind 5 unless the slot
        // holds card 60 or 58, which need a target whose stats[22] is below stats[27];
        // drawUnitBadge shows these two as a fraction.
        return unit.stats[4] != 5 || (item = unit.getSlotItem(rangeSlot)) != 60
                    && item != 58
                || target.stats[22] < target.stats[27];
    }

    public final boolean inRange(Player3 unit, Player3 target, int rangeSlot) {
        if (guard6 != SplashCanvas.keyTable[6]) return false;
        int dist;
            return (dist = distance(unit, target)) >= unit.getSlotValue(rangeSlot, 0)
                  && dist <= unit.getSlotValue(rangeSlot, 1);
    }

    public final void resolveFight(int attackerIdx, int defenderIdx, int weaponSlot) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        attacker = units[attackerIdx];
        defender = units[defenderIdx];

        // The defending unit's side is told of the fight before anything is rolled.
        actors[defender.stats[3]].onMove(defender, attacker);
        activeEntities[0] = attacker;
        activeEntities[1] = defender;

        // The unit that attacks is synchronised from its pixel position before the fight, since it
        // may have just walked.
        attacker.syncTileFromPixels();

        attacker.resetPosition();
        // With weapon slot 1 chosen, the item in slot 0 is cleared and equipped into slot 1; the
        // rest of the fight reads slot 0 on both sides.
        if (weaponSlot != 0) attacker.equip(1, attacker.clearSlot(0));

        // Slot 0 and slot 2 bonuses and the tile values are added for the rolls and taken off
        // again by restoreOnTile below; nothing may move the units in between, or another tile's
        // values would be removed.
        placeOnTile(attacker, 0);
        placeOnTile(defender, 0);
        byte attackEffect = 0;
        byte counterEffect = 0;
        byte[] defenderWeapon = defender.slots[0];
        int attackDamage = 0, counterDamage = 0;
        int dist = distance(attacker, defender);
        boolean attackHit = true;
        boolean attackerIsRed = attacker.isRaceB();
        boolean defenderIsRed = defender.isRaceB();
        boolean attackCritical = false, counterCritical = false;
        // first strike
        if (randomInt(100) < attacker.hitChance(defender)) {
            // The roll above hits when below hitChance. A hit with damage may become a critical,
            // which doubles it, except for isRaceB units. Effect bits: 4 a miss, 8 a critical.
            if ((attackDamage = attacker.computeDamage(defender)) > 0
                    && randomInt(100) < attacker.derived[3] && !attackerIsRed) {
                attackCritical = true;
                attackDamage <<= 1;
                attackEffect = 8;
            }
        } else {
            attackHit = false;
            attackEffect = 4;
        }
        boolean counterHit = false;
        // A further strike needs neither side to be isRaceB and the defender at defenderIdx to have slot 0.
        // Bit 0x10 is rolled only after a non-critical hit, and counter range is checked only when
        // that roll does not set it.
        if (!attackerIsRed && !defenderIsRed && defenderWeapon != null) {
            if (attackHit && !attackCritical && randomInt(100) < attacker.derived[4]) attackEffect |= 0x10;
            else if (inRange(defender, attacker, 0)) counterHit = true;
        }

        // counter strike
        if (counterHit) {
            // counterFirst needs one roll below derived[5] and a second at or above it, so with
            // derived[5] at 30 it happens in about 21 fights of 100. Bit 64 lets the counter play
            // first.
            boolean counterFirst = false;
            if (randomInt(100) < defender.derived[5]
                    && randomInt(100) >= defender.derived[5] ) {
                counterEffect = 64; counterFirst = true;
            }
            if (randomInt(100) < defender.hitChance(attacker)) {
                if ((counterDamage = defender.computeDamage(attacker)) > 0 && randomInt(100) < defender.derived[3]) {
                    counterDamage <<= 1;
                    counterCritical = true;
                    counterEffect |= 8;
                }
            } else {
                counterEffect |= 4;
            }
            // When the counter goes first and is no critical, it may also set bit 0x10 and cancel
            // the first strike, marked by bit 1 with its damage set to 0.
            if (counterFirst && !counterCritical && randomInt(100) < defender.derived[4]) {
                counterEffect |= 0x10;
                attackEffect |= 1;
                attackDamage = 0;
            }
        } else {
            // Bit 1 alone marks a side that does not strike back.
            counterEffect = 1;
        }
        battleFlags[0] = true; battleFlags[1] = counterHit;

        // The card effect is applied to the defender only to measure its change to stats[22]. The
        // old value is then restored, and only the difference survives as attackDamage.
        if (attackerIsRed) {
            short defenderHp = defender.stats[22];
            byte attackerCard = attacker.slots[0][0];
            defender.applyEffects(cardTable[attackerCard], 8);
            attackDamage=defenderHp-defender.stats[22]; defender.stats[22]=defenderHp;
        }

        // Whoever strikes first may kill, and then the later blow deals nothing. Bit 32 marks a
        // blow that leaves the other unit at 0 or below.
        if ((counterEffect & 0x40) != 0) {
            if (attacker.stats[22] - counterDamage <= 0) attackDamage = 0;
        } else if (defender.stats[22] - attackDamage <= 0) counterDamage = 0;

        if (attacker.stats[22] - counterDamage <= 0) counterEffect |= 32;
        if (defender.stats[22] - attackDamage <= 0) { attackEffect |= 32; }
        int far;

        restoreOnTile(attacker, 0);
        restoreOnTile(defender, 0);

        // far only decides the spacing of the battle view.
        if (dist > 1)
            far = 1;
        else
            far = 0;

        // A new battle always starts at normal speed.
        timerDivisor = 1;
        animState[0][4] = (short)attackerIdx;
        animState[1][4] = (short)defenderIdx;
        activeSide = 0;
        battleDamage[0] = (byte)attackDamage;
        battleDamage[1] = (byte)counterDamage;
        animState[0][3] = attackEffect;
        animState[1][3] = counterEffect;
        // Rows are ordered for the screen: row 0 is drawn on the left. They are swapped when the
        // side that attacks is 1, or is 2 fighting side 0, so side 0 is always left and side 1
        // always right; damages and effect bits follow their rows. Side 2 attacking side 1 keeps
        // row 0.
        if (attacker.stats[3] != 0 && (attacker.stats[3] == 1 || defender.stats[3] == 0)) {
            animState[0][4] = (short)defenderIdx;
            animState[1][4] = (short)attackerIdx;
            activeSide = 1;
            battleDamage[0] = (byte)counterDamage;
            battleDamage[1] = (byte)attackDamage;
            animState[0][3] = counterEffect;
            animState[1][3] = attackEffect;
        }
        leftUnit = units[animState[0][4]];
        rightUnit = units[animState[1][4]];
        int otherSide = (activeSide + 1) % 2;
        // activeSide is the row of the first blow: the attacking row, unless bit 0x40 lets the
        // counter go first.
        if ((counterEffect & 0x40) != 0) {
            activeSide = otherSide;
        }

        battleKinds[0] = leftUnit.stats[4];
        battleKinds[1] = rightUnit.stats[4];
        // Each row plays the sequences of its own unit kind.
        animFrames[1] = frameList[battleKinds[1]];
        animFrames[0] = frameList[battleKinds[0]];
        if (far != 0) {
            scrollOffset = 15;
        } else
            scrollOffset = 0;
        // The end panel shows the left unit's level, one above getStatLevel(24), and its progress
        // towards the next.
        showExperience(leftUnit.getStatLevel(24) +1, leftUnit.getStatRemainder(24));
        selectedUnit = -1;
        clearLayer(3, (byte) -1);
        // The marks are cleared, and state 32 waits 750 ms before state 100 opens the battle
        // screen.
        enterState((short) 32);
    }

    // =================================================================
    // HUD / board rendering helpers
    // =================================================================

    private void clearArmyColors(int color) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        // Every row gets the same colour and nothing counts as chosen; markAllUsed(true) flags
        // every row, and the callers unflag those of active units.
        chosenCount = 0;
        armyPanel.markAllUsed(true);
        for (int i = 0; i < armyColors.length; i++) {
            armyColors[i] = color;
        }
    }

    private void writeArmyCount() {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        // The second bar starts at the position returned by the first, so the active slots come
        // first and then the slots up to deployCount.
        int n = updateSlotBar(textListEnd, 0, chosenCount, false, (byte) 54);
        updateSlotBar(textListEnd, n, deployCount, false, (byte) 126);
        dirty = true;
    }

    private void restoreArmyChoice() {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        // Every colour is reset to the free value first, so slots are refilled from nothing. A
        // unit in state 11 that is not a leader (isLeader) gets the second fill value.
        clearArmyColors(10526880);
        for (int i = 0; i < actors[0].count; i++) {
            if (units[actors[0].pieceIds[i]].isActive()) {
                int id = units[actors[0].pieceIds[i]].getImageIndex();
                armyPanel.setFlag(id, false);
                if (isLeader(actors[0].pieceIds[i]))
                    toggleArmyRow(id, 16776960);
                else if (units[actors[0].pieceIds[i]].stats[26] == 11)
                    toggleArmyRow(id, 16777215);
                else
                    units[actors[0].pieceIds[i]].setMode((short) 8);
            }
        }
        writeArmyCount();
    }

    private void preselectArmy() {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        clearArmyColors(10526880);
        for (int i = 0; i < actors[0].count; i++) {
            if (units[actors[0].pieceIds[i]].isActive()) {
                int id = units[actors[0].pieceIds[i]].getImageIndex();
                armyPanel.setFlag(id, false);
                // Leaders are chosen first in yellow and cannot be unchosen; every other active
                // unit starts in mode 8, unchosen.
                if (isLeader(actors[0].pieceIds[i]))
                    toggleArmyRow(id, 16776960);
                else
                    units[actors[0].pieceIds[i]].setMode((short) 8);
            }
        }
        // This second pass runs in reverse and fills the still-free colours until deployCount is
        // reached. Each unit whose colour is filled here moves to state 11 through toggleArmyRow.
        for (int i = actors[0].count - 1; i >= 0; i--) {
            if (units[actors[0].pieceIds[i]].isActive()) {
                toggleArmyRow(units[actors[0].pieceIds[i]].getImageIndex(), 16777215);
            }
        }
        dirty = true;
    }

    private int findUnitOf(int boardId) {
        if (guard1 != SplashCanvas.keyTable[1]) return 0;
        // Board ids are what getImageIndex returns, which the army rows were filled with; -1 when
        // no unit of side 0 matches.
        for (int i = 0; i < actors[0].count; i++) {
            if (boardId == units[actors[0].pieceIds[i]].getImageIndex())
                return actors[0].pieceIds[i];
        }
        return -1;
    }

    private void toggleArmyRow(int boardId, int color) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // The colour index is the board id less 35. Clearing is allowed only for units that
        // are not leaders (isLeader), so a leader's slot stays filled.
        int result = toggleSlot(boardId - 35, color, findUnitOf(boardId),
                deployCount, !isLeader(findUnitOf(boardId)));
        if (result == 1)
            units[findUnitOf(boardId)].setMode((short) 11);
        else if (result == 2)
            units[findUnitOf(boardId)].setMode((short) 8);
        writeArmyCount();
    }

    /**
     * Colours of 10526880 are free. A free colour is filled only while chosenCount is below
     * limit and unit is not negative. A filled colour is freed only when allowClear is set. The
     * result is 0 when nothing changed, 1 when a colour was filled and 2 when one was freed, so
     * chosenCount always matches the number of filled colours.
     */
    private int toggleSlot(int slot, int color, int unit, int limit, boolean allowClear) {
        if (guard0 != SplashCanvas.keyTable[0]) return 0;
        int result = 0;
        dirty = true;
        if (armyColors[slot] == 10526880) {
            if (chosenCount < limit && unit >= 0) {
                chosenCount++;
                armyColors[slot] = color;
                result = 1;
            }
        } else if (unit >= 0 && allowClear) {
            armyColors[slot] = 10526880;
            chosenCount--;
            result = 2;
        }
        return result;
    }

    private int lookupValue(int key, int target) {
        if (guard6 != SplashCanvas.keyTable[6]) return 0;
        // Column 8 is the pair count and the pairs start at column 9: with pairs (3, 5) and (9,
        // 2), looking up 9 gives 2. An attribute not present gives 0.
        for (int i = 0; i < cardTable[key][8]; i++) {
            if (cardTable[key][9 + (i << 1)] == target)
                return cardTable[key][9 + (i << 1) + 1];
        }
        return 0;
    }

    private byte[] takeItemBuffer() {
        if (guard0 != SplashCanvas.keyTable[0]) return null;
        byte[] buf = null;
        // A pooled array keeps its old bytes; every caller overwrites both of them.
        if (itemPool.size() > 0) {
            buf = (byte[]) itemPool.elementAt(0);
            itemPool.removeElementAt(0);
        } else {
            buf = new byte[2];
        }
        return buf;
    }

    public final short addItem(byte type) {
        if (guard2 != SplashCanvas.keyTable[2]) return 0;
        // Reuse an expired entry of the same type.
        for (int i = items.size() - 1; i >= 0; i--) {
            byte[] entry = (byte[]) items.elementAt(i);
            // entry[1] at 0 means no use is left, so the entry is refilled to column 6's full
            // count and its index is returned; any pile that still refers to it sees the refilled
            // uses.
            if (entry[0] == type && entry[1] == 0) {
                entry[1] = cardTable[type][6];
                return (short) i;
            }
        }
        // Create a new entry.
        byte[] entry = takeItemBuffer();
        entry[0] = type;
        entry[1] = cardTable[type][6];
        // This method only appends, so every index it returned earlier stays valid.
        items.addElement(entry);
        return (short) (items.size() - 1);
    }

    private void resetTileIndexes() {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        clearLayer(2, (byte) -1);
        for (int i = buildingCount - 1; i >= 0; i--)
            map[buildings[i][0]][buildings[i][1]][2] = (byte) i;
    }

    public final void captureBuilding(Player3 unit) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // cancelSelection ends the unit's turn first, which also clears selectedUnit.
        cancelSelection();
        // The building is looked up at the unit's tile from stats[1] and stats[2].
        byte idx = map[unit.stats[1]][unit.stats[2]][2];
        if (idx != -1) {
            byte owner = buildings[idx][3];
            byte type = buildings[idx][2];
            // Offset 7 is where the kind's pair count starts. The former owner's units lose these
            // effects before the units of the side whose turn it is gain them.
            if (owner != -1) {
                Player2 previous = actors[owner];
                for (int i = previous.count - 1; i >= 0; i--)
                    Player2.board.units[previous.pieceIds[i]].removeEffects(Player2.board.buildingTypes[type], 7);
            }
            buildings[idx][3] = (byte) unit.stats[3];
            Player2 current = actors[currentSide];
            for (int i = current.count - 1; i >= 0; i--)
                Player2.board.units[current.pieceIds[i]].applyEffects(Player2.board.buildingTypes[type], 7);
        }
        // The level's rules are checked again with the new owner.
        refreshTileInfo();
    }

    public final boolean isInBounds(int tx, int ty) {
        if (guard6 != SplashCanvas.keyTable[6]) return false;
        return tx >= 0 && tx < mapCols && ty >= 0 && ty < mapRows;
    }

    public final void clearLayer(int layer, byte value) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // Writes -1 into the given layer of every cell of the full 20 x 20 array, inside the map
        // or not.
        for (int col = 0x13; col >= 0; col--) {
            for (int row = 0x13; row >= 0; row--)
                map[col][row][layer] = -1;
        }
    }

    /**
     * This fills only tileEffects[2] and tileEffects[4]. An object on the tile takes precedence over the
     * terrain class.
     */
    public final void fillTileStats(int col, int row) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        byte idx = map[col][row][2];
        if (idx != -1) {
            byte[] stats = buildingTypes[buildings[idx][2]];
            tileEffects[2] = stats[4];
            tileEffects[4] = stats[5];
        } else {
            tileEffects[2] = terrainTable[terrainClass(col, row)][0];
            tileEffects[4] = 0;
        }
    }

    public final void placeOnTile(Player3 actor, int buffId) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        // Slot bonuses come first, then the values of the tile under the unit's pixels;
        // restoreOnTile removes both the same way.
        prepareActor(actor, buffId);
        int px = actor.pixelX, py = actor.pixelY;
        fillTileStats(px / 22, py / 22);
        actor.applyEffects(tileEffects, 0);
    }

    private static void prepareActor(Player3 actor, int buffId) {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        // isRaceB units take no bonus from slot buffId but always from slot 2.
        if (!actor.isRaceB()) actor.applySlotBonus(buffId);
        actor.applySlotBonus(2);
    }

    public final void restoreOnTile(Player3 actor, int buffId) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        restoreActor(actor, buffId);
        int px = actor.pixelX, py = actor.pixelY;
        fillTileStats(px / 22, py / 22);
        actor.removeEffects(tileEffects, 0);
    }

    private static void restoreActor(Player3 actor, int buffId) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        if (!actor.isRaceB()) actor.removeSlotBonus(buffId);
        actor.removeSlotBonus(2);
    }

    public final boolean expireEffect(Player3 actor, int idx) {
        if (guard6 != SplashCanvas.keyTable[6]) return false;
        byte[] slot = actor.slots[idx];
        if (slot != null) {
            byte[] card = cardTable[slot[0]];
            // Only cards with a count in column 6 wear out; with slot[1] at 1, this call empties
            // the slot and returns true.
            if (card[6] != 0) {
                slot[1]--;
                if (slot[1] <= 0) {
                    actor.clearSlot(idx);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean canPass(Player3 actor, int col, int row) {
        if (guard4 != SplashCanvas.keyTable[4]) return false;
        // Needs a reach value of 0 or more and no other unit on the tile; the unit's own tile
        // passes.
        if (map[col][row][3] < 0) return false;
        byte idx = map[col][row][1];
        if (idx != -1 && idx != actor.stats[0]) return false;
        return true;
    }

    private int moveCost(Player3 actor, int tx, int ty) {
        if (guard4 != SplashCanvas.keyTable[4]) return 0;
        if (actor != null) {
            byte actorId = map[tx][ty][1];
            if (actorId != -1) {
                Player3 other = units[actorId];
                // Kind 4 is not stopped by other units; any other kind finds a tile of a
                // non-allied unit closed.
                if (actor.stats[4] != 4) {
                    int ownerSide = actor.stats[3];
                    Player2 owner = actors[ownerSide];
                    int otherSide = other.stats[3];
                    if (owner.ownedBy[otherSide] == 0)
                        return 127;
                }
            }
        }
        byte cellIdx = map[tx][ty][2];
        // Buildings of kind 10 close their tile to everyone.
        if (cellIdx != -1 && buildings[cellIdx][2] == 10)
            return 127;
        // Otherwise column 1 of the terrain row, which is 127 for classes that cannot be entered.
        return terrainTable[terrainClass(tx, ty)][1];
    }

    public final int terrainClass(int x, int y) {
        if (guard0 != SplashCanvas.keyTable[0]) return 0;
        // Tile ids map to classes by ranges tested from the top: id 30 is class 5, id 12 class 2,
        // and ids of 50 or more, below 0 or outside the map are class 9.
        if (!isInBounds(x, y)) return 9;
        byte b = map[x][y][0];
        if (b >= 50) return 9;
        if (b >= 47) return 8;
        if (b >= 37) return 7;
        if (b >= 35) return 6;
        if (b >= 28) return 5;
        if (b >= 21) return 4;
        if (b >= 19) return 3;
        if (b >= 10) return 2;
        if (b >= 5)  return 1;
        if (b < 0)   return 9;
        return 0;
    }

    private void startLevel() {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        stopSound();
        playSoundOnce(11, 1);
        try {
            // startScript runs even when loading throws.
            loadLevel(currentLevel, true);
        } catch (Exception e) {}
        startScript(0);
    }

    private void startScript(int scriptIndex) {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        // No unit is chosen and currentSide becomes -1, so redrawTiles draws no overlay and
        // paintLevel draws walking units while the script runs in state 31.
        selectedUnit = -1;
        deployed = 0;
        scriptPos = 0;
        this.scriptIndex = scriptIndex;
        redrawMap();
        currentSide = -1;
        enterState((short) 0x1F);
        // scripted stays false until runScript's first step, so state 31 draws no map before then.
        scripted = false;
    }

    private void loadLevel(int level, boolean fullLoad) throws IOException {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        selectedUnit = -1;
        // Selection, units on the map, marks and the computer sides' queues left from the last
        // level are cleared first.
        autoMove = false;
        levelDecided = false;
        clearLayer(1, (byte) -1);
        clearLayer(3, (byte) -1);
        ((UnitAi)actors[1]).clearQueues();
        ((UnitAi)actors[2]).clearQueues();
        // Level file order: size, tiles, buildings, alliances, sides 1 and 2, win and lose rules,
        // the closing script and the deploy tiles; a full load then adds two flags, side 0's army,
        // funds, storage items and the opening script.
        InputStream resource = this.getClass().getResourceAsStream("/level" + level);
        DataInputStream stream = new DataInputStream(resource);
        this.mapCols = stream.readByte();
        this.mapRows = stream.readByte();
        this.mapWidth = (short)(this.mapCols * 22);
        this.mapHeight = (short)(this.mapRows * 22);
        this.maxCameraX = (short)(this.mapWidth - 176);
        this.maxCameraY = (short)(this.mapHeight - 208);
        // Tiles are stored row by row while map is indexed column first; both sizes must be at
        // most 20.
        for (int i = 0; i < this.mapRows; ++i) {
            for (int j = 0; j < this.mapCols; ++j) {
                this.map[j][i][0] = stream.readByte();
            }
        }
        // At most 20 buildings fit the buildings array.
        buildingCount = stream.read();
        for (int k = 0; k < buildingCount; ++k) {
            for (int l = 0; l < 4; ++l) {
                this.buildings[k][l] = (byte)stream.read();
            }
        }
        // Units of sides 1 and 2 are set to mode 3 and side 0's are initialised with their own
        // index.
        for (int u = 39; u >= 0; --u) {
            final Player3 actor;
            if ((actor = this.units[u]).stats[3] != 0) {
                actor.setMode((short)3);
            }
            else {
                actor.initialize(actor.stats[0]);
            }
        }
        for (int pair = 0; pair < 3; ++pair) {
            int allied = 0;
            // Any non-zero byte marks the pair as allied.
            if (stream.readByte() != 0) {
                allied = 1;
            }
            this.actors[this.alliancePairs[pair][0]].ownedBy[this.alliancePairs[pair][1]] = (byte)allied;
            this.actors[this.alliancePairs[pair][1]].ownedBy[this.alliancePairs[pair][0]] = (byte)allied;
        }
        this.actors[1].load(stream, false);
        this.actors[2].load(stream, false);
        this.winRuleCount = stream.readByte();
        readRules(stream, this.winRules, this.winRuleCount);
        this.loseRuleCount = stream.readByte();
        readRules(stream, this.loseRules, this.loseRuleCount);
        resetTileIndexes();
        this.currentSide = 0;
        // The length byte is read unsigned, so a script can hold up to 255 bytes.
        for (int scriptLength = 0xFF & stream.readByte(), m = 0; m < scriptLength; ++m) {
            GameScreen.scriptData[1][m] = stream.readByte();
        }
        this.deployCount = 0;
        // At most 8 positions fit deployPositions.
        for (int positions = stream.readByte(), n = 0; n < positions; ++n) {
            this.deployPositions[this.deployCount][0] = stream.readByte();
            this.deployPositions[this.deployCount][1] = stream.readByte();
            ++this.deployCount;
        }
        this.hasExtra = (compactIndex(this.currentLevel) >= 9);
        if (fullLoad) {
            this.winFlag = stream.readByte();
            this.loseFlag = stream.readByte();
            this.actors[0].load(stream, false);
            this.actors[0].collectPieces();
            // Each unit of this byte adds 50 to funds, so a byte of 3 adds 150.
            this.funds += stream.read() * 0x32;
            for (int entries = stream.read(), n = 0; n < entries; ++n) {
                // Each id becomes a new or refilled item and goes to its storage pile.
                addToPile(this.storage, this.addItem((byte)stream.read()));
            }
            for (int scriptLength = 0xFF & stream.readByte(), n = 0; n < scriptLength; ++n) {
                GameScreen.scriptData[0][n] = stream.readByte();
            }
            if (this.hasExtra) {
                ++this.difficultyLevel;
            }
        }
        // The shop gets the stages up to this level, and the army list is built once deployCount
        // is known.
        stockShop(compactIndex(level));
        preselectArmy();
        resource.close();
        // The camera starts at the map's top-left corner.
        this.scrollView(0, 0, 22);
    }

    // ---- drawing ----

    private void drawUnitEffect(Graphics g, int x, int y, int unitIdx) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        Player3 unit = this.units[unitIdx];
        // The label sits 34 pixels above the tile and moves with unit.effectTimer. Nothing is drawn
        // while extra is 0.
        y = y - 22 - 12 + unit.effectTimer;
        x += 10;
        if (unit.effectTimer != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(this.palette[8]);
            g.fillRect(x - 3, y + 1, 17, 9);
            g.drawImage(this.images[unit.effectId], x, y, 24);
            this.drawNumber(g, unit.effectValue, x + 6, y, 1, false, this.palette[0]);
        }
    }

    private void drawActor(Graphics g, Player3 unit, int x, int y) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        // Anchor 36 sets bit 0x20, so drawSprite puts the sprite's height above y and the unit
        // stands on the given point.
        this.drawSprite(g, x, y, unit.stats[4], unit.getFrame(false), unit.stats[3], 36);
    }

    private void paintLevel(Graphics g) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        // The view covers 9 columns and 11 rows of tiles from the camera's tile, fewer at the
        // map's right and bottom edges; offsetX and offsetY shift every cell by how far the camera
        // is into its tile.
        int firstCol = this.cameraX / 22;
        int firstRow = this.cameraY / 22;
        int cols = 9;
        int rows = 11;
        int offsetX = this.cameraX % 22;
        int offsetY = this.cameraY % 22;
        int cellY = 0;
        int cellX = 0;
        // The tile buffer goes first, and buildings and units are drawn over it cell by cell,
        // column after column.
        g.drawImage(this.frameImages[this.frameIndex], 0, 0, 20);
        if (firstCol + 9 >= this.mapCols) {
            cols = this.mapCols - firstCol;
        }
        if (firstRow + 11 >= this.mapRows) {
            rows = this.mapRows - firstRow;
        }
        if (++this.frameTimer >= 3) {
            this.frameTimer = 0;
        }
        for (int col = 0; col < cols; col++) {
            int tileX = firstCol + col;
            for (int row = 0; row < rows; row++) {
                int tileY = firstRow + row;
                int screenX = cellX - offsetX;
                int screenY = cellY - offsetY;
                byte objectIdx = this.map[tileX][tileY][2];
                int flagImage = 38;
                if (objectIdx != -1) {
                    byte type = this.buildings[objectIdx][2];
                    byte owner;
                    if ((owner = this.buildings[objectIdx][3]) != -1) {
                        flagImage = this.flagImages[owner];
                    }
                    g.setClip(0, 0, 176, 208);
                    // Buildings stand on the bottom centre of their cell; the flag is placed by
                    // columns 2 and 3 of the kind, measured from one tile above the cell.
                    g.drawImage(this.images[this.buildingTypes[type][0]], screenX + 11, screenY + 22, 33);
                    if (this.buildingTypes[type][6] == 1) {
                        g.drawImage(this.images[flagImage + this.frameTimer], screenX + this.buildingTypes[type][2], screenY - 22 + this.buildingTypes[type][3], 36);
                    }
                }
                byte unitIdx;
                if ((unitIdx = this.map[tileX][tileY][1]) != -1 && unitIdx != this.selectedUnit) {
                    Player3 actor = this.units[unitIdx];
                    // Units of the side whose turn it is with stats[25] at 0, and any unit in mode
                    // 13, are drawn from sheet 10 with their kind as frame instead of their own
                    // animation.
                    if (actor.stats[3] == Player3.game.currentSide && actor.stats[25] == 0 || actor.stats[26] == 13) {
                        this.drawSprite(g, screenX, screenY + 22 - 1, 10, actor.stats[4], actor.stats[3], 36);
                    }
                    else {
                        this.drawActor(g, actor, screenX, screenY + 22 - 1);
                    }
                    this.drawUnitEffect(g, cellX - offsetX, cellY - offsetY + 22 - 1, unitIdx);
                }
                // The chosen unit was skipped above and is drawn while the row it is moving into
                // is painted, so the tiles painted before it do not cover it.
                if (this.selectedUnit != -1) {
                    Player3 moving = this.units[this.selectedUnit];
                    int relX = moving.pixelX - this.cameraX;
                    if (tileY == (moving.pixelY - 1) / 22 + 1 && moving.stats[26] != 4 && relX >= -22 && relX <= 176) {
                        this.drawActor(g, moving, relX, moving.pixelY - this.cameraY + 22 - 1);
                        this.drawUnitEffect(g, this.units[this.selectedUnit].pixelX - this.cameraX, this.units[this.selectedUnit].pixelY - this.cameraY + 22 - 1, this.selectedUnit);
                    }
                }
                cellY += 22;
            }
            cellY = 0;
            cellX += 22;
        }
        // While a script runs, with no side playing and no unit chosen, units in modes 1, 2, 10
        // and 12 are drawn at their pixels over the whole grid.
        if (this.selectedUnit >= 0 || this.currentSide >= 0) {
            return;
        }
        for (int n = 39; n >= 0; --n) {
            if (n != this.selectedUnit) {
                final Player3 actor;
                final short state = (actor = this.units[n]).stats[26];
                if (state == 1 || state == 10 || state == 12 || state == 2) {
                    this.drawActor(g, actor, actor.pixelX - this.cameraX, actor.pixelY - this.cameraY + 22 - 1);
                }
            }
        }
    }

    private void paintCursor(Graphics graphics) {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        // cursorX and cursorY are used here as x and y pixel positions.
        graphics.drawImage(this.images[23 + this.blinkPhase], this.cursorX - this.cameraX - 1, this.cursorY - this.cameraY - 1, 20);
    }

    private boolean moveViewTowards(int col, int row, int step) {
        if (guard7 != SplashCanvas.keyTable[7]) return false;
        final short targetPx = (short)(col * 22);
        final short targetPy = (short)(row * 22);
        final byte dirX = sign(targetPx - this.cursorX);
        final byte dirY = sign(targetPy - this.cursorY);
        // The cursor moves step pixels on each axis towards the tile and snaps once less than a
        // step is left: from 0 towards column 2 (44) with step 11 it goes 11, 22, 33, 44 and
        // returns true on that fourth call.
        int nextX = this.cursorX + step * dirX;
        int nextY = this.cursorY + step * dirY;
        if (Math.abs(targetPx - nextX) < step) {
            nextX = targetPx;
        }
        if (Math.abs(targetPy - nextY) < step) {
            nextY = targetPy;
        }
        this.scrollView(nextX, nextY, 22);
        if (targetPx == nextX && targetPy == nextY) {
            return true;
        }
        return false;
    }

    // ---- scripts / input ----

    public final void setScrollTarget(int x, int y) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        this.targetX = x;
        this.targetY = y;
        // The state is not entered again while the camera is already moving, so the move goes on
        // without a new setup.
        if (this.currentState != 160) {
            this.enterState((short)160);
        }
    }

    private void holdDirections(short pressed) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        short bits = (short)(pressed | this.heldDirections);
        // A newly pressed direction clears the opposite one.
        if ((pressed & 1) != 0) {
            bits &= 0xfffd;
        } else if ((pressed & 2) != 0) {
            bits &= 0xfffe;
        }
        if ((pressed & 4) != 0) {
            bits &= 0xfff7;
        } else if ((pressed & 8) != 0) {
            bits &= 0xfffb;
        }
        this.heldDirections = bits;
        // lastMove is set two delays back, so the next updateMap moves the cursor at once for the
        // new press.
        this.lastMove = GameScreen.baseTime - (this.moveDelay << 1);
    }

    private void scrollView(int x, int y, int margin) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        this.centerCamera(x, y, margin, margin);
    }

    public GameScreen() {
        // instance is set first so that static code can reach this canvas.
        instance = this;
        for (int i = 0; i < 2; i++) {
            this.frameImages[i] = Image.createImage(176, 208);
            this.frameGraphics[i] = this.frameImages[i].getGraphics();
        }
        this.frameIndex = 0;
        // A held direction moves the map cursor a tile every 150 ms.
        this.moveDelay = 150L;
        // Timers are divided by timerDivisor, which resolveFight sets to 1 for every battle.
        this.timerDivisor = 1;
        // Pack ids run to 80, /tu.png fills 81 to 104 and sheetImages reaches 105.
        this.images = new Image[106];
        this.lastScreen = 0;
        this.currentState = 0;
    }

    /**
     * Clamps the cursor to the map, then scrolls the camera only as far as needed to keep the
     * cursor at least marginX or marginY inside a 176 x 208 view of 22-pixel cells. With
     * marginX 22, cameraX 0 and the cursor at 200, 200 exceeds 0 + 132, so cameraX becomes 68
     * before it is clamped to maxCameraX.
     */
    private void centerCamera(int x, int y, int marginX, int marginY) {
        if (guard6 == SplashCanvas.keyTable[6]) {
            this.cursorX = x;
            this.cursorY = y;
            // The cursor stays within the map minus one 22-pixel cell, so cursorX / 22 and
            // cursorY / 22 in refreshTileInfo always index a cell that exists.
            this.cursorX = (this.cursorX < 0 ? 0 : this.cursorX > this.mapWidth - 22 ? this.mapWidth - 22 : this.cursorX);
            this.cursorY = (this.cursorY < 0 ? 0 : this.cursorY > this.mapHeight - 22 ? this.mapHeight - 22 : this.cursorY);
            if (this.cursorX - this.cameraX < marginX) {
                this.cameraX = (this.cursorX - marginX);
            }
            if (this.cursorX > this.cameraX + 176 - marginX - 22) {
                this.cameraX = (this.cursorX - (176 - marginX - 22));
            }
            if (this.cursorY - this.cameraY < marginY) {
                this.cameraY = (this.cursorY - marginY);
            }
            if (this.cursorY > this.cameraY + 208 - marginY - 22) {
                this.cameraY = (this.cursorY - (208 - marginY - 22));
            }
            this.cameraX = (this.cameraX < 0 ? 0 : this.cameraX > this.maxCameraX ? this.maxCameraX : this.cameraX);
            this.cameraY = (this.cameraY < 0 ? 0 : this.cameraY > this.maxCameraY ? this.maxCameraY : this.cameraY);
            refreshTileInfo();
            return;
        }
    }

    private void refreshTileInfo() {
        if (guard1 == SplashCanvas.keyTable[1]) {
            byte building;
            // A value other than -1 in slot 2 of the cell selects a buildings row, and column 2
            // of that row selects the buildingTypes row.
            if ((building = this.map[this.cursorX / 22][this.cursorY / 22][2]) != -1) {
                this.tileNameId = this.buildingTypes[this.buildings[building][2]][1];
                this.tileEvasion = this.buildingTypes[this.buildings[building][2]][4];
                this.tileDefense = this.buildingTypes[this.buildings[building][2]][5];
            } else {
                int terrain;
                // The terrainClass result indexes `terrainTable`, so it must lie in 0 to 9.
                this.tileNameId = ((terrain = terrainClass(this.cursorX / 22, this.cursorY / 22)) + 193);
                this.tileEvasion = this.terrainTable[terrain][0];
                this.tileDefense = 0;
            }
            this.shownUnit = this.map[this.cursorX / 22][this.cursorY / 22][1];
            // Panels go to the side away from the cursor: a cursor whose centre lies right of the
            // screen's middle (88) puts both on the left.
            if (this.cursorX - this.cameraX + 11 > 88) {
                this.unitPanelX = 7;
                this.tilePanelX = 7;
            } else {
                this.tilePanelX = 116;
                this.unitPanelX = 108;
            }
            // These checks run only while levelDecided is false. The first match enters its state
            // and latches the flag. loseRules is tested before winRules, so it wins when both
            // match.
            if (!this.levelDecided) {
                if (matchesRules(this.loseRules, this.loseRuleCount)) {
                    enterState((short) 490);
                    this.levelDecided = true;
                } else if (matchesRules(this.winRules, this.winRuleCount)) {
                    enterState((short) 491);
                    this.levelDecided = true;
                } else {
                    this.levelDecided = false;
                }
            }
            // Only on the player's own map state: when no unit of side 0 is left in mode 0 with
            // stats[25] above 0, the turn passes through state 504.
            if ((!this.autoMove) && (this.currentState == 29)) {
                boolean allDone = true;
                for (int j = actors[0].count - 1; j >= 0; j--) {
                    if ((Player2.board.units[this.actors[0].pieceIds[j]].stats[25] > 0) && (Player2.board.units[this.actors[0].pieceIds[j]].stats[26] == 0)) {
                        allDone = false;
                        break;
                    }
                }
                if (allDone) {
                    enterState((short) 504);
                }
            }
            return;
        }
    }

    private static int backSpriteFrames(int slotType) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return 0;
        }
        int result = 0;
        if ((slotType == 3) || (slotType == 8) || (slotType == 10)) {
            return -1;
        }
        if (slotType > 10) {
            result = slotType - 3;
        } else if (slotType > 8) {
            result = slotType - 2;
        } else if (slotType > 3) {
            result = slotType - 1;
        } else {
            result = slotType;
        }
        return result;
    }

    private byte[] readSpriteTable(DataInputStream stream) throws IOException {
        if (guard2 != SplashCanvas.keyTable[2]) {
            return null;
        }
        // Format: rectangle and piece counts as shorts, then 4 bytes per rectangle (source x,
        // source y, width, height) and 3 per piece (rectangle, x, y). Both go into one array with
        // the pieces after the rectangles.
        short rectCount = stream.readShort();
        short pieceCount = stream.readShort();
        byte[] table = new byte[(rectCount << 2) + pieceCount * 3];
        this.pieceStart = (short) (rectCount << 2);
        int j = 0;
        for (int i = 0; i < rectCount; i++) {
            for (int num = 0; num < 4; num++) {
                table[j++] = stream.readByte();
            }
        }
        for (int i = 0; i < pieceCount; i++) {
            for (int num = 0; num < 3; num++) {
                table[j++] = stream.readByte();
            }
        }
        return table;
    }

    private int findFrameIndex(int side, Player3 entity) {
        if (guard2 == SplashCanvas.keyTable[2]) {
            int result = 0;
            byte weapon;
            // The side argument is a battle kind. Only slot 0's card counts: card 10 maps to 101,
            // cards 16 and 21 to 100, any other card to its pile in column 0. Without a card or a
            // match, entry 0 is used.
            if (entity.slots[0] != null) {
                if ((weapon = entity.slots[0][0]) == 10) {
                    weapon = 101;
                } else if ((weapon == 16) || (weapon == 21)) {
                    weapon = 100;
                } else {
                    weapon = this.cardTable[weapon][0];
                }
                for (int i = 0; i < this.frameTable[side].length; i++) {
                    if (this.frameTable[side][i][0] == weapon) {
                        return i;
                    }
                }
            }
            return result;
        }
        return 0;
    }

    private short[][][][] loadAnimTable(String path) throws IOException {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return null;
        }
        DataInputStream stream = new DataInputStream(
                getClass().getResourceAsStream(path));
        short[][][][] table = new short[10][][][];
        for (int i = 0; i < 10; i++) {
            // Exactly 10 kinds follow, each a byte count of sequences, each a byte count of
            // entries, each a short piece start and a byte delay.
            byte sequences = stream.readByte();
            table[i] = new short[sequences][][];
            for (int j = 0; j < sequences; j++) {
                byte entries = stream.readByte();
                table[i][j] = new short[entries][2];
                for (int k = 0; k < entries; k++) {
                    table[i][j][k][0] = stream.readShort();
                    table[i][j][k][1] = stream.readByte();
                }
            }
        }
        stream.close();
        return table;
    }

    private boolean advanceAnimFrame(int slot) {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return false;
        }
        this.animState[slot][1]++;
        // A sequence's last entry only marks where the previous frame's pieces end, so frames stop
        // one before it: with 5 entries they run 0 to 3, and the step onto 4 goes back to 3 and
        // returns true.
        int i = this.animFrames[slot][this.animState[slot][2]].length - 1;
        if (this.animState[slot][1] >= i) {
            this.animState[slot][1] = ((byte) (i - 1));
            return true;
        }
        return false;
    }

    private void setBattlePhase(byte phase) {
        if (guard2 != SplashCanvas.keyTable[2]) {
            return;
        }
        this.battlePhase = phase;
        // Phase 1 waits 200, phase 2 waits 750, phase 7 waits 3000 and any other phase waits 1000,
        // each before the timerDivisor division.
        switch (this.battlePhase) {
            case 1:
                startTimer(200);
                break;
            case 2:
                startTimer(750);
                break;
            case 7:
                startTimer(3000);
                break;
            default:
                startTimer(1000);
        }
    }

    private void startTimer(int delay) {
        if (guard4 != SplashCanvas.keyTable[4]) {
            return;
        }
        // timerDivisor must be nonzero, or this throws ArithmeticException. A power of 2 turns 1000
        // into 500. The timer counts from the current baseTime.
        this.timerDelay = delay / this.timerDivisor;
        this.deadline = baseTime;
    }

    private void scheduleCurrentAnim() {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int delay;
        // A delay above 10 also carries a sound: the tens give playSound's loop count and the
        // units the wait, so 23 plays the sound twice and waits 3 units.
        if ((delay = this.animFrames[this.activeSide][this.animState[this.activeSide][2]][this.animState[this.activeSide][1]][1]) > 10) {
            short type;
            // Sound type 6 becomes 5 when the striking row's slot 0 card has 85, 86 or 88 in
            // column 1.
            if ((type = this.animState[this.activeSide][5]) == 6) {
                byte b = this.cardTable[this.units[this.animState[this.activeSide][4]].slots[0][0]][1];
                if ((b == 85) || (b == 86) || (b == 88)) {
                    type = 5;
                }
            }
            playSound(type, delay / 10);
            delay %= 10;
        }
        // Each delay unit is 80 before dividing by timerDivisor here, and startTimer divides by it
        // again.
        startTimer(delay * 80 / timerDivisor);
    }

    private void drawSprites(Graphics g, int side) {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        short animFrame;
        if ((animFrame = this.animState[side][1]) >= 0) {
            // Bit 0x80 of the row's effect mask hides it.
            if ((this.animState[side][3] & 0x80) == 0) {
                DirectUtils.getDirectGraphics(g);
                // 176 / 2 - 88 is 0, so each row is pushed outward by scrollOffset: row 0 to the
                // left, row 1 to the right.
                int shift = this.scrollOffset + 176 / 2 - 88;
                if (side == 1) {
                    shift = -shift;
                }
                g.translate(-shift, 0);
                int pieces;
                // Frame animFrame draws the pieces from its own start index up to the next frame's start
                // index, so frame animFrame + 1 must exist. Pieces are drawn last to first, which leaves
                // the first piece on top.
                for (int i = (pieces = this.animFrames[side][this.animState[side][2]][animFrame + 1][0] - this.animFrames[side][this.animState[side][2]][animFrame][0]) - 1; i >= 0; i--) {
                    int piece = this.animFrames[side][this.animState[side][2]][animFrame][0] + i;
                    // Piece records start at battlePieceStarts for this kind and are three bytes each:
                    // rectangle number, x and y. Masking reads each byte as 0 to 255.
                    int x = this.battleSprites[this.battleKinds[side]][this.battlePieceStarts[this.battleKinds[side]] + 3 * piece + 1] & 0xff;
                    int y = this.battleSprites[this.battleKinds[side]][this.battlePieceStarts[this.battleKinds[side]] + 3 * piece + 2] & 0xff;
                    int part = this.battleSprites[this.battleKinds[side]][this.battlePieceStarts[this.battleKinds[side]] + 3 * piece] & 0xff;
                    // Row 1 is drawn from a mirrored sheet, so its clip and anchor count from the
                    // right edge: a piece at x lands at 176 - x - width.
                    if (side == 0) {
                        g.setClip(x, y, this.battleSprites[this.battleKinds[side]][(part << 2) + 2] & 0xFF, this.battleSprites[this.battleKinds[side]][(part << 2) + 3] & 0xFF);
                        g.drawImage(this.battleSheets[side], x - (this.battleSprites[this.battleKinds[side]][part << 2] & 0xFF), y - (this.battleSprites[this.battleKinds[side]][(part << 2) + 1] & 0xFF), 20);
                    } else {
                        g.setClip(176 - x - (this.battleSprites[this.battleKinds[side]][(part << 2) + 2] & 0xFF), y, this.battleSprites[this.battleKinds[side]][(part << 2) + 2] & 0xFF, this.battleSprites[this.battleKinds[side]][(part << 2) + 3] & 0xFF);
                        g.drawImage(this.battleSheets[side], 176 - x + (this.battleSprites[this.battleKinds[side]][part << 2] & 0xFF), y - (this.battleSprites[this.battleKinds[side]][(part << 2) + 1] & 0xFF), 24);
                    }
                }
                g.translate(shift, 0);
            }
        }
    }

    // Redraws a block of map tiles (in tile units) into the current scroll buffer.
    private void redrawTiles(int startX, int startY, int width, int height)
    {
        if(guard5 != SplashCanvas.keyTable[5])
        {
            return;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.frameGraphics[this.frameIndex]);
        if(startX < 0)
        {
            startX = 0;
        }

        if(startY < 0)
        {
            startY = 0;
        }

        // Ends are clamped to the map (mapCols columns, mapRows rows), so callers may pass
        // counts that run past the edge. Starts are clamped only at zero.
        int endX;
        if((endX = startX + width) > this.mapCols)
        {
            endX = this.mapCols;
        }

        int endY;
        if((endY = startY + height) > this.mapRows)
        {
            endY = this.mapRows;
        }

        for(int tileX = startX; tileX < endX; ++tileX)
        {
            for(int tileY = startY; tileY < endY; ++tileY)
            {
                int screenX = (short)(tileX * 22) - this.cameraX;
                int screenY = (short)(tileY * 22) - this.cameraY;
                byte tile;
                // The tile sheet holds 5 tiles per row: tile 12 is taken from 44, 44.
                int sheetX = (tile = this.map[tileX][tileY][0]) % 5 * 22;
                int sheetY = tile / 5 * 22;
                this.frameGraphics[this.frameIndex].setClip(screenX, screenY, 22, 22);
                this.frameGraphics[this.frameIndex].drawImage(this.tileSheet, screenX - sheetX, screenY - sheetY, 0);
                this.frameGraphics[this.frameIndex].setClip(0, 0, 176, 208);
                // Overlays are drawn only on the player's turn: blue on empty tiles the chosen
                // unit can reach, red on attack marks.
                if(this.currentSide == 0)
                {
                    if(this.map[tileX][tileY][3] >= 0 && this.map[tileX][tileY][1] == -1)
                    {
                        directGraphics.drawPixels(this.blueGrid, true, 0, 22, screenX, screenY, 22, 22, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }

                    if(this.map[tileX][tileY][3] <= -2)
                    {
                        directGraphics.drawPixels(this.redGrid, true, 0, 22, screenX, screenY, 22, 22, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }
        }

        this.frameGraphics[this.frameIndex].setClip(0, 0, 176, 208);
    }

    private void redrawMap()
    {
        if(guard0 != SplashCanvas.keyTable[0])
        {
            return;
        }

        // Redraws the whole 9 x 11 view and records the camera, so paint finds nothing to shift.
        this.redrawTiles(this.cameraX / 22, this.cameraY / 22, 9, 11);
        this.lastScrollX = this.cameraX;
        this.lastScrollY = this.cameraY;
    }

    private final void drawMenuOverMap(Graphics graphics, int title, int[] colors)
    {
        if(guard7 != SplashCanvas.keyTable[7])
        {
            return;
        }

        this.paintLevel(graphics);
        this.drawMenu(graphics, this.activePanel, this.panelX, this.panelY, false, title, colors);
    }

    public final void paint(Graphics graphics)
    {
        if(guard3 != SplashCanvas.keyTable[3])
        {
            return;
        }

        int deltaX = this.lastScrollX - this.cameraX;
        int deltaY = this.lastScrollY - this.cameraY;
        if(deltaX != 0 || deltaY != 0)
        {
            // Shift the previous buffer into the other one, then redraw the uncovered strips.
            int nextFrame = (this.frameIndex + 1) % 2;
            this.frameGraphics[nextFrame].setClip(0, 0, 176, 208);
            // deltaX is positive when the camera moved left, so the old picture is drawn that far
            // to the right in the other buffer.
            this.frameGraphics[nextFrame].drawImage(this.frameImages[this.frameIndex], deltaX, deltaY, 0);
            this.frameIndex = nextFrame;
            int shiftX = this.lastScrollX - this.cameraX;
            int shiftY = this.lastScrollY - this.cameraY;
            // For a camera that moved 11 pixels right, the redrawn strip starts at cameraX + 165,
            // the pixels just uncovered on the right, one or two columns wide; the row count runs
            // past the map and redrawTiles clamps it.
            if(shiftX != 0)
            {
                int left = this.cameraX;
                if(shiftX < 0)
                {
                    left = this.cameraX + 176 + shiftX;
                }

                int firstCol = left / 22;
                int firstRow = this.cameraY / 22;
                int lastCol = (left + Math.abs(shiftX)) / 22;
                this.redrawTiles(firstCol, firstRow, lastCol - left / 22 + 1, (this.cameraY + 208) / 22 + 1);
            }

            if(shiftY != 0)
            {
                int top = this.cameraY;
                if(shiftY < 0)
                {
                    top = this.cameraY + 208 + shiftY;
                }

                int firstCol = this.cameraX / 22;
                int firstRow = top / 22;
                int colCount = (this.cameraX + 176) / 22 + 1;
                int lastRow = (top + Math.abs(shiftY)) / 22;
                this.redrawTiles(firstCol, firstRow, colCount, lastRow - top / 22 + 1);
            }

            this.lastScrollX = this.cameraX;
            this.lastScrollY = this.cameraY;
        }

        // Screens in this switch are drawn once per change of dirty; the switch further down runs
        // on every frame.
        if(this.dirty)
        {
            switch(this.currentState)
            {
            case 56:
            case 57:
            case 58:
            case 65:
            case 112:
            case 502:
                this.paintLevel(graphics);
                this.drawMenu(graphics, this.activePanel, this.panelX, this.panelY, false, -1, null);
                break;

            case 60:
                // Case 60 falls through so that the main menu is drawn over the title background.
                graphics.drawImage(this.background, 0, 0, 20);
            case 61:
            case 66:
            case 67:
            case 68:
                this.drawMenu(graphics, this.activePanel, this.panelX, this.panelY, false, -1, null);
                break;

            case 62:
            case 63:
                this.drawFrame(graphics, 4, 4, 166, 198);
                // Help and about pages: text from boxOffset, with a scroll marker while the page
                // has more rows than fit.
                this.drawWrapped(graphics, this.boxText, this.boxOffset, 10, 10, this.boxWidth, this.boxHeight, 4, 16777215);
                graphics.setClip(0, 0, 176, 208);
                if(this.boxPosition < this.boxLimit)
                {
                    this.drawMarker(graphics, 10 + this.boxWidth + 8, 10, 6, this.boxHeight, this.boxStart, this.boxLimit + 1, 16776960);
                }
                break;

            case 75:
                this.drawMenu(graphics, this.dialogPanel, 88, 104, false, -1, null);
                break;

            case 210:
                this.clearScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[16]);
                this.drawCommands(graphics, this.commands[6]);
                break;

            case 503:
                this.paintLevel(graphics);
                graphics.setClip(0, 0, 176, 208);
                this.drawFrame(graphics, 12, 36, 72, 136);
                this.drawFrame(graphics, 91, 36, 72, 136);
                graphics.translate(12, 36);
                this.drawCommands(graphics, this.commands[11]);
                this.drawCommands(graphics, this.commands[12]);
                this.drawCommands(graphics, this.commands[13]);
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(this.images[67], 88, 36, 3);
                graphics.drawImage(this.images[66], 88, 173, 3);
                break;

            case 506:
            case 509:
                this.clearScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[0]);
                this.drawCommands(graphics, this.commands[1]);
                this.drawCommands(graphics, this.commands[2]);
                // Each detail tab adds its own rows: 0 the slots and item detail, 1 the skills and
                // skill detail, 2 the stats.
                switch(this.actionIndex)
                {
                case 0:
                    this.drawCommands(graphics, this.commands[4]);
                    this.drawCommands(graphics, this.commands[3]);
                    break;

                case 1:
                    this.drawCommands(graphics, this.commands[9]);
                    this.drawCommands(graphics, this.commands[8]);
                    break;

                case 2:
                    this.drawCommands(graphics, this.commands[7]);
                    this.drawCommands(graphics, this.commands[8]);
                    break;

                default:
                    break;
                }

                this.drawSelector(graphics);
                break;

            case 507:
                this.drawMenuOverMap(graphics, -1, null);
                break;

            case 508:
                this.drawMenuOverMap(graphics, 533, this.armyColors);
                break;

            case 510:
            case 511:
            {
                this.paintLevel(graphics);
                this.clearScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[0]);
                this.drawCommands(graphics, this.commands[6]);
                this.drawCommands(graphics, this.commands[2]);
                this.drawCommands(graphics, this.commands[5]);
                this.drawCommands(graphics, this.commands[3]);
                int size;
                // A pile of more than six items gets a scroll marker beside the list.
                if((size = this.activePiles[this.pileIndex].size()) > 6)
                {
                    this.drawMarker(graphics, this.commands[0][2][2] + this.commands[0][2][4] - 5 - 2,
                                    this.commands[0][2][3] + 5, 5,
                                    this.commands[0][2][5] - 5 - 5 - 4, this.cardIndex, size,
                                    this.palette[9]);
                }

                this.drawSelector(graphics);
                break;
            }

            case 513:
                this.clearScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[0]);
                this.drawCommands(graphics, this.commands[6]);
                this.drawCommands(graphics, this.commands[2]);
                this.drawCommands(graphics, this.commands[14]);
                this.drawCommands(graphics, this.commands[15]);
                if(this.laneRows > 6)
                {
                    this.drawMarker(graphics, this.commands[0][2][2] + this.commands[0][2][4] - 5,
                                    this.commands[0][2][3] + 5, 5,
                                    this.commands[0][2][5] - 5 - 5, this.cardIndex,
                                    this.laneRows, 16777215);
                }

                this.drawSelector(graphics);
                break;

            case 518:
                this.drawMenuOverMap(graphics, 534, this.armyColors);
                break;

            default:
                break;
            }

            this.dirty = false;
        }

        switch(this.currentState)
        {
        case 20:
        case 25:
            this.clearScreen(graphics, 16777215);
            if(this.titleImage != null)
            {
                graphics.drawImage(this.titleImage, 88, 104, 3);
            }

            graphics.setColor(0);
            graphics.drawRect(42, 180, 91, 8);
            // loadStage runs from 0 to 6 across the 88 px bar, so level 3 fills 44 px.
            graphics.fillRect(44, 182, 88 * this.loadStage / 6, 5);
            break;

        case 26:
            graphics.drawImage(this.background, 0, 0, 20);
            break;

        case 29:
        case 160:
        case 501:
        case 504:
            this.paintLevel(graphics);
            if(this.currentSide == 0)
            {
                this.paintCursor(graphics);
                this.drawStatus(graphics);
            }
            break;

        case 30:
        {
            // Minimap: terrain, buildings and blinking units, 6 pixels per tile.
            this.paintLevel(graphics);
            // The minimap is centred at 6 pixels per tile, so a 20 x 15 map takes 120 x 90 pixels
            // from 28, 59.
            int originX = (176 - 6 * this.mapCols) / 2;
            int originY = (208 - 6 * this.mapRows) / 2;
            this.drawFrame(graphics, originX - 1, originY - 1, 6 * this.mapCols + 1,
                           6 * this.mapRows + 1);
            graphics.setColor(6579200);
            graphics.fillRect(originX, originY, 6 * this.mapCols, 6 * this.mapRows);
            // Units switch between a bright and a dark colour of their side every 500 ms.
            boolean blink = baseTime / 500L % 2L == 1L;
            int fillColor = 1;
            int unitColor = 1;
            int cellX = originX;
            for(int tileX = 0; tileX < this.mapCols; ++tileX)
            {
                int cellY = originY;
                for(int tileY = 0; tileY < this.mapRows; ++tileY)
                {
                    // A fillColor of 1 means no fill; only the listed terrain classes get a
                    // colour.
                    switch(this.terrainClass(tileX, tileY))
                    {
                    case 2:
                    case 8:
                        fillColor = 11184810;
                        break;

                    case 3:
                        fillColor = 1;
                        if(this.map[tileX][tileY][0] == 19)
                        {
                            fillColor = 8750469;
                        }
                        break;

                    case 4:
                    case 6:
                        fillColor = 153;
                        break;

                    case 7:
                        fillColor = 5526528;
                        break;

                    default:
                        fillColor = 1;
                        break;
                    }

                    byte building;
                    int outlineColor;
                    if((building = this.map[tileX][tileY][2]) != -1)
                    {
                        // Buildings are outlined in their owner's colour; kind 10 is filled grey
                        // instead.
                        if(this.buildings[building][2] != 10)
                        {
                            switch(this.buildings[building][3])
                            {
                            case 0:
                                outlineColor = 255;
                                break;

                            case 1:
                                outlineColor = 16711680;
                                break;

                            case 2:
                                outlineColor = 65280;
                                break;

                            default:
                                outlineColor = 16777215;
                                break;
                            }
                        }
                        else
                        {
                            fillColor = 11184810;
                            outlineColor = 1;
                        }
                    }
                    else
                    {
                        outlineColor = 1;
                    }

                    byte unit;
                    if((unit = this.map[tileX][tileY][1]) != -1)
                    {
                        if(blink)
                        {
                            switch(this.units[unit].stats[3])
                            {
                            case 0:
                                unitColor = 255;
                                break;

                            case 1:
                                unitColor = 16711680;
                                break;

                            case 2:
                                unitColor = 65280;
                                break;

                            default:
                                break;
                            }
                        }
                        else
                        {
                            switch(this.units[unit].stats[3])
                            {
                            case 0:
                                unitColor = 128;
                                break;

                            case 1:
                                unitColor = 8388608;
                                break;

                            case 2:
                                unitColor = 32768;
                                break;

                            default:
                                break;
                            }
                        }
                    }
                    else
                    {
                        unitColor = 1;
                    }

                    if(fillColor != 1)
                    {
                        graphics.setColor(fillColor);
                        graphics.fillRect(cellX, cellY, 6, 6);
                    }

                    if(outlineColor != 1)
                    {
                        graphics.setColor(outlineColor);
                        graphics.drawRect(cellX, cellY, 5, 5);
                    }

                    // A unit shows as a small cross in its side's colour.
                    if(unitColor != 1)
                    {
                        graphics.setColor(unitColor);
                        graphics.fillRect(cellX + 2, cellY, 2, 6);
                        graphics.fillRect(cellX, cellY + 2, 6, 2);
                    }

                    cellY += 6;
                }

                cellX += 6;
            }
            break;
        }

        case 31:
        case 33:
            if(this.scripted)
            {
                this.paintLevel(graphics);
            }
            break;

        case 32:
            this.paintLevel(graphics);
            this.paintCursor(graphics);
            break;

        case 34:
        case 35:
        case 36:
        case 54:
        case 55:
            this.paintLevel(graphics);
            break;

        case 59:
            this.paintLevel(graphics);
            this.paintCursor(graphics);
            this.drawStatus(graphics);
            break;

        case 100:
        {
            graphics.drawImage(this.frameImages[this.frameIndex], 0, 0, 20);
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 176, 208);
            int otherSide = (this.activeSide + 1) % 2;
            // shake shakes the battle view vertically. It goes 1, then -1, then 0, so the
            // view moves down one frame, up the next, then settles.
            graphics.translate(0, 35 + this.shake);
            if(this.shake > 0)
            {
                this.shake = (byte)(-this.shake);
            }
            else if(this.shake < 0)
            {
                this.shake = 0;
            }

            // The two ground images meet in the middle and part by scrollOffset; the middle piece
            // shows only when the units fought side by side.
            graphics.drawImage(this.images[28], 88 - this.scrollOffset + 10, 103, 24);
            graphics.drawImage(this.images[28], 88 + this.scrollOffset - 10, 103, 20);
            if(this.scrollOffset == 0)
            {
                graphics.drawImage(this.images[27], 88, 103, 17);
            }

            // During phase 5 the struck row is left out unless the blow missed (bit 4) or canDraw
            // is set.
            if(this.battlePhase != 5 || (this.animState[this.activeSide][3] & 4) != 0 || this.canDraw)
            {
                this.drawSprites(graphics, otherSide);
            }

            this.drawSprites(graphics, this.activeSide);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            // Hit-point badges of both rows, moved apart with the fighters.
            this.drawUnitBadge(graphics, this.animState[0][4], 38 - this.scrollOffset, 180);
            graphics.setClip(0, 0, 176, 208);
            this.drawUnitBadge(graphics, this.animState[1][4], 98 + this.scrollOffset, 180);
            if(this.flash)
            {
                graphics.setClip(0, 0, 176, 208);
                this.clearScreen(graphics, 16777215);
                this.flash = false;
                if(this.units[this.animState[this.activeSide][4]].stats[4] != 6)
                {
                    this.shake = 1;
                }
            }

            switch(this.battlePhase)
            {
            case 0:
                // Phase 0 shows text 152 when bit 0x40 let the counter go first.
                if((this.animState[this.activeSide][3] & 0x40) != 0)
                {
                    this.drawLineInRect(graphics, 152, 88, 30, 1, 16777215);
                }
                break;

            case 5:
            {
                int textId;
                // Phase 5 names the result: 150 for a critical, 151 for bit 0x10, 149 for a miss,
                // and nothing for a plain hit.
                if((this.animState[this.activeSide][3] & 8) != 0)
                {
                    textId = 150;
                }
                else if((this.animState[this.activeSide][3] & 0x10) != 0)
                {
                    textId = 151;
                }
                else
                {
                    if((this.animState[this.activeSide][3] & 4) == 0)
                    {
                        break;
                    }
                    textId = 149;
                }

                this.drawLineInRect(graphics, textId, 88, 30, 1, 16777215);
                break;
            }

            case 7:
                // Phase 7 falls through into 6, so it adds the dynamic line above the panel that 6
                // draws.
                graphics.setClip(0, 0, 176, 208);
                this.drawWrapped(graphics, this.textDynamic, 0, 88, 80, 117, 40, 1, 16777215);
            case 6:
                this.drawWrapped(graphics, 153, 0, 88, 60, 117, 40, 1, 16777215);
                graphics.setClip(0, 0, 176, 208);
                this.drawCommands(graphics, this.commands[10]);
                break;

            default:
                break;
            }

            graphics.translate(0, 0);
            break;
        }

        case 490:
        case 491:
        case 492:
        case 493:
        case 498:
        case 500:
        case 505:
        case 512:
        case 515:
            this.paintLevel(graphics);
            break;

        case 494:
        case 495:
        case 496:
        case 497:
            this.drawLabel(graphics, 540, -1, 88, 104);
            this.labelShown = true;
            break;

        default:
            break;
        }

        graphics.setClip(0, 0, 176, 208);
        switch(this.inputMode)
        {
        case 1:
        case 5:
            this.drawFrame(graphics, 4, 134, 167, 56);
            // The return value of drawWrapped is stored in boxNext for later input handling.
            this.boxNext = this.drawWrapped(graphics, this.boxStart, this.boxOffset, 7, 137, 162,
                                               44, 4, 16777215);
            break;

        case 2:
            this.drawLabel(graphics, this.messageId, this.messageParam, 88, 104);
            break;

        case 3:
            this.drawFrame(graphics, 4, 4, 166, 198);
            this.drawWrapped(graphics, this.messageId, 0, 88, 104 - this.boxHalfHeight, 160, 208, 1, 16777215);
            break;

        case 4:
            // The box grows symmetrically around y 104. An boxHalfHeight of 20 gives a frame at y 79
            // that is 50 px tall.
            this.drawFrame(graphics, 25, 104 - this.boxHalfHeight - 5, 126, this.boxHalfHeight + this.boxHalfHeight + 10);
            this.drawWrapped(graphics, this.messageId, 0, 88, 104 - this.boxHalfHeight, 116, this.boxHalfHeight + this.boxHalfHeight, 1, 16777215);
            break;

        default:
            break;
        }

        graphics.setClip(0, 0, 176, 208);
        // The corner icons come last, over everything else.
        this.drawImageAt(graphics, this.leftIcon, 10, 200, 3);
        this.drawImageAt(graphics, this.rightIcon, 166, 200, 3);
    }

    // Centered one-line message box with an optional icon after the text.
    private void drawLabel(Graphics graphics, int textId, int iconIndex, int x, int y)
    {
        if(guard6 != SplashCanvas.keyTable[6])
        {
            return;
        }

        int width = this.measureLine(textId);
        if(iconIndex >= 0)
        {
            width += 15;
            width += 4;
        }

        int halfWidth = width / 2;
        // The frame is always centred on 88 and spans y 94 to 114; the text starts at its left
        // edge and the icon follows the text 7 pixels later.
        this.drawFrame(graphics, 88 - halfWidth - 4, 94, halfWidth + 4 << 1, 20);
        int textWidth = this.drawLineInRect(graphics, textId, 88 - halfWidth, 98, 4, 16777215) + 4;
        graphics.setClip(0, 0, 176, 208);
        if(iconIndex >= 0)
        {
            graphics.drawImage(this.images[iconIndex], 88 - halfWidth + textWidth + 7, 104, 3);
        }
    }

    public final void nextTurn()
    {
        if(guard4 != SplashCanvas.keyTable[4])
        {
            return;
        }

        this.dirty2 = false;
        // Side 0 hands the turn over: the computer sides then play all their units, however
        // side 0's turn ended.
        if(this.currentSide == 0)
        {
            this.autoMove = true;
        }
        // Sides cycle 0, 1, 2 and skip actors whose turnPhase is 13. At least one actor must have
        // another value, or this loop never ends.
        do
        {
            ++this.currentSide;
            if(this.currentSide >= 3)
            {
                this.currentSide = 0;
                this.autoMove = false;
                // A wrap back to side 0 starts a new round, and every lasting item loses one turn.
                this.expireItems(this.currentState);
            }
        }
        while(this.actors[this.currentSide].turnPhase == 13);
        if(this.currentSide == 0)
        {
            ++this.turnCount;
            // At the start of the player's turn every unit rebuilds its derived values.
            for(int unitIndex = 39; unitIndex >= 0; --unitIndex)
            {
                this.units[unitIndex].recalcDerived();
            }
        }

        // State 493 refreshes the side's units and shows its banner.
        this.enterState((short) 493);
        // The level's rules are checked as a turn begins, so a turn limit ends the level at once.
        this.refreshTileInfo();
    }

    private int findIdleUnit(int start)
    {
        if(guard6 != SplashCanvas.keyTable[6])
        {
            return 0;
        }

        int candidate = start;
        do
        {
            // The search starts after start and wraps past unit 39; a start of -1 begins at unit
            // 0.
            ++candidate;
            if(candidate >= 40)
            {
                candidate = 0;
            }
        }
        while(candidate != start && (this.units[candidate].stats[3] != this.currentSide || this.units[candidate].stats[26] != 0));

        // Coming back to start means no other unit of this side is in mode 0, even if start itself
        // is.
        if(candidate == start)
        {
            return -1;
        }

        return candidate;
    }

    private void playTurn()
    {
        if(guard1 != SplashCanvas.keyTable[1])
        {
            return;
        }

        // Every unit of all three sides gets resetFacing, and then only the side whose turn begins
        // gets updateAll.
        for(int actorIndex = 0; actorIndex < 3; ++actorIndex)
        {
            Player2 actor;
            for(int pieceIndex = (actor = this.actors[actorIndex]).count - 1; pieceIndex >= 0; --pieceIndex)
            {
                Player2.board.units[actor.pieceIds[pieceIndex]].resetFacing();
            }
        }

        this.actors[this.currentSide].updateAll();
    }

    private void showItemDetails(byte[] pile) {if (guard1 != SplashCanvas.keyTable[1]) return;
        // Without an item, all four detail entries are hidden.
        if (pile == null) {
            for (int i = 0; i < 4; i++) {
                commands[3][i][1] = -1;
            }
        } else {
            byte cardId = pile[0];
            int index = 0;
            int indicator;

            // Attributes 9 and 8 are element bits, shown as icons before the name and followed by
            // a space code.
            if ((indicator = lookupValue(cardId, 9) | lookupValue(cardId, 8)) != 0) {
                index = writeElementIcons(textStart + 6, 0, indicator);
                codeBuf[drawStart[textStart + 6] + index++] = 127;
            }

            writeItemLine(textStart + 6, pile, index);

            // Entry 0 shows the name written into word textStart + 6.
            commands[3][0][1] = 6;

            // While equipping, the name takes the colour of the highlighted pile row, greyed when
            // the unit cannot use the item.
            if (previousState == 509)
                commands[3][0][5] = commands[5][cardIndex - listTop][5];
            else
                commands[3][0][5] = 0;

            // Entry 1 is the pile icon; entry 2 is icon 12 plus column 3 when the card needs a
            // skill level.
            commands[3][1][1] = pileIcons[cardTable[cardId][0]];
            if (cardTable[cardId][3] > 0)
                commands[3][2][1] = (short) (12 + cardTable[cardId][3]);
            else
                commands[3][2][1] = -1;

            if (cardTable[cardId][0] >= 6 && cardTable[cardId][0] <= 8) {
                // Lines of these card types are copied from their prepared data line
                int drawSlot = textDynamic + 1;
                int dataLine = 135 + (cardId - 58);
                int line;
                for (line = 0; line < lengths[dataLine] && line < lengths[drawSlot]; line++)
                    drawTable[indexTable[drawSlot] + line] = drawTable[indexTable[dataLine] + line];
                for (; line < lengths[drawSlot]; line++)
                    drawTable[indexTable[drawSlot] + line] = -1;
            } else {
                int drawSlot = textDynamic + 1;
                index = 0;
                for (int i = 0; i < cardTable[cardId][8] && index < lengths[drawSlot]; i++) {
                    // Effects are stored as (attribute, value) pairs starting at column 9
                    int effectAttr = cardTable[cardId][9 + (i << 1)];
                    if (effectAttr != 8 && effectAttr != 9) {
                        drawTable[indexTable[drawSlot] + index] = (short) (textListStart + index);

                        int line = textListStart + index;

                        int value = cardTable[cardId][9 + (i << 1) + 1];

                        boolean aura = effectAttr == 3 || effectAttr == 4 || effectAttr == 5;

                        // With a name on codes 0 to 5 and its end at 6, writeLine returns 7. The
                        // end code becomes controlMark and code 7 colour 1; a value of 5 goes from
                        // 8 as sign 10, digit 5 and end 126, so end is 10, where code 12 for
                        // attributes 3 to 5 or the colour reset goes.
                        int len = writeLine(121 + effectAttr, line, 0, (byte) 127);

                        // The last code writeLine produced is replaced by controlMark and 1; controlMark
                        // and 0 close the value at the end of the line.
                        codeBuf[drawStart[line] + --len] = controlMark;
                        codeBuf[drawStart[line] + ++len] = 1;

                        int end = len++ + writeNumber(line, len, value, true, (byte) 126);

                        if (aura)
                            codeBuf[drawStart[line] + end++] = 12;

                        codeBuf[drawStart[line] + end] = controlMark;
                        codeBuf[drawStart[line] + ++end] = 0;
                        codeBuf[drawStart[line] + ++end] = 126;
                        index++;
                    }
                    // After the first effect line, and only then, a line of text 120 with the
                    // range from columns 4 and 5 is put second.
                    if (index == 1 && cardTable[cardId][4] > 0) {
                        drawTable[indexTable[drawSlot] + index] = (short) (textListStart + index);

                        int line = textListStart + index;

                        int len = writeLine(120, line, 0, (byte) 127);

                        codeBuf[drawStart[line] + len] = controlMark;
                        codeBuf[drawStart[line] + ++len] = 1;
                        len++;

                        // writeRange returns the index of the last digit, so the colour reset
                        // follows one code after it.
                        int end = writeRange(line, len, cardTable[cardId][4], cardTable[cardId][5]);
                        codeBuf[drawStart[line] + ++end] = controlMark;
                        codeBuf[drawStart[line] + ++end] = 0;
                        codeBuf[drawStart[line] + ++end] = 126;
                        index++;
                    }
                }
                // Add blank lines
                for (; index < lengths[drawSlot]; index++)
                    drawTable[indexTable[drawSlot] + index] = -1;
            }
            // Entry 3 draws the list line textDynamic + 1.
            commands[3][3][1] = (short) (textDynamic + 1);
        }
        dirty = true;
    }

    /**
     * Refills shop from shopStock, where -128 separates groups. With order {a, b, -128, c, -128,
     * d} and mana 2, a, b and c are added and d is not.
     */
    private void stockShop(int stages) {if (guard0 != SplashCanvas.keyTable[0]) return;
        // The shop is emptied first; addItem refills spent items of the same card instead of
        // adding new ones.
        for (int i = 0; i < shop.length; i++)
            shop[i].removeAllElements();
        int stage = 0;
        for (int i = 0; stage < stages && i < shopStock.length; i++) {
            if (shopStock[i] != -128)
                addToPile(shop, addItem(shopStock[i]));
            else
                stage++;
        }
    }

    private void initPiles() {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        for (int i = 0; i < 10; i++) {
            storage[i] = new Vector(10);
            shop[i] = new Vector(10);
        }
    }

    public final void addToPile(Vector[] piles, int line) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        byte[] pile = (byte[]) items.elementAt(line);
        // The pile is column 0 of the item's card.
        piles[cardTable[pile[0]][0]].addElement(pile);
    }

    private byte[] takeFromPile(Vector[] piles, int pile, int index) {if (guard6 != SplashCanvas.keyTable[6]) return null;
        byte[] ret;
        // The entry is removed only when peekFromPile returned one.
        if ((ret = peekFromPile(piles, pile, index)) != null) {
            piles[pile].removeElementAt(index);
        }
        return ret;
    }

    private byte[] peekFromPile(Vector[] piles, int pile, int index) {if (guard1 != SplashCanvas.keyTable[1]) return null;
        byte[] ret = null;
        if (cardIndex < piles[pile].size()) {
            ret = (byte[]) piles[pile].elementAt(index);
        }
        return ret;
    }

    /**
     * Wraps pile into 0..pileCount-1, where pileCount is 9 without the extra pile: -1 becomes 8. Returns the
     * wrapped index.
     */
    private int selectPile(Vector[] piles, int pile) {if (guard0 != SplashCanvas.keyTable[0]) return 0;
        int pileCount = 10;
        boolean enabled = true;
        if (!hasExtra)
            pileCount--;
        int j = pile;
        if (j >= pileCount)
            j = 0;
        else if (j < 0)
            j = pileCount - 1;
        // A negative equipSlot enables every pile; slot 2 enables only pile 5 when stat 11 is positive;
        // a slot above 2 enables only pile 8; other slots enable piles 0-4, 6, 7 and 9 when stat
        // 6+pile is positive.
        if (equipSlot >= 0) {
            enabled = false;
            if (equipSlot == 2) {
                if (j == 5)
                    if (units[shownUnit].getStatLevel(11) > 0)
                        enabled = true;
                    else
                        enabled = false;
            } else {
                if (equipSlot > 2) {
                    if (j == 8)
                        enabled = true;
                } else {
                    if (j < 5 || j == 9 || j == 7 || j == 6)
                        enabled = units[shownUnit].getStatLevel(6 + j) > 0;
                }
            }
        }
        // The list starts at its top and the header, title and icon follow the pile; a pile that
        // is not enabled has its title, and so its rows, greyed with colour 2.
        resetListCursor();

        setPileHeader(piles);
        commands[2][0][1] = (short) (183 + j);
        commands[2][1][1] = pileIcons[j];
        if (enabled)
            commands[2][0][5] = 0;
        else
            commands[2][0][5] = 2;
        dirty = true;

        fillVisibleItems(piles, j, 0);

        // The details show the first item of the pile, or nothing when it is empty.
        showItemDetails(peekFromPile(piles, j, cardIndex));
        return j;
    }

    private void resetListCursor() {if (guard1 != SplashCanvas.keyTable[1]) return;
        cardIndex = 0;
        listTop = 0;
    }

    private void enterKeepingPrevious(short next) {if (guard5 != SplashCanvas.keyTable[5]) return;
        previousState = currentState;
        enterState(next);
    }

    private void setHeader(int title) {if (guard3 != SplashCanvas.keyTable[3]) return;
        // Title only: the funds, their icon and the pile icon are hidden.
        commands[6][0][1] = (short) title;
        commands[6][1][1] = -1;
        commands[6][2][1] = -1;
        commands[2][1][1] = -1;
        dirty = true;
    }

    private void setPileHeader(Vector[] piles) {if (guard1 != SplashCanvas.keyTable[1]) return;
        // Title 159 for the storage and 160 for the shop, with the funds and icon 50.
        int label = 160;
        if (piles == storage)
            label = 159;
        commands[6][0][1] = (short) label;
        commands[6][2][1] = 50;
        commands[6][1][1] = funds;
        dirty = true;
    }

    private void writeItemLine(int line, byte[] item, int start) {if (guard7 != SplashCanvas.keyTable[7]) return;
        // Card names are text lines card + 48. With 126 as the end code the name stands alone, and
        // a card with a count then gets its uses appended over that end code.
        byte card = item[0];

        // If column 6 is positive, a count from item[1] is appended after codes 127, 35 and
        // controlMark 3.
        int pos = writeLine(card + 48, line, start, (byte) 126);

        if (cardTable[card][6] > 0) {
            codeBuf[drawStart[line] + --pos] = 127;
            codeBuf[drawStart[line] + ++pos] = 35;
            codeBuf[drawStart[line] + ++pos] = controlMark;
            codeBuf[drawStart[line] + ++pos] = 3;
            pos++;
            writeNumber(line, pos, item[1], false, (byte) 126);
        }
    }

    private int writeRange(int line, int start, int from, int to) {if (guard2 != SplashCanvas.keyTable[2]) return 0;
        int pos = start + writeNumber(line, start, from, false, (byte) 127);

        // Each writeNumber leaves its end code after the digits; stepping back one lands on it, so
        // the dash (glyph 11, the minus drawNumber uses) replaces it. 1 to 3 from position 2
        // writes 1 at 2, the dash at 3 and 3 at 4, and returns 4.
        pos--;
        if (from != to) {
            codeBuf[drawStart[line] + pos] = 11;
            pos += writeNumber(line, pos + 1, to, false, (byte) 127);
        }

        pos--;

        return pos;
    }

    private void fillVisibleItems(Vector[] piles, int pile, int offset) {if (guard6 != SplashCanvas.keyTable[6]) return;
        // All six rows are hidden first, take the pile's grey flag, and get an empty price.
        for (int i = 0; i < 6; i++) {
            commands[5][i][1] = -1;
            commands[5][i][5] = commands[2][0][5];
            commands[5][i + 6][1] = 0;
        }

        for (int i = 0; i < 6 && i < piles[pile].size(); i++) {
            // Rows come from offset on, the first visible item.
            byte[] entry = (byte[]) piles[pile].elementAt(offset + i);
            byte card = entry[0];
            writeItemLine(textStart + i, entry, 0);
            commands[5][i][1] = (short) i;
            // A row is greyed in state 509 when it is not already greyed and the stat is below
            // column 3, or, in shop, when its price exceeds funds.
            if (previousState != 509 || commands[5][i][5] != 0 || units[shownUnit].getStatLevel(6 + pile) >= cardTable[card][3]) {
                if (piles != shop || itemValue(entry) <= funds)
                    ;
                else {
                    commands[5][i][5] = 2;
                }
            } else {
                commands[5][i][5] = 2;
            }
            int value = -itemValue(entry);
            // A price of 30 shows 15 for storage and -30 for other piles, matching creditSale
            // adding half and chargePurchase taking the full price.
            if (piles == storage)
                value /= -2;
            commands[5][i + 6][1] = (short) value;
        }
        dirty = true;
    }

    private void creditSale(byte[] item) {if (guard2 != SplashCanvas.keyTable[2]) return;
        funds += itemValue(item) / 2;
    }

    private void chargePurchase() {if (guard4 != SplashCanvas.keyTable[4]) return;
        // The item under the cursor is charged; updatePiles removes it from the pile right after.
        byte card[] = (byte[]) activePiles[pileIndex].elementAt(cardIndex);
        funds -= itemValue(card);
    }

    private boolean moveListCursor(short pressed, int rows) {if (guard3 != SplashCanvas.keyTable[3]) return false;
        if (rows <= 0)
            rows = 1;
        // Bit 4 moves up and bit 8 moves down; any other key changes nothing and returns false.
        if ((pressed & 4) != 0)
            cardIndex--;
        else if ((pressed & 8) != 0)
            cardIndex++;
        else
            return false;
        if (cardIndex < 0)
            cardIndex = rows - 1;
        else if (cardIndex >= rows)
            resetListCursor();
        // Keeps the cursor inside six visible rows: cardIndex 7 gives listTop 2.
        if (listTop > cardIndex)    // Card selected is above the screen
            listTop = cardIndex;
        else if (listTop <= cardIndex - 6 + 1)  // Card selected is below screen
            listTop = cardIndex - 6 + 1;
        return true;
    }

    private void drawCommands(Graphics g, short commands[][]) {if (guard7 != SplashCanvas.keyTable[7]) return;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][1] >= 0 || commands[i][0] == 6)
                switch (commands[i][0]) {
                    case 1:
                        g.drawImage(images[commands[i][1]], commands[i][2], commands[i][3], anchors[commands[i][6]]);
                        break;
                    case 11:
                        g.drawImage(images[commands[i][1]], commands[i][2], commands[i][3], 20);
                        if (commands[i][4] != 0) {
                            int marker = 20;
                            if (commands[i][4] < 0)
                                marker = 18;
                            g.drawImage(images[marker], commands[i][2] + 80 - 12, commands[i][3] + 3, 24);
                        }
                        break;
                    case 2:
                        drawLineInRect(g, commands[i][1], commands[i][2], commands[i][3], anchors[commands[i][6]], palette[commands[i][5]]);
                        break;
                    case 4:
                        drawWrapped(g, commands[i][1], 0, commands[i][2], commands[i][3], commands[i][4], commands[i][5], anchors[commands[i][6]], 16777215);
                        break;
                    case 5:
                        drawNumber(g, commands[i][1], commands[i][2], commands[i][3], anchors[commands[i][6]], false, palette[commands[i][5]]);
                        break;
                    case 6:
                        if (commands[i][1] == 0)
                            break;
                        drawNumber(g, commands[i][1], commands[i][2], commands[i][3], anchors[commands[i][6]], true, palette[commands[i][5]]);
                        break;
                    case 10:
                        drawUnitBadge(g, commands[i][1], commands[i][2], commands[i][3]);
                        break;
                    case 7:
                        for (int k = 0; k < 5; k++) {
                            if (k < commands[i][1])
                                g.drawImage(images[13 + k], commands[i][2] + k * 14, commands[i][3], anchors[commands[i][6]]);
                            else
                                g.drawImage(images[12], commands[i][2] + k * 14, commands[i][3], anchors[commands[i][6]]);
                        }
                        break;
                    case 9:
                        g.setColor(palette[commands[i][5]]);
                        drawWord(g, textStart + commands[i][1], 0, commands[i][2], commands[i][3]);
                        break;
                    case 14:
                        int playerNum = commands[i][1];
                        drawSprite(g, commands[i][2], commands[i][3], units[playerNum].stats[4], units[playerNum].getFrame(true), units[playerNum].stats[3], anchors[commands[i][6]]);
                        break;
                    case 8:
                        g.setColor(palette[commands[i][6]]);
                        g.drawLine(commands[i][2], commands[i][3], commands[i][4], commands[i][5]);
                        break;
                    case 12:
                        // Bar 74 pixels wide: filled part, then the part given by [5] in grey
                        g.setColor(palette[commands[i][6]]);
                        g.drawRect(commands[i][2], commands[i][3], 74, 9);
                        g.fillRect(commands[i][2], commands[i][3], (commands[i][4] - commands[i][5]) * 74 / 100, 9);
                        if (commands[i][5] > 0) {
                            g.setColor(11184810);
                            g.fillRect(commands[i][2] + 74 * (commands[i][4] - commands[i][5]) / 100, commands[i][3], 74 * commands[i][5] / 100, 9);
                        }
                        g.setColor(palette[commands[i][6]]);
                        g.drawRect(commands[i][2], commands[i][3], 74, 9);
                        break;
                    case 0:
                    default:
                        if (commands[i][1] > 1) {
                            g.setColor(palette[8]);
                            g.fillRect(commands[i][2], commands[i][3], commands[i][4] - 1, commands[i][5] - 1);
                            g.setColor(palette[commands[i][6]]);
                        } else {
                            g.setColor(palette[commands[i][6]]);
                            if (commands[i][1] == 1) {
                                g.fillRect(commands[i][2], commands[i][3], commands[i][4] - 1, commands[i][5] - 1);
                                break;
                            }
                        }
                        g.drawRect(commands[i][2], commands[i][3], commands[i][4] - 1, commands[i][5] - 1);
                        break;
                }
            g.setClip(0, 0, 176, 208);  // Full screen
        }
    }

    private void drawSelector(Graphics g) {if (guard5 != SplashCanvas.keyTable[5]) return;
        int selectorY = 17 * (cardIndex - listTop);
        g.setColor(palette[9]);
        g.drawRect(4, 47 + selectorY, 167, 15);
        g.drawImage(images[63], 6, 47 + selectorY + 1, 24);
        g.drawImage(images[63], 169, 47 + selectorY + 1, 20);
    }

    private int showDetailTab(int tab) {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        // tab wraps into 0..2: 3 becomes 0 and -1 becomes 2.
        if (tab >= 3) {
            tab = 0;
        } else if (tab < 0) {
            tab = 2;
        }
        this.resetInputState();
        int unitIndex = this.shownUnit;
        Player3 unit;
        if ((unit = this.units[unitIndex]).stats[3] != 0) {
            this.commands[1][3][1] = 154;
            this.writeNumber(this.drawTable[this.indexTable[154] + 2], 0, unit.stats[23], false, (byte) 126);
        } else {
            this.commands[1][3][1] = 153;
            this.writeFraction(unit.stats[23], unit.getStatLevel(24));
        }
        this.commands[1][4][1] = (short) unitIndex;
        this.commands[1][0][1] = (short) unitIndex;
        this.commands[1][1][1] = (short) unit.getImageIndex();
        this.commands[1][2][1] = (short) (12 + unit.stats[4]);
        this.dirty = true;
        this.commands[2][0][1] = (short) (155 + tab);
        this.commands[2][0][5] = 0;
        this.commands[2][1][1] = -1;
        this.cardCount = 6;
        switch (tab) {
            case 0: {
                Player3 current = this.units[this.shownUnit];
                for (int slot = this.listTop; slot < 6 && slot - this.listTop < 6; slot++) {
                    if (current.slots[slot] != null) {
                        byte cardId = current.slots[slot][0];
                        this.commands[4][slot - this.listTop][1] = this.pileIcons[this.cardTable[cardId][0]];
                        if (this.commands[4][slot - this.listTop][1] == -1) {
                            switch (cardId) {
                                case 69:
                                    this.commands[4][slot - this.listTop][1] = 48;
                                    break;
                                case 71:
                                    this.commands[4][slot - this.listTop][1] = 47;
                                    break;
                                default:
                                    this.commands[4][slot - this.listTop][1] = 54;
                                    break;
                            }
                        }
                        this.commands[4][6 + slot - this.listTop][1] = (short) (cardId + 48);
                    } else {
                        if (slot < 2) {
                            this.commands[4][slot - this.listTop][1] = 53;
                        } else if (slot < 3) {
                            this.commands[4][slot - this.listTop][1] = 51;
                        } else {
                            this.commands[4][slot - this.listTop][1] = 52;
                        }
                        this.commands[4][6 + slot - this.listTop][1] = 158;
                    }
                }
                this.dirty = true;
                this.showItemDetails(this.units[this.shownUnit].slots[this.cardIndex]);
                break;
            }
            case 1: {
                int owner = this.shownUnit;
                int filled = 0;
                for (int slot = 0; slot < 10; slot++) {
                    // A cell counts only when fillSkillRow returns true. The cells after the
                    // filled ones, up to 6, are cleared below.
                    if (this.fillSkillRow(this.commands[9], owner, filled - this.listTop, slot, 0)) {
                        filled++;
                    }
                }
                this.cardCount = filled;
                for (; filled < 6; filled++) {
                    this.clearSkillRow(this.commands[9], filled);
                }
                this.dirty = true;
                this.showSkillDetails();
                break;
            }
            case 2: {
                Player3 current = this.units[this.shownUnit];
                boolean special = current.stats[26] == 8 || current.stats[26] == 11;
                if (special) {
                    prepareActor(current, 0);
                } else {
                    this.placeOnTile(current, 0);
                }
                short rating = current.getAttack();
                int length = this.writeRange(this.textStart + 3, 0, current.getSlotValue(0, 0), current.getSlotValue(0, 1));
                this.codeBuf[this.drawStart[this.textStart + 3] + length + 1] = 126;
                this.commands[7][6][1] = rating >= 0 ? rating : (short) 0;
                this.commands[7][7][1] = 3;
                this.commands[7][8][1] = current.derived[6] >= 0 ? (short) current.derived[6] : (short) 0;
                this.commands[7][9][1] = current.derived[2] >= 0 ? (short) current.derived[2] : (short) 0;
                this.commands[7][10][1] = current.derived[1] >= 0 ? (short) current.derived[1] : (short) 0;
                this.commands[7][11][1] = current.derived[0] >= 0 ? (short) current.derived[0] : (short) 0;
                if (current.slots[0] != null) {
                    this.writeElementLine(this.textStart + 5, 0, current.derived[8]);
                } else {
                    this.codeBuf[this.drawStart[this.textStart + 5]] = 126;
                }
                if (current.slots[2] != null) {
                    this.writeElementLine(this.textStart + 4, 0, current.derived[9]);
                } else {
                    this.codeBuf[this.drawStart[this.textStart + 4]] = 126;
                }
                if (special) {
                    restoreActor(current, 0);
                } else {
                    this.restoreOnTile(current, 0);
                }
                this.dirty = true;
                this.showLevelDetails();
                break;
            }
            default:
                break;
        }
        return tab;
    }

    private int stepLane(int step) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return 0;
        }
        int tries = 0;
        while (tries < 4) {
            tries++;
            this.laneIndex += step;
            if (this.laneIndex >= 4) {
                this.laneIndex = 0;
            } else if (this.laneIndex < 0) {
                this.laneIndex = 3;
            }
            if (this.laneIndex >= 3 || this.actors[this.laneIndex].countActive() > 0) {
                break;
            }
        }
        this.commands[2][0][1] = (short) (525 + this.laneIndex);
        this.resetInputState();
        int owner = this.laneIndex >= 3 ? -1 : this.laneIndex;
        for (int kind = 0; kind < 8; kind++) {
            this.laneCounts[kind] = 0;
        }
        for (int row = 0; row < buildingCount; row++) {
            if (this.buildings[row][3] == owner && this.buildings[row][2] < 8) {
                this.laneCounts[this.buildings[row][2]]++;
            }
        }
        int used = 0;
        for (int kind = 0; kind < 8; kind++) {
            if (this.laneCounts[kind] > 0) {
                this.commands[14][used][1] = (short) (1 + kind);
                this.commands[14][used][4] = (short) kind;
                this.commands[14][used + 6][1] = this.laneCounts[kind];
                used++;
            }
        }
        this.laneRows = (byte) used;
        for (; used < 8 && used < 6; used++) {
            this.commands[14][used][1] = -1;
            this.commands[14][used][4] = -518;
            this.commands[14][used + 6][1] = -1;
        }
        this.showBuildingDetails();
        return this.laneIndex;
    }

    /** Draws a vertical track at (x,y) of height len with a square of size h at position s of n. */
    private static void drawMarker(Graphics g, int x, int y, int h, int len, int s, int n, int color) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int travel = len - h;
        int half = h / 2;
        g.setColor(color);
        g.drawLine(x, y + half, x, y + travel);
        g.fillRect(x - half, y + travel * s / (n - 1), h, h);
    }

    /** Draws frame elem of sprite sheet ci clipped to its part; flip bits 8 and 0x20 mirror the offsets. */
    private void drawSprite(Graphics g, int x, int y, int sheet, int frame, int side, int flip) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return;
        }
        // Sheets 7 and above have a single image, so side is forced to 0.
        if (sheet >= 7) {
            side = 0;
        }
        // Frame records are 3 bytes from unitPieceStarts[sheet]: part index, dx, dy. Part records are 4
        // bytes at part * 4: source x, source y, width, height.
        int part = this.unitSprites[sheet][this.unitPieceStarts[sheet] + frame * 3] & 0xff;
        int dx = (flip & 8) != 0
                ? -(this.unitSprites[sheet][(part << 2) + 2] & 0xff)
                : this.unitSprites[sheet][this.unitPieceStarts[sheet] + frame * 3 + 1] & 0xff;
        int dy = (flip & 0x20) != 0
                ? -(this.unitSprites[sheet][(part << 2) + 3] & 0xff)
                : this.unitSprites[sheet][this.unitPieceStarts[sheet] + frame * 3 + 2] & 0xff;
        g.setClip(x + dx, y + dy, this.unitSprites[sheet][(part << 2) + 2] & 0xff, this.unitSprites[sheet][(part << 2) + 3] & 0xff);
        g.drawImage(this.images[this.sheetImages[sheet] + side], x + dx - (this.unitSprites[sheet][part << 2] & 0xff),
                y + dy - (this.unitSprites[sheet][(part << 2) + 1] & 0xff), 20);
        g.setClip(0, 0, 176, 208);
    }

    /** Returns true when any of the first count rule entries has all its conditions met. */
    private final boolean matchesRules(byte[][] rules, int count) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return false;
        }
        for (int k = count - 1; k >= 0; k--) {
            byte[] rule = rules[k];
            byte length = rule[0];
            int pos = 1;
            boolean satisfied = true;
            check:
            while (pos < length) {
                // Opcode 1 takes a unit index (its stats[26] must be 4). Opcode 2 takes a row and
                // a value (buildings[row][3] must equal it). Opcode 4 takes a value that must not
                // exceed counter. Other opcodes take no operand.
                switch (rule[pos++]) {
                    case 1:
                        if (this.units[rule[pos++]].stats[26] != 4) {
                            satisfied = false;
                            break check;
                        }
                        break;
                    case 2: {
                        byte entry = rule[pos++];
                        if (this.buildings[entry][3] != rule[pos++]) {
                            satisfied = false;
                            break check;
                        }
                        break;
                    }
                    case 4:
                        if (rule[pos++] > this.turnCount) {
                            satisfied = false;
                            break check;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (satisfied) {
                return true;
            }
        }
        return false;
    }

    private static void readRules(DataInputStream stream, byte[][] rules, int count) throws IOException {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        for (int k = 0; k < count; k++) {
            byte length = stream.readByte();
            rules[k][0] = length;
            for (int pos = 0; pos < length; pos++) {
                rules[k][pos + 1] = stream.readByte();
            }
        }
    }

    private final boolean isLeader(int id) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return false;
        }
        // Uses the same byte layout as matchesRules, but only over the first loseRuleCount entries,
        // looking for opcode 1 with this id.
        for (int k = 0; k < this.loseRuleCount; k++) {
            int pos = 1;
            while (pos < this.loseRules[k][0]) {
                switch (this.loseRules[k][pos++]) {
                    case 1:
                        if (this.loseRules[k][pos++] == id) {
                            return true;
                        }
                        continue;
                    case 2:
                        pos++;
                        break;
                    case 4:
                        break;
                    default:
                        continue;
                }
                pos++;
            }
        }
        return false;
    }

    private void readChunk(DataInputStream stream, int kind) {
        if (guard1 != SplashCanvas.keyTable[1]) {
            return;
        }
        try {
            // Kind 0 fills buffer and sets bufferLength; kind 1 fills patchBuffer and sets patchLength. Both
            // lengths are static and shared. If reading throws, the exception is dropped and the
            // length keeps whatever value it had been given.
            switch (kind) {
                case 0:
                    bufferLength = stream.readInt();
                    readFully(stream, this.buffer, bufferLength);
                    return;
                case 1:
                    patchLength = stream.readInt();
                    readFully(stream, this.patchBuffer, patchLength);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void loadResource(String name, int kind) {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
            // The whole resource goes into the shared buffer and bufferLength.
            this.readChunk(stream, 0);
            stream.close();
        } catch (Exception e) {
        }
    }

    /** Mirrors the stored image rows of the PNG in png horizontally, in place. */
    private void mirrorRows(byte[] png, int slot, boolean mirror) {
        if (guard4 != SplashCanvas.keyTable[4]) {
            return;
        }
        // The IDAT offset is found once per slot and cached in rowOffsets, so every later PNG
        // loaded for this slot must have the same chunk layout ahead of IDAT.
        if (this.rowOffsets[slot] == 0) {
            int pos = 33;
            int chunkLength = 0;
            int chunkType;
            // walk the chunks until the IDAT chunk
            do {
                pos += chunkLength;
                chunkLength = readInt32(png, pos) + 4;
                pos += 4;
                chunkType = readInt32(png, pos);
                pos += 4;
            } while (chunkType != 1229209940);
            this.rowOffsets[slot] = pos + 7;
        }
        int pos = this.rowOffsets[slot];
        int width = readInt32(png, 16);
        int height = readInt32(png, 20);
        for (int row = 0; row < height; row++) {
            pos++;
            int rowStart = pos;
            for (int col = 0; col < width; col++) {
                this.swapBuf[width - col - 1] = png[pos++];
            }
            System.arraycopy(this.swapBuf, 0, png, rowStart, width);
        }
        int tail = this.rowOffsets[slot] + (width + 1) * height;
        // This copies the last 8 bytes of the loaded chunk (bufferLength - 8 up to bufferLength) to tail.
        // loadBattleSheet hands only the first bufferLength - 16 bytes to createImage.
        int source = bufferLength - 16;
        source += 8;
        System.arraycopy(png, source, png, tail, 8);
    }

    private static int readInt32(byte[] bytes, int pos) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return 0;
        }
        int value = 0;
        for (int shift = 3; shift >= 0; shift--) {
            value |= (0xff & bytes[pos++]) << (shift << 3);
        }
        return value;
    }

    private Image loadBattleSheet(int id, int variant, boolean mirror) {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return null;
        }
        this.loadResource("/lpp_" + id + ".png", 0);
        if (variant != 0 && id < 7) {
            copyInto(this.buffer, this.palettePatches[id][variant], this.palettePatches[id][variant].length);
        }
        byte[] png = this.buffer;
        if (mirror) {
            this.mirrorRows(png, id, true);
        }
        return Image.createImage(png, 0, bufferLength - 16);
    }

    /** Writes source over the bytes right after the PNG header and IHDR chunk. */
    private static byte[] copyInto(byte[] target, byte[] source, int length) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return null;
        }
        if (source == null) {
            return target;
        }
        System.arraycopy(source, 0, target, 33, length);
        return target;
    }

    private void loadImages() {
        try {
            if (guard4 != SplashCanvas.keyTable[4]) {
                return;
            }
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/tu.png"));
            int slot = 81;
            for (int image = 0; image < 10; image++) {
                this.readChunk(stream, 0);
                this.images[slot++] = Image.createImage(this.buffer, 0, bufferLength);
                if (image < 7) {
                    for (int variant = 1; variant < 3; variant++) {
                        this.readChunk(stream, 1);
                        copyInto(this.buffer, this.patchBuffer, patchLength);
                        this.images[slot++] = Image.createImage(this.buffer, 0, bufferLength);
                    }
                }
            }
            stream.close();
            DataInputStream palettes = new DataInputStream(this.getClass().getResourceAsStream("/bu.plt"));
            // bu.plt holds 7 x 3 entries in the same chunk form. They are copied out because
            // patchBuffer is overwritten on each read.
            for (int image = 0; image < 7; image++) {
                for (int variant = 0; variant < 3; variant++) {
                    this.readChunk(palettes, 1);
                    this.palettePatches[image][variant] = new byte[patchLength];
                    System.arraycopy(this.patchBuffer, 0, this.palettePatches[image][variant], 0, patchLength);
                }
            }
            palettes.close();
            this.patchBuffer = null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static void readFully(DataInputStream stream, byte[] target, int length) throws IOException {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        int offset = 0;
        int read;
        do {
            read = stream.read(target, offset, length - offset);
            offset += read;
        } while (read != -1 && offset < length);
    }

    /** Status panel with the tile bonuses and the shown unit. */
    private void drawStatus(Graphics g) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        this.drawFrame(g, this.tilePanelX, 158, 52, 30);
        this.drawLineInRect(g, this.tileNameId, this.tilePanelX + 26, 159, 1, 16777215);
        // tilePanelX is shifted by 6 for the bonus rows and restored below. The two steps must stay
        // paired.
        this.tilePanelX += 6;
        this.drawLineInRect(g, 202, this.tilePanelX + 3, 168, 4, 16777215);
        if (this.tileEvasion != 0) {
            this.drawNumber(g, this.tileEvasion, this.tilePanelX + 30, 168, 4, true, this.palette[1]);
        } else {
            this.drawLineInRect(g, 204, this.tilePanelX + 30, 168, 4, 16777215);
        }
        this.drawLineInRect(g, 203, this.tilePanelX + 3, 177, 4, 16777215);
        if (this.tileDefense != 0) {
            this.drawNumber(g, this.tileDefense, this.tilePanelX + 30, 177, 4, true, this.palette[1]);
        } else {
            this.drawLineInRect(g, 204, this.tilePanelX + 30, 177, 4, 16777215);
        }
        this.tilePanelX -= 6;
        if (this.shownUnit >= 0) {
            this.drawFrame(g, this.unitPanelX, 5, 60, 22);
            this.drawLineInRect(g, this.units[this.shownUnit].getImageIndex(), this.unitPanelX + 30, 6, 1, 16777215);
            g.setClip(0, 0, 176, 208);
            this.drawUnitBadge(g, this.shownUnit, this.unitPanelX + 5, 15);
        }
        g.setClip(0, 0, 176, 208);
    }

    private void drawUnitBadge(Graphics g, int unitIndex, int x, int y) {
        if (guard1 != SplashCanvas.keyTable[1]) {
            return;
        }
        int length = this.writeNumber(this.textNext, 0, this.units[unitIndex].stats[22], false, (byte) 126);
        this.codeBuf[this.drawStart[this.textNext] + length - 1] = 54;
        this.writeNumber(this.textNext, length, this.units[unitIndex].stats[27], false, (byte) 126);
        g.drawImage(this.images[71], x, y, 20);
        g.setColor(this.palette[0]);
        this.drawWord(g, this.textNext, 0, x + 25 - this.measureWord(this.textNext, 0) / 2, y);
    }

    private final boolean tipPending(short command) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return false;
        }
        short slot = tipSlot(command);
        if (slot == -1) {
            return false;
        }
        // True only while tipsOn is set and that slot's tipsShown entry is still 0.
        return this.tipsOn && this.tipsShown[slot] == 0;
    }

    private static short tipSlot(short command) {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        if (command >= 500 && command <= 518) {
            return (short) (command - 500);
        }
        return -1;
    }

    private void showTip(int line, short chain) {
        if (guard2 != SplashCanvas.keyTable[2]) {
            return;
        }
        tipReturnState = chain;
        // A line of -1 goes through enterState. Any other line sets the same state 497 here
        // directly.
        if (line == -1) {
            this.enterState((short) 497);
            return;
        }
        short key = tipReturnState;
        this.inputMode = 4;
        this.messageId = line;
        this.leftIcon = 8;
        this.rightIcon = 2;
        this.boxNextState = 497;
        this.tipChain = key;
        this.boxHalfHeight = this.countLines(line, 116) * 12 / 2;
    }

    private ByteArrayInputStream openRecord(String name) {
        try {
            if (guard0 != SplashCanvas.keyTable[0]) {
                return null;
            }
            this.recordStore = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
            return new ByteArrayInputStream(enumeration.nextRecord());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private ByteArrayOutputStream createRecord(String name) {
        try {
            if (guard4 != SplashCanvas.keyTable[4]) {
                return null;
            }
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            this.recordStore = RecordStore.openRecordStore(name, true);
            return new ByteArrayOutputStream();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void saveRecord(ByteArrayOutputStream stream) {
        try {
            if (guard0 != SplashCanvas.keyTable[0]) {
                return;
            }
            byte[] bytes = stream.toByteArray();
            this.recordStore.addRecord(bytes, 0, bytes.length);
            stream.close();
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void closeRecord(ByteArrayInputStream stream) {
        try {
            if (guard1 != SplashCanvas.keyTable[1]) {
                return;
            }
            this.recordStore.closeRecordStore();
            stream.close();
            this.recordStore = null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Reads the option flags and save slot numbers; falls back to defaults when missing.
    private void loadOptions() {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        ByteArrayInputStream stream = null;
        try {
            stream = openRecord("OpSt");
            soundOn = stream.read() > 0;
            musicOn = stream.read() > 0;
            tipsOn = stream.read() > 0;
            gameSlot = (byte) stream.read();
            playerSlot = (byte) stream.read();
            backupSlot = (byte) stream.read();
        } catch (Exception e) {
            soundOn = true;
            musicOn = true;
            tipsOn = true;
            backupSlot = -1;
            playerSlot = -1;
            gameSlot = -1;
            for (int i = 0; i < 19; i++) {
                tipsShown[i] = 0;
            }
        }
        if (stream != null) {
            try {
                closeRecord(stream);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void saveOptions() {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        try {
            ByteArrayOutputStream stream;
            (stream = createRecord("OpSt")).write(soundOn ? 1 : 0);
            stream.write(musicOn ? 1 : 0);
            stream.write(tipsOn ? 1 : 0);
            stream.write(gameSlot);
            stream.write(playerSlot);
            stream.write(backupSlot);
            saveRecord(stream);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void copyRecord(String from, String to) {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return;
        }
        try {
            ByteArrayInputStream stream = openRecord(from);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            do {
                if ((read = stream.read()) >= 0) {
                    buffer.write(read);
                }
            } while (read >= 0);
            closeRecord(stream);
            byte[] bytes = buffer.toByteArray();
            buffer.close();
            ByteArrayOutputStream target = createRecord(to);
            for (int i = 0; i < bytes.length; i++) {
                target.write(bytes[i]);
            }
            saveRecord(target);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private boolean loadGame(boolean playerOnly) {
        if (guard2 != SplashCanvas.keyTable[2]) {
            return false;
        }
        stopSound();
        for (int i = 39; i >= 0; i--) {
            units[i].setMode((short) 3);
        }
        try {
            if (playerOnly) {
                recordName = "PlSt";
                currentLevel = playerSlot;
            } else {
                currentLevel = gameSlot;
                recordName = "GmSt";
                loadLevel(currentLevel, false);
            }
            if (!playerOnly || currentLevel > 1) {
                ByteArrayInputStream stream = openRecord(recordName);
                DataInputStream input = new DataInputStream(stream);
                readPlayerState(input);
                if (!playerOnly) {
                    readGameState(input);
                }
                closeRecord(stream);
            }
            if (!playerOnly) {
                if (backupSlot > 1 && backupSlot != playerSlot && backupSlot == currentLevel) {
                    copyRecord("AdSt", "PlSt");
                    playerSlot = backupSlot;
                    saveOptions();
                }
                for (int i = 0; i < 40; i++) {
                    Player3 unit = units[i];
                    short kind;
                    if ((nextState == 29 || unit.stats[3] != 0)
                            && ((kind = unit.stats[26]) == 0 || kind == 5 || kind == 13)) {
                        unit.setMapCell(unit.stats[0]);
                    }
                }
                refreshUnits();
                if (nextState != 29) {
                    clearReachMarks();
                }
                enterState(nextState);
                updateView();
                scrollView(units[1].pixelX, units[1].pixelY, 22);
                return true;
            }
            loadLevel(currentLevel, true);
            startScript(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean saveGame(boolean playerOnly) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return false;
        }
        if (playerOnly) {
            playerSlot = currentLevel;
            recordName = "PlSt";
        } else {
            gameSlot = currentLevel;
            recordName = "GmSt";
        }
        try {
            ByteArrayOutputStream stream = createRecord(recordName);
            DataOutputStream output = new DataOutputStream(stream);
            writePlayerState(output);
            if (!playerOnly) {
                writeGameState(output);
            }
            saveRecord(stream);
            if (!playerOnly && currentLevel > 1 && backupSlot != currentLevel && playerSlot == currentLevel) {
                copyRecord("PlSt", "AdSt");
                backupSlot = playerSlot;
            }
            saveOptions();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void writePlayerState(DataOutputStream stream) throws IOException {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return;
        }
        short count = (short) items.size();
        stream.writeShort(count);
        for (short s = 0; s < count; s++) {
            stream.write((byte[]) items.elementAt(s));
        }
        writeItemLists(stream, storage);
        writeItemLists(stream, shop);
        stream.writeShort(funds);
        stream.writeByte(difficultyLevel);
        stream.writeByte(coins);
        actors[0].save(stream);
        for (int i = 0; i < 19; i++) {
            stream.write(tipsShown[i]);
        }
    }

    // Each list is stored as indices into the item vector.
    private void writeItemLists(DataOutputStream stream, Vector[] lists) throws IOException {
        if (guard2 != SplashCanvas.keyTable[2]) {
            return;
        }
        for (short s = 0; s < 10; s++) {
            short size = (short) lists[s].size();
            stream.writeByte(size);
            for (short s1 = 0; s1 < size; s1++) {
                byte[] item = (byte[]) lists[s].elementAt(s1);
                stream.writeShort(items.lastIndexOf(item));
            }
        }
    }

    private void writeGameState(DataOutputStream stream) throws IOException {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return;
        }
        stream.writeShort(nextState);
        stream.write(turnCount);
        for (int i = 0; i < buildingCount; i++) {
            stream.writeByte(buildings[i][3]);
        }
        actors[1].save(stream);
        actors[2].save(stream);
    }

    private void readPlayerState(DataInputStream stream) throws IOException {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        UnitAi.moveElements(items, itemPool, 0, items.size());
        short count = stream.readShort();
        for (short s = 0; s < count; s++) {
            byte[] item = takeItemBuffer();
            readFully(stream, item, item.length);
            items.addElement(item);
        }
        readItemLists(stream, storage);
        readItemLists(stream, shop);
        funds = stream.readShort();
        difficultyLevel = stream.readByte();
        coins = stream.readByte();
        actors[0].load(stream, true);
        for (int i = 0; i < 19; i++) {
            tipsShown[i] = (byte) stream.read();
        }
    }

    private void readItemLists(DataInputStream stream, Vector[] lists) throws IOException {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        for (short s = 0; s < 10; s++) {
            lists[s].removeAllElements();
            byte size = stream.readByte();
            for (short s1 = 0; s1 < size; s1++) {
                short index = stream.readShort();
                lists[s].addElement((byte[]) items.elementAt(index));
            }
        }
    }

    private void readGameState(DataInputStream stream) throws IOException {
        if (guard1 != SplashCanvas.keyTable[1]) {
            return;
        }
        nextState = stream.readShort();
        turnCount = stream.read();
        for (int i = 0; i < buildingCount; i++) {
            buildings[i][3] = stream.readByte();
        }
        actors[1].load(stream, true);
        actors[2].load(stream, true);
    }

    private void startTextBox(int position, int limit) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        boxPosition = boxStart = (short) position;
        boxLimit = (short) limit;
        boxOffset = 0;
        inputMode = 1;
        leftIcon = 2;
        rightIcon = 7;
    }

    private void showMessageThen(int messageId, int messageParam, boolean withSound, short pendingState) {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return;
        }
        this.pendingState = pendingState;
        showMessage(messageId, messageParam, withSound);
    }

    private void showMessage(int messageId, int messageParam, boolean withSound) {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        inputMode = 2;
        messageDeadline = baseTime + 1500L;
        this.messageId = messageId;
        this.messageParam = messageParam;
        // Left and right of -1 show no icons, unlike the 2 and 7 set by startTextBox.
        rightIcon = -1;
        leftIcon = -1;
        if (withSound) {
            playSound(3, 1);
        }
    }

    private void closeMessage() {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        inputMode = 0;
        // -1 means there is no queued state, so control returns to currentState.
        if (this.pendingState == -1) {
            returnToState(currentState);
            return;
        }
        short next = this.pendingState;
        this.pendingState = -1;
        enterState(next);
    }

    private void drawImageAt(Graphics graphics, int imageId, int x, int unusedY, int unusedAnchor) {
        if (guard6 != SplashCanvas.keyTable[6]) {
            return;
        }
        if (imageId >= 0) {
            graphics.drawImage(images[imageId], x, 200, 3);
        }
    }

    private void openTextPanel(short boxText, short left, short top) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        boxPosition = 0;
        boxStart = 0;
        boxNext = 0;
        boxOffset = 0;
        this.boxText = boxText;
        boxWidth = 148;
        boxHeight = 180;
        boxLimit = (short) (countLines(boxText, 148) - boxHeight / 12 - 1);
    }

    private int itemValue(byte[] item) {
        if (guard1 != SplashCanvas.keyTable[1]) {
            return 0;
        }
        int value = 0;
        if (item != null) {
            value = cardTable[item[0]][2] * 50;
            byte full;
            if ((full = cardTable[item[0]][6]) != 0) {
                value = value * item[1] / full;
            }
        }
        return value;
    }

    private static Image loadImage(int id) {
        if (guard0 != SplashCanvas.keyTable[0]) {
            return null;
        }
        try {
            return Image.createImage(new StringBuffer("/").append(id).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources(int stage) {
        if (guard2 != SplashCanvas.keyTable[2]) {
            return;
        }
        System.gc();
        try {
            switch (stage) {
                case 0:
                    {
                        DataInputStream stream;
                        short count;
                        short[] ids = new short[count = (stream = new DataInputStream(getClass()
                                .getResourceAsStream("/p.hdr"))).readShort()];
                        short[] sizes = new short[count];
                        blankGrid = new short[484];
                        for (int i1 = 0; i1 < 22; i1++) {
                            for (int i2 = 0; i2 < 22; i2++) {
                                blankGrid[i1 + i2 * 22] = -20480;
                            }
                        }
                        blueGrid = new short[484];
                        redGrid = new short[484];
                        for (int i1 = 0; i1 < 22; i1++) {
                            for (int i2 = 0; i2 < 22; i2++) {
                                int alpha = 16384;
                                // the ring one cell inside the border is drawn stronger
                                if ((i1 == 1 || i2 == 1 || i1 == 20 || i2 == 20) && i1 > 0 && i2 > 0 && i1 < 21
                                        && i2 < 21) {
                                    alpha = 40960;
                                }
                                blueGrid[i1 + i2 * 22] = (short) (0xf | alpha);
                                redGrid[i1 + i2 * 22] = (short) (0xf00 | alpha);
                            }
                        }
                        for (int i1 = 0; i1 < count; i1++) {
                            ids[i1] = stream.readShort();
                            stream.readLong();
                            sizes[i1] = stream.readShort();
                        }
                        stream.close();
                        byte[] buffer = new byte[sizes[0]];
                        DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/p.pak"));
                        for (int i1 = 0; i1 < count; i1++) {
                            int offset = 0;
                            short size = sizes[i1];
                            int read;
                            do {
                                read = pack.read(buffer, offset, size - offset);
                                offset += read;
                            } while (read != -1 && offset < size);
                            images[ids[i1]] = Image.createImage(buffer, 0, size);
                        }
                        pack.close();
                        return;
                    }
                case 1:
                    {
                        prepareData();
                        DataInputStream stream;
                        short typeCount = (stream = new DataInputStream(getClass()
                                .getResourceAsStream("/bt.d"))).readShort();
                        cardTable = new byte[typeCount][];
                        for (int i1 = 0; i1 < typeCount; i1++) {
                            short length = stream.readShort();
                            cardTable[i1] = new byte[length];
                            for (int i2 = 0; i2 < length; i2++) {
                                cardTable[i1][i2] = stream.readByte();
                            }
                        }
                        short tableLength = stream.readShort();
                        shopStock = new byte[tableLength];
                        for (int i1 = 0; i1 < tableLength; i1++) {
                            shopStock[i1] = stream.readByte();
                        }
                        short sequenceCount = stream.readShort();
                        commands = new short[sequenceCount][][];
                        for (int i1 = 0; i1 < sequenceCount; i1++) {
                            short stepCount = stream.readShort();
                            commands[i1] = new short[stepCount][];
                            for (int i2 = 0; i2 < stepCount; i2++) {
                                short valueCount = stream.readShort();
                                commands[i1][i2] = new short[valueCount];
                                for (int i3 = 0; i3 < valueCount; i3++) {
                                    commands[i1][i2][i3] = stream.readShort();
                                }
                            }
                        }
                        stream.close();
                        return;
                    }
                case 2:
                    {
                        textColors = palette;
                        textIconBase = 71;
                        numberBuffer = new StringBuffer(10);
                        try {
                            loadLayout("/texts.res", 2, 40);
                            parseTexts();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setTextSlot(GM.instance.getAppProperty("MIDlet-Version"), 282, 5, 2, (byte) 126);
                        return;
                    }
                case 3:
                    {
                        tipsShown = new byte[19];
                        loadOptions();
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/tu.dat"));
                        for (int i1 = 0; i1 < 11; i1++) {
                            unitSprites[i1] = readSpriteTable(stream);
                            // pieceStart is set by readBlock, so it must be read right after
                            // each call.
                            unitPieceStarts[i1] = pieceStart;
                        }
                        stream.close();
                        battleSheets = new Image[2];
                        DataInputStream battleData = new DataInputStream(getClass().getResourceAsStream("/bu.dat"));
                        for (int i1 = 0; i1 < 10; i1++) {
                            battleSprites[i1] = readSpriteTable(battleData);
                            battlePieceStarts[i1] = pieceStart;
                        }
                        battleData.close();
                        animFrames = new short[2][][][];
                        frameList = loadAnimTable("/bu.frm");
                        titleImage = null;
                        titleImage = loadImage(1);
                        return;
                    }
                case 4:
                    {
                        textStart = nameTextStart;
                        textAfterNames = textStart + 6 + 6;
                        textLabel = 4 + textAfterNames;
                        drawTable[indexTable[255] + 1] = (short) textLabel;
                        textNext = textLabel + 1;
                        textListStart = textNext + 1;
                        textListEnd = textListStart + 20;
                        drawTable[indexTable[534] + 1] = (short) textListEnd;
                        drawTable[indexTable[533] + 1] = (short) textListEnd;
                        drawTable[indexTable[532] + 1] = (short) textListEnd;
                        textDynamic = dynamicTextStart;
                        for (int i1 = 0; i1 < 12; i1++) {
                            players[i1] = createPlayer(new StringBuffer("/").append(i1).append(".wav").toString(),
                                    "audio/x-wav");
                        }
                        players[12] = createPlayer("/12.mid", "audio/midi");
                        players[13] = createPlayer("/13.mid", "audio/midi");
                        break;
                    }
                case 5:
                    map = new byte[20][20][4];
                    this.items = new Vector(20);
                    units = new Player3[40];
                    targets = new byte[10];
                    this.targetCount = 0;
                    for (int i1 = 39; i1 >= 0; i1--) {
                        units[i1] = new Player3();
                    }
                    actors = new Player2[3];
                    actors[0] = new Player2(0);
                    actors[1] = new UnitAi(1);
                    actors[2] = new UnitAi(2);
                    initSides();
                    mainMenu = new WindowSelector(7, 205);
                    mapMenu = new WindowSelector(7, 212);
                    actionMenu = new WindowSelector(8, 219);
                    levelPanel = new WindowSelector(3, 227);
                    livesPanel = new WindowSelector(2, 230);
                    bonusPanel = new WindowSelector(3);
                    optionsMenu = new WindowSelector(8, 234);
                    hintPanel = new WindowSelector(2, 232);
                    campMenu = new WindowSelector(8, 242);
                    dialogPanel = new WindowSelector(5, 250);
                    armyPanel = new WindowSelector(13, 35);
                    armyPanel.windowSize = 10;
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private Player createPlayer(String path, String contentType) throws IOException, MediaException {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return null;
        }
        Player player;
        (player = Manager.createPlayer(getClass().getResourceAsStream(path), contentType)).realize();
        player.prefetch();
        player.setLoopCount(1);
        return player;
    }

    private void stopSound() {
        if (guard5 != SplashCanvas.keyTable[5]) {
            return;
        }
        // Clearing musicPlayed lets playSoundOnce play again; a stop failure is ignored.
        musicPlayed = false;
        // The sound stops, so playSound may start another.
        soundPlaying = false;
        try {
            players[currentSound].stop();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void playSound(int sound, int loops) {
        if (guard4 != SplashCanvas.keyTable[4]) {
            return;
        }
        // A sound that was started and has ended is no longer playing.
        if (soundPlaying && players[this.currentSound].getState() != Player.STARTED) {
            soundPlaying = false;
        }
        if (soundOn && !soundPlaying && sound >= 0) {
            if (players[this.currentSound] != null) {
                stopSound();
            }
            this.currentSound = sound;
            try {
                players[this.currentSound].setMediaTime(0L);
                players[this.currentSound].setLoopCount(loops);
            } catch (Exception e) {}
            try {
                players[this.currentSound].start();
                soundPlaying = true;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void playSoundOnce(int sound, int loops) {
        if (guard1 != SplashCanvas.keyTable[1]) {
            return;
        }
        if (!musicPlayed && musicOn) {
            playSound(sound, loops);
            musicPlayed = true;
        }
    }

    private void setActivePanel(WindowSelector panel, int x, int y) {
        if (guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        activePanel = panel;
        panelX = x;
        panelY = y;
    }

    private static void clearScreen(Graphics graphics, int color) {
        if (guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    
    private void loadLayout(final String path, final int extraLines, final int extraWords) throws IOException {
        if (GameScreen.guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
        // The file stores one above the control mark. A word code equal to controlMark starts a
        // two-code control sequence.
        this.controlMark = (byte)(stream.readByte() - 1);
        final short codeCount = stream.readShort();
        final short entryCount = stream.readShort();
        this.nameTextStart = stream.readShort();
        final int wordCount = this.nameTextStart + extraWords;
        this.codeBuf = new short[codeCount + extraWords * 30];
        this.drawStart = new short[wordCount];
        this.wordLengths = new byte[wordCount];
        int i;
        short codePos = 0;
        for (i = 0; i < this.nameTextStart; ++i) {
            this.drawStart[i] = codePos;
            this.wordLengths[i] = stream.readByte();
            for (int j = 0; j < this.wordLengths[i]; ++j) {
                this.codeBuf[codePos] = stream.readShort();
                ++codePos;
            }
        }
        // reserve 30 codes for each extra word slot
        while (i < this.nameTextStart + extraWords) {
            this.drawStart[i] = codePos;
            this.wordLengths[i] = 30;
            codePos += 30;
            ++i;
        }
        this.dynamicTextStart = stream.readShort();
        final int lineCount = this.dynamicTextStart + extraLines;
        this.indexTable = new short[lineCount];
        this.lengths = new byte[lineCount];
        this.drawTable = new short[entryCount + extraLines * 30];
        int k = 0;
        short entryPos = 0;
        while (k < this.dynamicTextStart) {
            this.indexTable[k] = entryPos;
            this.lengths[k] = stream.readByte();
            for (int l = 0; l < this.lengths[k]; ++l) {
                this.drawTable[entryPos] = stream.readShort();
                ++entryPos;
            }
            ++k;
        }
        // extra lines start out empty (-1 = no word)
        while (k < this.dynamicTextStart + extraLines) {
            this.indexTable[k] = entryPos;
            this.lengths[k] = 30;
            for (int e = 0; e < this.lengths[k]; ++e) {
                this.drawTable[entryPos++] = -1;
            }
            ++k;
        }
        stream.close();
    }

    
    private void loadFont() {
        if (GameScreen.guard7 != SplashCanvas.keyTable[7]) {
            return;
        }
        try {
            final DataInputStream stream;
            final short dataLength = (stream = new DataInputStream(this.getClass().getResourceAsStream("/fnt")))
                    .readShort();
            final short glyphCount = stream.readShort();
            this.glyphWidths = new byte[glyphCount];
            this.glyphData = new byte[dataLength];
            this.glyphOffsets = new short[glyphCount];
            short pos = 0;
            for (int i = 0; i < glyphCount; ++i) {
                this.glyphOffsets[i] = pos;
                this.glyphWidths[i] = (byte)((stream.readByte() & 0xFF & 0xF) + 1);
                int strokes;
                if (i == 75 || i == 126 || i == 127) {
                    strokes = 0;
                }
                else {
                    strokes = (stream.readByte() & 0xFF);
                }
                this.glyphData[pos++] = (byte)strokes;
                for (int j = 0; j < strokes; ++j) {
                    this.glyphData[pos++] = stream.readByte();
                    this.glyphData[pos++] = stream.readByte();
                }
            }
            stream.close();
        }
        catch (Exception ex) {}
    }

    
    private int measureWord(final int word, final int start) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        if (word < 0) {
            return 0;
        }
        return this.drawWord(null, word, 0, 0, 0);
    }

    
    private int measureLine(final int line) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        return this.measureRange(line, 0, this.lengths[line]);
    }

    
    private int measureRange(final int line, final int from, final int to) {
        if (GameScreen.guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        return this.drawLine(null, line, from, 0, 0, to, 0, 0, 4);
    }

    
    private int drawLine(final Graphics graphics, final int line, final int from, final int color, final int unused, final int to, final int x, final int y, final int align) {
        if (GameScreen.guard3 != SplashCanvas.keyTable[3]) {
            return 0;
        }
        int shift = 0;
        // align 4: measure only, 8: right aligned, 1: centred
        if ((align & 0x4) == 0x0) {
            final int width = this.measureRange(line, from, to);
            if ((align & 0x8) != 0x0) {
                shift = width;
            }
            else if ((align & 0x1) != 0x0) {
                shift = width / 2 + 1;
            }
        }
        if (graphics != null) {
            graphics.setColor(color);
        }
        int advance = 0;
        for (int i = from; i < to; ++i) {
            if (this.drawTable[this.indexTable[line] + i] >= 0) {
                // Words are separated by a 4 pixel gap. A zero-width word that was given a gap,
                // such as a lone colour code, takes its gap back.
                if (advance > 0) {
                    advance += 4;
                }
                final int wordWidth;
                if ((wordWidth = this.drawWord(graphics, this.drawTable[this.indexTable[line] + i], 0, x
                        + advance - shift, y)) <= 0 && advance > 0) {
                    advance -= 4;
                }
                advance += wordWidth;
            }
        }
        return advance;
    }

    
    private int drawWord(final Graphics graphics, final int word, final int start, final int x, final int y) {
        if (GameScreen.guard0 != SplashCanvas.keyTable[0]) {
            return 0;
        }
        final short[] codes = this.codeBuf;
        final int from = this.drawStart[word] + start;
        final int end = this.drawStart[word] + this.wordLengths[word];
        int i = from;
        int advance = 0;
        while (i < end) {
            final short code;
            if ((code = codes[i]) == 127) {
                advance += 4;
            }
            else if (code == this.controlMark) {
                // control code: below 8 selects a colour, 8..13 draws an icon
                if (i + 1 < end) {
                    final short arg = codes[++i];
                    if (arg < 8) {
                        if (graphics != null) {
                            graphics.setColor(this.textColors[arg]);
                        }
                    }
                    else if (arg < 14) {
                        if (graphics != null) {
                            final int clipX = graphics.getClipX();
                            final int clipY = graphics.getClipY();
                            final int clipWidth = graphics.getClipWidth();
                            final int clipHeight = graphics.getClipHeight();
                            graphics.setClip(x + advance, y, 24, 24);
                            graphics.drawImage(this.images[this.textIconBase + (arg - 8)], x + advance, y - 1, 20);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        advance += 12;
                    }
                }
            }
            else if (code != 126) {
                if (advance > 0) {
                    advance += this.charSpacing;
                }
                advance += this.drawGlyph(graphics, x + advance, y, code);
            }
            else {
                break;
            }
            ++i;
        }
        return advance;
    }

    
    private final int drawGlyph(final Graphics graphics, final int x, final int y, final int glyph) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        if (glyph == 127) {
            return 4;
        }
        if (graphics != null) {
            // each stroke: x/y nibbles, then length and direction bit
            for (int i = 0; i < this.glyphData[this.glyphOffsets[glyph]]; ++i) {
                final int dx = (this.glyphData[this.glyphOffsets[glyph] + (i << 1) + 1] & 0xFF) >> 4;
                final int dy = this.glyphData[this.glyphOffsets[glyph] + (i << 1) + 1] & 0xF;
                final int length = this.glyphData[this.glyphOffsets[glyph] + (i << 1) + 2] >> 1;
                if ((this.glyphData[this.glyphOffsets[glyph] + (i << 1) + 2] & 0x1) == 0x0) {
                    graphics.fillRect(x + dx, y + dy, length + 1, 1);
                }
                else {
                    graphics.fillRect(x + dx, y + dy, 1, length + 1);
                }
            }
        }
        return this.glyphWidths[glyph];
    }

    
    private int drawLineInRect(final Graphics graphics, final int line, final int x, final int y, final int align, final int color) {
        if (GameScreen.guard5 != SplashCanvas.keyTable[5]) {
            return 0;
        }
        return this.drawLine(graphics, line, 0, color, 0, this.lengths[line], x, y, align);
    }

    
    private int drawNumber(final Graphics graphics, final int value, int x, final int y, final int align, final boolean signed, final int color) {
        if (GameScreen.guard1 != SplashCanvas.keyTable[1]) {
            return 0;
        }
        GameScreen.numberBuffer.delete(0, GameScreen.numberBuffer.length());
        GameScreen.numberBuffer.append(String.valueOf(Math.abs(value)));
        // Glyph 10 is drawn before a non-negative number and 11 before a negative one, but only
        // when signed is set. Glyphs 0 to 9 are the digits.
        final int signGlyph = (value < 0) ? 11 : 10;
        int width = 0;
        if (align != 4) {
            if (signed) {
                width += this.glyphWidths[signGlyph] + this.charSpacing;
            }
            for (int i = 0; i < GameScreen.numberBuffer.length(); ++i) {
                width += this.glyphWidths[GameScreen.numberBuffer.charAt(i) - 48] + this.charSpacing;
            }
            final int textWidth = width - this.charSpacing;
            if (align == 8) {
                x -= textWidth;
            }
            else if (align == 1) {
                x -= textWidth / 2;
            }
        }
        int advance = 0;
        if (graphics != null) {
            graphics.setColor(color);
        }
        if (signed) {
            advance += this.drawGlyph(graphics, x, y, signGlyph) + this.charSpacing;
        }
        for (int j = 0; j < GameScreen.numberBuffer.length(); ++j) {
            advance += this.drawGlyph(graphics, x + advance, y, GameScreen.numberBuffer.charAt(j) - 48) + this.charSpacing;
        }
        return advance - this.charSpacing;
    }

    
    private short drawWrapped(final Graphics graphics, final int line, int word, final int x, final int y, final int width, final int height, final int align, int color) {
        if (GameScreen.guard1 != SplashCanvas.keyTable[1]) {
            return 0;
        }
        int rowY = 0;
        // take the last colour set before the start word
        for (int earlier = word - 1; earlier >= 0; --earlier) {
            final int entry = this.drawTable[this.indexTable[line] + earlier];
            // A blank entry (-1) holds no word and so no colour.
            if (entry < 0) {
                continue;
            }
            final int codeStart = this.drawStart[entry];
            final int codeLength = this.wordLengths[entry];
            int found = -1;
            for (int j = codeLength - 1; j >= 0; --j) {
                if (this.codeBuf[codeStart + j] == this.controlMark && j + 1 < codeLength && this.codeBuf[codeStart + j + 1] < 8) {
                    found = this.textColors[this.codeBuf[codeStart + j + 1]];
                    break;
                }
            }
            if (found >= 0) {
                color = found;
                break;
            }
        }
        if (graphics != null) {
            graphics.setColor(color);
        }
        int rowColor = 16777215;
        int lineBreak;
        do {
            // Rows are 12 pixels apart and are drawn while the offset is at most height, so height = 24
            // allows three rows. Returns the first undrawn word index, or -1 once the whole line
            // is drawn.
            if (rowY > height) {
                return (short)word;
            }
            // A word wider than width makes no progress. Later rows then stay empty until the height
            // runs out, and that word's index is returned.
            lineBreak = this.findLineBreak(line, word, width);
            if (graphics != null) {
                rowColor = graphics.getColor();
            }
            this.drawLine(graphics, line, word, rowColor, 0, lineBreak, x, y + rowY, align);
            word = lineBreak;
            rowY += 12;
        } while (lineBreak < this.lengths[line]);
        return -1;
    }

    
    private int findLineBreak(final int line, final int start, final int width) {
        if (GameScreen.guard6 != SplashCanvas.keyTable[6]) {
            return 0;
        }
        int i = start;
        int rowWidth = 0;
        while (i < this.lengths[line]) {
            if (i != start) {
                rowWidth += 4;
            }
            // Stops before the word that would exceed width. If the first word alone is too wide, start
            // is returned unchanged.
            if ((rowWidth += this.measureWord(this.drawTable[this.indexTable[line] + i], 0)) > width) {
                break;
            }
            // a word ending in the control mark forces a break
            if (i > start && this.drawTable[this.indexTable[line] + i - 1] >= 0) {
                final short previous = this.drawTable[this.indexTable[line] + i - 1];
                if (this.codeBuf[this.drawStart[previous] + this.wordLengths[previous] - 1] == this.controlMark) {
                    return i;
                }
            }
            ++i;
        }
        return i;
    }

    
    private int countLines(final int line, final int width) {
        if (GameScreen.guard7 != SplashCanvas.keyTable[7]) {
            return 0;
        }
        int lines = 0;
        int pos = 0;
        int lastPos = 0;
        // Stops when a break makes no progress, so a word wider than width ends the count early. An
        // empty line gives 0.
        while (pos < this.lengths[line] && (pos = this.findLineBreak(line, pos, width)) != lastPos) {
            lastPos = pos;
            ++lines;
        }
        return lines;
    }

    
    private int writeNumber(final int slot, final int pos, final int value, final boolean signed, final byte end) {
        if (GameScreen.guard4 != SplashCanvas.keyTable[4]) {
            return 0;
        }
        final int base = this.drawStart[slot];
        int at = pos;
        // The sign code is written only when signed is set. The return value counts the sign and the
        // terminator end; for example, -42 with its sign writes 11, 4, 2, end and returns 4.
        if (signed) {
            if (value < 0) {
                this.codeBuf[base + pos] = 11;
            }
            else {
                this.codeBuf[base + at] = 10;
            }
            ++at;
        }
        GameScreen.numberBuffer.delete(0, GameScreen.numberBuffer.length());
        GameScreen.numberBuffer.append(Math.abs(value));
        int i;
        for (i = 0; i < GameScreen.numberBuffer.length() && at + i < this.wordLengths[slot]; ++i) {
            this.codeBuf[base + at + i] = (byte)(GameScreen.numberBuffer.charAt(i) - 48);
        }
        this.codeBuf[base + at + i] = end;
        return GameScreen.numberBuffer.length() + (signed ? 2 : 1);
    }

    
    private int writeLine(final int line, final int slot, int pos, final byte end) {
        if (GameScreen.guard5 != SplashCanvas.keyTable[5]) {
            return 0;
        }
        int copied = -1;
        for (int i = 0; i < this.lengths[line]; ++i) {
            final int word = this.drawTable[this.indexTable[line] + i];
            // copied starts at -1 so the first word lands at pos. Each later word starts one code after
            // the previous copy, leaving room for the 127 space.
            pos += copied + 1;
            int j;
            for (j = 0; j < this.wordLengths[word] && pos + j < this.wordLengths[slot]; ++j) {
                this.codeBuf[this.drawStart[slot] + pos + j] = this.codeBuf[this.drawStart[word] + j];
            }
            this.codeBuf[this.drawStart[slot] + pos + j] = 127;
            copied = j;
        }
        // The terminator overwrites the space after the last word. For example, words of 3 and 2
        // codes at offset 0 fill 0..2, space at 3, then 4..5, with end at 6; the method returns 7.
        this.codeBuf[this.drawStart[slot] + pos + copied] = end;
        return pos + copied + 1;
    }

    
    private void fillPlaceholder(final int slot, final byte b, final int n2, final int n3, final byte b2) {
        if (GameScreen.guard0 != SplashCanvas.keyTable[0]) {
            return;
        }
        int i;
        for (i = 0; i < 9; ++i) {
            if (i >= this.wordLengths[slot]) {
                return;
            }
            this.codeBuf[this.drawStart[slot] + i] = 11;
        }
        this.codeBuf[this.drawStart[slot] + i] = 126;
    }

    
    private void setTextSlot(final String text, final int line, final int word, final int n3, final byte end) {
        if (GameScreen.guard3 != SplashCanvas.keyTable[3]) {
            return;
        }
        int i = 0;
        final short slot = this.drawTable[this.indexTable[282] + 5];
        // The slot's first two codes are its colour, and its last code is kept for the terminator.
        for (; i < text.length() && i < this.wordLengths[slot] - 3; ++i) {
            final char c = text.charAt(i);
            byte code = 50;
            if (c >= '0' && c <= '9') {
                code = (byte)(c - 48);
            }
            this.codeBuf[this.drawStart[slot] + 2 + i] = code;
        }
        this.codeBuf[this.drawStart[slot] + 2 + i] = 126;
    }

    // ---- game loop and states ----

    /**
     * The loop of the game thread: one frame about every 60 ms. Keys pressed since the last frame
     * are handed to the current state's work once, then the screen is repainted. Nothing but the
     * frame time moves while paused.
     */
    public final void run() {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        while (this.thread == Thread.currentThread()) {
            this.lastFrameTime = System.currentTimeMillis();
            baseTime = this.lastFrameTime;
            ++tickCount;
            // Keys pressed while paused are dropped.
            short pressed = this.pressedKeys;
            this.pressedKeys = 0;
            if (!this.paused) {
                this.running = true;
                try {
                    this.updateState(pressed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.running = false;
                // Leaving the game ends the loop in the state's work: nothing is drawn after it.
                if (this.thread != Thread.currentThread()) return;
                this.repaint();
                this.serviceRepaints();
            }
            long rest = 60L - (System.currentTimeMillis() - this.lastFrameTime);
            try {
                Thread.sleep(rest > 5L ? rest : 5L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Leaves the current state for the given one and sets up what that state shows. */
    public final void enterState(short state) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        this.currentState = state;
        this.dirty = true;
        // The corner icons: 2 selects, 7 goes back; -1 shows none.
        this.leftIcon = -1;
        this.rightIcon = -1;
        switch (state) {
            case 20:
                // The bar counts the six loadResources stages.
                this.loadStage = 0;
                break;
            case 29:
                // The player's turn, or the computer's while another side plays; the screens
                // opened from here come back to the map.
                this.lastScreen = 507;
                this.redrawMap();
                if (this.currentSide == 0) {
                    this.leftIcon = 2;
                    this.rightIcon = this.selectedUnit >= 0 ? 7 : 8;
                }
                break;
            case 30:
            case 503:
                this.rightIcon = 7;
                break;
            case 31:
                // A level opens: the computer's units take their posts and the count of turns
                // starts again.
                if (this.scriptIndex == 0) {
                    this.actors[1].collectPieces();
                    this.actors[2].collectPieces();
                    this.turnCount = 0;
                }
                this.redrawMap();
                break;
            case 55:
                // The unit walks with its marks cleared from the map.
                this.redrawMap();
                break;
            case 32:
            case 504:
                // A short pause on the map: before a fight, and before the turn passes.
                this.setBattlePhase((byte) 2);
                break;
            case 56:
                // The menu over the map.
                this.showMenu(this.mapMenu, false);
                this.leftIcon = 2;
                this.rightIcon = 7;
                break;
            case 59:
                // Choosing the target of an attack among those computeRange listed in targets.
                this.scrollView(this.units[this.targets[this.targetChoice]].pixelX, this.units[this.targets[this.targetChoice]].pixelY, 22);
                this.leftIcon = 2;
                this.rightIcon = 7;
                break;
            case 60:
                // Main menu: Continue needs a saved battle, Next battle a saved army.
                this.lastScreen = 60;
                this.mainMenu.setFlag(205, this.gameSlot < 0);
                this.mainMenu.setFlag(211, this.playerSlot <= 1);
                this.showMenu(this.mainMenu, false);
                this.leftIcon = 2;
                this.playSoundOnce(12, -1);
                break;
            case 61:
                // Options: each option shows the item of its current value.
                this.setMenuPair(234, this.soundOn);
                this.setMenuPair(236, this.musicOn);
                this.optionsMenu.setFlag(238, true);
                this.optionsMenu.setFlag(239, true);
                this.setMenuPair(240, this.tipsOn);
                this.showMenu(this.optionsMenu, true);
                this.leftIcon = 2;
                this.rightIcon = 7;
                break;
            case 62:
            case 63:
                // Help and about: one long line each, scrolled a row at a time.
                this.openTextPanel((short) (state == 62 ? 280 : 281), (short) 10, (short) 10);
                this.rightIcon = 7;
                break;
            case 100:
                this.startBattle();
                break;
            case 210:
                // The screen under the menu between battles, headed by the victory that led there.
                this.setHeader(494);
                break;
            case 66:
                // Between battles: the army, the shop, the storage, saving.
                this.lastScreen = 66;
                this.campMenu.setFlag(246, true);
                this.showMenu(this.campMenu, false);
                this.leftIcon = 2;
                break;
            case 490:
                // The level is lost: the game ends after the message.
                this.stopSound();
                this.showMessageThen(495, -1, true, (short) 495);
                break;
            case 491:
                // The level is won: after the message its closing script runs.
                this.stopSound();
                this.scriptIndex = 1;
                this.scriptPos = 0;
                this.showMessageThen(494, -1, true, (short) 31);
                break;
            case 493:
                // A side's turn begins: its units are refreshed, then its banner shows.
                this.playTurn();
                this.showMessageThen(493, -1, false, (short) 29);
                break;
            case 506:
            case 509:
                // A unit's details, first tab.
                this.actionIndex = this.showDetailTab(0);
                this.rightIcon = 7;
                break;
            case 507: {
                // What the unit that has moved does: an item shows only when it can be done.
                Player3 unit = this.units[this.selectedUnit];
                this.computeRange(unit);
                this.actionMenu.markAllUsed(true);
                this.actionMenu.setFlag(220, this.targetCount == 0);
                this.actionMenu.setFlag(221, this.findPotion(unit) < 0);
                // The unit's tile is taken from its pixels: stats[1] and [2] follow when it stops.
                byte building = this.map[unit.pixelX / 22][unit.pixelY / 22][2];
                this.actionMenu.setFlag(223, building == -1 || this.buildingTypes[this.buildings[building][2]][6] != 1
                        || this.buildings[building][3] == unit.stats[3]);
                this.actionMenu.setFlag(226, false);
                this.showMenu(this.actionMenu, false);
                this.leftIcon = 2;
                this.rightIcon = 7;
                break;
            }
            case 510:
            case 511:
                // The storage (510) or the shop (511), a pile of items a page.
                this.activePiles = state == 510 ? this.storage : this.shop;
                this.pileIndex = this.selectPile(this.activePiles, this.pileIndex);
                this.leftIcon = 2;
                this.rightIcon = 7;
                break;
            case 513:
                // The buildings of each side, a lane each, under the title of the item that opens them.
                this.setHeader(216);
                this.stepLane(0);
                this.rightIcon = 7;
                break;
            case 508:
            case 518:
                // The army: 508 chooses who fights, 518 lists it during a battle or between them.
                this.measureMenu(this.armyPanel, true);
                this.setActivePanel(this.armyPanel, 88 - this.armyPanel.boxWidth / 2, 30);
                this.leftIcon = 2;
                this.rightIcon = state == 518 ? 7 : -1;
                break;
            default:
                break;
        }
        // With tips on, a screen from 503 on shows its tip, the line of its own number, once.
        if (state >= 503 && state <= 518 && this.tipPending(state)) {
            this.tipsShown[state - 500] = 1;
            this.showTip(state, state);
        }
    }

    /** Measures a menu and centres it on the screen as the active panel. */
    private void showMenu(WindowSelector panel, boolean allRows) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        this.measureMenu(panel, allRows);
        this.setActivePanel(panel, 88 - panel.boxWidth / 2, 104 - panel.boxHeight / 2);
    }

    /** One frame of the current state's work; pressed holds the keys pressed since the last frame. */
    private void updateState(short pressed) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        if (this.currentState >= 29 && this.currentState != 60 && this.currentState != 61) {
            this.mapFrame();
        }
        // A box over the state takes the keys first.
        if (this.inputMode != 0) {
            this.updateBox(pressed);
            return;
        }
        switch (this.currentState) {
            case 20:
                // One loadResources stage a frame, so the bar moves while loading.
                this.loadResources(this.loadStage);
                if (++this.loadStage >= 6) {
                    this.enterState((short) 25);
                }
                break;
            case 25:
                // The title background and the map's tile sheet.
                this.background = loadImage(2);
                this.tileSheet = loadImage(3);
                this.enterState((short) 26);
                break;
            case 26:
                if (pressed != 0) {
                    this.enterState((short) 60);
                }
                break;
            case 29:
                if (this.currentSide == 0) {
                    this.updateMap(pressed);
                } else {
                    this.actors[this.currentSide].onNewTurn();
                }
                break;
            case 30:
            case 503:
                if (pressed != 0) {
                    this.enterState((short) 29);
                }
                break;
            case 31:
                this.runScript();
                break;
            case 32:
                if (baseTime - this.deadline >= this.timerDelay) {
                    this.enterState((short) 100);
                }
                break;
            case 54:
                // An effect over a unit: once it has played, the unit's turn ends, or the state
                // before it comes back.
                if (!this.anyUnitIn((short) 9)) {
                    if (this.currentSide == 0 && this.selectedUnit >= 0) {
                        this.cancelSelection();
                    } else {
                        this.enterState(this.nextState);
                    }
                }
                break;
            case 55:
                // A unit walks its path and stops in mode 6.
                if (this.units[this.selectedUnit].stats[26] == 6) {
                    if (this.currentSide == 0) {
                        this.enterState((short) 507);
                    } else {
                        this.enterState((short) 29);
                        this.actors[this.currentSide].onEnd();
                    }
                }
                break;
            case 56:
            case 60:
            case 61:
            case 66:
            case 507:
                this.updateMenu(pressed);
                break;
            case 210:
                // The treasury shows under the menu between battles.
                this.enterState((short) 66);
                break;
            case 510:
            case 511:
                this.updatePiles(pressed);
                break;
            case 513:
                this.updateLanes(pressed);
                break;
            case 59:
                this.updateTarget(pressed);
                break;
            case 62:
            case 63:
                this.updateTextPanel(pressed);
                break;
            case 100:
                this.updateBattle();
                break;
            case 160:
                // The camera follows the computer's next unit.
                if (this.moveViewTowards(this.targetX, this.targetY, 11)) {
                    this.enterState((short) 29);
                }
                break;
            case 494:
                // Once "please wait" shows, the army is kept for the next level and the game goes
                // between battles.
                if (this.labelShown) {
                    this.labelShown = false;
                    this.currentLevel++;
                    this.saveGame(true);
                    // The shop stocks what the next level's stage brings.
                    this.stockShop(this.compactIndex(this.currentLevel));
                    this.enterState((short) 210);
                }
                break;
            case 495:
            case 497:
                // A lost game goes back to the main menu; after a tip the screen it was shown
                // over comes back.
                if (this.labelShown) {
                    this.labelShown = false;
                    this.enterState(this.currentState == 495 ? (short) 60 : tipReturnState);
                }
                break;
            case 504:
                if (baseTime - this.deadline >= this.timerDelay) {
                    this.nextTurn();
                }
                break;
            case 506:
            case 509:
                this.updateDetails(pressed);
                break;
            case 508:
            case 518:
                this.updateArmy(pressed);
                break;
            default:
                break;
        }
    }

    /** Every frame on the map: units animate and walk, the cursor blinks. */
    private void mapFrame() {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        for (int i = 39; i >= 0; i--) {
            if (this.units[i].isActive()) {
                this.units[i].update(false);
            }
        }
        this.blinkPhase = (byte) ((tickCount >> 2) & 1);
    }

    /** True while some unit is in the given mode. */
    private boolean anyUnitIn(short mode) {
        if (guard3 != SplashCanvas.keyTable[3]) return false;
        for (int i = 39; i >= 0; i--) {
            if (this.units[i].stats[26] == mode) {
                return true;
            }
        }
        return false;
    }

    /** Keys of a box over the state: a text box pages on, a message closes. */
    private void updateBox(short pressed) {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        switch (this.inputMode) {
            case 1:
            case 5:
                if ((pressed & 48) == 0) {
                    return;
                }
                // The next rows of the line, then the next line, then the box closes.
                if (this.boxNext >= 0) {
                    this.boxOffset = this.boxNext;
                } else if (this.boxStart < this.boxLimit) {
                    this.boxStart++;
                    this.boxOffset = 0;
                } else {
                    this.inputMode = 0;
                    this.leftIcon = -1;
                    this.rightIcon = -1;
                }
                this.dirty = true;
                break;
            case 2:
                if (pressed != 0 || baseTime >= this.messageDeadline) {
                    this.closeMessage();
                }
                break;
            default:
                if ((pressed & 48) != 0) {
                    this.inputMode = 0;
                    short next = this.boxNextState;
                    this.boxNextState = 0;
                    this.enterState(next > 0 ? next : this.currentState);
                }
                break;
        }
    }

    /**
     * The level's script, a command at a time: 1 hi lo shows line hi * 256 + lo in a text box, 2 x
     * y moves the camera to a tile, 0 ends it. Script 0 opens a level, script 1 closes a won one.
     */
    private void runScript() {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        byte[] script = scriptData[this.scriptIndex];
        this.scripted = true;
        switch (script[this.scriptPos]) {
            case 1: {
                // The line number takes two bytes, high first.
                int line = (script[this.scriptPos + 1] & 0xFF) << 8 | script[this.scriptPos + 2] & 0xFF;
                this.startTextBox(line, line);
                this.scriptPos += 3;
                break;
            }
            case 2:
                if (this.moveViewTowards(script[this.scriptPos + 1], script[this.scriptPos + 2], 11)) {
                    this.scriptPos += 3;
                }
                break;
            default:
                this.enterState(this.scriptIndex == 0 ? (short) 508 : (short) 494);
                break;
        }
    }

    /**
     * The player's turn on the map: the keys move the cursor; 5 chooses the unit under it, or
     * where the chosen one goes, or opens another unit; the left soft key opens the menu, the
     * right one lets the chosen unit go.
     */
    private void updateMap(short pressed) {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        if ((pressed & 15) != 0) {
            this.holdDirections((short) (pressed & 15));
        }
        // A held direction moves the cursor a tile every moveDelay.
        this.heldDirections &= this.keyState;
        if ((this.heldDirections & 15) != 0 && baseTime - this.lastMove >= this.moveDelay) {
            int dx = (this.heldDirections & 2) != 0 ? 22 : (this.heldDirections & 1) != 0 ? -22 : 0;
            int dy = (this.heldDirections & 8) != 0 ? 22 : (this.heldDirections & 4) != 0 ? -22 : 0;
            this.scrollView(this.cursorX + dx, this.cursorY + dy, 22);
            this.lastMove = baseTime;
            return;
        }
        int col = this.cursorX / 22;
        int row = this.cursorY / 22;
        byte under = this.map[col][row][1];
        if ((pressed & 16) != 0) {
            if (this.selectedUnit >= 0) {
                // A tile the chosen unit reaches, free or its own.
                if (this.map[col][row][3] >= 0 && (under == -1 || under == this.selectedUnit)) {
                    this.moveUnit(this.units[this.selectedUnit], col, row);
                }
            } else if (under != -1 && this.units[under].stats[3] == 0 && this.units[under].stats[26] == 0
                    && this.units[under].stats[25] > 0) {
                this.selectedUnit = under;
                this.selectUnit(this.units[under]);
                this.enterState((short) 29);
            } else if (under != -1) {
                this.openUnitUnderCursor();
            }
        } else if ((pressed & 128) != 0 && this.selectedUnit < 0) {
            this.enterState((short) 503);
        } else if ((pressed & 32) != 0 && this.selectedUnit < 0) {
            this.enterState((short) 56);
        } else if ((pressed & 64) != 0 && this.selectedUnit >= 0) {
            this.selectedUnit = -1;
            this.clearLayer(3, (byte) -1);
            this.enterState((short) 29);
        }
    }

    /** The first slot (3 to 5) holding a potion, card 68 to 71, or -1. */
    private int findPotion(Player3 unit) {
        if (guard0 != SplashCanvas.keyTable[0]) return 0;
        for (int slot = 3; slot < 6; slot++) {
            int item = unit.getSlotItem(slot);
            if (item >= 68 && item <= 71) {
                return slot;
            }
        }
        return -1;
    }

    /** Up and down move the focus of a menu; false when neither was pressed. */
    private boolean moveFocus(WindowSelector panel, short pressed) {
        if (guard1 != SplashCanvas.keyTable[1]) return false;
        if ((pressed & 12) == 0) {
            return false;
        }
        // moveCursor's forward steps towards lower items, that is up.
        panel.moveCursor((pressed & 4) != 0);
        this.dirty = true;
        return true;
    }

    /** Keys of a menu: up and down move the focus, 5 or the left soft key takes the item. */
    private void updateMenu(short pressed) {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        WindowSelector panel = this.activePanel;
        if (this.moveFocus(panel, pressed)) {
            return;
        } else if ((pressed & 48) != 0) {
            this.chooseItem(panel.values[panel.focus]);
        } else if ((pressed & 64) != 0) {
            // Back: the options return where they were opened, the map menu to the map, and a
            // unit that has moved waits.
            if (this.currentState == 61) {
                this.enterState(this.lastScreen == 507 ? (short) 29 : this.lastScreen);
            } else if (this.currentState == 56) {
                this.enterState((short) 29);
            } else if (this.currentState == 507) {
                this.cancelSelection();
            }
        }
    }

    /** What each menu item does. */
    private void chooseItem(int item) {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        switch (item) {
            case 206:
                // New game: the first level, with the army, funds and items it brings.
                this.funds = 0;
                this.coins = 0;
                this.difficultyLevel = 0;
                this.turnCount = 0;
                this.currentLevel = 0;
                for (int i = 0; i < 10; i++) {
                    this.storage[i].removeAllElements();
                }
                this.startLevel();
                break;
            case 207:
            case 217:
                this.lastScreen = (short) (item == 207 ? 60 : 507);
                this.enterState((short) 61);
                break;
            case 208:
                this.enterState((short) 62);
                break;
            case 209:
                this.enterState((short) 63);
                break;
            case 210:
                // Exit: the loop ends and the MIDlet destroys itself.
                this.stopSound();
                this.thread = null;
                GM.instance.notifyDestroyed();
                break;
            case 212:
                this.enterState((short) 504);
                break;
            case 213: {
                // The cursor goes to the next unit that has not acted.
                int next = this.findIdleUnit(this.map[this.cursorX / 22][this.cursorY / 22][1]);
                this.enterState((short) 29);
                if (next >= 0) {
                    this.scrollView(this.units[next].pixelX, this.units[next].pixelY, 22);
                }
                break;
            }
            case 214:
                this.enterState((short) 30);
                break;
            case 215:
            case 243:
                this.enterState((short) 518);
                break;
            case 216:
                this.enterState((short) 513);
                break;
            case 242:
                // The next battle, with the army kept; past the last level the game is over.
                if (!this.loadGame(true)) {
                    this.enterState((short) 60);
                }
                break;
            case 244:
            case 245:
                // From the menu between battles a pile screen opens with every pile.
                this.equipSlot = -1;
                this.enterState(item == 244 ? (short) 511 : (short) 510);
                break;
            case 247:
                this.saveGame(true);
                this.showMessage(247, -1, false);
                break;
            case 248:
                this.enterState((short) 61);
                break;
            case 249:
                this.enterState((short) 60);
                break;
            case 218:
                // The battle is kept with the state it comes back to.
                this.nextState = 29;
                this.saveGame(false);
                this.enterState((short) 60);
                break;
            case 205:
            case 211:
                // A saved battle goes on where it stopped; a saved army starts its next level.
                if (!this.loadGame(item == 211)) {
                    this.enterState((short) 60);
                }
                break;
            case 220:
                this.targetChoice = 0;
                this.enterState((short) 59);
                break;
            case 221: {
                // A potion heals through applyEffects, then a use of it is spent.
                Player3 unit = this.units[this.selectedUnit];
                byte slot = (byte) this.findPotion(unit);
                short hp = unit.stats[22];
                unit.applySlotBonus(slot);
                this.useItem(unit, slot);
                unit.showEffect(71, unit.stats[22] - hp);
                this.nextState = 29;
                this.enterState((short) 54);
                break;
            }
            case 223:
                this.captureBuilding(this.units[this.selectedUnit]);
                this.redrawMap();
                break;
            case 226:
                this.cancelSelection();
                break;
            case 234:
            case 235:
                this.soundOn = !this.soundOn;
                this.toggledOption(this.soundOn);
                break;
            case 236:
            case 237:
                this.musicOn = !this.musicOn;
                this.toggledOption(this.musicOn);
                break;
            case 240:
            case 241:
                this.tipsOn = !this.tipsOn;
                this.toggledOption(this.tipsOn);
                break;
            default:
                break;
        }
    }

    /** Choosing a target: the keys step through the targets, 5 attacks, the right soft key goes back. */
    private void updateTarget(short pressed) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        if ((pressed & 15) != 0) {
            this.targetChoice = (this.targetChoice + ((pressed & 10) != 0 ? 1 : this.targetCount - 1)) % this.targetCount;
            this.enterState((short) 59);
        } else if ((pressed & 48) != 0) {
            Player3 unit = this.units[this.selectedUnit];
            Player3 target = this.units[this.targets[this.targetChoice]];
            // The first weapon slot whose range holds the target.
            this.resolveFight(this.selectedUnit, this.targets[this.targetChoice], this.inRange(unit, target, 0) ? 0 : 1);
        } else if ((pressed & 64) != 0) {
            this.enterState((short) 507);
        }
    }

    /** Keys of the army lists: 5 marks who fights (508) or opens a unit (518); the soft keys go on. */
    private void updateArmy(short pressed) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        WindowSelector panel = this.armyPanel;
        if (this.moveFocus(panel, pressed)) {
            return;
        } else if ((pressed & 16) != 0) {
            if (this.currentState == 508) {
                this.toggleArmyRow(panel.values[panel.focus], 16777215);
            } else {
                this.shownUnit = this.findUnitOf(panel.values[panel.focus]);
                this.enterState((short) 509);
            }
        } else if ((pressed & 32) != 0 && this.currentState == 508) {
            // The chosen units stand on the level's places, the lowest unit id first.
            this.deployed = 0;
            for (int i = this.actors[0].count - 1; i >= 0; i--) {
                Player3 unit = this.units[this.actors[0].pieceIds[i]];
                if (unit.stats[26] == 11 && this.deployed < this.deployCount) {
                    unit.stats[1] = this.deployPositions[this.deployed][0];
                    unit.stats[2] = this.deployPositions[this.deployed][1];
                    this.deployed++;
                    unit.setMode((short) 0);
                }
            }
            this.scrollView(this.deployPositions[0][0] * 22, this.deployPositions[0][1] * 22, 22);
            this.nextTurn();
        } else if ((pressed & 64) != 0 && this.currentState == 518) {
            this.enterState(this.lastScreen == 66 ? (short) 66 : (short) 29);
        }
    }

    /**
     * Keys of a unit's details: left and right change the tab, up and down move along its rows,
     * the right soft key closes them. Between battles 5 on a hand slot opens the storage to equip
     * it, the left soft key takes its item back, and 5 on a skill trains it.
     */
    private void updateDetails(short pressed) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        Player3 unit = this.units[this.shownUnit];
        if ((pressed & 3) != 0) {
            this.actionIndex = this.showDetailTab(this.actionIndex + ((pressed & 2) != 0 ? 1 : -1));
        } else if ((pressed & 12) != 0) {
            this.moveListCursor(pressed, this.actionIndex == 1 ? this.cardCount : 6);
            if (this.actionIndex == 0) {
                this.showItemDetails(unit.slots[this.cardIndex]);
            } else if (this.actionIndex == 1) {
                this.showSkillDetails();
            }
            this.dirty = true;
        } else if ((pressed & 64) != 0) {
            this.enterState(this.currentState == 509 ? (short) 518 : (short) 29);
        } else if (this.lastScreen == 66 && this.actionIndex == 0 && (pressed & 16) != 0) {
            // The storage, open on the pile this hand slot takes: armour for slot 2, items from 3.
            this.equipSlot = this.cardIndex;
            this.pileIndex = this.equipSlot == 2 ? 5 : this.equipSlot > 2 ? 8 : 0;
            this.enterKeepingPrevious((short) 510);
        } else if (this.lastScreen == 66 && this.actionIndex == 0 && (pressed & 32) != 0
                && unit.slots[this.cardIndex] != null) {
            this.addToPile(this.storage, unit.clearSlot(this.cardIndex));
            this.actionIndex = this.showDetailTab(0);
        } else if (this.lastScreen == 66 && this.actionIndex == 1 && (pressed & 16) != 0) {
            this.trainSkill(unit);
        }
    }

    /**
     * Trains the skill under the cursor a point, paid from the funds; a skill the unit has not
     * learnt yet costs double. Enough points raise the unit's level.
     */
    private void trainSkill(Player3 unit) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        int kind = this.listedSkill();
        if (kind >= 10) {
            return;
        }
        int cost = unit.getTrainCost(6 + kind, unit.getStatLevel(6 + kind) == 0);
        if (cost > 0 && cost <= this.funds) {
            this.funds -= cost;
            unit.trainStat(6 + kind);
            if (Player3.levelUpPending) {
                unit.addLevels(1);
            }
            // The header's level follows, as the hp badge does.
            this.writeFraction(unit.stats[23], unit.getStatLevel(24));
            this.showSkillDetails();
        }
    }

    /**
     * The skill (0 to 9) on the cursor's row of the skills tab, or 10 when no skill is there: the
     * rows count listed skills only, so cardIndex 1 with skills 0 and 3 listed picks 3.
     */
    private int listedSkill() {
        if (guard6 != SplashCanvas.keyTable[6]) return 10;
        int kind = 0;
        for (int seen = 0; kind < 10; kind++) {
            if (this.fillSkillRow(this.commands[9], this.shownUnit, -1, kind, 0) && seen++ == this.cardIndex) {
                break;
            }
        }
        return kind;
    }

    /**
     * Keys of the piles: left and right change the pile, up and down the item; 5 buys in the shop
     * and sells from the storage, or equips the unit whose hand slot opened it.
     */
    private void updatePiles(short pressed) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        Vector[] piles = this.activePiles;
        if ((pressed & 3) != 0) {
            this.pileIndex = this.selectPile(piles, this.pileIndex + ((pressed & 2) != 0 ? 1 : -1));
        } else if ((pressed & 12) != 0) {
            this.moveListCursor(pressed, piles[this.pileIndex].size());
            this.fillVisibleItems(piles, this.pileIndex, this.listTop);
            this.showItemDetails(this.peekFromPile(piles, this.pileIndex, this.cardIndex));
        } else if ((pressed & 64) != 0) {
            this.equipSlot = -1;
            if (this.previousState == 509) {
                this.previousState = 0;
                this.enterState((short) 509);
            } else {
                this.enterState((short) 66);
            }
        } else if ((pressed & 16) != 0 && this.commands[5][this.cardIndex - this.listTop][5] == 0) {
            byte[] item = this.peekFromPile(piles, this.pileIndex, this.cardIndex);
            if (item == null) {
                return;
            }
            if (this.previousState == 509) {
                // The item goes to the hand slot; what the slot held goes back to the storage.
                Player3 unit = this.units[this.shownUnit];
                this.takeFromPile(piles, this.pileIndex, this.cardIndex);
                // The old item goes back unmoved: clearSlot(0) would move slot 1 up under it.
                if (unit.slots[this.equipSlot] != null) {
                    this.addToPile(this.storage, unit.stats[16 + this.equipSlot]);
                }
                unit.equip(this.equipSlot, (short) this.items.indexOf(item));
                this.equipSlot = -1;
                this.previousState = 0;
                this.enterState((short) 509);
                return;
            }
            if (piles == this.shop) {
                this.chargePurchase();
                this.takeFromPile(piles, this.pileIndex, this.cardIndex);
                this.addToPile(this.storage, this.items.indexOf(item));
            } else {
                this.creditSale(item);
                this.takeFromPile(piles, this.pileIndex, this.cardIndex);
            }
            this.pileIndex = this.selectPile(piles, this.pileIndex);
        }
    }

    /** Keys of the lanes: left and right change the side, up and down the building. */
    private void updateLanes(short pressed) {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        if ((pressed & 3) != 0) {
            this.stepLane((pressed & 2) != 0 ? 1 : -1);
        } else if ((pressed & 12) != 0) {
            this.moveListCursor(pressed, this.laneRows);
            this.showBuildingDetails();
        } else if ((pressed & 64) != 0) {
            this.enterState((short) 29);
        }
    }

    /** The battle screen: each side's picture in its colours, the second mirrored. */
    private void startBattle() {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        for (int slot = 0; slot < 2; slot++) {
            Player3 unit = this.units[this.animState[slot][4]];
            this.battleSheets[slot] = this.loadBattleSheet(this.battleKinds[slot], unit.stats[3], slot == 1);
            int kind = this.findFrameIndex(this.battleKinds[slot], unit);
            this.animState[slot][2] = (short) this.frameTable[this.battleKinds[slot]][kind][1];
            this.animState[slot][5] = (short) this.frameTable[this.battleKinds[slot]][kind][2];
            this.animState[slot][1] = 0;
            // Column 0 marks a side whose blow has been played.
            this.animState[slot][0] = 0;
        }
        this.setBattlePhase((byte) 0);
    }

    /**
     * One frame of a battle. Phase 0 opens it; in phase 1 the striking side's animation plays and
     * its blow lands; phase 5 shows how it went, then the other side strikes back if it can;
     * phase 6 shows the level of the first unit, and the battle ends.
     */
    private void updateBattle() {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        if (baseTime - this.deadline < this.timerDelay) {
            return;
        }
        int side = this.activeSide;
        int other = (side + 1) % 2;
        switch (this.battlePhase) {
            case 0:
                this.battlePhase = 1;
                this.scheduleCurrentAnim();
                break;
            case 1:
                if (!this.advanceAnimFrame(side)) {
                    this.scheduleCurrentAnim();
                    break;
                }
                // The blow lands unless it missed (4) or was cancelled (1).
                this.animState[side][0] = 1;
                // A heal is a negative damage: changeHp caps it at the unit's max hp.
                if ((this.animState[side][3] & 5) == 0 && this.battleDamage[side] != 0) {
                    this.units[this.animState[other][4]].changeHp(-this.battleDamage[side]);
                    this.flash = true;
                }
                this.setBattlePhase((byte) 5);
                break;
            case 5:
                // A counter needs battleFlags[1] (the target in range); both units must stand.
                if (this.animState[other][0] == 0 && this.battleFlags[1]
                        && this.units[this.animState[other][4]].stats[22] > 0
                        && this.units[this.animState[side][4]].stats[22] > 0) {
                    this.activeSide = other;
                    this.battlePhase = 1;
                    this.scheduleCurrentAnim();
                } else {
                    this.setBattlePhase((byte) 6);
                }
                break;
            default:
                this.endBattle();
                break;
        }
    }

    /** Back on the map: a unit at 0 hp has fallen (mode 4), and the acting unit's turn is done. */
    private void endBattle() {
        if (guard5 != SplashCanvas.keyTable[5]) return;
        if (this.currentSide == 0 && this.attacker.stats[22] > 0) {
            this.selectedUnit = this.attacker.stats[0];
            this.cancelSelection();
        } else {
            this.enterState((short) 29);
            this.refreshTileInfo();
        }
    }

    /** An option took its new value: its other item shows in its place, and the options are kept. */
    private void toggledOption(boolean value) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        this.refreshOptions(value);
        this.measureMenu(this.optionsMenu, true);
        this.saveOptions();
    }

    /** Keys of a text page: up and down scroll a row, the right soft key goes back. */
    private void updateTextPanel(short pressed) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        if ((pressed & 8) != 0 && this.boxStart < this.boxLimit) {
            this.boxStart++;
        } else if ((pressed & 4) != 0 && this.boxStart > 0) {
            this.boxStart--;
        } else {
            if ((pressed & 64) != 0) {
                this.enterState((short) 60);
            }
            return;
        }
        // The top row starts after boxStart rows of the wrapped line.
        this.boxOffset = 0;
        for (int row = 0; row < this.boxStart; row++) {
            this.boxOffset = (short) this.findLineBreak(this.boxText, this.boxOffset, this.boxWidth);
        }
        this.dirty = true;
    }

    /** Returns to a state that a message box covered, as it was: it is only redrawn. */
    private void returnToState(short state) {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        this.currentState = state;
        this.dirty = true;
    }

    private static RuntimeException rethrow(Throwable thrown) {
        if (guard7 != SplashCanvas.keyTable[7]) return null;
        // Checked exceptions are wrapped so that a loader can throw them on.
        if (thrown instanceof Error) throw (Error) thrown;
        if (thrown instanceof RuntimeException) return (RuntimeException) thrown;
        return new RuntimeException(thrown.toString());
    }

    /** Builds the reach layer for unit, so that tryReach and canPass see its budgets. */
    public final void selectUnit(Player3 unit) {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        clearLayer(3, (byte) -1);
        computeReach(unit);
    }

    /**
     * Spends one use of the item in slot, whose effects the caller has just applied: the lasting
     * bonuses are taken back (one-shot actions such as a heal stay), and an item with no use left
     * leaves the slot.
     */
    public final void useItem(Player3 unit, byte slot) {
        if (guard4 != SplashCanvas.keyTable[4]) return;
        byte[] item = unit.slots[slot];
        if (item == null) return;
        unit.removeSlotBonus(slot);
        if (--item[1] <= 0) {
            item[1] = 0;
            unit.clearSlot(slot);
        }
    }

    /**
     * The damage that enemy can be expected to deal to unit in one strike, as a negative score, so
     * that a stronger threat counts against a tile.
     */
    public final int evaluateThreat(Player3 unit, Player3 enemy) {
        if (guard2 != SplashCanvas.keyTable[2]) return 0;
        return -(enemy.computeDamage(unit) * enemy.hitChance(unit) / 100);
    }

    /**
     * At the start of a round every item whose card has a duration (column 6) loses one turn;
     * expired items leave their slot and the unit's derived values are rebuilt.
     */
    private void expireItems(short state) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        for (int i = 39; i >= 0; i--) {
            Player3 unit = units[i];
            if (!unit.isActive()) continue;
            boolean expired = false;
            for (int slot = 5; slot >= 0; slot--) {
                expired |= expireEffect(unit, slot);
            }
            if (expired) unit.recalcDerived();
        }
    }

    /** Levels are numbered in the order they are played, so a level's stage is its number. */
    private int compactIndex(int level) {
        if (guard5 != SplashCanvas.keyTable[5]) return 0;
        return level;
    }

    /** Every unit rebuilds its derived values from its stats and its side's buildings. */
    private void refreshUnits() {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        for (int i = 39; i >= 0; i--) {
            units[i].recalcDerived();
        }
    }

    /** Clears the reach and range marks, which only the player's own turn shows. */
    private void clearReachMarks() {
        if (guard0 != SplashCanvas.keyTable[0]) return;
        clearLayer(3, (byte) -1);
    }

    /** Redraws the whole map buffer and the tile panel after the map changed under the camera. */
    private void updateView() {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        redrawMap();
        refreshTileInfo();
        dirty = true;
    }

    /** Each side starts with an empty list of pieces; a level or a saved game fills it. */
    private void initSides() {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        for (int i = 0; i < 3; i++) {
            actors[i].collectPieces();
        }
    }

    // Writes value then mark into word slot line from pos, exactly as writeNumber, and returns the
    // codes written. writeArmyCount builds "3/8" this way: mark 54 is the '/' and 126 ends the word.
    private int updateSlotBar(int line, int pos, int value, boolean b, byte mark) {
        if (guard4 != SplashCanvas.keyTable[4]) return 0;
        return writeNumber(line, pos, value, b, mark);
    }

    // One icon (controlMark, 10 + bit) per element bit of mask, written from pos; returns the position
    // after the last icon. Mask 5 gives icons 10 and 12, drawn from images[textIconBase + 2] on.
    private int writeElementIcons(int line, int pos, int mask) {
        if (guard5 != SplashCanvas.keyTable[5]) return 0;
        int start = drawStart[line];
        // The 4 element bits, as in Player3.computeDamage
        for (int bit = 0; bit < 4; bit++) {
            if ((mask & (1 << bit)) != 0) {
                codeBuf[start + pos++] = controlMark;
                codeBuf[start + pos++] = (short) (10 + bit);
            }
        }
        return pos;
    }

    // Own unit's line 153: level, '/', then b, in the slot at word 2 (line 154 keeps the enemy
    // level there). Level 3 and b 2 read "3/2".
    private void writeFraction(short level, int b) {
        if (guard3 != SplashCanvas.keyTable[3]) return;
        int slot = drawTable[indexTable[153] + 2];
        int n = writeNumber(slot, 0, level, false, (byte) 54);
        writeNumber(slot, n, b, false, (byte) 126);
    }

    // Element icons of a stats line (derived[8] or [9]) closed by 126; mask 0 leaves it empty.
    private void writeElementLine(int line, int pos, byte mask) {
        if (guard6 != SplashCanvas.keyTable[6]) return;
        codeBuf[drawStart[line] + writeElementIcons(line, pos, mask)] = 126;
    }

    // Experience panel of battle phases 6 and 7: level into line 153's slot, and percent (0..99)
    // into every bar (type 12) of commands[10], with no grey gained part yet.
    private void showExperience(int level, int percent) {
        if (guard2 != SplashCanvas.keyTable[2]) return;
        writeNumber(drawTable[indexTable[153] + 2], 0, level, false, (byte) 126);
        for (int i = 0; i < commands[10].length; i++) {
            if (commands[10][i][0] == 12) {
                commands[10][i][4] = (short) percent;
                commands[10][i][5] = 0;
            }
        }
    }

    // loadLayout sets up every text table; what is still missing for drawing text is the glyph
    // data (glyphWidths, glyphData, glyphOffsets), which nothing else loads.
    private void parseTexts() {
        if (guard7 != SplashCanvas.keyTable[7]) return;
        loadFont();
    }

    // Before /bt.d: the empty card piles (storage and shop hold no Vectors yet), then the
    // unit images 81..104 from /tu.png and their colour variants from /bu.plt.
    private void prepareData() {
        if (guard1 != SplashCanvas.keyTable[1]) return;
        initPiles();
        loadImages();
    }

    // Fills row row of a skill list: cmds[row] the icon, cmds[row + 6] the name and cmds[row + 12] the level of
    // skill slot (stat 6 + slot) of unit owner. True when that level is above mode; rows outside 0..5 only count.
    private boolean fillSkillRow(short[][] cmds, int unit, int row, int slot, int mode) {if (guard2 != SplashCanvas.keyTable[2]) return false;
        int level = units[unit].getStatLevel(6 + slot);
        // Mode 0 lists the learnt skills only; a negative mode lists all ten.
        if (level <= mode)
            return false;
        if (row >= 0 && row < 6) {
            // Icon and name are those of the pile of the same kind: slot 3 gives image 44 and text 186.
            cmds[row][1] = pileIcons[slot];
            cmds[row + 6][1] = (short) (183 + slot);
            if (row + 12 < cmds.length)
                cmds[row + 12][1] = (short) level;
        }
        return true;
    }

    // Hides row row of a skill list: its icon, name and level entries get -1.
    private void clearSkillRow(short[][] cmds, int row) {if (guard4 != SplashCanvas.keyTable[4]) return;
        for (int k = row; k < cmds.length && k <= row + 12; k += 6)
            cmds[k][1] = -1;
    }

    // A rebuilt list starts on its first row, and no key pressed or held for the screen before may
    // act on it (a held right key would otherwise flip through every tab).
    private void resetInputState() {if (guard6 != SplashCanvas.keyTable[6]) return;
        resetListCursor();
        keyState = 0;
        pressedKeys = 0;
        heldDirections = 0;
    }

    // Tab 1 detail rows in commands[8] for the skill under the cursor: [0] its name, [1] its level,
    // [2] its points towards the next level (stat % 100). All -1 when no skill is listed.
    private void showSkillDetails() {if (guard0 != SplashCanvas.keyTable[0]) return;
        Player3 unit = units[shownUnit];
        int kind = listedSkill();
        if (kind >= 10) {
            commands[8][0][1] = -1;
            commands[8][1][1] = -1;
            commands[8][2][1] = -1;
        } else {
            commands[8][0][1] = (short) (183 + kind);
            commands[8][1][1] = (short) unit.getStatLevel(6 + kind);
            commands[8][2][1] = (short) unit.getStatRemainder(6 + kind);
        }
        dirty = true;
    }

    // Tab 2 rows in commands[8]: [0] the unit's name, [1] its level, [2] its training points towards
    // the next level (stat 24 % 100, as showExperience shows after a fight).
    private void showLevelDetails() {if (guard3 != SplashCanvas.keyTable[3]) return;
        Player3 unit = units[shownUnit];
        commands[8][0][1] = (short) unit.getImageIndex();
        commands[8][1][1] = unit.stats[23];
        commands[8][2][1] = (short) unit.getStatRemainder(24);
        dirty = true;
    }

    // commands[15][0] on the lanes screen: what one building of the kind under the cursor gives its
    // side's units (buildingTypes from column 7: count, then attribute and value pairs), a line each in
    // dynamic line textDynamic + 1, built like showItemDetails does. -1 when the lane has none.
    private void showBuildingDetails() {if (guard5 != SplashCanvas.keyTable[5]) return;
        int kind = 0;
        // Rows list the kinds with a count in kind order, so cardIndex 1 is the second counted kind.
        for (int seen = 0; kind < 8; kind++)
            if (laneCounts[kind] > 0 && seen++ == cardIndex)
                break;
        if (kind >= 8) {
            commands[15][0][1] = -1;
            dirty = true;
            return;
        }
        byte[] cell = buildingTypes[kind];
        int drawSlot = textDynamic + 1;
        int index = 0;
        for (int i = 0; i < cell[7] && index < lengths[drawSlot]; i++) {
            int attr = cell[8 + (i << 1)];
            // Names exist for attributes 0 to 13 only (121 to 134); lines from 135 are card texts.
            if (attr >= 14)
                continue;
            int line = textListStart + index;
            drawTable[indexTable[drawSlot] + index] = (short) line;
            // Name, then the signed value in colour 1, with code 12 after attributes 3 to 5.
            int len = writeLine(121 + attr, line, 0, (byte) 127);
            codeBuf[drawStart[line] + --len] = controlMark;
            codeBuf[drawStart[line] + ++len] = 1;
            int end = len++ + writeNumber(line, len, cell[9 + (i << 1)], true, (byte) 126);
            if (attr >= 3 && attr <= 5)
                codeBuf[drawStart[line] + end++] = 12;
            codeBuf[drawStart[line] + end] = controlMark;
            codeBuf[drawStart[line] + ++end] = 0;
            codeBuf[drawStart[line] + ++end] = 126;
            index++;
        }
        for (; index < lengths[drawSlot]; index++)
            drawTable[indexTable[drawSlot] + index] = -1;
        commands[15][0][1] = (short) drawSlot;
        dirty = true;
    }
}
