#!/usr/bin/env python3
"""Stand-in for the NAT check server that NatCheckThread asks.

NatCheckThread sends a UDP datagram "GG2" and reads a reply of the form
"... is <ip>:<port>;" naming the address and port the server saw the datagram come
from. This server answers just that, on 127.0.0.1 only, and sends no key.

    natcheck.py [--port N] [--answer-ip IP]

--port 0 picks a free port; the first line printed is "listening 127.0.0.1:PORT".
--answer-ip names the address to report in place of the one seen (the port stays
the one seen): it stands in for the public side of a NAT, since the check ignores
loopback and private mappings. The address is only written into the reply text;
nothing is ever sent to it.
"""
import argparse
import socket
import sys


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=3479)
    ap.add_argument("--answer-ip", default="")
    args = ap.parse_args()

    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", args.port))
    print("listening 127.0.0.1:%d" % sock.getsockname()[1], flush=True)
    while True:
        data, (ip, port) = sock.recvfrom(2048)
        if not data.startswith(b"GG2"):
            continue
        shown = args.answer_ip or ip
        reply = "GG2 your address is %s:%d;" % (shown, port)
        sock.sendto(reply.encode("ascii"), (ip, port))
        print("answered %s:%d as %s:%d" % (ip, port, shown, port), flush=True)


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
