#!/usr/bin/env python3
# Writes the blank placeholder art in the format SpriteSheet.load reads:
# font.spr, one-colour boxes of each glyph's width with the metrics cell, font.tbl, the
# character-to-cell table for SpriteSheet.setKerningTable, and overlay.spr, a fully transparent
# 8x8 frame with cells 0-2 and a 4-frame animation for everything drawn over the table.
import struct, sys, os

out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

def u16(v): return struct.pack('<H', v & 0xFFFF)
def s8(v): return struct.pack('<b', v)

# Font: frame 0 has no size (it only carries advances), frames 1-3 are white boxes 4, 1 and 6 wide.
font = b'\0\0' + struct.pack('<I', 0) + u16(4) + bytes([0, 0, 0])
for width in (4, 1, 6):
    font += bytes([0xFE]) + struct.pack('<I', 0xFFFFFFFF) + bytes([width, 7])
# Tiles: (frame, x, y); cell 0 holds ascent 8, descent 1 and line spacing 2, the others an advance
# marker and a box: 1 normal, 2 space, 3 narrow, 4 wide.
tiles = [(0, 0, -8), (0, 0, 1), (0, 0, 3), (0, 6, 0), (1, 0, -7), (0, 4, 0), (0, 3, 0), (2, 0, -7), (0, 8, 0), (3, 0, -7)]
font += u16(len(tiles)) + b''.join(bytes([f]) + s8(x) + s8(y) + b'\0' for f, x, y in tiles)
cells = [(3, 0, (0, 0, 0, 0)), (2, 3, (0, -7, 4, 7)), (1, 5, (0, 0, 0, 0)), (2, 6, (0, -7, 1, 7)), (2, 8, (0, -7, 6, 7))]
font += u16(len(cells)) + b''.join(bytes([n]) + u16(first) for n, first, _ in cells)
font += b''.join(b''.join(s8(v) for v in rect) for _, _, rect in cells)
font += u16(0) + u16(0)

def cell(ch):
    if ch == ' ': return 2
    if ch in "!'.,:;|il1I`": return 3
    if ch in 'MWmw@%': return 4
    return 1

buckets = 97
table = [buckets]
for b in range(buckets):
    chars = [c for c in range(32, 127) if c % buckets == b]
    table += [chars[0], cell(chr(chars[0]))] if chars else [0, 1]
tbl = b''.join(struct.pack('>h', v) for v in table)

overlay = b'\0\0' + struct.pack('<I', 0x1000000) + u16(1) + bytes([0, 8, 8])
overlay += u16(1) + bytes([0, 0, 0, 0])
overlay += u16(3) + bytes([1, 0, 0]) * 3 + bytes([0, 0, 8, 8]) * 3
overlay += u16(4) + bytes([0, 3, 0, 0, 0]) * 4
overlay += u16(1) + bytes([4]) + u16(0)
overlay += u16(0x8888) + bytes([1, 1]) + struct.pack('<I', 0) + u16(22018) + u16(64) + bytes(64)

for name, data in (('font.spr', font), ('font.tbl', tbl), ('overlay.spr', overlay)):
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)
