"""Stand-in for the app's backend, which cannot be had here: serves the three calls of UserService
from a JSON data file: python3 stubs/backend.py stubs/sample.json [port]. Its lecture payment check
is a billing stand-in: it never answers "Payment already done".
"""
import json
import sys
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA = json.load(open(sys.argv[1]))


def organisation(body):
    return DATA["organisations"].get(body.get("orgId") or "", {})


def dashboard_details(body):
    org, now = organisation(body), datetime.now(timezone.utc)
    daily_dose = [{"_id": (datetime.now() - timedelta(days=d["daysAgo"])).strftime("%d-%m-%Y"),
                   "response": d["response"]} for d in org.get("dailyDose", [])]
    quizzes = sorted((q for q in org.get("quizzes", []) if q["minutesAhead"] > 0),
                     key=lambda q: q["minutesAhead"])
    upcoming = [{"quizDetails": q["quizDetails"],
                 "scheduleStart": (now + timedelta(minutes=q["minutesAhead"]))
                 .strftime("%Y-%m-%dT%H:%M:%S.000Z")} for q in quizzes]
    topic = org.get("topic")
    accuracy = topic and {"name": topic["name"],
                          "accuracy": 100 * topic["correct"] / topic["attempted"]
                          if topic["attempted"] else 0.0}
    return 200, {"dailyDose": daily_dose,
                 "doubts": sorted(org.get("doubts", []), key=lambda d: d["createdAt"], reverse=True),
                 "upcommingQuiz": {"upcoming": upcoming}, "topicAccuracy": accuracy}


def live_classes(body):
    return 200, {"data": organisation(body).get("liveClasses", [])}


def check_payment(body):
    for org in DATA["organisations"].values():
        if any(c["_id"] == body.get("liveId") for c in org.get("liveClasses", [])):
            return 200, {"message": "Transaction initiated successfully"}
    return 404, {"message": "Lecture not found"}


ROUTES = {"/dashboard/details": dashboard_details, "/liveclasses/list": live_classes,
          "/liveclasses/checkPayment": check_payment}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        auth = self.headers.get("Authorization", "")
        if self.path not in ROUTES:
            status, reply = 404, {"message": "Not found"}
        elif not auth.startswith("Bearer ") or not auth[7:].strip():
            status, reply = 401, {"message": "Unauthorised"}
        else:
            status, reply = ROUTES[self.path](body)
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("localhost", int(sys.argv[2]) if len(sys.argv) > 2 else 8085), Handler).serve_forever()
