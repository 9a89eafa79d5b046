"""Stand-in for the app's XMPP server (xmpp.chatservice.example:5222, service domain
chatservice.example), speaking the patched protocol of the app's Smack fork:
- STARTTLS (required), SASL PLAIN against the REST backend's accounts (numeric user_id and the
  account password), resource binding and session;
- roster get and set (the "blocked" group blocks a user), the privacy lists "default" (denies the
  blocked users) and "invisible" (hides the user's presence), ping;
- presence: available/unavailable to friends, subscribe/subscribed/unsubscribed kept in the
  REST roster, each subscription presence answered with an Ack
  (<ack xmlns="gv:ack" id=.. jid=.. type="presence"/>);
- messages routed by user id whatever the JID's domain, each answered with an Ack
  (type="message", with an error child when refused); messages to users without a session are
  kept (with a delay stamp) for their next login or for pull_notifications;
- group rooms kept here (gv:muc:createroom, gv:muc:admin add/kick/leave, muc#owner destroy),
  groupchat fanned out to the members from room@muc.chatservice.example/<sender id>, and the
  type="group" invite, admin and destroy notices;
- webrtc@: fan-out of webrtc, vbroadcast and chat messages to the JIDs in <x><to>..</to></x>,
  and "clean", which drops the call signalling kept for them;
- filetransfer2.*: "getPendingFiles()" sends again the galrerel:filetransfer notices of files not
  yet deleted; gv:event notices (profile_update, metadata) and galrerel:event "remove".
Runs on its own asyncio loop; other threads reach sessions through call_soon_threadsafe.
"""
import asyncio
import base64
import secrets
import sys
import time
from xml.parsers import expat
from xml.sax.saxutils import escape, quoteattr

from store import node_of

DOMAIN = 'chatservice.example'
MUC_DOMAIN = 'muc.' + DOMAIN
NS_CLIENT = 'jabber:client'
NS_STREAM = 'http://etherx.jabber.org/streams'
NS_TLS = 'urn:ietf:params:xml:ns:xmpp-tls'
NS_SASL = 'urn:ietf:params:xml:ns:xmpp-sasl'
NS_BIND = 'urn:ietf:params:xml:ns:xmpp-bind'
NS_SESSION = 'urn:ietf:params:xml:ns:xmpp-session'
NS_STANZAS = 'urn:ietf:params:xml:ns:xmpp-stanzas'
NS_XML = 'http://www.w3.org/XML/1998/namespace'
NS_PRIVACY = 'jabber:iq:privacy'
NS_ROSTER = 'jabber:iq:roster'
NS_MUC_OWNER = 'http://jabber.org/protocol/muc#owner'
STORED_TYPES = ('chat', 'normal', 'groupchat', 'group', 'webrtc', 'vbroadcast')


class Node:
    """A parsed element: namespace, local name, attributes, and children (Nodes and text)."""
    __slots__ = ('ns', 'name', 'attrs', 'children')

    def __init__(self, ns, name, attrs=None, children=None):
        self.ns, self.name, self.attrs, self.children = ns, name, dict(attrs or {}), list(children or [])

    def get(self, key, default=None):
        return self.attrs.get(key, default)

    def elements(self):
        return [c for c in self.children if isinstance(c, Node)]

    def find(self, name, ns=None):
        for c in self.elements():
            if c.name == name and (ns is None or c.ns == ns):
                return c
        return None

    def text(self):
        return ''.join(c for c in self.children if isinstance(c, str))

    def xml(self, parent_ns=NS_CLIENT):
        out = ['<', self.name]
        if self.ns != parent_ns:
            out.append(' xmlns=%s' % quoteattr(self.ns or ''))
        for key, value in self.attrs.items():
            if ' ' in key:
                uri, local = key.split(' ', 1)
                if uri != NS_XML:
                    continue
                key = 'xml:' + local
            out.append(' %s=%s' % (key, quoteattr(value)))
        if not self.children:
            out.append('/>')
        else:
            out.append('>')
            for c in self.children:
                out.append(escape(c) if isinstance(c, str) else c.xml(self.ns))
            out.append('</%s>' % self.name)
        return ''.join(out)


def split_name(name):
    ns, _, local = name.rpartition(' ')
    return ns, local


def user_jid(uid, resource=None):
    return '%d@%s%s' % (uid, DOMAIN, '/' + resource if resource else '')


def stanza_error(condition, kind='cancel'):
    return Node(NS_CLIENT, 'error', {'type': kind}, [Node(NS_STANZAS, condition)])


class Session:
    def __init__(self, server, reader, writer):
        self.server, self.reader, self.writer = server, reader, writer
        self.secure = False
        self.uid = None
        self.resource = None
        self.available = False
        self.active_list = 'default'
        self.closed = False
        self.pending = None
        self.stack = []
        self.parser = self.new_parser()

    # the stream

    def new_parser(self):
        p = expat.ParserCreate(namespace_separator=' ')
        p.buffer_text = True
        p.StartElementHandler = self.on_start
        p.EndElementHandler = self.on_end
        p.CharacterDataHandler = self.on_text
        self.stack = []
        return p

    async def run(self):
        try:
            while not self.closed:
                data = await self.reader.read(65536)
                if not data:
                    break
                try:
                    self.parser.Parse(data, False)
                except expat.ExpatError:
                    self.stream_error('not-well-formed')
                    break
                if self.pending == 'tls':
                    await self.writer.start_tls(self.server.tls)
                    self.secure = True
                if self.pending:
                    self.pending = None
                    self.parser = self.new_parser()
        except (ConnectionError, OSError) as e:
            self.server.log('session %s ended: %r', self.uid, e)
        finally:
            self.close()

    def send(self, xml):
        if not self.closed:
            self.writer.write(xml.encode('utf-8'))

    def close(self):
        if self.closed:
            return
        self.closed = True
        self.server.unregister(self)
        try:
            self.writer.close()
        except Exception:
            pass

    def stream_error(self, condition):
        self.send('<stream:error><%s xmlns="urn:ietf:params:xml:ns:xmpp-streams"/></stream:error></stream:stream>'
                  % condition)
        self.close()

    def on_start(self, name, attrs):
        ns, local = split_name(name)
        if not self.stack and local == 'stream' and ns == NS_STREAM:
            self.open_stream()
            self.stack.append(None)
            return
        node = Node(ns, local, attrs)
        if len(self.stack) > 1:
            self.stack[-1].children.append(node)
        self.stack.append(node)

    def on_text(self, data):
        if len(self.stack) > 1:
            parent = self.stack[-1]
            if parent.children and isinstance(parent.children[-1], str):
                parent.children[-1] += data
            else:
                parent.children.append(data)

    def on_end(self, name):
        node = self.stack.pop() if self.stack else None
        if not self.stack:
            self.send('</stream:stream>')
            self.close()
        elif len(self.stack) == 1 and node is not None and not self.closed:
            try:
                self.top_level(node)
            except Exception as e:
                self.server.log('error handling %s: %r', node.xml(), e)

    def open_stream(self):
        self.send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                  "xmlns:stream='http://etherx.jabber.org/streams' id='%s' from='%s' version='1.0'>"
                  % (secrets.token_hex(8), DOMAIN))
        if not self.secure:
            features = '<starttls xmlns="%s"><required/></starttls>' % NS_TLS
        elif self.uid is None:
            features = '<mechanisms xmlns="%s"><mechanism>PLAIN</mechanism></mechanisms>' % NS_SASL
        else:
            features = '<bind xmlns="%s"/><session xmlns="%s"/>' % (NS_BIND, NS_SESSION)
        self.send('<stream:features>%s</stream:features>' % features)

    def top_level(self, node):
        if node.name == 'starttls' and node.ns == NS_TLS and not self.secure:
            self.send('<proceed xmlns="%s"/>' % NS_TLS)
            self.pending = 'tls'
        elif not self.secure:
            self.stream_error('policy-violation')
        elif node.name == 'auth' and node.ns == NS_SASL and self.uid is None:
            self.authenticate(node)
        elif self.uid is None:
            self.stream_error('not-authorized')
        elif node.name in ('iq', 'message', 'presence') and node.ns == NS_CLIENT:
            if node.name != 'iq' and self.resource is None:
                return
            getattr(self.server, 'on_' + node.name)(self, node)

    def authenticate(self, node):
        account = None
        if node.get('mechanism') == 'PLAIN':
            try:
                authzid, authcid, password = base64.b64decode(node.text().strip()).decode('utf-8').split('\0')
            except ValueError:
                authzid = authcid = password = ''
            store = self.server.store
            if authcid.isdigit() and node_of(authzid or authcid) == authcid:
                account = store.accounts.get(int(authcid))
                if account is not None and not account.check_password(password):
                    account = None
        if account is None:
            self.send('<failure xmlns="%s"><not-authorized/></failure>' % NS_SASL)
            return
        self.uid = account.user_id
        self.send('<success xmlns="%s"/>' % NS_SASL)
        self.pending = 'restart'

    @property
    def jid(self):
        return user_jid(self.uid, self.resource)

    @property
    def visible(self):
        return self.available and self.active_list != 'invisible'

    def reply(self, iq, children=(), error=None):
        attrs = {'type': 'error' if error is not None else 'result', 'to': self.jid}
        if iq.get('id') is not None:
            attrs['id'] = iq.get('id')
        if iq.get('to'):
            attrs['from'] = iq.get('to')
        kids = list(children)
        if error is not None:
            kids = iq.elements()[:1] + [error]
        self.send(Node(NS_CLIENT, 'iq', attrs, kids).xml())

    def ack(self, stanza, kind, error=None):
        attrs = {'xmlns': 'gv:ack', 'id': stanza.get('id'), 'jid': stanza.get('to', ''), 'type': kind}
        head = '<ack %s' % ' '.join('%s=%s' % (k, quoteattr(v)) for k, v in attrs.items() if v is not None)
        self.send(head + ('/>' if error is None else '>%s</ack>' % error.xml('gv:ack')))


class XmppServer:
    def __init__(self, store, tls, verbose=False):
        self.store = store
        self.tls = tls
        self.verbose = verbose
        self.sessions = {}
        self.subscriptions = {}
        self.loop = None
        store.xmpp = self

    def log(self, fmt, *args):
        if self.verbose:
            sys.stderr.write('[xmpp] ' + (fmt % args) + '\n')

    async def serve(self, address, port, started):
        server = await asyncio.start_server(self.accept, address, port)
        started.set()
        async with server:
            await server.serve_forever()

    async def accept(self, reader, writer):
        await Session(self, reader, writer).run()

    # sessions

    def bound(self, uid):
        return [s for s in self.sessions.get(uid, []) if not s.closed]

    def unregister(self, session):
        if session.uid is None or session not in self.sessions.get(session.uid, []):
            return
        self.sessions[session.uid].remove(session)
        if session.visible:
            self.broadcast_presence(session, Node(NS_CLIENT, 'presence', {'type': 'unavailable'}))

    def deliver(self, uid, xml, keep=True):
        """Hands a stanza to the user's sessions, or keeps it for their next login."""
        sessions = self.bound(uid)
        for s in sessions:
            s.send(xml)
        if not sessions and keep:
            self.store.keep_offline(uid, xml)

    def send_live(self, uid, xml):
        """From any thread: to the user's sessions now, if there are any."""
        self.loop.call_soon_threadsafe(self.deliver, uid, xml, False)

    def notify_metadata(self, uid):
        self.send_live(uid, '<message type="normal" from="%s" to="%s" id="%s"><x xmlns="gv:event"><event>metadata'
                            '</event><from>%d</from></x></message>' % (DOMAIN, user_jid(uid), secrets.token_hex(6), uid))

    def profile_updated(self, uid, friends):
        for f in friends:
            self.send_live(f, '<message type="normal" from="%s" to="%s" id="%s"><x xmlns="gv:event"><event>'
                              'profile_update</event><from>%d</from></x></message>'
                           % (DOMAIN, user_jid(f), secrets.token_hex(6), uid))

    def account_deleted(self, uid, friends):
        def run():
            for s in self.bound(uid):
                s.stream_error('not-authorized')
            for f in friends:
                self.deliver(f, '<presence type="unavailable" from="%s" to="%s"/>' % (user_jid(uid), user_jid(f)), False)
                self.deliver(f, '<message type="normal" from="%s" to="%s" id="%s"><x xmlns="galrerel:event"><event>'
                                'remove</event><jid>%s</jid></x></message>'
                             % (DOMAIN, user_jid(f), secrets.token_hex(6), user_jid(uid)))
        self.loop.call_soon_threadsafe(run)

    # iq

    def on_iq(self, s, iq):
        kind = iq.get('type')
        if kind not in ('get', 'set'):
            return
        child = iq.elements()[0] if iq.elements() else None
        key = (child.ns, child.name) if child is not None else None
        to = iq.get('to', '')
        if key == (NS_BIND, 'bind') and kind == 'set':
            return self.bind(s, iq, child)
        if s.resource is None:
            return s.reply(iq, error=stanza_error('not-authorized', 'auth'))
        if key == (NS_SESSION, 'session'):
            return s.reply(iq)
        if 'muc' in to.split('@', 1)[-1]:
            return self.room_iq(s, iq, child, key)
        if to and node_of(to) != str(s.uid) and to != DOMAIN:
            return s.reply(iq, error=stanza_error('service-unavailable'))
        if key == ('urn:xmpp:ping', 'ping'):
            return s.reply(iq)
        if key == (NS_ROSTER, 'query'):
            return self.roster_get(s, iq) if kind == 'get' else self.roster_set(s, iq, child)
        if key == (NS_PRIVACY, 'query'):
            return self.privacy(s, iq, child, kind)
        if key == ('http://jabber.org/protocol/disco#info', 'query') and kind == 'get':
            features = [Node('http://jabber.org/protocol/disco#info', 'identity',
                             {'category': 'server', 'type': 'im', 'name': 'chatservice'})]
            features += [Node('http://jabber.org/protocol/disco#info', 'feature', {'var': v}) for v in
                         ('urn:xmpp:ping', NS_PRIVACY, NS_ROSTER, 'gv:muc:createroom', 'gv:ack')]
            return s.reply(iq, [Node(child.ns, 'query', {}, features)])
        s.reply(iq, error=stanza_error('service-unavailable'))

    def bind(self, s, iq, child):
        if s.resource is not None:
            return s.reply(iq, error=stanza_error('not-allowed'))
        res = child.find('resource')
        s.resource = (res.text().strip() if res is not None else '') or secrets.token_hex(4)
        for old in self.bound(s.uid):
            if old.resource == s.resource:
                old.stream_error('conflict')
        self.sessions.setdefault(s.uid, []).append(s)
        s.reply(iq, [Node(NS_BIND, 'bind', {}, [Node(NS_BIND, 'jid', {}, [s.jid])])])

    def roster_get(self, s, iq):
        store = self.store
        with store.lock:
            items = []
            mine = dict(store.roster.get(s.uid, {}))
            for other in set(mine) | store.blocked.get(s.uid, set()):
                acc = store.accounts.get(other)
                if acc is None:
                    continue
                subs = mine.get(other)
                attrs = {'jid': user_jid(other), 'name': ('%s %s' % (acc.first_name, acc.last_name)).strip(),
                         'subscription': {'both': 'both', 'to': 'to', 'from': 'from'}.get(subs, 'none')}
                if subs == 'none_pending_out':
                    attrs['ask'] = 'subscribe'
                groups = [Node(NS_ROSTER, 'group', {}, ['blocked'])] if other in store.blocked[s.uid] else []
                items.append(Node(NS_ROSTER, 'item', attrs, groups))
        s.reply(iq, [Node(NS_ROSTER, 'query', {}, items)])

    def roster_set(self, s, iq, query):
        store = self.store
        items = [c for c in query.elements() if c.name == 'item']
        with store.lock:
            targets = []
            for item in items:
                other = node_of(item.get('jid', ''))
                if not other.isdigit() or int(other) not in store.accounts or int(other) == s.uid:
                    return s.reply(iq, error=stanza_error('item-not-found'))
                groups = [g.text().strip() for g in item.elements() if g.name == 'group']
                targets.append((int(other), 'blocked' in groups))
            for other, block in targets:
                if block:
                    store.blocked[s.uid].add(other)
                else:
                    store.blocked[s.uid].discard(other)
            store.touch_roster(s.uid)
        s.reply(iq)
        for other, block in targets:
            for session in self.bound(s.uid):
                if session.visible and block:
                    self.deliver(other, '<presence type="unavailable" from="%s" to="%s"/>' % (session.jid, user_jid(other)), False)
                elif session.visible:
                    self.presence_to(session, other, Node(NS_CLIENT, 'presence'))

    def privacy_lists(self, uid):
        with self.store.lock:
            deny = [Node(NS_PRIVACY, 'item', {'type': 'jid', 'value': user_jid(b), 'action': 'deny', 'order': str(i + 1)})
                    for i, b in enumerate(sorted(self.store.blocked.get(uid, set())))]
        hidden = Node(NS_PRIVACY, 'item', {'action': 'deny', 'order': '1'}, [Node(NS_PRIVACY, 'presence-out')])
        return {'default': deny, 'invisible': [hidden]}

    def privacy(self, s, iq, query, kind):
        lists = self.privacy_lists(s.uid)
        if kind == 'get':
            wanted = [c.get('name') for c in query.elements() if c.name == 'list']
            if not wanted:
                names = [Node(NS_PRIVACY, 'list', {'name': n}) for n in lists]
                head = [Node(NS_PRIVACY, 'default', {'name': 'default'})]
                if s.active_list:
                    head.insert(0, Node(NS_PRIVACY, 'active', {'name': s.active_list}))
                return s.reply(iq, [Node(NS_PRIVACY, 'query', {}, head + names)])
            if len(wanted) > 1 or wanted[0] not in lists:
                return s.reply(iq, error=stanza_error('item-not-found'))
            return s.reply(iq, [Node(NS_PRIVACY, 'query', {}, [Node(NS_PRIVACY, 'list', {'name': wanted[0]}, lists[wanted[0]])])])
        active = query.find('active')
        default = query.find('default')
        if active is not None:
            name = active.get('name') or None
            if name is not None and name not in lists:
                return s.reply(iq, error=stanza_error('item-not-found'))
            was = s.visible
            s.active_list = name
            s.reply(iq)
            if was and not s.visible:
                self.broadcast_presence(s, Node(NS_CLIENT, 'presence', {'type': 'unavailable'}))
            elif s.visible and not was:
                self.broadcast_presence(s, Node(NS_CLIENT, 'presence'))
        elif default is not None:
            if default.get('name') not in (None, '', 'default'):
                return s.reply(iq, error=stanza_error('conflict'))
            s.reply(iq)
        else:
            s.reply(iq, error=stanza_error('not-allowed'))

    # presence

    def presence_to(self, s, other, presence):
        """Sends a session's presence to one user, unless either has blocked the other."""
        if self.store.is_blocked(s.uid, other) or self.store.is_blocked(other, s.uid):
            return
        out = Node(NS_CLIENT, 'presence', dict(presence.attrs, **{'from': s.jid, 'to': user_jid(other)}),
                   presence.children)
        self.deliver(other, out.xml(), False)

    def broadcast_presence(self, s, presence):
        for friend in self.store.friends(s.uid):
            self.presence_to(s, friend, presence)

    def on_presence(self, s, p):
        kind = p.get('type', 'available')
        to = p.get('to')
        if not to:
            if kind == 'available':
                first = not s.available
                s.available = True
                if s.visible:
                    self.broadcast_presence(s, p)
                if first:
                    self.initial_state(s)
            elif kind == 'unavailable':
                if s.visible:
                    self.broadcast_presence(s, p)
                s.available = False
            return
        if kind not in ('subscribe', 'subscribed', 'unsubscribe', 'unsubscribed'):
            return
        other = node_of(to)
        store = self.store
        if not other.isdigit() or int(other) not in store.accounts or int(other) == s.uid:
            return s.ack(p, 'presence', stanza_error('item-not-found'))
        other = int(other)
        me = s.uid
        with store.lock:
            mine, theirs = store.subs(me, other), store.subs(other, me)
            if kind == 'subscribe':
                if store.is_blocked(other, me):
                    return s.ack(p, 'presence')
                if mine != 'both':
                    if theirs == 'none_pending_out':
                        store.set_subs(me, other, 'both')
                        store.set_subs(other, me, 'both')
                    else:
                        store.set_subs(me, other, 'none_pending_out')
                        store.set_subs(other, me, 'none_pending_in')
            elif kind == 'subscribed':
                if mine != 'both' and mine != 'none_pending_in':
                    return s.ack(p, 'presence', stanza_error('item-not-found'))
                store.set_subs(me, other, 'both')
                store.set_subs(other, me, 'both')
            else:
                store.set_subs(me, other, None)
                store.set_subs(other, me, None)
        s.ack(p, 'presence')
        attrs = {'type': kind, 'from': user_jid(me), 'to': user_jid(other)}
        if p.get('name'):
            attrs['name'] = p.get('name')
        out = Node(NS_CLIENT, 'presence', attrs).xml()
        pending = self.subscriptions.setdefault(other, [])
        pending[:] = [x for x in pending if not x[0] == me]
        if self.bound(other):
            self.deliver(other, out, False)
        elif kind != 'unsubscribe':
            pending.append((me, out))
        if kind == 'subscribed':
            for session in self.bound(me):
                if session.visible:
                    self.presence_to(session, other, Node(NS_CLIENT, 'presence'))
            for session in self.bound(other):
                if session.visible:
                    self.presence_to(session, me, Node(NS_CLIENT, 'presence'))
        elif kind in ('unsubscribed', 'unsubscribe'):
            self.deliver(other, '<presence type="unavailable" from="%s" to="%s"/>' % (s.jid, user_jid(other)), False)

    def initial_state(self, s):
        """At a session's first available presence: its friends' presences, then whatever waited."""
        for friend in self.store.friends(s.uid):
            for other in self.bound(friend):
                if other.visible and not self.store.is_blocked(friend, s.uid) and not self.store.is_blocked(s.uid, friend):
                    s.send('<presence from="%s" to="%s"/>' % (other.jid, user_jid(s.uid)))
        for _, xml in self.subscriptions.pop(s.uid, []):
            s.send(xml)
        for xml in self.store.take_offline(s.uid):
            s.send(xml)

    # messages

    def on_message(self, s, m):
        to = m.get('to', '')
        kind = m.get('type', 'normal')
        local, _, host = to.partition('@') if '@' in to else ('', '', to)
        host = host.split('/', 1)[0]
        if kind == 'error' or not to:
            return
        if local == 'webrtc':
            return self.webrtc(s, m, kind)
        if host.startswith('filetransfer') and not local:
            self.ack(s, m)
            if m.find('body') is not None and m.find('body').text().strip() == 'getPendingFiles()' and self.store.media:
                for xml in self.store.media.pending(s.uid):
                    s.send(xml)
            return
        if 'muc' in host:
            return self.groupchat(s, m)
        if not local.isdigit() or int(local) not in self.store.accounts:
            return self.ack(s, m, stanza_error('item-not-found'))
        target = int(local)
        self.ack(s, m)
        if self.store.is_blocked(target, s.uid):
            return
        self.route(m, s.jid, target)

    def ack(self, s, m, error=None):
        if m.get('id'):
            s.ack(m, 'message', error)

    def route(self, m, sender, target, drop=(), extra=()):
        """Sends a copy of a message to a user, from the given JID."""
        attrs = dict(m.attrs, **{'from': sender, 'to': user_jid(target)})
        children = [c for c in m.children if not (isinstance(c, Node) and (c.name, c.ns) in drop)] + list(extra)
        out = Node(NS_CLIENT, 'message', attrs, children)
        keep = attrs.get('type', 'normal') in STORED_TYPES and any(
            isinstance(c, Node) and c.ns != 'jabber:x:event' for c in out.children)
        sessions = self.bound(target)
        if sessions:
            for session in sessions:
                session.send(out.xml())
        elif keep:
            stamp = time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())
            out.children.append(Node('urn:xmpp:delay', 'delay', {'from': DOMAIN, 'stamp': stamp}))
            self.store.keep_offline(target, out.xml())

    def webrtc(self, s, m, kind):
        control = m.find('x', NS_CLIENT)
        action = control.find('action').text().strip() if control is not None and control.find('action') is not None else ''
        names = control.find('to').text() if control is not None and control.find('to') is not None else ''
        targets = [int(n) for n in (node_of(x) for x in names.split(',')) if n.isdigit() and int(n) in self.store.accounts]
        if action not in ('broadcast', 'clean'):
            return self.ack(s, m, stanza_error('bad-request', 'modify'))
        self.ack(s, m)
        me = '%d@' % s.uid
        for target in targets:
            if action == 'clean':
                self.store.drop_offline(target, lambda x: not ('type="webrtc"' in x and ('from="' + me) in x))
            elif not self.store.is_blocked(target, s.uid):
                extra = [Node('galrerel:event', 'x', {}, [Node('galrerel:event', 'event', {}, ['broadcast'])])] \
                    if kind == 'chat' else []
                self.route(m, s.jid, target, drop={('x', NS_CLIENT)}, extra=extra)

    # group rooms

    def room_jid(self, node, member=None):
        return '%s@%s%s' % (node, MUC_DOMAIN, '/%d' % member if member is not None else '')

    def notice(self, node, uid, x):
        xml = '<message type="group" from="%s" to="%s" id="%s">%s</message>' % (
            self.room_jid(node), user_jid(uid), secrets.token_hex(6), x)
        self.deliver(uid, xml)

    def invite(self, room, uid):
        self.notice(room['node'], uid, '<x xmlns="gv:muc:invite"><subject>%s</subject><items>%s</items>'
                                       '<owner>%d</owner><invite/></x>'
                    % (escape(room['subject']), ','.join(str(m) for m in room['members']), room['owner']))

    def admin_notice(self, room, uid, affiliation, member):
        self.notice(room['node'], uid, '<x xmlns="gv:muc:admin"><item affiliation="%s">%d</item></x>' % (affiliation, member))

    def groupchat(self, s, m):
        room = self.store.room_of(m.get('to'))
        if room is None:
            return self.ack(s, m, stanza_error('item-not-found'))
        if s.uid not in room['members']:
            return self.ack(s, m, stanza_error('forbidden', 'auth'))
        self.ack(s, m)
        m.attrs['type'] = 'groupchat'
        for member in list(room['members']):
            if member != s.uid:
                self.route(m, self.room_jid(room['node'], s.uid), member)

    def room_iq(self, s, iq, child, key):
        store = self.store
        node = node_of(iq.get('to'))
        with store.lock:
            room = store.rooms.get(node)
            if key == ('gv:muc:createroom', 'query') and iq.get('type') == 'set':
                items = iq.find('items')
                subject = iq.find('subject')
                ids = [x for x in (node_of(v) for v in (items.text() if items is not None else '').split(',')) if x]
                if room is not None:
                    return s.reply(iq, error=stanza_error('conflict'))
                if not ids or any(not x.isdigit() or int(x) not in store.accounts for x in ids):
                    return s.reply(iq, error=stanza_error('item-not-found'))
                members = [s.uid] + [int(x) for x in dict.fromkeys(ids) if int(x) != s.uid]
                room = {'node': node, 'subject': subject.text() if subject is not None else '', 'owner': s.uid,
                        'members': members, 'created': time.time()}
                store.rooms[node] = room
                s.reply(iq, [Node('gv:muc:createroom', 'query', {}, [
                    Node('gv:muc:createroom', 'members', {}, [','.join(str(x) for x in members)]),
                    Node('gv:muc:createroom', 'subject', {}, [room['subject']])])])
                for member in members:
                    store.touch_roster(member)
                    if member != s.uid:
                        self.invite(room, member)
                return
            if room is None:
                return s.reply(iq, error=stanza_error('item-not-found'))
            if s.uid not in room['members']:
                return s.reply(iq, error=stanza_error('forbidden', 'auth'))
            if key == ('gv:muc:admin', 'query') and iq.get('type') == 'set':
                item = child.find('item')
                if item is None:
                    return s.reply(iq, error=stanza_error('bad-request', 'modify'))
                ids = [x for x in (node_of(v) for v in item.text().split(',')) if x]
                if not ids or any(not x.isdigit() or int(x) not in store.accounts for x in ids):
                    return s.reply(iq, error=stanza_error('item-not-found'))
                ids = [int(x) for x in dict.fromkeys(ids)]
                if item.get('affiliation') == 'admin':
                    return self.add_members(s, iq, room, ids)
                if item.get('affiliation') == 'none':
                    return self.remove_members(s, iq, room, ids)
                return s.reply(iq, error=stanza_error('bad-request', 'modify'))
            if key == (NS_MUC_OWNER, 'query') and iq.get('type') == 'set' and child.find('destroy') is not None:
                if room['owner'] != s.uid:
                    return s.reply(iq, error=stanza_error('forbidden', 'auth'))
                del store.rooms[node]
                s.reply(iq)
                for member in room['members']:
                    store.touch_roster(member)
                    if member != s.uid:
                        self.notice(node, member, '<x xmlns="gv:muc:destroy"><room>%s</room><destroy/></x>' % escape(node))
                return
        s.reply(iq, error=stanza_error('service-unavailable'))

    def add_members(self, s, iq, room, ids):
        added = [x for x in ids if x not in room['members']]
        old = [m for m in room['members'] if m != s.uid]
        room['members'].extend(added)
        s.reply(iq)
        for uid in added:
            self.invite(room, uid)
            for member in old:
                self.admin_notice(room, member, 'admin', uid)
        for member in room['members']:
            self.store.touch_roster(member)

    def remove_members(self, s, iq, room, ids):
        if ids != [s.uid] and room['owner'] != s.uid:
            return s.reply(iq, error=stanza_error('forbidden', 'auth'))
        gone = [x for x in ids if x in room['members']]
        before = list(room['members'])
        for uid in gone:
            room['members'].remove(uid)
        s.reply(iq)
        if not room['members']:
            del self.store.rooms[room['node']]
        elif room['owner'] in gone:
            room['owner'] = room['members'][0]
        for uid in gone:
            for member in room['members'] + ([uid] if uid != s.uid else []):
                if member != s.uid:
                    self.admin_notice(room, member, 'none', uid)
        for member in before:
            self.store.touch_roster(member)
