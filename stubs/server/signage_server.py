#!/usr/bin/env python3
"""Stand-in for the signage server (and the weather service), which is not available here.

A small working replacement that keeps its state in memory (the paired TVs also in --state FILE,
when given) and serves what the TV's clients call:
pairing, token refresh, /tv/me, the live stream (server-sent events), the library of designs,
playlists and screen documents from data.json, the weather service's /v1/forecast, and the PNG
images that the designs name. Control endpoints under /control stand in for the web app.
Python 3's standard library only.

    python3 stubs/server/signage_server.py --port 8787 --state target/signage-state.json
"""
import argparse
import json
import os
import queue
import random
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"


class State:
    def __init__(self, data, code_ttl, path=None):
        self.lock = threading.Lock()
        self.code_ttl = code_ttl
        self.path = path  # where the paired TVs are kept across restarts, or None
        self.screens = {s["id"]: s for s in data["screens"]}
        self.playlists = {p["id"]: p for p in data["playlists"]}
        self.pairings = {}  # code -> pairing
        self.devices = {}  # device_identifier -> device
        self.access = {}  # access token -> device_identifier
        self.refresh = {}  # refresh token -> device_identifier
        self.streams = {}  # device_identifier -> [queue]
        self.weather = {}  # (lat, lon) -> temperature in °C
        if path and os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                kept = json.load(f)
            self.devices, self.access, self.refresh = kept["devices"], kept["access"], kept["refresh"]

    def save(self):
        """Writes the paired TVs, their tokens, designs and rotations to the state file (under the lock)."""
        if self.path:
            os.makedirs(os.path.dirname(os.path.abspath(self.path)), exist_ok=True)
            with open(self.path + ".tmp", "w", encoding="utf-8") as f:
                json.dump({"devices": self.devices, "access": self.access, "refresh": self.refresh}, f)
            os.replace(self.path + ".tmp", self.path)

    def device(self, key):
        """A device by its identifier or by its server-side id."""
        return self.devices.get(key) or next((d for d in self.devices.values() if d["id"] == key), None)

    def push(self, device_identifier, frame):
        qs = self.streams.get(device_identifier, [])
        for q in qs:
            q.put(frame)
        return len(qs)

    def drop(self, device_identifier):
        for q in self.streams.get(device_identifier, []):
            q.put(None)


def png(width, height, color, inner):
    """A plain PNG: a solid background with one solid centred square."""
    rows = []
    for y in range(height):
        row = bytearray(b"\x00")
        for x in range(width):
            centred = abs(x - width / 2) < height / 4 and abs(y - height / 2) < height / 4
            row += bytes(inner if centred else color)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None

    def log_message(self, fmt, *args):
        if os.environ.get("SIGNAGE_SERVER_QUIET") != "1":
            super().log_message(fmt, *args)

    # ── plumbing ──────────────────────────────────────────────────────────
    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1")

    def expand(self, value):
        """Documents and thumbnails in data.json name this server as {base}."""
        return json.loads(json.dumps(value).replace("{base}", self.base()))

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw.strip() else {}

    def send(self, status, payload=None, content_type="application/json"):
        data = b"" if payload is None else payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        """The device identifier whose valid access token came with the request, or None."""
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
        with self.state.lock:
            return self.state.access.get(token)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        try:
            handled = self.dispatch(method, parts, query)
        except (ValueError, KeyError, json.JSONDecodeError) as e:
            return self.send(400, {"error": str(e)})
        if handled is False:
            self.send(404, {"error": "not found"})

    def dispatch(self, method, parts, query):
        s = self.state
        if parts[:2] == ["tv", "pairing"] and method == "POST" and parts[2:] == ["start"]:
            return self.pairing_start(self.body())
        if parts[:2] == ["tv", "pairing"] and parts[2:] == ["status"]:
            return self.pairing_status(query.get("code", ""))
        if parts == ["tv", "auth", "refresh"] and method == "POST":
            with s.lock:
                device = s.refresh.get(self.body().get("refresh_token"))
                if device is None:
                    return self.send(401, {"error": "unknown refresh token"})
                token = secrets.token_urlsafe(24)
                s.access[token] = device
                s.save()
            return self.send(200, {"access_token": token})
        if parts and parts[0] == "tv":
            return self.tv(method, parts[1:], query)
        if parts == ["v1", "forecast"]:
            key = (round(float(query["latitude"]), 2), round(float(query["longitude"]), 2))
            with s.lock:
                temperature = s.weather.get(key)
            if temperature is None:
                return self.send(404, {"error": "no temperature set for this location"})
            return self.send(200, {"latitude": key[0], "longitude": key[1], "current": {"temperature_2m": temperature}})
        if len(parts) == 2 and parts[0] == "images" and parts[1].endswith(".png"):
            rnd = random.Random(parts[1])
            color = [rnd.randrange(40, 200) for _ in range(3)]
            return self.send(200, png(160, 90, color, [min(255, c + 55) for c in color]), "image/png")
        if parts and parts[0] == "control":
            return self.control(method, parts[1:])
        return False

    # ── the TV's endpoints ────────────────────────────────────────────────
    def pairing_start(self, body):
        code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(8))
        with self.state.lock:
            self.state.pairings[code] = {
                "code": code, "device_identifier": body["device_identifier"],
                "device_name": body.get("device_name", ""), "platform": body.get("platform", ""),
                "display": {k: body[k] for k in ("width_px", "height_px", "density", "density_dpi",
                                                  "refresh_rate", "orientation") if k in body},
                "expires_at": time.time() + self.state.code_ttl, "tokens": None,
            }
        return self.send(200, {"code": code, "expires_in": self.state.code_ttl})

    def pairing_status(self, code):
        with self.state.lock:
            pairing = self.state.pairings.get(code)
            if pairing is None:
                return self.send(404, {"error": "unknown code"})
            if pairing["tokens"]:
                access, refresh = pairing["tokens"]
                return self.send(200, {"status": "paired", "access_token": access, "refresh_token": refresh})
            if time.time() > pairing["expires_at"]:
                return self.send(410, {"error": "code expired"})
        return self.send(200, {"status": "pending"})

    def tv(self, method, parts, query):
        s = self.state
        caller = self.authorized()
        if caller is None:
            return self.send(401, {"error": "not paired"})
        if parts == ["me"] and method == "GET":
            with s.lock:
                device = s.devices[caller]
                screen = s.screens.get(device["assigned_screen_id"])
                me = {"device_id": device["id"], "assigned_screen_id": device["assigned_screen_id"],
                      "assigned_thumbnail_url": screen.get("thumbnail_url") if screen else None,
                      "display_rotation": device["display_rotation"]}
            return self.send(200, self.expand(me))
        if parts == ["live"] and method == "GET":
            return self.live(caller)
        if parts == ["screens"] and method == "GET":
            with s.lock:
                screens = [{k: sc.get(k) for k in ("id", "name", "thumbnail_url", "updated_at")}
                           for sc in s.screens.values()]
            return self.send(200, self.expand({"screens": screens}))
        if len(parts) == 3 and parts[0] == "screens" and parts[2] == "document" and method == "GET":
            screen = s.screens.get(parts[1])
            return self.send(200, self.expand(screen["document"])) if screen else False
        if len(parts) == 2 and parts[0] == "playlists" and method == "GET":
            playlist = s.playlists.get(parts[1])
            return self.send(200, playlist) if playlist else False
        if len(parts) == 3 and parts[0] == "devices" and parts[2] == "screen" and method == "PUT":
            screen_id = self.body().get("screen_id")
            with s.lock:
                device = s.device(parts[1])
                if device is None or device["device_identifier"] != caller:
                    return self.send(403, {"error": "not this TV"})
                if screen_id is not None and screen_id not in s.screens:
                    return False
                device["assigned_screen_id"] = screen_id
                s.save()
                if screen_id is not None:
                    s.push(caller, {"document": self.expand(s.screens[screen_id]["document"]), "live": False})
            return self.send(200, {"device_id": device["id"], "assigned_screen_id": screen_id})
        return False

    def live(self, device_identifier):
        q = queue.Queue()
        with self.state.lock:  # the stream opens with the TV's current state
            device = self.state.devices[device_identifier]
            q.put({"type": "display_rotation", "display_rotation": device["display_rotation"]})
            screen = self.state.screens.get(device["assigned_screen_id"])
            if screen:
                q.put({"document": self.expand(screen["document"]), "live": False})
            self.state.streams.setdefault(device_identifier, []).append(q)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        try:
            self.wfile.write(b": connected\n\n")
            self.wfile.flush()
            while True:
                try:
                    frame = q.get(timeout=15)
                except queue.Empty:
                    self.wfile.write(b": keep-alive\n\n")  # notices a TV that went away
                    self.wfile.flush()
                    continue
                if frame is None:
                    break
                self.wfile.write(b"data: " + json.dumps(frame).encode() + b"\n\n")
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with self.state.lock:
                self.state.streams[device_identifier].remove(q)

    # ── control endpoints: the web app's part ─────────────────────────────
    def control(self, method, parts):
        s = self.state
        if parts == ["pairings"] and method == "GET":
            now = time.time()
            with s.lock:
                pending = [{"code": p["code"], "device_identifier": p["device_identifier"],
                            "device_name": p["device_name"], "expires_in": int(p["expires_at"] - now)}
                           for p in s.pairings.values() if not p["tokens"] and p["expires_at"] > now]
            return self.send(200, {"pending": pending})
        if len(parts) == 3 and parts[0] == "pairings" and parts[2] == "approve" and method == "POST":
            with s.lock:
                pairing = s.pairings.get(parts[1])
                if pairing is None or pairing["tokens"] or pairing["expires_at"] < time.time():
                    return self.send(404, {"error": "no pending pairing with that code"})
                ident = pairing["device_identifier"]
                device = s.devices.setdefault(ident, {
                    "id": "dev-%d" % (len(s.devices) + 1), "device_identifier": ident,
                    "assigned_screen_id": None, "display_rotation": 0})
                device.update(name=pairing["device_name"], platform=pairing["platform"], display=pairing["display"])
                access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
                s.access[access], s.refresh[refresh] = ident, ident
                pairing["tokens"] = (access, refresh)
                s.save()
            return self.send(200, device)
        if parts == ["devices"] and method == "GET":
            with s.lock:
                devices = [dict(d, open_streams=len(s.streams.get(d["device_identifier"], [])))
                           for d in s.devices.values()]
            return self.send(200, {"devices": devices})
        if parts == ["weather"] and method == "POST":
            body = self.body()
            key = (round(float(body["latitude"]), 2), round(float(body["longitude"]), 2))
            with s.lock:
                s.weather[key] = float(body["temperature_c"])
            return self.send(200, {"latitude": key[0], "longitude": key[1], "temperature_c": s.weather[key]})
        if len(parts) == 3 and parts[0] == "devices" and method == "POST":
            body = self.body()
            with s.lock:
                device = s.device(parts[1])
                if device is None:
                    return self.send(404, {"error": "unknown device"})
                ident, action = device["device_identifier"], parts[2]
                if action == "push":
                    return self.send(200, {"delivered": s.push(ident, body)})
                if action == "drop":
                    s.drop(ident)
                    return self.send(200, {"dropped": len(s.streams.get(ident, []))})
                if action == "rotation":  # kept for /tv/me and pushed to the TV, as the web app's change does
                    device["display_rotation"] = int(body["display_rotation"])
                    s.save()
                    s.push(ident, {"type": "display_rotation", "display_rotation": device["display_rotation"]})
                    return self.send(200, device)
                if action == "revoke":
                    for tokens in (s.access, s.refresh):
                        for token in [t for t, d in tokens.items() if d == ident]:
                            del tokens[token]
                    s.save()
                    s.drop(ident)
                    return self.send(200, device)
        return False


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--code-ttl", type=int, default=300, help="seconds a pair code stays valid")
    parser.add_argument("--state", help="file that keeps the paired TVs across restarts")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.state = State(json.load(f), args.code_ttl, args.state)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"signage stand-in server on http://{args.host}:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
