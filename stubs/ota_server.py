#!/usr/bin/env python3
"""Stand-in for the Jimi OTA server (OtaConfig.OTA_URL, or what OtaManager.setUrl names),
which can't be had here: a small working replacement for trying the SDK on this machine.

Usage: ota_server.py PORT RELEASES_DIR

Listens on 127.0.0.1:PORT under /apiv1/app. Each release in RELEASES_DIR is an apk file NAME.apk
with NAME.json beside it: {"appKey": ..., "versionCode": ..., "versionName": ..., "description": ...}.
Prints one line for each request it takes.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

BASE = "/apiv1/app"
DOWNLOAD = BASE + "/download/"


def releases(folder):
    for name in sorted(os.listdir(folder)):
        meta = os.path.join(folder, name[:-len(".apk")] + ".json")
        if name.endswith(".apk") and os.path.isfile(meta):
            with open(meta, encoding="utf-8") as f:
                yield dict(json.load(f), file=name)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def answer(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer_json(self, obj):
        self.answer(200, json.dumps(obj).encode("utf-8"), "application/json")

    def do_POST(self):
        path = urlsplit(self.path).path
        text = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        print("POST", path, text, flush=True)
        try:
            params = json.loads(text)
        except ValueError:
            params = None
        if not isinstance(params, dict):
            params = None
        if path == BASE + "/check":
            self.check(params)
        elif path in (BASE + "/feedback", BASE + "/login", BASE + "/uploadCrash"):
            self.answer_json({"code": 0} if params is not None else {"code": 1, "message": "body is not JSON"})
        else:
            self.answer(404, b"not found", "text/plain")

    def check(self, params):
        if params is None or not params.get("apiToken"):
            return self.answer_json({"code": 2, "message": "missing apiToken"})
        found = [r for r in releases(self.server.folder) if r.get("appKey") == params.get("appKey")]
        if not found:
            return self.answer_json({"code": 3, "message": "no release for this appKey"})
        release = max(found, key=lambda r: int(r["versionCode"]))
        host, port = self.server.server_address
        self.answer_json({"code": 0, "data": [{
            "haveNewVersion": int(release["versionCode"]) > int(params.get("versionCode") or 0),
            "versionCode": release["versionCode"],
            "versionName": release["versionName"],
            "downloadURL": "http://%s:%d%s%s" % (host, port, DOWNLOAD, release["file"]),
            "updateDescription": release["description"],
        }]})

    def do_GET(self):
        url = urlsplit(self.path)
        print("GET", url.path, url.query, flush=True)
        name = url.path[len(DOWNLOAD):] if url.path.startswith(DOWNLOAD) else None
        if name in [r["file"] for r in releases(self.server.folder)]:
            with open(os.path.join(self.server.folder, name), "rb") as f:
                self.answer(200, f.read(), "application/vnd.android.package-archive")
        else:
            self.answer(404, b"not found", "text/plain")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.folder = sys.argv[2]
    print("OTA server stand-in on http://127.0.0.1:%s%s, releases from %s" % (sys.argv[1], BASE, sys.argv[2]), flush=True)
    server.serve_forever()
