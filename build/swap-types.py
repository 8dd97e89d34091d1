#!/usr/bin/env python3
"""Swaps two type ids of package 0x7f in an aapt-built resource apk and in the R.java files made with it.

Debian's aapt insists that attr is the package's first type (0x7f01), while the first commit's R.java
gives attr 0x7f04 and anim 0x7f01. The build hands aapt a public.xml with the two type ids swapped,
then this swaps them back everywhere an id is stored: the table's type chunks, type names, bags and
values, and the attribute ids and values of every compiled XML file.
Usage: swap-types.py APK A B R_JAVA_DIR
"""
import os, re, struct, sys, zipfile

apk, a, b, rdir = sys.argv[1], int(sys.argv[2], 16), int(sys.argv[3], 16), sys.argv[4]
REFS = (1, 2, 7, 8)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(i):
    if i >> 24 != 0x7f:
        return i
    t = (i >> 16) & 0xff
    t = b if t == a else a if t == b else t
    return (i & 0xff00ffff) | (t << 16)


def value(buf, o):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[o + 3] in REFS:
        struct.pack_into('<I', buf, o + 4, swap_id(struct.unpack_from('<I', buf, o + 4)[0]))


def u32(buf, o):
    return struct.unpack_from('<I', buf, o)[0]


def type_chunk(buf, o, hsize):
    count, start = struct.unpack_from('<II', buf, o + 12)
    for k in range(count):
        off = u32(buf, o + hsize + 4 * k)
        if off == 0xffffffff:
            continue
        e = o + start + off
        esize, flags = struct.unpack_from('<HH', buf, e)
        if flags & 1:  # complex: parent, count, then maps of name and value
            struct.pack_into('<I', buf, e + 8, swap_id(u32(buf, e + 8)))
            m = e + esize
            for _ in range(u32(buf, e + 12)):
                struct.pack_into('<I', buf, m, swap_id(u32(buf, m)))
                value(buf, m + 4)
                m += 12
        else:
            value(buf, e + esize)


def table(buf):
    o = struct.unpack_from('<H', buf, 2)[0]
    while o < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, o)
        if ctype == 0x0200 and u32(buf, o + 8) == 0x7f:
            pool = o + u32(buf, o + 8 + 4 + 256)
            offsets = pool + struct.unpack_from('<H', buf, pool + 2)[0]
            ta, tb = offsets + 4 * (a - 1), offsets + 4 * (b - 1)
            va, vb = u32(buf, ta), u32(buf, tb)
            struct.pack_into('<I', buf, ta, vb)
            struct.pack_into('<I', buf, tb, va)
            c = o + hsize
            while c < o + size:
                ct, ch, cs = struct.unpack_from('<HHI', buf, c)
                if ct in (0x0201, 0x0202) and buf[c + 8] in (a, b):
                    buf[c + 8] = b if buf[c + 8] == a else a
                if ct == 0x0201:
                    type_chunk(buf, c, ch)
                c += cs
        o += size


def xml(buf):
    o = struct.unpack_from('<H', buf, 2)[0]
    while o < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, o)
        if ctype == 0x0180:
            for k in range(o + hsize, o + size, 4):
                struct.pack_into('<I', buf, k, swap_id(u32(buf, k)))
        elif ctype == 0x0102:
            ext = o + hsize
            start, asize, count = struct.unpack_from('<HHH', buf, ext + 8)
            for k in range(count):
                value(buf, ext + start + k * asize + 12)
        o += size


with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(apk + '.tmp', 'w') as z:
    for info, data in entries:
        buf = bytearray(data)
        if info.filename == 'resources.arsc':
            table(buf)
        elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
            xml(buf)
        z.writestr(info, bytes(buf))
os.replace(apk + '.tmp', apk)

pattern = re.compile(r'0x7f(%02x|%02x)([0-9a-f]{4})' % (a, b))
for root, _, files in os.walk(rdir):
    for f in files:
        p = os.path.join(root, f)
        s = open(p).read()
        s2 = pattern.sub(lambda m: '0x7f%02x%s' % (b if int(m.group(1), 16) == a else a, m.group(2)), s)
        if s2 != s:
            open(p, 'w').write(s2)
