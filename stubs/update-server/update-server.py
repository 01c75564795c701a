#!/usr/bin/env python3
"""Stand-in for the program's update web server, for machines that can't reach it; not that server.

Serves the files of FOLDER over HTTP on 127.0.0.1 at PORT. A request whose target is a whole URL,
as a client sends it through a proxy, is served by that URL's path, so the program reaches this
server through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).

Usage: update-server.py PORT FOLDER
"""
import functools
import http.server
import sys
import urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


port, folder = int(sys.argv[1]), sys.argv[2]
handler = functools.partial(Handler, directory=folder)
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
