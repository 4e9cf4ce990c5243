#!/usr/bin/env python3
"""Writes the placeholder data set of the game into src/main/assets.

Run from the project root:  python3 src/main/make_assets.py
Standard library only. Every byte layout follows the loaders in src/main/java (DataReader is
big-endian; utf = u16 length + modified UTF-8). Art is plain solid shapes on transparency, sounds
are short sine tones. The script re-reads what it wrote and checks the counts and indices.
"""
import math
import os
import shutil
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'assets')


# ---------------------------------------------------------------- encoding (mojo.DataReader)

def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v - (1 << 32) if v >= 1 << 31 else v)

def utf(s):
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s), s  # plain UTF-8 = modified UTF-8 here
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def strarr(a): return s16(len(a)) + b''.join(utf(x) for x in a)
def sarr(a): return s16(len(a)) + b''.join(s16(x) for x in a)
def intarr(a): return s16(len(a)) + b''.join(s32(x) for x in a)
def bytearr(a): return s16(len(a)) + bytes(x & 0xFF for x in a)
obj = s16          # index into the object list being loaded
FX = 65536         # 16.16 fixed point one


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG art

def rgba(hexcol, a=255):
    return ((hexcol >> 16) & 255, (hexcol >> 8) & 255, hexcol & 255, a)

def inside(shape, u, v):
    """u, v in [-1, 1] over the frame, v grows downwards."""
    name, p = shape if isinstance(shape, tuple) else (shape, 0)
    au, av = abs(u), abs(v)
    if name == 'rect': return True
    if name == 'circle': return u * u + v * v <= 1
    if name == 'dot': return u * u + v * v <= p * p
    if name == 'ring': return p * p <= u * u + v * v <= 1
    if name == 'hex': return av <= 1 and au <= 1 - 0.5 * av            # flat-top hexagon
    if name == 'diamond': return au + av <= 1
    if name == 'tri_up': return au <= (v + 1) / 2
    if name == 'tri_left': return av <= (u + 1) / 2
    if name == 'tri_right': return av <= (1 - u) / 2
    if name == 'plus': return au <= 0.34 or av <= 0.34
    if name == 'cross': return abs(u - v) <= 0.4 or abs(u + v) <= 0.4
    if name == 'arrow':                                                # small triangle pointing to hex direction p
        a = math.radians(60 * p)                                       # 0 N, 1 NE, ... clockwise
        x, y = 1.4 * (u * math.cos(a) + v * math.sin(a)), 1.4 * (-u * math.sin(a) + v * math.cos(a))
        return abs(y) <= 1 and abs(x) <= (y + 1) / 2
    raise ValueError(name)

class Canvas:
    def __init__(self, w, h):
        self.w, self.h, self.px = w, h, bytearray(w * h * 4)

    def draw(self, x0, y0, w, h, shape, col):
        c = bytes(col)
        for y in range(h):
            v = (2 * y + 1) / h - 1
            row = (y0 + y) * self.w
            if shape == 'rect':
                self.px[(row + x0) * 4:(row + x0 + w) * 4] = c * w
                continue
            for x in range(w):
                if inside(shape, (2 * x + 1) / w - 1, v):
                    i = (row + x0 + x) * 4
                    self.px[i:i + 4] = c

    def png(self):
        def chunk(tag, data):
            return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
        raw = b''.join(b'\0' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def solid(w, h, col, shape='rect', border=None):
    """A texture: one shape filling the image, optionally on a border-coloured rect."""
    c = Canvas(w, h)
    if border:
        c.draw(0, 0, w, h, 'rect', border)
        c.draw(8, 8, w - 16, h - 16, shape, col)
    else:
        c.draw(0, 0, w, h, shape, col)
    return c.png()

def pow2(n):
    p = 1
    while p < n: p *= 2
    return p

def pack(frames, width):
    """Shelf packing with a 2 px gap. Returns per-frame (x, y) and the (pow2) image height."""
    order = sorted(range(len(frames)), key=lambda i: -frames[i][1])
    pos, x, y, shelf = [None] * len(frames), 0, 0, 0
    for i in order:
        w, h = frames[i][:2]
        if x + w > width: x, y, shelf = 0, y + shelf + 2, 0
        pos[i], x, shelf = (x, y), x + w + 2, max(shelf, h)
    return pos, pow2(y + shelf)


# ---------------------------------------------------------------- atlases: sheets "image" and "sprite"

# "image" frames 0-23 (Assets.getImage ids): (w, h, shape, colour)
IMAGE_FRAMES = [
    (480, 72, 'rect', rgba(0xE08020)),            # 0 top warning banner (MapScreen)
    (80, 80, 'tri_left', rgba(0xE0E0E0)),         # 1 back / home button
    (858, 160, 'rect', rgba(0x3A2A1A, 235)),      # 2 bottom hand bar, tiled every 858 px
    (800, 120, 'rect', rgba(0xF2E8CC)),           # 3 panel / banner / message box, stretched to the text
    (32, 32, 'rect', rgba(0x606060)),             # 4 unused
    (96, 96, 'circle', rgba(0x4060C0)),           # 5 share / logo button
    (32, 32, 'rect', rgba(0x606060)),             # 6 unused
    (40, 40, 'circle', rgba(0x202020)),           # 7 stat badge (coloured digits on it)
    (112, 96, 'hex', rgba(0x40A040)),             # 8 world map: unlocked level
    (112, 96, 'hex', rgba(0x707070)),             # 9 world map: locked level
    (112, 96, 'hex', rgba(0xE0B020)),             # 10 world map: current level
    (80, 80, 'tri_left', rgba(0xC0C0C0)),         # 11 carousel: back
    (96, 96, 'diamond', rgba(0xA050C0)),          # 12 main menu: more games
    (80, 80, 'tri_right', rgba(0x60C060)),        # 13 carousel: open
    (40, 40, 'tri_right', rgba(0xF08030)),        # 14 link arrow / award badge
    (80, 80, 'circle', rgba(0xF0D020)),           # 15 news: unseen items
    (80, 80, 'circle', rgba(0x808080)),           # 16 news: seen
    (80, 80, 'rect', rgba(0x80C0FF)),             # 17 game: hint / pause icon
    (80, 80, 'circle', rgba(0x40C040)),           # 18 game: confirm / go / info icon
    (32, 8, 'rect', rgba(0x909090)),              # 19 unused row
    (32, 8, 'rect', rgba(0x909090)),              # 20 unused row
    (400, 32, 'rect', rgba(0xC0C0C0)),            # 21 slider track
    (64, 64, ('dot', 0.4), rgba(0xFFFFFF)),       # 22 volume min
    (64, 64, ('dot', 0.9), rgba(0xFFFFFF)),       # 23 volume max
]

# Unit types (everlands.Scene): name, type, maxHP, attack, arrow mask, removable, shape.
# Arrow bits: 1 N, 2 NE, 4 SE, 8 S, 16 SW, 32 NW.
UNITS = [
    ('Guard', 0, 3, 1, 0x3F, 0, 'circle'),
    ('Spear', 0, 2, 2, 0x09, 0, 'diamond'),
    ('Shield', 6, 3, 1, 0x12, 0, 'rect'),
    ('Banner', 2, 2, 1, 0x24, 0, 'tri_up'),
    ('Scout', 0, 1, 1, 0x15, 1, 'plus'),
    ('Warlord', 0, 3, 2, 0x3F, 0, 'hex'),
    ('Recruit', 0, 1, 0, 0x00, 0, ('dot', 0.5)),   # never strikes: easy enemy for the tutorial
]
EFFECTS = {17: 0x80B0FF, 18: 0xFF8080, 21: 0x60E060, 22: 0xFFA040, 23: 0x4080FF, 24: 0xFF4040, 25: 0xC060FF}
ARROW_R = 48   # distance of the arrow icons from the unit centre

def sprite_frames():
    """Frames of sheet "sprite", with a name -> frame index map."""
    f, idx = [], {}
    def add(key, w, h, shape, col):
        idx[key] = len(f)
        f.append((w, h, shape, col))
    add('hex', 144, 124, 'hex', rgba(0xD8C8A0))                    # board cell
    add('p0', 120, 104, 'hex', rgba(0x2858B8))                     # P0 unit backing, normal / focused
    add('p0f', 120, 104, 'hex', rgba(0x6A9AF0))
    add('p1', 120, 104, 'hex', rgba(0xB83030))                     # P1 unit backing, normal / focused
    add('p1f', 120, 104, 'hex', rgba(0xF07070))
    for u, unit in enumerate(UNITS):
        add(('unit', u, 0), 56, 56, unit[6], rgba(0xD8E8FF))
        add(('unit', u, 1), 56, 56, unit[6], rgba(0xFFE0C8))
    for d in range(6):
        add(('arrow', d), 26, 26, ('arrow', d), rgba(0xFFF0A0))
    for e, col in EFFECTS.items():
        for k, size in enumerate((32, 64, 96)):
            add(('fx', e, k), size, size, ('ring', 0.6), rgba(col))
    add('dot', 8, 8, 'circle', rgba(0xFFFFFF))
    return f, idx

def sheet_record(name, frames, width):
    pos, height = pack(frames, width)
    canvas = Canvas(width, height)
    for (w, h, shape, col), (x, y) in zip(frames, pos):
        canvas.draw(x, y, w, h, shape, col)
    write(name + '0.png', canvas.png())
    rec = utf(name) + s16(1) + s16(width) + s16(height)
    rec += s16(len(frames)) + b''.join(s16(0) + s16(x) + s16(y) + s16(w) + s16(h)
                                      for (w, h, _, _), (x, y) in zip(frames, pos))
    return rec, (width, height)

def make_atlases():
    sheets = [sheet_record('image', IMAGE_FRAMES, 1024), sheet_record('sprite', sprite_frames()[0], 1024)]
    # s16 N; N x s16 (ignored); s16 0; then the sheet records (SpriteSheet.loadAll skips 2 + 2N bytes)
    write('atlases', s16(len(sheets)) + s16(0) * len(sheets) + s16(0) + b''.join(r for r, _ in sheets))
    return [size for _, size in sheets]


# ---------------------------------------------------------------- sprites (mojo.Sprite)

def make_sprites():
    frames, F = sprite_frames()
    def spr(name, quads, clip):
        # utf name; s16 P (outline capacity); s16 Q; Q x (placeX, placeY, frame, anchorX, anchorY, 0);
        # s16 O = 0 outlines; s16 A; A x (utf clip, s16 first, s16 last, s16 repeat)
        body = utf(name) + s16(0) + s16(len(quads))
        for px, py, fr in quads:
            w, h = frames[fr][:2]
            body += s16(px) + s16(py) + s16(fr) + s16(w // 2) + s16(h // 2) + s16(0)
        return body + s16(0) + s16(1) + utf(clip[0]) + s16(clip[1]) + s16(clip[2]) + s16(clip[3])
    still = ('idle', 0, 0, 0)
    sprites = [spr('dot', [(0, 0, F['dot'])], still)] * 32
    assert 2 * len(UNITS) <= 17
    for u, unit in enumerate(UNITS):                                # 0-13: unit sprites, 2u = P0, 2u+1 = P1
        for o in range(2):
            sprites[2 * u + o] = spr(unit[0].lower() + str(o), [(0, 0, F[('unit', u, o)])], still)
    sprites[26] = spr('backdrop', [(0, 0, F['hex'])], ('loop', 0, 0, 0))
    for e in EFFECTS:                                              # one-shot rings: 18 quads, played once
        quads = [(0, 0, F[('fx', e, k // 6)]) for k in range(18)]
        sprites[e] = spr('fx%d' % e, quads, ('play', 0, 17, 1))
    dirs = [(0, -1), (0.866, -0.5), (0.866, 0.5), (0, 1), (-0.866, 0.5), (-0.866, -0.5)]
    sprites[28] = spr('arrows', [(round(dx * ARROW_R), round(dy * ARROW_R), F[('arrow', d)])
                                 for d, (dx, dy) in enumerate(dirs)], still)
    sprites[29] = spr('hex', [(0, 0, F['hex'])], still)
    sprites[30] = spr('frame1', [(0, 0, F['p1']), (0, 0, F['p1f'])], ('idle', 0, 1, 0))
    sprites[31] = spr('frame0', [(0, 0, F['p0']), (0, 0, F['p0f'])], ('idle', 0, 1, 0))
    write('sprites', s16(len(sprites)) + s16(0) * len(sprites) + s16(0) + b''.join(sprites))
    return len(sprites)


# ---------------------------------------------------------------- fonts (type 8 = mojo.Font)

# id: (size, style 0 normal / 1 bold / 2 italic, family 0 mono / 1 sans / 2 serif)
FONTS = [(28, 0, 1), (60, 1, 1), (44, 1, 1), (30, 1, 1), (36, 0, 1), (40, 0, 1), (32, 0, 1), (32, 0, 1)]
FONT_KEYS = [(1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 6), (7, 7), (4, 9)]   # (fontId, FontSelector key)

def make_fonts():
    # s16 N; N x s16 typeId; s16 (ignored); N x Font body (s8 size, s8 style, s8 family, s8 unused)
    write('fonts', s16(len(FONTS)) + s16(8) * len(FONTS) + s16(0)
          + b''.join(s8(a) + s8(b) + s8(c) + s8(0) for a, b, c in FONTS))


# ---------------------------------------------------------------- textures, music, sounds

TEX = {  # id: (path, png bytes)
    1: ('tex/map_grass.png', solid(512, 1024, rgba(0x4E7A3A), border=rgba(0x2E4A22))),
    2: ('tex/map_sand.png', solid(512, 1024, rgba(0x9A8050), border=rgba(0x5A4A2A))),
    3: ('tex/world.png', solid(1024, 512, rgba(0x305A40), border=rgba(0x1A3020))),
    4: ('tex/duel.png', solid(1024, 512, rgba(0x503050), border=rgba(0x301A30))),
    5: ('tex/more1.png', solid(256, 256, rgba(0xE0A030), 'circle', border=rgba(0x404040))),
    6: ('tex/more2.png', solid(256, 256, rgba(0x40A0E0), 'diamond', border=rgba(0x404040))),
    7: ('tex/more3.png', solid(256, 256, rgba(0xA0E040), 'hex', border=rgba(0x404040))),
    21: ('tex/menu_bg.png', solid(64, 64, rgba(0x101828))),
    29: ('tex/logo.png', solid(256, 256, rgba(0x3070C0), 'hex')),
    30: ('tex/logo.png', None),
    31: ('tex/splash_bg.png', solid(16, 16, rgba(0x102030))),
}
T_MAP1, T_MAP2, T_WORLD, T_DUEL, T_MORE = 1, 2, 3, 4, (5, 6, 7)

def make_textures():
    names = []
    write('tex/blank.png', solid(1, 1, rgba(0x808080)))
    for i in range(32):
        path, png = TEX.get(i, ('tex/blank.png', None))
        if png: write(path, png)
        names += [path, os.path.basename(path)[:-4]]
    write('textures', s16(32) + b''.join(utf(n) for n in names))

RATE = 22050

def tone_wav(notes, vol=0.35):
    """notes: (frequency Hz, seconds); each note with a 5 ms fade in and out."""
    out = bytearray()
    for freq, dur in notes:
        n = int(RATE * dur)
        for i in range(n):
            env = min(1.0, i / 110, (n - i) / 110)
            out += struct.pack('<h', int(32767 * vol * env * math.sin(2 * math.pi * freq * i / RATE)))
    return bytes(out)

def write_wav(path, pcm):
    os.makedirs(os.path.dirname(os.path.join(OUT, path)), exist_ok=True)
    with wave.open(os.path.join(OUT, path), 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(RATE); w.writeframes(pcm)

# FrameAnimator index -> (sound name, notes); sound index = position in this list
SOUNDS = [
    (173, 'buff1', [(660, .08), (880, .08)]), (174, 'buff2', [(700, .08), (940, .08)]),
    (175, 'click', [(1200, .04)]), (176, 'slot', [(900, .06)]),
    (177, 'defeat', [(440, .18), (349, .18), (262, .3)]), (178, 'count', [(1000, .05)]),
    (179, 'victory', [(523, .15), (659, .15), (784, .3)]), (180, 'slide', [(300, .08)]),
    (181, 'hit', [(200, .1)]), (182, 'capture0', [(784, .12)]), (183, 'place', [(520, .07)]),
    (184, 'capture1', [(392, .12)]), (185, 'debuff1', [(330, .1)]), (186, 'debuff2', [(311, .1)]),
    (187, 'confirm', [(880, .06), (1320, .08)]),
]

def make_audio():
    names = []
    for _, name, notes in SOUNDS:
        write_wav('sfx/%s.wav' % name, tone_wav(notes))
        names += ['sfx/%s.wav' % name, name]
    write('sounds', s16(len(SOUNDS)) + b''.join(utf(n) for n in names))
    melody = [(262, .5), (330, .5), (392, .5), (330, .5), (294, .5), (349, .5), (440, .5), (349, .5)]
    write_wav('bgm/menu.wav', tone_wav(melody, 0.2))
    write('music', s16(1) + utf('bgm/menu.wav') + utf('menu'))


# ---------------------------------------------------------------- "game": the object list

# Indices the code retrieves (data.md section 9); every other slot is allocated freely.
FIXED = {35, 44, 60, 61, 62, 63, 64, 65, 131, 147, 148, 166, 167, 168, 169, 170, 171, 188, 189, 190, 191,
         *range(173, 188), *range(9, 9 + len(UNITS))}   # Scenes take 9..15 (9, 12, 13 are read by MapScreen)
N_GAME = 192
(T_CHOICE, T_FONTSEL, T_ACCOUNTS, T_SHARE, T_WORLDSEL, T_STRATEGY, T_LEVELLIST, T_DUELMAP, T_HIGHSCORES,
 T_LEVEL, T_SCENE, T_RES2, T_CURVE, T_SOUND, T_COMPOSITION, T_SEQUENCE, T_TILEPOOL, T_TIPS) = (
    3, 9, 14, 15, 16, 17, 20, 21, 22, 24, 25, 26, 27, 28, 29, 31, 34, 35)

class Game:
    def __init__(self):
        self.types, self.bodies = [None] * N_GAME, [None] * N_GAME

    def add(self, typ, body, at=None):
        if at is None:
            at = next(i for i in range(N_GAME) if self.types[i] is None and i not in FIXED)
        assert self.types[at] is None, at
        self.types[at], self.bodies[at] = typ, body
        return at

    def data(self, bit_words):
        for i in range(N_GAME):
            if self.types[i] is None:                       # unused slot: empty TipList
                self.add(T_TIPS, strarr([]), at=i)
        # s16 N; N x s16 typeId; intarr bit words; N bodies in index order
        return (s16(N_GAME) + b''.join(s16(t) for t in self.types) + intarr(bit_words)
                + b''.join(self.bodies))

def tnode(x=0, y=0, scale=1.0, color=0xFFFFFFFF, blend=0):
    # TransformNode: s32 scaleX, scaleY (16.16); s32 angle (16.16 degrees); s32 x, y (16.16); s32 ARGB; s8 blend
    sc = int(scale * FX)
    return s32(sc) + s32(sc) + s32(0) + s32(x * FX) + s32(y * FX) + s32(color) + s8(blend)

def curve(times, values, comps, mode=0):
    # InterpolatedCurve: intarr keyTimes; intarr values (K x C, 16.16); u8 C; u8 mode
    assert len(times) >= 2 and times == sorted(times) and len(values) == len(times) * comps and 1 <= comps <= 4
    return intarr(times) + intarr(values) + u8(comps) + u8(mode)

def weights(base, per_health, per_attack, empty, neighbor, special):
    return b''.join(s16(v) for v in (base, per_health, per_attack, empty, neighbor, special))

def strategy(threshold, low, lead, trail):
    # StrategySet: u8 threshold; lowFill, leading, trailing: 6 x s16 each
    return u8(threshold) + weights(*low) + weights(*lead) + weights(*trail)

def tilepool(pairs):
    # TilePool: s16 n; n x (obj Scene; u8 count)
    return s16(len(pairs)) + b''.join(obj(SCENE[u]) + u8(c) for u, c in pairs)

def cells(rows):
    """Board rows: '.' empty, '#' off-board, 'a'..'f' unit of UNITS[0..5] for P0, 'A'..'F' for P1."""
    out = []
    for ch in ''.join(rows):
        if ch == '.': out.append(0)
        elif ch == '#': out.append(-1)
        else: out.append(((ord(ch.lower()) - 97 + 1) << 1) | ch.isupper())   # ((unitIndex+1) << 1) | owner
    return out

LEVELS = []   # (index, variant, board, hand0, hand1, first player) for the self-check

def level(g, name, descriptions, variant, rows, tex, ss, hands, intro, victory, defeat,
          first=0, threshold=50, bosses=()):
    W, H = len(rows[0]), len(rows)
    off_y = 420 - ((H - 1) * 128 + (64 if W > 1 else 0)) // 2     # board centred about y 420 on the map
    # LevelData: utf name; strarr descriptions; s8 variant; s16 offX/2; s16 offY/2; s16 W; s16 H; s16 map texture;
    # obj StrategySet P0, P1; obj TilePool P0, P1; s8 first player; s8 threshold %; sarr boss Scenes; sarr (dropped);
    # strarr victory; strarr defeat; strarr intro; bytes cells (W*H)
    body = (utf(name) + strarr(descriptions) + s8(variant) + s16(-4) + s16(off_y // 2) + s16(W) + s16(H) + s16(tex)
            + obj(ss[0]) + obj(ss[1]) + obj(hands[0]) + obj(hands[1]) + s8(first) + s8(threshold)
            + sarr([SCENE[b] for b in bosses]) + sarr([]) + strarr(victory) + strarr(defeat) + strarr(intro)
            + bytearr(cells(rows)))
    i = g.add(T_LEVEL, body)
    LEVELS.append((i, variant, cells(rows), hands, first))
    return i

def world_xy(x, y):
    """HighScores stores (x * 1920 / 4096, y flipped against 480); returns the stored pair for map pixel (x, y)."""
    return round(x * 1920 / 4096), 480 - round((1024 - y) * 480 / 1024)

def share(title, description, caption):
    # ShareScreen: 6 x utf (title, linkUrl, linkName, description, caption, pictureUrl; empty = absent); s32 0 attachments
    return (utf(title) + utf('') + utf('') + utf(description) + utf(caption)
            + utf('https://example.com/everlands') + s32(0))

TYPE_TEXT = [   # Resources2 names and descriptions per unit type number 0..22
    ('Soldier', 'A plain unit.'), ('Swift', 'Strikes before it is struck.'),
    ('Support', 'Gives friendly neighbours one extra health.'),
    ('Veteran', 'Gains two attack from the turn after it is placed.'),
    ('Sentinel', 'Cannot be harmed on the turn it is placed.'),
    ('Healer', 'Heals friendly units placed next to it.'),
    ('Armoured', 'Takes one less damage from every attack.'),
    ('Raider', 'Can replace a weak unit on the board.'),
    ('Captain', 'Gives friendly neighbours one extra attack.'),
    ('Berserker', 'Gains one attack while wounded.'), ('Charger', 'Strikes before it is struck.'),
    ('Pack', 'Gains attack for each friendly neighbour of its kind.'),
    ('Hunter', 'Deals one extra damage to units with one attack.'),
    ('Jammer', 'Lowers the attack of enemy neighbours.'),
    ('Wall', 'Blocks attacks from its own arrow directions.'),
    ('Finisher', 'Deals one extra damage to wounded units.'), ('Special', 'A special unit.'),
    ('Twin', 'Lets you place another unit of its kind.'),
    ('Converter', 'Wins over a neighbouring drifter.'), ('Summoner', 'Brings a free unit onto the board.'),
    ('Caller', 'Brings a free unit onto the board.'), ('Special', 'A special unit.'),
    ('Drifter', 'Can be won over by a converter.'),
]
SCENE = {}   # unit index -> "game" index

def make_game():
    g = Game()
    LEVELS.clear()
    a, b, c, d, e, f, r = range(7)                                # unit indices, see UNITS
    # fonts, accounts, carousel, About
    g.add(T_FONTSEL, s16(1) + strarr([]) + s16(len(FONT_KEYS)) + b''.join(s16(i) + s16(k) for i, k in FONT_KEYS))
    g.add(T_ACCOUNTS, s16(0))
    more = [('https://example.com/games/1', 'game1', T_MORE[0], 'A puzzle game with round tiles'),
            ('https://example.com/games/2', 'game2', T_MORE[1], 'A strategy game on small islands'),
            ('https://example.com/games/3', 'game3', T_MORE[2], 'A card game for two players')]
    g.add(T_WORLDSEL, s16(len(more)) + b''.join(utf(u) + utf(i) + s16(t) + utf(l) for u, i, t, l in more))  # bit 0 first
    g.add(T_CHOICE, strarr(['Everlands is a game of hex tiles and small armies.',
                            'Place one unit per turn. Units strike the enemies their arrows point at.',
                            'A unit that loses all its health changes sides. Own more of the board to win.'])
          + s16(2) + utf('Website') + utf('https://example.com/everlands')
          + utf('Privacy') + utf('https://example.com/everlands/privacy'))
    # units and the unit table (board bytes index Resources2.scenes; here the same order as UNITS)
    for u, (name, typ, hp, atk, arrows, removable, _) in enumerate(UNITS):
        SCENE[u] = g.add(T_SCENE, utf(name) + u8(typ) + u8(hp) + u8(atk) + u8(arrows) + u8(removable)
                         + s16(2 * u) + s16(2 * u + 1), at=9 + u)
    table = (s16(len(UNITS)) + b''.join(obj(SCENE[u]) for u in range(len(UNITS)))
             + strarr([n for n, _ in TYPE_TEXT]) + strarr([t for _, t in TYPE_TEXT]))
    g.add(T_RES2, table, at=35)
    g.add(T_RES2, table, at=44)
    # computer weights
    ss_hint = g.add(T_STRATEGY, strategy(50, (10, 2, 2, 1, 0, 0), (10, 2, 2, 1, 0, 0), (10, 2, 2, 1, 0, 0)))
    ss_ai = g.add(T_STRATEGY, strategy(50, (10, 2, 3, 1, 1, 0), (10, 3, 2, 1, 0, 0), (12, 2, 3, 2, 1, 0)))
    ss_easy = g.add(T_STRATEGY, strategy(50, (10, 1, 1, 0, 0, 0), (10, 1, 1, 0, 0, 0), (10, 1, 1, 0, 0, 0)))
    # hands: each lasts until the board is full (checked below)
    tut1 = (g.add(T_TILEPOOL, tilepool([(a, 4)])), g.add(T_TILEPOOL, tilepool([(r, 4)])))
    tut2 = (g.add(T_TILEPOOL, tilepool([(a, 2), (b, 2), (d, 1), (r, 4)])), g.add(T_TILEPOOL, tilepool([(r, 3), (e, 2)])))
    hand0 = g.add(T_TILEPOOL, tilepool([(a, 3), (b, 2), (c, 2)]))
    hand0b = g.add(T_TILEPOOL, tilepool([(a, 2), (b, 2), (c, 1), (d, 2)]))
    hand1 = g.add(T_TILEPOOL, tilepool([(a, 3), (b, 2), (e, 2)]))
    hand1a = g.add(T_TILEPOOL, tilepool([(r, 5), (a, 2)]))
    hand1b = g.add(T_TILEPOOL, tilepool([(a, 2), (c, 2), (e, 3)]))
    hand1c = g.add(T_TILEPOOL, tilepool([(a, 3), (b, 3), (c, 1)]))
    # tutorial chain (variant 2)
    tutorial = [
        level(g, 'Placing Units', [], 2, ['...', '...'], T_MAP1, (ss_hint, ss_easy), tut1,
              ['Pick a unit below, then tap an empty cell.', 'Arrows show where a unit strikes.'],
              ['Well done.'], ['Try again.']),
        level(g, 'Taking Over', [], 2, ['.E..', '....'], T_MAP1, (ss_hint, ss_easy), tut2,
              ['A unit with no health left joins your side.', 'Strike the scout to win it over.'],
              ['Well done. You are ready.'], ['Try again.'], threshold=55),   # recruits alone (no conversions) lose
    ]
    g.add(T_LEVELLIST, s16(len(tutorial)) + b''.join(obj(i) for i in tutorial))
    # one campaign world (variant 1)
    won, lost = ['The land is yours.'], ['The enemy holds the field.']
    campaign = [
        level(g, 'First Steps', ['A quiet meadow.', 'Own half of the board to win.'], 1, ['....'] * 3,
              T_MAP1, (ss_hint, ss_ai), (hand0, hand1a), ['Own at least half of the board.'], won, lost),
        level(g, 'The Ford', ['An enemy guard holds the river.'], 1, ['....', '.A..', '....'],
              T_MAP1, (ss_hint, ss_ai), (hand0, hand1), ['An enemy guard holds the ford.'], won, lost),
        level(g, 'Broken Ground', ['Rocks cut the field.'], 1, ['#...', '..E.', '...#'],
              T_MAP2, (ss_hint, ss_ai), (hand0b, hand1b), ['Rocks block two cells.'], won, lost),
        level(g, 'The Warlord', ['The warlord waits.', 'Win him over or lose.'], 1, ['....', '.F..', '....'],
              T_MAP2, (ss_hint, ss_ai), (hand0b, hand1c), ['Win over the warlord, or the day is lost.'],
              won, ['The warlord still stands.'], bosses=(f,)),
    ]
    world = sarr([T_WORLD]) + s16(len(campaign)) + b''.join(
        s16(world_xy(x, y)[0]) + s16(world_xy(x, y)[1]) + s16(i)
        for i, (x, y) in zip(campaign, [(200, 300), (420, 200), (640, 300), (860, 200)]))
    g.add(T_HIGHSCORES, world, at=131)
    g.add(T_HIGHSCORES, world, at=147)
    # duel map (type 21, everlands.BackupManager: sarr backgrounds; s16 n; n x (s16 x, s16 y, s16 LevelData))
    duel = level(g, 'Two Generals', ['Two players, one device.'], 3, ['....'] * 3, T_MAP2,
                 (ss_hint, ss_ai), (hand0, hand0), ['Take turns. Own more of the board.'], [], [])
    g.add(T_DUELMAP, sarr([T_DUEL]) + s16(1) + s16(512) + s16(256) + s16(duel))
    # curves 60-65
    g.add(T_CURVE, curve([0, 10, 20], [FX, 78643, FX], 1), at=60)                 # end-% pulse
    g.add(T_CURVE, curve([0, 8, 24], [0, FX, 0], 1), at=61)                       # attack slide (/2 = fraction)
    g.add(T_CURVE, curve([0, 2, 4, 6, 8], [0, 0, 4 * FX, 0, -4 * FX, 0, 2 * FX, 0, 0, 0], 2), at=62)  # shake
    g.add(T_CURVE, curve([0, 15, 30], [FX, 75000, FX], 1), at=63)                 # slot / focus pulse
    g.add(T_CURVE, curve([0, 30, 60], [0, 0, 0, 2 * FX, 0, 0], 2), at=64)         # world map tile bob
    g.add(T_CURVE, curve([0, 10, 20], [FX, FX, 72090, 72090, FX, FX], 2), at=65)  # selected tile scale
    # menu backdrop: three dim hexes (SpriteSequence of sprite 26)
    nodes = [g.add(T_SEQUENCE, tnode(x, y, s, col) + s16(26)) for x, y, s, col in
             [(0, 0, 4.0, 0xFF1E3A4A), (-520, 180, 2.0, 0xFF2A2A40), (520, -180, 2.0, 0xFF2A4030)]]
    g.add(T_COMPOSITION, s16(len(nodes)) + b''.join(obj(n) for n in nodes), at=148)
    # share posts and their texts
    g.add(T_SHARE, share('is ahead in Everlands', '${actor} has more points than you.', 'Can you do better?'), at=166)
    g.add(T_SHARE, share('wants a rematch in Everlands', 'You have more points than ${actor}.',
                         'Play Everlands and win back the lead.'), at=167)
    g.add(T_SHARE, share('invites you to Everlands', 'Join ${actor} in Everlands.', 'A game of hex tiles.'), at=168)
    g.add(T_SHARE, share('is playing Everlands', '', ''), at=170)
    g.add(T_TIPS, strarr(['Just started.', 'Won the first battle.', 'Crossed the ford.', 'Crossed the broken ground.',
                          'Beat the warlord.']), at=169)                                  # caption per rank
    g.add(T_TIPS, strarr(['${actor} is building an army in Everlands.',
                          '${actor} is winning land in Everlands.']), at=171)
    for k, (at, _, _) in enumerate(SOUNDS):                                       # FrameAnimator: s16 sound; s8 volume
        g.add(T_SOUND, s16(k) + s8(100), at=at)
    g.add(T_TIPS, strarr(['The enemy holds the field.', 'Try another opening.']), at=188)  # defeat
    g.add(T_TIPS, strarr(['The second player wins.', 'Red takes the field.']), at=190)     # duel P1 win
    g.add(T_TIPS, strarr(['The first player wins.', 'Blue takes the field.']), at=191)     # duel P0 win or tie
    write('game', g.data([0]))   # one bit word: WorldSelectScreen reads bit 0 (no skipped string)
    return g


# ---------------------------------------------------------------- help page, close icon, nls

NLS = [('Start', 'Start'), ('Options', 'Optionen'), ('Scores', 'Punkte'), ('Help', 'Hilfe'), ('About', 'Info'),
       ('Story', 'Feldzug'), ('Tutorial', 'Übung'), ('Duel', 'Duell'), ('Resume', 'Weiter'),
       ('Restart', 'Neu starten'), ('Quit', 'Beenden'), ('Music', 'Musik'), ('Sounds', 'Töne'),
       ('Health', 'Leben'), ('Attack', 'Angriff'), ('Victory', 'Sieg'), ('Defeat', 'Niederlage'),
       ('Tied', 'Unentschieden'), ('Cancel', 'Abbrechen'), ('Share', 'Teilen'), ('Profile', 'Profil'),
       ('Score Points', 'Punkte'), ('Connecting...', 'Verbinde...'),
       ('Connection Failed', 'Verbindung fehlgeschlagen'), ('YES', 'JA'), ('NO', 'NEIN')]

HELP = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>How to play</title>
<style>body{font-family:sans-serif;background:#101828;color:#e8e8e8;margin:1em}h1{color:#f0a030}</style>
</head><body>
<h1>How to play Everlands</h1>
<p>The board is made of hex cells. You and the other side take turns. On your turn, pick a unit from
your hand at the bottom of the screen and tap an empty cell to place it.</p>
<p>Each unit shows its attack (green, left) and its health (yellow, right). The small arrows show the
directions it strikes. When you place a unit, it strikes the enemies its arrows point at, and enemies
whose arrows point at it strike back.</p>
<p>A unit whose health drops to zero changes sides. Some small units leave the board instead.</p>
<p>When the board is full, the side that owns more of it wins. In the story you need at least half of
the board. Tap a unit to see what it does.</p>
</body></html>
"""

def make_misc():
    write('help/index.html', HELP.encode('utf-8'))
    write('ui/close.png', solid(48, 48, rgba(0xE0E0E0), 'cross'))
    write('nls', strarr([en for en, _ in NLS]))
    write('nls_de', strarr([de for _, de in NLS]))


# ---------------------------------------------------------------- self-check: read the files back

class Reader:
    def __init__(self, path):
        with open(os.path.join(OUT, path), 'rb') as fh:
            self.d, self.p = fh.read(), 0
    def take(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p)[0]
        self.p += struct.calcsize(fmt)
        return v
    def s8(self): return self.take('b')
    def s16(self): return self.take('h')
    def s32(self): return self.take('i')
    def utf(self):
        n = self.take('H'); self.p += n
        return self.d[self.p - n:self.p].decode('utf-8')
    def arr(self, f): return [f() for _ in range(self.s16())]
    def done(self): assert self.p == len(self.d), (self.p, len(self.d))

def png_size(path):
    with open(os.path.join(OUT, path), 'rb') as fh:
        head = fh.read(24)
    assert head[:8] == b'\x89PNG\r\n\x1a\n', path
    return struct.unpack('>II', head[16:24])

def check(g, sheet_sizes, n_sprites):
    # atlases: header W = 0, image sizes = PNG sizes, "image" has >= 24 frames
    r = Reader('atlases'); n = r.s16(); r.p += 2 * n + 2
    frames = {}
    for size in sheet_sizes:
        name = r.utf(); imgs = [(r.s16(), r.s16()) for _ in range(r.s16())]
        assert imgs == [png_size(name + '0.png')] == [size], name
        frames[name] = r.arr(lambda: [r.s16() for _ in range(5)])
    r.done()
    assert len(frames['image']) >= 24
    # sprites: >= 32, every sprite has a clip, quads point at existing frames, effects end
    r = Reader('sprites'); n = r.s16(); r.p += 2 * n + 2
    assert n == n_sprites >= 32
    for i in range(n):
        r.utf(); r.s16(); quads = r.arr(lambda: [r.s16() for _ in range(6)]); assert r.s16() == 0
        clips = r.arr(lambda: (r.utf(), r.s16(), r.s16(), r.s16()))
        assert quads and clips and all(0 <= q[2] < len(frames['sprite']) for q in quads)
        if i in EFFECTS: assert clips[0][3] > 0 and clips[0][2] < len(quads)
    r.done()
    assert len(sprite_frames()[0]) == len(frames['sprite'])
    # fonts: N >= 5 mojo.Font records; names lists point at real files
    r = Reader('fonts'); n = r.s16(); assert n >= 5 and [r.s16() for _ in range(n)] == [8] * n
    r.s16(); r.p += 4 * n; r.done()
    for lst, need in (('textures', 32), ('sounds', len(SOUNDS)), ('music', 1)):
        r = Reader(lst); n = r.s16(); names = [r.utf() for _ in range(2 * n)]; r.done()
        assert n >= need and all(os.path.isfile(os.path.join(OUT, p)) for p in names[0::2]), lst
    en, de = Reader('nls'), Reader('nls_de')
    assert len(en.arr(en.utf)) == len(de.arr(de.utf)) == len(NLS)
    en.done(); de.done()
    # game: header, fixed indices, bodies consumed exactly
    r = Reader('game'); n = r.s16(); types = [r.s16() for _ in range(n)]
    assert r.arr(r.s32) == [0] and types == g.types
    want = {35: T_RES2, 44: T_RES2, 131: T_HIGHSCORES, 147: T_HIGHSCORES, 148: T_COMPOSITION,
            169: T_TIPS, 171: T_TIPS, 188: T_TIPS, 190: T_TIPS, 191: T_TIPS, 9: T_SCENE, 12: T_SCENE, 13: T_SCENE}
    want.update({i: T_CURVE for i in range(60, 66)})
    want.update({i: T_SHARE for i in (166, 167, 168, 170)})
    want.update({i: T_SOUND for i in range(173, 188)})
    assert all(types[i] == t for i, t in want.items()), 'fixed index'
    for t in (T_FONTSEL, T_LEVELLIST, T_ACCOUNTS, T_WORLDSEL, T_CHOICE, T_DUELMAP):
        assert types.count(t) == 1, t
    assert r.p + sum(map(len, g.bodies)) == len(r.d)
    # rules: hands last until the board is full, labels 0..9
    for name, typ, hp, atk, arrows, _, _ in UNITS:
        assert 0 <= typ <= 22 and 0 <= hp <= 8 and 0 <= atk <= 7 and 0 <= arrows < 64
        assert typ not in (7, 17, 19, 20)       # no replacing or follow-up units: queue stays <= 12
    pools = {}
    for i, body in enumerate(g.bodies):
        if types[i] == T_TILEPOOL:
            k = struct.unpack_from('>h', body)[0]
            pools[i] = [struct.unpack_from('>hB', body, 2 + 3 * j) for j in range(k)]
            assert all(types[s] == T_SCENE and 0 <= c <= 9 for s, c in pools[i])
    removable = {SCENE[u] for u, unit in enumerate(UNITS) if unit[5]}
    for idx, variant, board, (h0, h1), first in LEVELS:
        # every removable unit that leaves the board reopens a cell: one more placement each
        moves = board.count(0) + sum(1 for v in board if v > 0 and UNITS[(v >> 1) - 1][5])
        moves += sum(c for h in (h0, h1) for s, c in pools[h] if s in removable)
        need = {first: (moves + 1) // 2, 1 - first: moves // 2}
        assert sum(c for _, c in pools[h0]) >= need[0] and sum(c for _, c in pools[h1]) >= need[1], idx
        assert all(v in (0, -1) or (v >> 1) - 1 < len(UNITS) for v in board)
    # HighScores tile positions land on the world map as intended
    for x, y in [(200, 300), (420, 200), (640, 300), (860, 200)]:
        xs, ys = world_xy(x, y)
        assert abs(xs * 4096 // 1920 - x) <= 3 and abs(1024 - (480 - ys) * 1024 // 480 - y) <= 3


def main():
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    os.makedirs(OUT)
    sizes = make_atlases()
    n_sprites = make_sprites()
    make_fonts()
    make_textures()
    make_audio()
    g = make_game()
    make_misc()
    check(g, sizes, n_sprites)
    count = sum(len(fs) for _, _, fs in os.walk(OUT))
    print('wrote %d files to %s; self-check passed' % (count, OUT))


if __name__ == '__main__':
    main()
