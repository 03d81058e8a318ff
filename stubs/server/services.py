#!/usr/bin/env python3
"""Stand-in for the web services the app calls (the app's preferences point each client here).

    python3 stubs/server/services.py [port]      # port 0 or none: a free one

Prints "port N" once it listens, then answers until stopped. Each service answers from a data
file beside this program:
  /weather?lat=..&lon=..   weather.json: the record of the nearest place, in the form of Yahoo's
                           forecast JSON (imperial: F, mph, miles; pressure in mbar; sunrise
                           and sunset as "6:45 am")
  /data/2.5/weather?lat=..&lon=..   the same place's visibility in metres, in the form of
                           OpenWeatherMap's current weather
  /health-care/in/<city>/  health_care.json: the city's health care page (HTML: its indexes and
                           survey rows); an unknown city is an error
  /health-care/list/       health_care.json: the names of its cities (JSON array)
  /elevation?locations=lat,lon
                           elevation.json: the height in metres of the nearest point, in the form
                           of Open-Elevation's lookup JSON (Open Topo Data's clients read the same
                           results[0].elevation)
  /cell/getInArea?BBOX=latmin,lonmin,latmax,lonmax&mcc=..
                           cells.json: {"cells": [...]}, the cells of that country in the box
  /cell/get?mcc=..&mnc=..&lac=..&cellid=..
                           cells.json: the cell with these codes, or {"error": ..., "code": 1}
"""
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from html import escape
from urllib.parse import parse_qs, unquote, urlparse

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


def current_weather(query):
    p = nearest(load('weather.json'), float(query['lat'][0]), float(query['lon'][0]))
    return {'name': p['city'], 'visibility': int(p['visibility_miles'] * 1609.344)}


def health_care_page(query):
    city = query['name'][0]
    c = load('health_care.json')[city]
    rows = ''.join('<p>%s: %.2f</p>' % (escape(name), value) for name, value in c['survey'])
    return ('<html><body><h1>Health Care in %s</h1><p>Health Care Index: %.2f</p>'
            '<p>Health Care Exp. Index: %.2f</p>%s</body></html>') % (escape(city), c['index'], c['exp_index'], rows)


def health_care_list(query):
    return sorted(load('health_care.json'))


def elevation(query):
    lat, lon = (float(v) for v in query['locations'][0].split(','))
    p = nearest(load('elevation.json'), lat, lon)
    return {'results': [{'latitude': lat, 'longitude': lon, 'elevation': p['elevation']}]}


def cell_record(c):
    return {'radio': c['radio'], 'mcc': c['mcc'], 'mnc': c['net'], 'lac': c['area'], 'cellid': c['cell'],
            'lat': c['lat'], 'lon': c['lon'], 'range': c['range'], 'samples': c['samples'], 'created': c['created']}


def cells_in_area(query):
    lat0, lon0, lat1, lon1 = (float(v) for v in query['BBOX'][0].split(','))
    mcc = int(query['mcc'][0])
    return {'cells': [cell_record(c) for c in load('cells.json')
                      if c['mcc'] == mcc and lat0 <= c['lat'] <= lat1 and lon0 <= c['lon'] <= lon1]}


def cell(query):
    codes = tuple(int(query[k][0]) for k in ('mcc', 'mnc', 'lac', 'cellid'))
    for c in load('cells.json'):
        if (c['mcc'], c['net'], c['area'], c['cell']) == codes:
            return cell_record(c)
    return {'error': 'Cell not found', 'code': 1}


SERVICES = {'/weather': weather, '/data/2.5/weather': current_weather,
            '/health-care/in': health_care_page, '/health-care/list': health_care_list,
            '/elevation': elevation, '/cell/getInArea': cells_in_area, '/cell/get': cell}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        path, query = url.path.rstrip('/'), parse_qs(url.query)
        service = SERVICES.get(path)
        if service is None:  # a page a name: /service/<name>
            head, _, name = path.rpartition('/')
            service = SERVICES.get(head)
            query['name'] = [unquote(name)]
        content_type = 'application/json'
        try:
            if service is None:
                raise KeyError(url.path)
            answer, code = service(query), 200
            if isinstance(answer, str):
                body, content_type = answer.encode(), 'text/html; charset=utf-8'
            else:
                body = json.dumps(answer).encode()
        except (KeyError, ValueError) as e:
            body, code = json.dumps({'error': str(e)}).encode(), 400 if service else 404
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print('port %d' % server.server_address[1], flush=True)
    server.serve_forever()
