"""Stand-in for the pictures outside services draw: Google Static Maps' map tiles (a plain street
grid in Web Mercator around the requested centre, with its markers) and the weather backgrounds
and icons the backend links to. Written as PNG with zlib alone.
"""
import math
import struct
import zlib


class Canvas:
    def __init__(self, width, height, colour):
        self.width, self.height = width, height
        self.pixels = bytearray(bytes(colour) * (width * height))

    def put(self, x, y, colour):
        if 0 <= x < self.width and 0 <= y < self.height:
            i = (y * self.width + x) * 3
            self.pixels[i:i + 3] = bytes(colour)

    def rect(self, x0, y0, x1, y1, colour):
        x0, x1 = max(0, int(x0)), min(self.width, int(x1))
        for y in range(max(0, int(y0)), min(self.height, int(y1))):
            i = (y * self.width + x0) * 3
            if x1 > x0:
                self.pixels[i:i + (x1 - x0) * 3] = bytes(colour) * (x1 - x0)

    def disc(self, cx, cy, r, colour):
        for y in range(int(cy - r), int(cy + r) + 1):
            half = math.sqrt(max(0.0, r * r - (y - cy) ** 2))
            self.rect(cx - half, y, cx + half + 1, y + 1, colour)

    def png(self):
        raw = b''.join(b'\x00' + bytes(self.pixels[y * self.width * 3:(y + 1) * self.width * 3])
                       for y in range(self.height))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.width, self.height, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 6)) + chunk(b'IEND', b''))


def mercator(lat, lng, zoom):
    """World pixel coordinates of a point at a zoom level, as Google's tiles place it."""
    world = 256.0 * (2 ** zoom)
    s = min(max(math.sin(math.radians(lat)), -0.9999), 0.9999)
    return (lng + 180.0) / 360.0 * world, (0.5 - math.log((1 + s) / (1 - s)) / (4 * math.pi)) * world


def parse_point(text):
    lat, lng = [float(v) for v in text.split(',')[:2]]
    if not (-90 <= lat <= 90 and -180 <= lng <= 180):
        raise ValueError(text)
    return lat, lng


def static_map(center, zoom, width, height, markers):
    """center and markers as (lat, lng); markers as (point, colour name)."""
    land, minor, major = (236, 232, 224), (255, 255, 255), (252, 214, 120)
    canvas = Canvas(width, height, land)
    cx, cy = mercator(center[0], center[1], zoom)
    left, top = cx - width / 2.0, cy - height / 2.0
    step = 48
    for i, x in enumerate(range(int(left // step) * step, int(left + width) + step, step)):
        wide = (x // step) % 4 == 0
        canvas.rect(x - left - (3 if wide else 1), 0, x - left + (3 if wide else 1), height, major if wide else minor)
    for y in range(int(top // step) * step, int(top + height) + step, step):
        wide = (y // step) % 4 == 0
        canvas.rect(0, y - top - (3 if wide else 1), width, y - top + (3 if wide else 1), major if wide else minor)
    colours = {'red': (219, 68, 55), 'blue': (66, 133, 244), 'green': (15, 157, 88), 'black': (0, 0, 0)}
    for point, colour in markers:
        mx, my = mercator(point[0], point[1], zoom)
        canvas.disc(mx - left, my - top - 8, 7, (90, 20, 20))
        canvas.disc(mx - left, my - top - 8, 5, colours.get(colour, colours['red']))
        canvas.rect(mx - left - 1, my - top - 3, mx - left + 1, my - top + 1, (90, 20, 20))
    return canvas.png()


def weather_png(name):
    """bg_<kind>.png (a sky) or ic_<kind>.png (its sun, moon or snow icon); kind is clear_day,
    clear_night or snow."""
    base = name[:-4] if name.endswith('.png') else name
    prefix, _, kind = base.partition('_')
    skies = {'clear_day': (110, 170, 230), 'clear_night': (20, 30, 70), 'snow': (190, 200, 210)}
    if prefix not in ('bg', 'ic') or kind not in skies:
        raise KeyError(name)
    width, height = (240, 160) if prefix == 'bg' else (64, 64)
    canvas = Canvas(width, height, skies[kind])
    if prefix == 'bg':
        for y in range(height):
            shade = tuple(max(0, c - y // 4) for c in skies[kind])
            canvas.rect(0, y, width, y + 1, shade)
    r = min(width, height) / 4.0
    if kind == 'clear_day':
        canvas.disc(width * 0.7, height * 0.35, r, (255, 210, 60))
    elif kind == 'clear_night':
        canvas.disc(width * 0.7, height * 0.35, r, (235, 235, 220))
        canvas.disc(width * 0.7 + r / 2, height * 0.35 - r / 3, r, skies[kind])
    else:
        for i in range(12):
            canvas.disc((i * 37) % width, (i * 23) % height, max(2, r / 5), (255, 255, 255))
    return canvas.png()
