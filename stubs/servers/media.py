"""Stand-in for the media transfer service (HttpOutgoingFileJobV2, HttpIncomingFileJobV2,
HttpDeleteFileJob): POST https://mediatransfer.chatapp.example/upload/ takes a multipart upload
(from, to, sid, ttl, is_private, upfile) and tells each recipient through the XMPP stand-in with a
galrerel:filetransfer notice; POST https://mediatransfer.example/download/ (from, to, filename)
serves the file with Content-Location and Content-Length; POST https://mediatransfer.example/delete/
drops the recipient's copy. A file stays until every recipient has deleted it; until then the
notice is sent again whenever the recipient asks for its pending files.
"""
import mimetypes
import os
import time
from xml.sax.saxutils import escape

from store import node_of

USER_DOMAIN = 'chatservice.example'
MUC_DOMAIN = 'muc.' + USER_DOMAIN


def text(status, message):
    return status, {'Content-Type': 'text/plain; charset=utf-8'}, message.encode('utf-8')


class Media:
    def __init__(self, store):
        self.store = store
        self.files = []
        store.media = self

    def upload(self, req):
        if req.method != 'POST' or req.path.rstrip('/') != '/upload':
            return text(404, 'Not found')
        f, files = req.form()
        if 'upfile' not in files or not f.get('from') or not f.get('to') or not f.get('sid'):
            return text(400, 'from, to, sid and upfile are required')
        sender = self.store.find_account(node_of(f['from']))
        if sender is None or not node_of(f['from']).isdigit():
            return text(403, 'Unknown sender')
        name = os.path.basename(files['upfile'][0].replace('\\', '/'))
        if not name or name in ('.', '..'):
            return text(400, 'No file name')
        with self.store.lock:
            room = self.store.room_of(f['to']) if 'muc' in f['to'] else None
            if room is not None:
                if sender.user_id not in room['members']:
                    return text(403, 'Not a member of the group')
                recipients = set(room['members']) - {sender.user_id}
                origin = '%s@%s/%d' % (room['node'], MUC_DOMAIN, sender.user_id)
            else:
                target = self.store.find_account(node_of(f['to'])) if node_of(f['to']).isdigit() else None
                if target is None:
                    return text(404, 'Unknown recipient')
                recipients = set() if self.store.is_blocked(target.user_id, sender.user_id) else {target.user_id}
                origin = '%d@%s' % (sender.user_id, USER_DOMAIN)
            self.files = [x for x in self.files if not (x['origin'] == origin and x['name'] == name)]
            if not recipients:
                return text(200, 'OK')
            entry = {'origin': origin, 'sender': sender.user_id, 'room': room['node'] if room else None,
                     'name': name, 'data': files['upfile'][1], 'sid': f['sid'],
                     'mime': mimetypes.guess_type(name)[0] or files['upfile'][2] or 'application/octet-stream',
                     'ttl': int(f.get('ttl') or 0), 'private': f.get('is_private', 'false').lower() == 'true',
                     'date': time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime()), 'recipients': recipients}
            self.files.append(entry)
        if self.store.xmpp:
            for uid in recipients:
                self.store.xmpp.send_live(uid, self.notice(entry, uid))
        return text(200, 'OK')

    def notice(self, entry, uid):
        """The message that tells a recipient of a file."""
        to = '%d@%s' % (uid, USER_DOMAIN)
        kind = 'groupchat' if entry['room'] else 'chat'
        x = ('<x xmlns="galrerel:filetransfer"><from>%s</from><file_name>%s</file_name><size>%d</size>'
             '<mime_type>%s</mime_type><sid>%s</sid><ttl>%d</ttl><date>%s</date><is_private>%s</is_private></x>'
             % (escape(entry['origin']), escape(entry['name']), len(entry['data']), escape(entry['mime']),
                escape(entry['sid']), entry['ttl'], entry['date'], 'true' if entry['private'] else 'false'))
        return '<message type="%s" from="%s" to="%s" id="%s">%s</message>' % (
            kind, escape(entry['origin'], {'"': '&quot;'}), to, escape(entry['sid'], {'"': '&quot;'}), x)

    def pending(self, uid):
        with self.store.lock:
            return [self.notice(x, uid) for x in self.files if uid in x['recipients']]

    def find(self, f):
        """The file a download or delete names, and the user asking, or (None, None)."""
        requester = node_of(f.get('to', ''))
        origin, name = f.get('from', ''), os.path.basename(f.get('filename', ''))
        if not requester.isdigit() or not name:
            return None, None
        uid = int(requester)
        if 'muc' in origin:
            sender = origin.rsplit('/', 1)[-1]
            key = lambda x: x['room'] == node_of(origin) and str(x['sender']) == sender
        else:
            key = lambda x: x['room'] is None and str(x['sender']) == node_of(origin)
        for x in self.files:
            if key(x) and x['name'] == name:
                return x, uid
        return None, uid

    def download(self, req):
        if req.method != 'POST':
            return text(405, 'POST only')
        with self.store.lock:
            entry, uid = self.find(req.form()[0])
            if entry is None or uid not in entry['recipients']:
                return text(404, 'No such file')
            return 200, {'Content-Type': entry['mime'], 'Content-Location': entry['name']}, entry['data']

    def delete(self, req):
        if req.method != 'POST':
            return text(405, 'POST only')
        with self.store.lock:
            entry, uid = self.find(req.form()[0])
            if uid is None:
                return text(400, 'from, to and filename are required')
            if entry is not None:
                entry['recipients'].discard(uid)
                if not entry['recipients']:
                    self.files.remove(entry)
        return text(200, 'Deleted')

    def handle(self, req):
        """https://mediatransfer.example/: download/ and delete/."""
        path = req.path.rstrip('/')
        if path == '/download':
            return self.download(req)
        if path == '/delete':
            return self.delete(req)
        return text(404, 'Not found')
