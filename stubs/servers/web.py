"""Stand-in plumbing for the outside web hosts the app calls over HTTP(S): one server on the
loopback address for each port the app's URLs imply (443 with TLS, 80 without), handing each
request to the stand-in of the host its Host header names (see run.py for which).
"""
import json
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Request:
    def __init__(self, method, target, headers, body):
        parts = urlsplit(target)
        self.method = method
        self.path = parts.path
        self.query_string = parts.query
        self.query = parse_qs(parts.query, keep_blank_values=True)
        self.headers = headers
        self.body = body
        self.token_expires = 0

    def json(self):
        if not self.body.strip():
            return {}
        value = json.loads(self.body.decode('utf-8'))
        if not isinstance(value, dict):
            raise ValueError('a JSON object is expected')
        return value

    def form(self):
        """(fields, files) of a multipart or url-encoded body; files map a part name to
        (file name, bytes, content type)."""
        ctype = self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/form-data'):
            return parse_multipart(ctype, self.body)
        fields = {k: v[-1] for k, v in parse_qs(self.body.decode('utf-8'), keep_blank_values=True).items()}
        return fields, {}


def header_params(value):
    """'form-data; name="a"; filename="b"' gives ('form-data', {'name': 'a', 'filename': 'b'})."""
    parts = [p.strip() for p in value.split(';')]
    params = {}
    for p in parts[1:]:
        key, _, v = p.partition('=')
        v = v.strip()
        if len(v) >= 2 and v[0] == v[-1] == '"':
            v = v[1:-1].replace('\\"', '"')
        params[key.strip().lower()] = v
    return parts[0].lower(), params


def parse_multipart(ctype, body):
    boundary = header_params(ctype)[1].get('boundary')
    if not boundary:
        raise ValueError('no multipart boundary')
    fields, files = {}, {}
    for part in body.split(b'--' + boundary.encode('latin-1'))[1:]:
        if part.startswith(b'--'):
            break
        if part.startswith(b'\r\n'):
            part = part[2:]
        head, _, data = part.partition(b'\r\n\r\n')
        if data.endswith(b'\r\n'):
            data = data[:-2]
        headers = {}
        for line in head.decode('utf-8', 'replace').split('\r\n'):
            key, _, value = line.partition(':')
            headers[key.strip().lower()] = value.strip()
        params = header_params(headers.get('content-disposition', ''))[1]
        name = params.get('name')
        if name is None:
            continue
        if 'filename' in params:
            files[name] = (params['filename'], data, headers.get('content-type'))
        else:
            charset = header_params(headers.get('content-type', 'text/plain'))[1].get('charset', 'utf-8')
            fields[name] = data.decode(charset, 'replace')
    return fields, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'StandIn/1.0'

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):
            self.request.settimeout(60)
            self.request.do_handshake()
        super().setup()

    def serve(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if size == 0:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass
                    break
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
            body = b''.join(chunks)
        else:
            body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        host = (self.headers.get('Host') or '').rsplit(':', 1)[0].lower()
        route = self.server.routes.get(host)
        if route is None:
            status, headers, payload = 421, {'Content-Type': 'text/plain'}, b'No stand-in serves this host'
        else:
            try:
                status, headers, payload = route(Request(self.command, self.path, self.headers, body))
            except Exception as e:
                self.log_message('error serving %s: %r', self.path, e)
                status, headers, payload = 500, {'Content-Type': 'text/plain'}, repr(e).encode('utf-8')
        self.send_response(status)
        for key, value in headers.items():
            self.send_header(key, value)
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(payload)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = serve

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write('[%s:%d] %s\n' % (self.headers.get('Host', '') if self.headers else '',
                                                self.server.server_address[1], fmt % args))


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if self.verbose:
            super().handle_error(request, client_address)


def serve(address, port, routes, context=None, verbose=False):
    """Starts serving in a background thread; routes map a host name to a handler of Request."""
    server = Server((address, port), Handler)
    if context is not None:
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.routes = routes
    server.verbose = verbose
    threading.Thread(target=server.serve_forever, name='http-%d' % port, daemon=True).start()
    return server
