#!/usr/bin/env python3
"""Stand-in for the outside servers the LISA app calls (Python 3 standard library only, one process).

It stands in for:
  https://www.wholesale.example   the B2B API used by service.WarehouseService and its callers (login, Cognito
                                  identity token, password change, statistic, product search/scan/detail, outfits,
                                  orders, L2C pay, buyer list/groups/search/group search/detail/order)
  https://news.example            the news feed read by fragments.NewsFragment
  http://portal.example/vmp/      the visual merchandising portal shown by fragments.VMCFragment (HTTP Basic auth)
  https://img.wholesale.example   product, outfit and news images (any *.png/*.jpg path on any host: a generated PNG)
  https://de.vendor.example       the privacy page of bottomsheets.PrivacyBottomSheet
  https://play.google.com         the app-store page read by util.UpdateChecker
  https://cognito-identity.eu-central-1.amazonaws.com, https://sns.eu-central-1.amazonaws.com
                                  AWS Cognito GetCredentialsForIdentity and SNS endpoints/subscriptions (recorded)
Users, products, outfits, buyer catalogue, news, portal pages and app-store versions come from data.json beside
this file. Changes (passwords, orders, statistics, AWS endpoints) live in memory only.

Start: python3 server.py <statedir>. It writes into <statedir>: hosts (for -Djdk.net.hosts.file), key.pem/cert.pem
(a fresh self-signed certificate for HOSTS), truststore.p12 (password changeit), server.log, and ready once HTTPS
(127.0.0.1:443, env STUB_HTTPS_PORT) and HTTP (127.0.0.1:80, env STUB_HTTP_PORT) listen; env STUB_ADDRESS picks
another loopback address (e.g. 127.0.0.2) for the listeners and the hosts file.

Admin endpoints for tests (on www.wholesale.example, no credentials):
  GET  /admin/statistics           the recorded statistic requests [{"user","area","time"}]
  GET  /admin/orders               {"orders": {orderId: ...}, "buyerOrders": [...]}
  GET  /admin/aws                  {"endpoints": {arn: attributes}, "subscriptions": {arn: ...}, "calls": [...]}
  GET  /admin/user                 all users as stored now
  POST /admin/user                 JSON {"user": name, "authorizations": {..}, "passhash"|"password"|"name"|"country": ..}
                                   sets those fields (authorizations are merged; an unknown user is created)
  POST /admin/appstore             JSON {"package": id, "version": "X.Y.Z"} sets the app-store version
  POST /admin/stock                JSON {"gtin": code, "stock": n} sets the stock of the article size with that GTIN
  POST /admin/outage               JSON {"host": name, "status": 503} that host answers every request with the status
                                   (0: closes the connection unanswered, as an unreachable server; null: back up)
"""
import base64
import hashlib
import hmac
import json
import os
import re
import shutil
import ssl
import struct
import subprocess
import sys
import threading
import time
import traceback
import uuid
import zlib
from functools import lru_cache
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

HOSTS = ["www.wholesale.example", "img.wholesale.example", "news.example", "portal.example", "de.vendor.example",
         "play.google.com", "sns.eu-central-1.amazonaws.com", "cognito-identity.eu-central-1.amazonaws.com"]
ADDRESS = os.environ.get("STUB_ADDRESS", "127.0.0.1")
HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as _f:
    DATA = json.load(_f)
USERS = DATA["users"]
PRODUCTS = {p["code"]: p for p in DATA["products"]}
BUYER = {p["id"]: p for p in DATA["buyerProducts"]}
IMG = "https://img.wholesale.example/{size}/"
API_KEY = DATA["apiKey"]
SNS_NS = "http://sns.amazonaws.com/doc/2010-03-31/"
LOCK = threading.Lock()
STATE = {"statistics": [], "orders": {}, "buyerOrders": [], "endpoints": {}, "subscriptions": {}, "calls": [],
         "next": 1000, "outages": {}}
OUT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else "standin")


class Reply(Exception):
    """An answer; raised from deep inside a handler to end the request with it."""

    def __init__(self, status, body=b"", ctype="application/json; charset=utf-8", headers=(), reason=None):
        super().__init__(status)
        self.status, self.body, self.ctype, self.headers, self.reason = status, body, ctype, list(headers), reason


def js(obj, status=200, ctype="application/json; charset=utf-8", **kw):
    return Reply(status, json.dumps(obj, ensure_ascii=False).encode(), ctype, **kw)


def page(title, body, status=200, **kw):
    text = f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>{escape(title)}</title></head>\n" \
           f"<body>\n{body}\n</body></html>\n"
    return Reply(status, text.encode(), "text/html; charset=utf-8", **kw)


def problem(status, title, detail, **kw):
    """Error body of the B2B API (problem+json style; decodeBuyerRequestError reads detail)."""
    return js({"httpStatus": status, "title": title, "detail": detail}, status, **kw)


def sha1(text):
    return hashlib.sha1(text.encode()).hexdigest()


def ean13(first12):
    total = sum(int(c) * (3 if i % 2 else 1) for i, c in enumerate(first12))
    return first12 + str((10 - total % 10) % 10)


def b64url(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


# ---------------------------------------------------------------------------------------------- identities
def auth_key(user):
    """Value the app sends as X-Auth-Key on product detail (handed out by login as authKey)."""
    return hmac.new(API_KEY.encode(), b"auth:" + user.encode(), hashlib.sha256).hexdigest()[:32]


def identity(user):
    """Cognito identity id + OpenID token (JWT, HS256, valid one hour) for a user."""
    iid = "eu-central-1:" + str(uuid.uuid5(uuid.NAMESPACE_URL, "lisa-user:" + user))
    now = int(time.time())
    head = b64url(json.dumps({"alg": "HS256", "typ": "JWT", "kid": "stand-in"}).encode())
    body = b64url(json.dumps({"iss": "https://cognito-identity.amazonaws.com", "sub": iid, "aud": "eu-central-1:lisa",
                              "amr": ["authenticated"], "iat": now, "exp": now + 3600}).encode())
    sig = b64url(hmac.new(API_KEY.encode(), f"{head}.{body}".encode(), hashlib.sha256).digest())
    return {"identityId": iid, "token": f"{head}.{body}.{sig}"}


def jwt_claims(token):
    """Claims of a token made by identity(), or None if forged, malformed or expired."""
    try:
        head, body, sig = token.split(".")
        good = b64url(hmac.new(API_KEY.encode(), f"{head}.{body}".encode(), hashlib.sha256).digest())
        claims = json.loads(base64.urlsafe_b64decode(body + "=" * (-len(body) % 4)))
        return claims if hmac.compare_digest(sig, good) and claims["exp"] > time.time() else None
    except Exception:
        return None


# ---------------------------------------------------------------------------------------------- catalogue JSON
def color_json(code, c):
    sizes = [dict(s, available=s["stock"] > 0, pantsLength=s.get("pantsLength", "")) for s in c["sizes"]]
    return dict(c, id=f"{code}-{c['code']}", path=f"{IMG}{code}_{c['code']}.jpg",
                images=[f"{IMG}{code}_{c['code']}_{i}.jpg" for i in range(1, c.get("photos", 2) + 1)], deliverydate=c.get("deliverydate", ""),
                comingSoon=c.get("comingSoon", False), allSizesAvailable=all(s["available"] for s in sizes),
                sizes=sizes)


def product_json(p):
    stock = [s["stock"] > 0 for c in p["colors"] for s in c["sizes"]]
    availability = "full" if all(stock) else "partial" if any(stock) else "none"
    return dict(p, currency="EUR", trade="1", imagePath=f"{IMG}{p['code']}.jpg", hotseller=p.get("hotseller", False),
                deliverydate=p.get("deliverydate", ""), availability=availability, colors=[color_json(p["code"], c) for c in p["colors"]])


def find_color(p, code):
    return next((c for c in p["colors"] if c["code"] == code), None)


def product_lines(form):
    """productList[i][key]=value fields -> [{key: value}] in index order."""
    lines = {}
    for k, v in form.items():
        m = re.fullmatch(r"productList\[(\d+)\]\[(\w+)\]", k)
        if m:
            lines.setdefault(int(m.group(1)), {})[m.group(2)] = v
    return [lines[i] for i in sorted(lines)]


def quantity(line):
    try:
        q = int(line.get("quantity", ""))
    except ValueError:
        q = 0
    if q < 1:
        raise problem(400, "Bad Request", "Invalid quantity")
    return q


def check_store_line(line):
    """Validates one productList line of a store/consumer order; returns (product, colour, size, quantity)."""
    p = PRODUCTS.get(line.get("model_code"))
    c = p and find_color(p, line.get("color_code"))
    s = c and next((s for s in c["sizes"] if s["code"] == line.get("size_id")), None)
    if not s:
        raise problem(400, "Bad Request", f"Unknown article {line.get('model_code')}/{line.get('color_code')}/"
                                          f"{line.get('size_id')}")
    q = quantity(line)
    if q > s["stock"]:
        raise problem(409, "Conflict", f"{p['name']} {c['name']} {s['name']} is not available in this quantity")
    return p, c, s, q


# ---------------------------------------------------------------------------------------------- B2B endpoints
def login(user, form, h):
    u = USERS[user]
    return js({"authorizations": u["authorizations"], "customerEmployeeName": u["name"],
               "partnerCountryCode": u["country"], "authKey": auth_key(user), "cognito": identity(user)})


def cognito_token(user, form, h):
    return js(identity(user))


def change_password(user, form, h):
    new = form.get("newpass", "")
    ok = bool(re.fullmatch(r"[0-9a-f]{40}", new)) and new != USERS[user]["passhash"]
    if ok:
        with LOCK:
            USERS[user]["passhash"] = new
    return js({"success": ok})


def statistic(user, form, h):
    if not form.get("area"):
        raise problem(400, "Bad Request", "area missing")
    with LOCK:
        STATE["statistics"].append({"user": user, "area": form["area"], "time": int(time.time())})
    return js({})


def search(user, form, h):
    term = form.get("searchTerm", "").strip().lower()
    if not term:
        raise problem(400, "Bad Request", "searchTerm missing")
    return js({"products": [product_json(p) for p in PRODUCTS.values()
                            if term in p["name"].lower() or term in p["code"].lower()]})


def scan(user, form, h):
    gtin = form.get("gtin", "")
    for p in PRODUCTS.values():
        if any(s["gtin"] == gtin for c in p["colors"] for s in c["sizes"]):
            return js(product_json(p))
    raise problem(400, "Bad Request", f"No article with GTIN {gtin}", reason="Article not found")


def detail(user, form, h):
    p = PRODUCTS.get(form.get("model_code"))
    if not p:
        raise problem(404, "Not Found", f"No article {form.get('model_code')}")
    return js(product_json(p))


def outfits(user, form, h):
    """The outfits offered in the user's country (an outfit lists its countries)."""
    return js({"outfits": [dict(o, imagePath=f"{IMG}outfit-{o['id']}.jpg") for o in DATA["outfits"]
                           if USERS[user]["country"] in o["countries"]]})


L2C_FIELDS = ["customeremail"] + [f"customerAddress[{k}]" for k in
                                  ("firstName", "lastName", "streetName", "streetNumber", "street", "zipcode", "city",
                                   "country")]


def order(user, form, h):
    l2c = form.get("isL2C") == "1"
    if l2c and not USERS[user]["authorizations"].get("l2c"):
        raise problem(403, "Forbidden", "No authorization for consumer orders")
    missing = [k for k in ["customername"] + (L2C_FIELDS if l2c else []) if not form.get(k, "").strip()]
    lines = product_lines(form)
    if missing or not lines:
        raise problem(400, "Bad Request", "Missing: " + ", ".join(missing or ["productList"]))
    items = [check_store_line(line) for line in lines]
    with LOCK:
        STATE["next"] += 1
        n = STATE["next"]
        oid = ("L2C-" if l2c else "ST-") + str(n)
        STATE["orders"][oid] = {"orderId": oid, "user": user, "isL2C": l2c, "paid": False,
                                "language": h.headers.get("Accept-Language"),
                                "items": [{"model_code": p["code"], "color_code": c["code"], "size_id": s["code"],
                                           "quantity": q} for p, c, s, q in items],
                                "customer": {k: v for k, v in form.items() if k.startswith("customer")}}
    return js({"httpStatus": 200, "title": "OK", "detail": "", "orderId": oid, "gtin": ean13("21%010d" % n)})


def l2c_pay(user, form, h):
    o = STATE["orders"].get(form.get("orderId", ""))
    if not o or not o["isL2C"] or o["user"] != user:
        raise problem(400, "Bad Request", f"Unknown order {form.get('orderId')}")
    lines = product_lines(form)
    if [(x.get("model_code"), x.get("color_code"), x.get("size_id")) for x in lines] != \
            [(x["model_code"], x["color_code"], x["size_id"]) for x in o["items"]]:
        raise problem(400, "Bad Request", "Articles differ from the order")
    with LOCK:
        if o["paid"]:
            raise problem(409, "Conflict", f"Order {o['orderId']} is already paid")
        o["paid"] = True
    return js({"orderId": o["orderId"], "paid": True})


def buyer_list(user, form, h):
    return js({"title": DATA["buyerListTitle"],
               "products": [product_json(p) for p in BUYER.values() if p.get("hotseller")]})


def buyer_groups(user, form, h):
    return js({"productGroups": [{"id": g["id"], "name": g["name"]} for g in DATA["productGroups"]]})


def buyer_search(user, form, h, query):
    q = query.strip().lower()
    if not q:
        raise problem(400, "Bad Request", "Search text missing")
    return js({"products": [product_json(p) for p in BUYER.values()
                            if any(q in p[k].lower() for k in ("name", "number", "commoditygroup"))
                            or any(s["gtin"] == q for c in p["colors"] for s in c["sizes"])]})


def buyer_group(user, form, h, gid):
    g = next((g for g in DATA["productGroups"] if g["id"] == gid), None)
    if not g:
        raise problem(404, "Not Found", f"No product group {gid}")
    return js({"products": [product_json(BUYER[i]) for i in g["products"]]})


def buyer_detail(user, form, h, pid):
    if pid not in BUYER:
        raise problem(404, "Not Found", f"No article {pid}")
    return js(product_json(BUYER[pid]))


def buyer_order(user, form, h):
    lines = product_lines(form)
    if not lines:
        raise problem(400, "Bad Request", "Empty order")
    for line in lines:
        p = BUYER.get(line.get("model_id"))
        c = p and find_color(p, line.get("color_code"))
        if not c:
            raise problem(400, "Bad Request", f"Unknown article {line.get('model_id')}/{line.get('color_code')}")
        q = quantity(line)
        if line.get("unit") == "lot" and c.get("lotList"):
            need = [(s, q * lot) for s, lot in zip(c["sizes"], c["lotList"])]
        elif line.get("unit") == "pce":
            s = next((s for s in c["sizes"] if s["name"] == line.get("size")), None)
            if not s:
                raise problem(400, "Bad Request", f"Unknown size {line.get('size')} of {p['name']}")
            need = [(s, q)]
        else:
            raise problem(400, "Bad Request", f"{p['name']} cannot be ordered in unit {line.get('unit')}")
        short = [s["name"] for s, n in need if n > s["stock"]]
        if short:
            raise problem(409, "Conflict", f"{p['name']} {c['name']}: not enough stock in size {', '.join(short)}")
    with LOCK:
        STATE["next"] += 1
        oid = f"B-{STATE['next']}"
        STATE["buyerOrders"].append({"orderId": oid, "user": user, "language": h.headers.get("Accept-Language"),
                                     "lines": lines})
    return js({"orderId": oid})


B2B = "/api/b2b/"
ROUTES = {  # path (a trailing "/" takes the rest of the path as argument) -> (handler, authorization needed)
    "login": (login, None), "cognito/token": (cognito_token, None), "password/change": (change_password, None),
    "statistic": (statistic, None), "products/search": (search, None), "products/scan": (scan, None),
    "products/detail": (detail, None), "outfits": (outfits, None), "orders": (order, None),
    "orders/l2c/pay": (l2c_pay, None), "buyer/products": (buyer_list, "buyer"),
    "buyer/productgroups": (buyer_groups, "buyer"), "buyer/search/": (buyer_search, "buyer"),
    "buyer/productgroup/": (buyer_group, "buyer"), "buyer/product/": (buyer_detail, "buyer"),
    "buyer/orders": (buyer_order, "buyer"),
}
CHALLENGE = [("WWW-Authenticate", 'LoginForm realm="wholesale b2b"')]


def b2b(h, path):
    name, args = path[len(B2B):] if path.startswith(B2B) else "", []
    prefix = next((k for k in ROUTES if k.endswith("/") and name.startswith(k)), None)
    if prefix:
        name, args = prefix, [name[len(prefix):]]
    elif name not in ROUTES:
        raise problem(404, "Not Found", f"No endpoint {path}")
    if h.command != "POST":
        raise problem(405, "Method Not Allowed", "POST only")
    fn, needs = ROUTES[name]
    form = dict(parse_qsl(h.body, keep_blank_values=True))
    if name == "products/detail":
        key_ok = h.headers.get("X-Auth-Key") == auth_key(form.get("loginuser", ""))
    else:
        key_ok = h.headers.get("X-Api-Key") == API_KEY
    if not key_ok:
        raise problem(401, "Unauthorized", "Missing or wrong API key", headers=CHALLENGE)
    user = form.get("loginuser", "")
    if user not in USERS or form.get("loginpass") != USERS[user]["passhash"]:
        if name == "login":
            raise problem(403, "Forbidden", "Wrong user name or password")
        raise problem(401, "Unauthorized", "Wrong or missing credentials", headers=CHALLENGE)
    if needs and not USERS[user]["authorizations"].get(needs):
        raise problem(403, "Forbidden", "No booster access for this user")
    return fn(user, form, h, *args)


def admin(h, path):
    key = path[len("/admin/"):]
    with LOCK:
        if h.command == "GET" and key == "statistics":
            return js(STATE["statistics"])
        if h.command == "GET" and key == "orders":
            return js({"orders": STATE["orders"], "buyerOrders": STATE["buyerOrders"]})
        if h.command == "GET" and key == "aws":
            return js({k: STATE[k] for k in ("endpoints", "subscriptions", "calls")})
        if h.command == "GET" and key == "user":
            return js(USERS)
        if h.command == "POST" and key in ("user", "appstore", "outage", "stock"):
            req = json.loads(h.body or "{}")
            if key == "stock":
                sizes = [s for p in list(PRODUCTS.values()) + list(BUYER.values()) for c in p["colors"]
                         for s in c["sizes"] if s["gtin"] == req["gtin"]]
                for size in sizes:
                    size["stock"] = req["stock"]
                return js(sizes)
            if key == "outage":
                STATE["outages"][req["host"]] = req.get("status")
                return js(STATE["outages"])
            if key == "appstore":
                DATA["appStore"][req["package"]] = req["version"]
                return js(DATA["appStore"])
            u = USERS.setdefault(req["user"], {"passhash": "", "name": req["user"], "country": "DE",
                                               "authorizations": dict.fromkeys(("order", "buyer", "outfit", "vmc", "l2c"), False)})
            u["authorizations"] = dict(u["authorizations"], **req.get("authorizations", {}))
            u.update({k: req[k] for k in ("passhash", "name", "country") if k in req})
            if "password" in req:
                u["passhash"] = sha1(req["password"])
            return js(u)
    raise js({"error": "unknown admin request"}, 404)


# ---------------------------------------------------------------------------------------------- other hosts
def news(query):
    q = dict(parse_qsl(query, keep_blank_values=True))
    try:
        size, number = int(q.get("page[size]", "10")), int(q.get("page[number]", "1"))
    except ValueError:
        raise js({"errors": [{"status": "400", "title": "Bad page parameter"}]}, 400)
    brands = [k[len("filter["):-1] for k in q if k.startswith("filter[")]
    items = [n for n in DATA["news"] if not brands or n["attributes"]["brand"] in brands]
    chunk = items[max(number - 1, 0) * size:number * size] if size > 0 else []
    base = "https://news.example/api/v1/news/?" + "&".join([f"page[size]={size}"] + [f"filter[{b}]" for b in brands])
    more = number * size < len(items)
    return js({"meta": {"total": len(items), "page": number},
               "links": {"self": f"{base}&page[number]={number}", "next": f"{base}&page[number]={number + 1}"
                         if more else None},
               "data": [dict(n, type="news") for n in chunk]})


def portal(h, path):
    cfg = DATA["portal"]
    expected = "Basic " + base64.b64encode(f"{cfg['user']}:{cfg['password']}".encode()).decode()
    if h.headers.get("Authorization") != expected:
        raise page("Login required", "<p>Please log in.</p>", 401, headers=[("WWW-Authenticate", 'Basic realm="VMP"')])
    pages = cfg["pages"]
    p = pages.get(path[len("/vmp/"):].strip("/"))
    if p is None:
        raise page("Not found", "<p>No such page.</p>", 404)
    links = "\n".join(f'<li><a href="http://portal.example/vmp/{k}/">{escape(pages[k]["title"])}</a></li>'
                      for k in p["links"])
    img = f'<img src="http://portal.example/vmp/img/{path.strip("/").replace("/", "-")}.jpg" width="300">'
    return page(p["title"], f"<h1>{escape(p['title'])}</h1>\n<p>{escape(p['text'])}</p>\n{img}\n<ul>\n{links}\n</ul>")


PRIVACY = """<header>Vendor GmbH - navigation</header>
<main><h1>Privacy policy</h1>
<p>We process the personal data of consumer orders (name, address, e-mail) only to deliver the order.</p>
<p>Contact: privacy@vendor.example</p></main>
<div class="wrap-footer-breadcrumbs">Home / Privacy</div>
<div class="footer">Vendor GmbH</div>"""


def store(query):
    pkg = dict(parse_qsl(query)).get("id", "")
    version = DATA["appStore"].get(pkg)
    if not version:
        raise page("Not Found", "<p>We're sorry, the requested URL was not found on this server.</p>", 404)
    return page(f"LISA - Apps on Google Play", f"<h1>LISA</h1>\n<div>Current Version</div>"
                f"<span itemprop=\"softwareVersion\">{escape(version)}</span>\n<div>Package {escape(pkg)}</div>")


@lru_cache(maxsize=256)
def png(path):
    """A solid-colour PNG; the colour comes from the path, the size from a WxH path segment (capped)."""
    m = re.search(r"/(\d+)x(\d+)/", path)
    w, h = (int(m.group(1)), int(m.group(2))) if m else (64, 64)
    w, h = (max(1, w * 300 // max(w, h)), max(1, h * 300 // max(w, h))) if max(w, h) > 300 else (w, h)
    rgb = hashlib.md5(path.encode()).digest()[:3]

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = (b"\x00" + rgb * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------- AWS
def sns_error(status, code, message):
    xml = (f'<ErrorResponse xmlns="{SNS_NS}"><Error><Type>Sender</Type><Code>{code}</Code>'
           f'<Message>{escape(message)}</Message></Error><RequestId>{uuid.uuid4()}</RequestId></ErrorResponse>')
    return Reply(status, xml.encode(), "text/xml")


def sns(h):
    f = dict(parse_qsl(h.body, keep_blank_values=True))
    act = f.get("Action", "")
    attrs = {f[k]: f.get(k[:-3] + "value", "") for k in f if re.fullmatch(r"Attributes\.entry\.\d+\.key", k)}
    eps, subs = STATE["endpoints"], STATE["subscriptions"]
    result = None
    with LOCK:
        STATE["calls"].append({"service": "sns", "action": act, "params": f})
        if act == "CreatePlatformEndpoint":
            app, token = f.get("PlatformApplicationArn", ""), f.get("Token", "")
            if ":app/" not in app or not token:
                raise sns_error(400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn or Token")
            arn = next((a for a, e in eps.items() if e["Token"] == token and a.split("/")[1:3] == app.split("/")[1:3]),
                       None) or f"arn:aws:sns:eu-central-1:000000000000:endpoint/{app.split(':app/')[1]}/{uuid.uuid4()}"
            eps.setdefault(arn, {"Token": token, "Enabled": "true", **attrs})
            result = f"<EndpointArn>{escape(arn)}</EndpointArn>"
        elif act in ("GetEndpointAttributes", "SetEndpointAttributes"):
            ep = eps.get(f.get("EndpointArn"))
            if ep is None:
                raise sns_error(404, "NotFound", "Endpoint does not exist")
            ep.update(attrs)
            result = "<Attributes>" + "".join(f"<entry><key>{escape(k)}</key><value>{escape(v)}</value></entry>"
                                              for k, v in ep.items()) + "</Attributes>" if act[0] == "G" else None
        elif act == "Subscribe":
            topic, endpoint = f.get("TopicArn", ""), f.get("Endpoint", "")
            if f.get("Protocol") != "application" or endpoint not in eps or not topic.startswith("arn:aws:sns:"):
                raise sns_error(400, "InvalidParameter", "Invalid parameter: Protocol, Endpoint or TopicArn")
            arn = next((a for a, s in subs.items() if s["TopicArn"] == topic and s["Endpoint"] == endpoint),
                       None) or f"{topic}:{uuid.uuid4()}"
            subs[arn] = {"TopicArn": topic, "Protocol": "application", "Endpoint": endpoint}
            result = f"<SubscriptionArn>{escape(arn)}</SubscriptionArn>"
        elif act == "Unsubscribe":
            if subs.pop(f.get("SubscriptionArn"), None) is None:
                raise sns_error(404, "NotFound", "Subscription does not exist")
        else:
            raise sns_error(400, "InvalidAction", f"The action {act} is not valid for this endpoint")
    inner = f"<{act}Result>{result}</{act}Result>" if result is not None else ""
    xml = (f'<{act}Response xmlns="{SNS_NS}">{inner}<ResponseMetadata><RequestId>{uuid.uuid4()}</RequestId>'
           f'</ResponseMetadata></{act}Response>')
    return Reply(200, xml.encode(), "text/xml")


def cognito(h):
    ctype = "application/x-amz-json-1.1"
    target = h.headers.get("X-Amz-Target", "")
    try:
        req = json.loads(h.body or "{}")
    except ValueError:
        req = {}
    with LOCK:
        STATE["calls"].append({"service": "cognito-identity", "action": target.split(".")[-1], "params": req})
    if target != "AWSCognitoIdentityService.GetCredentialsForIdentity":
        raise js({"__type": "UnknownOperationException", "message": target}, 400, ctype,
                 headers=[("x-amzn-ErrorType", "UnknownOperationException")])
    claims = jwt_claims((req.get("Logins") or {}).get("cognito-identity.amazonaws.com", ""))
    if not claims or claims["sub"] != req.get("IdentityId"):
        raise js({"__type": "NotAuthorizedException", "message": "Invalid login token."}, 400, ctype,
                 headers=[("x-amzn-ErrorType", "NotAuthorizedException")])
    secret = hashlib.sha256(os.urandom(16)).hexdigest()
    return js({"IdentityId": req["IdentityId"],
               "Credentials": {"AccessKeyId": "ASIA" + secret[:16].upper(), "SecretKey": secret[16:56],
                               "SessionToken": b64url(os.urandom(48)), "Expiration": int(time.time()) + 3600}},
              ctype=ctype)


# ---------------------------------------------------------------------------------------------- HTTP plumbing
def route(h, host, path, query):
    if re.search(r"\.(png|jpe?g)$", path):
        return Reply(200, png(path), "image/png")
    if host == "www.wholesale.example":
        return admin(h, path) if path.startswith("/admin/") else b2b(h, path)
    if host == "news.example" and path == "/api/v1/news/":
        return news(query)
    if host == "portal.example" and path.startswith("/vmp/"):
        return portal(h, path)
    if host == "de.vendor.example" and path == "/datenschutz":
        return page("Privacy policy", PRIVACY)
    if host == "play.google.com" and path == "/store/apps/details":
        return store(query)
    if host.startswith("sns.") and h.command == "POST":
        return sns(h)
    if host.startswith("cognito-identity.") and h.command == "POST":
        return cognito(h)
    return page("Not found", f"<p>Nothing at {escape(host + path)}</p>", 404)


def log(line):
    with LOCK, open(os.path.join(OUT, "server.log"), "a", encoding="utf-8") as f:
        f.write(time.strftime("%H:%M:%S ") + line + "\n")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    scheme = "http"

    def log_message(self, fmt, *args):  # requests go to server.log instead
        pass

    def handle_any(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(n).decode("utf-8", "replace") if n else ""
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        path = unquote(url.path.encode("latin-1", "replace").decode("utf-8", "replace"))
        down = None if path.startswith("/admin/") else STATE["outages"].get(host)
        if down == 0:
            log(f"{self.scheme} {self.command} {host}{self.path} -> connection closed (outage)")
            self.close_connection = True
            return
        try:
            r = page("Service unavailable", "<p>Down for maintenance.</p>", down) if down else route(self, host, path, url.query)
        except Reply as e:
            r = e
        except Exception:
            log(traceback.format_exc())
            r = problem(500, "Internal Server Error", "stand-in failure")
        log(f"{self.scheme} {self.command} {host}{self.path} -> {r.status} body={self.body[:300]!r}")
        self.send_response(r.status, r.reason)
        for k, v in [("Content-Type", r.ctype), ("Content-Length", str(len(r.body))),
                     ("x-amzn-RequestId", str(uuid.uuid4()))] + r.headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(r.body)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


class HttpsHandler(Handler):
    scheme = "https"


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64  # listen backlog

    def handle_error(self, request, client_address):  # e.g. a client that rejected the certificate
        err = sys.exc_info()[1]
        log(f"connection error from {client_address[0]}: {type(err).__name__}: {err}")


def make_material():
    """hosts file, fresh self-signed certificate for HOSTS, PKCS12 trust store (password changeit)."""
    os.makedirs(OUT, exist_ok=True)
    for stale in ("ready", "server.log", "truststore.p12"):
        if os.path.exists(os.path.join(OUT, stale)):
            os.remove(os.path.join(OUT, stale))
    with open(os.path.join(OUT, "hosts"), "w") as f:
        f.write(ADDRESS + " localhost " + " ".join(HOSTS) + "\n")
    key, cert = os.path.join(OUT, "key.pem"), os.path.join(OUT, "cert.pem")
    san = ",".join(["DNS:" + h for h in HOSTS] + ["DNS:localhost", "IP:" + ADDRESS])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "2",
                    "-subj", "/CN=LISA stand-in", "-addext", "subjectAltName=" + san,
                    "-addext", "extendedKeyUsage=serverAuth", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    subprocess.run([shutil.which("keytool") or "keytool", "-importcert", "-noprompt", "-alias", "standin",
                    "-file", cert, "-keystore", os.path.join(OUT, "truststore.p12"), "-storetype", "PKCS12",
                    "-storepass", "changeit"], check=True, capture_output=True)
    return key, cert


def main():
    key, cert = make_material()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    https = Server((ADDRESS, int(os.environ.get("STUB_HTTPS_PORT", "443"))), HttpsHandler)
    # the TLS handshake happens lazily in the connection's thread, not in accept() on the serving thread
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    http = Server((ADDRESS, int(os.environ.get("STUB_HTTP_PORT", "80"))), Handler)
    for srv in (https, http):
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    with open(os.path.join(OUT, "ready"), "w") as f:
        f.write(f"{os.getpid()}\n")
    log(f"ready pid={os.getpid()} https={https.server_address} http={http.server_address}")
    print(f"stand-in pid={os.getpid()} https={https.server_address[1]} http={http.server_address[1]} dir={OUT}",
          flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
