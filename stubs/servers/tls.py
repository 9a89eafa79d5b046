"""Stand-in for the public DNS names and certificates of the app's outside hosts.

The app names its servers by host (api.service.example, xmpp.chatservice.example, the media
transfer hosts, Google's static maps, Asana) and never by address. prepare() writes, in one folder:
  hosts            a hosts file mapping every such name to this machine's loopback address, for
                   the JVM's -Djdk.net.hosts.file;
  server.crt/.key  a self-signed certificate for all those names, which the stand-in servers show;
  truststore.jks   a Java trust store holding only that certificate, for -Djavax.net.ssl.trustStore
                   (password "changeit").
Made with Debian's openssl and the JDK's keytool, once; later calls keep what is there.
"""
import os
import shutil
import subprocess

LOOPBACK = '127.0.0.1'
TRUSTSTORE_PASSWORD = 'changeit'

# Every host the app's code connects to (and the service domain its XMPP stream names).
HOSTS = [
    'api.service.example',
    'staging-api.service.example',
    'xmpp.chatservice.example',
    'chatservice.example',
    'mediatransfer.chatapp.example',
    'mediatransfer.example',
    'filetransfer.example',
    'maps.googleapis.com',
    'app.asana.com',
]


def _keytool():
    home = os.environ.get('JAVA_HOME')
    if home and os.path.exists(os.path.join(home, 'bin', 'keytool')):
        return os.path.join(home, 'bin', 'keytool')
    return shutil.which('keytool') or 'keytool'


def prepare(folder):
    """Writes the hosts file, certificate, key and trust store into folder if missing."""
    os.makedirs(folder, exist_ok=True)
    hosts = os.path.join(folder, 'hosts')
    text = ''.join('%s %s\n' % (LOOPBACK, h) for h in ['localhost'] + HOSTS)
    if not os.path.exists(hosts) or open(hosts).read() != text:
        with open(hosts, 'w') as f:
            f.write(text)

    crt = os.path.join(folder, 'server.crt')
    key = os.path.join(folder, 'server.key')
    store = os.path.join(folder, 'truststore.jks')
    if os.path.exists(crt) and os.path.exists(key) and os.path.exists(store):
        return folder
    for path in (crt, key, store):
        if os.path.exists(path):
            os.remove(path)
    san = ','.join('DNS:' + h for h in HOSTS + ['localhost'])
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256',
                    '-days', '3650', '-subj', '/CN=' + HOSTS[0], '-addext', 'subjectAltName=' + san,
                    '-keyout', key, '-out', crt],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    subprocess.run([_keytool(), '-importcert', '-noprompt', '-alias', 'stand-ins', '-file', crt,
                    '-keystore', store, '-storetype', 'JKS', '-storepass', TRUSTSTORE_PASSWORD],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return folder
