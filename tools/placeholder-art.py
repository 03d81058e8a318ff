#!/usr/bin/env python3
"""Writes the placeholder PNGs and the placeholder sound under src/main/res (run once; the output
is committed). Each image is one solid shape: a filled rectangle on a transparent ground; a button's
image carries its word, drawn in a 5x7 pixel font, black or white, whichever reads on the fill."""
import math, os, struct, sys, wave, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res')


GLYPHS = {  # rows of 5 pixels, top to bottom, high bit on the left
    'A': (14, 17, 17, 31, 17, 17, 17), 'B': (30, 17, 17, 30, 17, 17, 30), 'C': (14, 17, 16, 16, 16, 17, 14),
    'D': (30, 17, 17, 17, 17, 17, 30), 'E': (31, 16, 16, 30, 16, 16, 31), 'F': (31, 16, 16, 30, 16, 16, 16),
    'G': (14, 17, 16, 23, 17, 17, 14), 'H': (17, 17, 17, 31, 17, 17, 17), 'I': (14, 4, 4, 4, 4, 4, 14),
    'J': (7, 2, 2, 2, 2, 18, 12), 'K': (17, 18, 20, 24, 20, 18, 17), 'L': (16, 16, 16, 16, 16, 16, 31),
    'M': (17, 27, 21, 21, 17, 17, 17), 'N': (17, 17, 25, 21, 19, 17, 17), 'O': (14, 17, 17, 17, 17, 17, 14),
    'P': (30, 17, 17, 30, 16, 16, 16), 'Q': (14, 17, 17, 17, 21, 18, 13), 'R': (30, 17, 17, 30, 20, 18, 17),
    'S': (15, 16, 16, 14, 1, 1, 30), 'T': (31, 4, 4, 4, 4, 4, 4), 'U': (17, 17, 17, 17, 17, 17, 14),
    'V': (17, 17, 17, 17, 17, 10, 4), 'W': (17, 17, 17, 21, 21, 21, 10), 'X': (17, 17, 10, 4, 10, 17, 17),
    'Y': (17, 17, 10, 4, 4, 4, 4), 'Z': (31, 1, 2, 4, 8, 16, 31), '0': (14, 17, 19, 21, 25, 17, 14),
    '1': (4, 12, 4, 4, 4, 4, 14), '2': (14, 17, 1, 2, 4, 8, 31), '3': (30, 1, 1, 14, 1, 1, 30),
    '4': (2, 6, 10, 18, 31, 2, 2), '5': (31, 16, 30, 1, 1, 17, 14), '6': (6, 8, 16, 30, 17, 17, 14),
    '7': (31, 1, 2, 4, 8, 8, 8), '8': (14, 17, 17, 14, 17, 17, 14), '9': (14, 17, 17, 15, 1, 2, 12),
    ' ': (0,) * 7, '+': (0, 4, 4, 31, 4, 4, 0), '-': (0, 0, 0, 31, 0, 0, 0), '.': (0, 0, 0, 0, 0, 12, 12),
    '/': (1, 1, 2, 4, 8, 16, 16), '<': (2, 4, 8, 16, 8, 4, 2), '>': (8, 4, 2, 1, 2, 4, 8),
}


def word_pixels(word, x0, y0, x1, y1):
    """The set of (x, y) lit by word, centred in the box, at the largest whole scale that fits."""
    scale = max(1, min((x1 - x0 - 2) // max(1, 6 * len(word) - 1), (y1 - y0 - 2) // 7))
    left = x0 + (x1 - x0 - (6 * len(word) - 1) * scale) // 2
    top = y0 + (y1 - y0 - 7 * scale) // 2
    lit = set()
    for i, ch in enumerate(word.upper()):
        for r, bits in enumerate(GLYPHS[ch]):
            for c in range(5):
                if bits >> (4 - c) & 1:
                    lit.update((left + (6 * i + c) * scale + dx, top + r * scale + dy)
                               for dx in range(scale) for dy in range(scale))
    return lit


def png(path, w, h, fill, box=None, word=None):
    """fill: (r, g, b, a); box: (x0, y0, x1, y1) painted with fill, the rest transparent; word: drawn on it."""
    x0, y0, x1, y1 = box or (0, 0, w, h)
    lit = word_pixels(word, x0, y0, x1, y1) if word else set()
    ink = b'\0\0\0\xff' if 0.299 * fill[0] + 0.587 * fill[1] + 0.114 * fill[2] > 150 else b'\xff\xff\xff\xff'
    rows = b''
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            row += ink if (x, y) in lit else bytes(fill) if x0 <= x < x1 and y0 <= y < y1 else b'\0\0\0\0'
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


def drawable(name, w, h, fill, box=None, word=None):
    png(os.path.join(RES, 'drawable', name + '.png'), w, h, fill, box, word)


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
    drawable('gps_location_info_selector_btn_lib_edit', 40, 40, (30, 136, 229, 255), word='EDIT')
    drawable('gps_location_info_selector_btn_lib_done', 40, 40, (67, 160, 71, 255), word='DONE')
    # the library row's rename (blue) and delete (red); the address panel's slide button, shut and open
    drawable('gps_location_info_btn_rename', 38, 38, (30, 136, 229, 255), word='REN')
    drawable('gps_location_info_btn_delete', 38, 38, (229, 57, 53, 255), word='DEL')
    drawable('gps_location_info_btn_arrow_show', 40, 40, (67, 160, 71, 255), word='SHOW')
    drawable('gps_location_info_btn_arrow_hide', 40, 40, (255, 179, 0, 255), word='HIDE')
    drawable('digital_compass_img_target', 48, 48, (255, 143, 0, 255), (20, 20, 28, 28))
    # Geo camera viewfinder: toggles (lit colour when on, grey when off), tool buttons (dark blue
    # on the camera, red capture), the map's own buttons (teal) and the map overlay icons
    GREY, DARK, TEAL = (120, 120, 120, 255), (38, 50, 56, 255), (0, 121, 107, 255)
    drawable('geocamera_btn_sun_on', 40, 40, (255, 193, 7, 255), word='SUN')
    drawable('geocamera_btn_sun_off', 40, 40, GREY, word='SUN')
    drawable('geocamera_btn_orbit_on', 40, 40, (0, 131, 254, 255), word='ORB')
    drawable('geocamera_btn_orbit_off', 40, 40, GREY, word='ORB')
    drawable('geocamera_btn_address_on', 40, 40, (255, 179, 0, 255), word='HIDE')
    drawable('geocamera_btn_address_off', 40, 40, (67, 160, 71, 255), word='ADDR')
    for name, word in (('zero', 'ZERO'), ('settings', 'SET'), ('back', 'BACK'), ('close', 'CLOSE'),
                       ('share', 'SHARE'), ('sms', 'SMS'), ('delete', 'DEL')):
        drawable('geocamera_btn_' + name, 40, 40, DARK, word=word)
    drawable('geocamera_btn_capture', 56, 56, (229, 57, 53, 255), word='SHOT')
    for name, word in (('decrease', '<'), ('increase', '>'), ('fullscreen', 'FULL'), ('small', 'SMALL'),
                       ('zoom_in', '+'), ('zoom_out', '-'), ('my_location', 'ME'), ('layer', 'MAP'),
                       ('rotate', 'ROT')):
        drawable('geocamera_btn_' + name, 32, 32, TEAL, word=word)
    for size, suffix in ((16, 'small'), (32, 'big')):
        drawable('geocamera_my_location_%s_icon' % suffix, size, size, (30, 136, 229, 255), (size // 4, size // 4, 3 * size // 4, 3 * size // 4))
        drawable('geocamera_looking_blue_%s_icon' % suffix, size * 2, size * 2, (100, 181, 246, 160), (size // 2, 0, 3 * size // 2, size))
        drawable('geocamera_compass_%s_icon' % suffix, size, size, (229, 57, 53, 255), word='N')
    beep(os.path.join(RES, 'raw', 'sound.wav'))
