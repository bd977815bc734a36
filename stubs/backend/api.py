# Stand-in for the merchant backend's web services (TcaAPI.webServiceURL + path): one function
# per path the app posts to, reading the fields the app sends and answering with the keys the
# app reads, every scalar as a JSON string.

import base64
import binascii
import datetime
import json
import os
import re
import secrets
import time
import traceback
import zoneinfo

from store import check_password, hash_password


class Fail(Exception):
    """An application-level failure: HTTP 200 with status "0" and a message."""


class AuthFail(Exception):
    """The user_id / user_token pair is not valid."""


# ---------------------------------------------------------------------- formatting helpers

def money(value):
    return "%.2f" % value


def num(text, default=None):
    """A number the app sent as text ("12.5", "1,234.50"); default when it is empty."""
    text = str(text if text is not None else "").replace(",", "").strip()
    if text == "" and default is not None:
        return default
    try:
        return float(text)
    except ValueError:
        raise Fail("Invalid amount: " + text)


def zone(name):
    try:
        return zoneinfo.ZoneInfo(name) if name else None
    except (zoneinfo.ZoneInfoNotFoundError, ValueError):
        return None


def fmt_dt(epoch, tz, pattern="%Y-%m-%d %H:%M:%S"):
    if not epoch:
        return ""
    return datetime.datetime.fromtimestamp(epoch, tz).strftime(pattern)


def luhn_ok(pan):
    digits = [int(c) for c in pan]
    total = 0
    for i, d in enumerate(reversed(digits)):
        if i % 2:
            d = d * 2 - 9 if d > 4 else d * 2
        total += d
    return total % 10 == 0


def card_brand(number):
    """Brand from the leading digits of a card number, where the app sent them."""
    n = re.sub(r"\D", "", number[:6]) if number[:1].isdigit() else ""
    if len(n) < 2:
        return ""
    if n[0] == "4":
        return "VISA"
    if 51 <= int(n[:2]) <= 55 or (len(n) >= 4 and 2221 <= int(n[:4]) <= 2720):
        return "MASTERCARD"
    if n[:2] in ("34", "37"):
        return "AMEX"
    if n[:4] == "6011" or n[:2] == "65" or (len(n) >= 3 and 644 <= int(n[:3]) <= 649):
        return "DISCOVER"
    if n[:2] in ("36", "38") or (len(n) >= 3 and 300 <= int(n[:3]) <= 305):
        return "DINERCLUB"
    if n[:4] in ("2014", "2149"):
        return "ENROUTE"
    if n[:2] == "35":
        return "JCB"
    return "OTHER"


# Card types as BatchPrintController knows them.
BATCH_CARD_TYPES = ("VISA", "MASTERCARD", "AMEX", "DISCOVER", "DINERCLUB", "ENROUTE", "JCB",
                    "REVOLUTIONCARD", "OTHER")


def batch_card_type(card_type):
    t = re.sub(r"[^A-Z]", "", card_type.upper())
    aliases = {"MC": "MASTERCARD", "AMERICANEXPRESS": "AMEX", "AX": "AMEX", "VI": "VISA",
               "DINERS": "DINERCLUB", "DINERSCLUB": "DINERCLUB", "DC": "DINERCLUB",
               "DI": "DISCOVER", "JC": "JCB"}
    t = aliases.get(t, t)
    return t if t in BATCH_CARD_TYPES else "OTHER"


def last4(number):
    number = re.sub(r"\s", "", number or "")
    return number[-4:] if len(number) > 4 else number


# ---------------------------------------------------------------------- the endpoints

class Api:
    def __init__(self, store):
        self.store = store
        self.st = store.state

    # --- session

    def auth(self, f):
        """The user the token belongs to; user_id, when sent, must be a user of that merchant."""
        token = f.get("user_token", "")
        owner = None
        if token:
            for u in self.st["users"].values():
                if token in u["tokens"]:
                    owner = u
                    break
        if owner is None:
            raise AuthFail()
        uid = f.get("user_id", "")
        if uid and uid != str(owner["user_id"]):
            other = self.st["users"].get(uid)
            if other is None or other["merchant_id"] != owner["merchant_id"]:
                raise AuthFail()
            return other
        return owner

    def merchant(self, user):
        return self.st["merchants"][str(user["merchant_id"])]

    def user_data(self, user):
        m = self.merchant(user)
        data = {k: v for k, v in m.items() if k.startswith("merchant_")}
        data.update(user["settings"])
        data.update({"user_id": user["user_id"], "user_name": user["user_name"],
                     "user_username": user["user_username"], "user_email": user["user_email"],
                     "user_type": user["user_type"], "user_pin": user["user_pin"]})
        data.update({k: v for k, v in self.st["reseller"].items() if k in ("reseller_phone", "reseller_email")})
        out = {k: (v if k == "user_tax" else str(v)) for k, v in data.items()}
        out["user_tax"] = [{"tax_name": t["tax_name"], "tax_value": str(t["tax_value"])}
                           for t in data.get("user_tax", [])]
        return out

    def login(self, f, files):
        username = f.get("user_username", "").strip()
        for u in self.st["users"].values():
            if u["user_username"].lower() == username.lower() and check_password(f.get("user_password", ""), u["password"]):
                data = self.user_data(u)
                data["user_token"] = self.store.new_token(u)
                self.store.save()
                return {"status": "1", "message": "Login successful.", "user_data": data}
        raise Fail("Invalid username or password.")

    def forgotpassword(self, f, files):
        username = f.get("user_username", "").strip()
        for u in self.st["users"].values():
            if u["user_username"].lower() == username.lower():
                code = secrets.token_hex(4)
                u["reset_code"] = hash_password(code)
                self.st["outbox"].append({"channel": "E", "to": u["user_email"], "time": time.time(),
                                          "subject": "Password reset",
                                          "body": "Your password reset code is " + code})
                self.store.save()
                return {"status": "1",
                        "message": "Password reset instructions have been sent to " + u["user_email"] + "."}
        raise Fail("No account was found for this username.")

    def setpin(self, f, files):
        user = self.auth(f)
        pin = f.get("user_pin", "")
        if not pin.isdigit():
            raise Fail("The PIN must be a number.")
        user["user_pin"] = pin
        self.store.save()
        return {"status": "1", "message": "PIN saved successfully."}

    def changepassword(self, f, files):
        user = self.auth(f)
        if not check_password(f.get("user_old_password", ""), user["password"]):
            raise Fail("The old password is not correct.")
        new = f.get("user_new_password", "")
        if len(new) < 6:
            raise Fail("The new password must have at least 6 characters.")
        user["password"] = hash_password(new)
        user["tokens"] = [f["user_token"]] if f.get("user_token") in user["tokens"] else []
        self.store.save()
        return {"status": "1", "message": "Password changed successfully."}

    # --- settings

    def fetchusersettings(self, f, files):
        user = self.auth(f)
        return {"status": "1", "user_settings": self.user_data(user)}

    def _update(self, f, mapping):
        user = self.auth(f)
        for field, key in mapping.items():
            if field in f:
                user["settings"][key] = f[field]
        self.store.save()
        return {"status": "1", "message": "Settings saved successfully."}

    def updatetipsetting(self, f, files):
        for k in ("user_tip_1", "user_tip_2", "user_tip_3"):
            if k in f:
                num(f[k])
        return self._update(f, {"tip_enable": "user_tip_enabled",
                                "tip_adjustment_enable": "user_tip_adjustment_enabled",
                                "tip_custom_enable": "user_custom_tip_enabled",
                                "user_tip_1": "user_custom_tip1", "user_tip_2": "user_custom_tip2",
                                "user_tip_3": "user_custom_tip3",
                                "user_tip_sign_enabled": "user_tip_on_sign_enabled"})

    def updateconfigsetting(self, f, files):
        return self._update(f, {"disclosure_enable": "user_disclosure_enabled",
                                "summary_enable": "user_summary_enabled",
                                "inventory_enable": "user_inventory_enabled",
                                "user_portrait_enabled": "user_tablet_portrait_enabled",
                                "default_homepage": "user_default_homepage"})

    def updatetaxsetting(self, f, files):
        user = self.auth(f)
        try:
            taxes = json.loads(f.get("user_tax", "") or '{"tax":[]}')["tax"]
            user_tax = [{"tax_name": str(t["tax_name"]), "tax_value": str(t["tax_value"])} for t in taxes]
            for t in user_tax:
                num(t["tax_value"])
        except (ValueError, KeyError, TypeError):
            raise Fail("The tax rates could not be read.")
        user["settings"]["user_tax"] = user_tax
        return self._update(f, {"tax_enable": "user_tax_enabled"})

    def updatereceiptformat(self, f, files):
        mapping = {"header%d" % i: "user_receipt_header%d" % i for i in range(1, 6)}
        mapping.update({"footer%d" % i: "user_receipt_footer%d" % i for i in range(1, 6)})
        return self._update(f, mapping)

    def updatesignaturesetting(self, f, files):
        if "sign_threshold_value" in f:
            num(f["sign_threshold_value"])
        return self._update(f, {"sign_enable": "user_sign_enabled",
                                "sign_threshold_enable": "user_sign_threshold_enabled",
                                "sign_threshold_value": "user_sign_threshold_value",
                                "user_sign_window": "user_sign_window"})

    def updatesecuritysetting(self, f, files):
        return self._update(f, {"pin_enable": "user_pin_enabled"})

    def updatereceiptsetting(self, f, files):
        return self._update(f, {"merchant_receipt_enable": "user_receipt_enabled",
                                "customer_receipt_enable": "user_customer_receipt_enabled",
                                "text_receipt_enable": "user_text_receipt_enabled",
                                "print_receipt_enable": "user_print_receipt_enabled",
                                "email_receipt_enable": "user_email_receipt_enabled",
                                "signature_receipt_enable": "user_sign_receipt_enabled",
                                "product_receipt_enable": "user_product_receipt_enabled"})

    # --- payments

    def save_signature(self, data, prefix):
        """Decodes a base64 PNG sent as a form field into images/signature/; "" when none."""
        data = re.sub(r"\s", "", data or "")
        if not data:
            return ""
        try:
            raw = base64.b64decode(data, validate=True)
        except (binascii.Error, ValueError):
            raise Fail("The signature could not be read.")
        name = "%s-%s.png" % (prefix, secrets.token_hex(4))
        with open(self.store.image_path("signature", name), "wb") as fh:
            fh.write(raw)
        return name

    def order_lines(self, text):
        """product_details / orderinfo: {"products":[...]}, with the thousands separators of
        product_price taken out so the text parses again."""
        if not text:
            return []
        try:
            products = json.loads(text).get("products", [])
        except (ValueError, AttributeError):
            raise Fail("The order details could not be read.")
        for p in products:
            p["product_price"] = str(p.get("product_price", "0")).replace(",", "")
            num(p["product_price"])
        return products

    def record_payment(self, f, user, gateway, status, extra):
        m = self.merchant(user)
        amount = num(f.get("amount"), 0.0)
        tax = num(f.get("tax"), 0.0)
        nca = num(f.get("nca"), 0.0)
        tip = num(f.get("tip"), 0.0)
        total = num(f.get("total"), amount + tax + nca + tip)
        products = self.order_lines(f.get("product_details", ""))
        for p in products:
            p["order_id"] = self.store.next_id("order_line")
        if "keypad_price" in f:
            keypad = num(f["keypad_price"], 0.0)
        else:
            keypad = max(0.0, round(amount - sum(num(p["product_price"]) for p in products), 2))
        pid = self.store.next_id("payment")
        parent = f.get("payment_parent_id", "")
        parent = int(parent) if parent.isdigit() and int(parent) > 0 else pid
        m["custom_ref_seq"] = m.get("custom_ref_seq", 1000) + 1
        card_number = f.get("card_number", "")
        card_type = f.get("card_type", "") or (card_brand(re.sub(r"\s", "", card_number)) if card_number else "")
        rec = {
            "payment_id": pid, "merchant_id": user["merchant_id"], "user_id": user["user_id"],
            "gateway": gateway, "status": status, "created": time.time(),
            "checkout_type": f.get("payment_checkout_type", ""), "payment_type": f.get("payment_type", ""),
            "payment_method": f.get("payment_method", ""), "payment_mode": f.get("payment_mode", ""),
            "amount": amount, "tax": tax, "nca": nca, "tip": tip, "total": total, "keypad_price": keypad,
            "tax_data": f.get("tax_data", "") or "[]", "products": products,
            "card_number": last4(card_number), "card_type": card_type, "card_name": f.get("user_name", ""),
            "payment_reference": f.get("payment_reference", ""), "txn_id": f.get("txn_id", ""),
            "custom_ref": str(m["merchant_id"]) + str(m["custom_ref_seq"]),
            "batch_id": f.get("payment_batchid", ""), "parent_id": parent,
            "saved_order_id": f.get("saved_order_id", ""), "sn": f.get("sn", ""),
            "terminal_type": f.get("terminal_type", ""),
            "tip_adjustment_enabled": f.get("tip_adjustment_enabled", ""), "adjusted": "N",
            "signature": "", "void_time": 0, "void_signature": "", "receipts": []}
        rec.update(extra)
        rec["signature"] = self.save_signature(f.get("signature_file", ""), "p%d" % pid)
        self.st["payments"][str(pid)] = rec
        if rec["batch_id"]:
            self.batch_for(user["merchant_id"], rec["batch_id"])
        if status == "S" and rec["saved_order_id"] in self.st["orders"] \
                and self.st["orders"][rec["saved_order_id"]]["merchant_id"] == user["merchant_id"]:
            del self.st["orders"][rec["saved_order_id"]]
        self.store.save()
        return rec

    def payment_reply(self, rec):
        return {"status": "1", "message": "Payment saved successfully.",
                "payment_id": str(rec["payment_id"]), "custom_ref": rec["custom_ref"],
                "parent_id": str(rec["parent_id"]), "signature": rec["signature"]}

    def makepayment(self, f, files):
        """Gateway M: the card data comes here and this server authorises the sale."""
        user = self.auth(f)
        checkout = f.get("payment_checkout_type", "")
        kind = f.get("payment_type", "")
        reason = ""
        if checkout == "C" and kind == "N":
            pan = re.sub(r"\s", "", f.get("card_number", ""))
            month, year = f.get("expiry_month", ""), f.get("expiry_year", "")
            today = datetime.date.today()
            if not (pan.isdigit() and 12 <= len(pan) <= 19 and luhn_ok(pan)):
                reason = "Invalid card number."
            elif not (month.isdigit() and year.isdigit() and 1 <= int(month) <= 12):
                reason = "Invalid expiry date."
            elif (2000 + int(year[-2:]), int(month)) < (today.year, today.month):
                reason = "The card has expired."
            elif not re.fullmatch(r"\d{3,4}", f.get("cvv", "")):
                reason = "Invalid CVV."
        elif checkout == "C" and kind == "I":
            if not re.fullmatch(r"[0-9A-Fa-f]+", f.get("emvData", "")):
                reason = "The card data could not be read."
        elif checkout == "C" and kind == "M":
            if not (f.get("track1") or f.get("track2")):
                reason = "The card data could not be read."
        elif checkout == "C":
            reason = "The card data could not be read."
        if num(f.get("total"), 0.0) <= 0:
            reason = reason or "Invalid amount."
        method = {"I": "Inserted", "N": "Keyed", "M": "Swiped"}.get(kind, "") if checkout == "C" else ""
        rec = self.record_payment(f, user, "M", "F" if reason else "S",
                                  {"payment_method": method,
                                   "payment_reference": secrets.token_hex(6).upper() if checkout == "C" and not reason else ""})
        if reason:
            raise Fail("Transaction Declined. " + reason)
        return self.payment_reply(rec)

    def makepaymentworldnet(self, f, files):
        """Gateway W: the SDK has authorised the sale; status S or F comes from its answer."""
        user = self.auth(f)
        rec = self.record_payment(f, user, "W", "F" if f.get("status") == "F" else "S", {})
        return self.payment_reply(rec)

    def makepaymentpax(self, f, files):
        """Gateway P: the terminal has authorised the sale. sync=Y fills in the card details of a
        payment already recorded (named by this server's id or, with new=Y, by the id the device
        gave it); new=Y with a payment_id records a payment kept on the device, once."""
        user = self.auth(f)
        if f.get("sync") == "Y":
            pid = f.get("payment_id", "")
            rec = self.st["payments"].get(pid)
            if rec is None and f.get("new") == "Y" and pid:
                rec = next((p for p in self.st["payments"].values() if p.get("client_payment_id") == pid), None)
            if rec is None or rec["merchant_id"] != user["merchant_id"]:
                raise Fail("Payment not found.")
            fields = {"card_name": f.get("user_name", ""), "payment_reference": f.get("payment_reference", ""),
                      "txn_id": f.get("txn_id", ""), "batch_id": f.get("payment_batchid", ""),
                      "card_number": last4(f.get("card_number", "")), "card_type": f.get("card_type", ""),
                      "payment_method": f.get("payment_method", "")}
            if all(rec[k] == v for k, v in fields.items()):
                return dict(self.payment_reply(rec), status="3", message="Payment already synced.")
            rec.update(fields)
            if rec["batch_id"]:
                self.batch_for(user["merchant_id"], rec["batch_id"])
            self.store.save()
            return self.payment_reply(rec)
        client_id = f.get("payment_id", "") if f.get("new") == "Y" else ""
        if client_id:
            for rec in self.st["payments"].values():
                if rec["merchant_id"] == user["merchant_id"] and rec.get("client_payment_id") == client_id:
                    return self.payment_reply(rec)
        rec = self.record_payment(f, user, "P", "S", {"client_payment_id": client_id})
        return self.payment_reply(rec)

    def updatesignature(self, f, files):
        user = self.auth(f)
        rec = self.payment_of(user, f.get("payment_id", ""))
        name = self.save_signature(f.get("signature_file", ""), "p%d" % rec["payment_id"])
        if name:
            rec["signature"] = name
        self.store.save()
        return {"status": "1", "message": "Signature saved successfully.", "signature": rec["signature"]}

    def payment_of(self, user, pid):
        rec = self.st["payments"].get(pid)
        if rec is None or rec["merchant_id"] != user["merchant_id"]:
            raise Fail("Payment not found.")
        return rec

    def sendreceipt(self, f, files):
        user = self.auth(f)
        rec = self.payment_of(user, f.get("payment_id", ""))
        kind, to = f.get("receipt_type", ""), f.get("send_to", "").strip()
        if kind == "E":
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", to):
                raise Fail("Please enter a valid email address.")
        elif kind == "S":
            if not re.fullmatch(r"\+1\d{10}", to):
                raise Fail("Please enter a valid phone number.")
        else:
            raise Fail("Unknown receipt type.")
        tz = zone(f.get("timezone"))
        m = self.merchant(user)
        body = "%s receipt\nTransaction #: %s\n%s\nTotal: $%s" % (
            m["merchant_name"], rec["custom_ref"], fmt_dt(rec["created"], tz), money(rec["total"]))
        entry = {"payment_id": rec["payment_id"], "type": kind, "send_to": to, "time": time.time(),
                 "user_id": user["user_id"]}
        rec["receipts"].append(entry)
        self.st["receipts"].append(entry)
        self.st["outbox"].append({"channel": kind, "to": to, "time": entry["time"],
                                  "subject": "Receipt", "body": body})
        self.store.save()
        return {"status": "1", "message": "Receipt sent successfully."}

    def row(self, rec, tz):
        return {"payment_id": str(rec["payment_id"]), "payment_checkout_type": rec["checkout_type"],
                "payment_total": money(rec["total"]), "payment_card_number": rec["card_number"],
                "payment_card_type": rec["card_type"], "payment_tip": money(rec["tip"]),
                "payment_datetime": fmt_dt(rec["created"], tz), "payment_status": rec["status"],
                "payment_reference": rec["payment_reference"]}

    def merchant_payments(self, user):
        rows = [p for p in self.st["payments"].values() if p["merchant_id"] == user["merchant_id"]]
        return sorted(rows, key=lambda p: (p["created"], p["payment_id"]), reverse=True)

    @staticmethod
    def page(f):
        try:
            limit = max(1, int(f.get("limit", "10")))
            offset = max(0, int(f.get("offset", "0")))
        except ValueError:
            raise Fail("Invalid page.")
        return limit, offset

    def paymenthistory(self, f, files):
        """payment_data = {day: [rows]}; limit and offset count days, as the app's list counts
        one entry per day."""
        user = self.auth(f)
        tz = zone(f.get("timezone"))
        limit, offset = self.page(f)
        days = {}
        for p in self.merchant_payments(user):
            days.setdefault(fmt_dt(p["created"], tz, "%Y-%m-%d"), []).append(self.row(p, tz))
        keys = list(days)[offset:offset + limit]
        return {"status": "1", "payment_data": {k: days[k] for k in keys}}

    def paymentsearch(self, f, files):
        user = self.auth(f)
        tz = zone(f.get("timezone"))
        limit, offset = self.page(f)
        q = f.get("payment_card", "").strip().lower()
        hits = [p for p in self.merchant_payments(user)
                if q in p["card_number"].lower() or q in p["card_name"].lower()
                or q in p["custom_ref"].lower() or q in p["payment_reference"].lower()
                or q in p["card_type"].lower() or q == money(p["total"])]
        return {"status": "1", "payment_data": [self.row(p, tz) for p in hits[offset:offset + limit]]}

    def paymentdetails(self, f, files):
        user = self.auth(f)
        rec = self.payment_of(user, f.get("payment_id", ""))
        tz = zone(f.get("timezone"))
        product_data, modifier_data = [], []
        for p in rec["products"]:
            product_data.append({"product_id": str(p.get("product_id", "")), "product_name": str(p.get("product_name", "")),
                                 "product_price": p["product_price"], "product_quantity": str(int(float(p.get("product_quantity", 1)))),
                                 "order_id": str(p["order_id"])})
            for mod in p.get("modifiers", []):
                for o in mod.get("modifier_options", []):
                    modifier_data.append({
                        "order_id": str(p["order_id"]),
                        "modifier_id": str(mod.get("modifier_id", mod.get("modifier_name", ""))),
                        "modifier_name": str(mod.get("modifier_name", "")),
                        "modifier_option_id": str(o.get("modifier_option_id", "")),
                        "modifier_option_name": str(o.get("modifier_option_name", "")),
                        "modifier_option_price": str(o.get("modifier_option_price", 0)),
                        "modifier_option_default": str(o.get("modifier_option_default", "N")),
                        "modifier_option_selected": str(o.get("modifier_option_selected", "N"))})
        batch = self.st["batches"].get(self.batch_key(rec["merchant_id"], rec["batch_id"])) if rec["batch_id"] else None
        data = {
            "payment_id": str(rec["payment_id"]), "payment_status": rec["status"],
            "payment_void_datetime": fmt_dt(rec["void_time"], tz), "payment_card_name": rec["card_name"],
            "payment_datetime": fmt_dt(rec["created"], tz), "payment_void_signature": rec["void_signature"],
            "payment_checkout_type": rec["checkout_type"], "payment_card_type": rec["card_type"],
            "payment_card_number": rec["card_number"], "payment_custom_reference": rec["custom_ref"],
            "payment_reference": rec["payment_reference"], "payment_batch_id": rec["batch_id"],
            "payment_order_details_flag": "Y" if product_data else "N",
            "product_data": product_data, "modifier_data": modifier_data,
            "keypad_price": money(rec["keypad_price"]), "payment_amount": money(rec["amount"]),
            "payment_tax": money(rec["tax"]), "payment_tip": money(rec["tip"]),
            "payment_nca": money(rec["nca"]), "payment_total": money(rec["total"]),
            "payment_tax_data": rec["tax_data"], "payment_signature": rec["signature"],
            "payment_gateway_type": rec["gateway"], "payment_method": rec["payment_method"],
            "payment_batch_status": batch["status"] if batch else "O",
            "payment_settled_status": "Y" if batch and batch["status"] == "C" else "N",
            "payment_adjusted_status": rec["adjusted"]}
        return {"status": "1", "payment_data": data}

    def voidtransaction(self, f, files):
        """refund_type V or R comes from the PAX terminal's answer; with none (gateways M and W,
        whose screens offer a refund) this server refunds the sale."""
        user = self.auth(f)
        if user["user_type"] != "M":
            raise Fail("Only a merchant user can void a transaction.")
        rec = self.payment_of(user, f.get("payment_id", ""))
        if rec["status"] != "S":
            raise Fail("This transaction is already voided or refunded.")
        kind = f.get("refund_type", "")
        if kind != "V":
            kind = "R"
        rec["status"] = kind
        rec["void_time"] = time.time()
        rec["void_user_id"] = user["user_id"]
        rec["void_signature"] = self.save_signature(f.get("signature_data", ""), "v%d" % rec["payment_id"])
        self.store.save()
        return {"status": "1",
                "message": "Transaction voided successfully." if kind == "V" else "Transaction refunded successfully.",
                "signature": rec["void_signature"]}

    def adjusttip(self, f, files):
        user = self.auth(f)
        rec = self.payment_of(user, f.get("payment_id", ""))
        if rec["status"] != "S":
            raise Fail("Only a successful transaction can be adjusted.")
        if rec["adjusted"] == "Y":
            raise Fail("The tip of this transaction was already adjusted.")
        tip = num(f.get("payment_tip"), 0.0)
        if tip < 0:
            raise Fail("Invalid tip.")
        rec["total"] = round(rec["total"] - rec["tip"] + tip, 2)
        rec["tip"] = tip
        rec["adjusted"] = "Y"
        self.store.save()
        return {"status": "1", "message": "Tip adjusted successfully.", "payment_tip": money(tip),
                "payment_total": money(rec["total"])}

    # --- batches (payment_batchid as the PAX terminal numbers them)

    @staticmethod
    def batch_key(merchant_id, number):
        return "%s:%s" % (merchant_id, number)

    def batch_for(self, merchant_id, number):
        key = self.batch_key(merchant_id, number)
        if key not in self.st["batches"]:
            self.st["batches"][key] = {"merchant_id": merchant_id, "batch_number": str(number),
                                       "status": "O", "close_type": "", "close_time": 0,
                                       "created": time.time()}
        return self.st["batches"][key]

    def batch_payments(self, batch):
        return [p for p in self.st["payments"].values()
                if p["merchant_id"] == batch["merchant_id"] and p["batch_id"] == batch["batch_number"]]

    def settled(self, batch):
        """The payments that count in the batch totals: successful ones, and those refunded
        after the batch closed."""
        return [p for p in self.batch_payments(batch)
                if p["status"] == "S" or (p["status"] == "R" and batch["status"] == "C"
                                          and p["void_time"] > batch["close_time"])]

    def totals(self, batch, tz):
        pays = self.settled(batch)
        gross = sum(p["total"] for p in pays)
        nca = sum(p["nca"] for p in pays)
        return {"batch_number": batch["batch_number"], "batch_status": batch["status"],
                "batch_gross": money(gross), "batch_settlement": money(gross - nca),
                "batch_tax": money(sum(p["tax"] for p in pays)), "batch_tip": money(sum(p["tip"] for p in pays)),
                "batch_nca": money(nca), "total_nca": money(nca), "batch_transaction": str(len(pays)),
                "payment_batch_close_type": batch["close_type"],
                "payment_batch_close_datetime": fmt_dt(batch["close_time"], tz)}

    def close_batch(self, batch, kind):
        batch["status"] = "C"
        batch["close_type"] = kind
        batch["close_time"] = time.time()

    def merchant_batches(self, user):
        rows = [b for b in self.st["batches"].values() if b["merchant_id"] == user["merchant_id"]]
        return sorted(rows, key=lambda b: b["created"], reverse=True)

    def batchhistory(self, f, files):
        """open_batches are the batch numbers the terminal reports open; they are listed as open.
        The automatic close (no gateway_type) reports after closing the terminal batch: the
        open batches it no longer reports are then closed as automatic ("A")."""
        user = self.auth(f)
        tz = zone(f.get("timezone"))
        reported = [b for b in f.get("open_batches", "").split(",") if b.strip()]
        for number in reported:
            self.batch_for(user["merchant_id"], number.strip())
        if "gateway_type" not in f and self.merchant(user)["merchant_payment_gateway"] == "P":
            for b in self.merchant_batches(user):
                if b["status"] == "O" and b["batch_number"] not in reported:
                    self.close_batch(b, "A")
        self.store.save()
        q = f.get("batch_number", "").strip()
        rows = [self.totals(b, tz) for b in self.merchant_batches(user) if q in b["batch_number"]]
        return {"status": "1", "batch_data": rows}

    batchsearch = batchhistory

    def batch_of(self, user, number):
        batch = self.st["batches"].get(self.batch_key(user["merchant_id"], number))
        if batch is None:
            raise Fail("Batch not found.")
        return batch

    def batchdetails(self, f, files):
        user = self.auth(f)
        tz = zone(f.get("timezone"))
        batch = self.batch_of(user, f.get("batch_number", ""))
        q = f.get("card_number", "").strip().lower()
        pays = sorted(self.batch_payments(batch), key=lambda p: p["created"], reverse=True)
        rows = [self.row(p, tz) for p in pays
                if q in p["card_number"].lower() or q in p["card_type"].lower() or q in p["card_name"].lower()]
        return {"status": "1", "batch_data": [self.totals(batch, tz)], "payment_data": rows}

    batchdetailssearch = batchdetails

    def batchprint(self, f, files):
        user = self.auth(f)
        tz = zone(f.get("timezone"))
        batch = self.batch_of(user, f.get("batch_number", ""))
        info = {}
        for p in self.settled(batch):
            t = batch_card_type(p["card_type"])
            row = info.setdefault(t, {"payment_card_type": t, "count": 0, "total": 0.0, "tip": 0.0})
            row["count"] += 1
            row["total"] += p["total"]
            row["tip"] += p["tip"]
        batch_info = [{"payment_card_type": r["payment_card_type"], "count": str(r["count"]),
                       "total": money(r["total"]), "tip": money(r["tip"])} for r in info.values()]
        return {"status": "1", "batch_info": batch_info, "batch_data": [self.totals(batch, tz)]}

    def batchclose(self, f, files):
        user = self.auth(f)
        batch = self.batch_of(user, f.get("batch_number", ""))
        if batch["status"] == "C":
            raise Fail("This batch is already closed.")
        self.close_batch(batch, "M")
        self.store.save()
        return {"status": "1", "message": "Batch closed successfully."}

    def allbatchclose(self, f, files):
        user = self.auth(f)
        for b in self.merchant_batches(user):
            if b["status"] == "O":
                self.close_batch(b, "M")
        self.store.save()
        return {"status": "1", "message": "All batches are closed."}

    # --- categories and products

    def categories(self, user):
        rows = [c for c in self.st["categories"].values() if c["merchant_id"] == user["merchant_id"]]
        return sorted(rows, key=lambda c: (c["category_order"], c["category_id"]))

    def products(self, user):
        rows = [p for p in self.st["products"].values() if p["merchant_id"] == user["merchant_id"]]
        return sorted(rows, key=lambda p: p["product_id"])

    def category_of(self, user, cid):
        c = self.st["categories"].get(cid)
        if c is None or c["merchant_id"] != user["merchant_id"]:
            raise Fail("Category not found.")
        return c

    def getcategory(self, f, files):
        user = self.auth(f)
        counts = {}
        for p in self.products(user):
            counts[p["category_id"]] = counts.get(p["category_id"], 0) + 1
        return {"status": "1", "category_data": [
            {"category_id": str(c["category_id"]), "category_name": c["category_name"],
             "category_order": str(c["category_order"]), "product_count": str(counts.get(c["category_id"], 0))}
            for c in self.categories(user)]}

    def check_category_name(self, user, name, own_id=None):
        name = name.strip()
        if not name:
            raise Fail("Please enter a category name.")
        for c in self.categories(user):
            if c["category_name"].lower() == name.lower() and c["category_id"] != own_id:
                raise Fail("A category with this name already exists.")
        return name

    def addcategory(self, f, files):
        user = self.auth(f)
        name = self.check_category_name(user, f.get("category_name", ""))
        cid = self.store.next_id("category")
        order = max([c["category_order"] for c in self.categories(user)] or [0]) + 1
        self.st["categories"][str(cid)] = {"category_id": cid, "merchant_id": user["merchant_id"],
                                           "category_name": name, "category_order": order}
        self.store.save()
        return {"status": "1", "message": "Category added successfully.", "category_id": str(cid)}

    def updatecategory(self, f, files):
        user = self.auth(f)
        c = self.category_of(user, f.get("category_id", ""))
        c["category_name"] = self.check_category_name(user, f.get("category_name", ""), c["category_id"])
        self.store.save()
        return {"status": "1", "message": "Category updated successfully."}

    def deletecategory(self, f, files):
        """Its products stay, with no category (0)."""
        user = self.auth(f)
        c = self.category_of(user, f.get("category_id", ""))
        for p in self.products(user):
            if p["category_id"] == c["category_id"]:
                p["category_id"] = 0
        del self.st["categories"][str(c["category_id"])]
        self.store.save()
        return {"status": "1", "message": "Category deleted successfully."}

    def updatecategoryorder(self, f, files):
        user = self.auth(f)
        try:
            rows = json.loads(f.get("category_order", ""))["order"]
            order = {str(r["category_id"]): int(r["category_order"]) for r in rows}
        except (ValueError, KeyError, TypeError):
            raise Fail("The category order could not be read.")
        for cid, pos in order.items():
            self.category_of(user, cid)["category_order"] = pos
        self.store.save()
        return {"status": "1", "message": "Category order saved successfully."}

    def product_row(self, p):
        return {"product_id": str(p["product_id"]), "product_name": p["product_name"],
                "product_price": money(num(p["product_price"])), "product_image": p["product_image"],
                "product_rsai": p["product_rsai"], "category_id": str(p["category_id"]),
                "modifiers": str(len(p["modifiers"]))}

    def fetchproducts(self, f, files):
        user = self.auth(f)
        cid = f.get("category_id", "")
        rows = [self.product_row(p) for p in self.products(user) if not cid or str(p["category_id"]) == cid]
        return {"status": "1", "product_list": rows}

    def searchproducts(self, f, files):
        user = self.auth(f)
        cid = f.get("category_id", "")
        q = f.get("product_search", "").strip().lower()
        rows = [self.product_row(p) for p in self.products(user)
                if q in p["product_name"].lower() and (not cid or str(p["category_id"]) == cid)]
        return {"status": "1", "product_list": rows}

    def product_of(self, user, pid):
        p = self.st["products"].get(pid)
        if p is None or p["merchant_id"] != user["merchant_id"]:
            raise Fail("Product not found.")
        return p

    def fetchproductdetails(self, f, files):
        user = self.auth(f)
        p = self.product_of(user, f.get("product_id", ""))
        groups = self.st["modifier_groups"]
        mods = {}
        for mod in p["modifiers"]:
            gid = mod["modifier_group_id"]
            gid = str(gid) if gid != "" and str(gid) in groups else ""
            mods[mod["modifier_name"]] = [
                {"modifier_id": str(mod["modifier_id"]), "modifier_group_id": gid,
                 "modifier_name": mod["modifier_name"],
                 "modifier_option_id": str(o["modifier_option_id"]), "modifier_option_name": o["modifier_option_name"],
                 "modifier_option_price": money(o["modifier_option_price"]),
                 "modifier_option_default": o["modifier_option_default"], "product_id": str(p["product_id"])}
                for o in mod["options"]]
        row = self.product_row(p)
        row["product_modifiers"] = mods
        return {"status": "1", "product_list": [row],
                "category_list": [{"category_id": str(c["category_id"]), "category_name": c["category_name"]}
                                  for c in self.categories(user)]}

    def product_fields(self, user, f, files, product):
        name = f.get("product_name", "").strip()
        if not name:
            raise Fail("Please enter a product name.")
        try:
            price = float(f.get("product_price", "").replace(",", ""))
        except ValueError:
            price = -1
        if price < 0:
            raise Fail("Please enter a valid price.")
        cid = f.get("category_id", "")
        if not cid.isdigit():
            raise Fail("Please select a category.")
        if cid != "0":
            self.category_of(user, cid)
        try:
            modifiers = json.loads(f.get("product_modifiers", "") or '{"modifiers":[]}').get("modifiers", [])
        except (ValueError, AttributeError):
            raise Fail("The modifiers could not be read.")
        product.update({"product_name": name, "product_price": money(price), "category_id": int(cid)})
        self.store.set_product_modifiers(product, modifiers)
        upload = files.get("product_image")
        if upload and upload["data"]:
            ext = os.path.splitext(upload["filename"])[1].lower()
            ext = ext if ext in (".png", ".gif", ".jpg", ".jpeg") else ".jpg"
            image = "%d-%s%s" % (product["product_id"], secrets.token_hex(4), ext)
            with open(self.store.image_path("product", image), "wb") as fh:
                fh.write(upload["data"])
            product["product_image"] = image
            self.st["uploads"].append({"kind": "product", "file": image, "time": time.time(),
                                       "user_id": user["user_id"]})

    def addproduct(self, f, files):
        user = self.auth(f)
        pid = self.store.next_id("product")
        product = {"product_id": pid, "merchant_id": user["merchant_id"], "product_image": "",
                   "product_rsai": "N", "modifiers": [], "created": time.time()}
        self.product_fields(user, f, files, product)
        self.st["products"][str(pid)] = product
        self.store.save()
        return {"status": "1", "message": "Product created successfully.", "product_id": str(pid)}

    def updateproduct(self, f, files):
        """A product_image sent as text ("") keeps the image the product has."""
        user = self.auth(f)
        product = self.product_of(user, f.get("product_id", ""))
        work = json.loads(json.dumps(product))
        self.product_fields(user, f, files, work)
        product.update(work)
        self.store.save()
        return {"status": "1", "message": "Product updated successfully."}

    def deleteproduct(self, f, files):
        user = self.auth(f)
        p = self.product_of(user, f.get("product_id", ""))
        del self.st["products"][str(p["product_id"])]
        self.store.save()
        return {"status": "1", "message": "Product deleted successfully."}

    # --- modifier groups

    def groups(self, user):
        rows = [g for g in self.st["modifier_groups"].values() if g["merchant_id"] == user["merchant_id"]]
        return sorted(rows, key=lambda g: g["modifier_id"])

    def fetchmodifiergroup(self, f, files):
        """modifier_list = {group id: [one row per option]}; a group with no option has no row to
        carry its name, so it is left out."""
        user = self.auth(f)
        out = {}
        for g in self.groups(user):
            if g["options"]:
                out[str(g["modifier_id"])] = [
                    {"modifier_id": str(g["modifier_id"]), "modifier_name": g["modifier_name"],
                     "modifier_option_id": str(o["modifier_option_id"]),
                     "modifier_option_name": o["modifier_option_name"],
                     "modifier_option_price": money(o["modifier_option_price"]),
                     "modifier_option_default": o["modifier_option_default"]} for o in g["options"]]
        return {"status": "1", "modifier_list": out}

    def modifier_list(self, f):
        try:
            mods = json.loads(f.get("modifier_data", ""))["modifiers"]
        except (ValueError, KeyError, TypeError):
            raise Fail("The modifier groups could not be read.")
        for m in mods:
            if not str(m.get("modifier_name", "")).strip():
                raise Fail("Every modifier group needs a name.")
        return mods

    def save_group(self, user, gid, m):
        g = self.st["modifier_groups"].get(gid)
        if g is None or g["merchant_id"] != user["merchant_id"]:
            gid = str(self.store.next_id("modifier_group"))
            g = {"modifier_id": int(gid), "merchant_id": user["merchant_id"], "options": []}
            self.st["modifier_groups"][gid] = g
        g["modifier_name"] = str(m["modifier_name"]).strip()
        g["options"] = self.store.make_options(g["options"], m.get("modifier_options", []))
        return g

    def savemodifiergroupnew(self, f, files):
        """The whole set of the merchant's groups: groups not sent any more are removed."""
        user = self.auth(f)
        mods = self.modifier_list(f)
        kept = set()
        for m in mods:
            kept.add(self.save_group(user, str(m.get("modifier_id", "") or ""), m)["modifier_id"])
        for g in self.groups(user):
            if g["modifier_id"] not in kept:
                del self.st["modifier_groups"][str(g["modifier_id"])]
        self.store.save()
        return {"status": "1", "message": "Modifier groups saved successfully."}

    def savemodifiergroupsinglenew(self, f, files):
        user = self.auth(f)
        mods = self.modifier_list(f)
        if len(mods) != 1:
            raise Fail("Send one modifier group.")
        g = self.save_group(user, str(mods[0].get("modifier_group_id", "") or ""), mods[0])
        self.store.save()
        return {"status": "1", "message": "Modifier group saved successfully.",
                "modifier_group_id": str(g["modifier_id"])}

    # --- saved orders

    def saveorder(self, f, files):
        user = self.auth(f)
        products = self.order_lines(f.get("orderinfo", ""))
        info = json.dumps({"products": products})
        cart, keypad = num(f.get("cart_price"), 0.0), num(f.get("keypad_price"), 0.0)
        oid = f.get("saved_order_id", "")
        order = self.st["orders"].get(oid)
        if order is None or order["merchant_id"] != user["merchant_id"]:
            oid = str(self.store.next_id("saved_order"))
            m = self.merchant(user)
            m["order_seq"] = m.get("order_seq", 0) + 1
            order = {"saved_id": int(oid), "merchant_id": user["merchant_id"], "created": time.time(),
                     "saved_number": "S%d-%04d" % (user["merchant_id"], m["order_seq"])}
            self.st["orders"][oid] = order
        order.update({"user_id": user["user_id"], "info": info, "cart_price": cart, "keypad_price": keypad,
                      "updated": time.time()})
        self.store.save()
        return {"status": "1", "message": "Order saved successfully.", "reference": order["saved_number"],
                "saved_order_id": oid}

    def fetchorder(self, f, files):
        user = self.auth(f)
        tz = zone(f.get("timezone"))
        rows = sorted((o for o in self.st["orders"].values() if o["merchant_id"] == user["merchant_id"]),
                      key=lambda o: o["updated"], reverse=True)
        return {"status": "1", "orders": [
            {"saved_id": str(o["saved_id"]), "saved_number": o["saved_number"], "saved_info": o["info"],
             "saved_price": money(o["cart_price"]), "keypad_price": money(o["keypad_price"]),
             "saved_datetime": fmt_dt(o["updated"], tz)} for o in rows]}

    def deleteorder(self, f, files):
        user = self.auth(f)
        order = self.st["orders"].get(f.get("saved_order_id", ""))
        if order is None or order["merchant_id"] != user["merchant_id"]:
            raise Fail("Order not found.")
        del self.st["orders"][str(order["saved_id"])]
        self.store.save()
        return {"status": "1", "message": "Order deleted successfully."}

    # --- passes

    def findbylastname(self, f, files):
        user = self.auth(f)
        q = f.get("search", "").strip().lower()
        if not q:
            raise Fail("Please enter a last name.")
        hits = [p for p in self.st["passes"].values() if p["merchant_id"] == user["merchant_id"]
                and (p["parent_last"].lower().startswith(q) or p["child_last"].lower().startswith(q))]
        return {"status": "1", "data": {"total": str(len(hits)), "passes": [
            {"parent_first": p["parent_first"], "parent_last": p["parent_last"], "child_first": p["child_first"],
             "child_last": p["child_last"], "barcode": p["barcode"]} for p in hits]}}

    def validatepass(self, f, files):
        """Redeems one use of the pass and records it as a coupon payment (checkout O)."""
        user = self.auth(f)
        code = f.get("pass", "").strip()
        found = [p for p in self.st["passes"].values() if p["merchant_id"] == user["merchant_id"]
                 and code and code in (p["account"], p["barcode"])]
        if not found:
            raise Fail("Pass not found.")
        p = found[0]
        if p["uses_left"] <= 0:
            raise Fail("This pass has no uses left.")
        product = self.st["products"].get(f.get("product_id", ""))
        details = ""
        if product is not None and product["merchant_id"] == user["merchant_id"]:
            details = json.dumps({"products": [{"product_id": str(product["product_id"]),
                                                "product_name": product["product_name"], "product_quantity": 1,
                                                "product_image": product["product_image"],
                                                "product_price": str(num(f.get("product_price"), 0.0)),
                                                "modifiers": []}]})
        fields = dict(f, product_details=details, payment_reference=p["barcode"], card_number=p["account"])
        rec = self.record_payment(fields, user, self.merchant(user)["merchant_payment_gateway"], "S",
                                  {"keypad_price": 0.0})
        p["uses_left"] -= 1
        p["redemptions"].append({"payment_id": rec["payment_id"], "time": rec["created"]})
        self.store.save()
        return {"status": "1", "message": "Pass redeemed successfully.", "uses_left": str(p["uses_left"]),
                "payment_id": str(rec["payment_id"])}

    # --- support

    def uploadlogs(self, f, files):
        user = self.auth(f)
        upload = files.get("merchant_logs")
        if not upload or not upload["data"]:
            raise Fail("No log file was sent.")
        name = "%s-%s" % (time.strftime("%Y%m%d-%H%M%S"), os.path.basename(upload["filename"]) or "log.txt")
        with open(os.path.join(self.store.upload_dir("logs"), name), "wb") as fh:
            fh.write(upload["data"])
        self.st["uploads"].append({"kind": "logs", "file": name, "time": time.time(), "user_id": user["user_id"]})
        self.store.save()
        return {"status": "1", "message": "Logs uploaded successfully."}


# Paths whose screens read "auth" without checking it is there (strict); a failure there carries
# auth "T". Elsewhere the key is left out, as some screens show "message" only when it is absent.
STRICT = {"updatetipsetting", "updateconfigsetting", "updatetaxsetting", "updatereceiptformat",
          "updatesignaturesetting", "updatesecuritysetting", "updatereceiptsetting", "setpin"}

PATHS = ["login", "forgotpassword", "setpin", "changepassword", "fetchusersettings",
         "updatetipsetting", "updateconfigsetting", "updatetaxsetting", "updatereceiptformat",
         "updatesignaturesetting", "updatesecuritysetting", "updatereceiptsetting",
         "makepayment", "makepaymentworldnet", "makepaymentpax", "updatesignature", "sendreceipt",
         "paymenthistory", "paymentsearch", "paymentdetails", "voidtransaction", "adjusttip",
         "batchhistory", "batchsearch", "batchdetails", "batchdetailssearch", "batchprint",
         "batchclose", "allbatchclose", "getcategory", "addcategory", "updatecategory",
         "deletecategory", "updatecategoryorder", "fetchproducts", "searchproducts",
         "fetchproductdetails", "addproduct", "updateproduct", "deleteproduct",
         "fetchmodifiergroup", "savemodifiergroupnew", "savemodifiergroupsinglenew",
         "saveorder", "fetchorder", "deleteorder", "validatepass", "findbylastname", "uploadlogs"]


def call(api, path, fields, files):
    """Runs one endpoint; the reply as a dict."""
    try:
        return getattr(api, path)(fields, files)
    except AuthFail:
        return {"status": "0", "auth": "F", "message": "Your session has expired. Please log in again.",
                "error": "Your session has expired. Please log in again."}
    except Exception as e:  # a Fail, or a request this server could not read
        if not isinstance(e, Fail):
            traceback.print_exc()
            e = Fail("The request could not be processed.")
        reply = {"status": "0", "message": str(e)}
        if path in STRICT:
            reply["auth"] = "T"
        if path == "setpin":
            reply["error"] = str(e)
        return reply
