#!/usr/bin/env python3
"""Stand-in for the HTTP server that QuariVia uploads recordings to and loads files from.

It stands in for the web server behind voicerechttp_addr / http_addr: HttpUploader POSTs a
multipart/form-data body (one text field, one file part) to the configured address, and the
HTTP helpers of the phone GET and POST plain files. Listens on 127.0.0.1 only.

  POST/PUT multipart:  a URL path ending in "/" names a folder: each file part is stored in
                       it under the part's file name; any other URL path is the file itself.
  POST/PUT other body: the body is stored at the URL path.
  GET/HEAD path:       the bytes of a stored file (404 when there is none).

Bodies may come with Content-Length or chunked. Files go under ROOT (default
/tmp/quarivia-servers/http). Each stored file is logged as "stored <path> <bytes>".

usage: upload_server.py [--port 8088] [--root DIR]
"""

import argparse
import os
import posixpath
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = "/tmp/quarivia-servers/http"


def safe_path(urlpath):
    """The file under ROOT for a URL path, or None when it would leave ROOT."""
    p = urllib.parse.unquote(urllib.parse.urlsplit(urlpath).path)
    p = posixpath.normpath("/" + p.lstrip("/"))
    full = os.path.realpath(os.path.join(ROOT, p.lstrip("/")))
    root = os.path.realpath(ROOT)
    if full != root and not full.startswith(root + os.sep):
        return None
    return full


def multipart_files(body, boundary):
    """(file name, bytes) of each part of a multipart body that has a file name, or None when
    the body lacks its closing boundary (a cut-off upload is not stored)."""
    segs = body.split(b"--" + boundary)[1:]
    if not segs or not segs[-1].startswith(b"--"):
        return None
    files = []
    for part in segs[:-1]:
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            continue
        if data.endswith(b"\r\n"):
            data = data[:-2]
        name = None
        for line in head.decode("utf-8", "replace").split("\r\n"):
            if line.lower().startswith("content-disposition:"):
                for item in line.split(";")[1:]:
                    k, _, v = item.strip().partition("=")
                    if k.lower() == "filename":
                        name = v.strip().strip('"')
        if name:
            files.append((name, data))
    return files


class Handler(BaseHTTPRequestHandler):
    server_version = "upload-standin/1"

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s\n" % (self.log_date_time_string(), fmt % args))
        sys.stdout.flush()

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(out)
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length", "0") or "0"))

    def store(self, path, data):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        self.log_message("stored %s %d", path, len(data))

    def reply(self, code, text):
        b = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_POST(self):
        target = safe_path(self.path)
        folder = urllib.parse.urlsplit(self.path).path.endswith("/")
        body = self.read_body()
        if target is None:
            return self.reply(403, "outside the upload folder\n")
        ctype = self.headers.get("Content-Type", "")
        stored = []
        if ctype.lower().startswith("multipart/"):
            boundary = ""
            for item in ctype.split(";")[1:]:
                k, _, v = item.strip().partition("=")
                if k.lower() == "boundary":
                    boundary = v.strip().strip('"')
            if not boundary:
                return self.reply(400, "multipart without boundary\n")
            files = multipart_files(body, boundary.encode("latin-1"))
            if files is None:
                return self.reply(400, "multipart body without its closing boundary\n")
            for name, data in files:
                name = os.path.basename(name.replace("\\", "/"))
                if not name:
                    continue
                path = os.path.join(target, name) if folder else target
                self.store(path, data)
                stored.append(path)
            if not stored:
                return self.reply(400, "no file part\n")
        else:
            if folder:
                return self.reply(400, "no file name in the path\n")
            self.store(target, body)
            stored.append(target)
        self.reply(200, "".join("stored %s\n" % p for p in stored))

    do_PUT = do_POST

    def do_GET(self, head=False):
        target = safe_path(self.path)
        if target is None or not os.path.isfile(target):
            return self.reply(404, "not found\n")
        with open(target, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if not head:
            self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET(head=True)


def main():
    global ROOT
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8088)
    ap.add_argument("--root", default=ROOT)
    a = ap.parse_args()
    ROOT = a.root
    os.makedirs(ROOT, exist_ok=True)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("http upload stand-in on 127.0.0.1:%d, files in %s" % (a.port, ROOT), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
