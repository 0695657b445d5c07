import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    public boolean active;
    private boolean dirty;
    public int status;
    public final byte[][] pairs = new byte[10][2];

    public Player3[] players;

    public int turn;
    public int phase;
    public byte[][] cardTable;
    public final byte[] buffer;

    public Vector messages;
    public short state;
    public short subState;

    public int coins;

    private Image[] imgBuffer;

    private int baseCol;

    private int attackerSlot;

    private int baseIndex;
    private boolean pending;
    public Vector[] buckets;

    private Vector[] altGroups;
    private Vector[] activeGroups;
    private short lastValue;
    private int mode;
    private short[][][] commands;
    private byte[] order;
    private short[] costTable;
    private short lastTile;
    private int cardIndex;
    private int scrollOffset2;
    private int groupIndex;
    private int cellInfo;
    private boolean hasExtra;
    private int[] palette;
    private int[] imageFlags;
    private short[] indexTable;
    private short[] drawTable;
    private byte[] lengths;
    private short[] drawStart;
    private short[] codeBuf;
    private byte drawMark;
    // Integrity keys, each compared against GuardKeys.keyTable before a method does its work
    public static int guard0 = 50164;
    /**
     * A null pile hides all four detail lines by setting their [1] to -1.
     */
    private void showCardDetails(byte[] pile) {if (guard1 != GuardKeys.keyTable[1]) return;
        if (pile == null) {
            for (int i = 0; i < 4; i++) {
                commands[3][i][1] = -1;
            }
        } else {
            byte cardId = pile[0];
            int index = 0;
            int indicator;

            if ((indicator = cardAttribute(cardId, 9) | cardAttribute(cardId, 8)) != 0) {
                index = writeIndicator(baseCol + 6, 0, indicator);
                codeBuf[drawStart[baseCol + 6] + index++] = 127;
            }

            writeCardLine(baseCol + 6, pile, index);

            commands[3][0][1] = 6;

            // In state 509 the title takes the palette index of the highlighted row, so a greyed
            // row also shows greyed here.
            if (lastValue == 509)
                commands[3][0][5] = commands[5][cardIndex - scrollOffset2][5];
            else
                commands[3][0][5] = 0;

            commands[3][1][1] = costTable[cardTable[cardId][0]];
            // A positive column 3 selects entry 12 + value, e.g. 2 gives 14; zero or less hides
            // the line.
            if (cardTable[cardId][3] > 0)
                commands[3][2][1] = (short) (12 + cardTable[cardId][3]);
            else
                commands[3][2][1] = -1;

            if (cardTable[cardId][0] >= 6 && cardTable[cardId][0] <= 8) {
                // Lines of these card types are copied from their prepared data line
                int drawSlot = attackerSlot + 1;
                int dataLine = 135 + (cardId - 58);
                int line;
                for (line = 0; line < lengths[dataLine] && line < lengths[drawSlot]; line++)
                    drawTable[indexTable[drawSlot] + line] = drawTable[indexTable[dataLine] + line];
                // Rows past the copied text are set to -1 so the slot keeps its fixed number of
                // rows.
                for (; line < lengths[drawSlot]; line++)
                    drawTable[indexTable[drawSlot] + line] = -1;
            } else {
                int drawSlot = attackerSlot + 1;
                index = 0;
                // Column 8 holds the effect count; two effects sit in columns 9-10 and 11-12.
                // Filling stops once the slot is full.
                for (int i = 0; i < cardTable[cardId][8] && index < lengths[drawSlot]; i++) {
                    // Effects are stored as (attribute, value) pairs starting at column 9
                    int effectAttr = cardTable[cardId][9 + (i << 1)];
                    // Attributes 8 and 9 are shown in the title indicator instead of as their own
                    // line.
                    if (effectAttr != 8 && effectAttr != 9) {
                        drawTable[indexTable[drawSlot] + index] = (short) (baseIndex + index);

                        int line = baseIndex + index;

                        int value = cardTable[cardId][9 + (i << 1) + 1];

                        boolean aura = effectAttr == 3 || effectAttr == 4 || effectAttr == 5;

                        int len = writeLine(121 + effectAttr, line, 0, (byte) 127);

                        // The last code writeLine produced is replaced by drawMark and 1; drawMark
                        // and 0 close the value at the end of the line.
                        codeBuf[drawStart[line] + --len] = drawMark;
                        codeBuf[drawStart[line] + ++len] = 1;

                        // len++ yields the position of the 1, and the number is written one
                        // position after it.
                        int end = len++ + writeNumber(line, len, value, true, (byte) 126);

                        if (aura)
                            codeBuf[drawStart[line] + end++] = 12;

                        codeBuf[drawStart[line] + end] = drawMark;
                        codeBuf[drawStart[line] + ++end] = 0;
                        codeBuf[drawStart[line] + ++end] = 126;
                        index++;
                    }
                    // The range line from columns 4 and 5 goes in as the second row, and only when
                    // exactly one effect line came before it.
                    if (index == 1 && cardTable[cardId][4] > 0) {
                        drawTable[indexTable[drawSlot] + index] = (short) (baseIndex + index);

                        int line = baseIndex + index;

                        int len = writeLine(120, line, 0, (byte) 127);

                        codeBuf[drawStart[line] + len] = drawMark;
                        codeBuf[drawStart[line] + ++len] = 1;
                        len++;

                        // Equal bounds give one number; 2 and 5 give 2, code 11, then 5.
                        int end = writeRange(line, len, cardTable[cardId][4], cardTable[cardId][5]);
                        codeBuf[drawStart[line] + ++end] = drawMark;
                        codeBuf[drawStart[line] + ++end] = 0;
                        codeBuf[drawStart[line] + ++end] = 126;
                        index++;
                    }
                }
                // Add blank lines
                for (; index < lengths[drawSlot]; index++)
                    drawTable[indexTable[drawSlot] + index] = -1;
            }
            commands[3][3][1] = (short) (attackerSlot + 1);
        }
        dirty = true;
    }

    /**
     * Refills altGroups from order, where -128 separates groups. With order {a, b, -128, c, -128,
     * d} and mana 2, a, b and c are added and d is not.
     */
    private void resetTileIndexes(int mana) {if (guard0 != GuardKeys.keyTable[0]) return;
        for (int i = 0; i < altGroups.length; i++)
            altGroups[i].removeAllElements();
        int index = 0;
        for (int i = 0; index < mana && i < order.length; i++) {
            if (order[i] != -128)
                addToPile(altGroups, addEntry(order[i]));
            else
                index++;
        }
    }

    private void initPiles() {
        if (guard7 != GuardKeys.keyTable[7]) return;
        for (int i = 0; i < 10; i++) {
            buckets[i] = new Vector(10);
            altGroups[i] = new Vector(10);
        }
    }

    /**
     * The card's column 0 picks the pile, so every card type must be below 10.
     */
    public final void addToPile(Vector[] piles, int line) {
        if (guard5 != GuardKeys.keyTable[5]) return;
        byte[] pile = (byte[]) messages.elementAt(line);
        piles[cardTable[pile[0]][0]].addElement(pile);
    }

    private byte[] takeFromPile(Vector[] piles, int i, int searchValue) {if (guard6 != GuardKeys.keyTable[6]) return null;
        byte[] ret;
        if ((ret = peekFromPile(piles, i, searchValue)) != null) {
            piles[i].removeElementAt(searchValue);
        }
        return ret;
    }

    private byte[] peekFromPile(Vector[] piles, int i, int searchValue) {if (guard1 != GuardKeys.keyTable[1]) return null;
        byte[] ret = null;
        if (cardIndex < piles[i].size()) {
            ret = (byte[]) piles[i].elementAt(searchValue);
        }
        return ret;
    }

    /**
     * Wraps i into 0..count-1, where count is 9 without the extra pile: -1 becomes 8. Returns the
     * wrapped index.
     */
    private int selectPile(Vector[] piles, int i) {if (guard0 != GuardKeys.keyTable[0]) return 0;
        int count = 10;
        boolean cmd = true;
        if (!hasExtra)
            count--;
        int j = i;
        if (j >= count)
            j = 0;
        else if (j < 0)
            j = count - 1;
        // A negative mode enables every pile; mode 2 enables only pile 5 when stat 11 is positive;
        // a mode above 2 enables only pile 8; other modes enable piles 0-4, 6, 7 and 9 when stat
        // 6+j is positive.
        if (mode >= 0) {
            cmd = false;
            if (mode == 2) {
                if (j == 5)
                    if (players[cellInfo].stat(11) > 0)
                        cmd = true;
                    else
                        cmd = false;
            } else {
                if (mode > 2) {
                    if (j == 8)
                        cmd = true;
                } else {
                    if (j < 5 || j == 9 || j == 7 || j == 6)
                        cmd = players[cellInfo].stat(6 + j) > 0;
                }
            }
        }
        resetCursor();

        setPileCommands(piles);
        commands[2][0][1] = (short) (183 + j);
        commands[2][1][1] = costTable[j];
        if (cmd)
            commands[2][0][5] = 0;
        else
            commands[2][0][5] = 2;
        dirty = true;

        // This must follow the colour choice above, because each row copies commands[2][0][5].
        fillVisibleCards(piles, j, 0);

        showCardDetails(peekFromPile(piles, j, cardIndex));
        return j;
    }

    private void resetCursor() {if (guard1 != GuardKeys.keyTable[1]) return;
        cardIndex = 0;
        scrollOffset2 = 0;
    }

    private void updateLastValue(short next) {if (guard5 != GuardKeys.keyTable[5]) return;
        // The current state is saved before the change, so the 509 checks refer to the previous
        // state.
        lastValue = state;
        enterState(next);
    }

    private void setFocusCommand(int picFocusIndex) {if (guard3 != GuardKeys.keyTable[3]) return;
        commands[6][0][1] = (short) picFocusIndex;
        commands[6][1][1] = -1;
        commands[6][2][1] = -1;
        commands[2][1][1] = -1;
        dirty = true;
    }

    private void setPileCommands(Vector[] piles) {if (guard1 != GuardKeys.keyTable[1]) return;
        int label = 160;
        if (piles == buckets)
            label = 159;
        commands[6][0][1] = (short) label;
        commands[6][2][1] = 50;
        commands[6][1][1] = lastTile;
        dirty = true;
    }

    private void writeCardLine(int line, byte[] cardInfo, int index) {if (guard7 != GuardKeys.keyTable[7]) return;
        byte card = cardInfo[0];

        // If column 6 is positive, a count from cardInfo[1] is appended after codes 127, 35 and
        // drawMark 3.
        int pos = writeLine(card + 48, line, index, (byte) 126);

        if (cardTable[card][6] > 0) {
            codeBuf[drawStart[line] + --pos] = 127;
            codeBuf[drawStart[line] + ++pos] = 35;
            codeBuf[drawStart[line] + ++pos] = drawMark;
            codeBuf[drawStart[line] + ++pos] = 3;
            pos++;
            writeNumber(line, pos, cardInfo[1], false, (byte) 126);
        }
    }

    private int writeRange(int line, int start, int from, int to) {if (guard2 != GuardKeys.keyTable[2]) return 0;
        int pos = start + writeNumber(line, start, from, false, (byte) 127);

        pos--;
        if (from != to) {
            codeBuf[drawStart[line] + pos] = 11;
            pos += writeNumber(line, pos + 1, to, false, (byte) 127);
        }

        pos--;

        return pos;
    }

    private void fillVisibleCards(Vector[] piles, int j, int offset) {if (guard6 != GuardKeys.keyTable[6]) return;
        // All six rows are cleared first so a short pile leaves the rest blank. Rows 6-11 hold the
        // matching prices.
        for (int i = 0; i < 6; i++) {
            commands[5][i][1] = -1;
            commands[5][i][5] = commands[2][0][5];
            commands[5][i + 6][1] = 0;
        }

        for (int i = 0; i < 6 && i < piles[j].size(); i++) {
            byte[] entry = (byte[]) piles[j].elementAt(offset + i);
            byte card = entry[0];
            writeCardLine(baseCol + i, entry, 0);
            commands[5][i][1] = (short) i;
            // A row is greyed in state 509 when it is not already greyed and the stat is below
            // column 3, or, in altGroups, when its price exceeds lastTile.
            if (lastValue != 509 || commands[5][i][5] != 0 || players[cellInfo].stat(6 + j) >= cardTable[card][3]) {
                if (piles != altGroups || itemPrice(entry) <= lastTile)
                    ;
                else {
                    commands[5][i][5] = 2;
                }
            } else {
                commands[5][i][5] = 2;
            }
            int value = -itemPrice(entry);
            // A price of 30 shows 15 for buckets and -30 for other piles, matching addCardValue
            // adding half and subtractCardValue taking the full price.
            if (piles == buckets)
                value /= -2;
            commands[5][i + 6][1] = (short) value;
        }
        dirty = true;
    }

    private void addCardValue(byte[] item) {if (guard2 != GuardKeys.keyTable[2]) return;
        lastTile += itemPrice(item) / 2;
    }

    private void subtractCardValue() {if (guard4 != GuardKeys.keyTable[4]) return;
        byte card[] = (byte[]) activeGroups[groupIndex].elementAt(cardIndex);
        lastTile -= itemPrice(card);
    }

    private boolean moveCursor(short flag, int j) {if (guard3 != GuardKeys.keyTable[3]) return false;
        // A count of zero or less acts as 1, so an empty list keeps the cursor at 0.
        if (j <= 0)
            j = 1;
        // Bit 4 moves up and bit 8 moves down; any other flag changes nothing and returns false.
        if ((flag & 4) != 0)
            cardIndex--;
        else if ((flag & 8) != 0)
            cardIndex++;
        else
            return false;
        if (cardIndex < 0)
            cardIndex = j - 1;
        else if (cardIndex >= j)
            resetCursor();
        // Keeps the cursor inside six visible rows: cardIndex 7 gives scrollOffset2 2.
        if (scrollOffset2 > cardIndex)    // Card selected is above the screen
            scrollOffset2 = cardIndex;
        else if (scrollOffset2 <= cardIndex - 6 + 1)  // Card selected is below screen
            scrollOffset2 = cardIndex - 6 + 1;
        return true;
    }

    private void drawCommands(Graphics g, short commands[][]) {if (guard7 != GuardKeys.keyTable[7]) return;
        for (int i = 0; i < commands.length; i++) {
            // Entries with a negative [1] are skipped, except type 6, which returns by itself only
            // when [1] is 0.
            if (commands[i][1] >= 0 || commands[i][0] == 6)
                switch (commands[i][0]) {
                    case 1:
                        g.drawImage(imgBuffer[commands[i][1]], commands[i][2], commands[i][3], imageFlags[commands[i][6]]);
                        break;
                    case 11:
                        g.drawImage(imgBuffer[commands[i][1]], commands[i][2], commands[i][3], 20);
                        if (commands[i][4] != 0) {
                            int marker = 20;
                            if (commands[i][4] < 0)
                                marker = 18;
                            // A positive [4] shows image 20 and a negative one image 18, near the
                            // right end of an 80-pixel-wide entry.
                            g.drawImage(imgBuffer[marker], commands[i][2] + 80 - 12, commands[i][3] + 3, 24);
                        }
                        break;
                    case 2:
                        drawLineInRect(g, commands[i][1], commands[i][2], commands[i][3], imageFlags[commands[i][6]], palette[commands[i][5]]);
                        break;
                    case 4:
                        drawWrapped(g, commands[i][1], 0, commands[i][2], commands[i][3], commands[i][4], commands[i][5], imageFlags[commands[i][6]], 16777215);
                        break;
                    case 5:
                        drawTextLine(g, commands[i][1], commands[i][2], commands[i][3], imageFlags[commands[i][6]], false, palette[commands[i][5]]);
                        break;
                    case 6:
                        if (commands[i][1] == 0)
                            break;
                        drawTextLine(g, commands[i][1], commands[i][2], commands[i][3], imageFlags[commands[i][6]], true, palette[commands[i][5]]);
                        break;
                    case 10:
                        drawLabel(g, commands[i][1], commands[i][2], commands[i][3]);
                        break;
                    case 7:
                        // Five icons 14 pixels apart; with [1]=3 the images are 13, 14, 15, 12,
                        // 12.
                        for (int k = 0; k < 5; k++) {
                            if (k < commands[i][1])
                                g.drawImage(imgBuffer[13 + k], commands[i][2] + k * 14, commands[i][3], imageFlags[commands[i][6]]);
                            else
                                g.drawImage(imgBuffer[12], commands[i][2] + k * 14, commands[i][3], imageFlags[commands[i][6]]);
                        }
                        break;
                    case 9:
                        g.setColor(palette[commands[i][5]]);
                        drawWord(g, baseCol + commands[i][1], 0, commands[i][2], commands[i][3]);
                        break;
                    case 14:
                        int playerNum = commands[i][1];
                        drawStatus(g, commands[i][2], commands[i][3], players[playerNum].stats[4], players[playerNum].total(true), players[playerNum].stats[3], imageFlags[commands[i][6]]);
                        break;
                    case 8:
                        g.setColor(palette[commands[i][6]]);
                        g.drawLine(commands[i][2], commands[i][3], commands[i][4], commands[i][5]);
                        break;
                    case 12:
                        // Bar 74 pixels wide: filled part, then the part given by [5] in grey
                        g.setColor(palette[commands[i][6]]);
                        g.drawRect(commands[i][2], commands[i][3], 74, 9);
                        // Example: [4]=80 and [5]=20 fill 44 pixels, then grey 14 pixels from
                        // x+44; the outline is drawn again afterwards so it stays on top of the
                        // fills.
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
                        // A value above 1 fills with palette[8] and outlines in colour [6]; 1 only
                        // fills; 0 only outlines. The -1 keeps drawRect, which spans width+1
                        // pixels, inside [4] by [5].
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
            // The clip is reset to the full 176x208 screen after every entry, so a clip set while
            // drawing one entry never cuts off the next.
            g.setClip(0, 0, 176, 208);  // Full screen
        }
    }

    private void drawSelector(Graphics g) {if (guard5 != GuardKeys.keyTable[5]) return;
        // Rows are 17 pixels apart from y 47: cardIndex 3 with offset 1 gives y 81.
        int selectorY = 17 * (cardIndex - scrollOffset2);
        g.setColor(palette[9]);
        g.drawRect(4, 47 + selectorY, 167, 15);
        g.drawImage(imgBuffer[63], 6, 47 + selectorY + 1, 24);
        g.drawImage(imgBuffer[63], 169, 47 + selectorY + 1, 20);
    }

    public static int guard1 = 56495;
    public static int guard2 = 45967;
    public static int guard3 = 22323;
    public static int guard4 = 33970;
    public static int guard5 = 3547;
    public static int guard6 = 301;
    public static int guard7 = 36992;
}
