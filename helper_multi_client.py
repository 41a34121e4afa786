#!/usr/bin/env python3
"""Helper side of decentralized federated learning, started by Helper.java.

Each stdin line is a client's update, {"client": id, "samples": n > 0, "weights": [...]}. The
helper keeps each client's latest update and answers every line with exactly one stdout line:
{"clients": count, "weights": the sample-weighted average of the updates it holds}, or
{"error": why} for a line that is not such a request, which then changes nothing.
"""
import json
import sys

updates = {}  # client id -> (samples, weights)


def handle(line):
    try:
        request = json.loads(line)
        client, samples, weights = request["client"], request["samples"], request["weights"]
    except (ValueError, KeyError, TypeError) as e:
        return {"error": "not a request: %r" % e}
    if not isinstance(client, str):
        return {"error": "client must be a string"}
    if not isinstance(samples, int) or isinstance(samples, bool) or samples <= 0:
        return {"error": "samples must be an integer above 0"}
    if not isinstance(weights, list) or not all(
            isinstance(w, (int, float)) and not isinstance(w, bool) for w in weights):
        return {"error": "weights must be a list of numbers"}
    if any(len(held) != len(weights) for _, held in updates.values()):
        return {"error": "weights must have the length of the updates held"}
    updates[client] = (samples, weights)
    total = sum(n for n, _ in updates.values())
    average = [sum(n * held[i] for n, held in updates.values()) / total for i in range(len(weights))]
    return {"clients": len(updates), "weights": average}


for line in sys.stdin:
    print(json.dumps(handle(line)), flush=True)
print("TERMINATED", flush=True)
