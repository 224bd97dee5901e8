#!/usr/bin/env python3
"""
Stand-in for the app's web API, for runs and tests. It is not part of the app.

One server answers for every host the app calls:
  - the API host (HostSettings.apiBaseUrl):       /api/v2/...
  - the one-time barcode host (cloudRunBaseUrl):  /api/v2/otbcoupon/create, /api/v2/otbcoupon/stocks
  - the settings host (settingsBaseUrl):          /app-initial-setting/config.json
  - the JSON files that json_path names:          /json/... (the app strips the
    https://app.store-api.example prefix and fetches the rest from the API host)
  - images named in the data:                     /images/*.png (a plain placeholder PNG)
It keeps members, devices, tokens, coupons, campaigns, stamps, news, beacons and receipts in
memory, seeded from stubs/data/*.json, and answers in the shapes the app's result classes read
(Gson LOWER_CASE_WITH_UNDERSCORES, dates "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd" in Japan time,
failures {"success":false,"error":{"code":..,"message":..,"details":[..]}} with HTTP 200).
"{base}" in the data becomes this server's own http://127.0.0.1:PORT, and seed dates written
"@+7d", "@-1d 23:59:59", "@-3d date" or "@now" are taken relative to the time of (re)seeding.

Start:  python3 stubs/server/server.py PORT     (PORT 0 picks a free port)
        It prints "listening on http://127.0.0.1:PORT" once it accepts connections.

Control endpoints for runs and tests (the app never calls them):
  POST /_control/settings      JSON body merged into the settings JSON
  POST /_control/reset         everything back to the seed
  POST /_control/expire-token  {"app_id": "..."} expires that member's token (all when absent)
  GET  /_control/state         dump of the whole state
"""

import copy
import hashlib
import json
import os
import random
import re
import secrets
import struct
import sys
import threading
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data")
JST = timezone(timedelta(hours=9))
FMT = "%Y-%m-%d %H:%M:%S"
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
TOKEN_DAYS = 30

# エラーコード（アプリが見分けるもの: 401, 1001, 1401, 4404, 4501, 6401, 6402, 7004, 7014）
E_TOKEN, E_VALIDATION, E_DEVICE, E_NO_MEMBER, E_PIN = 401, 1001, 1002, 1404, 1301
E_OTHER_DEVICE, E_COUPON, E_OTB_EXPIRED = 1401, 4404, 4501
E_CAMPAIGN_NOT_FOUND, E_CAMPAIGN_CLOSED = 5404, 5001
E_RECEIPT_EXISTS, E_RECEIPT_LIMIT = 6401, 6402
E_BEACON, E_BEACON_CONTENTS = 7004, 7014


# ----- 日付 -----

def now():
    return datetime.now(JST).replace(tzinfo=None, microsecond=0)


def fmt(t):
    return t.strftime(FMT) if t else None


def parse(s):
    if not s:
        return None
    return datetime.strptime(s, FMT) if len(s) > 10 else datetime.strptime(s, "%Y-%m-%d")


REL = re.compile(r"^@(?:now|([+-]\d+)([dhm]))(?: (\d\d:\d\d:\d\d|date))?$")
UNITS = {"d": "days", "h": "hours", "m": "minutes"}


def resolve(v):
    """Turns seed dates such as "@+7d", "@-1d 23:59:59" and "@-3d date" into real dates."""
    if isinstance(v, dict):
        return {k: resolve(x) for k, x in v.items()}
    if isinstance(v, list):
        return [resolve(x) for x in v]
    if isinstance(v, str):
        m = REL.match(v)
        if m:
            n, unit, tail = m.groups()
            t = now() + (timedelta(**{UNITS[unit]: int(n)}) if n else timedelta())
            if tail == "date":
                return t.strftime("%Y-%m-%d")
            return t.strftime("%Y-%m-%d ") + tail if tail else fmt(t)
    return v


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return resolve(json.load(f))


def sha256(s):
    return hashlib.sha256(s.encode("utf-8")).hexdigest()


# ----- 画像 -----

def png(w, h, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def placeholder(name, query):
    """Same name, same colour; size by the kind of image unless ?w=&h= says otherwise."""
    digest = hashlib.md5(name.encode()).digest()
    rgb = tuple(128 + b // 2 for b in digest[:3])
    w, h = 320, 200
    if name.startswith("splash"):
        w, h = 360, 640
    elif name.startswith(("otb", "code", "appid", "sp_barcode", "pandora_code")):
        w, h, rgb = 480, 160, (250, 250, 250)
    w = int(query.get("w", [w])[-1])
    h = int(query.get("h", [h])[-1])
    return png(min(w, 2000), min(h, 2000), rgb)


# ----- 応答 -----

class ApiError(Exception):
    def __init__(self, code, message, details=None):
        super().__init__(message)
        self.code, self.message, self.details = code, message, details or []


def fail(code, message, details=None):
    raise ApiError(code, message, details)


def ok(**kw):
    return dict(success=True, error=None, **kw)


def need(p, *names):
    """Validation failure (1001) listing every required field that is empty."""
    missing = [{n: f"{n}は必須です"} for n in names if not p.get(n)]
    if missing:
        fail(E_VALIDATION, "入力内容に誤りがあります", missing)


def as_int(v, default=None):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


DETAIL_DEFAULTS = dict(
    name=None, image=None, pro_no=None, coupon_type=1, allow_set_use=1, code_image=None, available_type=2,
    available_time_s=None, available_time_e=None, ec_name=None, ec_url=None,
    howto_text="<p>お会計の際にレジでバーコードをご提示ください。</p>",
    shop_text="<p>全店舗でご利用いただけます。</p>", discount_text="", contact_image=None,
    expiration_datetime_s=None, expiration_datetime_e=None, remind_push_flg=1, remind_days_ago=1,
    coupon_category=None, coupon_new_category=None, subinfo=None)

CAMPAIGN_FIELDS = (
    "id", "name", "image", "campaign_id", "description", "course_id", "entry_state", "total_amount", "total_num",
    "disp_datetime_s", "disp_datetime_e", "cource_name", "lottery_type", "prize_type", "entry_datetime_s",
    "entry_datetime_e", "remaining_num", "progress", "allow_multi_entry", "entered_count", "entry_possible_count",
    "entry_limit_flg", "total_buy_amount", "buy_amount", "after_amount", "total_buy_num", "buy_num", "after_num",
    "conditions_cards", "entry_site_url", "subinfo", "multi_entry_limit_num", "purchase_history")

# 1: 10分, 4: 30分, 5: もぎり（スキャンまでの猶予）
USE_MINUTES = {1: 10, 4: 30, 5: 30}


# ----- 状態 -----

class State:
    def __init__(self):
        self.lock = threading.RLock()
        self.base = "http://127.0.0.1"
        self.reset()

    def reset(self):
        self.settings = load("settings.json")
        self.service = load("service.json")
        json_dir = os.path.join(DATA, "json")
        self.files = {"/json/" + n: load("json/" + n) for n in sorted(os.listdir(json_dir)) if n.endswith(".json")}
        self.stores = {s["aeon_id"]: s for s in self.files["/json/stores.json"]}
        cd = load("coupons.json")
        self.coupon_messages = (cd["coupon_select_message"], cd["coupon_select_message_supple"])
        self.catalog = {}
        for kind in ("coupon", "spcoupon"):
            for raw in cd[kind + "s"]:
                d = dict(DETAIL_DEFAULTS, **raw)
                d["image"] = d["image"] or f"{{base}}/images/{kind}_{d['id']}.png"
                d["code_image"] = d["code_image"] or f"{{base}}/images/code_{kind}_{d['id']}.png"
                d["coupon_category"] = d["coupon_category"] or d["coupon_new_category"]
                self.catalog[(kind, d["id"])] = d
        self.default_holdings = cd["holdings"]
        self.campaigns = []
        for raw in load("campaigns.json")["campaigns"]:
            row = {f: raw.get(f) for f in CAMPAIGN_FIELDS}
            row["conditions_cards"] = row["conditions_cards"] or []
            row["purchase_history"] = row["purchase_history"] or []
            row["prize_spcoupon_id"] = raw.get("prize_spcoupon_id")
            self.campaigns.append(row)
        self.remaining = {c["id"]: c["remaining_num"] for c in self.campaigns}
        self.default_stamps = load("stamps.json")["stamps"]
        self.default_news = load("news.json")["news"]
        self.beacons = {c["contents_id"]: c for c in load("beacons.json")["contents"]}
        seed = load("members.json")
        self.devices = {d["device_key"]: dict(d, app_id=None) for d in seed["devices"]}
        self.members, self.tokens = {}, {}
        for profile in seed["members"]:
            self.add_member(profile)
        self.receipts = [dict(r, registered_at=r.get("registered_at") or fmt(now() - timedelta(days=1)))
                         for r in self.service["receipts"]]
        self.splash_counts = {}
        self.news_seq = 800000

    # ----- 会員 -----

    def add_member(self, profile):
        m = copy.deepcopy(profile)
        m.setdefault("registered_at", fmt(now()))
        m.setdefault("push", {"push_coupon_flg": 1, "push_flyer_flg": 1, "push_campaign_flg": 1, "push_news_flg": 1})
        holdings = m.pop("coupons", None)
        m["coupons"] = []
        for h in (self.default_holdings if holdings is None else holdings):
            kind = "spcoupon" if h.get("spcoupon_id") else "coupon"
            self.add_holding(m, kind, h.get(kind + "_id"), **{k: v for k, v in h.items() if not k.endswith("coupon_id")})
        m["news"] = copy.deepcopy(m.get("news", self.default_news))
        m["stamps"] = copy.deepcopy(m.get("stamps", self.default_stamps))
        m["campaigns"] = copy.deepcopy(self.campaigns)
        m.setdefault("otb_history", [])
        m.setdefault("beacon_log", {})
        self.members[m["app_id"]] = m
        self.tokens[m["access_token"]] = m["app_id"]
        if m.get("device_key") in self.devices:
            self.devices[m["device_key"]]["app_id"] = m["app_id"]
        return m

    def new_token(self, m):
        if self.tokens.get(m["access_token"]) == m["app_id"]:
            del self.tokens[m["access_token"]]
        m["access_token"] = secrets.token_hex(20)
        m["expired_date"] = fmt(now() + timedelta(days=TOKEN_DAYS))
        self.tokens[m["access_token"]] = m["app_id"]

    def member_json(self, m):
        stores = [self.stores[i] for i in m["favorite_stores"] if i in self.stores]
        born = as_int(m.get("birth_yyyy"), now().year)
        age = now().year - born - (1 if now().month < as_int(m.get("birth_mm"), 1) else 0)
        keys = ("app_id", "favorite_stores", "access_token", "expired_date", "email", "mail_magazine_flg",
                "registered_at", "pin_code", "birth_yyyy", "birth_mm", "gender", "push", "credit_card_flg",
                "blue_waon_card_flg", "favorite_pref_id", "home_pref_id")
        return dict({k: m.get(k) for k in keys},
                    is_active=1, member_type=1, email_status=1 if m.get("email") else 0, push_flg=1,
                    code_image=f"{{base}}/images/appid_{m['app_id']}.png",
                    company_codes=sorted({s["company_code"] for s in stores}),
                    corporation_code=stores[0]["corporation_code"] if stores else None,
                    age=max(age, 0) // 10 * 10)

    def auth(self, p):
        """The member of access_token: 401 when unknown or expired, 1401 when moved to another device."""
        token = p.get("access_token") or ""
        app_id = self.tokens.get(token)
        if app_id == "moved":
            fail(E_OTHER_DEVICE, "他の端末でログインされています")
        m = self.members.get(app_id)
        if m is None or m["access_token"] != token:
            fail(E_TOKEN, "アクセストークンが無効です")
        if parse(m["expired_date"]) < now():
            fail(E_TOKEN, "アクセストークンの有効期限が切れています")
        return m

    def device(self, p):
        """The device of device_key, when app_uniq is sha256(request_time + device_key + secret key)."""
        d = self.devices.get(p.get("device_key") or "")
        if d is None:
            fail(E_DEVICE, "端末が登録されていません")
        if p.get("app_uniq") != sha256(str(p.get("request_time") or "") + d["device_key"] + d["secret_key"]):
            fail(E_DEVICE, "リクエストの署名が正しくありません")
        return d

    def member_of_device(self, p):
        d = self.device(p)
        m = self.members.get(p.get("app_id") or "")
        if m is None:
            fail(E_NO_MEMBER, "会員情報が見つかりません")
        if m["device_key"] != d["device_key"]:
            fail(E_OTHER_DEVICE, "他の端末でログインされています")
        return m

    def profile(self, p, require_store):
        """Profile fields of member/register and member/update; 1001 with details when invalid."""
        errors = []
        if p.get("gender") not in ("1", "2", "3"):
            errors.append({"gender": "性別を選択してください"})
        year, month = p.get("birthday_yyyy") or "", p.get("birthday_mm") or ""
        if not (year.isdigit() and len(year) == 4 and 1900 <= int(year) <= now().year):
            errors.append({"birthday_yyyy": "生まれた年を正しく入力してください"})
        if not (month.isdigit() and 1 <= int(month) <= 12):
            errors.append({"birthday_mm": "生まれた月を正しく入力してください"})
        for field, label in (("home_pref_id", "お住まいの都道府県"), ("favorite_pref_id", "お気に入り店舗の都道府県")):
            if not 1 <= as_int(p.get(field), 0) <= 47:
                errors.append({field: f"{label}を選択してください"})
        stores = []
        for field in ("favorite_store_id", "favorite2_store_id"):
            value = p.get(field) or ""
            if value == "" and (field == "favorite2_store_id" or not require_store):
                continue
            if as_int(value) not in self.stores:
                errors.append({field: "お気に入り店舗を選択してください"})
            else:
                stores.append(int(value))
        email = p.get("email") or ""
        if email and not EMAIL.match(email):
            errors.append({"email": "メールアドレスの形式が正しくありません"})
        if p.get("mail_magazine_flg") == "1" and not email:
            errors.append({"email": "メールマガジンの受信にはメールアドレスが必要です"})
        if errors:
            fail(E_VALIDATION, "入力内容に誤りがあります", errors)
        return dict(gender=int(p["gender"]), birth_yyyy=year, birth_mm="%02d" % int(month),
                    home_pref_id=int(p["home_pref_id"]), favorite_pref_id=int(p["favorite_pref_id"]),
                    favorite_stores=stores, email=email, mail_magazine_flg=as_int(p.get("mail_magazine_flg"), 0),
                    credit_card_flg=as_int(p.get("credit_card_flg"), 0),
                    blue_waon_card_flg=as_int(p.get("blue_waon_card_flg"), 0))

    # ----- クーポン -----

    def add_holding(self, m, kind, cid, **fields):
        d = self.catalog.get((kind, as_int(cid)))
        if d is None:
            return None
        h = dict(coupon_id=None, spcoupon_id=None, mem_coupon_id=1001 + len(m["coupons"]), read_flg=0,
                 favorite_flg=0, use_flg=0, expired_datetime=d["expiration_datetime_e"], check_flg=0,
                 use_datetime=None, group_num=1)
        h[kind + "_id"] = d["id"]
        h.update(fields)
        m["coupons"].append(h)
        return h

    def detail(self, h):
        return self.catalog[("spcoupon", h["spcoupon_id"]) if h["spcoupon_id"] else ("coupon", h["coupon_id"])]

    def holding(self, m, kind, cid):
        for h in m["coupons"]:
            if h[kind + "_id"] is not None and h[kind + "_id"] == as_int(cid):
                return h
        return None

    def held(self, m, p):
        """The holding that coupon_id or spcoupon_id names; 4404 when the member has none."""
        kind = "spcoupon" if p.get("spcoupon_id") else "coupon"
        h = self.holding(m, kind, p.get(kind + "_id"))
        if h is None:
            fail(E_COUPON, "クーポンが見つかりません")
        return h

    def usable(self, h):
        d, t = self.detail(h), now()
        start, end, expired = (parse(d["expiration_datetime_s"]), parse(d["expiration_datetime_e"]),
                               parse(h["expired_datetime"]))
        return not ((expired and expired < t) or (start and start > t) or (end and end < t))

    def mark_used(self, h, num=1):
        d, t = self.detail(h), now()
        h["use_datetime"] = fmt(t)
        if h["spcoupon_id"] and h["group_num"] > num:
            h["group_num"] -= num
            return
        h["use_flg"] = 1
        kind = d["available_type"]
        if kind in USE_MINUTES:
            h["expired_datetime"] = fmt(t + timedelta(minutes=USE_MINUTES[kind]))
        elif kind == 2:
            h["expired_datetime"] = min(t.strftime("%Y-%m-%d 23:59:59"), h["expired_datetime"] or "9999")

    def coupon_json(self, h):
        d = self.detail(h)
        expired = parse(h["expired_datetime"])
        remaining = max(0, int((expired - now()).total_seconds())) if expired else None
        return dict(h, remaining_seconds=remaining, is_new=h["read_flg"] == 0,
                    coupon=None if h["spcoupon_id"] else d, spcoupon=d if h["spcoupon_id"] else None)

    # ----- ビーコン / お知らせ -----

    def beacon_json(self, m, c, interval_flg, news_id):
        h = self.holding(m, "spcoupon", c["spcoupon_id"]) if c["spcoupon_id"] else None
        got = None if not c["spcoupon_id"] else (1 if h else 0)
        used = None if not c["spcoupon_id"] else (1 if h and h["use_flg"] == 1 else 0)
        keys = ("contents_id", "beacon_id", "localpush_message", "contents_type", "entry_site_url",
                "webview_contents", "spcoupon_id", "use_type")
        return ok(**{k: c[k] for k in keys}, interval_flg=interval_flg, coupon_get_flg=got,
                  coupon_use_flg=used, mem_news_id=news_id)

    def news_item(self, m, news_id):
        for n in m["news"]:
            if str(n["id"]) == str(news_id):
                return n
        return None


S = State()
ROUTES = []


def route(pattern):
    def register(fn):
        ROUTES.append((re.compile("^/api/v2/" + pattern + "$"), fn))
        return fn
    return register


# ----- 初期設定 -----

@route("maintenance")
def maintenance(p):
    return ok(title=S.settings["maintenance_title"], message=S.settings["maintenance_text"])


@route("service")
def service(p):
    if p.get("access_token"):
        S.auth(p)
    return ok(init=dict(S.service["init"], splash=S.service["splash"]))


@route("splash/count-regist")
def splash_count(p):
    S.auth(p)
    sid = as_int(p.get("id"))
    S.splash_counts[sid] = S.splash_counts.get(sid, 0) + 1
    return ok(count=S.splash_counts[sid])


# ----- デバイス -----

@route("device/register")
def device_register(p):
    need(p, "secret_key", "device_type")
    key = secrets.token_hex(16)
    S.devices[key] = dict(device_key=key, secret_key=p["secret_key"], device_type=p["device_type"], app_id=None)
    return ok(device_key=key)


@route("device/update")
def device_update(p):
    d = S.device(p)
    d.update(idfa=p.get("idfa"), firebase_id=p.get("firebase_id"))
    return ok(device_key=d["device_key"])


@route("device/appid")
def device_appid(p):
    d = S.device(p)
    if not d["app_id"] or d["app_id"] not in S.members:
        fail(E_NO_MEMBER, "この端末の会員情報が見つかりません")
    return ok(app_id=d["app_id"])


# ----- 会員 -----

@route("member/register")
def member_register(p):
    d = S.device(p)
    profile = S.profile(p, require_store=True)
    app_id = str(random.randint(10 ** 15, 10 ** 16 - 1))
    while app_id in S.members:
        app_id = str(random.randint(10 ** 15, 10 ** 16 - 1))
    m = S.add_member(dict(profile, app_id=app_id, pin_code="%04d" % random.randint(0, 9999),
                          device_key=d["device_key"], access_token=secrets.token_hex(20),
                          expired_date=fmt(now() + timedelta(days=TOKEN_DAYS))))
    return ok(member=S.member_json(m))


@route("member/token")
def member_token(p):
    m = S.member_of_device(p)
    if parse(m["expired_date"]) < now():
        S.new_token(m)
    return ok(member=S.member_json(m))


@route("member/pin-transition")
def member_pin_transition(p):
    d = S.device(p)
    m = S.members.get(p.get("app_id") or "")
    if m is None or m["pin_code"] != p.get("pin_code"):
        fail(E_PIN, "アプリIDまたはPINコードが正しくありません")
    if p.get("preview_flg") == "0" and m["device_key"] != d["device_key"]:
        # 旧端末のトークンは 1401 を返すようになる
        old = S.devices.get(m["device_key"])
        if old:
            old["app_id"] = None
        S.tokens[m["access_token"]] = "moved"
        m["device_key"], d["app_id"] = d["device_key"], m["app_id"]
        m["access_token"] = ""
        S.new_token(m)
    return ok(member=S.member_json(m))


@route("member/info")
def member_info(p):
    return ok(member=S.member_json(S.auth(p)))


@route("member/update")
def member_update(p):
    m = S.auth(p)
    m.update(S.profile(p, require_store=False))
    return ok(member=S.member_json(m))


@route("member/push")
def member_push(p):
    m = S.auth(p)
    for k in m["push"]:
        if p.get(k) not in (None, ""):
            m["push"][k] = as_int(p[k], 0)
    return ok(push=m["push"])


@route("member/unregister")
def member_unregister(p):
    m = S.auth(p)
    del S.members[m["app_id"]], S.tokens[m["access_token"]]
    if m["device_key"] in S.devices:
        S.devices[m["device_key"]]["app_id"] = None
    return ok()


# ----- レシート -----

@route("receipt/register")
def receipt_register(p):
    m = S.auth(p)
    sizes = {"register_no": 3, "receipt_no": 5, "shop_code": 8, "recorded_day": 6}
    bad = [{k: f"{k}が正しくありません"} for k, n in sizes.items() if not (p.get(k, "").isdigit() and len(p[k]) == n)]
    if bad:
        fail(E_VALIDATION, "レシートの内容が読み取れません", bad)
    key = {k: p[k] for k in sizes}
    if any(all(r[k] == v for k, v in key.items()) for r in S.receipts):
        fail(E_RECEIPT_EXISTS, "このレシートは登録済みです")
    today = now().strftime("%Y-%m-%d")
    mine = [r for r in S.receipts if r["app_id"] == m["app_id"] and r["registered_at"].startswith(today)]
    if len(mine) >= S.service["receipt_daily_limit"]:
        fail(E_RECEIPT_LIMIT, "本日のレシート登録の上限に達しました")
    S.receipts.append(dict(key, app_id=m["app_id"], registered_at=fmt(now())))
    return ok()


# ----- 店舗 / 動画 / ビーコンのバージョン -----

@route("store/version")
def store_version(p):
    return ok(store=S.service["store_version"])


@route(r"store/flyer/(\d+)/exists")
def store_flyer_exists(p, aeon_id):
    updated = S.service["flyers"].get(aeon_id)
    return ok(flyer=1 if updated else 0, last_updated_at=updated)


@route("movie/version")
def movie_version(p):
    return ok(**S.service["movie_version"])


@route("beacon/version")
def beacon_version(p):
    return ok(beacon=S.service["beacon_version"])


# ----- ビーコン -----

@route("beacon/contents")
def beacon_contents(p):
    m = S.auth(p)
    t = now()
    if p.get("mem_news_id"):
        n = S.news_item(m, p["mem_news_id"])
        c = S.beacons.get(n.get("contents_id")) if n else None
        if c is None:
            fail(E_COUPON, "コンテンツが見つかりません")
        if parse(c["contents_end"]) < t:
            fail(E_BEACON_CONTENTS, "コンテンツの公開期間が終了しました")
        return S.beacon_json(m, c, 1, n["id"])
    found = [c for c in S.beacons.values() if c["uuid"] == (p.get("uuid") or "").upper()
             and c["major"] == as_int(p.get("major")) and c["minor"] == as_int(p.get("minor"))]
    if not found:
        fail(E_BEACON, "ビーコンが見つかりません")
    c = found[0]
    if parse(c["contents_end"]) < t:
        fail(E_BEACON_CONTENTS, "ビーコンコンテンツが見つかりません")
    last = m["beacon_log"].get(c["contents_id"])
    if last and t - parse(last["at"]) < timedelta(minutes=c["interval_minutes"]):
        return S.beacon_json(m, c, 1, last["news_id"])
    S.news_seq += 1
    m["news"].append(dict(id=S.news_seq, type=6, news_id=None, coupon_id=None, campaign_id=None, stamp_id=None,
                          read_flg=0, send_datetime=fmt(t), title=c["title"], body=c["localpush_message"],
                          image=None, url=None, popup_flg=0, popup_image=None, popup_url=None, home_fix_flg=0,
                          home_fix_close_enable_flg=0, contents_id=c["contents_id"]))
    m["beacon_log"][c["contents_id"]] = {"at": fmt(t), "news_id": S.news_seq}
    return S.beacon_json(m, c, 0, S.news_seq)


@route("beacon/open-contents")
def beacon_open_contents(p):
    m = S.auth(p)
    n = S.news_item(m, p.get("mem_news_id"))
    if n is None:
        fail(E_COUPON, "コンテンツが見つかりません")
    n.setdefault("opened", []).append({"type": as_int(p.get("type")), "at": fmt(now())})
    return ok()


# ----- お知らせ -----

@route("news/stocks")
def news_stocks(p):
    m = S.auth(p)
    return ok(news=sorted(m["news"], key=lambda n: n["send_datetime"], reverse=True))


@route("news/(.+)/check")
def news_check(p, news_id):
    m = S.auth(p)
    news_id = unquote(news_id)
    if news_id == "news-all":
        for n in m["news"]:
            n["read_flg"] = 1
    elif news_id == "pandora":
        for s in m["stamps"]:
            if s.get("pandora"):
                # A pending rank-up takes effect; at rank 4 (gold) the rank is kept.
                if s["pandora"]["rank_state"] == 1:
                    s["pandora"]["rank"] = min(s["pandora"]["rank"] + 1, 4)
                s["pandora"]["rank_state"] = 0
    else:
        n = S.news_item(m, news_id)
        if n is None:
            fail(E_COUPON, "お知らせが見つかりません")
        n["read_flg"] = 1
    return ok(news=sorted(m["news"], key=lambda n: n["send_datetime"], reverse=True))


# ----- クーポン -----

@route("coupon/stocks")
def coupon_stocks(p):
    m = S.auth(p)
    main, supple = S.coupon_messages
    return ok(coupons=[S.coupon_json(h) for h in m["coupons"]],
              coupon_select_message=main, coupon_select_message_supple=supple)


@route("coupon/favorite")
def coupon_favorite(p):
    h = S.held(S.auth(p), p)
    h["favorite_flg"] = 1 if p.get("favorite_flg") == "1" else 0
    return ok(favorite_flg=h["favorite_flg"])


@route("coupon/use")
def coupon_use(p):
    h = S.held(S.auth(p), p)
    if not S.usable(h):
        fail(E_COUPON, "クーポンの有効期限が切れています")
    S.mark_used(h, as_int(p.get("group_num"), 1))
    return ok(coupons=[S.coupon_json(h)])


@route("coupon/break")
def coupon_break(p):
    h = S.held(S.auth(p), p)
    h.update(use_flg=1, expired_datetime=fmt(now()), use_datetime=h["use_datetime"] or fmt(now()))
    return ok(coupons=[S.coupon_json(h)])


@route("coupon/use-check")
def coupon_use_check(p):
    m = S.auth(p)
    result, valid = {}, 1
    for kind in ("coupon", "spcoupon"):
        ids = [i for i in (p.get(kind + "_ids") or "").split(",") if i.strip()]
        good = [i for i in ids if S.holding(m, kind, i) and S.usable(S.holding(m, kind, i))]
        valid &= len(good) == len(ids)
        result[kind + "_ids"] = ",".join(good)
    return ok(coupons=dict(valid=valid, **result))


def delivered_spcoupon(p):
    d = S.catalog.get(("spcoupon", as_int(p.get("spcoupon_id"))))
    if d is None or parse(d["expiration_datetime_e"]) < now():
        fail(E_COUPON, "クーポンの有効期限が切れています")
    return d


@route("coupon/delivery")
def coupon_delivery(p):
    m = S.auth(p)
    d = delivered_spcoupon(p)
    h = S.holding(m, "spcoupon", d["id"]) or S.add_holding(m, "spcoupon", d["id"])
    return ok(mem_spcoupon_id=h["mem_coupon_id"])


@route("coupon/get-status")
def coupon_get_status(p):
    m = S.auth(p)
    d = delivered_spcoupon(p)
    return ok(status=1 if S.holding(m, "spcoupon", d["id"]) else 0, spcoupon=d)


# ----- ワンタイムバーコード -----

@route("otbcoupon/create")
def otb_create(p):
    m = S.member_of_device(p)
    picked = [(S.holding(m, "coupon", i), 1) for i in p.get("coupon") or []]
    picked += [(S.holding(m, "spcoupon", s.get("id")), as_int(s.get("use_num"), 1)) for s in p.get("spcoupon") or []]
    if any(h is None or not S.usable(h) for h, _ in picked):
        fail(E_OTB_EXPIRED, "有効期限が切れているクーポンがあります")
    for h, num in picked:
        S.mark_used(h, num)
    otb = "9" + "".join(random.choice("0123456789") for _ in range(15))
    m["otb_history"].insert(0, dict(datetime=fmt(now()), image_path=[S.detail(h)["image"] for h, _ in picked],
                                    otb_string=otb, before_otb=p.get("before_otb")))
    return ok(otb_path=f"{{base}}/images/otb_{otb}.png", otb_string=otb)


@route("otbcoupon/stocks")
def otb_stocks(p):
    m = S.member_of_device(p)
    return ok(coupon_list=[{"datetime": e["datetime"], "image_path": e["image_path"]} for e in m["otb_history"]])


# ----- スタンプ / キャンペーン -----

@route("stamp/stocks")
def stamp_stocks(p):
    return ok(stamps=S.auth(p)["stamps"])


def campaign_json(row):
    return dict({k: row[k] for k in CAMPAIGN_FIELDS}, remaining_num=S.remaining[row["id"]])


@route("campaign/stocks")
def campaign_stocks(p):
    m = S.auth(p)
    cid = as_int(p.get("campaign_id"))
    return ok(campaigns=[campaign_json(r) for r in m["campaigns"] if cid is None or r["campaign_id"] == cid])


@route("campaign/entry")
def campaign_entry(p):
    m = S.auth(p)
    cid, course = as_int(p.get("campaign_id")), as_int(p.get("course_id"))
    rows = [r for r in m["campaigns"] if r["campaign_id"] == cid and (course is None or r["course_id"] == course)]
    if not rows:
        fail(E_CAMPAIGN_NOT_FOUND, "キャンペーンが見つかりません")
    row = rows[0]
    if row["entry_state"] != 1:
        fail(E_CAMPAIGN_CLOSED, "このキャンペーンには応募できません")
    # One entry counts every 口 the member may enter at once, so none is left and the entry closes.
    row["entered_count"] = (row["entered_count"] or 0) + (row["entry_possible_count"] or 1)
    row["entry_possible_count"] = 0
    row["entry_state"] = 2
    won = None
    left = S.remaining[row["id"]]
    if row["prize_spcoupon_id"] and (left is None or left > 0):
        h = S.holding(m, "spcoupon", row["prize_spcoupon_id"]) or S.add_holding(m, "spcoupon", row["prize_spcoupon_id"])
        won = h["spcoupon_id"]
        if left is not None:
            S.remaining[row["id"]] = left - 1
    return ok(prize_type=row["prize_type"], spcoupon_id=won)


# ----- 制御（実行・テスト用） -----

def control(path, body):
    if path == "/_control/settings":
        S.settings.update(body)
        return ok(settings=S.settings)
    if path == "/_control/reset":
        S.reset()
        return ok()
    if path == "/_control/expire-token":
        if body.get("app_id") and body["app_id"] not in S.members:
            return {"success": False, "error": {"code": E_NO_MEMBER, "message": "no such member", "details": []}}
        targets = [S.members[body["app_id"]]] if body.get("app_id") else list(S.members.values())
        for m in targets:
            m["expired_date"] = fmt(now() - timedelta(minutes=1))
        return ok(expired=[m["app_id"] for m in targets])
    if path == "/_control/state":
        return ok(settings=S.settings, devices=S.devices, members=S.members, tokens=S.tokens,
                  receipts=S.receipts, splash_counts=S.splash_counts, campaign_remaining=S.remaining)
    return None


def lenient_json(text):
    """otbcoupon/create's body writes before_otb unquoted, so a non-numeric value is quoted here."""
    try:
        return json.loads(text or "{}")
    except ValueError:
        fixed = re.sub(r'"before_otb":(.*)}\s*$', lambda g: '"before_otb":' + json.dumps(g.group(1)) + "}", text)
        return json.loads(fixed)


# ----- HTTP -----

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def send(self, status, data, ctype="application/json; charset=utf-8"):
        if not isinstance(data, bytes):
            data = (json.dumps(data, ensure_ascii=False).replace("{base}", S.base) + "\n").encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def answer(self):
        url = urlsplit(self.path)
        path, query = url.path, parse_qs(url.query, keep_blank_values=True)
        size = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(size).decode("utf-8") if size else ""
        try:
            with S.lock:
                self.dispatch(path, query, raw)
        except Exception as e:  # 想定外の失敗は 500 で返す（アプリでは HttpException になる）
            self.log_error("%s: %r", path, e)
            self.send(500, {"success": False, "error": {"code": 500, "message": str(e), "details": []}})

    def dispatch(self, path, query, raw):
        if path == "/app-initial-setting/config.json":
            return self.send(200, S.settings)
        if path.startswith("/images/"):
            return self.send(200, placeholder(path[len("/images/"):], query), "image/png")
        if path in S.files:
            return self.send(200, S.files[path])
        if path.startswith("/_control/"):
            result = control(path, json.loads(raw) if raw.strip() else {})
            return self.send(200 if result else 404, result or {"success": False})
        if path == "/api/v2/otbcoupon/create":
            params = {k: (v if isinstance(v, list) or v is None else str(v)) for k, v in lenient_json(raw).items()}
        else:
            params = {k: v[-1] for k, v in query.items()}
            if "json" not in (self.headers.get("Content-Type") or ""):
                params.update({k: v[-1] for k, v in parse_qs(raw, keep_blank_values=True).items()})
        for pattern, fn in ROUTES:
            match = pattern.match(path)
            if match:
                try:
                    return self.send(200, fn(params, *match.groups()))
                except ApiError as e:
                    return self.send(200, {"success": False,
                                           "error": {"code": e.code, "message": e.message, "details": e.details}})
        self.send(404, {"success": False, "error": {"code": 404, "message": "Not Found", "details": []}})

    def log_message(self, fmt_, *args):
        sys.stderr.write("[stub-api] " + (fmt_ % args) + "\n")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    S.base = "http://127.0.0.1:%d" % server.server_address[1]
    print("listening on " + S.base, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
