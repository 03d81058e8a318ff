#!/usr/bin/env python3
"""Writes the placeholder PNGs and the placeholder sound under src/main/res (run once; the output
is committed). Each image is one solid shape: a filled rectangle on a transparent ground."""
import math, os, struct, sys, wave, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')


def png(path, w, h, fill, box=None):
    """fill: (r, g, b, a); box: (x0, y0, x1, y1) painted with fill, the rest transparent."""
    x0, y0, x1, y1 = box or (0, 0, w, h)
    rows = b''
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            row += bytes(fill) if x0 <= x < x1 and y0 <= y < y1 else b'\0\0\0\0'
        rows += bytes(row)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


def beep(path, seconds=0.4, hz=880, rate=8000):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with wave.open(path, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
        w.writeframes(b''.join(struct.pack('<h', int(12000 * math.sin(2 * math.pi * hz * i / rate)))
                               for i in range(int(seconds * rate))))


def drawable(name, w, h, fill, box=None):
    png(os.path.join(RES, 'drawable', name + '.png'), w, h, fill, box)


if __name__ == '__main__':
    what = sys.argv[1:] or ['all']
    # metal detector level meter: bar length and colour grow with the level (green, amber, red)
    for level in range(16):
        colour = (46, 204, 64, 255) if level < 6 else (255, 170, 0, 255) if level < 11 else (230, 40, 40, 255)
        drawable('metal_detector_l%d' % level, 160, 24, colour, (0, 0, 10 * (level + 1), 24))
    drawable('gps_stamp_camera_ic_def', 48, 48, (128, 128, 128, 255))
    # GPS location info: the map pin (red), the library's edit (blue) and done (green) buttons,
    # and the map's target (orange square, shared with the digital compass grid)
    drawable('gps_location_info_img_pin', 24, 36, (229, 57, 53, 255), (4, 0, 20, 36))
    drawable('gps_location_info_selector_btn_lib_edit', 40, 40, (30, 136, 229, 255))
    drawable('gps_location_info_selector_btn_lib_done', 40, 40, (67, 160, 71, 255))
    drawable('digital_compass_img_target', 48, 48, (255, 143, 0, 255), (20, 20, 28, 28))
    beep(os.path.join(RES, 'raw', 'sound.wav'))
