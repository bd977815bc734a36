#!/usr/bin/env python3
"""Stand-in for the card gateway that the card-payment SDK (com.elvevo.core, rest package) talks
to, which cannot be had here.

It takes the SDK's signed JSON requests (POST <base>/sale, reversal, terminalConfiguration,
closeBatch, transactionReport, secureCard), checks each request's hash exactly as the SDK's
calcHash builds it (the fields joined with ":", empty ones left out, then the terminal id, the
date-time and the terminal secret, hashed with SHA-512), and signs its answers the same way.

A sale is declined when its card number fails the Luhn check, when the card has expired, when it
carries no card data, or when the card declined it offline; every other sale is approved. Card
data is read as the card-reader stand-in (stubs/java/com/bbpos) writes it: each byte of the clear
data XORed with the KSN sent beside it. Transactions, batches and stored cards are kept in
<data dir>/gateway.json.

Settings (argument, else environment, else default):
  --port        GATEWAY_PORT       8766
  --data-dir    GATEWAY_DATA_DIR   target/gateway-data
  --terminal-id GATEWAY_TERMINAL_ID  } the terminal it knows; by default the app's string
  --secret      GATEWAY_SECRET       } resources terminalId and secret (--resources file)
  --resources   GATEWAY_RESOURCES  src/main/res/values/gateway.xml
Start: python3 stubs/gateway/gateway.py
"""

import argparse
import datetime
import hashlib
import json
import os
import threading
import xml.etree.ElementTree as ElementTree
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# What each request or answer puts into its hash, in order, as its calcHash appends it.
# str: appendStringToHash, bool: appendBooleanToHash, int: appendIntegerToHash, (num, d):
# appendNumberToHash with d decimals, enum: appendObjectToHash of an enum, obj/arr: a nested
# object or list. A String passed to appendObjectToHash adds nothing, so such fields are absent.
PROTECTED = [("terminalId", "str"), ("dateTime", "str"), ("secret", "str")]
RESPONSE = [("code", "str"), ("description", "str"), ("terminalId", "str"), ("dateTime", "str"),
            ("secret", "str")]
DEVICE = [("type", "str"), ("serial", "str"), ("firmware", "str")]
PAYMENT_METHOD = [(name, "str") for name in ("type", "cardNumber", "cardType", "expiryDate", "cvv",
                                             "encryptedData", "encryptedTrackData", "tlvString", "ksn",
                                             "encryptedPinBlock", "pinBlockKsn", "encryptedC2")]
TIP = [("type", "enum"), ("amount", ("num", 2)), ("percentage", ("num", 5))]
EMV_TAG = [("tag", "str"), ("value", "str")]
RECEIPT_FIELDS = [("cardNumber", "str"), ("cardType", "str"), ("cardHolderName", "str")]

SALE = ([("avs", ("obj", [])), ("bypassSurcharge", "bool"), ("cardEntryMode", "str"),
         ("currencyRate", ("obj", [])), ("device", ("obj", DEVICE)), ("downGradeType", "enum"),
         ("orderId", "str"), ("paymentMethod", ("obj", PAYMENT_METHOD)), ("requestType", "enum"),
         ("taxes", ("obj", [])), ("tip", ("obj", TIP)), ("transactionType", "enum"),
         ("debitAccountType", "enum"), ("merchantReference", "str"), ("permittedTerminals", "str"),
         ("customFields", ("obj", []))]
        + [("amount", ("num", 2)), ("currency", "enum")] + PROTECTED)
REVERSAL = ([("account", ("obj", [])), ("deviceType", "str"), ("previousTxnDateTime", "str"),
             ("reason", "str"), ("orderId", "str"), ("tlvString", "str"), ("uniqueRef", "str")]
            + PROTECTED)
SECURE_CARD = ([(name, "str") for name in ("action", "merchantRef", "deviceType", "serial",
                                           "cardEntryMode", "tlvString", "encryptedTrackData", "ksn",
                                           "cardHolderName")] + PROTECTED)
TRANSACTION_REPORT = [("settlementDate", "str"), ("criterionType", "str"),
                      ("criterionValue", "str")] + PROTECTED
REQUESTS = {"sale": SALE, "reversal": REVERSAL, "secureCard": SECURE_CARD,
            "terminalConfiguration": PROTECTED, "closeBatch": PROTECTED,
            "transactionReport": TRANSACTION_REPORT}

TRANSACTION_RESPONSE = ([("aVSResponseCode", "enum"), ("approvalCode", "str"),
                         ("authorizedAmount", ("num", 2)), ("bankResponseCode", "str"),
                         ("cVVResponseCode", "enum"), ("currency", "enum"),
                         ("emvTags", ("arr", EMV_TAG)), ("surcharge", ("obj", [])),
                         ("taxes", ("arr", [])), ("tip", ("obj", TIP)), ("uniqueRef", "str"),
                         ("receiptFields", ("obj", RECEIPT_FIELDS))] + RESPONSE)
CLOSE_BATCH_RESULT = [("batchNumber", "str"), ("transactionCount", "int"),
                      ("totalAmount", ("num", 2))] + RESPONSE
REPORTED_TRANSACTION = [("uniqueRef", "str"), ("orderId", "str"), ("code", "str"),
                        ("amount", ("num", 2))]
REPORT_RESULT = [("transactions", ("arr", REPORTED_TRANSACTION))] + RESPONSE
SECURE_CARD_RESULT = [("merchantRef", "str"), ("cardReference", "str"), ("cardNumber", "str"),
                      ("cardType", "str")] + RESPONSE


def hash_parts(obj, spec):
    """The values calcHash appends for obj, each as its string."""
    parts = []
    for name, kind in spec:
        value = obj.get(name)
        if value is None:
            continue
        if kind in ("str", "enum"):
            if value != "":
                parts.append(str(value))
        elif kind == "bool":
            parts.append("true" if value else "false")
        elif kind == "int":
            parts.append(str(int(value)))
        elif kind[0] == "num":
            # Shifted by the decimals and cut toward zero, as BigDecimal.toBigInteger does.
            parts.append(str(int(Decimal(str(value)).scaleb(kind[1]))))
        elif kind[0] == "obj":
            parts.extend(hash_parts(value, kind[1]))
        elif kind[0] == "arr":
            for item in value:
                parts.extend(hash_parts(item, kind[1]))
    return parts


def signature(obj, spec, secret):
    return hashlib.sha512(":".join(hash_parts(dict(obj, secret=secret), spec)).encode("utf-8")).hexdigest()


# ------------------------------------------------------------------------------- card data

def parse_tlv(hexdata):
    """BER-TLV hex to {TAG: value}; the first occurrence of a tag wins."""
    tags = {}
    data = bytes.fromhex(hexdata)
    pos = 0
    while pos < len(data):
        start = pos
        if data[pos] in (0x00, 0xFF):
            pos += 1
            continue
        pos += 1
        if data[start] & 0x1F == 0x1F:
            while pos < len(data) and data[pos] & 0x80:
                pos += 1
            pos += 1
        if pos >= len(data):
            break
        tag = data[start:pos].hex().upper()
        length = data[pos]
        pos += 1
        if length > 0x80:
            count = length & 0x7F
            length = int.from_bytes(data[pos:pos + count], "big")
            pos += count
        tags.setdefault(tag, data[pos:pos + length].hex().upper())
        pos += length
    return tags


def decrypt(hexdata, ksn):
    """Undoes the reader's encryption: each byte XORed with byte (i mod len) of the KSN."""
    data = bytes.fromhex(hexdata)
    key = bytes.fromhex(ksn)
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(data))


def luhn_ok(pan):
    if not pan.isdigit() or not 12 <= len(pan) <= 19:
        return False
    total = 0
    for i, digit in enumerate(int(d) for d in reversed(pan)):
        if i % 2 == 1:
            digit *= 2
            if digit > 9:
                digit -= 9
        total += digit
    return total % 10 == 0


def card_type(pan):
    if pan.startswith("4"):
        return "VISA"
    if pan[:2] in ("34", "37"):
        return "AMEX"
    if "51" <= pan[:2] <= "55" or "2221" <= pan[:4] <= "2720":
        return "MASTERCARD"
    if pan.startswith("6011") or pan.startswith("65") or "644" <= pan[:3] <= "649":
        return "DISCOVER"
    return "UNKNOWN"


def masked(pan):
    return pan[:6] + "X" * max(len(pan) - 10, 0) + pan[-4:]


def read_card(method, fallback_name=None):
    """(pan, expiry as YYMM, cardholder name) from a payment method or a secure card request."""
    kind = method.get("type")
    if kind == "KEYED":
        expiry = method.get("expiryDate") or ""
        return (method.get("cardNumber") or "").replace(" ", ""), expiry[2:4] + expiry[0:2], fallback_name
    if kind == "ENCRYPTED_KEYED":
        expiry = method.get("expiryDate") or ""
        pan = decrypt(method["encryptedData"], method["ksn"]).decode("ascii")
        return pan, expiry[2:4] + expiry[0:2], fallback_name
    if kind == "TRACK" or (kind is None and method.get("encryptedTrackData")):
        track2 = decrypt(method["encryptedTrackData"], method["ksn"]).decode("ascii")
        pan, rest = track2.lstrip(";").split("=", 1)
        return pan, rest[:4], fallback_name
    if kind == "EMV" or (kind is None and method.get("tlvString")):
        outer = parse_tlv(method["tlvString"])
        encrypted = outer.get("C2") or outer.get("C8") or method.get("encryptedC2")
        ksn = outer.get("C0") or outer.get("C7") or method.get("ksn")
        inner = parse_tlv(decrypt(encrypted, ksn).hex())
        pan = inner.get("5A", "").rstrip("F")
        name = bytes.fromhex(inner["5F20"]).decode("ascii").strip() if inner.get("5F20") else fallback_name
        return pan, inner.get("5F24", "")[:4], name
    return None, None, fallback_name


def expired(expiry_yymm, today):
    if len(expiry_yymm) != 4 or not expiry_yymm.isdigit() or not 1 <= int(expiry_yymm[2:]) <= 12:
        return True
    return (2000 + int(expiry_yymm[:2]), int(expiry_yymm[2:])) < (today.year, today.month)


# ------------------------------------------------------------------------------- the gateway

class GatewayError(Exception):
    def __init__(self, status, code, text):
        super().__init__(text)
        self.status, self.code, self.text = status, code, text


class Gateway:
    def __init__(self, data_dir, terminals):
        self.path = os.path.join(data_dir, "gateway.json")
        self.terminals = terminals
        self.lock = threading.Lock()
        os.makedirs(data_dir, exist_ok=True)
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.state = json.load(f)
        else:
            self.state = {"transactions": [], "batches": [], "secureCards": {}, "nextRef": 1}

    def save(self):
        temp = self.path + ".tmp"
        with open(temp, "w") as f:
            json.dump(self.state, f, indent=1)
        os.replace(temp, self.path)

    def handle(self, operation, request):
        if operation not in REQUESTS:
            raise GatewayError(404, "UNKNOWN_OPERATION", "No such operation: " + operation)
        terminal_id = request.get("terminalId")
        secret = self.terminals.get(terminal_id)
        if secret is None:
            raise GatewayError(401, "UNKNOWN_TERMINAL", "Terminal %s is not known." % terminal_id)
        if (request.get("hash") or "").lower() != signature(request, REQUESTS[operation], secret):
            raise GatewayError(401, "INVALID_HASH", "The request hash does not match.")
        with self.lock:
            answer, spec = getattr(self, operation)(terminal_id, request)
            self.save()
        answer.update(terminalId=terminal_id,
                      dateTime=datetime.datetime.now().strftime("%Y-%m-%dT%H:%M:%S"))
        answer["hash"] = signature(answer, spec, secret)
        return answer

    def new_ref(self):
        ref = "%010d" % self.state["nextRef"]
        self.state["nextRef"] += 1
        return ref

    def sale(self, terminal_id, request):
        if any(t["terminalId"] == terminal_id and t["orderId"] == request.get("orderId")
               for t in self.state["transactions"]):
            raise GatewayError(400, "DUPLICATE_ORDER_ID", "Order %s was already sent." % request.get("orderId"))
        amount = Decimal(str(request.get("amount", 0)))
        tip = request.get("tip") or {}
        if tip.get("type") == "PERCENTAGE" and tip.get("percentage") is not None:
            amount += (amount * Decimal(str(tip["percentage"])) / 100).quantize(Decimal("0.01"))
        elif tip.get("amount") is not None:
            amount += Decimal(str(tip["amount"]))
        amount = amount.quantize(Decimal("0.01"))

        method = request.get("paymentMethod") or {}
        try:
            pan, expiry, name = read_card(method, request.get("cardHolderName"))
        except (KeyError, ValueError, TypeError):
            pan, expiry, name = None, None, request.get("cardHolderName")
        if request.get("transactionType") == "OFFLINE_DECLINE":
            code, bank, description = "D", "05", "DECLINED BY CARD"
        elif not pan:
            code, bank, description = "D", "12", "NO CARD DATA"
        elif not luhn_ok(pan):
            code, bank, description = "D", "14", "INVALID CARD NUMBER"
        elif expired(expiry, datetime.date.today()):
            code, bank, description = "D", "54", "EXPIRED CARD"
        elif amount <= 0:
            code, bank, description = "D", "13", "INVALID AMOUNT"
        else:
            code, bank, description = "A", "00", "APPROVAL"
        unique_ref = self.new_ref()
        answer = {"code": code, "description": description, "bankResponseCode": bank,
                  "uniqueRef": unique_ref, "currency": request.get("currency"),
                  "authorizedAmount": float(amount if code == "A" else Decimal("0.00"))}
        if code == "A":
            answer["approvalCode"] = hashlib.sha256(unique_ref.encode()).hexdigest()[:6].upper()
        if method.get("type") == "EMV":
            answer["emvTags"] = [{"tag": "8A", "value": bank.encode("ascii").hex().upper()}]
        if pan:
            answer["receiptFields"] = {"cardNumber": masked(pan), "cardType": card_type(pan)}
            if name:
                answer["receiptFields"]["cardHolderName"] = name
        self.state["transactions"].append({
            "terminalId": terminal_id, "orderId": request.get("orderId"), "uniqueRef": unique_ref,
            "dateTime": datetime.datetime.now().strftime("%Y-%m-%dT%H:%M:%S"),
            "amount": str(amount), "currency": request.get("currency"), "code": code,
            "description": description, "cardNumber": masked(pan) if pan else None,
            "cardType": card_type(pan) if pan else None, "cardEntryMode": request.get("cardEntryMode"),
            "device": request.get("device"), "reversed": False, "batch": None})
        return answer, TRANSACTION_RESPONSE

    def reversal(self, terminal_id, request):
        for t in self.state["transactions"]:
            if t["terminalId"] == terminal_id and t["uniqueRef"] == request.get("uniqueRef"):
                if t["code"] != "A" or t["reversed"]:
                    return {"code": "D", "description": "NOT REVERSIBLE"}, RESPONSE
                t["reversed"] = True
                t["reversalReason"] = request.get("reason")
                return {"code": "A", "description": "REVERSED"}, RESPONSE
        return {"code": "D", "description": "TRANSACTION NOT FOUND"}, RESPONSE

    def terminalConfiguration(self, terminal_id, request):
        return {"allowKeyed": True, "allowMsrFallback": True, "allowTip": False, "allowTax": False,
                "allowUnreferenced": False, "allowSurcharges": False, "allowSurchargesForMobile": False,
                "enableCardHolderReceipt": True, "enableAutomaticSettle": False,
                "currencies": {"currency": ["USD"]}, "terminalTips": {"terminalTip": []},
                "revokedCaCertificates": {"revokedCaCertificate": []}}, PROTECTED

    def closeBatch(self, terminal_id, request):
        open_sales = [t for t in self.state["transactions"] if t["terminalId"] == terminal_id
                      and t["batch"] is None and t["code"] == "A" and not t["reversed"]]
        number = str(len(self.state["batches"]) + 1)
        total = sum((Decimal(t["amount"]) for t in open_sales), Decimal("0.00"))
        for t in open_sales:
            t["batch"] = number
        self.state["batches"].append({"terminalId": terminal_id, "batchNumber": number,
                                      "transactionCount": len(open_sales), "totalAmount": str(total)})
        return {"code": "A", "description": "BATCH CLOSED", "batchNumber": number,
                "transactionCount": len(open_sales), "totalAmount": float(total)}, CLOSE_BATCH_RESULT

    def transactionReport(self, terminal_id, request):
        try:
            day = datetime.datetime.strptime(request.get("settlementDate", ""), "%d-%m-%Y").date()
        except ValueError:
            raise GatewayError(400, "INVALID_DATE", "settlementDate must be dd-MM-yyyy.")
        field, wanted = request.get("criterionType"), request.get("criterionValue")
        found = [t for t in self.state["transactions"] if t["terminalId"] == terminal_id
                 and t["dateTime"][:10] == day.isoformat() and str(t.get(field)) == wanted]
        return {"code": "A", "description": "%d TRANSACTIONS" % len(found),
                "transactions": [{"uniqueRef": t["uniqueRef"], "orderId": t["orderId"], "code": t["code"],
                                  "description": t["description"], "amount": float(Decimal(t["amount"])),
                                  "cardNumber": t["cardNumber"], "cardType": t["cardType"],
                                  "dateTime": t["dateTime"]} for t in found]}, REPORT_RESULT

    def secureCard(self, terminal_id, request):
        key = terminal_id + "/" + (request.get("merchantRef") or "")
        cards = self.state["secureCards"]
        action = request.get("action")
        if action in ("REGISTER", "UPDATE"):
            if (action == "REGISTER") == (key in cards):
                return {"code": "D", "description": "ALREADY REGISTERED" if key in cards else "NOT FOUND",
                        "merchantRef": request.get("merchantRef")}, SECURE_CARD_RESULT
            try:
                pan, expiry, _ = read_card(request, request.get("cardHolderName"))
            except (KeyError, ValueError, TypeError):
                pan, expiry = None, None
            if not pan or not luhn_ok(pan) or expired(expiry, datetime.date.today()):
                return {"code": "D", "description": "INVALID CARD",
                        "merchantRef": request.get("merchantRef")}, SECURE_CARD_RESULT
            cards[key] = {"cardReference": cards.get(key, {}).get("cardReference") or self.new_ref(),
                          "cardNumber": masked(pan), "cardType": card_type(pan), "expiry": expiry}
        elif action == "DELETE":
            if cards.pop(key, None) is None:
                return {"code": "D", "description": "NOT FOUND",
                        "merchantRef": request.get("merchantRef")}, SECURE_CARD_RESULT
            return {"code": "A", "description": "DELETED", "merchantRef": request.get("merchantRef")}, SECURE_CARD_RESULT
        elif key not in cards:
            return {"code": "D", "description": "NOT FOUND", "merchantRef": request.get("merchantRef")}, SECURE_CARD_RESULT
        card = cards[key]
        return {"code": "A", "description": action, "merchantRef": request.get("merchantRef"),
                "cardReference": card["cardReference"], "cardNumber": card["cardNumber"],
                "cardType": card["cardType"]}, SECURE_CARD_RESULT


class Handler(BaseHTTPRequestHandler):
    gateway = None

    def do_POST(self):
        operation = self.path.rstrip("/").rsplit("/", 1)[-1]
        try:
            length = int(self.headers.get("Content-Length") or 0)
            try:
                request = json.loads(self.rfile.read(length).decode("utf-8"), parse_float=Decimal)
            except ValueError:
                raise GatewayError(400, "INVALID_JSON", "The request is not JSON.")
            status, answer = 200, self.gateway.handle(operation, request)
        except GatewayError as e:
            status, answer = e.status, {"errorCode": e.code, "errorString": e.text}
        body = json.dumps(answer).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print("gateway: " + fmt % args, flush=True)


def resource_strings(path):
    try:
        return {e.get("name"): (e.text or "") for e in ElementTree.parse(path).getroot().iter("string")}
    except (OSError, ElementTree.ParseError):
        return {}


def main():
    parser = argparse.ArgumentParser(description="Card gateway stand-in")
    parser.add_argument("--port", type=int, default=int(os.environ.get("GATEWAY_PORT", "8766")))
    parser.add_argument("--data-dir", default=os.environ.get("GATEWAY_DATA_DIR", "target/gateway-data"))
    parser.add_argument("--resources", default=os.environ.get("GATEWAY_RESOURCES", "src/main/res/values/gateway.xml"))
    parser.add_argument("--terminal-id", default=os.environ.get("GATEWAY_TERMINAL_ID"))
    parser.add_argument("--secret", default=os.environ.get("GATEWAY_SECRET"))
    args = parser.parse_args()
    strings = resource_strings(args.resources)
    terminal_id = args.terminal_id or strings.get("terminalId")
    secret = args.secret or strings.get("secret")
    if not terminal_id or not secret:
        parser.error("no terminal id and secret: give --terminal-id and --secret, or a --resources file with them")
    Handler.gateway = Gateway(args.data_dir, {terminal_id: secret})
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("gateway: listening on 127.0.0.1:%d, terminal %s, data in %s" % (args.port, terminal_id, args.data_dir), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
