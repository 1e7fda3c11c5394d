#!/usr/bin/env python3
"""Stand-in for the tunnel server of QuariVia's transports 3, 4 and 5.

The phone's TlsConnectionThread carries its SIP through a tunnel server, which is not
available here. This one speaks the tunnel as the phone reads and writes it, and relays
the SIP messages to the SIP server (TCP, kamailio on 127.0.0.1:5060) and back.

phone -> tunnel: SIP messages as they are (Content-Length framed); CR/LF keep-alives are
  dropped. When the phone's first bytes are its key packet, every byte it sends after
  that packet is XORed with its key. Key packets it sends later (answers to ours) are
  skipped.
tunnel -> phone: each SIP message followed by a frame marker: the keyed marker ('.' or
  the marker byte 0xA5, a random byte r, then r^0x3C, r^0x96, r^0x5B, r^0xE1) or "Da6A".
  A message of --compress-min bytes or more goes compressed: NUL 'Q' 'V' 'Z' and a zlib
  stream. On the key ports our key packet is the first thing sent (once the phone has
  spoken); after the phone answered it with its own key packet, every byte we send is
  XORed with our key.
key packet: key byte, NUL, 'Q', 'V', 'K', type (1 key, 2 renewed key, 3 derived key:
  the key byte is the key less 7), check byte (key byte ^ type ^ 0x5A), padding length,
  then that many padding bytes.

    tunnel_server.py [--tls-port 5062] [--key-port 5063] [--plain-port 5064]
                     [--sip 127.0.0.1:5060] --cert CERT.pem --key KEY.pem
                     [--compress-min 400] [--split 0] [--marker keyed|da6a]

--tls-port: TLS, no key exchange (transport 3). --key-port: TLS, key exchange with a
plain key (transport 4). --plain-port: plain TCP, key exchange with a derived key
(transport 5: reached through the HTTP proxy's CONNECT, whose TLS carries it). A port of
0 is not opened. --split N writes every frame in pieces of N bytes with a pause between,
so that the phone reads frames split across reads. Listens on 127.0.0.1 only; prints
"listening ..." once all ports are open.
"""
import argparse
import os
import random
import re
import socket
import ssl
import sys
import threading
import time
import zlib

MARKER_BYTE = 0xA5
MARKER_KEYS = (0x3C, 0x96, 0x5B, 0xE1)
KEY_SIG = b"\x00QVK"
ZIP_SIG = b"\x00QVZ"
KEY_OFFSET = 7


def log(msg):
    print(time.strftime("%H:%M:%S ") + msg, flush=True)


def key_packet(key, key_type):
    """Our key packet: type 1 or 3 (derived: the key byte is the key less KEY_OFFSET)."""
    b0 = (key - KEY_OFFSET) & 0xFF if key_type == 3 else key
    pad = random.randint(1, 15)
    return (bytes([b0]) + KEY_SIG + bytes([key_type, b0 ^ key_type ^ 0x5A, pad])
            + os.urandom(pad))


def parse_key_packet(buf):
    """(length, key) of the key packet at the start of buf, None when there is none, 0 when incomplete."""
    if len(buf) < 5:
        return 0 if bytes(buf[1:]) == KEY_SIG[:len(buf) - 1] else None
    if bytes(buf[1:5]) != KEY_SIG:
        return None
    if len(buf) < 8:
        return 0
    key_type = buf[5]
    if key_type not in (1, 2, 3) or buf[6] != buf[0] ^ key_type ^ 0x5A:
        return None
    n = 8 + buf[7]
    if len(buf) < n:
        return 0
    key = (buf[0] + KEY_OFFSET) & 0xFF if key_type == 3 else buf[0]
    return n, key


def sip_frame_length(data):
    """Length of the SIP message at the start of data (after no CR/LF), 0 when incomplete."""
    end = data.find(b"\r\n\r\n")
    if end < 0:
        return 0
    m = re.search(rb"(?im)^(?:content-length|l)[ \t]*:[ \t]*(\d+)", bytes(data[:end + 2]))
    total = end + 4 + (int(m.group(1)) if m else 0)
    return total if len(data) >= total else 0


def marker(kind):
    if kind == "da6a":
        return b"Da6A"
    r = random.randint(0, 255)
    lead = random.choice((ord("."), MARKER_BYTE))
    return bytes([lead, r] + [r ^ k for k in MARKER_KEYS])


class Tunnel:
    """One phone connection and its relay connection to the SIP server."""

    def __init__(self, args, sock, peer, port, key_type):
        self.args, self.sock, self.peer, self.port, self.key_type = args, sock, peer, port, key_type
        self.wlock = threading.Lock()
        self.our_key = None
        self.key_sent_at = 0.0
        self.answered = threading.Event()
        self.phone_key = None
        self.closed = False
        host, sip_port = args.sip.rsplit(":", 1)
        self.sip = socket.create_connection((host, int(sip_port)), timeout=5)
        self.sip.settimeout(None)

    def close(self):
        if not self.closed:
            self.closed = True
            log("phone %s:%d on %d closed" % (self.peer[0], self.peer[1], self.port))
        for s in (self.sock, self.sip):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
            try:
                s.close()
            except OSError:
                pass

    def write(self, data):
        with self.wlock:
            if self.args.split > 0 and len(data) > self.args.split:
                for i in range(0, len(data), self.args.split):
                    self.sock.sendall(data[i:i + self.args.split])
                    time.sleep(0.02)
            else:
                self.sock.sendall(data)

    def send_key(self):
        self.our_key = random.randint(8, 120)
        self.key_sent_at = time.time()
        log("phone %s:%d: our key %d (type %d)" % (self.peer[0], self.peer[1], self.our_key, self.key_type))
        with self.wlock:
            self.sock.sendall(key_packet(self.our_key, self.key_type))

    def from_phone(self):
        """Reads the phone's stream: key packets, keep-alives and SIP messages for the SIP server."""
        buf = bytearray()
        seen = False
        try:
            while True:
                data = self.sock.recv(65536)
                if not data:
                    break
                buf += data
                if self.key_type and self.our_key is None:
                    self.send_key()
                while buf:
                    kp = parse_key_packet(buf)
                    if kp == 0:
                        break
                    if kp:
                        n, key = kp
                        del buf[:n]
                        if not seen and self.phone_key is None:
                            self.phone_key = key
                            log("phone %s:%d: phone key %d" % (self.peer[0], self.peer[1], key))
                        elif self.our_key is not None:
                            self.answered.set()
                        seen = True
                        continue
                    k = self.phone_key or 0
                    plain = bytes(b ^ k for b in buf) if k else bytes(buf)
                    skip = len(plain) - len(plain.lstrip(b"\r\n"))
                    if skip:
                        del buf[:skip]
                        continue
                    n = sip_frame_length(plain)
                    if n == 0:
                        break
                    seen = True
                    del buf[:n]
                    log("phone %s:%d -> sip: %s" % (self.peer[0], self.peer[1], plain[:plain.find(b"\r\n")].decode("utf-8", "replace")))
                    self.sip.sendall(plain[:n])
        except OSError as e:
            if not self.closed:
                log("phone %s:%d read: %s" % (self.peer[0], self.peer[1], e))
        finally:
            self.close()

    def from_sip(self):
        """Reads the SIP server's messages and sends each to the phone as a frame."""
        buf = bytearray()
        try:
            while True:
                data = self.sip.recv(65536)
                if not data:
                    break
                buf += data
                while True:
                    skip = len(buf) - len(bytes(buf).lstrip(b"\r\n"))
                    del buf[:skip]
                    n = sip_frame_length(buf)
                    if n == 0:
                        break
                    msg = bytes(buf[:n])
                    del buf[:n]
                    self.send_frame(msg)
        except OSError as e:
            if not self.closed:
                log("sip for %s:%d read: %s" % (self.peer[0], self.peer[1], e))
        finally:
            self.close()

    def send_frame(self, msg):
        if self.key_type:
            # our key and the phone's answer first, so that the key packet arrives in a read of its own
            if self.our_key is None or not self.answered.wait(max(0.0, 3 - (time.time() - self.key_sent_at))):
                log("phone %s:%d: no key answer, sending anyway" % (self.peer[0], self.peer[1]))
        packet = msg
        if self.args.compress_min and len(msg) >= self.args.compress_min:
            packet = ZIP_SIG + zlib.compress(msg)
        frame = packet + marker(self.args.marker)
        if self.key_type and self.our_key:
            frame = bytes(b ^ self.our_key for b in frame)
        log("sip -> phone %s:%d: %s (%d bytes%s)" % (self.peer[0], self.peer[1],
            msg[:msg.find(b"\r\n")].decode("utf-8", "replace"), len(frame),
            ", compressed" if packet is not msg else ""))
        self.write(frame)


def serve(args, port, use_tls, key_type, ready):
    ctx = None
    if use_tls:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(args.cert, args.key)
    ls = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    ls.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    ls.bind(("127.0.0.1", port))
    ls.listen(16)
    ready.release()

    def handle(conn, peer):
        try:
            if ctx:
                conn.settimeout(10)
                conn = ctx.wrap_socket(conn, server_side=True)
                conn.settimeout(None)
            t = Tunnel(args, conn, peer, port, key_type)
        except (OSError, ssl.SSLError) as e:
            log("phone %s:%d on %d: %s" % (peer[0], peer[1], port, e))
            conn.close()
            return
        log("phone %s:%d connected on %d (%s, key exchange %s)" % (peer[0], peer[1], port,
            "tls" if ctx else "tcp", key_type or "off"))
        threading.Thread(target=t.from_sip, daemon=True).start()
        t.from_phone()

    while True:
        conn, peer = ls.accept()
        threading.Thread(target=handle, args=(conn, peer), daemon=True).start()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--tls-port", type=int, default=5062)
    ap.add_argument("--key-port", type=int, default=5063)
    ap.add_argument("--plain-port", type=int, default=5064)
    ap.add_argument("--sip", default="127.0.0.1:5060")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--compress-min", type=int, default=400)
    ap.add_argument("--split", type=int, default=0)
    ap.add_argument("--marker", choices=("keyed", "da6a"), default="keyed")
    args = ap.parse_args()

    ports = [(args.tls_port, True, 0), (args.key_port, True, 1), (args.plain_port, False, 3)]
    ready = threading.Semaphore(0)
    started = 0
    for port, use_tls, key_type in ports:
        if port > 0:
            threading.Thread(target=serve, args=(args, port, use_tls, key_type, ready), daemon=True).start()
            started += 1
    for _ in range(started):
        if not ready.acquire(timeout=10):
            log("a port did not open")
            sys.exit(1)
    log("listening 127.0.0.1 tls %d, tls+key %d, tcp+key %d, relaying to sip %s"
        % (args.tls_port, args.key_port, args.plain_port, args.sip))
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
