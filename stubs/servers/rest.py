"""Stand-in for the app's REST backend, https://api.service.example/v1 (HttpRestConsumer and the
*RestConsumer classes): the endpoints the app calls, answering in its envelope
{"status":"success","data":...,"metadata":{...}} or, on failure, with an HTTP error status and
{"status":"error","data":{"code","description","details","display_message"}}. Requests under /me
and most others need "Authorization: Bearer <access token>" (the token /users and /users/login
give out); without a valid one the answer is 401. State lives in store.Store; profile pictures and
weather images are served beside the API, at /pictures/ and /weather/. The team's devtools
(/devtools/client_debug_requests, /devtools/client_debug/{id}, /devtools/apps_versioning/android)
ask an account's app for its debug files, list what arrived, and publish the market's app release.
"""
import json
import math
import re
import time
import uuid
from urllib.parse import unquote

import draw
from store import PRIVACY_DEFAULTS, digits, node_of

API_HOST = 'https://api.service.example'
USER_DOMAIN = 'chatservice.example'
PICTURE_SUFFIXES = ('_90x90.jpg', '_200x200.jpg', '_original.jpg')


def envelope(data, metadata=None):
    body = {'status': 'success', 'data': data}
    if metadata:
        body['metadata'] = metadata
    return body


def error(status, code, description, display_message, details=''):
    return status, {'status': 'error', 'data': {'code': code, 'description': description,
                                                'details': details, 'display_message': display_message}}


def gmt(seconds, minutes_only=False):
    return time.strftime('%Y-%m-%dT%H:%MZ' if minutes_only else '%Y-%m-%dT%H:%M:%SZ', time.gmtime(seconds))


def device_from(user_agent):
    """mobile_device from "GalreRelApp/<version> Android/<release> Mobile/<model>"."""
    m = re.match(r'(\S+)/(\S+) (\S+)/(\S+) (\S+)/(.*)', user_agent or '')
    if not m:
        return {}
    return {'app_name': m.group(1), 'app_version': m.group(2), 'os_name': m.group(3),
            'os_version': m.group(4), 'device_type': m.group(5), 'device_model': m.group(6)}


class Rest:
    def __init__(self, store):
        self.store = store
        s = r'(?:\s|%20)*'
        self.routes = [(m, re.compile(p + s), f, auth) for m, p, f, auth in [
            ('GET', r'/users/([^/]+)/existence', self.existence, False),
            ('POST', r'/users/([^/]+)/password_reset', self.password_reset, False),
            ('POST', r'/users', self.sign_up, False),
            ('POST', r'/users/login', self.login, False),
            ('GET', r'/users/search\.json', self.search, True),
            ('POST', r'/users/display\.json', self.display, True),
            ('GET', r'/users/([^/]+)/location_info\.json', self.user_location_info, True),
            ('GET', r'/me(?:\.json)?', self.me, True),
            ('DELETE', r'/me(?:\.json)?', self.delete_me, True),
            ('POST', r'/me/profile', self.update_profile, True),
            ('POST', r'/me/location\.json', self.post_location, True),
            ('GET', r'/me/location_info\.json', self.my_location_info, True),
            ('GET', r'/me/balance\.json', self.balance, True),
            ('GET', r'/me/roster', self.roster, True),
            ('GET', r'/me/roster/muc/(.+)', self.roster_muc, True),
            ('GET', r'/me/friends/suggestions\.json', self.suggestions, True),
            ('GET', r'/me/friends/in_common\.json/([^/]+)', self.in_common, True),
            ('POST', r'/me/friends/muting\.json/(.+)', self.muting, True),
            ('POST', r'/me/contact_automation', self.contact_automation, True),
            ('POST', r'/me/friend_invitation', self.friend_invitation, True),
            ('GET', r'/me/privacy_settings\.json', self.get_privacy, True),
            ('POST', r'/me/privacy_settings\.json', self.set_privacy, True),
            ('GET', r'/me/device/pull_notifications\.json', self.pull_notifications, True),
            ('POST', r'/me/tracking_data\.json', self.tracking, True),
            ('POST', r'/push_notifications/token\.json', self.push_token, True),
            ('GET', r'/countries', self.countries, False),
            ('GET', r'/telephony_services/access_numbers\.json', self.access_numbers, False),
            ('POST', r'/telephony_services/rate\.json', self.rates, True),
            ('POST', r'/telephony_services/call/callback\.json', self.callback, True),
            ('POST', r'/telephony_services/call/speed_dial\.json', self.speed_dial, True),
            ('POST', r'/telephony_services/call/rating\.json', self.call_rating, True),
            ('GET', r'/customer_service/faqs\.json', self.faqs, True),
            ('GET', r'/customer_service/numbers\.json', self.numbers, True),
            ('POST', r'/customer_service/(question|support|suggestion)\.json', self.ticket, True),
            ('GET', r'/payments/android-inapp/recharge/products\.json', self.products, True),
            ('POST', r'/payments/android-inapp/receipt_validation\.json', self.receipt_validation, True),
            ('POST', r'/marketing/invitation_code/validation\.json', self.invitation_code, True),
            ('POST', r'/devtools/crashes/android', self.crash, False),
            ('POST', r'/devtools/client_debug', self.client_debug, True),
            ('POST', r'/devtools/client_debug_requests', self.request_client_debug, False),
            ('GET', r'/devtools/client_debug/([^/]+)', self.client_debug_uploads, False),
            ('POST', r'/devtools/apps_versioning/android', self.publish_android_version, False),
            ('GET', r'/devtools/block_app\.json', self.block_app, False),
        ]]

    # dispatch

    def handle(self, req):
        """Answers one request to the API host: (status, headers, body)."""
        path = req.path
        if path.startswith('/pictures/'):
            return self.picture(unquote(path[len('/pictures/'):]))
        if path.startswith('/weather/'):
            try:
                return 200, {'Content-Type': 'image/png'}, draw.weather_png(unquote(path[len('/weather/'):]))
            except KeyError:
                return 404, {'Content-Type': 'text/plain'}, b'Not found'
        if not path.startswith('/v1/'):
            return self.reply(*error(404, 40400, 'Not found', 'Unknown API version', path))
        path = path[3:]
        known = False
        for method, pattern, func, auth in self.routes:
            m = pattern.fullmatch(path)
            if not m:
                continue
            known = True
            if method != req.method:
                continue
            acc = None
            if auth:
                token = req.headers.get('Authorization', '')
                acc, expires = self.store.account_for_token(token[7:] if token.startswith('Bearer ') else '')
                if acc is None:
                    return self.reply(*error(401, 40100, 'Unauthorized', 'Your session has expired',
                                             'A valid access token is required'))
                req.token_expires = expires
            try:
                result = func(req, acc, *[unquote(g) for g in m.groups()])
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                result = error(400, 40000, 'Bad request', 'The request could not be processed', repr(e))
            status, body = result
            if acc is not None and status < 300:
                if acc.user_id in self.store.accounts and acc.installation_id:
                    body.setdefault('metadata', {})['installation_id'] = acc.installation_id
                debug_id = self.store.client_debug_requests.get(acc.user_id)
                if debug_id:
                    body.setdefault('metadata', {})['client_debug_id'] = debug_id
            return self.reply(status, body)
        if known:
            return self.reply(*error(405, 40500, 'Method not allowed', 'Method not allowed', req.method))
        return self.reply(*error(404, 40400, 'Not found', 'Not found', path))

    @staticmethod
    def reply(status, body):
        return status, {'Content-Type': 'application/json; charset=utf-8'}, json.dumps(body).encode('utf-8')

    # the objects the app reads

    def picture_urls(self, acc):
        base = '%s/pictures/%s-%d' % (API_HOST, acc.user_hash_id, acc.picture_version)
        return {'small': base + PICTURE_SUFFIXES[0], 'large': base + PICTURE_SUFFIXES[1]}

    def account_json(self, acc):
        """The account object of sign-up, /me and the sincronize command."""
        o = self.profile_json(acc, acc)
        o.update({'pin': acc.pin, 'ani': acc.ani, 'email': acc.email, 'privacy_flags': 0,
                  'dob': acc.dob, 'gender': acc.gender, 'last_location': acc.last_location,
                  'personal_info': dict(acc.personal_info)})
        return o

    def profile_json(self, acc, viewer, revealed=False):
        """A user as the viewer may see them, by the user's privacy settings."""
        p = acc.privacy
        own = viewer is acc
        friend = viewer is not None and self.store.subs(viewer.user_id, acc.user_id) == 'both'
        o = {'user_id': acc.user_id, 'user_hash_id': acc.user_hash_id, 'account_id': acc.user_hash_id,
             'galrerel_id': acc.galrerel_id, 'first_name': acc.first_name, 'last_name': acc.last_name,
             'nickname': acc.nickname, 'country': acc.country, 'lang': acc.lang,
             'date_created': acc.date_created, 'has_picture': acc.picture is not None,
             'social_networks': [dict(n) for n in acc.social_networks],
             'mobile_device': dict(acc.mobile_device),
             'ani': acc.ani if own or friend or revealed or p['find_me_by_phone_number'] else '',
             'email': acc.email if own or friend or revealed or p['find_me_by_email'] else '',
             'gender': acc.gender if own or p['profile_show_gender'] else '',
             'dob': acc.dob if own or p['dob_show_year'] else '',
             'hometown': acc.last_location if own or p['profile_show_hometown'] else '',
             'last_location': acc.last_location if own or p['profile_show_hometown'] else ''}
        if own or p['profile_show_extended']:
            o['personal_info'] = dict(acc.personal_info)
        if acc.picture is not None:
            o['pictures'] = self.picture_urls(acc)
        return o

    def friend_info(self, acc, viewer, fields=None):
        o = self.profile_json(acc, viewer)
        mutual = set(self.store.friends(viewer.user_id)) & set(self.store.friends(acc.user_id))
        o['in_common'] = [str(u) for u in sorted(mutual)] if acc.privacy['profile_show_mutual_friends'] else []
        if fields:
            o = {k: v for k, v in o.items() if k in fields}
        return o

    @staticmethod
    def fields(req):
        f = req.query.get('fields', [''])[0]
        return set(x.strip() for x in f.split(',') if x.strip())

    # users

    def existence(self, req, acc, key):
        if self.store.find_account(key) is None:
            return error(404, 40401, 'Not found', 'No user has that phone number or id', key)
        return 200, envelope(True)

    def password_reset(self, req, acc, key):
        user = self.store.find_account(key.replace('+', ''))
        if user is None:
            return error(404, 40401, 'Not found', 'No user has that phone number or id', key)
        with self.store.lock:
            self.store.requests['password_resets'].append({'user_id': user.user_id, 'date': gmt(time.time())})
        return 200, envelope(None)

    def sign_up(self, req, acc):
        f, files = req.form()
        required = ['phone_number', 'first_name', 'last_name', 'email', 'password', 'galrerel_id', 'country']
        missing = [k for k in required if not f.get(k, '').strip()]
        if missing:
            return error(400, 40001, 'Bad request', 'Please fill in every field', ','.join(missing))
        if not digits(f['phone_number']) or self.store.country(f['country']) is None or '@' not in f['email']:
            return error(400, 40002, 'Bad request', 'The phone number, country or email is not valid')
        with self.store.lock:
            clash = self.store.taken(ani=f['phone_number'], galrerel_id=f['galrerel_id'].strip(), email=f['email'].strip())
            if clash:
                return error(409, 40901, 'Conflict', 'That %s is already registered' % clash.replace('_', ' '), clash)
            user = self.store.create_account()
            user.ani = digits(f['phone_number'])
            user.first_name = f['first_name'].strip()
            user.last_name = f['last_name'].strip()
            user.email = f['email'].strip()
            user.galrerel_id = f['galrerel_id'].strip()
            user.country = f['country'].strip().lower()
            user.set_password(f['password'])
            user.installation_id = f.get('installation_id') or None
            user.mobile_device = device_from(req.headers.get('User-Agent'))
            if f.get('social_network') in ('facebook', 'googleplus') and f.get('social_network_user_id'):
                user.social_networks = [{'social_network': f['social_network'],
                                         'social_network_user_id': f['social_network_user_id']}]
            if 'file' in files:
                user.picture = files['file'][1]
            token, expires = self.store.issue_token(user)
            data = self.account_json(user)
        data['first_login_info'] = {'access_token': token, 'expiration_date': gmt(expires)}
        return 200, envelope(data)

    def login(self, req, acc):
        body = req.json()
        user = self.store.find_account(str(body.get('id', '')).replace('+', ''))
        if user is None or not user.check_password(body.get('password')):
            return error(401, 40101, 'Unauthorized', 'Wrong phone number, id or password')
        with self.store.lock:
            if body.get('installation_id'):
                user.installation_id = body['installation_id']
            ua = device_from(req.headers.get('User-Agent'))
            if ua:
                user.mobile_device = ua
            token, expires = self.store.issue_token(user)
        return 200, envelope({'access_token': token, 'expiration_date': gmt(expires), 'user_id': user.user_id})

    def search(self, req, acc):
        q = req.query.get('q', [''])[0].strip().lower()
        country = req.query.get('country', [''])[0].lower()
        found = []
        if q:
            with self.store.lock:
                for user in self.store.accounts.values():
                    p = user.privacy
                    name = ('%s %s %s' % (user.first_name, user.last_name, user.nickname)).lower()
                    if ((p['find_me_by_name'] and (q in name or q == user.galrerel_id.lower()))
                            or (p['find_me_by_phone_number'] and digits(q) and digits(q) == user.ani)
                            or (p['find_me_by_email'] and q == user.email.lower())):
                        found.append(user)
                found.sort(key=lambda u: (u.country != country, u.first_name.lower(), u.last_name.lower()))
                data = [self.friend_info(u, acc, self.fields(req)) for u in found[:50]]
        else:
            data = []
        return 200, envelope(data)

    def display(self, req, acc):
        ids = req.json().get('ids', [])
        if isinstance(ids, str):
            ids = json.loads(ids)
        with self.store.lock:
            users = [self.store.accounts.get(int(i)) for i in ids if str(i).isdigit()]
            return 200, envelope([self.profile_json(u, acc) for u in users if u is not None])

    # profile and account

    def me(self, req, acc):
        with self.store.lock:
            return 200, envelope(self.account_json(acc))

    def delete_me(self, req, acc):
        friends = self.store.delete_account(acc)
        if self.store.xmpp:
            self.store.xmpp.account_deleted(acc.user_id, friends)
        return 200, envelope(None)

    def update_profile(self, req, acc):
        f, files = req.form()
        with self.store.lock:
            clash = self.store.taken(ani=f.get('phone_number'), galrerel_id=(f.get('galrerel_id') or '').strip(),
                                     email=(f.get('email') or '').strip(), other_than=acc)
            if clash:
                return error(409, 40901, 'Conflict', 'That %s is already registered' % clash.replace('_', ' '), clash)
            if f.get('country') and self.store.country(f['country']) is None:
                return error(400, 40002, 'Bad request', 'The country is not valid', f['country'])
            if f.get('gender') and f['gender'] not in ('m', 'f'):
                return error(400, 40002, 'Bad request', 'The gender is not valid', f['gender'])
            if f.get('dob') and not re.fullmatch(r'\d{8}', f['dob']):
                return error(400, 40002, 'Bad request', 'The birthday is not valid', f['dob'])
            for key, attr in (('first_name', 'first_name'), ('last_name', 'last_name'), ('email', 'email'),
                              ('galrerel_id', 'galrerel_id'), ('nickname', 'nickname'), ('gender', 'gender'),
                              ('dob', 'dob'), ('location', 'last_location')):
                if key in f:
                    setattr(acc, attr, f[key].strip())
            if f.get('phone_number'):
                acc.ani = digits(f['phone_number'])
            if f.get('country'):
                acc.country = f['country'].strip().lower()
            for key in ('education', 'job', 'hobbies', 'apps', 'games'):
                if key in f:
                    acc.personal_info[key] = f[key]
            if f.get('password'):
                acc.set_password(f['password'])
            if 'file' in files:
                acc.picture = files['file'][1]
                acc.picture_version += 1
            data = self.account_json(acc)
            friends = self.store.friends(acc.user_id)
        if self.store.xmpp:
            self.store.xmpp.profile_updated(acc.user_id, friends)
        return 200, envelope(data)

    def picture(self, name):
        for suffix in PICTURE_SUFFIXES:
            if name.endswith(suffix):
                hash_id, _, version = name[:-len(suffix)].rpartition('-')
                with self.store.lock:
                    for user in self.store.accounts.values():
                        if user.user_hash_id == hash_id and str(user.picture_version) == version and user.picture:
                            return 200, {'Content-Type': 'image/jpeg'}, user.picture
        return 404, {'Content-Type': 'text/plain'}, b'Not found'

    def post_location(self, req, acc):
        lat, lng = [float(x) for x in str(req.json()['location']).split(',')]
        if not (-90 <= lat <= 90 and -180 <= lng <= 180):
            return error(400, 40002, 'Bad request', 'The location is not valid')
        with self.store.lock:
            acc.coordinates = (lat, lng)
        return 200, envelope(None)

    # location and weather, worked out from the position and the time of day

    def my_location_info(self, req, acc):
        return self.location_info(acc, acc)

    def user_location_info(self, req, acc, key):
        user = self.store.find_account(key)
        if user is None:
            return error(404, 40401, 'Not found', 'No such user', key)
        return self.location_info(user, acc)

    def location_info(self, user, viewer):
        country = self.store.country(user.country) or self.store.countries[0]
        show = user.privacy['location_show'] if viewer is not user else 'real'
        coords = user.coordinates
        place = ''
        if show == 'real':
            place = user.last_location
        elif show != 'registration':
            place = show
        if coords is None or show != 'real':
            coords = tuple(country['capital'])
        lat, lng = coords
        now = time.time()
        offset_h = int(round(lng / 15.0))
        local_hour = (now / 3600.0 + lng / 15.0) % 24
        doy = time.gmtime(now).tm_yday
        decl = math.radians(23.44) * math.sin(2 * math.pi * (doy - 81) / 365.0)
        hour_angle = math.radians(15 * (local_hour - 12))
        elevation = math.asin(math.sin(math.radians(lat)) * math.sin(decl)
                              + math.cos(math.radians(lat)) * math.cos(decl) * math.cos(hour_angle))
        sunlight = elevation > 0
        season = math.cos(2 * math.pi * (doy - 200) / 365.0) * (1 if lat >= 0 else -1)
        celsius = round(28 - 0.45 * abs(lat) + 0.25 * abs(lat) * season
                        + 4 * math.sin(2 * math.pi * (local_hour - 9) / 24))
        kind = 'snow' if celsius <= 0 else ('clear_day' if sunlight else 'clear_night')
        data = {'country': country['iso_code'].upper(), 'country_name': country['name'], 'place': place,
                'sunlight': sunlight, 'timezone_offset': '%s%02d:00' % ('+' if offset_h >= 0 else '-', abs(offset_h)),
                'weather': {'background_img': 'bg_' + kind, 'background_img_url': '%s/weather/bg_%s.png' % (API_HOST, kind),
                            'icon_img': 'ic_' + kind, 'icon_img_url': '%s/weather/ic_%s.png' % (API_HOST, kind),
                            'temp': {'celcius': str(celsius), 'fahrenheit': str(round(celsius * 9 / 5.0 + 32))}}}
        return 200, envelope(data, {'client_cache': {'expiration_date': gmt(now + 1800, True)}})

    # friends

    def roster(self, req, acc):
        with self.store.lock:
            uid = acc.user_id
            mine = self.store.roster.get(uid, {})
            items = [{'jid': '%d@%s' % (o, USER_DOMAIN), 'subs': s, 'blocked': self.store.is_blocked(uid, o),
                      'profile': self.profile_json(self.store.accounts[o], acc)}
                     for o, s in mine.items() if o in self.store.accounts]
            rooms = self.store.rooms_of(uid)
            others = sorted({m for r in rooms for m in r['members']} - set(mine) - {uid})
            not_contacts = [self.profile_json(self.store.accounts[o], acc) for o in others if o in self.store.accounts]
            return 200, envelope({'roster': items, 'not_contacts': not_contacts,
                                  'mucs': [self.room_json(r) for r in rooms]})

    @staticmethod
    def room_json(room):
        return {'room_id': room['node'], 'subject': room['subject'], 'owner': str(room['owner']),
                'members': [str(m) for m in room['members']]}

    def roster_muc(self, req, acc, room_id):
        room = self.store.room_of(room_id)
        if room is None or acc.user_id not in room['members']:
            return error(404, 40401, 'Not found', 'No such group', room_id)
        with self.store.lock:
            return 200, envelope(self.room_json(room))

    def suggestions(self, req, acc):
        page = max(1, int(req.query.get('page', ['1'])[0]))
        size = max(1, int(req.query.get('page_size', ['15'])[0]))
        with self.store.lock:
            uid = acc.user_id
            known = set(self.store.roster.get(uid, {})) | self.store.blocked.get(uid, set()) | {uid}
            counts = {}
            for friend in self.store.friends(uid):
                for other in self.store.friends(friend):
                    if other not in known:
                        counts[other] = counts.get(other, 0) + 1
            ranked = sorted(counts, key=lambda o: (-counts[o], o))
            chunk = ranked[(page - 1) * size:page * size]
            people = [self.friend_info(self.store.accounts[o], acc, self.fields(req)) for o in chunk]
            last = page * size >= len(ranked)
        return 200, envelope({'people': people, 'is_last_page': 1 if last else 0, 'last_page': last})

    def in_common(self, req, acc, key):
        user = self.store.find_account(key)
        if user is None:
            return error(404, 40401, 'Not found', 'No such user', key)
        with self.store.lock:
            if not user.privacy['profile_show_mutual_friends'] and user is not acc:
                return 200, envelope([])
            mutual = sorted(set(self.store.friends(acc.user_id)) & set(self.store.friends(user.user_id)))
            return 200, envelope([self.friend_info(self.store.accounts[o], acc, self.fields(req)) for o in mutual])

    def muting(self, req, acc, target):
        muted = bool(req.json()['muted'])
        key = node_of(target) if '@' in target and 'muc' not in target else target
        with self.store.lock:
            if muted:
                self.store.muted[acc.user_id].add(key)
            else:
                self.store.muted[acc.user_id].discard(key)
        return 200, envelope({'muted': muted})

    def contact_automation(self, req, acc):
        body = req.json()
        ids = body['ids']
        if isinstance(ids, str):
            ids = json.loads(ids)
        via = body.get('via', 'galrerel')
        own_code = (self.store.country(acc.country) or {}).get('phone_code', '')
        matched = []
        with self.store.lock:
            for raw in ids:
                raw = str(raw).strip()
                for user in self.store.accounts.values():
                    if user is acc or user in matched:
                        continue
                    if via == 'galrerel':
                        if '@' in raw:
                            hit = user.privacy['find_me_by_email'] and raw.lower() == user.email.lower()
                        else:
                            num = digits(raw)
                            hit = bool(num) and user.privacy['find_me_by_phone_number'] and \
                                user.ani in (num, own_code + num.lstrip('0'))
                    else:
                        hit = any(n['social_network'] == via and n['social_network_user_id'] == raw
                                  for n in user.social_networks)
                    if hit:
                        matched.append(user)
            self.store.requests['automation'].append({'user_id': acc.user_id, 'via': via, 'count': len(ids)})
            return 200, envelope([self.profile_json(u, acc, revealed=True) for u in matched])

    def friend_invitation(self, req, acc):
        body = req.json()
        ids = body['ids']
        if isinstance(ids, str):
            ids = json.loads(ids)
        if body.get('via') not in ('sms', 'email', 'googleplus', 'facebook'):
            return error(400, 40002, 'Bad request', 'Unknown invitation channel', str(body.get('via')))
        with self.store.lock:
            self.store.requests['invitations'].append({'user_id': acc.user_id, 'via': body['via'],
                                                       'ids': [str(i) for i in ids], 'date': gmt(time.time())})
        return 200, envelope({'invited': len(ids)})

    def get_privacy(self, req, acc):
        with self.store.lock:
            return 200, envelope(dict(acc.privacy))

    def set_privacy(self, req, acc):
        body = req.json()
        with self.store.lock:
            for key, default in PRIVACY_DEFAULTS.items():
                if key in body:
                    value = body[key]
                    if isinstance(default, bool) and not isinstance(value, bool):
                        return error(400, 40002, 'Bad request', 'The settings are not valid', key)
                    acc.privacy[key] = value if isinstance(default, bool) else str(value)
        return 200, envelope(dict(acc.privacy))

    # sync hub

    def pull_notifications(self, req, acc):
        messages = self.store.take_offline(acc.user_id)
        data = {'user_token_expired': req.token_expires - time.time() < 600, 'offline_messages': messages}
        with self.store.lock:
            data['timestamps'] = {'countries': self.store.countries_stamp,
                                  'roster': self.store.roster_stamps.get(acc.user_id, 0)}
            if self.store.apps_versioning:
                data['apps_versioning'] = {'android': dict(self.store.apps_versioning)}
        return 200, envelope(data)

    def tracking(self, req, acc):
        body = req.json()
        json.loads(body['tracking_data'])
        with self.store.lock:
            self.store.requests['tracking'].append({'user_id': acc.user_id, 'key': body['tracking_key'],
                                                    'data': body['tracking_data']})
        return 200, envelope(None)

    def push_token(self, req, acc):
        token = str(req.json()['token']).strip()
        if not token:
            return error(400, 40002, 'Bad request', 'The push token is empty')
        with self.store.lock:
            acc.push_token = token
        return 200, envelope(None)

    # reference data and telephony

    def countries(self, req, acc):
        return 200, envelope([{k: c[k] for k in ('iso_code', 'name', 'phone_code')} for c in self.store.countries])

    def access_numbers(self, req, acc):
        return 200, envelope(self.store.access_numbers)

    def balance(self, req, acc):
        with self.store.lock:
            return 200, envelope('%.2f' % (acc.balance_cents / 100.0))

    def rates(self, req, acc):
        anis = req.json()['anis']
        numbers = re.findall(r'\d+', anis if isinstance(anis, str) else ','.join(str(a) for a in anis))
        data = []
        for number in numbers:
            rate = self.store.rate_for(number)
            if rate:
                data.append({'ani': int(number), 'country': rate['country'], 'region_name': rate['region_name'],
                             'rate': rate['rate'], 'currency': self.store.currency})
        return 200, envelope(data)

    def callback(self, req, acc):
        body = req.json()
        destination, origination = digits(body['destination_number']), digits(body['origination_number'])
        rate = self.store.rate_for(destination)
        if not destination or not origination or rate is None:
            return error(400, 40003, 'Bad request', 'That number cannot be called', destination)
        with self.store.lock:
            if acc.balance_cents < round(float(rate['rate']) * 100):
                return error(402, 40201, 'Payment required', 'Your balance is not enough for this call',
                             '%.2f' % (acc.balance_cents / 100.0))
            self.store.calls.append({'user_id': acc.user_id, 'type': 'callback', 'destination': destination,
                                     'origination': origination, 'rate': rate['rate'], 'date': gmt(time.time())})
        return 200, envelope(None)

    def speed_dial(self, req, acc):
        body = req.json()
        destination = digits(body['destination_number'])
        country = str(body.get('country', '')).lower()
        wanted = digits(body.get('access_number ', body.get('access_number', '')))
        numbers = self.store.access_numbers
        chosen = [a for a in numbers if wanted and a['access_number'] == wanted] or \
            sorted([a for a in numbers if a['country'] == country], key=lambda a: -a['country_default'])
        if not destination or not chosen:
            return error(404, 40402, 'Not found', 'There is no access number for that country', country)
        with self.store.lock:
            self.store.speed_dials[acc.user_id] = {'destination': destination, 'access_number': chosen[0]['access_number']}
        return 200, envelope('011' + chosen[0]['access_number'])

    def call_rating(self, req, acc):
        body = req.json()
        quality = int(body['quality'])
        if body.get('call_type') not in ('direct_call', 'callback'):
            return error(400, 40002, 'Bad request', 'Unknown call type', str(body.get('call_type')))
        with self.store.lock:
            self.store.calls.append({'user_id': acc.user_id, 'type': 'rating', 'call_type': body['call_type'],
                                     'destination': digits(body['destination_number']),
                                     'origination': digits(body['origination_number']),
                                     'reference_date': body.get('reference_date'), 'quality': quality})
        return 200, envelope(None)

    # customer service, payments, marketing, devtools

    def faqs(self, req, acc):
        return 200, envelope(self.store.faqs)

    def numbers(self, req, acc):
        return 200, envelope(dict(self.store.service_numbers))

    def ticket(self, req, acc, kind):
        body = req.json()
        message = str(body.get('message', '')).strip()
        if not message:
            return error(400, 40001, 'Bad request', 'Please write a message')
        with self.store.lock:
            tickets = self.store.requests['tickets']
            tickets.append({'id': len(tickets) + 1, 'kind': kind, 'user_id': acc.user_id, 'message': message,
                            'reply_to': body.get('reply_to') or acc.email, 'date': gmt(time.time())})
            return 200, envelope({'ticket_id': len(tickets)})

    def products(self, req, acc):
        return 200, envelope(self.store.products)

    def receipt_validation(self, req, acc):
        """The in-app billing stand-in: no purchase is ever paid here, so every receipt is refused."""
        body = req.json()
        with self.store.lock:
            self.store.requests['receipts'].append({'user_id': acc.user_id, 'data': body.get('data'),
                                                    'signature': body.get('signature')})
        return 200, envelope(False)

    def invitation_code(self, req, acc):
        code = str(req.json().get('code', '')).strip()
        inviter = self.store.find_account(code) if code and not code.isdigit() else None
        return 200, envelope(inviter is not None and inviter is not acc and inviter.galrerel_id.lower() == code.lower())

    def crash(self, req, acc):
        crash = req.json().get('crash')
        if not crash:
            return error(400, 40001, 'Bad request', 'No crash report')
        with self.store.lock:
            self.store.requests['crashes'].append({'crash': crash, 'date': gmt(time.time())})
        return 200, envelope(None)

    def client_debug(self, req, acc):
        f, files = req.form()
        if not f.get('client_debug_id') or 'file' not in files:
            return error(400, 40001, 'Bad request', 'No debug file')
        with self.store.lock:
            self.store.requests['client_debug'].append({'user_id': acc.user_id, 'id': f['client_debug_id'],
                                                        'name': files['file'][0], 'size': len(files['file'][1])})
            if self.store.client_debug_requests.get(acc.user_id) == f['client_debug_id']:
                del self.store.client_debug_requests[acc.user_id]
        return 200, envelope(None)

    def request_client_debug(self, req, acc):
        """The team asks an account's app for its log and database: {"user_id"} gives the
        client_debug_id its uploads will carry."""
        user = self.store.find_account(req.json().get('user_id'))
        if user is None:
            return error(404, 40401, 'Not found', 'No such user')
        with self.store.lock:
            debug_id = self.store.client_debug_requests.setdefault(user.user_id, uuid.uuid4().hex)
        return 200, envelope({'client_debug_id': debug_id})

    def client_debug_uploads(self, req, acc, debug_id):
        with self.store.lock:
            return 200, envelope([{k: u[k] for k in ('user_id', 'name', 'size')}
                                  for u in self.store.requests['client_debug'] if u['id'] == debug_id])

    def publish_android_version(self, req, acc):
        """A release of the app reaches the market: {"market_version", "min_version"}."""
        body = req.json()
        versions = {k: str(body[k]).strip() for k in ('market_version', 'min_version')}
        if not all(versions.values()):
            return error(400, 40001, 'Bad request', 'Both versions are needed')
        with self.store.lock:
            self.store.apps_versioning = versions
        return 200, envelope({'android': versions})

    def block_app(self, req, acc):
        return 200, envelope(None, {'commands': [{'action': 'block_app', 'arguments': {
            'display_message': 'This version of the app has been blocked. Please update it.'}}]})
