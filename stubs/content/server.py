#!/usr/bin/env python3
# Stand-in for the content host the shipped playlist points at: a Shoutcast-style live stream
# (/live, status page /7.html) and a podcast feed (/feed.xml) with its episode files.
# Everything is computed from the folder and from the stand-in's own connections.
import argparse, email.utils, functools, mimetypes, os, re, threading, time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr


def ogg_title(path):
    """The Vorbis comment TITLE= of an ogg file, else the file name without extension."""
    try:
        with open(path, "rb") as f:
            data = f.read(8192)
        i = data.lower().find(b"title=")
        if i >= 4:
            n = int.from_bytes(data[i - 4:i], "little")
            if 6 < n <= len(data) - i:
                return data[i + 6:i + n].decode("utf-8", "replace")
    except OSError:
        pass
    return os.path.splitext(os.path.basename(path))[0]


class Handler(SimpleHTTPRequestHandler):
    settings = None  # argparse namespace
    lock = threading.Lock()
    current = peak = 0
    unique = set()

    def log_message(self, fmt, *args):
        pass

    def list_directory(self, path):
        self.send_error(404)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/live":
            self.live()
        elif path == "/7.html":
            self.status()
        elif path == "/feed.xml":
            self.feed()
        else:
            super().do_GET()

    def send_body(self, body, ctype):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def live_file(self):  # the looped file of the live stream
        return os.path.join(self.settings.dir, "live.ogg")

    def live(self):
        path, cls = self.live_file(), type(self)
        if not os.path.isfile(path):
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("icy-name", "Content stand-in live stream")
        self.send_header("icy-br", str(self.settings.bitrate))
        self.end_headers()
        with cls.lock:
            cls.current += 1
            cls.peak = max(cls.peak, cls.current)
            cls.unique.add(self.client_address[0])
        chunk = max(1024, self.settings.bitrate * 1000 // 8 // 10)  # about 0.1 s at the bitrate
        try:
            while True:
                with open(path, "rb") as f:
                    while data := f.read(chunk):
                        self.wfile.write(data)
                        self.wfile.flush()
                        time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError, OSError):
            pass
        finally:
            with cls.lock:
                cls.current -= 1

    def status(self):
        cls, s = type(self), self.settings
        path = self.live_file()
        up = os.path.isfile(path)
        song = ogg_title(path) if up else ""
        with cls.lock:
            fields = [cls.current, int(up), cls.peak, s.max_listeners, len(cls.unique), s.bitrate, song]
        self.send_body("<html><body>%s</body></html>" % escape(",".join(map(str, fields))), "text/html")

    def feed(self):
        d = self.settings.dir
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        names = [n for n in os.listdir(d) if re.fullmatch(r"episode.*\.(ogg|mp3)", n)]
        # Newest first: the highest number in the name (episode2 before episode1).
        names.sort(key=lambda n: (int((re.findall(r"\d+", n) or [0])[0]), n), reverse=True)
        items = []
        for n in names:
            p = os.path.join(d, n)
            title = ogg_title(p)
            items.append(
                "<item><title>%s</title><description>%s</description><pubDate>%s</pubDate>"
                "<enclosure url=%s length=\"%d\" type=%s/></item>" % (
                    escape(title), escape("Episode file " + n),
                    email.utils.formatdate(os.path.getmtime(p), usegmt=True),
                    quoteattr("http://%s/%s" % (host, n)), os.path.getsize(p),
                    quoteattr(mimetypes.guess_type(n)[0] or "audio/ogg")))
        body = ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel>'
                "<title>Stand-in podcast</title><link>http://%s/</link>"
                "<description>Episodes served by the content stand-in</description>\n%s\n"
                "</channel></rss>\n" % (escape(host), "\n".join(items)))
        self.send_body(body, "application/rss+xml")


def main():
    ap = argparse.ArgumentParser(description="Content stand-in: live stream, 7.html, podcast feed")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "www"))
    ap.add_argument("--bitrate", type=int, default=128)
    ap.add_argument("--max-listeners", type=int, default=32)
    args = ap.parse_args()
    args.dir = os.path.abspath(args.dir)
    Handler.settings = args
    server = ThreadingHTTPServer((args.host, args.port), functools.partial(Handler, directory=args.dir))
    server.daemon_threads = True
    print("content stand-in on http://%s:%d serving %s" % (args.host, args.port, args.dir), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
