#!/usr/bin/env bash
# Local stand-in servers for QuariVia runs and tests, on 127.0.0.1 only.
#
#   stubs/servers.sh start    start every server not yet running (idempotent)
#   stubs/servers.sh stop     stop the servers started here
#   stubs/servers.sh status   say which are running
#
# Servers:
#   kamailio  SIP registrar/proxy, udp+tcp 127.0.0.1:5060 (stubs/kamailio/kamailio.cfg); with
#             kamailio-tls-modules installed also tls 127.0.0.1:5061 (stubs/kamailio/kamailio-tls.cfg)
#   ftp       FTP server, tcp 127.0.0.1:2121, user quarivia password quarivia, files in $STATE_DIR/ftp
#   http      HTTP upload/file stand-in, tcp 127.0.0.1:8088, files in $STATE_DIR/http (stubs/http/)
#   natcheck  NAT check stand-in ("GG2" request), udp 127.0.0.1:3479 (stubs/natcheck/)
#   socks     SOCKS5 proxy (microsocks), tcp 127.0.0.1:1080
#   tunnel    tunnel server stand-in (transports 3-5, stubs/tunnel/tunnel_server.py): tls 127.0.0.1:5062
#             (no key), tls 5063 (key exchange), tcp 5064 (key exchange, behind the proxy); relays SIP
#             to kamailio (tcp 127.0.0.1:5060)
#   tunnelproxy  HTTP CONNECT proxy stand-in over TLS (transport 5, stubs/tunnel/connect_proxy.py):
#             127.0.0.1:5065 Digest, 5066 Basic auth, user quarivia password quarivia
#
# The TLS servers share a self-signed certificate for 127.0.0.1, made at the first start:
# $STATE_DIR/tls-cert.pem (what clients trust: the phone's tlstrustedcerts setting), key tls-key.pem.
#
# State (pid files, logs) lives in $QV_SERVERS_DIR (default /tmp/quarivia-servers).
# Needs Debian packages: kamailio, python3-pyftpdlib, microsocks, kamailio-tls-modules, openssl. To add
# a server, write NAME_start, NAME_stop and NAME_running functions and add NAME to SERVERS.
set -u

STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE_DIR="${QV_SERVERS_DIR:-/tmp/quarivia-servers}"
SERVERS=(kamailio ftp http natcheck socks tunnel tunnelproxy)

mkdir -p "$STATE_DIR"

log() { echo "servers.sh: $*" >&2; }

# pid_alive PIDFILE: true if the pid in PIDFILE is a live process.
pid_alive() {
	local pid
	[ -s "$1" ] || return 1
	pid="$(cat "$1")"
	[ -n "$pid" ] && kill -0 "$pid" 2>/dev/null
}

# stop_pid NAME PIDFILE: TERM the process (and its group), then KILL if needed.
stop_pid() {
	local name="$1" pidfile="$2" pid i
	if ! pid_alive "$pidfile"; then
		rm -f "$pidfile"
		log "$name not running"
		return 0
	fi
	pid="$(cat "$pidfile")"
	kill -TERM -- "-$pid" 2>/dev/null || kill -TERM "$pid" 2>/dev/null
	for i in $(seq 1 50); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.1
	done
	if kill -0 "$pid" 2>/dev/null; then
		kill -KILL -- "-$pid" 2>/dev/null || kill -KILL "$pid" 2>/dev/null
	fi
	rm -f "$pidfile"
	log "$name stopped"
}

# wait_port PROTO PORT SECONDS: wait until something listens on 127.0.0.1:PORT.
wait_port() {
	local proto="$1" port="$2" secs="$3" opt i
	case "$proto" in udp) opt=-lun ;; *) opt=-ltn ;; esac
	for i in $(seq 1 $((secs * 10))); do
		if ss $opt "sport = :$port" 2>/dev/null | grep -q "127.0.0.1:$port"; then
			return 0
		fi
		sleep 0.1
	done
	return 1
}

# ---- kamailio: SIP registrar/proxy on udp+tcp 127.0.0.1:5060 ----
KAM_PID="$STATE_DIR/kamailio.pid"
KAM_LOG="$STATE_DIR/kamailio.log"
KAM_CFG="$STUBS_DIR/kamailio/kamailio.cfg"

# The self-signed certificate of the TLS servers (kamailio's TLS, tunnel, tunnelproxy), made once.
TLS_CERT="$STATE_DIR/tls-cert.pem"
TLS_KEY="$STATE_DIR/tls-key.pem"

tls_cert() {
	[ -s "$TLS_CERT" ] && [ -s "$TLS_KEY" ] && return 0
	if ! openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
		-addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
		-keyout "$TLS_KEY" -out "$TLS_CERT" >"$STATE_DIR/tls-cert.log" 2>&1; then
		log "cannot make the TLS certificate (openssl), see $STATE_DIR/tls-cert.log"
		return 1
	fi
	log "TLS certificate $TLS_CERT made"
}

# kamailio's arguments: kamailio-tls.cfg (kamailio.cfg plus tls 127.0.0.1:5061) when the tls module is
# installed and the certificate can be made, else kamailio.cfg alone.
KAM_TLS_MODULE_CFG="$STATE_DIR/kamailio-tls-module.cfg"
KAM_TLS=0
kamailio_args() {
	KAM_TLS=0
	KAM_ARGS=(-f "$KAM_CFG")
	if ls /usr/lib/*/kamailio/modules/tls.so >/dev/null 2>&1 && tls_cert; then
		printf '[server:default]\nmethod = TLSv1.2+\nverify_certificate = no\nrequire_certificate = no\nprivate_key = %s\ncertificate = %s\n' \
			"$TLS_KEY" "$TLS_CERT" >"$KAM_TLS_MODULE_CFG"
		KAM_ARGS=(-f "$STUBS_DIR/kamailio/kamailio-tls.cfg" -A "QV_TLS_CONFIG=\"$KAM_TLS_MODULE_CFG\"")
		KAM_TLS=1
	fi
}

kamailio_running() { pid_alive "$KAM_PID"; }

kamailio_start() {
	if kamailio_running; then
		log "kamailio already running (pid $(cat "$KAM_PID"))"
		return 0
	fi
	if ! command -v kamailio >/dev/null; then
		log "kamailio not installed (apt-get install kamailio)"
		return 1
	fi
	kamailio_args
	if ! kamailio -c "${KAM_ARGS[@]}" >"$KAM_LOG" 2>&1; then
		log "kamailio config check failed, see $KAM_LOG"
		return 1
	fi
	# -DD: no daemonizing, so $! is the main process; -E: log to stderr.
	setsid kamailio "${KAM_ARGS[@]}" -DD -E -w "$STATE_DIR" \
		</dev/null >>"$KAM_LOG" 2>&1 &
	echo $! >"$KAM_PID"
	if wait_port udp 5060 10 && wait_port tcp 5060 5 && { [ $KAM_TLS = 0 ] || wait_port tcp 5061 5; } \
		&& kamailio_running; then
		log "kamailio started (pid $(cat "$KAM_PID"), tls $KAM_TLS), log $KAM_LOG"
		return 0
	fi
	log "kamailio did not come up, see $KAM_LOG:"
	tail -20 "$KAM_LOG" >&2
	stop_pid kamailio "$KAM_PID"
	return 1
}

kamailio_stop() { stop_pid kamailio "$KAM_PID"; }

# ---- ftp: FTP server on tcp 127.0.0.1:2121, user quarivia/quarivia, files in $STATE_DIR/ftp ----
FTP_PID="$STATE_DIR/ftp.pid"
FTP_LOG="$STATE_DIR/ftp.log"
FTP_DIR="$STATE_DIR/ftp"

ftp_running() { pid_alive "$FTP_PID"; }

ftp_start() {
	if ftp_running; then
		log "ftp already running (pid $(cat "$FTP_PID"))"
		return 0
	fi
	# Debian's python3 (/usr/bin), which has the packaged module, not another python on PATH.
	if ! /usr/bin/python3 -c "import pyftpdlib" 2>/dev/null; then
		log "pyftpdlib not installed (apt-get install python3-pyftpdlib)"
		return 1
	fi
	mkdir -p "$FTP_DIR"
	setsid /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -u quarivia -P quarivia \
		-d "$FTP_DIR" -w </dev/null >>"$FTP_LOG" 2>&1 &
	echo $! >"$FTP_PID"
	if wait_port tcp 2121 10 && ftp_running; then
		log "ftp started (pid $(cat "$FTP_PID")), files in $FTP_DIR, log $FTP_LOG"
		return 0
	fi
	log "ftp did not come up, see $FTP_LOG:"
	tail -20 "$FTP_LOG" >&2
	stop_pid ftp "$FTP_PID"
	return 1
}

ftp_stop() { stop_pid ftp "$FTP_PID"; }

# ---- http: HTTP upload/file stand-in on tcp 127.0.0.1:8088, files in $STATE_DIR/http ----
HTTP_PID="$STATE_DIR/http.pid"
HTTP_LOG="$STATE_DIR/http.log"
HTTP_DIR="$STATE_DIR/http"

http_running() { pid_alive "$HTTP_PID"; }

http_start() {
	if http_running; then
		log "http already running (pid $(cat "$HTTP_PID"))"
		return 0
	fi
	mkdir -p "$HTTP_DIR"
	setsid python3 "$STUBS_DIR/http/upload_server.py" --port 8088 --root "$HTTP_DIR" \
		</dev/null >>"$HTTP_LOG" 2>&1 &
	echo $! >"$HTTP_PID"
	if wait_port tcp 8088 10 && http_running; then
		log "http started (pid $(cat "$HTTP_PID")), files in $HTTP_DIR, log $HTTP_LOG"
		return 0
	fi
	log "http did not come up, see $HTTP_LOG:"
	tail -20 "$HTTP_LOG" >&2
	stop_pid http "$HTTP_PID"
	return 1
}

http_stop() { stop_pid http "$HTTP_PID"; }

# ---- natcheck: NAT check stand-in ("GG2" request) on udp 127.0.0.1:3479 ----
NATCHECK_PID="$STATE_DIR/natcheck.pid"
NATCHECK_LOG="$STATE_DIR/natcheck.log"

natcheck_running() { pid_alive "$NATCHECK_PID"; }

natcheck_start() {
	if natcheck_running; then
		log "natcheck already running (pid $(cat "$NATCHECK_PID"))"
		return 0
	fi
	setsid python3 "$STUBS_DIR/natcheck/natcheck.py" --port 3479 </dev/null >>"$NATCHECK_LOG" 2>&1 &
	echo $! >"$NATCHECK_PID"
	if wait_port udp 3479 10 && natcheck_running; then
		log "natcheck started (pid $(cat "$NATCHECK_PID")), log $NATCHECK_LOG"
		return 0
	fi
	log "natcheck did not come up, see $NATCHECK_LOG:"
	tail -20 "$NATCHECK_LOG" >&2
	stop_pid natcheck "$NATCHECK_PID"
	return 1
}

natcheck_stop() { stop_pid natcheck "$NATCHECK_PID"; }

# ---- socks: SOCKS5 proxy (microsocks) on tcp 127.0.0.1:1080 ----
SOCKS_PID="$STATE_DIR/socks.pid"
SOCKS_LOG="$STATE_DIR/socks.log"

socks_running() { pid_alive "$SOCKS_PID"; }

socks_start() {
	if socks_running; then
		log "socks already running (pid $(cat "$SOCKS_PID"))"
		return 0
	fi
	if ! command -v microsocks >/dev/null; then
		log "microsocks not installed (apt-get install microsocks)"
		return 1
	fi
	setsid microsocks -i 127.0.0.1 -p 1080 </dev/null >>"$SOCKS_LOG" 2>&1 &
	echo $! >"$SOCKS_PID"
	if wait_port tcp 1080 10 && socks_running; then
		log "socks started (pid $(cat "$SOCKS_PID")), log $SOCKS_LOG"
		return 0
	fi
	log "socks did not come up, see $SOCKS_LOG:"
	tail -20 "$SOCKS_LOG" >&2
	stop_pid socks "$SOCKS_PID"
	return 1
}

socks_stop() { stop_pid socks "$SOCKS_PID"; }

# ---- tunnel: tunnel server stand-in (transports 3-5) on 127.0.0.1:5062 (tls), 5063 (tls, key), 5064 (tcp, key) ----
TUNNEL_PID="$STATE_DIR/tunnel.pid"
TUNNEL_LOG="$STATE_DIR/tunnel.log"

tunnel_running() { pid_alive "$TUNNEL_PID"; }

tunnel_start() {
	if tunnel_running; then
		log "tunnel already running (pid $(cat "$TUNNEL_PID"))"
		return 0
	fi
	tls_cert || return 1
	setsid python3 "$STUBS_DIR/tunnel/tunnel_server.py" --tls-port 5062 --key-port 5063 --plain-port 5064 \
		--sip 127.0.0.1:5060 --cert "$TLS_CERT" --key "$TLS_KEY" </dev/null >>"$TUNNEL_LOG" 2>&1 &
	echo $! >"$TUNNEL_PID"
	if wait_port tcp 5062 10 && wait_port tcp 5063 5 && wait_port tcp 5064 5 && tunnel_running; then
		log "tunnel started (pid $(cat "$TUNNEL_PID")), log $TUNNEL_LOG"
		return 0
	fi
	log "tunnel did not come up, see $TUNNEL_LOG:"
	tail -20 "$TUNNEL_LOG" >&2
	stop_pid tunnel "$TUNNEL_PID"
	return 1
}

tunnel_stop() { stop_pid tunnel "$TUNNEL_PID"; }

# ---- tunnelproxy: HTTP CONNECT proxy over TLS (transport 5) on 127.0.0.1:5065 (Digest), 5066 (Basic) ----
TUNNELPROXY_PID="$STATE_DIR/tunnelproxy.pid"
TUNNELPROXY_LOG="$STATE_DIR/tunnelproxy.log"

tunnelproxy_running() { pid_alive "$TUNNELPROXY_PID"; }

tunnelproxy_start() {
	if tunnelproxy_running; then
		log "tunnelproxy already running (pid $(cat "$TUNNELPROXY_PID"))"
		return 0
	fi
	tls_cert || return 1
	setsid python3 "$STUBS_DIR/tunnel/connect_proxy.py" --digest-port 5065 --basic-port 5066 \
		--user quarivia --password quarivia --cert "$TLS_CERT" --key "$TLS_KEY" \
		</dev/null >>"$TUNNELPROXY_LOG" 2>&1 &
	echo $! >"$TUNNELPROXY_PID"
	if wait_port tcp 5065 10 && wait_port tcp 5066 5 && tunnelproxy_running; then
		log "tunnelproxy started (pid $(cat "$TUNNELPROXY_PID")), log $TUNNELPROXY_LOG"
		return 0
	fi
	log "tunnelproxy did not come up, see $TUNNELPROXY_LOG:"
	tail -20 "$TUNNELPROXY_LOG" >&2
	stop_pid tunnelproxy "$TUNNELPROXY_PID"
	return 1
}

tunnelproxy_stop() { stop_pid tunnelproxy "$TUNNELPROXY_PID"; }

# ---- more servers (FTP, HTTP stand-in, baresip, ...) go here ----

case "${1:-}" in
start)
	rc=0
	for s in "${SERVERS[@]}"; do "${s}_start" || rc=1; done
	exit $rc
	;;
stop)
	for s in "${SERVERS[@]}"; do "${s}_stop"; done
	;;
status)
	rc=0
	for s in "${SERVERS[@]}"; do
		if "${s}_running"; then echo "$s running"; else echo "$s stopped"; rc=1; fi
	done
	exit $rc
	;;
*)
	echo "usage: $0 start|stop|status" >&2
	exit 2
	;;
esac
