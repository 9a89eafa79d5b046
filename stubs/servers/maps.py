"""Stand-in for Google Static Maps (http://maps.googleapis.com/maps/api/staticmap, used by
AsyncStaticMapDownloader and ImageHelper): draws a plain street map, as PNG, of the requested
size around the requested centre at the requested zoom, with the requested markers.
"""
from urllib.parse import parse_qs

import draw


def handle(req):
    if req.path != '/maps/api/staticmap':
        return 404, {'Content-Type': 'text/plain'}, b'Not found'
    q = {k: v[-1].replace('\\', '') for k, v in parse_qs(req.query_string, keep_blank_values=True).items()}
    try:
        center = draw.parse_point(q['center'])
        zoom = min(max(int(q.get('zoom', '15')), 0), 21)
        width, height = [min(max(int(v), 1), 640) for v in q.get('size', '').split('x')]
        markers = []
        for spec in parse_qs(req.query_string).get('markers', []):
            colour = 'red'
            for part in spec.replace('\\', '').split('|'):
                if part.startswith('color:'):
                    colour = part[6:]
                elif ':' not in part and part:
                    markers.append((draw.parse_point(part), colour))
    except (KeyError, ValueError):
        return 400, {'Content-Type': 'text/plain'}, b'center (lat,lng) and size (WxH) are required'
    return 200, {'Content-Type': 'image/png'}, draw.static_map(center, zoom, width, height, markers)
