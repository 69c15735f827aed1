"""Placeholder art: /outfits and /images<g> from data/art/outfits.txt, the fonts /fnt, and the
episode pictures /0 .. /3. Every picture is a flat rectangle of one colour.
"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))

# --- outfits ---------------------------------------------------------------------------------


def read_outfits():
    outfits = []
    with open(os.path.join(HERE, 'art', 'outfits.txt'), encoding='utf-8') as f:
        for line in f:
            if not line.strip() or line.startswith('#'):
                continue
            p = line.split()
            o = dict(id=int(p[0]), frames=int(p[1]), w=int(p[2]), h=int(p[3]),
                     rgb=bytes.fromhex(p[4]), anchor=int(p[5]))
            o['box'] = (o['w'], o['h'], 0, 0)
            o['tiles'] = len(p) > 6 and p[6] == 'tiles'
            if len(p) > 6 and p[6][0].isdigit():
                size, dx, dy = p[6].split('+')
                bw, bh = size.split('x')
                o['box'] = (int(bw), int(bh), int(dx), int(dy))
            outfits.append(o)
    assert [o['id'] for o in outfits] == list(range(len(outfits))), 'ids 0.. in order'
    assert len(outfits) <= 26, 'outfitRecords holds 26'
    return outfits


# Tile sheets: the image each cell code shows. Cells 1, 2, 5 and 28 up are solid (isSolid), 4 is
# a hook and 3 a hazard; markers and empty cells show nothing.
TILE_EMPTY, TILE_HAZARD = 26, 27


def tile_image(o, code):
    if code in (1, 2, 4, 5) or code >= 28:
        return o['id']
    return TILE_HAZARD if code == 3 else TILE_EMPTY


def outfits_file(outfits):
    """Layout read by loadOutfitData: 3 ignored bytes; u16 image count, 3 bytes per image (depth,
    u16 group); u16 outfit count, per outfit 9 info bytes (u16 palette, anchor, frame divisor, dx,
    dy, width, height, type), u8 sub-record count, u16 slot count, u16 image per slot; u16 palette
    count, per palette u16 entries, 3 bytes each, u16 tRNS length (0 = entry 0 transparent)."""
    out = bytearray(b'\0\0\0' + struct.pack('>H', len(outfits) + 2))
    for g in range(len(outfits) + 2):
        out += struct.pack('>BH', 0, g)                    # image g: depth 0, group g
    out += struct.pack('>H', len(outfits))
    for o in outfits:
        bw, bh, dx, dy = o['box']
        out += struct.pack('>HBBbbBBB', o['id'], o['anchor'], 0, dx, dy, o['w'], o['h'], 0)
        slots = [tile_image(o, k) if o['tiles'] else o['id'] for k in range(o['frames'])]
        out += struct.pack('>BH', 0, o['frames']) + b''.join(struct.pack('>H', i) for i in slots)
    out += struct.pack('>H', len(outfits))
    for o in outfits:
        # A tile sheet's palette has the hazard red as entry 2: the shared tile images take the
        # palette of the outfit that uses them.
        red = b'\xc0\x20\x20' if o['tiles'] else b''
        out += struct.pack('>H', 2 + len(red) // 3) + b'\0\0\0' + o['rgb'] + red + struct.pack('>H', 0)
    return bytes(out)


def image_file(o, index=1):
    """/images<g> (readImageData): 5 ignored bytes, u16 w, u16 h, w*h palette indices."""
    bw, bh = o['box'][:2]
    assert bw * bh <= 29162 and 93 + 6 + bw * bh + bh <= 17577
    return b'\0' * 5 + struct.pack('>HH', bw, bh) + bytes([index]) * (bw * bh)

# --- fonts -----------------------------------------------------------------------------------

# Glyph ranges of the one glyph table: code 0 = the glyph box, -1 = nothing (spaces), -2 = the
# red box of a character the font lacks (which the *787# self-check reports).
RANGES = [(0x20, 0x7E), (0xA0, 0x17F), (0x400, 0x45F)]
BLANK = {0x20, 0xA0, 0xAD}
LATIN1_SIGNS = {0xA1, 0xA9, 0xAB, 0xB0, 0xB7, 0xBB, 0xBF}


def glyph_code(c):
    if c in BLANK:
        return -1
    if 0x21 <= c <= 0x7E or c in LATIN1_SIGNS or 0x100 <= c <= 0x17F or 0x400 <= c <= 0x45F:
        return 0
    if 0xC0 <= c <= 0xFF and c not in (0xD7, 0xF7):
        return 0
    return -2


def glyph_table(ranges, code):
    """GLYPHTABLE (loadGlyphTable): s16 total, s8 range count, per range s16 lo, s16 hi, one s8
    code per character."""
    body = bytearray()
    for lo, hi in ranges:
        body += struct.pack('>hh', lo, hi) + bytes(code(c) & 0xFF for c in range(lo, hi + 1))
    total = sum(hi - lo + 1 for lo, hi in ranges)
    return struct.pack('>hb', total, len(ranges)) + bytes(body)


def language_runs():
    """The part of /fnt between glyph table 0 and the spec count.

    loadFontData reads, after each glyph table, one override run per language, and the number of
    runs is languageCount: 0 when the fonts first load in loadAssets, and the number of offered
    languages (1..5) when they load again after a language is chosen. These 41 bytes plus a second,
    unused glyph table parse to the same end for every count from 0 to 5:
    for count N, runs 0..N-1 of table 0 are the first N five-byte groups [1, 01 01, c, 1], one
    harmless override each (U+0101 gets code c >= 0, still a glyph box; its second-layer code 1 is
    unused); table 1 then starts at group N: two ignored bytes, table A of total 0x01cc with one
    range 0x0101..0x01cc' whose span (c' = the next group's c = 30 - 6N) runs exactly to
    byte 39 - N, table B = FF FF (none), and N empty runs (FF) before the spec count at byte 41."""
    c = [0, 30, 24, 18, 12, 6, 0]
    groups = bytearray()
    for k in range(7):
        groups += bytes([1, 0x01, 0x01, c[k], 1])
    groups = groups[:34]                      # the 7th group ends at its code byte
    return bytes(groups) + b'\xff' * 7


def font_spec(outfit, pitch):
    """Bitmap spec (type 1): pitch, bearing 0 outside the ranges, no padding, glyph outfit, no
    second layer (its outfit set to the same one), no advance table, glyph table 0."""
    return bytes([1, pitch, 0, 0, 0, 0, 0, outfit, 0, outfit, 0, 0])


def fnt_file(outfits):
    """loadFontData: 3 ignored bytes, s8 table count, tables, s8 spec count (2), specs. Type 1
    (bitmap) specs, because the text code measures and draws only bitmap fonts: with a type 0
    (device font) spec charAdvance is 0 and measureLine never moves past a letter."""
    out = bytearray(b'\0\0\0' + bytes([2]))
    out += b'\0\0' + glyph_table(RANGES, glyph_code)
    out += glyph_table([(0x101, 0x101)], lambda c: -1)       # second layer codes: only U+0101
    out += language_runs()
    out += bytes([2])
    for outfit in (1, 2):
        spec = font_spec(outfit, outfits[outfit]['w'])
        out += b'\0\0' + struct.pack('>h', len(spec)) + spec
    assert len(out) <= 29162
    return bytes(out)


def check_characters(texts):
    for lang, strings in texts.items():
        for i, s in enumerate(strings):
            for ch in s:
                c = ord(ch)
                inside = any(lo <= c <= hi for lo, hi in RANGES)
                assert inside and (glyph_code(c) == 0 or c in BLANK), \
                    '%s string %d: character U+%04X not in the font' % (lang, i, c)

# --- episode pictures ------------------------------------------------------------------------

EPISODE_COLOURS = [(40, 110, 50), (90, 140, 190), (30, 70, 120), (150, 120, 180)]


def main(write, png, texts):
    outfits = read_outfits()
    write('outfits', outfits_file(outfits))
    for o in outfits:
        write('images%d' % o['id'], image_file(o))
    tile = dict(box=(16, 16, 0, 0))
    write('images%d' % TILE_EMPTY, image_file(tile, 0))
    write('images%d' % TILE_HAZARD, image_file(tile, 2))
    check_characters(texts)
    write('fnt', fnt_file(outfits))
    # /0 .. /3: the picture of episode 1..4, of the screen's size.
    for i, rgb in enumerate(EPISODE_COLOURS):
        write(str(i), png(176, 204, rgb))
