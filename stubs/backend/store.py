# Stand-in for the merchant backend's storage (the server behind TcaAPI's URLs): the state of
# the stand-in server, kept as one JSON file in the data directory, with the uploaded files
# beside it. It starts from merchants.json.

import hashlib
import json
import os
import secrets
import shutil
import struct
import threading
import time
import zlib

SEED_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "merchants.json")

IMAGE_DIRS = ("merchantlogo", "product", "resellerlogo", "signature")


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(8)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt.encode("ascii"), 20000)
    return salt + "$" + digest.hex()


def check_password(password, stored):
    salt = stored.split("$", 1)[0]
    return secrets.compare_digest(hash_password(password, salt), stored)


def png_bytes(width, height, rgb):
    """A solid-colour PNG, used for the seeded logos."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def hex_rgb(colour):
    colour = colour.lstrip("#")
    return tuple(int(colour[i:i + 2], 16) for i in (0, 2, 4))


class Store:
    """All state behind one lock; every change is written out before the reply goes back."""

    def __init__(self, data_dir, reset=False):
        self.data_dir = os.path.abspath(data_dir)
        self.path = os.path.join(self.data_dir, "state.json")
        self.lock = threading.RLock()
        if reset:
            self.reset()
        elif os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.state = json.load(f)
        else:
            self.seed()

    def reset(self):
        """Back to the seed: what the tests start each case from."""
        for sub in ("images", "uploads"):
            shutil.rmtree(os.path.join(self.data_dir, sub), ignore_errors=True)
        if os.path.exists(self.path):
            os.remove(self.path)
        self.seed()

    # ------------------------------------------------------------------ files

    def image_path(self, kind, name):
        return os.path.join(self.data_dir, "images", kind, name)

    def upload_dir(self, kind):
        path = os.path.join(self.data_dir, "uploads", kind)
        os.makedirs(path, exist_ok=True)
        return path

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.state, f, ensure_ascii=False, indent=1)
        os.replace(tmp, self.path)

    def next_id(self, kind):
        seq = self.state["seq"]
        seq[kind] = seq.get(kind, 0) + 1
        return seq[kind]

    # ------------------------------------------------------------------ seed

    def seed(self):
        with open(SEED_FILE, encoding="utf-8") as f:
            seed = json.load(f)
        for kind in IMAGE_DIRS:
            os.makedirs(os.path.join(self.data_dir, "images", kind), exist_ok=True)
        self.state = {"seq": {}, "reseller": seed["reseller"], "merchants": {}, "users": {},
                      "categories": {}, "products": {}, "modifier_groups": {}, "orders": {},
                      "payments": {}, "batches": {}, "passes": {}, "receipts": [],
                      "outbox": [], "uploads": []}
        st = self.state
        reseller_logo = self.image_path("resellerlogo", seed["reseller"]["reseller_image"])
        with open(reseller_logo, "wb") as f:
            f.write(png_bytes(160, 60, hex_rgb(seed["reseller"]["reseller_color"])))
        with open(self.image_path("merchantlogo", "tcalogo.png"), "wb") as f:
            f.write(png_bytes(160, 60, hex_rgb(seed["reseller"]["reseller_color"])))
        now = time.time()
        for m in seed["merchants"]:
            mid = int(m["merchant_id"])
            st["seq"]["merchant"] = max(st["seq"].get("merchant", 0), mid)
            merchant = dict(seed["merchant_defaults"])
            merchant.update({k: v for k, v in m.items()
                             if k not in ("users", "categories", "modifier_groups", "passes")})
            merchant["merchant_id"] = mid
            st["merchants"][str(mid)] = merchant
            logo = self.image_path("merchantlogo", merchant["merchant_image"])
            with open(logo, "wb") as f:
                f.write(png_bytes(160, 60, hex_rgb(merchant["merchant_color_topbar"])))
            for u in m.get("users", []):
                uid = self.next_id("user")
                settings = dict(seed["user_defaults"])
                settings.update(u.get("settings", {}))
                st["users"][str(uid)] = {
                    "user_id": uid, "merchant_id": mid, "user_username": u["user_username"],
                    "user_name": u["user_name"], "user_email": u["user_email"],
                    "user_type": u["user_type"], "user_pin": u.get("user_pin", ""),
                    "password": hash_password(u["user_password"]), "tokens": [],
                    "settings": settings}
            for c in m.get("categories", []):
                cid = self.next_id("category")
                st["categories"][str(cid)] = {"category_id": cid, "merchant_id": mid,
                                              "category_name": c["category_name"],
                                              "category_order": len([x for x in st["categories"].values()
                                                                     if x["merchant_id"] == mid]) + 1}
                for p in c.get("products", []):
                    pid = self.next_id("product")
                    st["products"][str(pid)] = {
                        "product_id": pid, "merchant_id": mid, "category_id": cid,
                        "product_name": p["product_name"], "product_price": p["product_price"],
                        "product_image": "", "product_rsai": p.get("product_rsai", "N"),
                        "modifiers": [], "created": now}
                    self.set_product_modifiers(st["products"][str(pid)], p.get("modifiers", []))
            for g in m.get("modifier_groups", []):
                gid = self.next_id("modifier_group")
                st["modifier_groups"][str(gid)] = {
                    "modifier_id": gid, "merchant_id": mid, "modifier_name": g["modifier_name"],
                    "options": self.make_options([], g["modifier_options"])}
            for p in m.get("passes", []):
                xid = self.next_id("pass")
                rec = dict(p)
                rec.update({"pass_id": xid, "merchant_id": mid, "redemptions": []})
                st["passes"][str(xid)] = rec
        self.save()

    # ------------------------------------------------------------------ shared helpers

    def make_options(self, old_options, new_options):
        """Options keep their id when an option of the same name was there before."""
        by_name = {o["modifier_option_name"]: o["modifier_option_id"] for o in old_options}
        out = []
        for o in new_options:
            name = str(o.get("modifier_option_name", ""))
            oid = by_name.pop(name, None) or self.next_id("modifier_option")
            out.append({"modifier_option_id": oid, "modifier_option_name": name,
                        "modifier_option_price": float(str(o.get("modifier_option_price", 0) or 0).replace(",", "")),
                        "modifier_option_default": "Y" if o.get("modifier_option_default") == "Y" else "N"})
        return out

    def set_product_modifiers(self, product, modifiers):
        old = {m["modifier_name"]: m for m in product.get("modifiers", [])}
        out = []
        for m in modifiers:
            name = str(m.get("modifier_name", ""))
            prev = old.pop(name, None)
            group = str(m.get("modifier_group_id", "") or "")
            out.append({"modifier_id": prev["modifier_id"] if prev else self.next_id("product_modifier"),
                        "modifier_name": name,
                        "modifier_group_id": int(group) if group.isdigit() else "",
                        "options": self.make_options(prev["options"] if prev else [],
                                                     m.get("modifier_options", []))})
        product["modifiers"] = out

    def new_token(self, user):
        token = secrets.token_hex(20)
        user["tokens"] = (user["tokens"] + [token])[-20:]
        return token
