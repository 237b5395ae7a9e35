#!/usr/bin/env python3
"""Stand-in for a shop's server (the real one can't be had here): the JSON-over-HTTP API that
LiveApi, SyncService, OutboxDelivery, AccessRevocation and AndroidPush call, on plain http at
127.0.0.1. Accounts, points, staff, products and chats come from shop_data.json; state is kept
in memory. Lines typed on standard input add events while it runs:
  message <shopId> <threadId> <text>   a new customer message
  order <shopId>                       a new order, handed once to the order ring
  devices <shopId>                     the push devices registered with that point
Run: python3 stubs/server/shop_server.py <port>"""
import json, os, secrets, sys, threading, uuid, zlib, struct
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "shop_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
SHOPS = {shop["id"]: shop for shop in DATA["shops"]}
LOCK = threading.Lock()
SESSIONS = {}  # cookie value -> session
PENDING = {shop: [] for shop in SHOPS}  # orders not yet handed to the order ring
DEVICES = {}  # push device id -> {shop, token}
NEXT_ORDER = [1000]


def now(days=0):
    moment = datetime.now(timezone.utc) + timedelta(days=days)
    return moment.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (moment.microsecond // 1000)


def message(side, text, created):
    return {"id": str(uuid.uuid4()), "side": side, "text": text, "createdAt": created}


THREADS = {}  # shop id -> thread id -> thread
for shop_id, threads in DATA["threads"].items():
    THREADS[shop_id] = {}
    for seed in threads:
        thread = dict(seed, messages=[], read=seed.get("read", 0), requests={})
        for item in seed["messages"]:
            stored = message(item["side"], item["text"], item["createdAt"])
            if "photoDays" in item:
                expires = datetime.now(timezone.utc) + timedelta(days=item["photoDays"])
                stored["photo"] = {"expiresAt": int(expires.timestamp() * 1000)}
            thread["messages"].append(stored)
        thread["updatedAt"] = thread["messages"][-1]["createdAt"]
        THREADS[shop_id][thread["id"]] = thread


def public(thread):
    unread = sum(1 for item in thread["messages"][thread["read"]:] if item["side"] == "buyer")
    return {"id": thread["id"], "orderId": thread["orderId"], "updatedAt": thread["updatedAt"],
            "canWrite": thread["canWrite"], "unread": unread, "buyerLabel": thread["buyerLabel"],
            "messages": thread["messages"]}


def png(color):
    """A 32x32 picture in one solid colour."""
    rows = b"".join(b"\x00" + bytes(color) * 32 for _ in range(32))
    chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Refused(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def account(phone, password):
    found = [item for item in DATA["accounts"] if item["phone"] == phone]
    if not found:
        raise Refused(404, "Номер не найден")
    for item in found:
        if item["password"] == password:
            return item
    # 403, not 401: the JVM's HttpURLConnection drops the body of a 401 answer to a streamed POST,
    # and the sign-in form shows this message.
    raise Refused(403, "Неверный пароль")


def open_session(shop_id, role, name):
    cookie, session = secrets.token_hex(16), {"shop": shop_id, "role": role, "name": name,
                                              "csrf": secrets.token_hex(8), "accessCsrf": secrets.token_hex(8),
                                              "revokeToken": secrets.token_hex(16)}
    SESSIONS[cookie] = session
    return cookie, session


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_call(None)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            self.handle_call(json.loads(body or b"{}"))
        except json.JSONDecodeError:
            self.reply(400, {"error": "Неверный запрос"})

    def reply(self, status, body, cookie=None, kind="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", "inta_live=%s; Path=/; HttpOnly" % cookie)
        self.end_headers()
        self.wfile.write(data)

    def session(self, body):
        cookies = dict(part.strip().split("=", 1) for part in (self.headers.get("Cookie") or "").split(";") if "=" in part)
        session = SESSIONS.get(cookies.get("inta_live"))
        if session is None:
            raise Refused(401, "Войдите снова")
        if body is not None and self.headers.get("X-CSRF-Token") != session["csrf"]:
            raise Refused(403, "Неверный CSRF-токен")
        return session

    def handle_call(self, body):
        try:
            with LOCK:
                result = self.route(self.path.split("?", 1)[0], body)
            if isinstance(result, tuple):
                self.reply(200, *result)
            else:
                self.reply(200, result)
        except Refused as refused:
            self.reply(refused.status, {"error": refused.error})
        except (KeyError, TypeError, AttributeError):
            self.reply(400, {"error": "Неверный запрос"})

    def route(self, path, body):
        parts = path.strip("/").split("/")
        if path == "/api/v1/access/find":
            found = account(body["phone"], body["password"])
            shops = [{"id": shop, "name": SHOPS[shop]["name"]} for shop in found["shops"]]
            return {"role": found["role"], "workerShops" if found["role"] == "worker" else "shops": shops}
        if path in ("/api/v1/access/login", "/api/v1/access/connect"):
            if path.endswith("connect"):
                cookies = (self.headers.get("Cookie") or "").split("=", 1)
                previous = SESSIONS.get(cookies[-1])
                if previous is None or self.headers.get("X-CSRF-Token") != previous["accessCsrf"]:
                    raise Refused(401, "Войдите снова")
            shop_id = body["shopId"]
            if not any(item["role"] == "owner" and shop_id in item["shops"] and item["password"] == body["password"]
                       for item in DATA["accounts"]):
                raise Refused(403, "Неверный пароль")
            cookie, session = open_session(shop_id, "owner", "")
            return ({"session": {"shopId": shop_id, "shopName": SHOPS[shop_id]["name"], "csrf": session["csrf"]},
                     "csrf": session["accessCsrf"], "revokeToken": session["revokeToken"]}, cookie)
        if path == "/api/auth/login":
            staff = account(body["who"], body["pin"])
            if staff["role"] != "worker" or body["shopId"] not in staff["shops"]:
                raise Refused(403, "Нет доступа к точке")
            cookie, session = open_session(body["shopId"], "worker", staff["name"])
            return ({"shopId": body["shopId"], "shop": SHOPS[body["shopId"]]["name"], "csrf": session["csrf"],
                     "name": staff["name"]}, cookie)
        if path == "/api/v1/access/revoke":
            for cookie, session in list(SESSIONS.items()):
                if session["revokeToken"] == body["revokeToken"]:
                    del SESSIONS[cookie]
                    return {"ok": True}
            raise Refused(401, "Сессия не найдена")
        if len(parts) == 5 and parts[:3] == ["api", "v1", "store"] and parts[4] == "catalog":
            items = DATA["products"].get(parts[3], [])
            return {"items": [{"id": item["id"], "name": item["name"], "photos": ["/media/%s/%s.png" % (parts[3], item["id"])]}
                              for item in items]}
        if len(parts) == 3 and parts[0] == "media":
            for item in DATA["products"].get(parts[1], []):
                if item["id"] + ".png" == parts[2]:
                    return png(item["color"]), None, "image/png"
            raise Refused(404, "Нет такой картинки")
        session = self.session(body)
        shop_id = session["shop"]
        if path == "/api/v1/manage/session":
            return {"shopId": shop_id, "role": session["role"]}
        if path == "/api/v1/manage/logout":
            SESSIONS.pop(next(key for key, value in SESSIONS.items() if value is session))
            return {"ok": True}
        if path == "/api/v1/order-ring/android-pending":
            if session["role"] != "owner":
                raise Refused(403, "Только для владельца")
            orders, PENDING[shop_id] = PENDING[shop_id], []
            return {"orders": orders}
        if path == "/api/v1/manage/notifications/push":
            android = body["android"]
            if android.get("unsubscribe"):
                DEVICES.pop(android["device"], None)
            else:
                DEVICES[android["device"]] = {"shop": shop_id, "token": android["token"]}
            return {"ok": True}
        if parts[:4] == ["api", "v1", "manage", "customer-chats"]:
            threads = THREADS.get(shop_id, {})
            if len(parts) == 4:
                return {"draftScope": ["shop", SHOPS[shop_id]["scope"]],
                        "threads": [public(thread) for thread in threads.values()]}
            thread = threads.get(parts[4])
            if thread is None:
                raise Refused(404, "Переписка не найдена")
            action = parts[5] if len(parts) == 6 else ""
            if action == "message":
                if not thread["canWrite"]:
                    raise Refused(403, "Переписка закрыта")
                if not body["text"].strip():
                    raise Refused(400, "Пустое сообщение")
                if body["requestId"] not in thread["requests"]:
                    thread["messages"].append(message("shop", body["text"], now()))
                    thread["requests"][body["requestId"]] = True
                    thread["updatedAt"] = thread["messages"][-1]["createdAt"]
                return public(thread)
            if action == "read":
                thread["read"] = len(thread["messages"])
                return {"thread": public(thread)}
            if action == "" and body is None:
                return {"thread": public(thread)}
        raise Refused(404, "Не найдено")


def events():
    for line in sys.stdin:
        words = line.split(" ", 3)
        with LOCK:
            if words[0] == "message" and len(words) == 4 and words[2] in THREADS.get(words[1], {}):
                thread = THREADS[words[1]][words[2]]
                thread["messages"].append(message("buyer", words[3].strip(), now()))
                thread["updatedAt"] = thread["messages"][-1]["createdAt"]
                print("message", thread["messages"][-1]["id"], flush=True)
            elif words[0] == "order" and len(words) == 2 and words[1].strip() in PENDING:
                NEXT_ORDER[0] += 1
                PENDING[words[1].strip()].append({"id": str(NEXT_ORDER[0]), "createdAt": now()})
                print("order", NEXT_ORDER[0], flush=True)
            elif words[0] == "devices" and len(words) == 2:
                print("devices", *sorted(key for key, value in DEVICES.items() if value["shop"] == words[1].strip()), flush=True)
            else:
                print("unknown", line.strip(), flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    threading.Thread(target=events, daemon=True).start()
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
