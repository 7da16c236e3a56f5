"""A small in-memory stand-in for the app's API server, used by the tests and the README's start command.
Not the real service: data lives in memory per signed-in user and is lost when it stops; no SMS is sent,
the sign-in code is printed as `code <identify> <code>` instead.
Usage: python3 stubs/api_server.py [port]   (port 0 = any free port; binds 127.0.0.1 only)
"""
import json
import secrets
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CHINA = timezone(timedelta(hours=8))
PAGE_SIZE = 50
PRODUCTS = [{"id": 1, "name": "月度会员", "price": 30},
            {"id": 2, "name": "季度会员", "price": 80},
            {"id": 3, "name": "年度会员", "price": 298}]

lock = threading.Lock()
codes = {}       # identify -> last code sent
users = {}       # identify -> user_id
tokens = {}      # token -> user_id
store = {}       # user_id -> that user's data
counters = {"user": 10000, "id": 0}


class Refused(Exception):
    pass


def log(*parts):
    print(*parts, flush=True)


def new_id():
    counters["id"] += 1
    return counters["id"]


def now():
    return datetime.now(CHINA).strftime("%Y-%m-%dT%H:%M:%S+08:00")


def num(f, key, default=0):
    value = f.get(key, "")
    return int(value) if value != "" else default


def found(table, f):
    item = table.get(num(f, "id"))
    if item is None:
        raise Refused("记录不存在")
    return item


def apply_sort(table, f):
    for entry in json.loads(f.get("data") or "[]"):
        item = table.get(int(entry.get("id", 0)))
        if item is not None:
            item["sort"] = int(entry.get("sort", 0))


def captcha_sms(f):
    identify = f.get("identify", "")
    if not identify:
        raise Refused("请输入手机号")
    code = "%06d" % secrets.randbelow(1000000)
    codes[identify] = code
    log("code", identify, code)
    return "验证码已发送", None


def user(f):
    if f.get("action") != "login":
        raise Refused("未知的操作")
    identify, code = f.get("identify", ""), f.get("code", "")
    if not identify or not code or codes.get(identify) != code:
        raise Refused("验证码错误")
    del codes[identify]
    if identify not in users:
        counters["user"] += 1
        users[identify] = counters["user"]
        store[counters["user"]] = {"folders": {}, "clients": {}, "types": {}, "sms": {}, "logs": []}
    token = secrets.token_hex(16)
    tokens[token] = users[identify]
    return "登录成功", {"user_id": users[identify], "identify": identify, "token": token}


def phone_type(f, data):
    folders, action = data["folders"], f.get("action")
    if action == "get":
        return "成功", list(folders.values())
    if action == "add":
        if not f.get("name"):
            raise Refused("文件夹名字不能为空")
        folder = {"id": new_id(), "name": f["name"], "sort": num(f, "sort")}
        folders[folder["id"]] = folder
        return "添加成功", None
    if action == "edit":
        if not f.get("name"):
            raise Refused("文件夹名字不能为空")
        found(folders, f)["name"] = f["name"]
        return "修改成功", None
    if action == "delete":
        folder_id = num(f, "id")
        folders.pop(folder_id, None)
        for cid in [c["id"] for c in data["clients"].values() if c["phone_type_id"] == folder_id]:
            del data["clients"][cid]
        return "删除成功", None
    if action == "sort":
        apply_sort(folders, f)
        return "排序成功", None
    raise Refused("未知的操作")


def new_client(data, phone, f, folder_id):
    c = {"id": new_id(), "phone": phone, "prefix": f.get("prefix", ""), "name": f.get("name", ""),
         "suffix": f.get("suffix", ""), "notes": f.get("notes", ""), "client_type_id": num(f, "client_type_id"),
         "phone_type_id": folder_id, "last_call_time": "0001-01-01T00:00:00Z", "last_call_duration": 0,
         "phoned": False}
    data["clients"][c["id"]] = c
    return c


def client(f, data):
    clients, action = data["clients"], f.get("action")
    ordered = sorted(clients.values(), key=lambda c: c["id"])
    if action == "get":
        if f.get("phone_type_id", "") != "":
            chosen = [c for c in ordered if c["phone_type_id"] == num(f, "phone_type_id")]
        elif f.get("client_type_id", "") != "":
            chosen = [c for c in ordered if c["client_type_id"] == num(f, "client_type_id")]
        elif f.get("phoned") == "true":
            chosen = [c for c in ordered if c["phoned"]]
        else:
            raise Refused("请选择文件夹或客户类型")
        start = (num(f, "page", 1) - 1) * PAGE_SIZE
        return "成功", chosen[max(start, 0):max(start, 0) + PAGE_SIZE]
    if action == "add":
        if not f.get("phone"):
            raise Refused("请输入号码")
        new_client(data, f["phone"], f, num(f, "phone_type_id"))
        return "添加成功", None
    if action == "edit":
        c = found(clients, f)
        if f.get("phone"):
            c["phone"] = f["phone"]
        for key in ("prefix", "name", "suffix", "notes"):
            c[key] = f.get(key, c[key])
        c["client_type_id"] = num(f, "client_type_id", c["client_type_id"])
        return "修改成功", None
    if action == "delete":
        clients.pop(num(f, "id"), None)
        return "删除成功", None
    if action == "insert":
        nums = [n.strip() for n in f.get("nums", "").split(",") if n.strip()]
        if not nums:
            raise Refused("请输入号码")
        folder_id = num(f, "phone_type_id")
        return "导入成功", [new_client(data, n, {}, folder_id) for n in nums]
    if action == "search":
        text = f.get("text", "")
        return "成功", [c for c in ordered
                        if any(text in c[k] for k in ("phone", "name", "prefix", "suffix", "notes"))]
    if action == "count":
        folder_id = num(f, "phone_type_id")
        return "成功", {"not_dialed": sum(1 for c in ordered if c["phone_type_id"] == folder_id and not c["phoned"])}
    raise Refused("未知的操作")


def client_type(f, data):
    types, action = data["types"], f.get("action")
    if action == "get":
        return "成功", sorted(types.values(), key=lambda t: (-t["sort"], t["id"]))
    if action == "add":
        if not f.get("name"):
            raise Refused("请输入客户类型")
        t = {"id": new_id(), "name": f["name"], "sort": num(f, "sort")}
        types[t["id"]] = t
        return "添加成功", None
    if action == "edit":
        t = found(types, f)
        if f.get("name"):
            t["name"] = f["name"]
        t["sort"] = num(f, "sort", t["sort"])
        return "修改成功", None
    if action == "delete":
        types.pop(num(f, "id"), None)
        return "删除成功", None
    if action == "sort":
        apply_sort(types, f)
        return "排序成功", None
    raise Refused("未知的操作")


def sms_template(f, data):
    sms, action = data["sms"], f.get("action")
    if action == "get":
        return "成功", sorted(sms.values(), key=lambda s: s["id"])
    if action in ("add", "edit") and not f.get("message"):
        raise Refused("请输入短信内容")
    if action == "add":
        s = {"id": new_id(), "message": f["message"]}
        sms[s["id"]] = s
        return "添加成功", None
    if action == "edit":
        found(sms, f)["message"] = f["message"]
        return "修改成功", None
    if action == "delete":
        sms.pop(num(f, "id"), None)
        return "删除成功", None
    raise Refused("未知的操作")


def call_log(f, data):
    logs, action = data["logs"], f.get("action")
    if action == "get":
        return "成功", logs[::-1]
    if action != "add":
        raise Refused("未知的操作")
    c = data["clients"].get(num(f, "client_id"))
    if c is None:
        raise Refused("客户不存在")
    duration, when = num(f, "duration"), now()
    c.update(phoned=True, last_call_time=when, last_call_duration=duration)
    last = next((r for r in reversed(logs) if r["client_id"] == c["id"]), None)
    if duration > 0 and last is not None and last["duration"] == 0:
        last["duration"] = duration
    else:
        logs.append({"id": new_id(), "client_id": c["id"], "phone": c["phone"], "time": when, "duration": duration})
    return "成功", None


def product(f, data):
    if f.get("action") != "get":
        raise Refused("未知的操作")
    return "成功", PRODUCTS


OPEN = {"captcha_sms": captcha_sms, "user": user}
SIGNED_IN = {"phone_type": phone_type, "client": client, "client_type": client_type,
             "sms_template": sms_template, "call_log": call_log, "product": product}


def answer(path, f, token):
    resource = path[len("/v1/"):] if path.startswith("/v1/") else ""
    with lock:
        try:
            if resource in OPEN:
                message, data = OPEN[resource](f)
            elif resource in SIGNED_IN:
                if token not in tokens:
                    return 1, "请重新登录", None
                message, data = SIGNED_IN[resource](f, store[tokens[token]])
            else:
                return 2, "未知的请求", None
        except Refused as e:
            return 2, str(e), None
        except (ValueError, TypeError, AttributeError):
            return 2, "参数错误", None
    return 0, message, data


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        fields = {k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()}
        status, message, data = answer(urlparse(self.path).path, fields, self.headers.get("token"))
        out = json.dumps({"status": status, "message": message, "data": data}, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    log("listening on http://127.0.0.1:%d/" % server.server_address[1])
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
