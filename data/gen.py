#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources from the readable sources in data/.

Run from anywhere: python3 data/gen.py
"""
import os, struct, sys, zlib

sys.dont_write_bytecode = True

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import gen_art, gen_audio, gen_db, gen_text

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(width, height, rgb):
    """A flat PNG of one colour."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def main():
    # Blank placeholders of the screen's size: the three splash pictures.
    for i, rgb in enumerate([(200, 200, 200), (150, 150, 150), (60, 60, 60)]):
        write('splash%d.png' % (i + 1), png(176, 204, rgb))
    gen_text.main(write)
    gen_art.main(write, png, gen_text.all_texts())
    gen_audio.main(write)
    gen_db.main(write)


if __name__ == '__main__':
    main()
