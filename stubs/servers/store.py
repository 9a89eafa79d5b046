"""Stand-in for the app's backend data store: the in-memory state that the REST backend, the XMPP
server and the media transfer stand-ins share (accounts with hashed passwords and access tokens,
friendships as the roster keeps them, blocks, mutes, privacy settings, balances, calls, group
rooms, offline messages, uploaded files), plus the reference data read from data/*.json.
Every method takes the one lock, so the servers' threads see one consistent state.
"""
import hashlib
import json
import os
import secrets
import threading
import time
import uuid

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')

PRIVACY_DEFAULTS = {
    'allow_friend_preview': True, 'allow_group_message_preview': True, 'allow_message_preview': True,
    'allow_push_notifications': True, 'allow_push_sounds': True, 'allow_push_vibration': True,
    'chat_show_me_when_online': True, 'chat_show_read_receipt': True, 'dob_show_year': True,
    'find_me_by_email': True, 'find_me_by_name': True, 'find_me_by_phone_number': True,
    'only_allow_calls_over_wifi': False, 'only_download_media_on_click': False,
    'profile_show_extended': True, 'profile_show_gender': True, 'profile_show_hometown': True,
    'profile_show_mutual_friends': True, 'location_show': 'real',
}

TOKEN_LIFETIME = 24 * 3600
TEAM_USER_ID = 1000000000


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


def now_ms():
    return int(time.time() * 1000)


def hash_password(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac('sha256', password.encode('utf-8'), salt, 20000)


def digits(text):
    return ''.join(c for c in str(text) if c.isdigit())


def node_of(jid):
    """The local part of a JID ("123@x/y" gives "123"); a bare id is returned as it is."""
    jid = str(jid).strip()
    return jid.split('@', 1)[0] if '@' in jid else jid.split('/', 1)[0]


class Account:
    def __init__(self, user_id):
        self.user_id = user_id
        self.user_hash_id = uuid.uuid4().hex
        self.pin = 0
        self.ani = ''
        self.galrerel_id = ''
        self.email = ''
        self.first_name = ''
        self.last_name = ''
        self.country = ''
        self.nickname = ''
        self.gender = ''
        self.dob = ''
        self.lang = 'en'
        self.last_location = ''
        self.coordinates = None
        self.personal_info = {'education': '', 'job': '', 'hobbies': '', 'apps': '', 'games': ''}
        self.social_networks = []
        self.picture = None
        self.picture_version = 0
        self.installation_id = None
        self.mobile_device = {}
        self.salt = b''
        self.password_hash = b''
        self.date_created = time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())
        self.privacy = dict(PRIVACY_DEFAULTS)
        self.balance_cents = 0
        self.push_token = None

    def set_password(self, password):
        self.salt, self.password_hash = hash_password(password)

    def check_password(self, password):
        if password is None or not self.password_hash:
            return False
        return secrets.compare_digest(hash_password(str(password), self.salt)[1], self.password_hash)


class Store:
    def __init__(self):
        self.lock = threading.RLock()
        self.accounts = {}
        self.tokens = {}
        self.next_user_id = TEAM_USER_ID + 1
        self.roster = {}
        self.blocked = {}
        self.muted = {}
        self.roster_stamps = {}
        self.rooms = {}
        self.offline = {}
        self.calls = []
        self.speed_dials = {}
        self.requests = {'invitations': [], 'tickets': [], 'crashes': [], 'client_debug': [],
                         'tracking': [], 'receipts': [], 'password_resets': [], 'automation': []}
        # the team's devtools: open client debug requests (user id -> client_debug_id, sent in that
        # user's metadata until an upload with it arrives) and the app release the market has
        # (apps_versioning of pull_notifications, once one is published)
        self.client_debug_requests = {}
        self.apps_versioning = None
        self.xmpp = None
        countries = load('countries.json')
        self.countries = countries['countries']
        self.countries_stamp = int(os.path.getmtime(os.path.join(DATA, 'countries.json')) * 1000)
        rates = load('rates.json')
        self.currency = rates['currency']
        self.rates = rates['rates']
        self.access_numbers = load('access_numbers.json')['access_numbers']
        self.faqs = load('faqs.json')['faqs']
        service = load('service.json')
        self.service_numbers = service['numbers']
        self.products = service['products']

    # accounts and tokens

    def find_account(self, key):
        """By numeric user id, phone number (ani, any '+' or spacing ignored), galrerel id or email."""
        key = str(key or '').strip()
        if not key:
            return None
        with self.lock:
            if key.isdigit() and int(key) in self.accounts:
                return self.accounts[int(key)]
            low = key.lower()
            for acc in self.accounts.values():
                if (acc.galrerel_id and acc.galrerel_id.lower() == low) or (acc.email and acc.email.lower() == low):
                    return acc
            num = digits(key)
            if num and len(num) == len(key.replace('+', '').replace(' ', '').replace('-', '')):
                for acc in self.accounts.values():
                    if acc.ani == num:
                        return acc
        return None

    def taken(self, ani=None, galrerel_id=None, email=None, other_than=None):
        """The name of the first field another account already holds, or None."""
        with self.lock:
            for acc in self.accounts.values():
                if acc is other_than:
                    continue
                if ani and acc.ani == digits(ani):
                    return 'phone_number'
                if galrerel_id and acc.galrerel_id.lower() == galrerel_id.lower():
                    return 'galrerel_id'
                if email and acc.email.lower() == email.lower():
                    return 'email'
        return None

    def create_account(self):
        with self.lock:
            acc = Account(self.next_user_id)
            self.next_user_id += 1
            pins = {a.pin for a in self.accounts.values()}
            while acc.pin == 0 or acc.pin in pins:
                acc.pin = 10000000 + secrets.randbelow(90000000)
            self.accounts[acc.user_id] = acc
            self.roster[acc.user_id] = {}
            self.blocked[acc.user_id] = set()
            self.muted[acc.user_id] = set()
            self.roster_stamps[acc.user_id] = now_ms()
            return acc

    def issue_token(self, acc):
        with self.lock:
            token = secrets.token_urlsafe(32)
            expires = int(time.time()) + TOKEN_LIFETIME
            self.tokens[token] = (acc.user_id, expires)
            return token, expires

    def account_for_token(self, token):
        with self.lock:
            entry = self.tokens.get(token or '')
            if not entry:
                return None, 0
            user_id, expires = entry
            if expires <= time.time() or user_id not in self.accounts:
                self.tokens.pop(token, None)
                return None, 0
            return self.accounts[user_id], expires

    def delete_account(self, acc):
        """Removes the account with its tokens, friendships and room seats; returns the ids of the
        friends it had."""
        with self.lock:
            uid = acc.user_id
            friends = list(self.roster.pop(uid, {}))
            for other in friends:
                self.roster.get(other, {}).pop(uid, None)
                self.touch_roster(other)
            for table in (self.blocked, self.muted, self.roster_stamps, self.offline):
                table.pop(uid, None)
            for token in [t for t, (u, _) in self.tokens.items() if u == uid]:
                del self.tokens[token]
            for node, room in list(self.rooms.items()):
                if uid in room['members']:
                    room['members'].remove(uid)
                    if not room['members']:
                        del self.rooms[node]
                    elif room['owner'] == uid:
                        room['owner'] = room['members'][0]
            del self.accounts[uid]
            return friends

    # friendships, as each side's roster holds them

    def touch_roster(self, user_id):
        with self.lock:
            if user_id in self.roster_stamps:
                self.roster_stamps[user_id] = max(now_ms(), self.roster_stamps[user_id] + 1)
                if self.xmpp:
                    self.xmpp.notify_metadata(user_id)

    def subs(self, user_id, other):
        with self.lock:
            return self.roster.get(user_id, {}).get(other)

    def set_subs(self, user_id, other, value):
        with self.lock:
            if user_id not in self.roster:
                return
            if value is None:
                self.roster[user_id].pop(other, None)
            else:
                self.roster[user_id][other] = value
            self.touch_roster(user_id)

    def friends(self, user_id):
        with self.lock:
            return [o for o, s in self.roster.get(user_id, {}).items() if s == 'both']

    def is_blocked(self, by_user, user):
        with self.lock:
            return user in self.blocked.get(by_user, set())

    # group rooms

    def room_of(self, jid):
        with self.lock:
            return self.rooms.get(node_of(jid))

    def rooms_of(self, user_id):
        with self.lock:
            return [r for r in self.rooms.values() if user_id in r['members']]

    # offline messages, kept as XML text until the XMPP login or pull_notifications takes them

    def keep_offline(self, user_id, xml):
        with self.lock:
            if user_id in self.accounts:
                self.offline.setdefault(user_id, []).append(xml)

    def take_offline(self, user_id):
        with self.lock:
            return self.offline.pop(user_id, [])

    def drop_offline(self, user_id, keep):
        with self.lock:
            self.offline[user_id] = [x for x in self.offline.get(user_id, []) if keep(x)]

    # reference data

    def country(self, iso):
        iso = (iso or '').lower()
        for c in self.countries:
            if c['iso_code'] == iso:
                return c
        return None

    def rate_for(self, number):
        """The rate whose prefix is the longest start of the number, or None."""
        number = digits(number)
        if number.startswith('011'):
            number = number[3:]
        elif number.startswith('00'):
            number = number[2:]
        best = None
        for r in self.rates:
            if number.startswith(r['prefix']) and (best is None or len(r['prefix']) > len(best['prefix'])):
                best = r
        return best
