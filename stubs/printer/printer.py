#!/usr/bin/env python3
"""Stand-in for a Star LAN receipt printer, the device that Star's StarIOPort reaches as "TCP:<ip>".

It answers what the stario jar asks of a LAN printer:
  UDP 22222  the jar's probe (sent before it connects, and broadcast by searchPrinter("TCP:")):
             the reply names the model, MAC address and IP address of the printer
  TCP 9100   print data: the jar brackets each job as  ESC GS ETX 3 0 0 <data> ETB ESC GS ETX 4 0 0,
             after setting the ETB counter with ESC RS E n followed by one ETB
  TCP 9101   status polls, answered with the 9-byte automatic status that carries the ETB counter
Both files start empty; each job's data is appended to the output file, and the text it carries
to the same name with .txt.

    python3 stubs/printer/printer.py [--host 127.0.0.1] [--out target/printer-out.bin]

--search also answers searchPrinter("TCP:") broadcasts (UDP on all addresses); use it only inside
a network namespace, with --host set to an address of an interface there.
"""
import argparse
import os
import socket
import threading

UDP_PORT = 22222
DATA_PORT = 9100
STATUS_PORT = 9101

LF, ETB, ESC, FS, GS, RS = 0x0A, 0x17, 0x1B, 0x1C, 0x1D, 0x1E
BEGIN_DOC = bytes([ESC, GS, 0x03, 0x03, 0x00, 0x00])
END_DOC = bytes([ESC, GS, 0x03, 0x04, 0x00, 0x00])

# Reply fields read by the jar: model name for the probe of getPort, MAC, IP, model name for search.
PROBE_MODEL_AT, MAC_AT, IP_AT, SEARCH_MODEL_AT, REPLY_SIZE = 36, 78, 88, 204, 300


def printed_text(data):
    """The text a job prints: its bytes less the commands that the command builders emit."""
    out = bytearray()
    raster = False
    i, n = 0, len(data)
    while i < n:
        c = data[i]
        nxt = data[i + 1] if i + 1 < n else -1
        if c == ESC and nxt == ord("*") and i + 3 < n and data[i + 2] == ord("r"):
            op = data[i + 3]
            if op == ord("A"):
                raster = True
            elif op == ord("B"):
                raster = False
            if op in b"ABC":
                i += 4
            else:  # ESC * r <op> <parameter> NUL
                end = data.find(b"\x00", i + 4)
                i = n if end < 0 else end + 1
        elif c == ESC and nxt == GS and i + 2 < n and data[i + 2] == ord("S") and i + 8 < n:
            # ESC GS S m xL xH yL yH n <x * y bytes>: raster image
            x = data[i + 4] | data[i + 5] << 8
            y = data[i + 6] | data[i + 7] << 8
            i += 9 + x * y
        elif c == ESC and nxt == ord("X") and i + 3 < n:
            # ESC X nL nH <3 bytes a column>: 24-dot image (Star Line)
            i += 4 + 3 * (data[i + 2] | data[i + 3] << 8)
        elif c == ESC and nxt == ord("K") and i + 3 < n:
            # ESC K nL nH <1 byte a column>: 8-dot image (dot impact)
            i += 4 + (data[i + 2] | data[i + 3] << 8)
        elif c == ESC and nxt == GS and i + 2 < n and data[i + 2] == 0x03:
            i += 6
        elif c == ESC and nxt in (GS, RS):
            i += 4
        elif c == ESC and nxt in (ord("@"), ord("z"), ord("y")):
            i += 2
        elif c == ESC:
            i += 3
        elif c == GS and nxt == ord("v") and i + 7 < n:
            # GS v 0 m xL xH yL yH <x * y bytes>: raster image
            x = data[i + 4] | data[i + 5] << 8
            y = data[i + 6] | data[i + 7] << 8
            i += 8 + x * y
        elif c in (GS, FS):
            i += 4 if nxt in (ord("P"), ord("V"), ord("S")) else 3
        elif raster and c in (ord("b"), ord("k")) and i + 2 < n:
            # b n1 n2 <n1 + 256 * n2 bytes>: one raster line
            i += 3 + (data[i + 1] | data[i + 2] << 8)
        else:
            if not raster and (c == LF or c >= 0x20):
                out.append(c)
            i += 1
    return out.decode("utf-8", errors="replace")


class Printer:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.etb_counter = 0
        self.txt = os.path.splitext(args.out)[0] + ".txt"
        folder = os.path.dirname(os.path.abspath(args.out))
        os.makedirs(folder, exist_ok=True)
        open(args.out, "wb").close()
        open(self.txt, "w").close()
        octets = socket.inet_aton(args.host)
        self.ip = octets
        self.mac = bytes([0x02, 0x00]) + octets

    # ---- UDP 22222 ----
    def reply(self):
        r = bytearray(REPLY_SIZE)
        model = self.args.model.encode("ascii")
        r[PROBE_MODEL_AT:PROBE_MODEL_AT + len(model)] = model
        r[MAC_AT:MAC_AT + 6] = self.mac
        r[IP_AT:IP_AT + 4] = self.ip
        r[SEARCH_MODEL_AT:SEARCH_MODEL_AT + len(model)] = model
        return bytes(r)

    def serve_udp(self):
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        sock.bind(("" if self.args.search else self.args.host, UDP_PORT))
        while True:
            request, peer = sock.recvfrom(2048)
            if request.startswith(b"STR_BCAST"):
                sock.sendto(self.reply(), peer)

    # ---- TCP 9100 ----
    def job_done(self, data):
        with self.lock:
            with open(self.args.out, "ab") as f:
                f.write(data)
            with open(self.txt, "a", encoding="utf-8") as f:
                text = printed_text(data)
                f.write(text if text.endswith("\n") or not text else text + "\n")

    def serve_data(self, conn):
        buf = bytearray()
        doc = None  # bytes of the open job, None outside a job
        i = 0
        with conn:
            while True:
                chunk = conn.recv(65536)
                if not chunk:
                    break
                buf += chunk
                while i < len(buf):
                    c = buf[i]
                    left = len(buf) - i
                    if c == ESC and (left < 2 or buf[i + 1] == GS and left < 6 or buf[i + 1] == RS and left < 4):
                        break  # wait for the rest of the command
                    if doc is not None:
                        if c == ESC and buf[i:i + 6] == END_DOC:
                            closed = doc.endswith(b"\x17")
                            self.job_done(bytes(doc[:-1] if closed else doc))
                            if closed:
                                with self.lock:
                                    self.etb_counter += 1
                            doc = None
                            i += 6
                        else:
                            doc.append(c)
                            i += 1
                    elif c == ESC and buf[i:i + 6] == BEGIN_DOC:
                        doc = bytearray()
                        i += 6
                    elif c == ESC and buf[i + 1] == RS and buf[i + 2] == ord("E"):
                        self.etb_counter = buf[i + 3]
                        i += 4
                    else:
                        if c == ETB:
                            self.etb_counter += 1
                        i += 1
                del buf[:i]
                i = 0
        if doc:
            self.job_done(bytes(doc))

    # ---- TCP 9101 ----
    def status(self):
        st = bytearray([0x23, 0x86, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00])
        n = self.etb_counter & 0x1F
        # counter bits 0-4 sit at bits 1, 2, 3, 5, 6 of byte 7
        st[7] = (n & 0x07) << 1 | (n & 0x18) << 2
        return bytes(st)

    def serve_status(self, conn):
        with conn:
            conn.recv(4096)
            conn.sendall(self.status())

    def tcp_server(self, port, handler):
        srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        srv.bind((self.args.host, port))
        srv.listen(8)
        while True:
            conn, _ = srv.accept()
            threading.Thread(target=handler, args=(conn,), daemon=True).start()


def main():
    p = argparse.ArgumentParser(description="Stand-in Star LAN printer")
    p.add_argument("--host", default="127.0.0.1", help="address to answer on")
    p.add_argument("--out", default="target/printer-out.bin", help="print data file; text goes to .txt")
    p.add_argument("--model", default="TSP143IIILAN", help="model name the printer reports")
    p.add_argument("--search", action="store_true", help="answer search broadcasts (network namespace only)")
    args = p.parse_args()
    printer = Printer(args)
    threading.Thread(target=printer.serve_udp, daemon=True).start()
    threading.Thread(target=printer.tcp_server, args=(STATUS_PORT, printer.serve_status), daemon=True).start()
    print("printer %s on %s, data to %s and %s" % (args.model, args.host, args.out, printer.txt), flush=True)
    try:
        printer.tcp_server(DATA_PORT, printer.serve_data)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
