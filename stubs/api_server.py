#!/usr/bin/env python3
"""Stands in for the app's API server: answers TaskService's two task pages from the request and
the tasks of each network in tasks.json. Usage: api_server.py [port]; prints a line per request."""
import json
import re
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path
from urllib.parse import parse_qsl, urlsplit

TASKS = json.loads((Path(__file__).parent / "tasks.json").read_text())


def tasks_page(network, tab, query):
    def listed(key, values):
        return key not in query or bool(set(query[key].split(",")) & set(values))

    bounds = {k: datetime.fromisoformat(v) for k, v in query.items() if k in ("dueDateFrom", "dueDateTill")}

    def due_within(due):
        if not bounds:
            return True
        if due is None:
            return False
        due = datetime.fromisoformat(due)
        return bounds.get("dueDateFrom", due) <= due <= bounds.get("dueDateTill", due)

    matches = [t for t in TASKS.get(network, [])
               if (query.get("recipientEid") in t["recipients"]) == (tab == "my")
               and query.get("assignedEid", t["author"]) == t["author"] and listed("assignedByEid", [t["author"]])
               and listed("assignees", t["recipients"]) and listed("tags", t["tags"])
               and query.get("completed", str(t["completed"]).lower()) == str(t["completed"]).lower()
               and due_within(t["dueDate"])]
    # Stable sorts, the last key first; tasks without the field come last.
    for key, order in reversed([(k[5:-1], v) for k, v in query.items() if re.fullmatch(r"sort\[\w+\]", k)]):
        desc = order == "desc"
        matches.sort(key=lambda t: ((t[key] is None) != desc, t[key] or ""), reverse=desc)
    offset = int(query.get("offset", 0))
    return {"messages": matches[offset:offset + int(query.get("limit", len(matches)))],
            "pagination": {"total": len(matches)}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        path = re.fullmatch(r"/networks/([^/]+)/tasks/(my|other)", url.path)
        if not path:
            return self.send_error(404)
        body = json.dumps(tasks_page(*path.groups(), dict(parse_qsl(url.query)))).encode()
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
