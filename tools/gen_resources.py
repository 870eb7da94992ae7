#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (they end up at the jar root).

Run from the repository root:  python3 tools/gen_resources.py

Formats are the ones GameScreen parses and the sheet layout documented
on Sprite.load. Every container is little-endian with one record; the string tables are big-endian,
as DataInputStream reads them. The art is placeholder only: transparent modules with a one-pixel
outline in one colour per sprite, opaque one-colour tiles, and one-colour PNGs.
"""
import colorsys
import math
import os
import struct
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(os.path.dirname(TOOLS), 'src', 'main', 'resources')


# ---------------------------------------------------------------------------------------------
# Containers and sprites

def container(entries):
    """u16 entry count, u16 record count (1), u16 record start (0), (n+1) u32 absolute offsets, then
    every entry as one skipped 0 byte followed by its payload."""
    pos = 6 + 4 * (len(entries) + 1)
    offsets = []
    for e in entries:
        offsets.append(pos)
        pos += 1 + len(e)
    offsets.append(pos)
    head = struct.pack('<HHH', len(entries), 1, 0) + struct.pack('<%dI' % len(offsets), *offsets)
    return head + b''.join(b'\0' + e for e in entries)


def sprite(outline, modules, frames, anims):
    """modules: (w, h, ARGB fill); frames: lists of (module, dx, dy, flags);
    anims: lists of (frame, ticks, dx, dy). One image set."""
    b = struct.pack('<BIH', 1, outline, len(modules))
    for w, h, fill in modules:
        b += struct.pack('<BBI', w, h, fill)
    b += struct.pack('<H', len(frames)) + bytes(len(f) for f in frames)
    for f in frames:
        for rec in f:
            b += struct.pack('<BbbB', *rec)
    b += struct.pack('<H', len(anims)) + bytes(len(a) for a in anims)
    for a in anims:
        for rec in a:
            b += struct.pack('<BBbb', *rec)
    return b


def hsv(h, s, v):
    r, g, b = colorsys.hsv_to_rgb(h % 1.0, s, v)
    return 0xff000000 | int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def colour(index):
    """A distinct opaque outline colour per sprite index (golden-ratio hue steps)."""
    return hsv(index * 0.618034, 0.8, 1.0)


def box(module, w, h):
    """A record placing a w x h module centred on the frame origin."""
    return (module, -(w // 2), -(h // 2), 0)


OBJECT_ANIMS = 80


def object_sprite(index, w, h):
    """Feet-anchored body (the object's x, y is the bottom centre) plus a 6x6 marker that moves round
    it over four frames; every animation plays the four frames, 2 ticks each."""
    marks = [(-(w // 2) - 6, -(h // 2)), (-3, -h - 6), (w // 2, -(h // 2)), (-3, -(h // 2) - 3)]
    frames = [[(0, -(w // 2), -h, 0), (1, mx, my, 0)] for mx, my in marks]
    anims = [[(f, 2, 0, 0) for f in range(4)] for _ in range(OBJECT_ANIMS)]
    return sprite(colour(index), [(w, h, 0), (6, 6, 0)], frames, anims)


def ui_sheet(index):
    """"/2"#19: 88 frames, 20 animations of two small frames (6/7 blink, 10-13 tree markers)."""
    modules = [(16, 16, 0), (220, 240, 0), (240, 39, 0), (160, 30, 0), (12, 12, 0)]
    frames = []
    for f in range(88):
        if f in (0, 1, 2, 5, 40, 44, 45):      # panels drawn at the screen centre
            frames.append([box(1, 220, 240)])
        elif f == 79:                          # HUD bar drawn at (0, 281)
            frames.append([(2, 0, 0, 0)])
        elif f == 61:                          # menu row
            frames.append([box(3, 160, 30)])
        elif f == 87:
            frames.append([box(4, 12, 12)])
        else:
            frames.append([box(0, 16, 16)])
    anims = [[(86, 4, 0, 0), (87, 4, 0, 0)] for _ in range(20)]
    return sprite(colour(index), modules, frames, anims)


def font_sheet(index):
    """"/2"#11: digits are frames 15..24, an 8x12 module at the top left (its width is the advance);
    25 is the soft-key box drawn at (0, 320); 95/96 the list arrows."""
    modules = [(8, 12, 0), (10, 10, 0), (55, 20, 0), (8, 8, 0)]
    frames = []
    for f in range(97):
        if 15 <= f <= 24:
            frames.append([(0, 0, 0, 0)])
        elif f == 25:
            frames.append([(2, 0, -20, 0)])
        elif f in (95, 96):
            frames.append([box(3, 8, 8)])
        else:
            frames.append([(1, 0, 0, 0)])
    anims = [[(15 + a, 2, 0, 0)] for a in range(8)]
    return sprite(colour(index), modules, frames, anims)


def icon_sheet(index):
    """"/2"#20: 56 item and HUD icons, each a centred 20x20 box."""
    frames = [[box(0, 20, 20)] for _ in range(56)]
    return sprite(colour(index), [(20, 20, 0)], frames, [[(0, 1, 0, 0)]])


def hud_sheet(index):
    """"/2"#21: frame 0 the HUD panel at the top left, frames 1/2 centred slots."""
    frames = [[(0, 0, 0, 0)], [box(1, 24, 24)], [box(1, 24, 24)]]
    return sprite(colour(index), [(100, 40, 0), (24, 24, 0)], frames, [[(0, 1, 0, 0)]])


def tree_sheet(index):
    """"/2"#22: frames 0..2 the three tree strips, 262 px wide: first the root (the tree's row 0 stands
    where its module is), then two bars; frames 3/4 a node, the second shifted 125 px right, as offsets
    are signed bytes. Animations 4/5/6 place 17 nodes each; frame n is row n + 1 of the tree, which
    GameScreen places at the node's module: rows 1..14 in a line to the right of the root, rows 15, 16
    and 17 below rows 4, 9 and 14, as the trees' key moves go."""
    frames = [[(1, 4, -67 + 45 * k, 0), (0, 10, -75 + 45 * k, 0), (2, 127, -75 + 45 * k, 0)] for k in range(3)]
    frames += [[(1, -5, -5, 0)], [(1, 120, -5, 0)]]
    anims = [[(min(a, 2), 1, 0, 0)] for a in range(4)]
    for k in range(3):
        nodes = []
        for row in range(1, 18):
            x, y = (26 + 17 * ({15: 4, 16: 9, 17: 14}.get(row, row) - 1), -62 if row < 15 else -44)
            nodes.append((3, 1, x, y + 45 * k) if x < 128 else (4, 1, x - 125, y + 45 * k))
        anims.append(nodes)
    return sprite(colour(index), [(117, 40, 0), (10, 10, 0), (135, 40, 0)], frames, anims)


def combo_sheet(index):
    """"/2"#15: animations 0..9 the digits, 10 the suffix, 22/23 four-frame rising popups."""
    frames = [[(0, 0, 0, 0)] for _ in range(10)] + [[(1, 0, 0, 0)]]
    frames += [[(2, -12, -12 - 4 * k, 0)] for k in range(4)]
    anims = [[(min(a, 10), 1, 0, 0)] for a in range(22)] + [[(11 + k, 1, 0, 0) for k in range(4)]] * 2
    return sprite(colour(index), [(14, 18, 0), (30, 18, 0), (24, 12, 0)], frames, anims)


def title_sheet(index):
    """"/1"#2: frames 0-4 carousel items, 5-9 their labels, 10-15 centred title pieces."""
    frames = [[box(0, 40, 40)]] * 5 + [[box(1, 60, 16)]] * 5 + [[box(2, 140, 24)]] * 6
    modules = [(40, 40, 0), (60, 16, 0), (140, 24, 0)]
    return sprite(colour(index), modules, frames, [[(0, 1, 0, 0)]])


def tile_set(t):
    """"/22" tile set: module k is tile k, 20x20, opaque (sky, floor, ground, wall); no outline."""
    h = 0.05 + 0.11 * t
    fills = [hsv(0.58, 0.35, 0.95), hsv(h, 0.35, 0.7), hsv(h, 0.55, 0.4), hsv(h, 0.2, 0.5)]
    modules = [(20, 20, c) for c in fills]
    frames = [[(k, 0, 0, 0)] for k in range(len(fills))]
    return sprite(0, modules, frames, [[(k, 1, 0, 0) for k in range(len(fills))]])


def backdrop_sheet(t):
    """"/22" backdrop: module 0 is a 240x40 sheet of 20x20 cells, one opaque colour."""
    return sprite(0, [(240, 40, hsv(0.55 + 0.04 * t, 0.45, 0.85))], [[(0, 0, 0, 0)]], [[(0, 1, 0, 0)]])


TILE_SET_ENTRIES = (0, 2, 4, 6, 8, 10, 12, 15)
BACKDROP_ENTRIES = (1, 3, 5, 7, 9, 11, 13, 14)


# ---------------------------------------------------------------------------------------------
# Levels "/3".."/20" (gameMode 0..17)

# LEVEL_OBJECTS[gameMode]: level entry 0, one record per object in file order. Every record has the
# same ten fields, read by GameObject(short[]):
#   [type, id, x, y, kind, link, width, height, status, data]
# type 0 = hero (exactly one, first), 1 = enemy, 2 = stronger enemy; x, y in pixels, y is the feet
# (depth, inside the floor band of rows 8..13 = y 160..279); link -1 = none.
# Type 5 = talk: kind = text mode (2 scene, 3 closing words), link = track, status..data = table-1 lines.
LEVEL_OBJECTS = {
    0: [[0, 1, 120, 220, 0, -1, 24, 40, 0, 0]],   # town: hero alone
    1: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 220, 200, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 11, 360, 240, 0, -1, 24, 36, 0, 0],   # enemy
        [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    2: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 200, 200, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 11, 300, 250, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 12, 420, 220, 0, -1, 24, 36, 0, 0],   # enemy
        [4, 21, 100, 270, 0, -1, 24, 24, 0, 33],  # trigger: hero training (33)
        [4, 22, 160, 270, 0, -1, 24, 24, 0, 34],  # trigger: skill trees (34)
        [4, 23, 220, 270, 0, -1, 24, 24, 0, 48],  # trigger: upgrades (48)
        [4, 24, 280, 270, 0, -1, 24, 24, 0, 50],  # trigger: prompt box (50)
        [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    3: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 240, 200, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 11, 420, 250, 0, -1, 24, 36, 0, 0],   # enemy
        [2, 12, 620, 220, 0, -1, 24, 36, 0, 0],   # stronger enemy
        [3, 20, 680, 220, 2, -1, 40, 120, 0, 0]], # goal: kill them all
    4: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 220, 190, 0, -1, 24, 36, 0, 0],   # enemy
        [2, 11, 380, 240, 0, -1, 24, 36, 0, 0],   # stronger enemy
        [3, 20, 440, 220, 3, -1, 40, 120, 0, 90]], # goal: kill them all in 90 s
    5: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 200, 200, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 11, 300, 250, 0, -1, 24, 36, 0, 0],   # enemy
        [2, 12, 420, 220, 0, -1, 24, 36, 0, 0],   # stronger enemy
        [3, 20, 440, 220, 4, -1, 40, 120, 0, 60]], # goal: survive 60 s
    6: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 220, 210, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 11, 400, 240, 0, -1, 24, 36, 0, 0],   # enemy
        [3, 20, 440, 220, 1, -1, 40, 120, 0, 0]], # goal: reach it (win pose)
    7: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 200, 190, 0, -1, 24, 36, 0, 0],   # enemy
        [2, 11, 320, 250, 0, -1, 24, 36, 0, 0],   # stronger enemy
        [1, 12, 420, 220, 0, -1, 24, 36, 0, 0],   # enemy
        [4, 21, 380, 270, 0, -1, 24, 24, 0, 54],  # trigger: ending scroll (54)
        [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    8: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # hero
        [1, 10, 260, 200, 0, -1, 24, 36, 0, 0],   # enemy
        [2, 11, 460, 240, 0, -1, 24, 36, 0, 0],   # stronger enemy
        [2, 12, 640, 220, 0, -1, 24, 36, 0, 0],   # stronger enemy
        [5, 20, 680, 220, 3, -1, 40, 120, 43, 43]], # talk: closing words (table 1 line 43)
    9: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],     # arena: hero
        [1, 10, 200, 180, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 11, 300, 260, 0, -1, 24, 36, 0, 0],   # enemy
        [1, 12, 400, 220, 0, -1, 24, 36, 0, 0]],  # enemy
    10: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 220, 200, 0, -1, 24, 36, 0, 0],  # enemy
         [1, 11, 380, 240, 0, -1, 24, 36, 0, 0],  # enemy
         [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    11: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 200, 250, 0, -1, 24, 36, 0, 0],  # enemy
         [2, 11, 400, 200, 0, -1, 24, 36, 0, 0],  # stronger enemy
         [3, 20, 440, 220, 2, -1, 40, 120, 0, 0]], # goal: kill them all
    12: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 200, 200, 0, -1, 24, 36, 0, 0],  # enemy
         [1, 11, 300, 250, 0, -1, 24, 36, 0, 0],  # enemy
         [2, 12, 420, 220, 0, -1, 24, 36, 0, 0],  # stronger enemy
         [3, 20, 440, 220, 3, -1, 40, 120, 0, 120]], # goal: kill them all in 120 s
    13: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 240, 210, 0, -1, 24, 36, 0, 0],  # enemy
         [2, 11, 400, 230, 0, -1, 24, 36, 0, 0],  # stronger enemy
         [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    14: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 220, 190, 0, -1, 24, 36, 0, 0],  # enemy
         [1, 11, 400, 250, 0, -1, 24, 36, 0, 0],  # enemy
         [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    15: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 200, 200, 0, -1, 24, 36, 0, 0],  # enemy
         [1, 11, 320, 250, 0, -1, 24, 36, 0, 0],  # enemy
         [2, 12, 420, 220, 0, -1, 24, 36, 0, 0],  # stronger enemy
         [5, 30, 120, 220, 2, 0, 40, 40, 39, 40], # talk: lines 39-40, then track 0
         [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    16: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 240, 200, 0, -1, 24, 36, 0, 0],  # enemy
         [2, 11, 400, 240, 0, -1, 24, 36, 0, 0],  # stronger enemy
         [16, 25, 340, 175, 0, -1, 24, 24, 0, 0], # choice (40), first
         [20, 26, 380, 175, 0, -1, 24, 24, 0, 0], # choice (40), second
         [3, 20, 440, 220, 0, -1, 40, 120, 0, 0]], # goal: reach it
    17: [[0, 1, 40, 220, 0, -1, 24, 40, 0, 0],    # hero
         [1, 10, 200, 200, 0, -1, 24, 36, 0, 0],  # enemy
         [2, 11, 320, 250, 0, -1, 24, 36, 0, 0],  # stronger enemy
         [2, 12, 420, 210, 0, -1, 24, 36, 0, 0],  # stronger enemy
         [3, 20, 440, 220, 2, -1, 40, 120, 0, 0]], # goal: kill them all
}

# Map size in 20-px cells; W != 13, H != 17, W >= 12, H >= 16. Two wider maps.
LEVEL_SIZES = {3: (36, 16), 8: (36, 16)}
DEFAULT_SIZE = (24, 16)
# Modes whose backdrop file name is null in GameScreen.overlayFileNames: their sky is drawn by tiles.
NO_BACKDROP = (14, 15, 17)
# Level entry 10, the stage scripts: u8 track count; per track u16 time, u8 block
# count, u16 unused; per block u8 object type (1 camera, 2 object by id), u8 unused, [u16 id],
# u16 group count; per group u16 tick, u8 command count, commands (11 camera / 21 object: move to
# s16 x, s16 y by that tick).
TRACKS = {
    # Mode 15, track 0 (its talk box starts it): the camera pans right and back while the
    # stronger enemy (id 12) steps forward.
    15: struct.pack('<bHBH', 1, 0, 2, 0) +
        struct.pack('<BBH', 1, 0, 2) + struct.pack('<HBBhh', 20, 1, 11, 240, 0) +
        struct.pack('<HBBhh', 40, 1, 11, 0, 0) +
        struct.pack('<BBHH', 2, 0, 12, 1) + struct.pack('<HBBhh', 20, 1, 21, 300, 220),
}
SKY, FLOOR, GROUND, WALL, EMPTY = 0, 1, 2, 3, 255
SOLID = 20
# Rows: 0..6 sky (backdrop shows through), 7 back wall, 8..13 the open floor band, 14..15 ground.
# Collision is solid everywhere but the floor band inside the left and right edge columns.
FLOOR_ROWS = range(8, 14)
BACK_W, BACK_H = 13, 17


def level(mode):
    w, h = LEVEL_SIZES.get(mode, DEFAULT_SIZE)
    tiles = bytearray()
    solid = bytearray()
    for y in range(h):
        for x in range(w):
            edge = x == 0 or x == w - 1
            if y < 7:
                t = SKY if mode in NO_BACKDROP else EMPTY
            elif y == 7:
                t = WALL
            elif y in FLOOR_ROWS:
                t = WALL if edge else FLOOR
            else:
                t = GROUND
            tiles.append(t)
            solid.append(0 if y in FLOOR_ROWS and not edge else SOLID)
    flips = bytes((w * h + 3) // 4)
    size = struct.pack('<HH', w, h)
    objects = b''
    for rec in LEVEL_OBJECTS[mode]:
        assert len(rec) == 10
        objects += struct.pack('<b10h', 10, *rec)
    return container([objects, bytes(solid), size, flips, bytes(tiles), size, flips,
                      bytes(BACK_W * BACK_H), struct.pack('<HH', BACK_W, BACK_H),
                      bytes((BACK_W * BACK_H + 3) // 4), TRACKS.get(mode, b'\0')])


# ---------------------------------------------------------------------------------------------
# Strings, sine table, sounds, PNGs

UNUSED = '（未用）'
DIALOGS = list(range(30, 48))   # table 1 ids read by layoutText


def strings(name, last):
    """Reads tools/<name>: "index<TAB>text" lines ('#' starts a comment); fills 0..last."""
    table = [UNUSED] * (last + 1)
    with open(os.path.join(TOOLS, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line and not line.startswith('#'):
                idx, text = line.split('\t', 1)
                table[int(idx)] = text
    return table


def string_table(table):
    """6 skipped bytes, s16 count, then count readUTF strings (u16 length, UTF-8), big-endian."""
    b = bytes(6) + struct.pack('>h', len(table))
    for s in table:
        assert s and '\0' not in s and all(ord(c) < 0x10000 for c in s)
        enc = s.encode('utf-8')
        b += struct.pack('>H', len(enc)) + enc
    return b


def midi(note):
    """SMF format 0, one track: one quarter note."""
    track = bytes([0, 0xC0, 0, 0, 0x90, note, 100, 0x60, 0x80, note, 64, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


def wav(freq):
    """8-bit mono 8 kHz PCM: a 0.1 s square-wave beep."""
    n = 800
    half = 4000 // freq
    data = bytes(0x80 + (24 if (i // half) % 2 else -24) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' +
            b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) +
            b'data' + struct.pack('<I', n) + data)


def png(w, h, rgb):
    """A plain one-colour truecolour PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    files = {}
    title = title_sheet(2)
    files['1'] = container([title, title, title])

    special = {11: font_sheet, 15: combo_sheet, 19: ui_sheet, 20: icon_sheet, 21: hud_sheet,
               22: tree_sheet}
    sheets = []
    for i in range(39):
        if i in special:
            sheets.append(special[i](i))
        else:
            sheets.append(object_sprite(i, 24, 40 if i == 0 else 36))
    files['2'] = container(sheets)

    for mode in range(18):
        files[str(mode + 3)] = level(mode)

    t0, t1 = strings('strings0.txt', 348), strings('strings1.txt', 183)
    assert 'X.X.X' in t0[39]
    assert all(t1[i][0] in '123' for i in DIALOGS)
    files['21'] = container([string_table(t0), string_table(t1)])

    sets = {}
    for n, e in enumerate(TILE_SET_ENTRIES):
        sets[e] = tile_set(n)
    for n, e in enumerate(BACKDROP_ENTRIES):
        sets[e] = backdrop_sheet(n)
    files['22'] = container([sets[e] for e in range(16)])

    sines = [round(256 * math.sin(2 * math.pi * i / 256)) for i in range(256)]
    files['23'] = container([struct.pack('<256i', *sines)])

    files['24'] = container([midi(60 + i) for i in range(11)] +
                            [wav(400 + 100 * i) for i in range(8)])

    files['logo.png'] = png(120, 60, (200, 40, 40))
    files['logo1.png'] = png(120, 60, (40, 160, 60))
    files['logo2.png'] = png(120, 60, (40, 80, 200))
    files['splash.png'] = png(240, 320, (30, 40, 90))
    files['word.png'] = png(240, 320, (70, 90, 50))

    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d files, %d bytes, in %s' % (len(files), sum(map(len, files.values())), OUT))


if __name__ == '__main__':
    main()
