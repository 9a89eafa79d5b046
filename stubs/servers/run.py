"""Starts every stand-in for the app's outside servers, on this machine's loopback address:
  443 (TLS)  api.service.example, staging-api.service.example   the REST backend (rest.py)
             mediatransfer.chatapp.example                      media upload (media.py)
             mediatransfer.example                              media download and delete (media.py)
             app.asana.com                                      Asana (asana.py)
  80         maps.googleapis.com                                Google Static Maps (maps.py)
  5222       xmpp.chatservice.example                           the XMPP server (xmpp.py)
All share one in-memory state (store.py). The hosts file, certificate and trust store the app's
JVM needs (tls.py) are made first, in --dir (default target/stand-ins of the project).

  python3 stubs/servers/run.py                 serve until interrupted
  python3 stubs/servers/run.py --prepare       only make the hosts file, certificate and trust store
  python3 stubs/servers/run.py --until-stdin-closes   serve until standard input ends (the tests)
"""
import argparse
import asyncio
import os
import ssl
import sys
import threading

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import asana  # noqa: E402
import maps  # noqa: E402
import tls  # noqa: E402
import web  # noqa: E402
from media import Media  # noqa: E402
from rest import Rest  # noqa: E402
from store import Store  # noqa: E402
from xmpp import XmppServer  # noqa: E402

PROJECT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


def main():
    parser = argparse.ArgumentParser(description='Stand-ins for the app\'s outside servers.')
    parser.add_argument('--dir', default=os.path.join(PROJECT, 'target', 'stand-ins'),
                        help='where the hosts file, certificate and trust store are kept')
    parser.add_argument('--prepare', action='store_true', help='make those files and exit')
    parser.add_argument('--until-stdin-closes', action='store_true', help='stop when standard input ends')
    parser.add_argument('--verbose', action='store_true', help='log every request')
    args = parser.parse_args()

    folder = tls.prepare(args.dir)
    if args.prepare:
        return
    context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    context.load_cert_chain(os.path.join(folder, 'server.crt'), os.path.join(folder, 'server.key'))

    store = Store()
    rest = Rest(store)
    media = Media(store)
    tasks = asana.Asana()
    xmpp = XmppServer(store, context, args.verbose)

    web.serve(tls.LOOPBACK, 443, {'api.service.example': rest.handle, 'staging-api.service.example': rest.handle,
                                  'mediatransfer.chatapp.example': media.upload, 'mediatransfer.example': media.handle,
                                  'app.asana.com': tasks.handle},
              context, args.verbose)
    web.serve(tls.LOOPBACK, 80, {'maps.googleapis.com': maps.handle},
              None, args.verbose)

    loop = asyncio.new_event_loop()
    xmpp.loop = loop
    started = threading.Event()
    threading.Thread(target=lambda: loop.run_until_complete(xmpp.serve(tls.LOOPBACK, 5222, started)),
                     name='xmpp', daemon=True).start()
    if not started.wait(10):
        sys.exit('the XMPP stand-in did not start')
    print('stand-ins ready (hosts file and trust store in %s)' % folder, flush=True)

    try:
        if args.until_stdin_closes:
            while sys.stdin.buffer.read(4096):
                pass
        else:
            threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
