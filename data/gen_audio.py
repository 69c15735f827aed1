"""/audio: 19 small MIDI sequences from data/audio/tracks.txt.

Layout read by readIndex / loadNextSlot: 3 ignored bytes, u8 track count, then per track u8
present, u8 looping, u8 type (1 effect, 0 music), s8 source (-1 = owns its data), u16 length and
a standard MIDI file played with Manager.createPlayer(stream, "audio/midi").
"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
TICKS = 96                       # per quarter note; a sixteenth is 24
NAMES = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def varlen(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.insert(0, 0x80 | n & 0x7F)
    return bytes(out)


def note_number(name):
    octave = int(name[-1])
    return 12 * octave + NAMES[name[0]] + (1 if '#' in name else 0)


def midi(program, tempo, notes, channel):
    """Format 0, one track: tempo, program change, the notes, end of track."""
    ev = bytearray(b'\0\xff\x51\x03' + struct.pack('>I', 60000000 // tempo)[1:])
    ev += bytes([0, 0xC0 | channel, program])
    rest = 0
    for item in notes:
        name, length = item.split('/')
        ticks = int(length) * TICKS // 4
        if name == '-':
            rest += ticks
            continue
        key = note_number(name)
        ev += varlen(rest) + bytes([0x90 | channel, key, 100])
        ev += varlen(ticks) + bytes([0x80 | channel, key, 0])
        rest = 0
    ev += varlen(rest) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, TICKS)
            + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev))


def read_tracks():
    tracks = []
    with open(os.path.join(HERE, 'audio', 'tracks.txt'), encoding='utf-8') as f:
        for line in f:
            if not line.strip() or line.startswith('#'):
                continue
            p = line.split()
            slot, kind, loop, program, tempo = int(p[0]), p[1], p[2], int(p[3]), int(p[4])
            notes = [x for x in p[5:] if '/' in x]
            assert kind in ('music', 'effect') and loop in ('yes', 'no')
            tracks.append((slot, kind == 'effect', loop == 'yes', program, tempo, notes))
    assert [t[0] for t in tracks] == list(range(19)), 'slots 0..18 in order'
    return tracks


def audio_file():
    tracks = read_tracks()
    out = bytearray(b'\0\0\0' + bytes([len(tracks)]))
    for slot, effect, loop, program, tempo, notes in tracks:
        data = midi(program, tempo, notes, 1 if effect else 0)
        out += bytes([1, 1 if loop else 0, 1 if effect else 0, 0xFF]) + struct.pack('>H', len(data)) + data
    return bytes(out)


def main(write):
    write('audio', audio_file())
