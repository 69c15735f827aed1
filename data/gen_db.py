"""/db: the table database (loadDatabase), with the scene graph and the level maps.

Tables: 0 scenes, 1 entry slots, 2 script index, 3 script rules, 4 keyed commands, 5..7 load
flags of strings, outfits and audio slots, 8..23 the levels' maps, 24..27 the hubs' maps.

Scene rows (table 0): col 0 = tick | leave << 8 | enter << 16 | end << 24 (actions), col 1 =
repaint every frame | end sound << 8 | time limit << 16, col 2 = mode | popup << 8 | text << 16
(mode 1: popup scene, text 0 = the scene's getTitle, n = string 69 + n). The end action and the
end sound (a sound slot, 255 none) run once the scene has been painted.
An action is 0 (none), a scene 1..78, a script (79 + its index), or in table 4 only -1 exit,
-2 select the list entry, -4 back. A rule is (condition, command, action): the first rule of a
script whose condition holds runs. Keys of table 4 are entries 0..63, events 62..71 and game
actions -1 up, -2 left, -5 right, -6 down.
"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))

# Entry slots (table 1): 0 right soft key, 1 left soft key, 2 list, 5 fire and right soft key,
# 4 no key. Entries not named are list items.
SLOTS = {1: 5, 4: 5, 5: 1, 6: 1, 8: 5, 10: 1, 12: 1, 14: 5, 15: 0, 16: 5, 17: 1, 20: 5, 22: 1,
         24: 5, 60: 5, 61: 1, 0: 4}

# Scripts: name -> rules (condition, command, action).
SCRIPTS = {
    # boot: the language menu when it is needed, else the texts of the chosen one
    'boot': [(22, 3, 72), (0, 3, 'texts')],
    'texts': [(0, 56, 16)],
    'language': [(0, 20, 0)],
    'record': [(0, 46, 25)],
    'poll': [(0, 21, 0)],
    'menu': [(0, 22, 1)],
    'menuReset': [(0, 19, 0)],
    # a menu that opens on its default item (command 23 when the cursor is elsewhere)
    'menuDefault': [(11, 23, 'menuReset'), (0, 19, 0)],
    'save2': [(0, 35, 2)],
    'toggleSound': [(0, 4, 0)],
    'save62': [(0, 35, 62)],
    'applyLanguage': [(0, 20, 42)],
    # story: a new game (the legal text, then the hub), continue, the next episode (the picture of
    # the one just finished, /(episode - 1) after command 40 counts it, saved with it, then the
    # next hub, or the menu after the last episode or the demo's)
    'askNewGame': [(1, 0, 44), (0, 0, 'newGame')],
    'newGame': [(0, 2, 'newGame2')],
    'newGame2': [(0, 37, 'newGame3')],
    'newGame3': [(0, 38, 'hub')],
    'hub': [(0, 39, 75)],
    'episode': [(0, 36, 59)],
    'continue': [(0, 37, 'toHub')],
    'toHub': [(0, 39, 53)],
    'nextEpisode': [(0, 40, 'episode')],
    'afterPicture': [(15, 0, 'menu'), (0, 0, 47)],
    # level select: only an open level shows its card, whose Start starts it; its end shows the
    # level's summary (mode 2), whose OK goes back to the list
    'levelSelect': [(0, 15, 69)],
    'playSelected': [(21, 0, 70), (0, 0, 68)],
    'levelResult': [(17, 0, 52), (0, 0, 49)],
    'afterSummary': [(17, 22, 69), (0, 0, 'nextEpisode')],
    'enterDoor': [(0, 9, 61)],
    'clockStart': [(0, 24, 0)],
    'pause': [(0, 32, 10)],
    'levelDone': [(0, 32, 21)],
    'episodeDone': [(0, 32, 50)],
    'message': [(0, 32, 20)],
    'afterLevel': [(16, 0, 'toHub'), (0, 22, 69)],
    'restart': [(18, 11, 67), (0, 11, 65)],
    'leave': [(0, 16, 'menu')],
    'freePicture': [(0, 43, 0)],
    # after a death's outro: the level clock stops, then the level or the hub loads again
    'died': [(0, 31, 'restart')],
}

# Scenes: number -> dict(enter, tick, leave, repaint, sound, limit, mode, popup, text).
SCENES = {
    7: dict(repaint=1),                                   # splash
    71: dict(repaint=1),                                  # splash while the assets load
    72: dict(repaint=1),                                  # language menu
    16: dict(repaint=1, enter='language', tick='poll'),   # loading: language and game link
    25: dict(repaint=1, tick='poll'),                     # loading: saved record and strings
    1: dict(repaint=1, enter='menuReset'),                # main menu
    57: dict(mode=1, popup=0),                            # exit? (the credits, getTitle)
    44: dict(mode=1, popup=0, text=16),                   # new game? (S85)
    2: dict(repaint=1, enter='menuReset'),                # options
    66: dict(mode=1, popup=0, text=17),                   # vibration? (S86)
    62: dict(repaint=1, enter='menuReset'),               # music and effects
    29: dict(),                                           # music?
    38: dict(),                                           # effects?
    12: dict(repaint=1),                                  # sound on/off
    35: dict(repaint=1, enter='menuDefault', mode=2),     # language choice
    42: dict(repaint=1, tick='poll'),                     # loading: the chosen language
    27: dict(mode=1, popup=2),                            # help
    28: dict(mode=1, popup=2),                            # about
    3: dict(mode=1, popup=0),                             # more games
    60: dict(mode=1, popup=0),                            # buy the full game (demo)
    43: dict(repaint=1, enter='menuReset'),               # story: continue or new game
    69: dict(repaint=1, enter='menuReset'),               # level select
    68: dict(mode=1, popup=0, text=26),                   # level not open yet (S95)
    75: dict(repaint=1, tick='poll'),                     # loading: the hub
    59: dict(repaint=1, tick='poll'),                     # loading: the episode picture
    55: dict(repaint=1, leave='freePicture'),             # episode picture
    56: dict(mode=1, popup=2),                            # legal text (getTitle)
    70: dict(),                                           # level card (the list's level)
    61: dict(repaint=1, tick='poll'),                     # loading: a level
    65: dict(repaint=1, tick='poll'),                     # loading: the level again
    67: dict(repaint=1, tick='poll'),                     # loading: the hub again
    53: dict(repaint=1, tick='poll'),                     # loading: back to the hub
    18: dict(repaint=1, limit=1000),                      # level intro bars
    19: dict(repaint=1, enter='clockStart'),              # level
    21: dict(repaint=1, limit=1000),                      # level outro bars
    22: dict(repaint=1, limit=1000),                      # level outro bars after a death
    49: dict(mode=1, popup=0),                            # level result (story)
    47: dict(repaint=1, limit=1000),                      # hub intro bars
    48: dict(repaint=1, enter='clockStart'),              # hub
    50: dict(repaint=1, limit=1000),                      # hub outro bars
    51: dict(repaint=1, limit=1000),                      # hub outro bars after a death
    52: dict(mode=1, popup=0),                            # episode or list level summary
    20: dict(),                                           # in-game message
    10: dict(repaint=1, enter='menuDefault'),             # pause menu
    24: dict(mode=1, popup=0),                            # leave the level? (S15)
}

CAROUSEL = [1, 2, 62, 35, 43, 69]
# Keyed commands: (scene, key) -> (condition, command, action).
KEYS = {}
for s in CAROUSEL:
    KEYS[s, -2] = (0, 33, 0)
    KEYS[s, -5] = (0, 33, 0)
for s in (1, 2, 62, 43, 10):
    KEYS[s, 8] = (0, 0, -2)
for s in (2, 62, 35, 43, 69, 27, 68, 12):
    KEYS[s, 10] = (0, 0, -4)
KEYS.update({
    (71, 65): (0, 0, 'boot'),
    (72, -1): (0, 54, 0), (72, -6): (0, 54, 0), (72, 60): (0, 53, 'texts'), (72, 61): (0, 0, -1),
    (16, 66): (0, 0, 'record'),
    (25, 66): (0, 0, 'menu'),
    # main menu
    (1, 12): (0, 0, 57), (1, 26): (14, 0, 'continue'), (1, 27): (8, 0, 60), (1, 30): (0, 0, 43),
    (1, 31): (9, 0, 'levelSelect'), (1, 33): (0, 0, 2), (1, 37): (0, 0, 27), (1, 38): (12, 0, 0),
    (1, 44): (4, 0, 3), (1, 47): (0, 0, 28),
    (57, 4): (0, 0, -1), (57, 5): (0, 0, -4),
    # options
    (2, 34): (0, 0, 12), (2, 39): (0, 0, 35), (2, 40): (0, 0, 66), (2, 41): (0, 0, 62),
    (66, 4): (0, 48, 'save2'), (66, 6): (0, 49, 'save2'),
    (62, 42): (0, 0, 29), (62, 43): (0, 0, 38),
    (29, 4): (0, 25, 'save62'), (29, 5): (0, 29, 'save62'),
    (38, 4): (0, 26, 'save62'), (38, 5): (0, 30, 'save62'),
    (35, 8): (0, 0, 'applyLanguage'), (42, 66): (0, 0, 2),
    (28, 1): (0, 0, -4),
    (3, 4): (0, 6, 0), (3, 5): (0, 0, -4),
    # the sound screen: left and right slide its one-item list (the slide repaints it) and toggle
    (12, -2): (0, 33, 'toggleSound'), (12, -5): (0, 33, 'toggleSound'),
    # buying locks out pauses (55) until the way out of its scene unlocks them (17)
    (60, 14): (0, 55, 60), (60, -2): (0, 17, -4), (60, 10): (0, 17, -4),
    # story
    (43, 28): (14, 0, 'continue'), (43, 29): (0, 0, 'askNewGame'),
    (44, 4): (0, 0, 'newGame'), (44, 5): (0, 0, -4),
    (75, 66): (0, 0, 56), (59, 66): (0, 0, 55),
    (55, 24): (0, 0, 'afterPicture'), (56, 24): (0, 0, 47),
    (70, 16): (0, 9, 61), (70, 10): (0, 0, -4),
    (69, 8): (0, 0, 'playSelected'), (69, 71): (0, 0, 68),
    (61, 66): (0, 0, 18), (65, 66): (0, 0, 18), (67, 66): (0, 0, 47), (53, 66): (0, 0, 47),
    # playing
    (18, 62): (0, 0, 19), (47, 62): (0, 0, 48),
    (19, 17): (0, 0, 'pause'), (48, 17): (0, 0, 'pause'),
    (19, 66): (0, 0, 'levelDone'), (48, 66): (0, 0, 'episodeDone'),
    (19, 67): (0, 0, 22), (48, 67): (0, 0, 51), (22, 62): (0, 0, 'died'), (51, 62): (0, 0, 'died'),
    (19, 68): (0, 0, 'message'), (48, 68): (0, 0, 'message'), (20, 1): (0, 0, -4),
    (48, 71): (0, 31, 'enterDoor'),
    (21, 62): (0, 0, 'levelResult'), (50, 62): (0, 0, 52),
    (49, 1): (0, 0, 'afterLevel'), (52, 1): (0, 0, 'afterSummary'),
    # pause menu
    (10, -1): (0, 33, 0), (10, -6): (0, 33, 0), (10, 21): (0, 0, -4), (10, 23): (0, 0, 'restart'),
    (10, 32): (0, 0, 24), (10, 34): (0, 4, 0), (10, 37): (0, 0, 27), (10, 48): (12, 0, 0),
    (24, 4): (0, 0, 'leave'), (24, 5): (0, 0, -4),
})

# --- maps ------------------------------------------------------------------------------------

CELLS = {'.': 0, '#': 1, 'c': 2, '^': 3, 'h': 4, 't': 6, 'k': 7, 'S': 8, 'B': 9, '1': 10,
         '2': 11, '3': 12, '4': 13, 'w': 14, 'a': 15, 'g': 16, 'p': 17, 'q': 18, 'r': 19, 's': 20,
         'u': 21, '=': 22, 'o': 23, 'P': 24, 'b': 25, 'f': 26, 'X': 27, '@': 28}


def read_maps():
    """Table id -> rows of cell codes, from maps/maps.txt."""
    layouts, maps, rows = {}, {}, None
    with open(os.path.join(HERE, 'maps', 'maps.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.startswith('#') or not line.strip():
                continue
            word = line.split()
            if word[0] == 'layout':
                rows = layouts[word[1]] = []
            elif word[0] == 'use':
                base = 24 if word[1] == 'hub' else 8
                for n in word[2:]:
                    maps[base + int(n)] = layouts[word[1] if word[1] != 'hub' else 'H']
            else:
                rows.append([CELLS[c] for c in line])
    for t, r in maps.items():
        assert all(len(x) == len(r[0]) for x in r) and len(r[0]) < 128 and len(r) * len(r[0]) <= 6160, t
    assert sorted(maps) == list(range(8, 28))
    return maps

# --- tables ----------------------------------------------------------------------------------


def table(widths, rows):
    out = bytearray([len(widths)]) + bytes(widths) + struct.pack('>H', len(rows))
    for row in rows:
        for w, v in zip(widths, row):
            out += (v & (1 << 8 * w) - 1).to_bytes(w, 'big')
    return bytes(out)


def db_file():
    names = list(SCRIPTS)

    def action(a):
        return 79 + names.index(a) if isinstance(a, str) else a

    scenes = []
    for n in range(79):
        s = SCENES.get(n, {})
        scenes.append((action(s.get('tick', 0)) | action(s.get('leave', 0)) << 8
                       | action(s.get('enter', 0)) << 16,
                       s.get('repaint', 0) | s.get('sound', 255) << 8 | s.get('limit', 0) << 16,
                       s.get('mode', 0) | s.get('popup', 0) << 8 | s.get('text', 0) << 16))
    rules, index = [], []
    for name in names:
        index.append((len(rules),))
        rules += [(c | m << 8 | action(a) << 16,) for c, m, a in SCRIPTS[name]]
    keys = [(s | k << 16, c | m << 8 | action(a) << 16) for (s, k), (c, m, a) in sorted(KEYS.items())]
    tables = [table([4, 4, 4], scenes), table([1], [(SLOTS.get(e, 2),) for e in range(64)]),
              table([2], index), table([4], rules), table([4, 4], keys),
              table([4], [(-1,)] * 134), table([4], [(-1,)] * 26), table([4], [(-1,)] * 19)]
    maps = read_maps()
    for t in range(8, 28):
        tables.append(table([1] * len(maps[t][0]), maps[t]))
    out = b'\0\0\0' + bytes([len(tables)]) + b''.join(tables)
    assert len(out) <= 29162, len(out)
    return out


def main(write):
    write('db', db_file())
