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
    # altimeter: the play button on a video page of the photo view
    drawable('altimeter_ic_play', 64, 64, (67, 160, 71, 255), word='PLAY')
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
    # GPS status data: the satellites screen's buttons (map, satellites list, settings) and the
    # compass switch, off (grey) and on (green)
    drawable('gps_status_data_map_icon', 96, 40, (30, 136, 229, 255), word='MAP')
    drawable('gps_status_data_satellites_icon', 96, 40, (0, 137, 123, 255), word='SATS')
    drawable('gps_status_data_settings_icon', 96, 40, (96, 125, 139, 255), word='SET')
    drawable('gps_status_data_compass_off_icon', 96, 40, (97, 97, 97, 255), word='COMP OFF')
    drawable('gps_status_data_compass_on_icon', 96, 40, (67, 160, 71, 255), word='COMP ON')
    # binoculars: effect lamps (dim off, bright on: white, red, green, yellow); the top bar's
    # flash, sun/moon and info buttons (grey off, coloured on); the focus marker (white, then
    # green or red); capture, record, switch-camera, gallery and play; sun, moon and compass
    # markers drawn at the top of a square so that turning it round the centre points them
    for name, off, on in (('standard', (90, 90, 90), (255, 255, 255)), ('red', (90, 20, 20), (255, 40, 40)),
                          ('green', (20, 70, 20), (60, 230, 60)), ('yellow', (90, 80, 10), (255, 215, 0))):
        drawable('binoculars_%s_light_off' % name, 16, 16, off + (255,))
        drawable('binoculars_%s_light_on' % name, 16, 16, on + (255,))
    drawable('binoculars_ic_flash', 44, 30, (96, 96, 96, 255), word='FLASH')
    drawable('binoculars_ic_flash_on', 44, 30, (255, 215, 0, 255), word='FLASH')
    drawable('binoculars_sun_moon_off', 44, 30, (96, 96, 96, 255), word='SUN')
    drawable('binoculars_sun_moon_on', 44, 30, (255, 179, 0, 255), word='SUN')
    drawable('binoculars_info_button', 44, 30, (96, 96, 96, 255), word='INFO')
    drawable('binoculars_info_button_pressed', 44, 30, (30, 136, 229, 255), word='INFO')
    drawable('binoculars_focus', 48, 48, (255, 255, 255, 140))
    drawable('binoculars_focus_succeed', 48, 48, (67, 160, 71, 180))
    drawable('binoculars_focus_failed', 48, 48, (229, 57, 53, 180))
    drawable('binoculars_ic_photo', 64, 64, (240, 240, 240, 255), word='SHOT')
    drawable('binoculars_ic_video', 64, 64, (229, 57, 53, 255), word='REC')
    drawable('binoculars_ic_switch_camera', 44, 30, (69, 90, 100, 255), word='CAM')
    drawable('binoculars_gallery_bg', 56, 56, (55, 71, 79, 255), word='GALLERY')
    drawable('binoculars_ic_play', 40, 40, (0, 0, 0, 160), word='PLAY')
    drawable('binoculars_sun', 100, 100, (255, 200, 0, 255), (42, 0, 58, 16))
    drawable('binoculars_moon', 100, 100, (176, 190, 197, 255), (44, 0, 56, 12))
    drawable('binoculars_compass_arrow', 100, 100, (229, 57, 53, 255), (46, 4, 54, 50))
    # night mode zoom: camera controls on a clear ground (their selected state is the frame behind
    # them), the four tint buttons in their colours, the white-balance buttons, the play badge and
    # the zoom roller's strip
    for name, word in [('flash', 'FLASH'), ('switch', 'CAM'), ('capture', 'PHOTO'), ('record', 'REC'),
                       ('gallery', 'GALLERY'), ('auto', 'AUTO'), ('daylight', 'SUN'), ('fluorescent', 'FLUO'),
                       ('incandescent', 'LAMP'), ('cloudy', 'CLOUD')]:
        drawable('night_mode_btn_' + name, 48, 48, (0, 0, 0, 0), word=word)
    drawable('night_mode_btn_no_color', 48, 48, (96, 96, 96, 255), word='NONE')
    drawable('night_mode_btn_red', 48, 48, (229, 57, 53, 255), word='RED')
    drawable('night_mode_btn_green', 48, 48, (46, 204, 64, 255), word='GREEN')
    drawable('night_mode_btn_yellow', 48, 48, (255, 210, 0, 255), word='YELLOW')
    drawable('night_mode_ic_play', 48, 48, (30, 136, 229, 255), word='PLAY')
    drawable('night_mode_picker_layer2', 240, 24, (69, 90, 100, 255), word='< < < ZOOM > > >')
    # GPS stamp camera: tool buttons (grey, a word each; selected shows a green frame), the shutter
    # (white), the play badge (blue), the compass dial's north needle (red), the zoom roller's strip
    # (half grey, so its movement shows) and the home tile
    for name, word in (('settings', 'SET'), ('info', 'INFO'), ('map', 'MAP'), ('grid', 'GRID'), ('compass', 'DIAL'),
                       ('sun_moon', 'SUN'), ('heading', 'HEAD'), ('flash', 'LIGHT'), ('switch', 'SWAP'),
                       ('refresh', 'RESET'), ('3d', '3D')):
        drawable('gps_stamp_camera_btn_' + name, 36, 36, (96, 125, 139, 255), word=word)
    drawable('gps_stamp_camera_btn_capture', 64, 64, (245, 245, 245, 255), word='SHOT')
    drawable('gps_stamp_camera_ic_play', 32, 32, (30, 136, 229, 255), word='PLAY')
    drawable('gps_stamp_camera_compass', 96, 96, (229, 57, 53, 255), (45, 4, 51, 48))
    # direction camera: capture (red), share/SMS (blue), zero the leveler (amber), map rotation off
    # (grey) and on (green), gallery close / photo back (grey), delete (red), the leveler bubble
    # (green), the looking eye (blue cone), the map's north arrow (red), the zoom roller's ticks
    # and the home tile
    drawable('direction_camera_capture', 68, 68, (229, 57, 53, 255), word='SNAP')
    drawable('direction_camera_share', 48, 48, (30, 136, 229, 255), word='SHARE')
    drawable('direction_camera_sms', 48, 48, (30, 136, 229, 255), word='SMS')
    drawable('direction_camera_zero', 48, 48, (255, 179, 0, 255), word='ZERO')
    drawable('direction_camera_rotate_map_off', 40, 40, (120, 120, 120, 255), word='ROT')
    drawable('direction_camera_rotate_map_on', 40, 40, (67, 160, 71, 255), word='ROT')
    drawable('direction_camera_close', 48, 48, (120, 120, 120, 255), word='CLOSE')
    drawable('direction_camera_back', 48, 48, (120, 120, 120, 255), word='BACK')
    drawable('direction_camera_delete', 48, 48, (229, 57, 53, 255), word='DEL')
    drawable('direction_camera_leveler_bubble', 28, 28, (46, 204, 64, 255), (4, 4, 24, 24))
    drawable('direction_camera_looking_eye', 32, 32, (30, 136, 229, 220), (12, 0, 20, 16))
    drawable('direction_camera_map_compass', 24, 24, (229, 57, 53, 255), (9, 0, 15, 12))
    drawable('direction_camera_picker_layer2', 160, 28, (255, 255, 255, 200), (0, 4, 3, 24))
    # street view dual map: the library (book, arrow) and settings buttons, grey and green when
    # selected; the compass needle (red), the scale bar (black), the divider's grip (grey), the
    # view direction (amber cone), the pin (red), the weather unit badges, the info tabs (the
    # chosen half lighter) and the home tile
    for name, word in (('library_book', 'LIB'), ('library_arrow', '>'), ('settings', 'SET')):
        drawable('street_view_%s_off' % name, 36, 36, (96, 125, 139, 255), word=word)
        drawable('street_view_%s_on' % name, 36, 36, (46, 125, 50, 255), word=word)
    drawable('street_view_compass', 48, 48, (229, 57, 53, 255), (20, 2, 28, 24))
    drawable('street_view_radius', 60, 6, (0, 0, 0, 255))
    drawable('street_view_divider', 240, 24, (55, 71, 79, 255), (100, 10, 140, 14))
    drawable('street_view_direction', 48, 48, (255, 179, 0, 255), (18, 0, 30, 24))
    drawable('street_view_pin_icon', 30, 40, (229, 57, 53, 255), (5, 0, 25, 28))
    drawable('speedometer_selected_left_tab_icon', 200, 40, (38, 50, 56, 255), (0, 0, 100, 40))
    drawable('speedometer_selected_right_tab_icon', 200, 40, (38, 50, 56, 255), (100, 0, 200, 40))
    # network cell map: tower markers by radio type (GSM green, CDMA orange, LTE blue, UMTS purple,
    # unknown grey; a selected tower is larger and red, with its letter), my location (blue dot),
    # the map buttons (grey, a word each), the ruler bar (white), the compass needle (red) and the
    # home tile
    for radio, colour in (('g', (67, 160, 71, 255)), ('c', (251, 140, 0, 255)), ('l', (30, 136, 229, 255)),
                          ('u', (142, 36, 170, 255))):
        drawable('network_cell_%s_marker' % radio, 28, 28, colour, word=radio.upper())
        drawable('network_cell_selected_%s_marker' % radio, 40, 40, (229, 57, 53, 255), word=radio.upper())
    drawable('network_cell_none_marker', 28, 28, (120, 120, 120, 255), word='-')
    drawable('network_cell_current_loc', 24, 24, (30, 136, 229, 255), (4, 4, 20, 20))
    for name, word in (('search', 'FIND'), ('ruler', 'RULE'), ('type', 'TYPE'), ('in', '+'), ('out', '-'),
                       ('location', 'ME')):
        drawable('network_cell_btn_' + name, 40, 40, (96, 125, 139, 255), word=word)
    drawable('network_cell_ruler', 100, 8, (255, 255, 255, 255), (0, 2, 100, 6))
    drawable('network_cell_compass', 64, 64, (229, 57, 53, 255), (29, 2, 35, 32))
    # speedometer GPS tools: map pins (red), weather unit icons, the gauge dial (dark disc) with its
    # needle (orange) and limit needles (blue low, red high), the compass arrows (red tip), image
    # buttons off (grey) and on (green), the home tile
    drawable('speedometer_ic_pin', 32, 48, (229, 57, 53, 255), (8, 0, 24, 40))
    drawable('speedometer_pin_icon', 32, 48, (229, 57, 53, 255), (8, 0, 24, 40))
    drawable('speedometer_celsius_icon', 32, 32, (30, 136, 229, 255), word='C')
    drawable('speedometer_fahrenheit_icon', 32, 32, (255, 112, 67, 255), word='F')
    drawable('speedometer_gauge_dial', 240, 240, (38, 50, 56, 255), (0, 0, 240, 240))
    drawable('speedometer_gauge_needle', 240, 240, (255, 145, 0, 255), (117, 20, 123, 120))
    drawable('speedometer_gauge_low_needle', 240, 240, (41, 182, 246, 255), (118, 10, 122, 40))
    drawable('speedometer_gauge_high_needle', 240, 240, (229, 57, 53, 255), (118, 10, 122, 40))
    drawable('speedometer_compass_arrow', 40, 40, (229, 57, 53, 255), (16, 0, 24, 20))
    for name, word in (('tracking', 'FOLLOW'), ('share', 'SHARE'), ('switch', 'ON'), ('library', 'LIB'),
                       ('library_arrow', '>'), ('settings', 'SET')):
        drawable('speedometer_btn_%s_off' % name, 48, 36, (120, 120, 120, 255), word=word if word != 'ON' else 'OFF')
        drawable('speedometer_btn_%s_on' % name, 48, 36, (67, 160, 71, 255), word=word)
    # home grid: the free tools' tiles (blues and greens), the pro tools' (ambers and reds) and the
    # two shortcuts (measure map, health care)
    for name, colour, word in (('tell_cell', (21, 101, 192), 'CELL'), ('geo_camera', (0, 131, 143), 'GEO'),
                               ('direction_camera', (46, 125, 50), 'DIR'), ('magnetometere_emf_cam', (69, 90, 100), 'EMF'),
                               ('world_gps_coordinates', (40, 53, 147), 'WORLD'), ('night_zoom_mode', (27, 94, 32), 'NIGHT'),
                               ('gps_location_info', (2, 119, 189), 'INFO'), ('alitmeter_geotracker', (0, 105, 92), 'ALT'),
                               ('gps_status_data', (48, 63, 159), 'SATS'), ('gps_stamp_camera', (255, 160, 0), 'STAMP'),
                               ('digital_compass', (239, 108, 0), 'COMP'), ('waypoint_navigation', (198, 40, 40), 'WAYPT'),
                               ('binoculars_imgpr_cam', (255, 193, 7), 'BINO'), ('street_view_dual_map', (216, 67, 21), 'STREET'),
                               ('speedometer_gps_tools', (173, 20, 87), 'SPEED')):
        drawable(name + '_icon', 96, 96, colour + (255,), word=word)
    drawable('measure_map_icon', 96, 64, (0, 137, 123, 255), word='MEASURE')
    drawable('health_care_icon', 96, 64, (229, 57, 53, 255), word='HEALTH')
