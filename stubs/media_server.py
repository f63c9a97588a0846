#!/usr/bin/env python3
"""Stand-in for the podcast host and the live SHOUTcast station that the playlists name.

Both can't be had here, so this small server takes their place on 127.0.0.1:8765 (standard library
only). It serves the static files of stubs/www/ as a podcast host does (the feed
/podcast/feed.xml, its episodes and the remote tracks under /files/), and acts as a live station:
GET /stream keeps sending audio and counts its listeners, and GET /7.html answers the station's
status line computed from its own state.

Usage: python3 stubs/media_server.py [--port 8765] [--max-listeners 32] [--bitrate 128]
"""
import argparse
import os
import threading
import time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")
SONGS = ["Pace Band - Morning Run", "Pace Band - Long Road", "Pace Band - Home Stretch"]
SONG_SECONDS = 30


class Station:
    """The live station's state: who listens now, the most at once, everyone who came."""

    def __init__(self, max_listeners, bitrate):
        self.max_listeners = max_listeners
        self.bitrate = bitrate
        self.started = time.time()
        self.current = 0
        self.peak = 0
        self.addresses = set()
        self.lock = threading.Lock()
        with open(os.path.join(WWW, "files", "remote1.mp3"), "rb") as f:
            self.audio = f.read()

    def join(self, address):
        with self.lock:
            if self.current >= self.max_listeners:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)
            return True

    def leave(self):
        with self.lock:
            self.current -= 1

    def song(self):
        return SONGS[int((time.time() - self.started) / SONG_SECONDS) % len(SONGS)]

    def status_line(self):
        with self.lock:
            values = [self.current, 1, self.peak, self.max_listeners, len(self.addresses), self.bitrate]
        return ",".join(str(v) for v in values) + "," + self.song()


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=WWW, **kwargs)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            body = ("<html><body>%s</body></html>" % self.server.station.status_line()).encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/html")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif path == "/stream":
            self.stream()
        else:
            super().do_GET()

    def stream(self):
        station = self.server.station
        if not station.join(self.client_address[0]):
            self.send_error(503, "Station full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-br", str(station.bitrate))
            self.end_headers()
            chunk = station.bitrate * 1000 // 8 // 4
            position = 0
            while True:
                data = station.audio[position:position + chunk]
                position = (position + chunk) % len(station.audio)
                self.wfile.write(data)
                self.wfile.flush()
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave()
            self.close_connection = True

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--max-listeners", type=int, default=32)
    parser.add_argument("--bitrate", type=int, default=128)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args.max_listeners, args.bitrate)
    print("serving %s and the live station on http://127.0.0.1:%d" % (WWW, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
