#!/usr/bin/env python3
"""Stand-in server for this build (not the real service).

It plays, on one HTTPS port, the app's six JSON-RPC backends (POST /auth, /prov, /account, /task,
/messageserver and /poi, each at /rest/jsonrpc.do) and the geocoding GET
(/maps/api/geocode/json?address=...), and it serves the member photos, deal icons and deal pages
whose URLs it hands out. Everything runs on an in-memory store seeded from data.json next to this
file; nothing is written back. Errors come as HTTP 200 with result.success false and
error{code,message}. Python 3 standard library only.

    python3 standin.py --cert cert.pem --key key.pem [--host 127.0.0.1] [--port 443] [--data data.json]
"""
import argparse
import base64
import copy
import hashlib
import json
import math
import os
import re
import secrets
import ssl
import struct
import sys
import threading
import time
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

INVALID_SESSION = "ERROR_INVALID_SESSION_ID"
AUTH_INVALID = "error.authentication.invalid"
TASK_STATUS = ("CREATED", "ASSIGNED", "DELIVERED", "ACCEPTED", "REJECTED", "INPROGRESS", "COMPLETED", "CANCELLED")
ALERT_TYPES = ("NOT_STARTED_BY_TIME", "NOT_COMPLETED_BY_TIME", "NOT_ACCEPTED_BY_TIME")
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


def now_ms():
    return int(time.time() * 1000)


class ApiError(Exception):
    def __init__(self, code, message, details=None):
        super().__init__(message)
        self.code, self.message, self.details = code, message, details

    def obj(self):
        e = {"code": self.code, "message": self.message}
        if self.details is not None:
            e["details"] = self.details
        return e


def as_id(v, what="id"):
    try:
        return int(str(v).strip().strip('"'))
    except (TypeError, ValueError):
        raise ApiError("ERROR_INVALID_PARAMETER", "Bad %s: %r" % (what, v))


def id_list(v):
    if v is None:
        return []
    if not isinstance(v, list):
        v = str(v).split(",")
    return [as_id(x) for x in v if str(x).strip().strip('"') != ""]


def norm_ptn(p):
    d = re.sub(r"\D", "", str(p or ""))
    return d[1:] if len(d) == 11 and d.startswith("1") else d


def png(rgb, size=48, shape="circle"):
    """A small PNG: one solid shape (circle or square) of colour rgb on white."""
    r = size / 2.0
    rows = []
    for y in range(size):
        row = bytearray(b"\x00")
        for x in range(size):
            inside = shape != "circle" or (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= (r - 1) ** 2
            row += bytes(rgb) if inside else b"\xff\xff\xff"
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def hex_rgb(s, fallback=(120, 120, 120)):
    try:
        s = s.lstrip("#")
        return tuple(int(s[i:i + 2], 16) for i in (0, 2, 4))
    except Exception:
        return fallback


def miles(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 3958.8 * 2 * math.asin(math.sqrt(min(1.0, a)))


class Store:
    """All state, guarded by one lock. Change stamps come from a strictly rising clock (ms)."""

    def __init__(self, data):
        self.lock = threading.RLock()
        self.clock = 0
        t0 = now_ms()
        self.base = data.get("publicBase", "https://api.service-host.example").rstrip("/")
        self.apps = data.get("apps", {})
        stamp = self.tick()
        self.companies = {c["id"]: dict(c, stamp=stamp) for c in data.get("companies", [])}
        self.users = {}
        for u in data.get("users", []):
            u = copy.deepcopy(u)
            fix = u.pop("fix", None)
            if fix:
                fix["gpsTime"] = t0 - 60000 * fix.pop("agoMin", 0)
            u.update(fix=fix, stamp=stamp, image=None, device=None, contactPtns=[],
                     firstLoginDate=t0 - 86400000 * 30)
            self.users[u["id"]] = u
        self.sessions = {}
        self.contacts = {}
        for a, b in data.get("contacts", []):
            self.contacts[(a, b)] = {"status": "NORMAL", "stamp": stamp}
            self.contacts[(b, a)] = {"status": "NORMAL", "stamp": stamp}
        self.groups = {}
        for g in data.get("chatGroups", []):
            self.groups[g["id"]] = {"id": g["id"], "name": g["name"], "creatorUserId": g["creatorUserId"],
                                    "members": list(g["memberList"]), "stamp": stamp}
        self.messages = []
        for m in data.get("messages", []):
            self.add_message(m["senderId"], m.get("receiverIdList"), m.get("chatGroupId"), m.get("content", ""),
                             m.get("messageType", 2), m.get("sendModel", 0), 0, t0 - 60000 * m.get("agoMin", 0))
        self.tasks, self.events = {}, []
        for t in data.get("tasks", []):
            t = copy.deepcopy(t)
            evs = t.pop("events", [])
            t["scheduledStartTime"] = t0 + 60000 * t.pop("scheduledStartInMin", 0)
            t["scheduledCompleteTime"] = t0 + 60000 * t.pop("scheduledCompleteInMin", 0)
            t["createTime"] = t0 - 60000 * (evs[0][2] if evs else 0)
            t["assignedTime"] = t["createTime"] if t.get("assignedTo") else 0
            t.setdefault("alertConfiguration", [])
            t.setdefault("startReminder", False)
            t["audience"] = {t["createdBy"], t.get("assignedTo") or t["createdBy"]}
            for name, uid, ago in evs:
                when = t0 - 60000 * ago
                self.events.append({"taskId": t["id"], "userId": uid, "event": name, "eventTime": when})
                if name == "STARTED":
                    t["actualStartTime"] = when
            t["updateTime"] = stamp
            self.tasks[t["id"]] = t
        self.templates = data.get("templates", {})
        self.accounts = copy.deepcopy(data.get("fuelAccounts", []))
        for acct in self.accounts:
            for bg in acct["billGroups"]:
                inv = bg.get("invoice")
                if inv:
                    due = time.localtime((t0 / 1000) + 86400 * inv.pop("paymentDueDays", 0))
                    inv["paymentDueDate"] = time.strftime("%m/%d/%Y %I:%M:%S %p", due)
                for cu in bg["customers"]:
                    for card in cu["vehicles"]:
                        when = time.localtime(t0 / 1000 + 86400 * card.pop("lastTransactionDays", 0))
                        card["lastTransactionDate"] = time.strftime("%Y-%m-%dT%H:%M:%S", when)
        self.tokens = {}
        self.sites = copy.deepcopy(data.get("sites", []))
        for s in self.sites:
            pr = s.get("price")
            if pr:
                asof = t0 - 60000 * pr.pop("agoMin", 0)
                for k in ("unleaded", "unleadedPlus", "premium", "diesel"):
                    if k in pr:
                        pr[k + "Asof"] = asof
                pr.update(id=s["siteId"] * 10, siteId=s["siteId"])
        self.deals = copy.deepcopy(data.get("deals", []))
        for d in self.deals:
            d["startTime"] = t0 + 86400000 * d.pop("startDays", 0)
            d["endTime"] = t0 + 86400000 * d.pop("endDays", 0)
        self.places = data.get("places", [])

    def tick(self):
        with self.lock:
            self.clock = max(self.clock + 1, now_ms())
            return self.clock

    # ---- people -----------------------------------------------------------------------------
    def user(self, uid):
        u = self.users.get(uid)
        if u is None:
            raise ApiError("ERROR_NO_RECORD_USER", "No user with id %s" % uid)
        return u

    def find_login(self, name):
        name = (name or "").strip()
        for u in self.users.values():
            if u.get("deleted"):
                continue
            if (u.get("email") or "").lower() == name.lower() or (norm_ptn(name) and norm_ptn(u.get("ptn")) == norm_ptn(name)):
                return u
        return None

    def by_email(self, email):
        return next((u for u in self.users.values() if (u.get("email") or "").lower() == (email or "").strip().lower()), None)

    def by_ptn(self, ptn):
        return next((u for u in self.users.values() if norm_ptn(u.get("ptn")) == norm_ptn(ptn) and norm_ptn(ptn)), None)

    def image_url(self, u):
        return "%s/messageserver/image/user/%d.png?v=%d" % (self.base, u["id"], u["stamp"])

    def user_json(self, u):
        d = {k: u.get(k) for k in ("id", "email", "firstLoginDate", "emailVerified", "masterAdmin", "roles",
                                    "userName", "firstName", "lastName", "ptn", "deleted")}
        d.update(companyId=u.get("companyId") or 0, imageUrl=self.image_url(u),
                 emailVerified=bool(u.get("emailVerified")), masterAdmin=bool(u.get("masterAdmin")),
                 deleted=bool(u.get("deleted")), roles=u.get("roles") or ["WORKER"])
        if u.get("applicationVersion"):
            d["applicationVersion"] = u["applicationVersion"]
        return {k: v for k, v in d.items() if v is not None}

    def photo(self, u):
        if u.get("image"):
            return u["image"]
        return png(hex_rgb(u.get("color", ""), (90, 90, 160)), 64)

    def is_admin(self, u):
        return "ADMIN" in (u.get("roles") or []) or bool(u.get("masterAdmin"))

    def can_see(self, viewer, uid):
        other = self.users.get(uid)
        if other is None:
            return False
        same_company = viewer.get("companyId") and viewer.get("companyId") == other.get("companyId")
        contact = self.contacts.get((viewer["id"], uid), {}).get("status") == "NORMAL"
        return viewer["id"] == uid or bool(same_company) or contact

    def set_fix(self, u, gps):
        # A negative gpsTime is the app's placeholder for "no fix yet", not a position.
        if isinstance(gps, dict) and gps.get("latitude") is not None and gps.get("longitude") is not None \
                and not (isinstance(gps.get("gpsTime"), (int, float)) and gps["gpsTime"] < 0):
            fix = {k: gps[k] for k in ("latitude", "longitude", "gpsTime", "velocity", "accuracy", "altitude", "bearing")
                   if isinstance(gps.get(k), (int, float))}
            fix.setdefault("gpsTime", now_ms())
            u["fix"] = fix

    def login(self, p):
        u = self.find_login(p.get("loginName"))
        if u is None or u.get("password") != p.get("password"):
            raise ApiError("ERROR_INVALID_LOGIN", "The login name or password is incorrect.")
        sid = secrets.token_hex(16)
        self.sessions[sid] = u["id"]
        if isinstance(p.get("device"), dict):
            u["device"] = p["device"]
        if p.get("applicationVersion"):
            u["applicationVersion"] = p["applicationVersion"]
        if not u.get("firstLoginDate"):
            u["firstLoginDate"] = now_ms()
        user = self.user_json(u)
        if u.get("image"):
            user["image"] = base64.b64encode(u["image"]).decode()
        return {"sessionId": sid, "user": user}

    def session_user(self, ctx, sid=None):
        sid = sid if sid is not None else (ctx or {}).get("sessionId")
        uid = self.sessions.get(sid) if sid else None
        if uid is None or uid not in self.users:
            raise ApiError(INVALID_SESSION, "Your session has expired. Please sign in again.")
        return self.users[uid]

    def check_new_logins(self, emails, ptns):
        bad_e = [e for e in emails if not EMAIL_RE.match(e)]
        bad_p = [p for p in ptns if len(norm_ptn(p)) != 10]
        had_e = [e for e in emails if e not in bad_e and self.by_email(e)]
        had_p = [p for p in ptns if p not in bad_p and self.by_ptn(p)]
        dup_e = [e for i, e in enumerate(emails) if e.lower() in [x.lower() for x in emails[:i]]]
        dup_p = [p for i, p in enumerate(ptns) if norm_ptn(p) in [norm_ptn(x) for x in ptns[:i]]]
        details = {"invalidEmails": bad_e, "invalidPtns": bad_p,
                   "existingPtns": had_p + dup_p, "existedCompanyUserEmails": had_e + dup_e}
        if any(details.values()):
            raise ApiError("ERROR_INVALID_COMPANY_USER", "These accounts can't be added.", details)

    def new_user(self, **fields):
        uid = max(list(self.users) + [1000]) + 1
        u = {"id": uid, "email": None, "password": None, "ptn": None, "userName": None, "firstName": None,
             "lastName": None, "companyId": None, "roles": ["WORKER"], "masterAdmin": False,
             "emailVerified": False, "deleted": False, "fix": None, "image": None, "device": None,
             "contactPtns": [], "firstLoginDate": 0, "color": "#%06x" % (hash(uid) & 0x7F7F7F)}
        u.update(fields)
        u["stamp"] = self.tick()
        self.users[uid] = u
        return u

    # ---- team chat --------------------------------------------------------------------------
    def add_message(self, sender, receivers, group_id, content, mtype, model, duration, send_time=None):
        if int(model) == 1:
            g = self.groups.get(as_id(group_id, "chatGroupId"))
            if g is None or sender not in g["members"]:
                raise ApiError("ERROR_NO_RECORD_CHAT_GROUP", "You are not in this group.")
            to = [m for m in g["members"] if m != sender]
        else:
            to = [r for r in id_list(receivers) if r != sender]
            for r in to:
                self.user(r)
            if not to:
                raise ApiError("ERROR_INVALID_PARAMETER", "A message needs a receiver.")
        m = {"id": str(len(self.messages) + 1), "senderId": sender, "to": set(to), "received": set(),
             "chatGroupId": as_id(group_id) if int(model) == 1 else None, "content": content or "",
             "messageType": int(mtype or 2), "sendModel": int(model), "messageDuration": int(duration or 0),
             "sendTime": send_time or now_ms(), "stamp": self.tick()}
        self.messages.append(m)
        return m

    def contact_json(self, me, other_id, status):
        o = self.users[other_id]
        d = {"id": str(o["id"]), "email": o.get("email"), "firstName": o.get("firstName"), "lastName": o.get("lastName"),
             "userName": o.get("userName"), "ptn": o.get("ptn"), "imageUrl": self.image_url(o), "status": status,
             "image": base64.b64encode(self.photo(o)).decode()}
        return {k: v for k, v in d.items() if v is not None}

    def set_contact(self, a, b, status_a, status_b):
        st = self.tick()
        self.contacts[(a, b)] = {"status": status_a, "stamp": st}
        self.contacts[(b, a)] = {"status": status_b, "stamp": st}

    def sync_entries(self, u, since):
        uid = u["id"]
        msgs = [{"id": m["id"], "senderId": str(m["senderId"]), "content": m["content"], "messageType": m["messageType"],
                 "sendModel": m["sendModel"], "messageDuration": m["messageDuration"], "sendTime": m["sendTime"],
                 **({"chatGroupId": str(m["chatGroupId"])} if m["chatGroupId"] is not None else {})}
                for m in self.messages if uid in m["to"] and uid not in m["received"] and m["stamp"] > since]
        contacts = [self.contact_json(u, b, c["status"]) for (a, b), c in sorted(self.contacts.items())
                    if a == uid and b in self.users and (c["stamp"] > since or self.users[b]["stamp"] > since)]
        groups = [{"id": str(g["id"]), "name": g["name"], "creatorUserId": str(g["creatorUserId"]),
                   "memberList": list(g["members"])} for g in sorted(self.groups.values(), key=lambda g: g["id"])
                  if uid in g["members"]]
        return [{"method": "messageservice.getMessage", "success": True, "messageList": msgs},
                {"method": "messageservice.getContactList", "success": True, "contactList": contacts},
                {"method": "messageservice.getChatGroup", "success": True, "chatGroupList": groups}]

    def chat_sub(self, u, s):
        m = s.get("method")
        if m == "auth.deviceLogin":
            p = s["params"][0] if isinstance(s.get("params"), list) and s["params"] else s
            return self.login(p)
        if m == "messageservice.registerUser":
            return self.register(s)
        if u is None:
            raise ApiError(INVALID_SESSION, "Your session has expired. Please sign in again.")
        uid = u["id"]
        if m == "messageservice.sendMessage":
            msg = s.get("message") or {}
            r = self.add_message(uid, msg.get("receiverIdList"), msg.get("chatGroupId"), msg.get("content"),
                                 msg.get("messageType"), msg.get("sendModel", 0), msg.get("messageDuration"))
            return {"messageId": r["id"], "sendTime": r["sendTime"]}
        if m == "messageservice.markMessageReceived":
            ids = {str(x).strip('"') for x in (s.get("messageIdList") or [])}
            n = 0
            for msg in self.messages:
                if msg["id"] in ids and uid in msg["to"] and uid not in msg["received"]:
                    msg["received"].add(uid)
                    n += 1
            return {"markedCount": n}
        if m == "messageservice.searchAndAddContact":
            o = self.by_email(s.get("contactName")) or self.by_ptn(s.get("contactName"))
            if o is None or o.get("deleted"):
                raise ApiError("ERROR_NO_RECORD_USER", "Nobody has signed up with %s yet." % s.get("contactName"))
            if o["id"] == uid:
                raise ApiError("ERROR_ADD_SELF", "You can't add yourself as a contact.")
            mine = self.contacts.get((uid, o["id"]), {}).get("status")
            if mine == "NORMAL":
                return {"contactId": str(o["id"]), "status": mine}
            if mine == "PENDING_SELF_APPROVE":
                self.set_contact(uid, o["id"], "NORMAL", "NORMAL")
            else:
                self.set_contact(uid, o["id"], "PENDING_OTHER_APPROVE", "PENDING_SELF_APPROVE")
            return {"contactId": str(o["id"]), "status": self.contacts[(uid, o["id"])]["status"]}
        if m in ("messageservice.approveContactRequest", "messageservice.rejectContactRequest"):
            ok = m.endswith("approveContactRequest")
            for rid in id_list(s.get("requestorIdList")):
                if self.contacts.get((uid, rid), {}).get("status") != "PENDING_SELF_APPROVE":
                    raise ApiError("ERROR_NO_CONTACT_REQUEST", "There is no contact request from user %s." % rid)
                if ok:
                    self.set_contact(uid, rid, "NORMAL", "NORMAL")
                else:
                    self.set_contact(uid, rid, "REJECTED_BY_SELF", "REJECTED_BY_OTHER")
            return {}
        if m == "messageservice.createChatGroup":
            g = s.get("chatGroup") or {}
            name = (g.get("name") or "").strip()
            if not name:
                raise ApiError("ERROR_INVALID_PARAMETER", "A group needs a name.")
            members = [uid] + [x for x in id_list(g.get("memberList")) if x != uid]
            for x in members:
                self.user(x)
            gid = max(list(self.groups) + [300]) + 1
            self.groups[gid] = {"id": gid, "name": name, "creatorUserId": uid, "members": members, "stamp": self.tick()}
            return {"chatGroupId": gid}
        if m in ("messageservice.addUserToChatGroup", "messageservice.leaveChatGroup"):
            g = self.groups.get(as_id(s.get("chatGroupId"), "chatGroupId"))
            if g is None or uid not in g["members"]:
                raise ApiError("ERROR_NO_RECORD_CHAT_GROUP", "You are not in this group.")
            if m.endswith("leaveChatGroup"):
                g["members"].remove(uid)
                if not g["members"]:
                    del self.groups[g["id"]]
            else:
                for x in id_list(s.get("userIdList")):
                    self.user(x)
                    if x not in g["members"]:
                        g["members"].append(x)
            g["stamp"] = self.tick()
            return {"chatGroupId": g["id"]}
        if m == "messageservice.updateLocation":
            self.set_fix(u, s.get("gps"))
            gl = [{"userId": str(x), "gps": self.users[x]["fix"]} for x in id_list(s.get("userIdsNeedGetLatestGps"))
                  if self.can_see(u, x) and self.users[x].get("fix")]
            return {"gpsList": gl}
        if m == "messageservice.updateUser":
            nu = s.get("user") or {}
            if nu.get("id") not in (None, "") and as_id(nu["id"]) != uid:
                raise ApiError("ERROR_PERMISSION_DENIED", "You can only change your own profile.")
            self.apply_profile(u, nu, s.get("contactPtnList"))
            return {"user": self.user_json(u)}
        if m == "messageservice.updateContactPtnForUser":
            u["contactPtns"] = sorted({norm_ptn(p) for p in (s.get("contactPtnList") or []) if norm_ptn(p)})
            return {"contactPtnCount": len(u["contactPtns"])}
        raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % m)

    def apply_profile(self, u, nu, ptns=None):
        if nu.get("ptn") and norm_ptn(nu["ptn"]) != norm_ptn(u.get("ptn")):
            if self.by_ptn(nu["ptn"]):
                raise ApiError("ERROR_INVALID_PTN", "The phone number %s is already registered." % nu["ptn"])
            u["ptn"] = nu["ptn"]
        for k in ("userName", "firstName", "lastName"):
            if nu.get(k) is not None:
                u[k] = nu[k]
        if nu.get("image"):
            try:
                u["image"] = base64.b64decode(nu["image"])
            except Exception:
                pass
        if isinstance(nu.get("device"), dict):
            u["device"] = nu["device"]
        if ptns is not None:
            u["contactPtns"] = sorted({norm_ptn(p) for p in ptns if norm_ptn(p)})
        u["stamp"] = self.tick()

    def register(self, s):
        nu = s.get("user") or {}
        email, pw = (nu.get("email") or "").strip(), nu.get("password") or ""
        if not EMAIL_RE.match(email):
            raise ApiError("ERROR_INVALID_EMAIL", "%s is not a valid email address." % email)
        if len(pw) < 3:
            raise ApiError("ERROR_INVALID_PASSWORD", "The password is too short.")
        u = self.by_email(email)
        if u is not None and u.get("password") != pw:
            raise ApiError("ERROR_EMAIL_EXISTED", "%s is already registered." % email)
        if u is None:
            if nu.get("ptn") and self.by_ptn(nu["ptn"]):
                raise ApiError("ERROR_INVALID_PTN", "The phone number %s is already registered." % nu["ptn"])
            u = self.new_user(email=email, password=pw, ptn=nu.get("ptn"), emailVerified=False)
        self.apply_profile(u, nu, s.get("contactPtnList"))
        return {"user": self.user_json(u)}

    def batch(self, req):
        ctx = req.get("requestContext") or {}
        subs = [x for x in (req.get("params") or []) if isinstance(x, dict)]
        since = int(ctx.get("lastUpdateTime", -1) or 0)
        open_calls = ("messageservice.registerUser", "auth.deviceLogin")
        u = None
        if ctx.get("sessionId") in self.sessions:
            u = self.users.get(self.sessions[ctx["sessionId"]])
        if u is None and (since >= 0 or any(x.get("method") not in open_calls for x in subs)):
            e = ApiError(INVALID_SESSION, "Your session has expired. Please sign in again.")
            return {"success": False, "error": e.obj(), "responseList": []}
        out = []
        for s in subs:
            try:
                out.append(dict({"method": s.get("method"), "success": True}, **self.chat_sub(u, s)))
            except ApiError as e:
                out.append({"method": s.get("method"), "success": False, "error": e.obj()})
        res = {"success": True, "responseList": out}
        if since >= 0:
            out.extend(self.sync_entries(u, since))
            res["lastUpdateTime"] = self.clock
        return res

    # ---- tasks ------------------------------------------------------------------------------
    def task_json(self, t):
        return {k: v for k, v in t.items() if k != "audience"}

    def visible(self, u, t):
        return t["companyId"] == u.get("companyId") and (self.is_admin(u) or u["id"] in t["audience"])

    def get_task(self, u, tid):
        t = self.tasks.get(as_id(tid, "taskId"))
        if t is None or not self.visible(u, t):
            raise ApiError("ERROR_NO_RECORD_TASK", "No job with id %s" % tid)
        return t

    def add_event(self, t, uid, name, gps=None, note=None):
        e = {"taskId": t["id"], "userId": uid, "event": name, "eventTime": now_ms()}
        if note:
            e["note"] = note
        if isinstance(gps, dict) and gps.get("latitude") is not None:
            e["location"] = gps
        self.events.append(e)
        t["updateTime"] = self.tick()

    def task_fields(self, u, t, src):
        for k in ("name", "description", "referenceNumber", "scheduledStartTime", "scheduledCompleteTime",
                  "startReminder", "startReminderTime", "address"):
            if k in src:
                t[k] = src[k]
        if src.get("priority") in ("LOW", "NORMAL", "HIGH"):
            t["priority"] = src["priority"]
        if src.get("workflowType") in ("ONE_BUTTON", "TWO_BUTTONS"):
            t["workflowType"] = src["workflowType"]
        if "alertConfiguration" in src:
            t["alertConfiguration"] = [a for a in (src["alertConfiguration"] or [])
                                       if isinstance(a, dict) and a.get("alertType") in ALERT_TYPES]
        if not (t.get("name") or "").strip():
            raise ApiError("ERROR_INVALID_TASK", "A job needs a name.")
        to = as_id(src.get("assignedTo", t.get("assignedTo", 0)) or 0, "assignedTo")
        if to and (to not in self.users or self.users[to].get("companyId") != u.get("companyId")):
            raise ApiError("ERROR_INVALID_ASSIGNEE", "User %s is not in your company." % to)
        return to

    def assign(self, t, actor, to):
        t["assignedTo"] = to
        if to:
            t["audience"].add(to)
            t["status"], t["assignedTime"] = "ASSIGNED", now_ms()
            self.add_event(t, to, "ASSIGNED")
        else:
            t["status"], t["assignedTime"] = "CREATED", 0

    def task_call(self, method, p):
        ctx = p.get("requestContext") or {}
        u = self.session_user(ctx)
        if method == "task.createTask":
            if not u.get("companyId"):
                raise ApiError("ERROR_NO_COMPANY", "You are not in a company.")
            src = p.get("task") or {}
            t = {"id": max(list(self.tasks) + [7000]) + 1, "name": "", "description": "", "referenceNumber": "",
                 "companyId": u["companyId"], "scheduledStartTime": 0, "scheduledCompleteTime": 0,
                 "alertConfiguration": [], "startReminder": False, "startReminderTime": 0, "status": "CREATED",
                 "assignedTo": 0, "assignedTime": 0, "workflowType": "TWO_BUTTONS", "priority": "NORMAL",
                 "actualStartTime": 0, "actualCompeteTime": 0, "createTime": now_ms(), "createdBy": u["id"],
                 "audience": {u["id"]}}
            to = self.task_fields(u, t, src)
            self.tasks[t["id"]] = t
            self.add_event(t, u["id"], "CREATED")
            self.assign(t, u, to)
            return {"task": self.task_json(t)}
        if method == "task.updateTask":
            src = p.get("task") or {}
            t = self.get_task(u, src.get("id"))
            if u["id"] != t["createdBy"] and not self.is_admin(u):
                raise ApiError("ERROR_PERMISSION_DENIED", "Only the job's creator or a manager can change it.")
            if t["status"] in ("COMPLETED", "CANCELLED"):
                raise ApiError("ERROR_INVALID_TASK_STATUS", "The job is %s, so it can't be changed." % t["status"].lower())
            to = self.task_fields(u, t, src)
            self.add_event(t, u["id"], "UPDATED")
            if to != t.get("assignedTo") or t["status"] == "REJECTED":
                self.assign(t, u, to)
            return {"task": self.task_json(t)}
        if method == "task.listTask":
            self.set_fix(u, p.get("gps"))
            since = int(ctx.get("lastUpdateTime") or 0)
            for t in self.tasks.values():
                if t["assignedTo"] == u["id"] and t["status"] == "ASSIGNED":
                    t["status"] = "DELIVERED"
                    self.add_event(t, u["id"], "RECEIVED", p.get("gps"))
            lst = [self.task_json(t) for t in sorted(self.tasks.values(), key=lambda t: t["id"])
                   if self.visible(u, t) and t["updateTime"] > since]
            return {"taskList": lst, "serverTime": self.clock}
        if method == "task.listTaskEvent":
            t = self.get_task(u, p.get("taskId"))
            evs = sorted((e for e in self.events if e["taskId"] == t["id"]), key=lambda e: e["eventTime"])
            return {"eventList": evs}
        if method == "task.getLastTaskEvent":
            out = []
            for x in id_list(p.get("userIdList")):
                evs = [e for e in self.events if e["userId"] == x and
                       self.tasks[e["taskId"]]["companyId"] == u.get("companyId")]
                if evs:
                    out.append(max(evs, key=lambda e: e["eventTime"]))
            return {"eventList": out}
        if method == "task.summarizeTaskStatus":
            counts = {s: 0 for s in TASK_STATUS}
            for t in self.tasks.values():
                if self.visible(u, t):
                    counts[t["status"]] += 1
            return {"companyId": u.get("companyId") or 0, "statusSummary": counts, "total": sum(counts.values())}
        if method == "task.cancelTask":
            t = self.get_task(u, p.get("taskId"))
            if u["id"] != t["createdBy"] and not self.is_admin(u):
                raise ApiError("ERROR_PERMISSION_DENIED", "Only the job's creator or a manager can delete it.")
            if t["status"] != "CANCELLED":
                t["status"] = "CANCELLED"
                self.add_event(t, u["id"], "CANCELLED")
            return {"task": self.task_json(t)}
        # the worker's own moves on a job
        moves = {"task.readTask": (("ASSIGNED", "DELIVERED", "ACCEPTED", "INPROGRESS", "REJECTED"), None, "READ"),
                 "task.acceptTask": (("ASSIGNED", "DELIVERED"), "ACCEPTED", "ACCEPTED"),
                 "task.rejectTask": (("ASSIGNED", "DELIVERED", "ACCEPTED"), "REJECTED", "REJECTED"),
                 "task.startTask": (("ACCEPTED",), "INPROGRESS", "STARTED"),
                 "task.completeTask": (("INPROGRESS",), "COMPLETED", "COMPLETED")}
        if method not in moves:
            raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % method)
        t = self.get_task(u, p.get("taskId"))
        allowed, new, ev = moves[method]
        if method == "task.startTask" and t.get("workflowType") == "ONE_BUTTON":
            allowed = ("ASSIGNED", "DELIVERED", "ACCEPTED")
        if t["assignedTo"] != u["id"]:
            raise ApiError("ERROR_PERMISSION_DENIED", "This job is not assigned to you.")
        if t["status"] not in allowed:
            raise ApiError("ERROR_INVALID_TASK_STATUS", "The job is %s, so it can't be %s." % (t["status"].lower(), ev.lower()))
        self.set_fix(u, p.get("gps"))
        if new:
            t["status"] = new
        elif t["status"] == "ASSIGNED":
            t["status"] = "DELIVERED"
        if new == "INPROGRESS":
            t["actualStartTime"] = now_ms()
        if new == "COMPLETED":
            t["actualCompeteTime"] = now_ms()
        self.add_event(t, u["id"], ev, p.get("gps"), p.get("note"))
        return {"task": self.task_json(t)}

    def location_call(self, method, p):
        u = self.session_user(p.get("requestContext"))
        out = [{"userId": x, "gps": self.users[x]["fix"]} for x in id_list(p.get("userIdList"))
               if self.can_see(u, x) and self.users[x].get("fix")]
        return {"userGpsList": out}

    # ---- provisioning -----------------------------------------------------------------------
    def render(self, text, company, manager, receiver, password):
        rep = {"${company.companyName}": company.get("companyName", ""),
               "${companyManager.userName}": (manager or {}).get("userName") or "",
               "${receiverName}": receiver.get("userName") or receiver.get("email") or receiver.get("ptn") or "",
               "${receiverUser.ptn}": receiver.get("ptn") or "", "${receiverUser.email}": receiver.get("email") or "",
               "${receiverUser.password}": password}
        for k, v in rep.items():
            text = text.replace(k, v)
        return text

    def prov_call(self, method, p):
        if method == "provision.createCompany":
            c = p.get("company") or {}
            name = (c.get("companyName") or "").strip()
            if not name:
                raise ApiError("ERROR_INVALID_PARAMETER", "A company needs a name.")
            admin = c.get("companyAdmin") or {}
            creds = [x for x in (admin.get("loginCredentials") or []) if isinstance(x, dict)]
            emails = [x.get("loginName", "") for x in creds if x.get("loginType") == "EMAIL"]
            ptns = [x.get("loginName", "") for x in creds if x.get("loginType") == "PTN"]
            if not creds:
                raise ApiError("ERROR_INVALID_PARAMETER", "The company manager needs an email or phone number.")
            self.check_new_logins(emails, ptns)
            cid = max(list(self.companies) + [500]) + 1
            pw = next((x.get("password") for x in creds if x.get("password")), None) or "%06d" % secrets.randbelow(10 ** 6)
            u = self.new_user(email=emails[0] if emails else None, ptn=norm_ptn(ptns[0]) if ptns else None, password=pw,
                              companyId=cid, roles=["ADMIN"], masterAdmin=True, device=admin.get("device"))
            self.companies[cid] = {"id": cid, "companyName": name, "externalSystem": c.get("externalSystem"),
                                   "remoteAuthDisabled": bool(c.get("remoteAuthDisabled")), "managerId": u["id"],
                                   "stamp": self.tick()}
            return {"company": {k: v for k, v in self.companies[cid].items() if k != "stamp"},
                    "companyAdmin": self.user_json(u)}
        u = self.session_user(p.get("requestContext"))
        if method == "provision.createCompanyUser":
            if not u.get("companyId") or not self.is_admin(u):
                raise ApiError("ERROR_PERMISSION_DENIED", "Only a company manager can invite people.")
            key = next((k for k in ("companyUserList", "companyUsers", "userList", "users", "comUser")
                        if isinstance(p.get(k), list)), None)
            key = key or next((k for k, v in p.items() if isinstance(v, list) and v and isinstance(v[0], dict)), None)
            people = [x for x in (p.get(key) or []) if isinstance(x, dict)]
            if not people:
                raise ApiError("ERROR_INVALID_PARAMETER", "Nobody to invite.",
                               {"invalidEmails": [], "invalidPtns": [], "existingPtns": [], "existedCompanyUserEmails": []})
            rows = []
            for x in people:
                creds = [c for c in (x.get("loginCredentials") or []) if isinstance(c, dict)]
                email = x.get("email") or next((c.get("loginName") for c in creds if c.get("loginType") == "EMAIL"), None)
                ptn = x.get("ptn") or next((c.get("loginName") for c in creds if c.get("loginType") == "PTN"), None)
                pw = x.get("password") or next((c.get("password") for c in creds if c.get("password")), None)
                rows.append((x, (email or "").strip() or None, (ptn or "").strip() or None, pw))
            self.check_new_logins([r[1] for r in rows if r[1]], [r[2] for r in rows if r[2]])
            company = self.companies.get(u["companyId"], {})
            made = []
            for x, email, ptn, pw in rows:
                if not email and not ptn:
                    continue
                pw = pw or "%06d" % secrets.randbelow(10 ** 6)
                roles = [r for r in (x.get("roles") or ["WORKER"]) if r in ("WORKER", "ADMIN")] or ["WORKER"]
                nu = self.new_user(email=email, ptn=ptn and norm_ptn(ptn), password=pw, companyId=u["companyId"], roles=roles,
                                   userName=x.get("userName"), firstName=x.get("firstName"), lastName=x.get("lastName"),
                                   applicationVersion=x.get("applicationVersion"))
                for kind, tname in (("SMS", "SMS_WELCOME_WORKER"), ("EMAIL", "EMAIL_WELCOME_WORKER")):
                    tpl = self.templates.get(tname)
                    dest = ptn if kind == "SMS" else email
                    if tpl and dest:
                        log("invite %s to %s: %s" % (kind, dest, self.render(tpl["content"], company, u, nu, pw)))
                made.append(self.user_json(nu))
            return {"companyUserList": made}
        if method == "provision.updateCompanyUser":
            cu = p.get("companyUser") or {}
            target = self.user(as_id(cu.get("id") or u["id"]))
            same = target.get("companyId") and target.get("companyId") == u.get("companyId")
            if target["id"] != u["id"] and not (same and self.is_admin(u)):
                raise ApiError("ERROR_PERMISSION_DENIED", "You can't change this user.")
            if cu.get("email") and cu["email"].lower() != (target.get("email") or "").lower():
                self.check_new_logins([cu["email"]], [])
                target["email"], target["emailVerified"] = cu["email"], False
            if cu.get("password"):
                target["password"] = cu["password"]
            if self.is_admin(u) and same:
                if cu.get("roles"):
                    target["roles"] = [r for r in cu["roles"] if r in ("WORKER", "ADMIN")] or target["roles"]
                if "deleted" in cu:
                    target["deleted"] = bool(cu["deleted"])
            self.apply_profile(target, cu)
            return {"companyUser": self.user_json(target)}
        if method == "provision.getTemplate":
            company = self.companies.get(u.get("companyId"), {})
            manager = self.users.get(company.get("managerId"), {})
            out = []
            for x in p.get("templateList") or []:
                x = x if isinstance(x, dict) else {}
                name = x.get("templateName") or x.get("name")
                tpl = self.templates.get(name)
                if tpl and (x.get("templateType") or x.get("type") or tpl["templateType"]) == tpl["templateType"]:
                    out.append({"templateName": name, "templateType": tpl["templateType"], "content": tpl["content"]})
            return {"templateList": out, "replaceableAttribute": {"companyName": company.get("companyName", ""),
                                                                   "companyManagerUserName": manager.get("userName", "")}}
        if method == "provision.getCompanyUser":
            since = int((p.get("requestContext") or {}).get("lastUpdateTime") or 0)
            people = [x for x in self.users.values() if x["id"] == u["id"] or
                      (u.get("companyId") and x.get("companyId") == u.get("companyId"))]
            return {"userList": [self.user_json(x) for x in sorted(people, key=lambda x: x["id"]) if x["stamp"] > since],
                    "serverTime": self.clock}
        raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % method)

    def auth_call(self, method, p):
        if method == "auth.deviceLogin":
            return self.login(p)
        if method == "auth.logout":
            sid = (p.get("requestContext") or {}).get("sessionId")
            self.session_user(None, sid)
            del self.sessions[sid]
            return {}
        raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % method)

    # ---- fuel-card account ------------------------------------------------------------------
    def account_of(self, username):
        name = (username or "").split("\\")[-1].strip().lower()
        return next((a for a in self.accounts if a["username"].lower() == name), None)

    def lock_reasons(self, a):
        return {"reasons": a["lockReasons"], "disableLock": a.get("disableLock", False),
                "disableUnlock": a.get("disableUnlock", False), "disableResetDriverId": a.get("disableResetDriverId", False)}

    def bill_groups(self, a, ids=None, part=None):
        out = []
        for bg in a["billGroups"]:
            if ids and bg["id"] not in ids:
                continue
            d = {"id": bg["id"], "name": bg["name"]}
            if part != "invoice":
                d["customers"] = [{k: v for k, v in cu.items()} for cu in bg["customers"]]
                for cu in d["customers"]:
                    cu["drivers"] = [{k: v for k, v in dr.items() if k != "pin"} for dr in cu["drivers"]]
            if bg.get("invoice"):
                d["invoice"] = bg["invoice"]
            out.append(d)
        return {"billGroups": out}

    def cards(self, a):
        return [c for bg in a["billGroups"] for cu in bg["customers"] for c in cu["vehicles"]]

    def account_call(self, method, p):
        if method == "account.accountLogin":
            raw = (p.get("username") or "").strip()
            a = self.account_of(raw)
            if "\\" in raw and a is not None and raw.split("\\")[0].lower() != a["domain"].lower():
                raise ApiError("error.login.username.domain.invalid", "The domain %s is not valid." % raw.split("\\")[0])
            if a is None or a["password"] != p.get("password"):
                raise ApiError("error.login.credential.incorrect", "The user name or password is incorrect.")
            token = secrets.token_urlsafe(24)
            ttl = int(a.get("tokenDurationInSeconds", 1800))
            self.tokens[token] = {"account": a["username"], "expires": time.time() + ttl}
            return {"data": self.bill_groups(a), "cardLockReason": self.lock_reasons(a), "accessToken": token,
                    "tokenDurationInSeconds": str(ttl), "domainUsername": "%s\\%s" % (a["domain"], a["username"])}
        a = self.account_of(p.get("username"))
        tok = self.tokens.get(p.get("accessToken") or "")
        if tok is None or a is None or tok["account"] != a["username"] or tok["expires"] < time.time():
            self.tokens.pop(p.get("accessToken") or "", None)
            raise ApiError(AUTH_INVALID, "Your sign-in has expired. Please sign in again.")
        if method == "account.getAccount":
            return {"data": self.bill_groups(a)}
        if method in ("account.getCards", "account.getDrivers"):
            want = set(str(x) for x in (p.get("customerIds") or []))
            key = "vehicles" if method.endswith("getCards") else "drivers"
            cus = []
            for bg in a["billGroups"]:
                for cu in bg["customers"]:
                    if not want or cu["id"] in want:
                        d = {k: cu[k] for k in ("id", "name", "customerType")}
                        d[key] = [{k: v for k, v in x.items() if k != "pin"} for x in cu[key]]
                        cus.append(d)
            return {"data": {"customers": cus}}
        if method == "account.getInvoices":
            return {"data": self.bill_groups(a, [str(x) for x in (p.get("billGroupIds") or [])], "invoice")}
        if method == "account.getCardLockReasons":
            return self.lock_reasons(a)
        if method in ("account.lockCards", "account.unlockCards"):
            lock = method == "account.lockCards"
            if a.get("disableLock" if lock else "disableUnlock"):
                raise ApiError("error.card.%s.disabled" % ("lock" if lock else "unlock"), "This account can't do that.")
            rows = p.get("lockCardList" if lock else "unlockCardList") or []
            codes = [r["lockCode"] for r in a["lockReasons"]]
            out, todo = [], []
            for r in rows:
                key = r.get("cardNum") or r.get("name") or r.get("vehId")
                card = next((c for c in self.cards(a) if key in (c["name"], c["vehId"])), None)
                if card is None:
                    raise ApiError("error.card.notfound", "No card %s on this account." % key)
                status = r.get("status") if lock else "A"
                if lock and status not in codes:
                    raise ApiError("error.card.lockcode.invalid", "Unknown lock reason %s." % status)
                todo.append((card, status, r))
            for card, status, r in todo:
                card["status"] = status
                if lock and status == "T":
                    card["holdStart"], card["holdEnd"] = r.get("holdStart"), r.get("holdEnd")
                else:
                    card.pop("holdStart", None)
                    card.pop("holdEnd", None)
                out.append({"cardNum": card["name"], "vehId": card["vehId"], "status": card["status"]})
            return {"data": out}
        if method == "account.resetDriverIds":
            drivers = {d["id"]: d for bg in a["billGroups"] for cu in bg["customers"] for d in cu["drivers"]}
            ids = id_list(p.get("empIdsList"))
            for i in ids:
                if i not in drivers:
                    raise ApiError("error.driver.notfound", "No driver %s on this account." % i)
            out = []
            for i in ids:
                drivers[i]["pin"] = "%04d" % secrets.randbelow(10000)
                out.append({"id": i, "newPin": drivers[i]["pin"]})
            return {"data": out}
        raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % method)

    # ---- sites and deals --------------------------------------------------------------------
    def deal_active(self, d, t=None):
        t = t or now_ms()
        return d.get("active") and d["startTime"] <= t <= d["endTime"]

    def deal_json(self, d):
        out = {k: d[k] for k in ("id", "dealName", "title", "description", "startTime", "endTime", "active", "isBrandDeal")}
        out["iconUrl"] = "%s/poi/deal/%d/icon.png" % (self.base, d["id"])
        out["detailUrl"] = "%s/poi/deal/%d.html" % (self.base, d["id"])
        return out

    def poi_call(self, method, p):
        if method == "poi.findNearbySite":
            try:
                lat, lon = float(p["lat"]), float(p["lon"])
                dist = float(p.get("distance") or 10)
                start, limit = int(p.get("start") or 0), int(p.get("limit") or 100)
            except (KeyError, TypeError, ValueError):
                raise ApiError("ERROR_INVALID_PARAMETER", "lat, lon and distance are needed.")
            net = (p.get("network") or "").upper()
            found = []
            for s in self.sites:
                if net and s["network"].upper() != net:
                    continue
                d = miles(lat, lon, s["lat"], s["lon"])
                if d <= dist:
                    row = {k: v for k, v in s.items() if k != "network"}
                    row["distance"] = round(d, 2)
                    row["activeDeal"] = any(self.deal_active(x) for x in self.deals if x["siteId"] == s["siteId"])
                    found.append(row)
            found.sort(key=lambda r: r["distance"])
            return {"siteList": found[start:start + limit], "total": len(found)}
        if method == "poi.findActiveDeal":
            sid = as_id(p.get("siteId"), "siteId")
            return {"dealList": [self.deal_json(d) for d in self.deals if d["siteId"] == sid and self.deal_active(d)]}
        raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % method)

    def geocode(self, address):
        if address is None:
            return {"status": "INVALID_REQUEST", "results": [], "error_message": "address is missing"}
        q = re.sub(r"[\s,]*,\s*(usa|united states)\s*$", "", address.strip(), flags=re.I)
        q = re.sub(r"\s+", " ", re.sub(r"\s*,\s*", ", ", q)).strip(" ,").lower()
        hits = []
        for pl in self.places:
            forms = [pl["name"]]
            for st in (pl["stateCode"], pl["state"]):
                forms += ["%s, %s" % (pl["name"], st), "%s %s" % (pl["name"], st)]
            forms = [f.lower() for f in forms]
            if q and any(f.startswith(q) for f in forms):
                hits.append((q not in forms, pl))
        hits.sort(key=lambda h: (h[0], h[1]["name"]))
        results = []
        for partial, pl in hits:
            comps = [{"long_name": pl["name"], "short_name": pl["name"], "types": ["locality", "political"]}]
            if pl.get("county"):
                comps.append({"long_name": pl["county"], "short_name": pl["county"],
                              "types": ["administrative_area_level_2", "political"]})
            comps += [{"long_name": pl["state"], "short_name": pl["stateCode"],
                       "types": ["administrative_area_level_1", "political"]},
                      {"long_name": "United States", "short_name": "US", "types": ["country", "political"]}]
            r = {"address_components": comps, "formatted_address": "%s, %s, USA" % (pl["name"], pl["stateCode"]),
                 "geometry": {"location": {"lat": pl["lat"], "lng": pl["lng"]}, "location_type": "APPROXIMATE",
                              "viewport": {"northeast": {"lat": pl["lat"] + 0.12, "lng": pl["lng"] + 0.12},
                                           "southwest": {"lat": pl["lat"] - 0.12, "lng": pl["lng"] - 0.12}}},
                 "place_id": "standin-" + re.sub(r"\W+", "-", pl["name"].lower()), "types": ["locality", "political"]}
            if partial:
                r["partial_match"] = True
            results.append(r)
        return {"status": "OK" if results else "ZERO_RESULTS", "results": results}

    # ---- entry ------------------------------------------------------------------------------
    def rpc(self, backend, req):
        method = req.get("method") or ""
        params = req.get("params") if isinstance(req.get("params"), list) else []
        p = params[0] if params and isinstance(params[0], dict) else {}
        table = {"auth": self.auth_call, "prov": self.prov_call, "account": self.account_call, "poi": self.poi_call}
        with self.lock:
            if backend == "messageserver":
                if method != "messageservice.batchRequestSubmit":
                    raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % method)
                return self.batch(req)
            if backend == "task":
                if method.startswith("location."):
                    if method != "location.getLatestLocation":
                        raise ApiError("ERROR_UNKNOWN_METHOD", "Unknown method %s" % method)
                    res = self.location_call(method, p)
                elif method in ("provision.getTemplate", "provision.getCompanyUser"):
                    res = self.prov_call(method, p)
                else:
                    res = self.task_call(method, p)
            else:
                res = table[backend](method, p)
            return dict({"success": True}, **res)


def log(msg):
    sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), msg))
    sys.stderr.flush()


RPC_PATH = re.compile(r"^/(auth|prov|account|task|messageserver|poi)/rest/jsonrpc\.do$")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "standin/1"
    store = None

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, body, ctype):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline().strip():
                        pass
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def check_token(self):
        tok = self.headers.get("X_Secure_Token")
        if not tok:
            return
        parts = tok.split(":")
        if len(parts) != 4 or parts[1] not in self.store.apps:
            log("  note: unknown X_Secure_Token app in %r" % tok)
            return
        want = hashlib.md5(("%s_%s_%s{%s}" % (parts[0], parts[1], parts[2], self.store.apps[parts[1]])).encode()).hexdigest()
        if want != parts[3].lower():
            log("  note: X_Secure_Token digest does not match")

    def do_POST(self):
        path = urlsplit(self.path).path
        raw = self.body()
        m = RPC_PATH.match(path)
        if not m:
            return self.reply(404, "not found\n", "text/plain")
        backend = m.group(1)
        self.check_token()
        method = "?"
        try:
            req = json.loads(raw.decode("utf-8"))
            if not isinstance(req, dict):
                raise ValueError("not an object")
            method = req.get("method")
            result = self.store.rpc(backend, req)
        except ApiError as e:
            result = {"success": False, "error": e.obj()}
        except (ValueError, UnicodeDecodeError) as e:
            result = {"success": False, "error": {"code": "ERROR_INVALID_REQUEST", "message": "Bad JSON: %s" % e}}
        except Exception as e:
            traceback.print_exc()
            result = {"success": False, "error": {"code": "ERROR_INTERNAL", "message": str(e)}}
        if backend == "messageserver":
            result.setdefault("responseList", [])
        subs = ""
        if backend == "messageserver" and isinstance(result.get("responseList"), list):
            subs = " [" + ", ".join("%s%s" % ((e.get("method") or "?").split(".")[-1], "" if e.get("success") else "!")
                                    for e in result["responseList"]) + "]"
        log("POST /%s %s -> %s%s" % (backend, method, "ok" if result.get("success") else result["error"]["code"], subs))
        self.reply(200, json.dumps({"result": result}), "application/json;charset=UTF-8")

    def do_GET(self):
        url = urlsplit(self.path)
        s = self.store
        if url.path == "/maps/api/geocode/json":
            addr = parse_qs(url.query, keep_blank_values=True).get("address", [None])[0]
            with s.lock:
                out = s.geocode(addr)
            log("GET geocode %r -> %s (%d)" % (addr, out["status"], len(out["results"])))
            return self.reply(200, json.dumps(out), "application/json; charset=UTF-8")
        m = re.match(r"^/messageserver/image/user/(\d+)\.png$", url.path)
        if m:
            with s.lock:
                u = s.users.get(int(m.group(1)))
                img = s.photo(u) if u else None
            if img is None:
                return self.reply(404, "no such user\n", "text/plain")
            log("GET photo of user %s" % m.group(1))
            return self.reply(200, img, "image/png" if img.startswith(b"\x89PNG") else "image/jpeg")
        m = re.match(r"^/poi/deal/(\d+)(/icon\.png|\.html)$", url.path)
        if m:
            d = next((x for x in s.deals if x["id"] == int(m.group(1))), None)
            if d is None:
                return self.reply(404, "no such deal\n", "text/plain")
            log("GET deal %s%s" % (m.group(1), m.group(2)))
            if m.group(2).endswith(".png"):
                return self.reply(200, png(hex_rgb(d.get("color", "")), 48, "square"), "image/png")
            site = next((x for x in s.sites if x["siteId"] == d["siteId"]), {})
            esc = lambda t: str(t).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            page = ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body>"
                    "<img src='%d/icon.png' alt=''><h1>%s</h1><p>%s</p><p>%s, %s</p><p>Valid %s to %s</p></body></html>"
                    % (esc(d["title"]), d["id"], esc(d["title"]), esc(d["description"]), esc(site.get("name", "")),
                       esc(site.get("city", "")), time.strftime("%b %d, %Y", time.localtime(d["startTime"] / 1000)),
                       time.strftime("%b %d, %Y", time.localtime(d["endTime"] / 1000))))
            return self.reply(200, page, "text/html; charset=UTF-8")
        self.reply(404, "not found\n", "text/plain")

    do_HEAD = do_GET


class TLSServer(ThreadingHTTPServer):
    daemon_threads = True
    ctx = None

    def finish_request(self, request, client_address):
        # the TLS handshake runs in the connection's own thread, so one slow client holds up nobody
        request.settimeout(120)
        try:
            request = self.ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            if not isinstance(e, (ssl.SSLEOFError, ConnectionError)):
                log("TLS handshake failed from %s: %s" % (client_address[0], e))
            return
        try:
            super().finish_request(request, client_address)
        finally:
            try:
                request.close()
            except OSError:
                pass

    def handle_error(self, request, client_address):
        exc = sys.exc_info()[1]
        if not isinstance(exc, (ConnectionError, ssl.SSLError, TimeoutError)):
            super().handle_error(request, client_address)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in server for the app's backends (this build only).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    TLSServer.ctx = ctx
    srv = TLSServer((args.host, args.port), Handler)
    log("stand-in listening on https://%s:%d (data %s)" % (args.host, args.port, args.data))
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
