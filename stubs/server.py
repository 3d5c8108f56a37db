#!/usr/bin/env python3
"""Stand-in for the app's two servers, which can't be had here: the notes server
(www.notes.example and notes.example, /app/...) and the book server (api.douban.com).

    python3 stubs/server.py PORT DATA_DIR CERT_PEM KEY_PEM

Binds 127.0.0.1 only and prints the port it listens on (PORT 0 takes a free one). The app's URLs
stay as written: the JVM reaches this server as its HTTP and HTTPS proxy. It answers absolute-URL
requests, and for CONNECT it replies 200 and speaks TLS with the given certificate.

DATA_DIR holds:
  notes.json         {"notes": [{id, time, title, page, content, author, username, class}],
                      "shares": [[username, noteid]]}, read on each request, written on each change;
                      a note gets a class when it is reviewed, i.e. when the file gives it one
  isbn/<ISBN>.json   a book's record, served for /v2/book/isbn/:<ISBN>
  anything else      served by its path, such as the cover images that the records name
"""
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NOTE_FIELDS = ("id", "time", "title", "page", "content", "author")
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")

    def do_GET(self):
        self.do_POST()

    def do_POST(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        form.update({k: v[0] for k, v in parse_qs(url.query).items()})
        route = {
            "/app/post_note.php": self.post_note,
            "/app/getnotebyusername.php": lambda f: self.list_notes("username", f["username"]),
            "/app/get_note_class.php": lambda f: self.list_notes("class", f["class"]),
            "/app/sharerecord.php": self.share_record,
        }.get(url.path)
        if route:
            with lock:
                self.answer(200, route(form).encode("utf-8"))
        elif url.path.startswith("/v2/book/isbn/:"):
            self.serve_file(os.path.join("isbn", url.path[len("/v2/book/isbn/:"):] + ".json"))
        else:
            self.serve_file(url.path.lstrip("/"))

    def post_note(self, form):
        data = load()
        note = {k: form.get(k, "") for k in NOTE_FIELDS[1:] + ("username",)}
        note["id"] = max([n["id"] for n in data["notes"]], default=0) + 1
        note["class"] = None
        data["notes"].append(note)
        save(data)
        return "上传成功！"

    def list_notes(self, key, value):
        notes = [n for n in load()["notes"] if n.get(key) == value]
        return json.dumps([{k: n[k] for k in NOTE_FIELDS if k in n} for n in notes], ensure_ascii=False)

    def share_record(self, form):
        data = load()
        data["shares"].append([form.get("username"), int(form.get("noteid"))])
        save(data)
        return "ok"

    def serve_file(self, relative):
        path = os.path.join(self.server.data_dir, relative)
        if os.path.isfile(path):
            with open(path, "rb") as f:
                self.answer(200, f.read())
        else:
            self.answer(404, b"not found")

    def answer(self, status, body):
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def notes_file():
    return os.path.join(server.data_dir, "notes.json")


def load():
    if not os.path.exists(notes_file()):
        return {"notes": [], "shares": []}
    with open(notes_file(), encoding="utf-8") as f:
        data = json.load(f)
    data.setdefault("notes", [])
    data.setdefault("shares", [])
    return data


def save(data):
    with open(notes_file(), "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False)


if __name__ == "__main__":
    port, data_dir, cert, key = sys.argv[1:5]
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), Handler)
    server.data_dir = data_dir
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(cert, key)
    print(server.server_address[1], flush=True)
    server.serve_forever()
