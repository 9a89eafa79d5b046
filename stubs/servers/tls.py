"""Stand-in for the public DNS names and certificates of the app's outside hosts.

The app names its servers by host (api.service.example, xmpp.chatservice.example, the media
transfer hosts, Google's static maps, Asana) and never by address. prepare() writes, in one folder:
  hosts            a hosts file mapping every such name to this machine's loopback address, for
                   the JVM's -Djdk.net.hosts.file;
  server.crt/.key  a self-signed certificate for all those names, which the stand-in servers show;
  truststore.jks   a Java trust store holding only that certificate, for -Djavax.net.ssl.trustStore
                   (password "changeit").
Made with Debian's openssl and the JDK's keytool, once; later calls keep what is there. The
certificate is also kept in one folder per machine (the system's temporary folder), so that every
checkout on the machine uses the same one: a test JVM of one checkout then trusts the servers
another checkout started.
"""
import os
import shutil
import subprocess
import tempfile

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

    names = ('server.crt', 'server.key', 'truststore.jks')
    crt, key, store = [os.path.join(folder, n) for n in names]
    shared = os.path.join(tempfile.gettempdir(), 'stand-ins-tls-%d' % os.getuid())
    if all(os.path.exists(os.path.join(shared, n)) for n in names):
        for n in names:
            if not os.path.exists(os.path.join(folder, n)) or \
                    open(os.path.join(folder, n), 'rb').read() != open(os.path.join(shared, n), 'rb').read():
                shutil.copyfile(os.path.join(shared, n), os.path.join(folder, n))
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
    if not os.path.exists(shared):
        try:
            staging = tempfile.mkdtemp(dir=tempfile.gettempdir())
            for n in names:
                shutil.copyfile(os.path.join(folder, n), os.path.join(staging, n))
            os.rename(staging, shared)
        except OSError:
            pass
    return folder
