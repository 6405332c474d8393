#!/usr/bin/env python3
"""Makes the placeholder media packs from the course data (src/main/res/raw/course.sql).

Level 1 is bundled: src/main/res/raw/sounds.mp3 and images.jpg (R.raw.sounds, R.raw.images).
Levels 2 and 3 are what the stand-in media server hands out: stubs/server/media/data2.mp3,
data2_1.jpg, data3.mp3 and data3_1.jpg (the names the app's media scan expects).

Every pack has the layout MediaSource.readIndex(in, 3) reads, all integers 4 bytes big-endian:
  format (3), entry count N, N times (id, offset), then the entries one after the other.
An offset counts from the pack's first byte; an entry runs up to the next offset (the last one
to the end of the pack). The file extensions are ones aapt stores uncompressed.

Each picture is a 16x16 PNG of one colour (a different hue per id), each sound a 0.12 s tone
as an 8 kHz 8-bit mono WAV (a different pitch per id).

It also makes the placeholders of the image buttons that show no text (src/main/res/drawable,
table BUTTONS): one solid shape of the button's colour with a word in a 5x7 pixel font.
Python 3 standard library only.
Run from the project's root: python3 tools/make_media.py
"""
import colorsys
import math
import os
import sqlite3
import struct
import zlib

FORMAT = 3
SIZE = 16
RATE = 8000
SAMPLES = 960


# Drawable name, word, colour, "oval" (a pill) or "rect", height in px, font scale, width in letters.
# A control's states share a word's width so the button keeps its size when it switches.
BUTTONS = [
    ("ic_menu", "MENU", "FFFFFF", "rect", 24, 2, 4),
    ("ic_action_back_dark", "BACK", "424242", "rect", 24, 2, 4),
    ("ic_sound", "SOUND", "039BE5", "oval", 24, 2, 5),
    ("ic_play_slow", "SLOW", "4FC3F7", "oval", 24, 2, 4),
    ("ic_speak", "SAY", "D81B60", "oval", 24, 2, 3),
    ("ic_help", "HELP", "7CB342", "oval", 24, 2, 4),
    ("ic_achievements", "AWARDS", "FFB300", "rect", 24, 2, 6),
    ("ic_games", "GAMES", "2E7D32", "oval", 24, 2, 5),
    ("g_v_p_closed", "SPELL", "9E9E9E", "oval", 24, 2, 5),
    ("g_v_p_opened", "SPELL", "1E88E5", "oval", 24, 2, 5),
    ("gi_v_p_play", "PLAY", "1976D2", "oval", 32, 2, 4),
    ("gi_v_p_play_active", "PLAY", "F57C00", "oval", 32, 2, 4),
    ("fav_off", "FAV", "BDBDBD", "oval", 32, 2, 3),
    ("fav_off_pressed", "FAV", "757575", "oval", 32, 2, 3),
    ("fav_on", "FAV", "FFC107", "oval", 32, 2, 3),
    ("fav_on_pressed", "FAV", "FF8F00", "oval", 32, 2, 3),
    ("play_rnd_btn_00", "SHUFFLE", "FFB300", "oval", 56, 3, 7),
    ("play_rnd_btn_10", "PLAY", "00897B", "oval", 56, 3, 7),
    ("ic_facebook", "FB", "3B5998", "oval", 40, 2, 2),
    ("ic_twitter", "TW", "1DA1F2", "oval", 40, 2, 2),
    ("ic_gplus", "G+", "DB4437", "oval", 40, 2, 2),
    ("ic_youtube", "YT", "FF0000", "oval", 40, 2, 2),
]

# 5x7 letters: seven rows of five bits, two hex digits a row.
FONT = dict(zip("ABCDEFGHIJKLMNOPQRSTUVWXYZ+", """
0E11111F111111 1E11111E11111E 0E11101010110E 1E11111111111E 1F10101E10101F 1F10101E101010
0E11101711110F 1111111F111111 0E04040404040E 0702020202120C 11121418141211 1010101010101F
111B1515111111 11111915131111 0E11111111110E 1E11111E101010 0E11111115120D 1E11111E141211
0F10100E01011E 1F040404040404 1111111111110E 11111111110A04 1111111515150A 11110A040A1111
1111110A040404 1F01020408101F 0004041F040400""".split()))


def png_file(width, height, rows, alpha=False):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    header = struct.pack(">IIBBBBB", width, height, 8, 6 if alpha else 2, 0, 0, 0)
    raw = b"".join(b"\0" + row for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def png(ident):
    r, g, b = colorsys.hsv_to_rgb((ident * 0.618034) % 1.0, 0.55, 0.85)
    pixel = bytes((int(r * 255), int(g * 255), int(b * 255)))
    return png_file(SIZE, SIZE, [pixel * SIZE] * SIZE)


def button(word, colour, shape, height, scale, letters):
    """One shape of the colour with the word centred on it, in white or near-black, whichever reads better."""
    fill = bytes.fromhex(colour)
    lum = [(c / 255.0 / 12.92 if c <= 10 else ((c / 255.0 + 0.055) / 1.055) ** 2.4) for c in fill]
    light = 0.2126 * lum[0] + 0.7152 * lum[1] + 0.0722 * lum[2]
    ink = b"\xff\xff\xff" if 1.05 / (light + 0.05) > (light + 0.05) / 0.063 else b"\x21\x21\x21"
    text = letters * 6 * scale - scale
    radius = height / 2.0 if shape == "oval" else 0
    # A pill's ends leave 3 px round the word's corners; a short word makes it a circle.
    pad = 2 * scale if shape == "rect" else int(radius - math.sqrt((radius - 3) ** 2 - (3.5 * scale) ** 2)) + 1
    width = max(2 * pad + text, height if shape == "oval" else 0)
    left = (width - (len(word) * 6 * scale - scale)) // 2
    top = (height - 7 * scale) // 2

    def coverage(x, y):
        # Share of 4x4 samples of the pixel that fall in the shape (a rectangle with round ends).
        inside = 0
        for i in range(16):
            sx, sy = x + (i % 4 + 0.5) / 4, y + (i // 4 + 0.5) / 4
            cx = min(max(sx, radius), width - radius)
            inside += radius == 0 or (sx - cx) ** 2 + (sy - radius) ** 2 <= radius ** 2
        return inside * 255 // 16

    def lit(x, y):
        gx, gy = (x - left) // scale, (y - top) // scale
        if x < left or y < top or gy >= 7 or gx % 6 == 5 or gx // 6 >= len(word):
            return False
        return int(FONT[word[gx // 6]][2 * gy:2 * gy + 2], 16) >> (4 - gx % 6) & 1

    rows = [b"".join((ink if lit(x, y) else fill) + bytes((coverage(x, y),)) for x in range(width))
            for y in range(height)]
    return png_file(width, height, rows, True)


def wav(ident):
    freq = 330.0 * 2 ** ((ident % 24) / 12.0)
    data = bytearray()
    for i in range(SAMPLES):
        fade = min(1.0, i / 80.0, (SAMPLES - i) / 80.0)
        data.append(128 + int(90 * fade * math.sin(2 * math.pi * freq * i / RATE)))
    fmt = struct.pack("<HHIIHH", 1, 1, RATE, RATE, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + bytes(data))


def pack(path, ids, make):
    ids = sorted(set(ids))
    offset = 8 + 8 * len(ids)
    index = struct.pack(">II", FORMAT, len(ids))
    body = b""
    for ident in ids:
        entry = make(ident)
        index += struct.pack(">II", ident, offset)
        body += entry
        offset += len(entry)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(index + body)
    print("%s: %d entries, %d bytes" % (path, len(ids), len(index) + len(body)))


def main():
    db = sqlite3.connect(":memory:")
    with open("src/main/res/raw/course.sql", encoding="utf-8") as f:
        db.executescript(f.read())

    def ids(sql, *args):
        return [row[0] for row in db.execute(sql, args)]

    def words(level):
        return ids("SELECT id FROM words WHERE leaf = 1 AND level = ?", level)

    images = ids("SELECT id FROM games") + ids("SELECT id FROM words WHERE leaf = 0") + words(1)
    sounds = words(1) + ids("SELECT id FROM phonemes")
    pack("src/main/res/raw/images.jpg", images, png)
    pack("src/main/res/raw/sounds.mp3", sounds, wav)
    for level in (2, 3):
        pack("stubs/server/media/data%d_1.jpg" % level, words(level), png)
        pack("stubs/server/media/data%d.mp3" % level, words(level), wav)
    for name, word, colour, shape, height, scale, letters in BUTTONS:
        with open("src/main/res/drawable/%s.png" % name, "wb") as f:
            f.write(button(word, colour, shape, height, scale, letters))


if __name__ == "__main__":
    main()
