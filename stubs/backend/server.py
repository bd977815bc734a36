#!/usr/bin/env python3
# Stand-in for the app's merchant backend (the server at TcaAPI.baseURL): the web services under
# /webservices/ (form POSTs from Volley, multipart POSTs from OkHttp), the privacy and terms
# pages, and the merchant, product, reseller and signature images under /images/.
#
#   python3 stubs/backend/server.py [--port 8765] [--data target/backend-data] [--reset]
#
# Listens on 127.0.0.1 only. The port comes from --port, else TCA_BACKEND_PORT, else 8765. The
# data directory is made from merchants.json when it has no state yet (or with --reset). Point
# the app at it with -Dtca.urlscheme=http -Dtca.domain=127.0.0.1:<port>. POST /stub/reset takes it
# back to the seed (the tests do, before each case); GET /stub/state shows what it holds and POST
# /stub/state replaces it (a JSON body: the tests' set-up, e.g. payments of other days). POST
# /stub/fail (form: service=<path>[&recorded=Y]) makes the next call of that web service answer
# HTTP 500, as a server in trouble does: with recorded=Y after it was handled (what it recorded
# stays, its answer is lost), else before.

import argparse
import json
import mimetypes
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import api  # noqa: E402
from store import IMAGE_DIRS, Store  # noqa: E402

REPO = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))

PAGES = {
    "privacypolicy": ("Privacy Policy", [
        "This point-of-sale service keeps the account, catalogue and payment records a merchant "
        "enters, so that sales, receipts, refunds and batches can be processed and reported.",
        "Card numbers are kept only as their last four digits. Receipts are sent only to the "
        "email address or phone number entered for that receipt.",
        "Records are not sold or shared, except with the payment processor that settles the "
        "merchant's transactions."]),
    "termsofservice": ("Terms of Service", [
        "The merchant is responsible for the accuracy of the prices, taxes and fees configured "
        "in the app, and for the sales made with it.",
        "Transactions are settled when their batch is closed. Voids are possible until then; "
        "afterwards a refund is made instead.",
        "Keep your password and PIN private. Sessions end when a new password is set."]),
}


def parse_multipart(body, content_type):
    """multipart/form-data → (fields, files); files[name] = {"filename", "data"}."""
    boundary = None
    for part in content_type.split(";")[1:]:
        key, _, value = part.strip().partition("=")
        if key.lower() == "boundary":
            boundary = value.strip('"')
    fields, files = {}, {}
    if not boundary:
        return fields, files
    delimiter = b"--" + boundary.encode("latin-1")
    for chunk in body.split(delimiter)[1:]:
        if chunk.startswith(b"--"):
            break
        chunk = chunk[2:] if chunk.startswith(b"\r\n") else chunk
        head, _, data = chunk.partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        name = filename = None
        for line in head.decode("utf-8", "replace").split("\r\n"):
            key, _, value = line.partition(":")
            if key.strip().lower() != "content-disposition":
                continue
            for param in value.split(";")[1:]:
                pkey, _, pvalue = param.strip().partition("=")
                pvalue = pvalue.strip().strip('"')
                if pkey.lower() == "name":
                    name = pvalue
                elif pkey.lower() == "filename":
                    filename = pvalue
        if name is None:
            continue
        if filename is not None:
            files[name] = {"filename": filename, "data": data}
        else:
            fields[name] = data.decode("utf-8", "replace")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    server_version = "TcaBackendStandIn/1.0"

    def reply(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def reply_json(self, obj, code=200):
        self.reply(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def route(self):
        # The app appends "?test=..." (and the batch screens "?random=...?test=..."): only the path
        # counts.
        path = urllib.parse.unquote(self.path.split("?", 1)[0])
        return [p for p in path.split("/") if p]

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length", "0") or 0))

    def do_POST(self):
        parts = self.route()
        body = self.read_body()
        if parts == ["stub", "reset"]:
            with self.server.store.lock:
                self.server.store.reset()
                self.server.failing = {}
            return self.reply_json({"status": "1"})
        if parts == ["stub", "state"]:
            with self.server.store.lock:
                self.server.store.state = json.loads(body)
                self.server.store.save()
            return self.reply_json({"status": "1"})
        if parts == ["stub", "fail"]:
            form = dict(urllib.parse.parse_qsl(body.decode("utf-8")))
            self.server.failing[form["service"]] = form.get("recorded") == "Y"
            return self.reply_json({"status": "1"})
        if len(parts) != 2 or parts[0] != "webservices" or parts[1] not in api.PATHS:
            return self.reply_json({"status": "0", "message": "Unknown service."}, 404)
        ctype = self.headers.get("Content-Type", "")
        if ctype.lower().startswith("multipart/form-data"):
            fields, files = parse_multipart(body, ctype)
        else:
            pairs = urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True)
            fields, files = dict(pairs), {}
        store = self.server.store
        with store.lock:
            failing = self.server.failing.pop(parts[1], None)
            if failing is not False:
                result = api.call(api.Api(store), parts[1], fields, files)
        if failing is not None:
            return self.reply_json({"status": "0", "message": "Service unavailable."}, 500)
        self.reply_json(result)

    def do_GET(self):
        parts = self.route()
        if parts == ["stub", "state"]:
            with self.server.store.lock:
                return self.reply_json(self.server.store.state)
        if len(parts) == 2 and parts[0] == "webservices" and parts[1] in PAGES:
            title, paragraphs = PAGES[parts[1]]
            html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1>%s</body></html>" % (
                title, title, "".join("<p>%s</p>" % p for p in paragraphs))
            return self.reply(200, html.encode("utf-8"), "text/html; charset=utf-8")
        if len(parts) == 3 and parts[0] == "images" and parts[1] in IMAGE_DIRS \
                and parts[2] == os.path.basename(parts[2]) and not parts[2].startswith("."):
            path = self.server.store.image_path(parts[1], parts[2])
            if os.path.isfile(path):
                with open(path, "rb") as fh:
                    data = fh.read()
                return self.reply(200, data, mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.reply(404, b"Not found", "text/plain; charset=utf-8")

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        sys.stderr.write("backend %s\n" % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description="Stand-in merchant backend for the TCA app.")
    parser.add_argument("--port", type=int, default=int(os.environ.get("TCA_BACKEND_PORT", "8765")))
    parser.add_argument("--data", default=os.path.join(REPO, "target", "backend-data"),
                        help="state directory (made from merchants.json when it has no state)")
    parser.add_argument("--reset", action="store_true", help="start again from merchants.json")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.store = Store(args.data, reset=args.reset)
    server.failing = {}
    sys.stderr.write("backend listening on http://127.0.0.1:%d/ (data %s)\n" % (args.port, server.store.data_dir))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
