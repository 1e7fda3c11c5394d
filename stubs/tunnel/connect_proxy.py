#!/usr/bin/env python3
"""Stand-in for the HTTP proxy that QuariVia's transport 5 goes through.

Transport 5 reaches the tunnel server through an HTTP proxy: the phone opens TLS to the
proxy, sends "CONNECT host:port HTTP/1.0" in it and, once the proxy answers 200, speaks
the tunnel through that connection. This proxy does just that, with proxy
authentication: without valid credentials it answers 407 with a challenge and closes the
connection; with them it connects to the target and relays both ways.

    connect_proxy.py [--digest-port 5065] [--basic-port 5066] [--user quarivia]
                     [--password quarivia] [--realm quarivia-proxy] --cert CERT.pem --key KEY.pem

--digest-port asks for Digest authentication (RFC 2617: MD5, qop auth; the response is
checked with the uri the request names, which may be empty or the CONNECT target, and
any nonce this proxy gave), --basic-port for Basic. A port of 0 is not opened. Targets
must be on 127.0.0.1. Listens on 127.0.0.1 only; prints "listening ..." once the ports
are open, and one line per request ("407 ...", "200 ...").
"""
import argparse
import base64
import hashlib
import os
import re
import socket
import ssl
import sys
import threading
import time

nonces = set()


def log(msg):
    print(time.strftime("%H:%M:%S ") + msg, flush=True)


def md5(s):
    return hashlib.md5(s.encode("utf-8")).hexdigest()


def auth_params(value):
    return {k.lower(): (q if q else t) for k, q, t in
            re.findall(r'([A-Za-z0-9_-]+)\s*=\s*(?:"([^"]*)"|([^\s,]+))', value)}


def authorized(args, scheme, head, target):
    m = re.search(r"(?im)^proxy-authorization[ \t]*:[ \t]*(\S+)[ \t]*(.*?)\r?$", head)
    if not m or m.group(1).lower() != scheme:
        return False
    if scheme == "basic":
        try:
            return base64.b64decode(m.group(2).strip()).decode("utf-8") == args.user + ":" + args.password
        except ValueError:
            return False
    p = auth_params(m.group(2))
    uri = p.get("uri", "")
    if p.get("username") != args.user or p.get("realm") != args.realm or p.get("nonce") not in nonces \
            or uri not in ("", target):
        return False
    ha1 = md5("%s:%s:%s" % (args.user, args.realm, args.password))
    ha2 = md5("CONNECT:" + uri)
    if p.get("qop"):
        want = md5(":".join((ha1, p["nonce"], p.get("nc", ""), p.get("cnonce", ""), p["qop"], ha2)))
    else:
        want = md5(":".join((ha1, p["nonce"], ha2)))
    return p.get("response") == want


def relay(src, dst):
    try:
        while True:
            data = src.recv(65536)
            if not data:
                break
            dst.sendall(data)
    except OSError:
        pass
    finally:
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass


def handle(args, scheme, conn, peer):
    try:
        head = b""
        while b"\r\n\r\n" not in head and len(head) < 16384:
            data = conn.recv(4096)
            if not data:
                return
            head += data
        text, rest = head.split(b"\r\n\r\n", 1) if b"\r\n\r\n" in head else (head, b"")
        text = text.decode("latin-1")
        m = re.match(r"CONNECT ([^\s:]+):(\d+) HTTP/1\.[01]", text)
        if not m:
            log("400 %s:%d %r" % (peer[0], peer[1], text.split("\r\n")[0]))
            conn.sendall(b"HTTP/1.0 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
            return
        host, port = m.group(1), int(m.group(2))
        target = "%s:%d" % (host, port)
        if not authorized(args, scheme, text, target):
            if scheme == "digest":
                nonce = os.urandom(12).hex()
                nonces.add(nonce)
                challenge = 'Digest realm="%s", nonce="%s", qop="auth", algorithm=MD5' % (args.realm, nonce)
            else:
                challenge = 'Basic realm="%s"' % args.realm
            log("407 %s:%d CONNECT %s (%s)" % (peer[0], peer[1], target, scheme))
            conn.sendall(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: %s\r\n"
                          "Connection: close\r\nContent-Length: 0\r\n\r\n" % challenge).encode("latin-1"))
            return
        if host != "127.0.0.1":
            log("403 %s:%d CONNECT %s" % (peer[0], peer[1], target))
            conn.sendall(b"HTTP/1.0 403 Forbidden\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
            return
        try:
            out = socket.create_connection((host, port), timeout=5)
            out.settimeout(None)
        except OSError as e:
            log("502 %s:%d CONNECT %s: %s" % (peer[0], peer[1], target, e))
            conn.sendall(b"HTTP/1.0 502 Bad Gateway\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
            return
        log("200 %s:%d CONNECT %s (%s)" % (peer[0], peer[1], target, scheme))
        conn.sendall(b"HTTP/1.0 200 Connection established\r\n\r\n")
        if rest:
            out.sendall(rest)
        threading.Thread(target=relay, args=(out, conn), daemon=True).start()
        relay(conn, out)
        out.close()
    except (OSError, ssl.SSLError) as e:
        log("%s:%d: %s" % (peer[0], peer[1], e))
    finally:
        try:
            conn.close()
        except OSError:
            pass


def serve(args, port, scheme, ready):
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    ls = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    ls.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    ls.bind(("127.0.0.1", port))
    ls.listen(16)
    ready.release()

    def tls_handle(conn, peer):
        try:
            conn.settimeout(10)
            conn = ctx.wrap_socket(conn, server_side=True)
            conn.settimeout(None)
        except (OSError, ssl.SSLError) as e:
            log("%s:%d tls: %s" % (peer[0], peer[1], e))
            conn.close()
            return
        handle(args, scheme, conn, peer)

    while True:
        conn, peer = ls.accept()
        threading.Thread(target=tls_handle, args=(conn, peer), daemon=True).start()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--digest-port", type=int, default=5065)
    ap.add_argument("--basic-port", type=int, default=5066)
    ap.add_argument("--user", default="quarivia")
    ap.add_argument("--password", default="quarivia")
    ap.add_argument("--realm", default="quarivia-proxy")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    args = ap.parse_args()
    ready = threading.Semaphore(0)
    started = 0
    for port, scheme in ((args.digest_port, "digest"), (args.basic_port, "basic")):
        if port > 0:
            threading.Thread(target=serve, args=(args, port, scheme, ready), daemon=True).start()
            started += 1
    for _ in range(started):
        if not ready.acquire(timeout=10):
            log("a port did not open")
            sys.exit(1)
    log("listening 127.0.0.1 digest %d, basic %d" % (args.digest_port, args.basic_port))
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
