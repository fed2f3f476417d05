#!/usr/bin/env python3
"""Stand-in for the three outside hosts the app talks to, on 127.0.0.1 (standard library only):

- the licence portal: GET /api/playlists always answers 404 "device unknown"; nothing makes it
  answer licensed;
- an Xtream Codes panel: GET /player_api.php, every answer computed per request from
  catalogue.json beside this file (credentials, categories, streams, series, short EPG);
- a plain web host: every other path is a file of the folder named at start (M3U playlists,
  images); in .m3u files "@BASE@" stands for this server's own address.

Usage: server.py PORT [FOLDER]
"""
import base64, json, mimetypes, os, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def load_catalogue():
    with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
        return json.load(f)


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def panel(query, base):
    """The answer of player_api.php for one request, from the catalogue as it is now."""
    cat = load_catalogue()
    arg = lambda name: query.get(name, [""])[0]
    user = cat["user"]
    if arg("username") != user["username"] or arg("password") != user["password"]:
        return {"user_info": {"auth": 0}}
    absolute = lambda path: base + path if path and path.startswith("/") else path
    in_category = lambda item: not arg("category_id") or item["category_id"] == arg("category_id")
    action = arg("action")
    if not action:
        return {"user_info": {"auth": 1, "username": user["username"], "status": "Active"},
                "server_info": {"url": base, "timestamp_now": int(time.time())}}
    if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        return cat[action[len("get_"):]]
    if action in ("get_live_streams", "get_vod_streams"):
        return [dict(s, stream_icon=absolute(s["stream_icon"]))
                for s in cat[action[len("get_"):]] if in_category(s)]
    if action == "get_series":
        return [{k: v for k, v in dict(s, cover=absolute(s["cover"])).items() if k != "seasons"}
                for s in cat["series"] if in_category(s)]
    if action == "get_series_info":
        series = next((s for s in cat["series"] if str(s["series_id"]) == arg("series_id")), None)
        if series is None:
            return {"info": {}, "episodes": {}}
        episodes = {season: [{"id": e["id"], "title": e["title"], "episode_num": e["episode_num"],
                              "info": {"container_extension": e["container_extension"]}}
                             for e in eps]
                    for season, eps in series["seasons"].items()}
        return {"info": {"name": series["name"], "cover": absolute(series["cover"]),
                         "plot": series["plot"]}, "episodes": episodes}
    if action == "get_short_epg":
        now = int(time.time()) // 60 * 60
        limit = int(arg("limit") or 4)
        listings = []
        for p in sorted(cat["epg"].get(arg("stream_id"), []), key=lambda p: p["start_offset_minutes"]):
            start = now + p["start_offset_minutes"] * 60
            stop = start + p["duration_minutes"] * 60
            listings.append({"title": b64(p["title"]), "description": b64(p["description"]),
                             "start_timestamp": str(start), "stop_timestamp": str(stop)})
        return {"epg_listings": listings[:limit]}
    return []


class Handler(BaseHTTPRequestHandler):
    folder = os.path.join(HERE, "www")

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        if url.path == "/api/playlists":
            self.send(404, b'{"error":"device unknown"}', "application/json")
        elif url.path == "/player_api.php":
            body = json.dumps(panel(parse_qs(url.query), base), ensure_ascii=False).encode("utf-8")
            self.send(200, body, "application/json; charset=utf-8")
        else:
            path = os.path.realpath(os.path.join(self.folder, url.path.lstrip("/")))
            if not path.startswith(os.path.realpath(self.folder) + os.sep) or not os.path.isfile(path):
                self.send(404, b"not found", "text/plain")
                return
            with open(path, "rb") as f:
                body = f.read()
            if path.endswith(".m3u"):
                self.send(200, body.replace(b"@BASE@", base.encode()), "audio/x-mpegurl")
            else:
                self.send(200, body, mimetypes.guess_type(path)[0] or "application/octet-stream")


if __name__ == "__main__":
    if len(sys.argv) > 2:
        Handler.folder = os.path.abspath(sys.argv[2])
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
