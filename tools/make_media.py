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
as an 8 kHz 8-bit mono WAV (a different pitch per id). Python 3 standard library only.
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


def png(ident):
    r, g, b = colorsys.hsv_to_rgb((ident * 0.618034) % 1.0, 0.55, 0.85)
    pixel = bytes((int(r * 255), int(g * 255), int(b * 255)))
    raw = (b"\0" + pixel * SIZE) * SIZE

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    header = struct.pack(">IIBBBBB", SIZE, SIZE, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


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


if __name__ == "__main__":
    main()
