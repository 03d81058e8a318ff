#!/usr/bin/env python3
"""Stand-in for the web services the app calls (the app's preferences point each client here).

    python3 stubs/server/services.py [port]      # port 0 or none: a free one

Prints "port N" once it listens, then answers until stopped. Each service answers from a data
file beside this program:
  /weather?lat=..&lon=..   weather.json: the record of the nearest place, in the form of Yahoo's
                           forecast JSON (imperial: F, mph, miles; pressure in mbar; sunrise
                           and sunset as "6:45 am")
  /elevation?locations=lat,lon
                           elevation.json: the elevation (metres) of the nearest point, in the form
                           of Open Topo Data's answer
"""
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name)) as f:
        return json.load(f)


def nearest(places, lat, lon):
    def distance(p):
        dlat, dlon = math.radians(p['lat'] - lat), math.radians(p['lon'] - lon)
        a = math.sin(dlat / 2) ** 2 + math.cos(math.radians(lat)) * math.cos(math.radians(p['lat'])) * math.sin(dlon / 2) ** 2
        return 2 * math.asin(math.sqrt(a))
    return min(places, key=distance)


def weather(query):
    lat, lon = float(query['lat'][0]), float(query['lon'][0])
    p = nearest(load('weather.json'), lat, lon)
    return {
        'location': {'city': p['city'], 'lat': p['lat'], 'long': p['lon']},
        'current_observation': {
            'wind': {'speed': p['wind_mph']},
            'atmosphere': {'pressure': p['pressure_mbar'], 'visibility': p['visibility_miles']},
            'condition': {'text': p['text'], 'temperature': p['temp_f']},
            'astronomy': {'sunrise': p['sunrise'], 'sunset': p['sunset']},
        },
        'forecasts': [{'low': p['low_f'], 'high': p['high_f'], 'text': p['text']}],
    }


def elevation(query):
    lat, lon = (float(v) for v in query['locations'][0].split(','))
    p = nearest(load('elevation.json'), lat, lon)
    return {'results': [{'elevation': p['elevation'], 'location': {'lat': lat, 'lng': lon}}], 'status': 'OK'}


SERVICES = {'/weather': weather, '/elevation': elevation}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        service = SERVICES.get(url.path.rstrip('/'))
        try:
            if service is None:
                raise KeyError(url.path)
            body, code = json.dumps(service(parse_qs(url.query))).encode(), 200
        except (KeyError, ValueError) as e:
            body, code = json.dumps({'error': str(e)}).encode(), 400 if service else 404
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print('port %d' % server.server_address[1], flush=True)
    server.serve_forever()
