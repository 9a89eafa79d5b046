"""Stand-in for Asana's REST API (https://app.asana.com/api/1.0/, used by AsanaHttpRestConsumer for
crash reports): POST tasks creates a task from {"data":{name, notes, projects, workspace}} and
answers 201 with its id; POST tasks/{id}/attachments keeps the multipart part "file" with that
task; GET tasks?project=... lists a project's tasks (id, name, and the opt_fields asked for). All
want an "Authorization: Bearer" token. Tasks and attachments are kept in memory.
"""
import itertools
import json
import threading

PREFIX = '/api/1.0/'


class Asana:
    def __init__(self):
        self.lock = threading.Lock()
        self.ids = itertools.count(1200000000000001)
        self.tasks = {}

    @staticmethod
    def reply(status, body):
        return status, {'Content-Type': 'application/json; charset=utf-8'}, json.dumps(body).encode('utf-8')

    def handle(self, req):
        if not req.headers.get('Authorization', '').startswith('Bearer ') or len(req.headers['Authorization']) < 8:
            return self.reply(401, {'errors': [{'message': 'Not Authorized'}]})
        path = req.path[len(PREFIX):] if req.path.startswith(PREFIX) else None
        parts = (path or '').strip('/').split('/')
        if req.method == 'POST' and parts == ['tasks']:
            data = req.json().get('data')
            if not isinstance(data, dict) or not data.get('name'):
                return self.reply(400, {'errors': [{'message': 'data.name: Missing input'}]})
            with self.lock:
                gid = str(next(self.ids))
                task = {'id': gid, 'gid': gid, 'name': data['name'], 'notes': data.get('notes', ''),
                        'projects': data.get('projects'), 'workspace': data.get('workspace'), 'attachments': []}
                self.tasks[gid] = task
            return self.reply(201, {'data': {k: v for k, v in task.items() if k != 'attachments'}})
        if req.method == 'POST' and len(parts) == 3 and parts[0] == 'tasks' and parts[2] == 'attachments':
            files = req.form()[1]
            with self.lock:
                task = self.tasks.get(parts[1])
                if task is None:
                    return self.reply(404, {'errors': [{'message': 'task: Not a recognized ID'}]})
                if 'file' not in files:
                    return self.reply(400, {'errors': [{'message': 'file: File is not an object'}]})
                gid = str(next(self.ids))
                task['attachments'].append({'id': gid, 'name': files['file'][0], 'data': files['file'][1]})
            return self.reply(200, {'data': {'id': gid, 'gid': gid, 'name': files['file'][0]}})
        if req.method == 'GET' and parts == ['tasks'] and req.query.get('project'):
            project = req.query['project'][0]
            wanted = [f for f in ','.join(req.query.get('opt_fields', [])).split(',') if f in ('name', 'notes')]
            with self.lock:
                tasks = [t for t in self.tasks.values() if t['projects'] == project]
                return self.reply(200, {'data': [dict({'id': t['id'], 'gid': t['gid'], 'name': t['name']},
                                                      **{f: t[f] for f in wanted}) for t in tasks]})
        return self.reply(404, {'errors': [{'message': 'No matching route'}]})
