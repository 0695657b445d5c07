import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
    private static long baseTime;
    public Thread thread;
    public boolean running;
    private WindowSelector dialogPanel;
    private WindowSelector activePanel;
    private int activeIndex;
    private int activeOffset;
    private boolean dirty;
    public int cursor;
    public final byte[][] slots = new byte[10][2];
    public Player3[] units;
    public int index;
    private int[] counters;
    public final byte[][] extraData;
    public static int frameCounter;
    public byte[][][] map;
    private boolean autoMove;
    public short currentState;
    public Player2[] actors;
    public int side;
    private int counter;
    private Image[] images;
    private Image background;
    private Image background2;
    private Image buttonImage;
    private Image[] frameImages;
    private Graphics[] frameGraphics;
    private int frameIndex;
    private int lastScrollX;
    private int lastScrollY;
    private int cameraX;
    private int cameraY;
    public short mapWidth2;
    public short levelState;
    private int attackerSlot;
    private byte battlePhase;
    private boolean canDraw;
    private boolean alertShown;
    private byte musicState;
    private byte scrollOffset;
    private short[][] animState;
    private int activeSide;
    private boolean done;
    private boolean scripted;
    private boolean dirty2;
    private Vector[] activeGroups;
    private short[][][] commands;
    private byte countUsed;
    private int cardIndex;
    private int groupIndex;
    private int actionIndex;
    private int[] palette;
    private short dragStartX;
    private short currentValue;
    private short lastY;
    private short autoRepeat;
    private short repeatPos;
    private short boxWidth;
    private short boxHeight;
    private short repeatTable;
    private short inputMode;
    private int enemyId;
    private int offY;
    private int enemyTimer;
    private int cols;
    private int hoverId;
    private short[] overlayA;
    private short[] overlayB;
    private byte fadeLevel;
    public static int guard0 = 50164;
    public static int guard1 = 56495;
    public static int guard3 = 22323;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;

    // Redraws a block of map tiles (in tile units) into the current scroll buffer.
    private void redrawTiles(int startX, int startY, int width, int height)
    {
        if(guard5 != SplashCanvas.keyTable[5])
        {
            return;
        }

        // Does nothing unless guard5 equals SplashCanvas.keyTable[5]; every method here starts
        // with the same kind of check against its own guard.
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.frameGraphics[this.frameIndex]);
        if(startX < 0)
        {
            startX = 0;
        }

        if(startY < 0)
        {
            startY = 0;
        }

        // Ends are clamped to the map (mapWidth2 columns, levelState rows), so callers may pass
        // counts that run past the edge. Starts are clamped only at zero.
        int endX;
        if((endX = startX + width) > this.mapWidth2)
        {
            endX = this.mapWidth2;
        }

        int endY;
        if((endY = startY + height) > this.levelState)
        {
            endY = this.levelState;
        }

        for(int tileX = startX; tileX < endX; ++tileX)
        {
            for(int tileY = startY; tileY < endY; ++tileY)
            {
                int screenX = (short)(tileX * 22) - this.cameraX;
                int screenY = (short)(tileY * 22) - this.cameraY;
                byte tile;
                // The tile sheet is 5 tiles per row of 22 px. Tile 7 sits at sheetX 44, sheetY 22.
                int sheetX = (tile = this.map[tileX][tileY][0]) % 5 * 22;
                int sheetY = tile / 5 * 22;
                // The clip is set to one 22x22 cell and the whole sheet is drawn shifted so only
                // the chosen tile shows. The clip is reset right after so later drawing is not cut
                // to that cell.
                this.frameGraphics[this.frameIndex].setClip(screenX, screenY, 22, 22);
                this.frameGraphics[this.frameIndex].drawImage(this.buttonImage, screenX - sheetX, screenY - sheetY, 0);
                this.frameGraphics[this.frameIndex].setClip(0, 0, 176, 208);
                // Overlays are drawn only while side 0 is active. Format 4444 is the 16-bit ARGB
                // 4444 type of DirectGraphics.
                if(this.side == 0)
                {
                    if(this.map[tileX][tileY][3] >= 0 && this.map[tileX][tileY][1] == -1)
                    {
                        directGraphics.drawPixels(this.overlayA, true, 0, 22, screenX, screenY, 22, 22, 0, 4444);
                    }

                    if(this.map[tileX][tileY][3] <= -2)
                    {
                        directGraphics.drawPixels(this.overlayB, true, 0, 22, screenX, screenY, 22, 22, 0, 4444);
                    }
                }
            }
        }

        this.frameGraphics[this.frameIndex].setClip(0, 0, 176, 208);
    }

    private void refreshScroll()
    {
        if(guard0 != SplashCanvas.keyTable[0])
        {
            return;
        }

        // 9x11 tiles (198x242 px) cover the 176x208 screen even when the camera sits up to 21 px
        // into a tile. Recording the scroll position afterwards keeps paint from shifting this
        // buffer again.
        this.redrawTiles(this.cameraX / 22, this.cameraY / 22, 9, 11);
        this.lastScrollX = this.cameraX;
        this.lastScrollY = this.cameraY;
    }

    private final void drawIconPanel(Graphics graphics, int value, int[] ids)
    {
        if(guard7 != SplashCanvas.keyTable[7])
        {
            return;
        }

        this.paintLevel(graphics);
        this.drawPanel(graphics, this.activePanel, this.activeIndex, this.activeOffset, false, value, ids);
    }

    public final void paint(Graphics graphics)
    {
        if(guard3 != SplashCanvas.keyTable[3])
        {
            return;
        }

        // A positive delta means the camera moved left or up since the buffer was last drawn.
        int deltaX = this.lastScrollX - this.cameraX;
        int deltaY = this.lastScrollY - this.cameraY;
        if(deltaX != 0 || deltaY != 0)
        {
            // Shift the previous buffer into the other one, then redraw the uncovered strips.
            int nextFrame = (this.frameIndex + 1) % 2;
            this.frameGraphics[nextFrame].setClip(0, 0, 176, 208);
            // The old buffer is copied into the other one, offset by the delta. Only the strips
            // the shift uncovered need redrawing. Copying within one image would overlap source
            // and target.
            this.frameGraphics[nextFrame].drawImage(this.frameImages[this.frameIndex], deltaX, deltaY, 0);
            this.frameIndex = nextFrame;
            int shiftX = this.lastScrollX - this.cameraX;
            int shiftY = this.lastScrollY - this.cameraY;
            if(shiftX != 0)
            {
                int left = this.cameraX;
                // When the camera moves right, the uncovered strip is at the right edge. With
                // cameraX 100 and shiftX -10, the strip starts at 266, which is column 12.
                if(shiftX < 0)
                {
                    left = this.cameraX + 176 + shiftX;
                }

                int firstCol = left / 22;
                int firstRow = this.cameraY / 22;
                int lastCol = (left + Math.abs(shiftX)) / 22;
                // The row count is an absolute end row, so it may be larger than needed;
                // redrawTiles clamps it to the map.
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

        // These states draw panels only when dirty is set, and the flag is cleared below. Anything
        // they paint stays on screen until the next dirty frame.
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
                this.drawPanel(graphics, this.activePanel, this.activeIndex, this.activeOffset, false, -1, null);
                break;

            // Falls through so the panel is drawn on top of the background.
            case 60:
                graphics.drawImage(this.background, 0, 0, 20);
            case 61:
            case 66:
            case 67:
            case 68:
                this.drawPanel(graphics, this.activePanel, this.activeIndex, this.activeOffset, false, -1, null);
                break;

            case 62:
            case 63:
                this.drawFrame(graphics, 4, 4, 166, 198);
                this.drawWrapped(graphics, this.repeatTable, this.repeatPos, 10, 10, this.boxWidth, this.boxHeight, 4, 16777215);
                graphics.setClip(0, 0, 176, 208);
                if(this.currentValue < this.lastY)
                {
                    this.drawMarker(graphics, 10 + this.boxWidth + 8, 10, 6, this.boxHeight, this.dragStartX, this.lastY + 1, 16776960);
                }
                break;

            case 75:
                this.drawPanel(graphics, this.dialogPanel, 88, 104, false, -1, null);
                break;

            case 210:
                this.fillScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[16]);
                this.drawCommands(graphics, this.commands[6]);
                break;

            case 503:
                this.paintLevel(graphics);
                graphics.setClip(0, 0, 176, 208);
                this.drawFrame(graphics, 12, 36, 72, 136);
                this.drawFrame(graphics, 91, 36, 72, 136);
                // Commands 11 to 13 use coordinates relative to the left frame at (12, 36).
                // Subtracting the current translation returns to the origin whatever it had
                // reached.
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
                this.fillScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[0]);
                this.drawCommands(graphics, this.commands[1]);
                this.drawCommands(graphics, this.commands[2]);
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
                this.drawIconPanel(graphics, -1, null);
                break;

            case 508:
                this.drawIconPanel(graphics, 533, this.counters);
                break;

            case 510:
            case 511:
            {
                this.paintLevel(graphics);
                this.fillScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[0]);
                this.drawCommands(graphics, this.commands[6]);
                this.drawCommands(graphics, this.commands[2]);
                this.drawCommands(graphics, this.commands[5]);
                this.drawCommands(graphics, this.commands[3]);
                int size;
                // A scroll marker is shown only when the group holds more than 6 entries.
                if((size = this.activeGroups[this.groupIndex].size()) > 6)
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
                this.fillScreen(graphics, 0);
                this.drawCommands(graphics, this.commands[0]);
                this.drawCommands(graphics, this.commands[6]);
                this.drawCommands(graphics, this.commands[2]);
                this.drawCommands(graphics, this.commands[14]);
                this.drawCommands(graphics, this.commands[15]);
                if(this.countUsed > 6)
                {
                    this.drawMarker(graphics, this.commands[0][2][2] + this.commands[0][2][4] - 5,
                                    this.commands[0][2][3] + 5, 5,
                                    this.commands[0][2][5] - 5 - 5, this.cardIndex,
                                    this.countUsed, 16777215);
                }

                this.drawSelector(graphics);
                break;

            case 518:
                this.drawIconPanel(graphics, 534, this.counters);
                break;

            default:
                break;
            }

            this.dirty = false;
        }

        // Unlike the switch above, this one runs on every frame.
        switch(this.currentState)
        {
        case 20:
        case 25:
            this.fillScreen(graphics, 16777215);
            if(this.background2 != null)
            {
                graphics.drawImage(this.background2, 88, 104, 3);
            }

            graphics.setColor(0);
            graphics.drawRect(42, 180, 91, 8);
            // fadeLevel runs from 0 to 6 across the 88 px bar, so level 3 fills 44 px.
            graphics.fillRect(44, 182, 88 * this.fadeLevel / 6, 5);
            break;

        case 26:
            graphics.drawImage(this.background, 0, 0, 20);
            break;

        case 29:
        case 160:
        case 501:
        case 504:
            this.paintLevel(graphics);
            if(this.side == 0)
            {
                this.paintCursor(graphics);
                this.drawStatus(graphics);
            }
            break;

        case 30:
        {
            // Minimap: terrain, buildings and blinking units, 6 pixels per tile.
            this.paintLevel(graphics);
            // The minimap is centered at 6 px per tile. A 20-column map is 120 px wide, so originX
            // is 28.
            int originX = (176 - 6 * this.mapWidth2) / 2;
            int originY = (208 - 6 * this.levelState) / 2;
            this.drawFrame(graphics, originX - 1, originY - 1, 6 * this.mapWidth2 + 1,
                           6 * this.levelState + 1);
            graphics.setColor(6579200);
            graphics.fillRect(originX, originY, 6 * this.mapWidth2, 6 * this.levelState);
            // Units blink between bright and dark colors every 500 ms of baseTime.
            boolean blink = baseTime / 500L % 2L == 1L;
            // Color value 1 means "draw nothing" for fill, outline and unit marks below.
            int fillColor = 1;
            int unitColor = 1;
            int cellX = originX;
            for(int tileX = 0; tileX < this.mapWidth2; ++tileX)
            {
                int cellY = originY;
                for(int tileY = 0; tileY < this.levelState; ++tileY)
                {
                    switch(this.getTileCost(tileX, tileY))
                    {
                    case 2:
                    case 8:
                        fillColor = 11184810;
                        break;

                    case 3:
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
                        // Buildings of type 10 get a gray fill and no outline. Other buildings are
                        // outlined by owner: 0 blue, 1 red, 2 green, any other white.
                        if(this.extraData[building][2] != 10)
                        {
                            switch(this.extraData[building][3])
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

                    if(unitColor != 1)
                    {
                        graphics.setColor(unitColor);
                        // The unit mark is a plus sign: a 2 px vertical bar and a 2 px horizontal
                        // bar through the 6x6 cell.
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
            // musicState shakes the battle view vertically. It goes 1, then -1, then 0, so the
            // view moves down one frame, up the next, then settles.
            graphics.translate(0, 35 + this.musicState);
            if(this.musicState > 0)
            {
                this.musicState = (byte)(-this.musicState);
            }
            else if(this.musicState < 0)
            {
                this.musicState = 0;
            }

            // Anchor 24 is RIGHT|TOP and 20 is TOP|LEFT. The two halves of images[28] meet at x 88
            // when scrollOffset is 10, and images[27] shows only when scrollOffset is 0.
            graphics.drawImage(this.images[28], 88 - this.scrollOffset + 10, 103, 24);
            graphics.drawImage(this.images[28], 88 + this.scrollOffset - 10, 103, 20);
            if(this.scrollOffset == 0)
            {
                graphics.drawImage(this.images[27], 88, 103, 17);
            }

            // In phase 5 the other side is hidden unless flag bit 4 is set or canDraw is true.
            if(this.battlePhase != 5 || (this.animState[this.activeSide][3] & 4) != 0 || this.canDraw)
            {
                this.drawSprites(graphics, otherSide);
            }

            this.drawSprites(graphics, this.activeSide);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            this.drawUnitLabel(graphics, this.animState[0][4], 38 - this.scrollOffset, 180);
            graphics.setClip(0, 0, 176, 208);
            this.drawUnitLabel(graphics, this.animState[1][4], 98 + this.scrollOffset, 180);
            // A white flash covers one frame and is then cleared. It starts the shake unless the
            // active unit's stats[4] is 6.
            if(this.alertShown)
            {
                graphics.setClip(0, 0, 176, 208);
                this.fillScreen(graphics, 16777215);
                this.alertShown = false;
                if(this.units[this.animState[this.activeSide][4]].stats[4] != 6)
                {
                    this.musicState = 1;
                }
            }

            switch(this.battlePhase)
            {
            case 0:
                if((this.animState[this.activeSide][3] & 0x40) != 0)
                {
                    this.drawLineInRect(graphics, 152, 88, 30, 1, 16777215);
                }
                break;

            case 5:
            {
                // Message precedence is bit 8, then bit 0x10, then bit 4. With none of them set,
                // no message is drawn.
                int textId;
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

            // Falls through, so phase 7 shows the attacker text as well as the phase 6 text and
            // commands.
            case 7:
                graphics.setClip(0, 0, 176, 208);
                this.drawWrapped(graphics, this.attackerSlot, 0, 88, 80, 117, 40, 1, 16777215);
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
            this.done = true;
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
            // The return value of drawWrapped is stored in autoRepeat for later input handling.
            this.autoRepeat = this.drawWrapped(graphics, this.dragStartX, this.repeatPos, 7, 137, 162,
                                               44, 4, 16777215);
            break;

        case 2:
            this.drawLabel(graphics, this.enemyId, this.offY, 88, 104);
            break;

        case 3:
            this.drawFrame(graphics, 4, 4, 166, 198);
            this.drawWrapped(graphics, this.enemyId, 0, 88, 104 - this.enemyTimer, 160, 208, 1, 16777215);
            break;

        case 4:
            // The box grows symmetrically around y 104. An enemyTimer of 20 gives a frame at y 79
            // that is 50 px tall.
            this.drawFrame(graphics, 25, 104 - this.enemyTimer - 5, 126, this.enemyTimer + this.enemyTimer + 10);
            this.drawWrapped(graphics, this.enemyId, 0, 88, 104 - this.enemyTimer, 116, this.enemyTimer + this.enemyTimer, 1, 16777215);
            break;

        default:
            break;
        }

        graphics.setClip(0, 0, 176, 208);
        // Corner sprites are drawn last so they stay above every state's drawing.
        this.drawSprite(graphics, this.cols, 10, 200, 3);
        this.drawSprite(graphics, this.hoverId, 166, 200, 3);
    }

    // Centered one-line message box with an optional icon after the text.
    private void drawLabel(Graphics graphics, int textId, int iconIndex, int x, int y)
    {
        if(guard6 != SplashCanvas.keyTable[6])
        {
            return;
        }

        // An icon adds 15 px for the image plus a 4 px gap to the width being centered.
        int width = this.measureLine(textId);
        if(iconIndex >= 0)
        {
            width += 15;
            width += 4;
        }

        int halfWidth = width / 2;
        // The shift binds after the addition, so the frame width is (halfWidth + 4) * 2. A width
        // of 60 gives a frame at x 54 that is 68 px wide.
        this.drawFrame(graphics, 88 - halfWidth - 4, 94, halfWidth + 4 << 1, 20);
        int textWidth = this.drawLineInRect(graphics, textId, 88 - halfWidth, 98, 4, 16777215) + 4;
        graphics.setClip(0, 0, 176, 208);
        if(iconIndex >= 0)
        {
            // The icon is centered vertically on y 104, 7 px past the end of the text.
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
        // Sides cycle 0, 1, 2 and skip actors whose cooldown is 13. At least one actor must have
        // another value, or this loop never ends.
        do
        {
            ++this.side;
            // Wrapping back to side 0 starts a new round. It clears autoMove and applies the state
            // timers before the next side is checked.
            if(this.side >= 3)
            {
                this.side = 0;
                this.autoMove = false;
                this.applyStateTimers(this.currentState);
            }
        }
        while(this.actors[this.side].cooldown == 13);
        // Only at the start of a round does the counter advance and all 40 units refresh their
        // derived values.
        if(this.side == 0)
        {
            ++this.counter;
            for(int unitIndex = 39; unitIndex >= 0; --unitIndex)
            {
                this.units[unitIndex].refreshDerived();
            }
        }

        // State 493 is entered on every turn change, including the first side of a new round.
        this.enterState((short) 493);
    }

    private int findIdleUnit(int start)
    {
        if(guard6 != SplashCanvas.keyTable[6])
        {
            return 0;
        }

        // The search is circular over the 40 units and starts after start, so 39 continues at 0.
        // It looks for a unit of the current side whose stats[26] is 0.
        int candidate = start;
        do
        {
            ++candidate;
            if(candidate >= 40)
            {
                candidate = 0;
            }
        }
        while(candidate != start && (this.units[candidate].stats[3] != this.side || this.units[candidate].stats[26] != 0));

        // start itself is never returned, even if it qualifies. -1 means no other unit matched.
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

        // Every piece of all three actors is restored before the current side updates. updateAll
        // therefore starts from restored frames for every piece on the board.
        for(int actorIndex = 0; actorIndex < 3; ++actorIndex)
        {
            Player2 actor;
            for(int pieceIndex = (actor = this.actors[actorIndex]).count - 1; pieceIndex >= 0; --pieceIndex)
            {
                Player2.board.units[actor.pieceIds[pieceIndex]].restoreFrame();
            }
        }

        this.actors[this.side].updateAll();
    }
}
