#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources (or the folder given as the first
argument). Run from anywhere: python3 tools/make_resources.py

Four parts, each with its own notes below: art and sound placeholders, /bt.d (the card table, the
shop order and the UI command lists), /texts.res with the font /fnt, and the levels.
"""

import os
import struct
import sys
import zlib


# ==================================================================================================
# Art and sound placeholders: flat-colour images and silence, at the sizes and layouts the reading
# code in GameScreen.java expects. Line numbers refer to GameScreen.java.
#
# Colours tell kinds apart: side 0 blue, side 1 red, side 2 green; buildings brown, flags in their
# side's colour, menu frame parts gold, icons orange/cyan, stars yellow, anything with no known use
# grey.
#
# Files (all integers big-endian, as DataInputStream reads them):
#
# /p.hdr   loadResources(0): short count, then count entries of
#          short id, 8 unused bytes (read with readLong and dropped), short size.
# /p.pak   the count PNGs back to back, in header order; each becomes images[id]. The buffer is
#          sized from the FIRST entry, so the largest PNG comes first. Ids 0..80 (everything the
#          drawing code takes from images[] below 81) and 105 (sheetImages[10], the unit sheet drawn
#          for ci 10, which loadImages does not fill; it is last so an images array shorter than
#          106 only loses that one). Sizes and colours by kind are in PAK below; the cursor
#          (23..25) is a yellow ring with a transparent inside (tRNS); ids with no known drawing
#          use are 12 x 12 grey.
# /1.png   loadImage(1): the title image of the loading screen, drawn centred at (88, 104),
#          128 x 48 (above the loading bar at y 180).
# /2.png   loadImage(2) (background): 176 x 208, drawn at (0, 0) in states 26 and 60.
# /3.png   loadImage(3) (tileSheet): the map tile sheet, 5 tiles of 22 x 22 a row,
#          12 rows (tile values 0..59; terrainClass reads values up to 50 and beyond). Each tile is
#          flat in the colour of its terrainClass class.
# /tu.png  loadImages: 10 PNGs, each an int length then the PNG bytes, into images[81..104]. The
#          first 7 (unit sheets 0..6, side 0) are each followed by two patches, an int length then
#          a whole PLTE chunk (length, type, data, CRC) that copyInto writes at byte 33, right after
#          IHDR: the side 1 and side 2 colours. So these PNGs are 8-bit indexed with PLTE right
#          after IHDR, and each patch has the same length as that PLTE (at most 130 bytes,
#          patchBuffer). Each sheet is one 20 x 20 part. Sheets 7..9 are one image each (drawSprite
#          forces role 0 from ci 7), in purple.
# /bu.plt  7 x 3 patches in the same form (int length, whole PLTE chunk): battle images lpp_0..6,
#          sides 0, 1, 2. loadBattleSheet applies variant 1 and 2 over byte 33; variant 0 is the file's
#          own PLTE.
# /lpp_N.png  loadBattleSheet(N, side, mirror), N 0..9: an int length, then that many bytes: an 8-bit
#          indexed PNG (IHDR, PLTE, IDAT, IEND) followed by 16 bytes. The IDAT holds one stored
#          deflate block (zlib header 2 bytes, block header 5 bytes), so the rows start 7 bytes
#          into the IDAT data, each a filter byte 0 and width index bytes (mirrorRows reverses
#          them in place, width at most 120, swapBuf). Of the 16 trailing bytes mirrorRows copies
#          the last 8, the adler32 and IDAT CRC of the MIRRORED image, over the originals; the
#          first 8 are not read and are zero. createImage gets length - 16 bytes. 32 x 40 pixels;
#          lpp_7..9 have no side variants (palettePatches holds 7), as tu.png.
# /tu.dat  readSpriteTable x 11 (unit sheets, drawSprite): short rectCount,
#          short pieceCount, rectCount x (src x, src y, w, h) bytes, pieceCount x (rect, dx, dy).
#          Each: one rect (0, 0, 20, 20) and 12 frames (Player3.frameRanges: 4 facings x 3,
#          frames 0..11; sheet 10 is indexed by unit type), all (0, 1, 0): the sprite stands in
#          the 22-pixel tile, 1 pixel in from its left.
# /bu.dat  readSpriteTable x 10 (battle images, drawSprites), same layout: one rect
#          (0, 0, 32, 40) and one piece (0, 36, 63), so side 0 stands at x 36..68 on the ground
#          line y 103 (images[28]) and side 1 mirrored at 108..140.
# /bu.frm  loadAnimTable: 10 groups (one per unit type), each a byte count of sequences, each a
#          byte count of entries, each a short (first piece) and a byte (delay). Each group: 8
#          sequences of [(0, 4), (1, 0)]: one frame showing piece 0 for delay 4, and the end mark
#          (advanceAnimFrame). Which sequence a battle plays is set by code not written yet, so 8 is
#          a plain margin.
# /0.wav .. /11.wav   silent PCM WAV, 8 kHz, 8-bit mono, 0.1 s.
# /12.mid, /13.mid    a format 0 MIDI file with one track holding only its end, one beat long.
# ==================================================================================================
# Side colours: images[sheetImages[sheet] + side] and loadBattleSheet(id, side, ...) pick by side.
SIDES = [(0x20, 0x40, 0xff), (0xff, 0x20, 0x20), (0x00, 0xc0, 0x00)]  # blue, red, green
NEUTRAL = (0xc0, 0xc0, 0xc0)
BUILDING = (0xa0, 0x60, 0x30)
GOLD = (0xe0, 0xc0, 0x40)
ICON = (0xff, 0x80, 0x00)
CARD = (0x00, 0xc0, 0xc0)
OTHER = (0x80, 0x80, 0x80)

# Tile sheet colours by terrainClass class 0..9, muted so units stand out.
TILE_CLASSES = [(0x98, 0xb0, 0x78), (0x70, 0x88, 0x58), (0xa8, 0xa0, 0x70), (0xb8, 0xa8, 0x88),
                (0x88, 0x80, 0x78), (0x68, 0x60, 0x58), (0x98, 0x80, 0x60), (0x60, 0x78, 0xa8),
                (0xd8, 0xd8, 0xd0), (0x30, 0x30, 0x40)]

# p.pak images by kind: ids, width, height, colour. What draws them:
PAK = [
    # buildings, buildingTypes[type][0], drawn on the tile's bottom centre
    ((0, 22, 26, 41, 68, 69, 70, 76, 77, 78, 79, 80), 22, 22, BUILDING),
    # softkey marks centred at (10, 200) and (166, 200): leftIcon and rightIcon (drawImageAt)
    ((2, 7, 8), 16, 12, NEUTRAL),
    # drawCommands type 7: five stars 14 pixels apart, 12 empty, 13..17 full
    ((12,), 12, 12, (0x80, 0x70, 0x00)),
    ((13, 14, 15, 16, 17), 12, 12, (0xff, 0xe0, 0x00)),
    # drawCommands type 11: the 18 / 20 marker at the right of an entry
    ((18, 20), 8, 8, (0xff, 0x00, 0xff)),
    # battle ground: two halves meeting at x 88, the middle piece between them
    ((27,), 20, 40, (0x50, 0x60, 0x28)),
    ((28,), 88, 40, (0x70, 0x80, 0x38)),
    # flags over buildings, 3 frames each: flagImages {29, 35, 32, 38} by owner,
    # so 29.. side 0, 35.. side 1, 32.. side 2, 38.. no owner
    ((29, 30, 31), 8, 10, SIDES[0]),
    ((35, 36, 37), 8, 10, SIDES[1]),
    ((32, 33, 34), 8, 10, SIDES[2]),
    ((38, 39, 40), 8, 10, NEUTRAL),
    # card kind icons, pileIcons, drawn from command lists
    ((42, 43, 44, 45, 46, 49, 55, 56, 57), 12, 12, CARD),
    # drawFrame: 62 the corners, 61 / 58 top and bottom marks, 59 / 60 side marks
    ((62,), 4, 4, GOLD),
    ((58, 61), 8, 4, GOLD),
    ((59, 60), 4, 8, GOLD),
    # drawMenu: 63 the arrows beside the chosen row, 65 / 64 top and bottom marks
    ((63,), 5, 9, GOLD),
    ((64, 65), 16, 6, GOLD),
    # scroll marks of the two frames in state 503
    ((66, 67), 9, 5, GOLD),
    # 71 the hp icon (drawUnitBadge) and text icon 8; 72..75 text icons 9..12
    # (images[textIconBase + code - 8], textIconBase 71; icon 13 is building 76)
    ((71,), 10, 10, (0xff, 0x60, 0x80)),
    ((72, 73, 74, 75), 10, 10, ICON),
]
CURSOR = (23, 24, 25)  # images[23 + blinkPhase], 24 x 24 drawn one pixel up-left

# Unit sheets 0..6 come in the three side colours; 7..9 and 10 (images[105]) have one image.
SINGLE = (0x90, 0x40, 0xc0)
SHEET10 = (0xa0, 0xa0, 0xa0)


def lighter(colour, t):
    """Colour of unit type t: the base colour lightened a little per type, so types differ."""
    return tuple(v + (255 - v) * t // 16 for v in colour)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def plte(colours):
    return chunk(b"PLTE", bytes(v for c in colours for v in c))


def png(width, height, colours, rows=None, stored=False, alpha=None):
    """8-bit indexed PNG, PLTE right after IHDR. rows: lists of palette indexes (default all 0).
    stored: the IDAT is one stored deflate block, as mirrorRows reads it."""
    if rows is None:
        rows = [[0] * width] * height
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    if stored:
        data = (b"\x78\x01" + struct.pack("<BHH", 1, len(raw), len(raw) ^ 0xffff) + raw
                + struct.pack(">I", zlib.adler32(raw)))
    else:
        data = zlib.compress(raw, 9)
    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += plte(colours)
    if alpha is not None:
        out += chunk(b"tRNS", bytes(alpha))
    return out + chunk(b"IDAT", data) + chunk(b"IEND", b"")


def with_length(data):
    return struct.pack(">I", len(data)) + data


def cursor():
    """A 2-pixel yellow ring; palette index 1 is transparent."""
    rows = [[0 if min(x, y, 23 - x, 23 - y) < 2 else 1 for x in range(24)] for y in range(24)]
    return png(24, 24, [(0xff, 0xff, 0x00), (0, 0, 0)], rows, alpha=[255, 0])


def tile_class(v):
    """terrainClass's class of tile value v."""
    for low, cls in ((50, 9), (47, 8), (37, 7), (35, 6), (28, 5), (21, 4), (19, 3), (10, 2), (5, 1)):
        if v >= low:
            return cls
    return 0


def tile_sheet():
    rows = [[tile_class(y // 22 * 5 + x // 22) for x in range(110)] for y in range(264)]
    return png(110, 264, TILE_CLASSES, rows)


def pak_images():
    """(id, png) for p.pak: the largest first, then by id, 105 last."""
    kinds = {}
    for ids, w, h, colour in PAK:
        for i in ids:
            kinds[i] = png(w, h, [colour])
    for i in CURSOR:
        kinds[i] = cursor()
    for i in range(81):
        kinds.setdefault(i, png(12, 12, [OTHER]))  # ids with no known drawing use
    entries = sorted(kinds.items())
    first = max(entries, key=lambda e: len(e[1]))
    entries.remove(first)
    return [first] + entries + [(105, png(20, 20, [SHEET10]))]


def lpp(t, colour):
    """loadBattleSheet's file for battle image t: the PNG, 8 unread zero bytes, then the adler32 and
    IDAT CRC of the mirrored image (the 8 bytes before the 12-byte IEND chunk)."""
    rows = [[0] * 32 for y in range(40)]
    image = png(32, 40, [colour], rows, stored=True)
    mirrored = png(32, 40, [colour], [r[::-1] for r in rows], stored=True)
    return with_length(image + bytes(8) + mirrored[-20:-12])


def sprite_table(rects, pieces):
    out = struct.pack(">hh", len(rects), len(pieces))
    return out + b"".join(bytes(r) for r in rects) + b"".join(bytes(p) for p in pieces)


def wav():
    samples = b"\x80" * 800
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt + b"data" + struct.pack("<I", len(samples)) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


def midi():
    track = b"\x60\xff\x2f\x00"  # after 96 ticks, end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def write_art(out):
    os.makedirs(out, exist_ok=True)
    files = {}

    pak = pak_images()
    files["p.hdr"] = struct.pack(">h", len(pak)) + b"".join(
        struct.pack(">h8sh", i, bytes(8), len(data)) for i, data in pak)
    files["p.pak"] = b"".join(data for i, data in pak)

    files["1.png"] = png(128, 48, [GOLD])
    files["2.png"] = png(176, 208, [(0x20, 0x28, 0x40)])
    files["3.png"] = tile_sheet()

    tu = b""
    for t in range(10):
        if t < 7:
            tu += with_length(png(20, 20, [lighter(SIDES[0], t)]))
            for side in (1, 2):
                tu += with_length(plte([lighter(SIDES[side], t)]))
        else:
            tu += with_length(png(20, 20, [lighter(SINGLE, t)]))
    files["tu.png"] = tu
    files["bu.plt"] = b"".join(with_length(plte([lighter(SIDES[side], t)]))
                               for t in range(7) for side in range(3))
    for t in range(10):
        files["lpp_%d.png" % t] = lpp(t, lighter(SIDES[0] if t < 7 else SINGLE, t))

    files["tu.dat"] = sprite_table([(0, 0, 20, 20)], [(0, 1, 0)] * 12) * 11
    files["bu.dat"] = sprite_table([(0, 0, 32, 40)], [(0, 36, 63)]) * 10
    sequence = bytes([2]) + struct.pack(">hb", 0, 4) + struct.pack(">hb", 1, 0)
    files["bu.frm"] = (bytes([8]) + sequence * 8) * 10

    for n in range(12):
        files["%d.wav" % n] = wav()
    files["12.mid"] = files["13.mid"] = midi()

    for name, data in files.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)


# ==================================================================================================
# bt.d: the card table, the shop order and the screen command lists.
#
# GameScreen.loadResources(1) reads /bt.d with a DataInputStream (big-endian shorts):
#
#     short typeCount                       72 card types, ids 0..71
#       per type: short length, then length signed bytes (one cardTable row)
#     short orderLength, then orderLength bytes   the shop order (GameScreen.shopStock)
#     short sequenceCount                   17 command lists (GameScreen.commands[0..16])
#       per list: short stepCount
#         per row: short valueCount, then valueCount shorts
#
# Card row (cardTable[id]), as the readers use it:
#     [0] kind 0..9: the pile it goes to (addToPile), the skill stat 6 + kind that levels it
#         (Player3.applySlotBonus, fillVisibleItems), its icon pileIcons[kind] (showItemDetails).
#         0 swords, 1 bows, 2 spears, 3 axes, 4 maces, 9 knives (the weapon kinds of frameTable),
#         5 armour (slot 2, its level adds evasion), 6 healing spells (class 5), 7 attack spells
#         (class 6), 8 items used from slots 3 to 5 (pileIcons -1, icons chosen by id).
#     [1] only compared with 85, 86 and 88 (scheduleCurrentAnim picks sound 5 instead of 6); 0 here.
#     [2] price / 50 (itemValue)
#     [3] skill level needed (greyed in state 509 below it; commands[3][2] shows image 12 + level)
#     [4] [5] min and max range (rangeColumns {4, 5}, getSlotValue); 0 0 for what is not used
#         against a target
#     [6] uses / turns (addItem, expireEffect, itemValue); 0 = kept until used up or sold
#     [7] above 0: the max range gains derived[14] (getSlotValue kind 1); bows only
#     [8] pair count, then [9..] (target, amount) pairs (applyEffects at offset 8, lookupValue):
#         0 evasion, 1 accuracy, 2 move, 3 critical %, 4 cancel %, 5 counter-first %, 6 defence,
#         7 attack, 8 weapon element bits, 9 armour element bits, 10..13 element defence,
#         14 range, 15 regen %, 16 attack cut %; actions 17 heal % of max hp, 18 recover,
#         19 stop (mode 13), 20 hp loss.
#
# All 72 ids are real cards (none is filler); their names are lines 48 + id and the texts of
# ids 58..71 are lines 135 + id - 58 (listed with the other line ids in bt_text_ids.txt).
#
# Shop order: card ids, with -128 between stages; stockShop(stages) puts the ids of the
# first that many stages into the shop piles.
#
# Command row: [0] draw type, [1] value (a negative one hides the row, except type 6 which hides
# on 0), then per type (drawCommands):
#     0 rectangle  [1] 0 outline, 1 fill, 2 dark fill and outline; [2..5] x y w h; [6] colour
#     1 image      [1] image id; [2] [3] x y; [6] anchor (anchors index)
#     2 text line  [1] line id; [2] [3] x y; [5] colour; [6] alignment
#     4 wrapped    [1] line id; [2] [3] x y; [4] width; [5] height; [6] alignment
#     5 number     [1] value; [2] [3] x y; [5] colour; [6] alignment
#     6 signed number, as 5 with a sign, hidden when [1] is 0
#     7 five stars [1] how many lit (images 13.., 12 unlit), 14 px apart; [6] anchor
#     8 line       [2..5] x1 y1 x2 y2; [6] colour
#     9 word slot  [1] word textStart + [1]; [2] [3] x y; [5] colour
#     10 hp badge  [1] unit; [2] [3] x y (image 71 and "hp/max")
#     11 entry     [1] image id at x y; [4] positive: image 20, negative: image 18, 68 px right
#     12 bar       [2] [3] x y, 74 x 9; [4] percent; [5] grey part; [6] colour
#     14 sprite    [1] unit; [2] [3] x y; [6] flip (anchors index)
# Every row here has 7 values. Colours index GameScreen.palette, anchors and alignments index
# anchors {4, 8, 1, 20, 24, 36, 40, 3}: 0 left, 1 right, 2 centre (text and numbers),
# 3 top-left, 4 top-right, 5 bottom-left, 6 bottom-right, 7 centre (images).
# Rows the code fills at run time start hidden ([1] -1, or 0 for type 6).
# ==================================================================================================
# ---- the card table ----

SWORD, BOW, SPEAR, AXE, MACE, ARMOUR, HEAL, SPELL, ITEM, KNIFE = range(10)

# effect targets (Player3.derived indexes and the actions after them)
EVASION, ACCURACY, MOVE, CRITICAL, DEFENCE, ATTACK, WEAPON_ELEMENT = 0, 1, 2, 3, 6, 7, 8
FIRE_DEFENCE, ATTACK_CUT = 10, 16
HEAL_PERCENT, RECOVER, STOP, HP_LOSS = 17, 18, 19, 20


# Uses stay 0 for every card: a count would run down each round (expireItems), and
# useItem ends a card of 0 uses on its first use. Note that addItem hands out again an entry of
# the same type whose count is 0, so cards of 0 uses may share their entry.
def card(kind, price, level, low, high, effects, uses=0, range_bonus=0):
    row = [kind, 0, price, level, low, high, uses, range_bonus, len(effects)]
    for target, amount in effects:
        row += [target, amount]
    return row


# Weapons: eight tiers per kind, cheap to dear. Ids 0..47 in blocks of eight, so that id 10 is a
# bow and ids 16 and 21 are spears (findFrameIndex gives them their own attack frames).
TIER_PRICE = [2, 3, 5, 7, 10, 14, 19, 25]
TIER_LEVEL = [1, 1, 2, 2, 3, 3, 4, 5]
# kind, attack of the first tier, min and max range, an extra effect pair
WEAPONS = [(SWORD, 5, 1, 1, (ACCURACY, 1)),
           (BOW, 4, 2, 3, None),
           (SPEAR, 5, 1, 1, None),
           (AXE, 6, 1, 1, (CRITICAL, 5)),
           (MACE, 6, 1, 1, None),
           (KNIFE, 3, 1, 2, (CRITICAL, 10))]

# Armour: ten tiers, ids 48..57; stat 11 (the armour skill) is level 1 or 2 for every class.
ARMOUR_DEFENCE = [1, 1, 2, 2, 3, 3, 4, 4, 5, 6]
ARMOUR_PRICE = [2, 3, 4, 6, 8, 10, 13, 16, 20, 25]


def cards():
    table = []
    for kind, attack, low, high, extra in WEAPONS:
        for t in range(8):
            effects = [(ATTACK, attack + 2 * t)]
            if extra:
                effects.append(extra)
            reach = high
            if kind == SPEAR and t in (0, 5):
                # ids 16 and 21: the pike and the halberd, which also reach two tiles
                reach = 2
            table.append(card(kind, TIER_PRICE[t], TIER_LEVEL[t], low, reach, effects,
                              range_bonus=1 if kind == BOW else 0))
    # the best sword burns and the best mace is holy: element bits 1 and 2
    for id, bit in ((7, 1), (39, 2)):
        table[id] += [WEAPON_ELEMENT, bit]
        table[id][8] += 1
    for t in range(10):
        effects = [(DEFENCE, ARMOUR_DEFENCE[t])]
        if t >= 6:
            # heavy armour slows its wearer
            effects.append((MOVE, -1))
        if t == 9:
            effects.append((FIRE_DEFENCE, 2))
        table.append(card(ARMOUR, ARMOUR_PRICE[t], 1 if t < 5 else 2, 0, 0, effects))
    # Ids 58..71 are the kinds 6 to 8, whose descriptions are lines 135 + id - 58.
    # Healing spells of class 5 (it targets its own side). canReach lets 58 and 60 pick only
    # wounded units, so those two heal.
    table.append(card(HEAL, 4, 1, 1, 1, [(HEAL_PERCENT, 30)]))        # 58 heal
    table.append(card(HEAL, 6, 2, 1, 2, [(ATTACK, 2)]))               # 59 bless
    table.append(card(HEAL, 10, 3, 1, 2, [(HEAL_PERCENT, 60)]))       # 60 great heal
    table.append(card(HEAL, 14, 4, 1, 1, [(RECOVER, 0)]))             # 61 refresh
    table.append(card(HEAL, 8, 2, 1, 2, [(DEFENCE, 2)]))              # 62 shield
    # Attack spells of class 6: resolveFight applies them to the target and counts the hp lost.
    table.append(card(SPELL, 4, 1, 1, 2, [(HP_LOSS, 6)]))             # 63 spark
    table.append(card(SPELL, 8, 2, 1, 3, [(HP_LOSS, 9)]))             # 64 bolt
    table.append(card(SPELL, 14, 3, 2, 3, [(HP_LOSS, 13)]))           # 65 blast
    table.append(card(SPELL, 12, 3, 1, 2, [(HP_LOSS, 3), (STOP, 0)]))  # 66 sleep
    table.append(card(SPELL, 10, 2, 1, 2, [(HP_LOSS, 3), (ATTACK_CUT, 25)]))  # 67 weaken
    # Items for slots 3 to 5, used once (useItem): UnitAi drinks 69 and 71 when wounded, and
    # applySlotBonus skips the effects of 70 for classes 5 and 6.
    table.append(card(ITEM, 1, 0, 0, 0, [(HEAL_PERCENT, 15)]))        # 68 bandage
    table.append(card(ITEM, 2, 0, 0, 0, [(HEAL_PERCENT, 30)]))        # 69 potion
    table.append(card(ITEM, 4, 0, 0, 0, [(RECOVER, 0)]))              # 70 tonic
    table.append(card(ITEM, 5, 0, 0, 0, [(HEAL_PERCENT, 60)]))        # 71 elixir
    return table


# Shop stages: the weapons of one tier, an armour, and a spell or item each.
ORDER = [
    [0, 8, 16, 24, 32, 40, 48, 69],
    [1, 9, 17, 25, 33, 41, 49, 58, 63, 68],
    [2, 10, 18, 26, 34, 42, 50, 59, 64],
    [3, 11, 19, 27, 35, 43, 51, 62, 71],
    [4, 12, 20, 28, 36, 44, 52, 53, 60, 67],
    [5, 13, 21, 29, 37, 45, 54, 65, 70],
    [6, 14, 22, 30, 38, 46, 55, 56, 66],
    [7, 15, 23, 31, 39, 47, 57, 61],
]

# ---- the command lists ----

WHITE, YELLOW, RED, GREEN, GREY, BLUE, PURPLE, ORANGE, DARK, BROWN = range(10)
LEFT, RIGHT, CENTRE, TOP_LEFT, TOP_RIGHT = 0, 1, 2, 3, 4
HIDE = -1
OUTLINE, FILL, FRAME = 0, 1, 2


def rect(x, y, w, h, how=FRAME, colour=BROWN):
    return [0, how, x, y, w, h, colour]


def image(id, x, y, anchor=TOP_LEFT):
    return [1, id, x, y, 0, 0, anchor]


def text(line, x, y, colour=WHITE, align=LEFT):
    return [2, line, x, y, 0, colour, align]


def wrapped(line, x, y, w, h, align=LEFT):
    return [4, line, x, y, w, h, align]


def number(value, x, y, colour=YELLOW, align=RIGHT):
    return [5, value, x, y, 0, colour, align]


def signed(value, x, y, colour=YELLOW, align=RIGHT):
    return [6, value, x, y, 0, colour, align]


def segment(x1, y1, x2, y2, colour=BROWN):
    return [8, 0, x1, y1, x2, y2, colour]


def word(slot, x, y, colour=WHITE):
    return [9, slot, x, y, 0, colour, 0]


def badge(unit, x, y):
    return [10, unit, x, y, 0, 0, 0]


def entry(id, x, y):
    return [11, id, x, y, 0, 0, 0]


def bar(x, y, colour=GREEN):
    return [12, 0, x, y, 0, 0, colour]


def sprite(unit, x, y):
    return [14, unit, x, y, 0, 0, 0]


# The 176 x 208 list screens: title bar y 0..15, header y 16..43, six rows of 17 pixels from
# y 47 (drawSelector: x 4..171, arrows images[63] at x 6 and 169), details from y 152.
def row_y(i):
    return 47 + 17 * i


ICON_X, NAME_X, VALUE_X = 10, 30, 164

# Lines the rows show themselves (the rest are set at run time); the texts must hold them.
LINE_LEVEL = 161       # "Level" beside the level number of commands[8]
LINE_POINTS = 162      # "Points" beside the points towards the next level
LINE_HINT_TITLES = (163, 164)  # the two frame titles of hint page 503
LINE_HINT_TEXTS = (165, 166)   # the two frame texts of hint page 503
# tab 2 labels reuse the attribute names (121 + derived index) and 120 "Range"
STAT_LABELS = [121 + ATTACK, 120, 121 + DEFENCE, 121 + MOVE, 121 + ACCURACY, 121 + EVASION]


def commands():
    lists = [None] * 17
    # 0: the frames under 506/509 and 510/511/513; row 2 is the list box, whose x, y, w and h
    # place the scroll marker of states 510, 511 and 513.
    lists[0] = [rect(0, 0, 176, 16), rect(0, 16, 176, 28), rect(2, 44, 172, 108),
                rect(0, 152, 176, 56)]
    # 1: unit header of 506/509 (showDetailTab): sprite, name, class, level line 153/154, badge
    lists[1] = [sprite(HIDE, 6, 19), text(HIDE, 32, 19), text(HIDE, 32, 31, GREY),
                text(HIDE, 172, 19, WHITE, RIGHT), badge(HIDE, 110, 31)]
    # 2: title: the pile, tab or lane name, and the pile icon
    lists[2] = [text(HIDE, 88, 4, WHITE, CENTRE), image(HIDE, 4, 1)]
    # 3: card details (showItemDetails): name with its element icons, kind icon, level image
    # 12 + level, and the effect lines of line textDynamic + 1
    lists[3] = [word(HIDE, 26, 156), image(HIDE, 6, 154), image(HIDE, 170, 154, TOP_RIGHT),
                wrapped(HIDE, 8, 168, 160, 24)]
    # 4: tab 0, the six slots: icons, then names (card name line 48 + id, or 158)
    lists[4] = ([image(HIDE, ICON_X, row_y(i) + 1) for i in range(6)] +
                [text(HIDE, NAME_X, row_y(i) + 4) for i in range(6)])
    # 5: the pile rows (fillVisibleItems): card words textStart + i, then their prices
    lists[5] = ([word(HIDE, 12, row_y(i) + 4) for i in range(6)] +
                [signed(0, VALUE_X, row_y(i) + 4) for i in range(6)])
    # 6: header of 510/511/513 and 210: label (159, 160 or setHeader's), funds, coin 50
    lists[6] = [text(HIDE, 8, 24), number(HIDE, 150, 24), image(HIDE, 154, 22)]
    # 7: tab 2 (showDetailTab tab 2): six labels, their values (row 7 is the range word
    # textStart + 3), then the weapon and armour element words textStart + 5 and + 4
    lists[7] = ([text(STAT_LABELS[i], 12, row_y(i) + 4) for i in range(6)] +
                [number(HIDE, VALUE_X, row_y(0) + 4), word(HIDE, 136, row_y(1) + 4)] +
                [number(HIDE, VALUE_X, row_y(i) + 4) for i in range(2, 6)] +
                [text(121 + WEAPON_ELEMENT, 8, 180), word(5, 110, 180),
                 text(121 + WEAPON_ELEMENT + 1, 8, 192), word(4, 110, 192)])
    # 8: details of tabs 1 and 2: skill or unit name, its level, its points
    lists[8] = [text(HIDE, 8, 156), number(HIDE, 168, 156), number(HIDE, 168, 168),
                text(LINE_LEVEL, 100, 156, GREY), text(LINE_POINTS, 100, 168, GREY)]
    # 9: tab 1, the skill list (fillSkillRow): icons, names 183 + kind, levels
    lists[9] = ([image(HIDE, ICON_X, row_y(i) + 1) for i in range(6)] +
                [text(HIDE, NAME_X, row_y(i) + 4) for i in range(6)] +
                [number(HIDE, VALUE_X, row_y(i) + 4) for i in range(6)])
    # 10: battle phases 6 and 7, over line 153 (y 60) and the attacker text (y 80): a frame
    # and the experience bar that showExperience fills
    lists[10] = [rect(22, 42, 132, 84, OUTLINE), bar(51, 46)]
    # 11 to 13: hint page 503, drawn from the left frame's corner (12, 36); the right frame
    # starts 79 pixels further. Titles, a rule under each, and a text each.
    lists[11] = [text(LINE_HINT_TITLES[0], 36, 4, YELLOW, CENTRE),
                 text(LINE_HINT_TITLES[1], 115, 4, YELLOW, CENTRE)]
    lists[12] = [segment(4, 16, 68, 16), segment(83, 16, 147, 16)]
    lists[13] = [wrapped(LINE_HINT_TEXTS[0], 4, 22, 64, 108),
                 wrapped(LINE_HINT_TEXTS[1], 83, 22, 64, 108)]
    # 14: the lanes screen 513 (stepLane): building icons 1 + kind with a marker, then counts
    lists[14] = ([entry(HIDE, 12, row_y(i) + 1) for i in range(6)] +
                 [number(HIDE, VALUE_X, row_y(i) + 4, WHITE) for i in range(6)])
    # 15: what a building of the kind under the cursor gives, line textDynamic + 1
    lists[15] = [wrapped(HIDE, 8, 156, 160, 36)]
    # 16: the frames of state 210, under commands[6]
    lists[16] = [rect(0, 0, 176, 16), rect(0, 16, 176, 28), rect(2, 44, 172, 160)]
    return lists


def write_bt(out):
    os.makedirs(out, exist_ok=True)
    data = bytearray()
    table = cards()
    data += struct.pack(">h", len(table))
    for row in table:
        data += struct.pack(">h%db" % len(row), len(row), *row)
    order = []
    for stage in ORDER:
        if order:
            order.append(-128)
        order += stage
    data += struct.pack(">h%db" % len(order), len(order), *order)
    lists = commands()
    data += struct.pack(">h", len(lists))
    for rows in lists:
        data += struct.pack(">h", len(rows))
        for row in rows:
            data += struct.pack(">h%dh" % len(row), len(row), *row)
    with open(os.path.join(out, "bt.d"), "wb") as f:
        f.write(data)


# ==================================================================================================
# Texts and font: /texts.res and /fnt.
#
# A text is drawn from glyph codes. A word is a list of codes, a line (the "text id" the game
# passes around: drawLineInRect, drawWrapped, menus...) is a list of word indexes. Both tables
# are read by GameScreen.loadLayout, the glyphs by GameScreen.loadFont.
#
# /texts.res (loadLayout("/texts.res", 2, 40); big-endian, as DataInputStream reads it)
#     byte   control mark + 1      (the game keeps controlMark = byte - 1; here 126, so the mark is 125)
#     short  number of word codes stored below
#     short  number of line entries stored below
#     short  number of stored words W  (nameTextStart: the 40 writable slots W..W+39 follow them)
#     W times:  byte n, then n shorts: the word's glyph codes
#     short  number of stored lines L  (dynamicTextStart: the 2 writable lines L, L+1 follow them)
#     L times:  byte n, then n shorts: the line's word indexes
#
#     A code equal to the control mark takes the next code as an argument: 0..7 set colour
#     palette[n], 8..13 draw icon images[71 + n - 8]. A word ending in the mark (the lone-mark word
#     NEWLINE below) ends the row in drawWrapped. 126 ends a word early, 127 is a 4 pixel space.
#     Word and line lengths are bytes, so a word holds at most 127 codes and a line 127 words.
#
# /fnt (loadFont; big-endian)
#     short  number of stroke bytes the game keeps (one count byte per glyph + 2 per stroke)
#     short  number of glyphs (128: codes 0..127)
#     per glyph:  byte  width - 1 (low nibble; the advance width, 1..16 pixels)
#                 byte  stroke count            (not stored for glyphs 75, 126 and 127)
#                 count times two bytes: x << 4 | y, then (length - 1) << 1 | vertical
#     drawGlyph fills a 1 pixel wide run from (x, y), across or down. Here every glyph is a bitmap
#     of up to 10 rows cut into runs: capitals and digits on rows 1..7, descenders on rows 8..9,
#     so a row of text is 10 pixels high in the 12-13 pixel rows the game uses.
#
# Codes the game writes itself: 0..9 digits, 10 '+' and 11 '-' (writeNumber's sign,
# fillPlaceholder's dashes, writeRange's "2-5"), 12 '%' (after attributes 3..5), 35 'x' (the
# count mark, "Item x3"), 50 '.' (setTextSlot turns every non-digit of the version into 50),
# 54 '/' ("3/8"), 126 end of word, 127 space. 75 has no strokes in the file (a blank).
# Every other character of CHARS takes the next free code from 13 on.
# ==================================================================================================
MARK = 125          # the control mark (stored as 126)
END = 126           # ends a word
SPACE = 127         # a 4 pixel space inside a word
GLYPH_COUNT = 128
EXTRA_SLOTS = 40    # loadLayout's third argument: writable words W..W+39
EXTRA_LINES = 2     # loadLayout's second argument: writable lines L, L+1

# ---- font ------------------------------------------------------------------------------------

# Each glyph is a bitmap, rows separated by spaces, starting at row 1 ('#' = pixel). The width
# is the row length. Lower case letters start with two empty rows.
GLYPHS = {
    '0': ".###. #...# #..## #.#.# ##..# #...# .###.",
    '1': "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
    '2': ".###. #...# ....# ...#. ..#.. .#... #####",
    '3': "####. ....# ....# .###. ....# ....# ####.",
    '4': "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
    '5': "##### #.... ####. ....# ....# #...# .###.",
    '6': ".###. #.... #.... ####. #...# #...# .###.",
    '7': "##### ....# ...#. ..#.. .#... .#... .#...",
    '8': ".###. #...# #...# .###. #...# #...# .###.",
    '9': ".###. #...# #...# .#### ....# ....# .###.",
    '+': "..... ..#.. ..#.. ##### ..#.. ..#.. .....",
    '-': "... ... ... ###",
    '%': "##..# ##..# ...#. ..#.. .#... #..## #..##",
    '.': ". . . . . . #",
    '/': "....# ...#. ...#. ..#.. .#... .#... #....",
    ',': ".. .. .. .. .. .# .# #.",
    ':': ". . # . . # .",
    ';': ".. .. .# .. .. .# .# #.",
    '!': "# # # # # . #",
    '?': ".###. #...# ....# ...#. ..#.. ..... ..#..",
    "'": "# #",
    '(': "..# .#. #.. #.. #.. .#. ..#",
    ')': "#.. .#. ..# ..# ..# .#. #..",
    'A': ".###. #...# #...# ##### #...# #...# #...#",
    'B': "####. #...# #...# ####. #...# #...# ####.",
    'C': ".###. #...# #.... #.... #.... #...# .###.",
    'D': "####. #...# #...# #...# #...# #...# ####.",
    'E': "##### #.... #.... ####. #.... #.... #####",
    'F': "##### #.... #.... ####. #.... #.... #....",
    'G': ".###. #...# #.... #.### #...# #...# .####",
    'H': "#...# #...# #...# ##### #...# #...# #...#",
    'I': "### .#. .#. .#. .#. .#. ###",
    'J': "..### ...#. ...#. ...#. ...#. #..#. .##..",
    'K': "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
    'L': "#.... #.... #.... #.... #.... #.... #####",
    'M': "#...# ##.## #.#.# #.#.# #...# #...# #...#",
    'N': "#...# #...# ##..# #.#.# #..## #...# #...#",
    'O': ".###. #...# #...# #...# #...# #...# .###.",
    'P': "####. #...# #...# ####. #.... #.... #....",
    'Q': ".###. #...# #...# #...# #.#.# #..#. .##.#",
    'R': "####. #...# #...# ####. #.#.. #..#. #...#",
    'S': ".#### #.... #.... .###. ....# ....# ####.",
    'T': "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    'U': "#...# #...# #...# #...# #...# #...# .###.",
    'V': "#...# #...# #...# #...# #...# .#.#. ..#..",
    'W': "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
    'X': "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    'Y': "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
    'Z': "##### ....# ...#. ..#.. .#... #.... #####",
    'a': ".... .... .##. ...# .### #..# .###",
    'b': "#... #... ###. #..# #..# #..# ###.",
    'c': ".... .... .### #... #... #... .###",
    'd': "...# ...# .### #..# #..# #..# .###",
    'e': ".... .... .##. #..# #### #... .###",
    'f': ".## #.. ### #.. #.. #.. #..",
    'g': ".... .... .### #..# #..# #..# .### ...# ###.",
    'h': "#... #... ###. #..# #..# #..# #..#",
    'i': "# . # # # # #",
    'j': "..# ... ..# ..# ..# ..# ..# ..# ##.",
    'k': "#... #... #..# #.#. ##.. #.#. #..#",
    'l': "#. #. #. #. #. #. .#",
    'm': "..... ..... ####. #.#.# #.#.# #.#.# #.#.#",
    'n': ".... .... ###. #..# #..# #..# #..#",
    'o': ".... .... .##. #..# #..# #..# .##.",
    'p': ".... .... ###. #..# #..# #..# ###. #... #...",
    'q': ".... .... .### #..# #..# #..# .### ...# ...#",
    'r': "... ... #.# ##. #.. #.. #..",
    's': ".... .... .### #... .##. ...# ###.",
    't': ".#. .#. ### .#. .#. .#. ..#",
    'u': ".... .... #..# #..# #..# #..# .###",
    'v': "..... ..... #...# #...# .#.#. .#.#. ..#..",
    'w': "..... ..... #...# #...# #.#.# #.#.# .#.#.",
    'x': "..... ..... #...# .#.#. ..#.. .#.#. #...#",
    'y': ".... .... #..# #..# #..# #..# .### ...# ###.",
    'z': ".... .... #### ...# .##. #... ####",
}

# Codes fixed by the game's own code (see the docstring).
FIXED = {'0': 0, '1': 1, '2': 2, '3': 3, '4': 4, '5': 5, '6': 6, '7': 7, '8': 8, '9': 9,
         '+': 10, '-': 11, '%': 12, 'x': 35, '.': 50, '/': 54,
         '~': SPACE}     # '~' in TEXTS writes the in-word space 127
BLANK = 75          # read without strokes: a blank as wide as a space
CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwyz,:;!?'()"


def char_codes():
    # fixed codes first, then CHARS in order on the free codes from 13
    codes = dict(FIXED)
    taken = set(FIXED.values()) | {BLANK, MARK, END, SPACE}
    free = [c for c in range(13, GLYPH_COUNT) if c not in taken]
    for ch, code in zip(CHARS, free):
        codes[ch] = code
    return codes


CODES = char_codes()


def strokes(bitmap):
    # Runs of pixels, across rows or down columns, whichever needs fewer; rows start at y 1.
    rows = bitmap.split(' ')
    width = len(rows[0])
    across, down = [], []
    for y, row in enumerate(rows):
        x = 0
        while x < width:
            if x < len(row) and row[x] == '#':
                start = x
                while x < len(row) and row[x] == '#':
                    x += 1
                across.append((start, y + 1, x - start, 0))
            else:
                x += 1
    for x in range(width):
        y = 0
        while y < len(rows):
            if x < len(rows[y]) and rows[y][x] == '#':
                start = y
                while y < len(rows) and x < len(rows[y]) and rows[y][x] == '#':
                    y += 1
                down.append((x, start + 1, y - start, 1))
            else:
                y += 1
    return width, (across if len(across) <= len(down) else down)


def font_bytes():
    by_code = {code: GLYPHS[ch] for ch, code in CODES.items() if ch in GLYPHS}
    body = b''
    kept = 0
    for code in range(GLYPH_COUNT):
        if code in (BLANK, END, SPACE):
            # width only; the game gives these no strokes
            body += bytes([4 - 1])
            kept += 1
            continue
        if code in by_code:
            width, runs = strokes(by_code[code])
        else:
            width, runs = 1, []   # unused code (and the control mark): empty
        body += bytes([width - 1, len(runs)])
        for x, y, length, vertical in runs:
            body += bytes([x << 4 | y, (length - 1) << 1 | vertical])
        kept += 1 + 2 * len(runs)
    return struct.pack('>hh', kept, GLYPH_COUNT) + body


# ---- texts -----------------------------------------------------------------------------------

# Every text id the game can show. Words are split at spaces. Special words:
#   {slot:N}   writable word slot W + N (the 40 slots after the stored words)
#   {blank:N}  a stored word of N end codes, written by the game before it is drawn
#   {version}  the version word of line 282: two colour codes, then room setTextSlot fills
#   |          a lone control mark: drawWrapped starts a new row after it
#   ~          (inside a word) the 4 pixel space code 127
# Ids not listed are stored as empty lines (no words): nothing in the code shows them so far.
# "guess" marks a label whose meaning the code does not settle; it fits how the id is used.
TEXTS = {
    # 1..11: building names, buildingTypes[type][1] (refreshTileInfo, status panel at y 159).
    # What each building gives its side comes from buildingTypes columns 7..: guess names from that.
    1: "Stable",            # type 0: move +1 (guess)
    2: "Arena",             # type 1: critical +10 (guess)
    3: "Range",             # type 2: accuracy +1 (guess)
    4: "Fort",              # type 3: defence +2 (guess)
    5: "Camp",              # type 4: evasion +1 (guess)
    6: "Forge",             # type 5: attack +5 (guess)
    7: "Temple",            # type 6: heals 20% (attribute 15) (guess)
    8: "Tower",             # type 7: attribute 14, range +1 for bows (guess)
    9: "Ruins",             # types 8 and 11: no effect (guess)
    10: "House",            # type 9: no effect (guess)
    11: "Rock",             # type 10: always blocks a move (moveCost), grey on the minimap
    # 12..21: class names, 12 + stats[4] (getImageIndex, unit screen commands[1][2])
    12: "Knight",           # class 0: no mountains, hoof sound (isRaceA) (guess)
    13: "Soldier",          # class 1 (guess)
    14: "Fighter",          # class 2 (guess)
    15: "Archer",           # class 3 (guess)
    16: "Scout",            # class 4: passes enemy units, moves silently (moveCost)
    17: "Healer",           # class 5: targets its own side (canTarget)
    18: "Mage",             # class 6: always hits (isRaceB) (guess)
    19: "Guard",            # class 7 (guess)
    20: "Veteran",          # class 8 (guess)
    21: "Rider",            # class 9: no mountains, like class 0 (guess)
    # 22..47: named units, 22 + stats[5] (getImageIndex). The player's units are 35..47, the
    # deployment list armyPanel = WindowSelector(13, 35). Placeholder names.
    22: "Aldric", 23: "Bora", 24: "Cedric", 25: "Dagny", 26: "Edwin", 27: "Freya", 28: "Gorm",
    29: "Helga", 30: "Ivar", 31: "Jorun", 32: "Kjell", 33: "Linnea", 34: "Magnus",
    35: "Nora", 36: "Olaf", 37: "Petra", 38: "Rune", 39: "Sigrid", 40: "Tore", 41: "Ulla",
    42: "Viggo", 43: "Wenche", 44: "Yngve", 45: "Astrid", 46: "Birger", 47: "Dagmar",
    # 48..119: card names, line 48 + card id (writeItemLine, unit screen commands[4]); filled
    # in below from CARD_NAMES, in the order of /bt.d's card table
    # 120: the range row of a card (showItemDetails: writeLine(120, ...) then "2-5")
    120: "Range",
    # 121..134: attribute names, 121 + attribute (showItemDetails, showBuildingDetails), followed
    # by the signed value; attribute = index of Player3.derived. Their callers overwrite the
    # space writeLine puts after the last word, so each name ends in its own space ('~').
    121: "Evasion~",        # derived[0], the target's side of hitChance
    122: "Accuracy~",       # derived[1], the striker's side of hitChance
    123: "Move~",           # derived[2], the move budget (computeReach)
    124: "Critical~",       # derived[3], chance of double damage (shown with %)
    125: "Parry~",          # derived[4], chance to cancel the other strike (shown with %)
    126: "First strike~",   # derived[5], chance to strike before the counter (0x40, shown with %)
    127: "Defence~",        # derived[6] (computeDamage)
    128: "Attack~",         # derived[7] (getAttack)
    129: "Weapon element~", # derived[8], attack element bits (icons follow)
    130: "Armour element~", # derived[9]: defence is halved against a matching weapon element
    131: "Resist 1~",       # derived[10..13]: defence added against element bit 0..3 (guess)
    132: "Resist 2~",
    133: "Resist 3~",
    134: "Resist 4~",
    # 135..148: card texts of cards 58..71 whose type is 6..8 (showItemDetails); filled below
    # 149..152: battle messages (paint, state 100)
    149: "Missed!",         # mask bit 4: the strike missed
    150: "Critical hit!",   # mask bit 8: a critical, double damage
    151: "Parried!",        # mask bit 0x10: the derived[4] roll cancelled a strike
    152: "First strike!",   # mask bit 0x40 in phase 0: the derived[5] roll
    # 153/154: unit screen level row; word 2 is written by writeFraction / writeNumber
    153: "Unit level {blank:8}",     # own unit: "level/b" (writeFraction); new level after a fight
    154: "Enemy level {blank:8}",    # other sides: the level only
    # 155..157: unit screen tabs, 155 + tab (showDetailTab)
    155: "Items",
    156: "Skills",
    157: "Stats",
    158: "Empty",           # an empty item slot (showDetailTab)
    159: "Storage",         # storage: selling gives half the price (setPileHeader)
    160: "Shop",            # shop: stock from order, greyed above funds (setPileHeader)
    # 161..166: labels /bt.d's command lists show (its LINE_ constants)
    161: "Level",           # commands[8], beside the level number
    162: "Points",          # commands[8], beside the points towards the next level
    # 163..166: the two frames of hint page 503, titles and texts 64 pixels wide (guess texts)
    163: "Keys",
    164: "Tips",
    165: "5 or the left soft key chooses. The right soft key goes back. 2 and 8 move through "
         "a list.",
    166: "Units on buildings and in forests are harder to hit. Heal the wounded before the "
         "next fight.",
    # 183..192: item kinds = piles = skills, 183 + kind (selectPile, fillSkillRow); pile j needs
    # skill stat 6 + j. The kinds are those of /bt.d's card table (its column 0).
    183: "Swords", 184: "Bows", 185: "Spears", 186: "Axes", 187: "Maces",
    188: "Armour",          # pile 5: stat 11, which every class has
    189: "Healing",         # pile 6: stat 12, the healer class's spells
    190: "Spells",          # pile 7: stat 13, the mage class's spells
    191: "Items",           # pile 8: only in equipSlot 3 and up; used from slots 3 to 5
    192: "Knives",          # pile 9: only from level 9 on (hasExtra)
    # 193..201: terrain names, 193 + terrainClass (refreshTileInfo); terrainTable gives
    # {evasion bonus, move cost}. Cost class 9 (off the map, tiles 50+) would show line 202.
    193: "Plain",           # {0, 1}
    194: "Marsh",           # {-1, 2} (guess)
    195: "Mountain",        # {3, 3}, closed to classes 0 and 9
    196: "Road",            # {0, 1}, grey on the minimap with tile 19 (guess)
    197: "Sea",             # {0, 127} impassable, blue on the minimap
    198: "Grass",           # {0, 1} (guess)
    199: "Shallows",        # {0, 1}, blue on the minimap
    200: "Forest",          # {1, 2}, olive on the minimap
    201: "Cliff",           # {0, 127} impassable, grey on the minimap
    # 202..204: status panel rows (drawStatus), 26 pixels before the number
    202: "Eva",             # the tile's evasion bonus (tileEvasion)
    203: "Def",             # the building's defence bonus (tileDefense)
    204: "-",               # shown instead of a zero bonus
    # 205..211: main menu, mainMenu = WindowSelector(7, 205) (enterState 60, chooseItem)
    205: "Continue",        # needs a saved battle (gameSlot)
    206: "New game",
    207: "Options",
    208: "Help",
    209: "About",
    210: "Exit",
    211: "Next battle",     # needs a saved army (playerSlot)
    # 212..218: mapMenu = WindowSelector(7, 212), a menu over the map (guess labels)
    # 216 opens the lanes 513 and heads them (setHeader)
    212: "End turn", 213: "Next unit", 214: "Map", 215: "Army", 216: "Buildings",
    217: "Options", 218: "Save and quit",
    # 219..226: actionMenu = WindowSelector(8, 219), the commands of a unit (guess labels)
    219: "Move", 220: "Attack", 221: "Use item", 222: "Heal", 223: "Capture", 224: "Trade",
    225: "Details", 226: "Wait",
    # 227..229: levelPanel = WindowSelector(3, 227) (guess labels)
    227: "Easy", 228: "Normal", 229: "Hard",
    # 230..231: livesPanel = WindowSelector(2, 230) (guess labels)
    230: "Yes", 231: "No",
    # 232..233: hintPanel = WindowSelector(2, 232) (guess labels)
    232: "Try again", 233: "Give up",
    # 234..241: options, optionsMenu = WindowSelector(8, 234); setMenuPair shows 234/236/240 while the
    # option is on and 235/237/241 while it is off
    234: "Sound: on", 235: "Sound: off",
    236: "Music: on", 237: "Music: off",      # musicOn gates playSoundOnce (MIDI 12, 13)
    238: "Restart battle", 239: "Main menu",  # always hidden from the main menu (guess)
    240: "Tips: on", 241: "Tips: off",        # tipsOn: once per state 500..518 (tipPending)
    # 242..249: campMenu = WindowSelector(8, 242), between battles (guess labels)
    242: "Next battle", 243: "Army", 244: "Shop", 245: "Storage", 246: "Buildings",
    247: "Save", 248: "Options", 249: "Main menu",
    # 250..254: dialogPanel = WindowSelector(5, 250), state 75 (guess labels)
    250: "Continue", 251: "Restart", 252: "Options", 253: "Main menu", 254: "Exit game",
    # 255: word 1 is patched to the slot textLabel = W + 16 (loadResources 4) (guess: Status)
    255: "Status {slot:16}",
    # 280, 281: help and about pages (enterState 62/63: openTextPanel, 148 pixels wide); see below
    # 282: the version line; word 5 is the version slot (setTextSlot writes from its code 2)
    282: "A turn-based tactics game. Version {version}",
    # 490..498: event states (guess texts; the script code that shows them is not written yet)
    490: "A marked place was reached.",     # refreshTileInfo: loseRules matched
    491: "A marked place was reached.",     # refreshTileInfo: winRules matched
    492: "Event",
    493: "Next turn",                       # nextTurn: every turn change
    494: "Victory!", 495: "Defeat!", 496: "Event", 497: "Event", 498: "Event",
    # 503..518: tips, shown once on the screen of that number while tips are on (tipPending,
    # showTip)
    503: "Keys and tips for the battle. Any key goes back to the map.",
    504: "All your units have acted: the turn passes to the other sides.",
    506: "A unit's items, skills and stats. Left and right change the page.",
    507: "Choose what the unit does after its move. The right soft key makes it wait.",
    508: "Choose who fights: 5 marks a unit, the left soft key starts the battle. Leaders must fight.",
    509: "Between battles 5 on a hand slot equips it from the storage; 5 on a skill trains it.",
    510: "Your storage. 5 sells an item for half its price.",
    511: "The shop. 5 buys the item if your funds allow.",
    513: "The buildings of each side. Left and right change the side.",
    518: "Your army. 5 opens a unit.",
    # 525..528: lane titles of 513, 525 + lane (stepLane): sides 0, 1, 2, then no side's buildings
    525: "Your side", 526: "Red side", 527: "Green side", 528: "No side",
    # 532..534: lists with the count "3/8" (writeArmyCount writes it into textListEnd = W + 38,
    # patched into word 1 by loadResources 4); 533 heads state 508, 534 state 518
    532: "Units {slot:38}",                 # (guess)
    533: "Deploy {slot:38}",
    534: "Select {slot:38}",                # (guess)
    # 540: label of states 494..497, drawn before their work is done (guess)
    540: "Please wait...",
}

# Card names and the texts of cards 58..71 (lines 135 + id - 58), as /bt.d's card table has
# them: six weapon kinds of eight tiers (0..47: swords, bows, spears, axes, maces, knives),
# ten armours (48..57), healing spells (58..62), attack spells (63..67) and items (68..71).
CARD_NAMES = [
    "Short sword", "Sword", "Broad sword", "Long sword", "Knight sword", "Great sword",
    "Rune sword", "Flame sword", "Short bow", "Hunting bow", "Crossbow", "Long bow",
    "Composite bow", "War bow", "Elven bow", "Great bow", "Pike", "Spear", "Trident", "War spear",
    "Lance", "Halberd", "Great spear", "Dragon spear", "Hand axe", "Axe", "Battle axe",
    "Broad axe", "War axe", "Great axe", "Rune axe", "Dragon axe", "Club", "Mace", "Flail",
    "Morning star", "War hammer", "Great mace", "Rune mace", "Holy mace", "Knife", "Dagger",
    "Dirk", "Stiletto", "Kris", "Main gauche", "Rune dagger", "Assassin blade", "Cloth armour",
    "Leather armour", "Padded armour", "Studded leather", "Ring mail", "Scale mail", "Chain mail",
    "Banded mail", "Plate armour", "Dragon mail", "Heal", "Bless", "Great heal", "Refresh",
    "Shield", "Spark", "Bolt", "Blast", "Sleep", "Weaken", "Bandage", "Potion", "Tonic", "Elixir",
]
CARD_TEXTS = [
    "Heals a wounded ally by 30% of max hp. Range 1.",  # 58
    "An ally gains attack +2. Range 1-2.",  # 59
    "Heals a wounded ally by 60% of max hp. Range 1-2.",  # 60
    "An ally recovers and may act again. Range 1.",  # 61
    "An ally gains defence +2. Range 1-2.",  # 62
    "Deals 6 damage. Range 1-2.",  # 63
    "Deals 9 damage. Range 1-3.",  # 64
    "Deals 13 damage. Range 2-3.",  # 65
    "Deals 3 damage and the target stops for the turn. Range 1-2.",  # 66
    "Deals 3 damage and cuts the target's attack by 25%. Range 1-2.",  # 67
    "Heals 15% of max hp. Used once.",  # 68
    "Heals 30% of max hp. Used once.",  # 69
    "The unit recovers and may act again; no use to healers and mages. Used once.",  # 70
    "Heals 60% of max hp. Used once.",  # 71
]
for _card, _name in enumerate(CARD_NAMES):
    TEXTS[48 + _card] = _name
for _i, _text in enumerate(CARD_TEXTS):
    TEXTS[135 + _i] = _text

TEXTS[280] = (  # help page: at most 127 words
    "HELP | | "
    "Lead your army to victory on the map. | | "
    "Move the cursor with the joystick or 2, 4, 6 and 8. Press 5 or the left soft key to "
    "choose, the right soft key to go back. | | "
    "Choose a unit to see where it can move, then choose a place. After moving it can attack an "
    "enemy in range, use an item or wait. | | "
    "Terrain and buildings change evasion and defence. Owned buildings help all units of their "
    "side. | | "
    "When all your units have moved, end the turn. The other sides move next. | | "
    "Between battles buy items in the shop, sell them from storage and train your units."
)
TEXTS[281] = (  # about page
    "ABOUT | | "
    "A turn-based tactics game for mobile phones. | | "
    "Lead a small army through a row of battles. Each unit has its class, skills and items, and "
    "grows with every fight. | | "
    "Texts, font and art here are plain placeholders."
)

NEWLINE = [MARK]


def encode(word):
    return [CODES[ch] for ch in word]


def build_texts(texts):
    # Words are shared: the same spelling is stored once. Blanks and the version word are
    # stored once per use, since the game writes into them.
    words, index = [], {}
    slot_refs = []                       # (line, position, slot number), resolved once W is known
    lines = []
    last = max(texts)
    for line_id in range(last + 1):
        entries = []
        for token in texts.get(line_id, '').split():
            if token.startswith('{slot:'):
                slot_refs.append((line_id, len(entries), int(token[6:-1])))
                entries.append(None)
                continue
            if token.startswith('{blank:'):
                codes = [END] * int(token[7:-1])
                key = None
            elif token == '{version}':
                codes = [MARK, 1] + [END] * 14   # colour 1, then up to 13 version characters
                key = None
            elif token == '|':
                codes, key = NEWLINE, '|'
            else:
                codes, key = encode(token), token
            if key is None or key not in index:
                words.append(codes)
                if key is not None:
                    index[key] = len(words) - 1
                entries.append(len(words) - 1)
            else:
                entries.append(index[key])
        assert len(entries) <= 127, line_id
        lines.append(entries)
    for line_id, pos, slot in slot_refs:
        lines[line_id][pos] = len(words) + slot
    assert all(len(w) <= 127 for w in words)

    out = struct.pack('>bhhh', MARK + 1, sum(len(w) for w in words),
                      sum(len(l) for l in lines), len(words))
    for w in words:
        out += struct.pack('>b', len(w)) + struct.pack('>%dh' % len(w), *w)
    out += struct.pack('>h', len(lines))
    for l in lines:
        out += struct.pack('>b', len(l)) + struct.pack('>%dh' % len(l), *l)
    return out


def write_texts(out):
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'texts.res'), 'wb') as f:
        f.write(build_texts(TEXTS))
    with open(os.path.join(out, 'fnt'), 'wb') as f:
        f.write(font_bytes())



# ==================================================================================================
# Levels: /level0, /level1 and /level2, read by GameScreen.loadLevel(level, fullLoad).
#
# Each file is one DataInputStream read in this order (all single signed bytes unless noted; the
# object records and the funds and item bytes are read with read(), so -1 is stored as 0xff):
#
#     byte width, byte height              tiles; at most 20 x 20 (map is byte[20][20][4]), and at
#                                           least 8 x 10 so maxCameraX/Y (size * 22 - 176 / 208)
#                                           are not negative
#     height rows of width bytes           tile values, row by row (map[x][y][0]); 5 tiles a row in
#                                           /3.png; terrainClass classes: 0..4 plain 0, 5..9 marsh 1,
#                                           10..18 mountain 2, 19..20 road 3, 21..27 sea 4 (closed),
#                                           28..34 grass 5, 35..36 shallows 6, 37..46 forest 7,
#                                           47..49 cliff 8 (closed), 50.. off the map 9
#     byte objects, then per object        x, y, type (buildingTypes row 0..11), owner (-1 none, 0..2);
#                                           at most 20 (buildings). Types 0..7 can be taken (column
#                                           6) and give their owner's units buildingTypes's effects;
#                                           10 (rock) blocks every move; 8, 9, 11 give nothing
#     3 alliance bytes                      pairs alliancePairs {0,1}, {0,2}, {1,2}; nonzero = allied
#     side 1, then side 2 (UnitAi.load, fullSave false):
#         byte count, then per unit:        byte unit id (0..39, one array for all sides)
#                                           unit record (below)
#                                           byte order, then payloadSizes[order] bytes:
#                                             1 guard the tile it stands on   no bytes
#                                             2 go to a tile                  x, y
#                                             3, 4 hold, strike what is in range   no bytes
#                                             5 hidden, wait, then come out   x, y, turns, next
#                                               order, then payloadSizes[next] bytes (2: x, y)
#                                           (no minimum of 2 and no saved orders without
#                                           fullSave). Orders 1 and 2 also take buildings in
#                                           reach (tryCapture). Not used: 8, whose target and
#                                           weapon (orders[7], [8]) are not in the file, and 11,
#                                           whose captureBuilding calls cancelSelection with no unit
#                                           chosen (index -1) when it comes from the file.
#     byte n, n rules (victory, see below)  per rule: byte length, then length bytes of opcodes:
#                                           1 u = unit u is dead (stats[26] 4), 2 r s = object row r
#                                           is owned by side s, 4 t = turn count reached t; all
#                                           opcodes of one rule must hold (AND), any rule will do
#                                           (OR). At most 8 rules of 24 bytes.
#     byte n, n rules (defeat)              same layout
#     byte length, length bytes             script 1, shown when the level is won
#     byte n, n x (x, y)                    deployment tiles of the player's army, at most 8
#     full load only:
#         byte winFlag, byte loseFlag       read and kept; no code reads them yet: 0
#         side 0 (Player2.load, short form) byte count, per unit: byte unit id, unit record
#         byte funds                        funds += byte * 50
#         byte n, n card ids                added to the storage piles (storage)
#         byte length, length bytes         script 0, the level's intro
#
# Unit record (Player3.load, short form):
#     x, y, side (stats[3]), class (stats[4], Player3.classTable row), name (stats[5]: text line
#     22 + name; the player's units use 13..25, board ids 35..47 of the deployment list
#     WindowSelector(13, 35); the computer's 0..12), byte n, n x (skill stat, level): a level above
#     the class's raises the unit one level per step (addLevels), six slot card ids (-1 empty;
#     0 and 1 weapons, 2 armour, 3..5 items). A card of kind k needs skill stat 6 + k at
#     cardTable[id][3] or more, and the class must have that skill (classTable columns 7..).
#
# Which rule list wins: refreshTileInfo tests the SECOND list (loseRules, count loseRuleCount) first
# and enters state 490, then the FIRST list (winRules, count winRuleCount) and enters 491. Here the
# second list is DEFEAT (490; it is tested first, so a turn the player loses is never counted as
# won, and isLeader, which looks for opcode 1 only in this list, finds the player's leader) and the
# first list is VICTORY (491).
#
# Scripts (the interpreter's format): 0 end; 1 hi lo = show text line hi * 256 + lo in a text box
# and wait (two bytes, since the lines 300.. do not fit one byte); 2 x y = scroll to tile x, y. The lines are LEVEL_TEXTS below, merged into TEXTS.
#
# The army: both files hold the full army in their full-load part. Levels 0 and 1 never read the
# saved army (loadGame(true) reads no record for slots 0 and 1, and "Next battle" needs a player
# slot above 1), and actors[0].load replaces pieceIds, so /level1 holds the same units (same ids
# 0..6) and one more; its skills are a little higher, as after a won battle.
# ==================================================================================================
# Terrain letters and their tile values, one per terrainClass class.
TILE = {
    '.': 0,     # class 0 plain
    'm': 5,     # class 1 marsh
    '^': 10,    # class 2 mountain
    '=': 19,    # class 3 road
    '~': 21,    # class 4 sea, closed
    ',': 28,    # class 5 grass
    's': 35,    # class 6 shallows
    'f': 37,    # class 7 forest
    '#': 47,    # class 8 cliff, closed
}

# Buildings: buildingTypes rows.
STABLE, ARENA, RANGE, FORT, CAMP, FORGE, TEMPLE, TOWER, RUINS, HOUSE, ROCK, OLD_RUINS = range(12)
NONE = -1

# Classes: Player3.classTable rows (names are lines 12 + class), and their weapon skills.
KNIGHT, SOLDIER, FIGHTER, ARCHER, SCOUT, HEALER, MAGE, GUARD, VETERAN, RIDER = range(10)
# Skill stats: 6 + card kind.
SWORDS, BOWS, SPEARS, AXES, MACES, ARMOUR_SKILL, HEALING, SPELLS = 6, 7, 8, 9, 10, 11, 12, 13

# Cards of /bt.d used here (card id: name, skill level needed).
SHORT_SWORD, SWORD_CARD, BROAD_SWORD, KNIGHT_SWORD = 0, 1, 2, 4       # 1, 1, 2, 3
SHORT_BOW, HUNTING_BOW = 8, 9                                    # 1, 1
PIKE, SPEAR_CARD = 16, 17                                             # 1, 1 (pike reaches 1-2)
HAND_AXE, AXE_CARD = 24, 25                                           # 1, 1
MACE_CARD, FLAIL = 33, 34                                             # 1, 2
CLOTH, LEATHER, PADDED, STUDDED, SCALE, CHAIN = 48, 49, 50, 51, 53, 54  # 1, 1, 1, 1, 2, 2
HEAL_CARD, BLESS = 58, 59                                             # 1, 2
SPARK, BOLT = 63, 64                                             # 1, 2
BANDAGE, POTION, TONIC, ELIXIR = 68, 69, 70, 71                  # items: heal 15%, 30%,
                                                                 # recover, heal 60%

# UnitAi orders
GUARD_POST, GO_TO, HOLD, HOLD_FAST, WAIT = 1, 2, 3, 4, 5

# Script opcodes
SCRIPT_END, SAY, LOOK = 0, 1, 2

# Text lines of the scripts, 300..309 (free in TEXTS).
LEVEL_TEXTS = {
    300: "Aldric's raiders hold the old fort east of our camp.",
    301: "Freya's green riders fight on his side.",
    302: "Defeat both captains, or take the fort.",
    303: "Keep Nora alive and win within 20 turns.",
    304: "The fort is ours! Aldric flees to the hills.",
    305: "Aldric holds a castle in the hills beyond the river.",
    306: "Freya has turned on him. Now she fights us both.",
    307: "Cross at the fords. Defeat both captains, or take the castle.",
    308: "Keep Nora alive and win within 25 turns.",
    309: "The hills are free and the road home is open.",
}


def unit(id, x, y, side, cls, name, slots, skills=()):
    """Unit id, then its short-form record. skills: (stat, level) pairs."""
    out = [id, x, y, side, cls, name, len(skills)]
    for stat, level in skills:
        out += [stat, level]
    return out + list(slots) + [-1] * (6 - len(slots))


def script(*steps):
    """Steps: (SAY, line), (LOOK, x, y); SCRIPT_END is added."""
    out = []
    for step in steps:
        if step[0] == SAY:
            out += [SAY, step[1] >> 8, step[1] & 0xff]
        else:
            out += list(step)
    out.append(SCRIPT_END)
    assert len(out) <= 255   # scriptData rows are 255 bytes
    return out


def rules(*lists):
    out = [len(lists)]
    for opcodes in lists:
        assert len(opcodes) <= 24
        out += [len(opcodes)] + list(opcodes)
    return out


# ---- level 0: the old fort. 12 x 10. The player's camp west, Aldric's fort east, Freya's tower
# south-east. Sides 1 and 2 are allied against the player.
LEVEL0 = {
    'map': [
        "~~s,,ff^^^##",
        "~s,..f..^..#",
        "s,..=====.ff",
        ",..f=.mm=..f",
        "..ff=.mm=...",
        "....======..",
        ",,..=.ss..^.",
        ",...=...f.^^",
        "ff.,=====..#",
        "ff~~~..f..##",
    ],
    'objects': [
        (1, 5, CAMP, 0),        # 0 the player's camp
        (10, 5, FORT, 1),       # 1 Aldric's fort: taking it wins
        (9, 1, FORGE, 1),       # 2
        (9, 8, TOWER, 2),       # 3 Freya's tower
        (5, 3, STABLE, NONE),   # 4
        (6, 9, TEMPLE, NONE),   # 5
        (2, 3, RUINS, NONE),    # 6
        (9, 3, HOUSE, NONE),    # 7
        (3, 7, ROCK, NONE),     # 8
    ],
    'allied': (0, 0, 1),        # 0-1, 0-2 enemies; 1-2 allied
    'side1': [
        # Aldric, the captain: holds the fort; sword level 2 makes him level 2
        unit(10, 10, 5, 1, VETERAN, 0, [BROAD_SWORD, AXE_CARD, SCALE, POTION], [(SWORDS, 2)]) + [HOLD],
        unit(11, 8, 4, 1, SOLDIER, 1, [SWORD_CARD, SHORT_BOW, CLOTH]) + [GUARD_POST],
        unit(12, 9, 6, 1, GUARD, 2, [SHORT_BOW, SHORT_SWORD, CLOTH]) + [HOLD_FAST],
        unit(13, 7, 2, 1, FIGHTER, 3, [SPEAR_CARD, -1, LEATHER]) + [GO_TO, 4, 4],
        # hidden at the east edge; after 2 turns goes to the road at (8, 5) and guards it
        unit(14, 11, 4, 1, MAGE, 4, [SPARK, -1, CLOTH, POTION]) + [WAIT, 8, 5, 2, GUARD_POST],
    ],
    'side2': [
        # Freya, the other captain, on her tower
        unit(20, 9, 8, 2, ARCHER, 5, [FLAIL, -1, STUDDED, BANDAGE], [(MACES, 2)]) + [HOLD],
        unit(21, 9, 7, 2, RIDER, 6, [PIKE, SHORT_BOW, CLOTH]) + [GO_TO, 6, 9],
        unit(22, 10, 8, 2, HEALER, 7, [HEAL_CARD, -1, CLOTH, POTION]) + [GUARD_POST],
    ],
    # victory: both captains dead, or the fort (object 1) is the player's
    'victory': [(1, 10, 1, 20), (2, 1, 0)],
    # defeat: Nora (unit 0) dead, or turn 20 reached
    'defeat': [(1, 0), (4, 20)],
    'won': script((LOOK, 10, 5), (SAY, 304)),
    'slots': [(1, 5), (0, 5), (2, 5), (1, 4), (1, 6), (2, 6)],
    'army': [
        unit(0, 1, 5, 0, KNIGHT, 13, [PIKE, SPEAR_CARD, LEATHER, POTION], [(SPEARS, 2)]),  # the leader
        unit(1, 0, 5, 0, SOLDIER, 14, [SWORD_CARD, SHORT_BOW, CLOTH]),
        unit(2, 2, 5, 0, HEALER, 15, [HEAL_CARD, -1, CLOTH, BANDAGE]),
        unit(3, 1, 4, 0, FIGHTER, 16, [MACE_CARD, PIKE, PADDED]),
        unit(4, 1, 6, 0, GUARD, 17, [HUNTING_BOW, SHORT_SWORD, CLOTH]),
        unit(5, 2, 6, 0, MAGE, 18, [SPARK, -1, CLOTH]),
        # seven units, six deployment tiles: one stays behind (its own tile is a free one)
        unit(6, 0, 6, 0, SCOUT, 19, [HAND_AXE, SHORT_SWORD, CLOTH, BANDAGE]),
    ],
    'funds': 10,                # 500
    'items': [POTION, POTION, BANDAGE, BANDAGE],
    'intro': script((LOOK, 10, 5), (SAY, 300), (LOOK, 9, 8), (SAY, 301), (SAY, 302),
                    (LOOK, 1, 5), (SAY, 303)),
}

# ---- level 1: the hills. 14 x 12. A river runs north to south with two fords (rows 3 and 8).
# The player's camp south-west, Aldric's castle north-east, Freya's camp south-east. Side 2
# fights both others.
LEVEL1 = {
    'map': [
        "##^^,,f~~,ff^#",
        "#^^.,.f~s,.f.#",
        "^^..f..~~=====",
        "^..==sssss=.f.",
        ",,.=.mm~m.=..f",
        ",..=.m~~..=.^^",
        "f.,=.,~~..=..^",
        "ff.=..~~f.=...",
        "f..====ss===.,",
        ".,.=..f~..=.,.",
        ".#.=...~~,=..#",
        "##,,,.f~~~,,##",
    ],
    'objects': [
        (1, 9, CAMP, 0),        # 0 the player's camp
        (12, 2, FORT, 1),       # 1 Aldric's castle: taking it wins
        (10, 1, FORGE, 1),      # 2
        (11, 4, ARENA, 1),      # 3
        (12, 9, CAMP, 2),       # 4 Freya's camp
        (11, 10, RANGE, 2),     # 5
        (4, 5, STABLE, NONE),   # 6
        (9, 6, TEMPLE, NONE),   # 7
        (2, 2, TOWER, NONE),    # 8
        (1, 6, HOUSE, NONE),    # 9
        (9, 9, OLD_RUINS, NONE),  # 10
        (5, 10, ROCK, NONE),    # 11
        (12, 6, RUINS, NONE),   # 12
    ],
    'allied': (0, 0, 0),        # every side against the others
    'side1': [
        unit(10, 12, 2, 1, VETERAN, 0, [KNIGHT_SWORD, AXE_CARD, CHAIN, ELIXIR], [(SWORDS, 3)]) + [HOLD],
        unit(11, 10, 2, 1, SOLDIER, 8, [SWORD_CARD, HUNTING_BOW, LEATHER]) + [GUARD_POST],
        unit(12, 11, 4, 1, KNIGHT, 9, [SPEAR_CARD, PIKE, PADDED]) + [GO_TO, 3, 4],
        unit(13, 12, 3, 1, MAGE, 10, [SPARK, -1, CLOTH, POTION]) + [HOLD_FAST],
        unit(15, 9, 4, 1, SCOUT, 11, [HAND_AXE, -1, CLOTH]) + [GUARD_POST],
        # hidden at (13, 3); after 3 turns comes to (10, 6), then goes on to the west road (3, 8)
        unit(14, 13, 3, 1, GUARD, 12, [HUNTING_BOW, SWORD_CARD, LEATHER])
        + [WAIT, 10, 6, 3, GO_TO, 3, 8],
    ],
    'side2': [
        unit(20, 12, 9, 2, ARCHER, 5, [FLAIL, -1, SCALE, POTION], [(MACES, 2)]) + [HOLD],
        # makes for the temple (orders 1 and 2 take any building in reach on the way)
        unit(21, 10, 7, 2, RIDER, 6, [SPEAR_CARD, SHORT_BOW, LEATHER]) + [GO_TO, 9, 6],
        unit(22, 11, 10, 2, HEALER, 7, [HEAL_CARD, -1, CLOTH, BANDAGE]) + [GUARD_POST],
        unit(23, 12, 8, 2, FIGHTER, 4, [MACE_CARD, SPEAR_CARD, PADDED]) + [GO_TO, 10, 8],
    ],
    'victory': [(1, 10, 1, 20), (2, 1, 0)],
    'defeat': [(1, 0), (4, 25)],
    'won': script((LOOK, 12, 2), (SAY, 309)),
    'slots': [(1, 9), (0, 9), (2, 9), (1, 8), (2, 8), (0, 10), (2, 10)],
    'army': [
        unit(0, 1, 9, 0, KNIGHT, 13, [PIKE, SPEAR_CARD, LEATHER, POTION], [(SPEARS, 2)]),
        unit(1, 0, 9, 0, SOLDIER, 14, [BROAD_SWORD, SHORT_BOW, LEATHER], [(SWORDS, 2)]),
        unit(2, 2, 9, 0, HEALER, 15, [HEAL_CARD, BLESS, CLOTH, BANDAGE], [(HEALING, 2)]),
        unit(3, 1, 8, 0, FIGHTER, 16, [MACE_CARD, PIKE, PADDED]),
        unit(4, 2, 8, 0, GUARD, 17, [HUNTING_BOW, SWORD_CARD, CLOTH]),
        unit(5, 0, 10, 0, MAGE, 18, [SPARK, BOLT, CLOTH], [(SPELLS, 2)]),
        unit(6, 2, 10, 0, SCOUT, 19, [HAND_AXE, SHORT_SWORD, CLOTH, BANDAGE]),
        unit(7, 0, 8, 0, RIDER, 20, [PIKE, HUNTING_BOW, LEATHER]),  # new in this battle
    ],
    'funds': 6,                 # 300
    'items': [POTION, ELIXIR, TONIC],
    'intro': script((LOOK, 12, 2), (SAY, 305), (LOOK, 12, 9), (SAY, 306), (LOOK, 7, 3),
                    (SAY, 307), (LOOK, 1, 9), (SAY, 308)),
}

# ---- level 2: the hills again, from the other bank. From this level on the army is the one the
# game saved after the last battle (loadGame(true) reads it for slots above 1), so the level
# brings none of its own: its army count is 0 and collectPieces takes the saved side 0 units.
LEVEL2 = dict(LEVEL1, army=[], funds=4, items=[POTION],
              won=script((LOOK, 12, 2), (SAY, 311)),
              intro=script((LOOK, 12, 2), (SAY, 310), (LOOK, 1, 9), (SAY, 308)))
LEVEL_TEXTS[310] = "Aldric has come back with new men."
LEVEL_TEXTS[311] = "Aldric is beaten for good."
TEXTS.update(LEVEL_TEXTS)


def level_bytes(level):
    rows = level['map']
    width, height = len(rows[0]), len(rows)
    assert width <= 20 and height <= 20 and all(len(r) == width for r in rows)
    out = [width, height]
    for row in rows:
        out += [TILE[c] for c in row]
    out.append(len(level['objects']))
    for obj in level['objects']:
        out += list(obj)
    out += list(level['allied'])
    for side in ('side1', 'side2'):
        out.append(len(level[side]))
        for record in level[side]:
            out += record
    out += rules(*level['victory'])
    out += rules(*level['defeat'])
    out += [len(level['won'])] + level['won']
    out.append(len(level['slots']))
    for x, y in level['slots']:
        out += [x, y]
    # full-load part
    out += [0, 0]               # winFlag, loseFlag
    out.append(len(level['army']))
    for record in level['army']:
        out += record
    out.append(level['funds'])
    out += [len(level['items'])] + level['items']
    out += [len(level['intro'])] + level['intro']
    # signed bytes; the script lengths and text ids above 127 go in as unsigned
    return bytes(v & 0xff for v in out)


def write_levels(out):
    os.makedirs(out, exist_ok=True)
    for n, level in enumerate((LEVEL0, LEVEL1, LEVEL2)):
        with open(os.path.join(out, 'level%d' % n), 'wb') as f:
            f.write(level_bytes(level))


if __name__ == '__main__':
    target = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
        os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    os.makedirs(target, exist_ok=True)
    write_art(target)
    write_bt(target)
    write_texts(target)
    write_levels(target)
