"""Strings (/en /pl /cs /tr /ru) and the self-check list (/$check) from data/strings/.

String file layout (loadStringOffsets / loadNextString): 3 ignored bytes, u16 count, then per id
in increasing order: u16 id, u16 t = L + 2, then what DataInputStream.readUTF reads (u16 L and L
bytes of modified UTF-8).
"""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'strings')
LANGUAGES = ['en', 'pl', 'cs', 'tr', 'ru']
COUNT = 134


def read_strings(lang):
    texts = {}
    with open(os.path.join(SRC, lang + '.txt'), encoding='utf-8') as f:
        for line in f.read().split('\n'):
            if not line or line.startswith('#'):
                continue
            num, _, text = line.partition('\t')
            i = int(num)
            assert 0 <= i < COUNT and i not in texts, (lang, i)
            texts[i] = text
    assert sorted(texts) == list(range(COUNT)), (lang, set(range(COUNT)) - set(texts))
    return [texts[i] for i in range(COUNT)]


def modified_utf8(text):
    out = bytearray()
    for ch in text:
        c = ord(ch)
        assert c <= 0xFFFF, 'no supplementary characters'
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return bytes(out)


def string_file(texts):
    out = bytearray(b'\0\0\0' + struct.pack('>H', len(texts)))
    for i, text in enumerate(texts):
        body = modified_utf8(text)
        out += struct.pack('>HHH', i, len(body) + 2, len(body)) + body
    return bytes(out)


def parse_ids(spec):
    ids = []
    for part in spec.split(','):
        a, _, b = part.partition('-')
        ids += range(int(a), int(b or a) + 1)
    return ids


def check_file():
    """Records of s16 id, u16 w, u16 h, u8 max, u8 size, s8 mode, ended by id -1 (runSelfCheck)."""
    out = bytearray()
    with open(os.path.join(SRC, 'check.txt'), encoding='utf-8') as f:
        for line in f:
            if not line.strip() or line.startswith('#'):
                continue
            ids, w, h, font_max, font_size, mode = line.split()[:6]
            for i in parse_ids(ids):
                out += struct.pack('>hHHBBb', i, int(w), int(h), int(font_max), int(font_size), int(mode))
    return bytes(out + struct.pack('>h', -1))


def all_texts():
    return dict((lang, read_strings(lang)) for lang in LANGUAGES)


def main(write):
    for lang, texts in all_texts().items():
        write(lang, string_file(texts))
    write('$check', check_file())
