#!/usr/bin/env python3
"""Stand-in for the app's crowd server (UrlConfig.baseUrl: OSS STS token, finished-file records,
device info), for the version file host (UrlConfig.updateApkAddress) and for Aliyun OSS as the
Android SDK speaks it (multipart upload, ListParts, object HEAD/GET, abort), path-style.

Usage: python3 stubs/server.py <port> <data dir>   (port 0: a free one; prints its URL when ready)
Crowd routes (JSON, under taskWorkerMng/): getOssSecurityToken, checkUpload, uploadFinish,
deleteUpload, saveDeviceInfo. Offline routes (OfflineUrlConfig): audiorecord/getmetadata, getconfig,
ValidateIdentification, task/list, microservices/checkTaskStatus.ashx, audioRecord.ashx and the
upload address api/Data/upload (form/multipart in, JSON or zip out). Any other path is OSS:
/<bucket>/<key>, signed with issued STS keys.
Everything it answers comes from files under the data dir:
  <data>/<bucket>/<key>        stored objects (a bucket exists when its directory does)
  <data>/<any path>            served as is on GET (the version file, e.g.
                               <data>/crowd/app/Updata/RecorderVersion.xml: <version>1.2.0</version>)
  <data>/offline/<taskId>/     an offline task: config/ (task.info, form.json), gcp/G0001.gcp ...
  <data>/server/               the server's own records: files.json, devices/, sts.json, uploads/,
                               offline/
Crowd calls carry the user token as "Authorization: Bearer <a.b.c>", b holding Base64 JSON with
userId. Every request is appended to <data>/server/access.log.
More routes: @route(method, path) on a function(handler) that answers with handler.reply(...)
(length=False: no Content-Length, the connection closes).
"""
import base64
import hashlib
import hmac
import io
import json
import os
import re
import secrets
import sys
import threading
import time
import zipfile
from email.parser import BytesParser
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlsplit

DATA = None
LOCK = threading.Lock()
ROUTES = {}


def route(method, path):
    def add(fn):
        ROUTES[(method, path)] = fn
        return fn
    return add


def server_file(*parts):
    path = os.path.join(DATA, 'server', *parts)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path


def load(name, default):
    path = server_file(name)
    if not os.path.exists(path):
        return default
    with open(path, encoding='utf-8') as f:
        return json.load(f)


def save(name, value):
    with open(server_file(name), 'w', encoding='utf-8') as f:
        json.dump(value, f, ensure_ascii=False, indent=1)


def token_user(token):
    """userId from the middle part of a dot-separated token, or None."""
    parts = (token or '').split('.')
    if len(parts) < 2:
        return None
    try:
        body = parts[1].replace('-', '+').replace('_', '/')
        claims = json.loads(base64.b64decode(body + '=' * (-len(body) % 4)))
        return str(claims['userId'])
    except (ValueError, KeyError, TypeError):
        return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def handle_one_request(self):
        self.replied = False
        super().handle_one_request()

    def read_body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            out = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0], 16)
                chunk = self.rfile.read(size + 2)
                if size == 0:
                    return out
                out += chunk[:-2]
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def reply(self, status, body=b'', ctype='application/json', headers=(), length=True):
        """length False: no Content-Length, the connection closes after the body."""
        if isinstance(body, str):
            body = body.encode('utf-8')
        elif not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        if ctype:
            self.send_header('Content-Type', ctype)
        for name, value in headers:
            self.send_header(name, value)
        if length:
            self.send_header('Content-Length', str(len(body)))
        else:
            self.send_header('Connection', 'close')
            self.close_connection = True
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)
        self.replied = True

    def json(self):
        return json.loads(self.body or b'{}')

    def user(self):
        auth = self.headers.get('Authorization', '')
        return token_user(auth[7:]) if auth.startswith('Bearer ') else None

    def dispatch(self):
        url = urlsplit(self.path)
        self.route_path = unquote(url.path)
        self.query = dict(parse_qsl(url.query, keep_blank_values=True))
        self.body = self.read_body()
        with LOCK, open(server_file('access.log'), 'a', encoding='utf-8') as log:
            log.write('%s %s %s\n' % (self.command, self.path, self.headers.get('Authorization', '')))
        fn = ROUTES.get((self.command, self.route_path))
        try:
            if fn:
                fn(self)
            else:
                oss(self)
        except Exception as e:  # noqa: BLE001 - any fault is the client's 500
            if not self.replied:
                self.reply(500, {'code': 500, 'message': repr(e)})

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = dispatch


# ---- crowd server -------------------------------------------------------------------------

def signed_in(h):
    uid = h.user()
    if uid is None:
        h.reply(401, {'code': 401, 'message': 'no valid user token'})
    return uid


@route('GET', '/taskWorkerMng/getOssSecurityToken')
def oss_token(h):
    uid = signed_in(h)
    if uid is None:
        return
    cred = {'accessKeyId': 'STS' + secrets.token_hex(8), 'accessKeySecret': secrets.token_hex(16),
            'securityToken': secrets.token_hex(24), 'userId': uid,
            'expiration': time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime(time.time() + 3600))}
    with LOCK:
        issued = load('sts.json', {})
        issued[cred['accessKeyId']] = cred
        save('sts.json', issued)
    h.reply(200, {'code': 0, 'data': cred})


def same_file(rec, body):
    if rec['taskId'] != body.get('taskId'):
        return False
    md5s = {body.get('md5'), body.get('substituteMd5')} - {None, ''}
    return bool(md5s & {rec.get('md5'), rec.get('substituteMd5')})


@route('POST', '/taskWorkerMng/checkUpload')
def check_upload(h):
    if signed_in(h) is None:
        return
    body = h.json()
    with LOCK:
        found = any(same_file(r, body) for r in load('files.json', []))
    h.reply(200, {'code': 0, 'data': 1 if found else 0})


@route('POST', '/taskWorkerMng/uploadFinish')
def upload_finish(h):
    uid = signed_in(h)
    if uid is None:
        return
    body = h.json()
    if str(body.get('userId')) != uid:
        h.reply(403, {'code': 403, 'message': 'record of another user'})
        return
    with LOCK:
        files = load('files.json', [])
        same = [r for r in files if same_file(r, body)]
        if body.get('thumb') == '1':
            # a thumbnail keeps the file name of its video
            same = [r for r in files if (r['taskId'], r['userId'], r['fileName']) == (
                body.get('taskId'), uid, body.get('fileName'))]
            for r in same:
                r['thumbUrl'] = body.get('url')
            answer = {'code': 0 if same else 404, 'message': 'thumbnail of %d' % len(same)}
        elif same:
            answer = {'code': 1, 'message': 'repeated upload', 'data': same[0]['id']}
        else:
            rec = {k: body.get(k) for k in ('taskId', 'userId', 'md5', 'substituteMd5', 'number',
                                             'dataId', 'taskType', 'fileName', 'filePath', 'url')}
            rec['id'] = str(max([int(r['id']) for r in files] + [0]) + 1)
            files.append(rec)
            answer = {'code': 0, 'data': rec['id']}
        save('files.json', files)
    h.reply(200, answer)


@route('POST', '/taskWorkerMng/deleteUpload')
def delete_upload(h):
    if signed_in(h) is None:
        return
    body = h.json()
    keys = [str(k) for k in body.get('keys', [])]

    def named(r):
        return r['taskId'] == body.get('taskId') and keys and all(
            k in {str(v) for v in r.values() if v not in (None, '')} for k in keys)
    with LOCK:
        files = load('files.json', [])
        kept = [r for r in files if not named(r)]
        save('files.json', kept)
    h.reply(200, {'code': 0, 'data': len(files) - len(kept)})


@route('POST', '/taskWorkerMng/saveDeviceInfo')
def device_info(h):
    uid = signed_in(h)
    if uid is None:
        return
    info = h.json()
    with LOCK:
        save(os.path.join('devices', uid + '.json'), info)
    h.reply(200, {'code': 0})


# ---- OSS ----------------------------------------------------------------------------------

def oss_error(h, status, code, message):
    rid = secrets.token_hex(12).upper()
    h.reply(status, '<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>%s</Code><Message>%s</Message>'
            '<RequestId>%s</RequestId><HostId>%s</HostId></Error>' % (code, message, rid, h.headers.get('Host')),
            'application/xml', [('x-oss-request-id', rid)])


def oss_reply(h, status, xml='', headers=()):
    rid = secrets.token_hex(12).upper()
    h.reply(status, ('<?xml version="1.0" encoding="UTF-8"?>\n' + xml) if xml else b'',
            'application/xml' if xml else None, [('x-oss-request-id', rid)] + list(headers))


def signature_ok(h, bucket, key):
    """OSS signature v1 with a secret this server issued and that has not expired."""
    auth = h.headers.get('Authorization', '')
    if not auth.startswith('OSS ') or ':' not in auth:
        return False
    ak, sig = auth[4:].split(':', 1)
    with LOCK:
        cred = load('sts.json', {}).get(ak)
    if not cred or cred['securityToken'] != h.headers.get('x-oss-security-token') or \
            time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime()) > cred['expiration']:
        return False
    oss_headers = sorted((k.lower(), v.strip()) for k, v in h.headers.items() if k.lower().startswith('x-oss-'))
    subs = sorted((k, v) for k, v in h.query.items() if k in ('uploads', 'uploadId', 'partNumber'))
    resource = '/%s/%s' % (bucket, key)
    if subs:
        resource += '?' + '&'.join(k + ('=' + v if v else '') for k, v in subs)
    text = '\n'.join([h.command, h.headers.get('Content-MD5', ''), h.headers.get('Content-Type', ''),
                      h.headers.get('Date', '')] + ['%s:%s' % kv for kv in oss_headers] + [resource])
    mac = hmac.new(cred['accessKeySecret'].encode(), text.encode('utf-8'), hashlib.sha1)
    return hmac.compare_digest(base64.b64encode(mac.digest()).decode(), sig)


def upload_dir(h, bucket, key):
    """Directory of the multipart upload named by ?uploadId, or None after a 404."""
    uid = h.query.get('uploadId', '')
    path = server_file('uploads', uid)
    if not uid.isalnum() or not os.path.isdir(path):
        oss_error(h, 404, 'NoSuchUpload', 'The specified upload does not exist.')
        return None
    with open(os.path.join(path, 'target'), encoding='utf-8') as f:
        if f.read() != bucket + '/' + key:
            oss_error(h, 404, 'NoSuchUpload', 'The upload is of another object.')
            return None
    return path


def parts_of(path):
    return sorted(int(n) for n in os.listdir(path) if n.isdigit())


def oss(h):
    if h.route_path.startswith('/') and '/' in h.route_path[1:]:
        bucket, key = h.route_path[1:].split('/', 1)
    else:
        bucket, key = h.route_path[1:], ''
    target = os.path.normpath(os.path.join(DATA, bucket, key))
    if not target.startswith(os.path.normpath(DATA) + os.sep) or '..' in h.route_path.split('/'):
        oss_error(h, 400, 'InvalidObjectName', 'The object name is not valid.')
        return
    if h.command == 'GET' and not h.query:
        if not os.path.isfile(target):
            oss_error(h, 404, 'NoSuchKey', 'The specified key does not exist.')
            return
        with open(target, 'rb') as f:
            h.reply(200, f.read(), 'application/xml' if target.endswith('.xml') else 'application/octet-stream')
        return
    if not key or not os.path.isdir(os.path.join(DATA, bucket)):
        oss_error(h, 404, 'NoSuchBucket', 'The specified bucket does not exist.')
        return
    if not signature_ok(h, bucket, key):
        oss_error(h, 403, 'SignatureDoesNotMatch', 'The request signature or its token is not valid.')
        return
    if h.command == 'HEAD':
        if not os.path.isfile(target):
            oss_reply(h, 404)
            return
        with open(target, 'rb') as f:
            etag = hashlib.md5(f.read()).hexdigest().upper()
        h.send_response(200)
        for name, value in (('x-oss-request-id', secrets.token_hex(12).upper()),
                            ('Content-Type', 'application/octet-stream'),
                            ('Content-Length', str(os.path.getsize(target))), ('ETag', '"%s"' % etag),
                            ('Last-Modified', formatdate(os.path.getmtime(target), usegmt=True))):
            h.send_header(name, value)
        h.end_headers()
        h.replied = True
    elif h.command == 'POST' and 'uploads' in h.query:
        uid = secrets.token_hex(16).upper()
        os.makedirs(server_file('uploads', uid))
        with open(server_file('uploads', uid, 'target'), 'w', encoding='utf-8') as f:
            f.write(bucket + '/' + key)
        oss_reply(h, 200, '<InitiateMultipartUploadResult><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s</UploadId>'
                  '</InitiateMultipartUploadResult>' % (bucket, key, uid))
    elif h.command == 'PUT' and 'uploadId' in h.query:
        path = upload_dir(h, bucket, key)
        if path is None:
            return
        md5 = hashlib.md5(h.body)
        sent = h.headers.get('Content-MD5')
        if sent and sent != base64.b64encode(md5.digest()).decode():
            oss_error(h, 400, 'InvalidDigest', 'The Content-MD5 you specified is not valid.')
            return
        with open(os.path.join(path, str(int(h.query['partNumber']))), 'wb') as f:
            f.write(h.body)
        oss_reply(h, 200, headers=[('ETag', '"%s"' % md5.hexdigest().upper())])
    elif h.command == 'GET' and 'uploadId' in h.query:
        path = upload_dir(h, bucket, key)
        if path is None:
            return
        parts = ''
        for n in parts_of(path):
            with open(os.path.join(path, str(n)), 'rb') as f:
                data = f.read()
            parts += ('<Part><PartNumber>%d</PartNumber><LastModified>%s</LastModified><ETag>"%s"</ETag>'
                      '<Size>%d</Size></Part>') % (n, time.strftime('%Y-%m-%dT%H:%M:%S.000Z', time.gmtime(
                          os.path.getmtime(os.path.join(path, str(n))))), hashlib.md5(data).hexdigest().upper(), len(data))
        oss_reply(h, 200, '<ListPartsResult><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s</UploadId>'
                  '<IsTruncated>false</IsTruncated>%s</ListPartsResult>' % (bucket, key, h.query['uploadId'], parts))
    elif h.command == 'POST' and 'uploadId' in h.query:
        path = upload_dir(h, bucket, key)
        if path is None:
            return
        body = h.body.decode('utf-8')
        numbers = [int(p.split('</PartNumber>')[0]) for p in body.split('<PartNumber>')[1:]]
        if not numbers or any(n not in parts_of(path) for n in numbers):
            oss_error(h, 400, 'InvalidPart', 'One or more of the specified parts could not be found.')
            return
        os.makedirs(os.path.dirname(target), exist_ok=True)
        md5 = hashlib.md5()
        with open(target, 'wb') as out:
            for n in numbers:
                with open(os.path.join(path, str(n)), 'rb') as f:
                    data = f.read()
                md5.update(data)
                out.write(data)
        abort(path)
        etag = '"%s-%d"' % (md5.hexdigest().upper(), len(numbers))
        location = 'http://%s/%s/%s' % (h.headers.get('Host'), bucket, quote(key))
        oss_reply(h, 200, '<CompleteMultipartUploadResult><Location>%s</Location><Bucket>%s</Bucket><Key>%s</Key>'
                  '<ETag>%s</ETag></CompleteMultipartUploadResult>' % (location, bucket, key, etag))
    elif h.command == 'DELETE' and 'uploadId' in h.query:
        path = upload_dir(h, bucket, key)
        if path is not None:
            abort(path)
            oss_reply(h, 204)
    else:
        oss_error(h, 405, 'MethodNotAllowed', 'The specified method is not allowed.')


def abort(path):
    for name in os.listdir(path):
        os.remove(os.path.join(path, name))
    os.rmdir(path)


# ---- offline server (OfflineUrlConfig) ----------------------------------------------------
# Task data (the tests and the console's @task write it):
#   <data>/offline/<taskId>/config/        task.info, form.json (getconfig zips this folder)
#   <data>/offline/<taskId>/gcp/G0001.gcp  corpus of package 1, a line "<number>\t<sentence>"
#   <data>/offline/<taskId>/closed         present when the task is closed
# Records: <data>/server/offline/devices.json ({"<taskId>/G0001": device id}),
#   received/<taskId>/G0001/<file> (uploads), results/<taskId>/G0001.json ([{fileName, status}]:
#   status 1 when a recording arrives; audioRecord.ashx answers those of the status asked for).

def task_dir(task_id):
    """The task's folder, or None when the id is not a number or names no task."""
    try:
        path = os.path.join(DATA, 'offline', str(int(str(task_id).strip())))
    except ValueError:
        return None
    return path if os.path.isfile(os.path.join(path, 'config', 'task.info')) else None


def package_code(group):
    """'1', '0001' and 'G0001' all name package G0001; None for anything else."""
    code = str(group).strip()
    code = code[1:] if code[:1] in ('G', 'g') else code
    return 'G%04d' % int(code) if code.isdigit() else None


def task_refusal(task_id, group):
    """(status, message) when the package cannot be worked on, else None."""
    path = task_dir(task_id)
    if path is None:
        return 5010003, 'no such task'
    code = package_code(group)
    if code is None or not os.path.isfile(os.path.join(path, 'gcp', code + '.gcp')):
        return 5010004, 'no such package in the task'
    if os.path.exists(os.path.join(path, 'closed')):
        return 5010005, 'the task is closed'
    return None


def zip_reply(h, folder, names):
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        for name in names:
            z.write(os.path.join(folder, name), name)
    h.reply(200, out.getvalue(), 'application/zip')


@route('GET', '/audiorecord/getmetadata')
def offline_corpus(h):
    task_id = h.query.get('projectId', '')
    try:
        numbers = range(int(h.query.get('startCodeNo')), int(h.query.get('endCodeNo')) + 1)
    except (TypeError, ValueError):
        numbers = range(0)
    refusal = next(filter(None, [task_refusal(task_id, n) for n in numbers] or [task_refusal(task_id, '')]), None)
    if refusal:
        h.reply(200, {'status': refusal[0], 'message': refusal[1]}, length=False)
        return
    zip_reply(h, os.path.join(task_dir(task_id), 'gcp'), ['G%04d.gcp' % n for n in numbers])


@route('GET', '/audiorecord/getconfig')
def offline_config(h):
    path = task_dir(h.query.get('projectId', ''))
    if path is None:
        h.reply(200, {'status': 5010003, 'message': 'no such task'}, length=False)
        return
    config = os.path.join(path, 'config')
    zip_reply(h, config, [n for n in sorted(os.listdir(config)) if os.path.isfile(os.path.join(config, n))])


@route('POST', '/audiorecord/ValidateIdentification')
def offline_identity(h):
    form = dict(parse_qsl(h.body.decode('utf-8'), keep_blank_values=True))
    device, task_id, group = form.get('value', ''), form.get('taskId', ''), form.get('group', '')
    refusal = task_refusal(task_id, group) or (None if device else (5010006, 'no device id'))
    if refusal is None:
        key = '%d/%s' % (int(task_id), package_code(group))
        with LOCK:
            devices = load('offline/devices.json', {})
            holder = devices.setdefault(key, device)
            save('offline/devices.json', devices)
        if holder != device:
            refusal = 5010007, 'the package is taken by another device'
    if refusal:
        h.reply(200, {'Success': False, 'Error': refusal[1], 'status': refusal[0]})
    else:
        h.reply(200, {'Success': True, 'Error': ''})


@route('GET', '/microservices/checkTaskStatus.ashx')
def offline_task_status(h):
    refusal = task_refusal(h.query.get('taskId', ''), h.query.get('group', ''))
    if refusal:
        h.reply(200, {'Success': False, 'Error': refusal[1]})
        return
    with open(os.path.join(task_dir(h.query['taskId']), 'config', 'task.info'), encoding='utf-8-sig') as f:
        mode = json.load(f).get('longShortVoice', 0)
    h.reply(200, {'Success': True, 'Error': '', 'mode': mode})


@route('GET', '/microservices/audioRecord.ashx')
def offline_results(h):
    task_id, code = h.query.get('taskid', ''), package_code(h.query.get('group', ''))
    if task_dir(task_id) is None or code is None:
        h.reply(200, {'code': 0, 'message': 'no such task or package'})
        return
    with LOCK:
        results = load('offline/results/%d/%s.json' % (int(task_id), code), [])
    h.reply(200, {'code': 1, 'data': [r for r in results if str(r['status']) == h.query.get('status', '1')]})


@route('GET', '/audiorecord/task/list')
def offline_task_list(h):
    root = os.path.join(DATA, 'offline')
    packages = []
    for task_id in sorted((n for n in os.listdir(root) if n.isdigit()) if os.path.isdir(root) else [], key=int):
        path = task_dir(task_id)
        if path is None or os.path.exists(os.path.join(path, 'closed')):
            continue
        for name in sorted(n for n in os.listdir(os.path.join(path, 'gcp')) if n.endswith('.gcp')):
            packages.append({'caTaskId': '%04d' % int(task_id), 'packageCode': name[:-4],
                             'uploadedCount': len(load('offline/results/%s/%s.json' % (task_id, name[:-4]), []))})
    h.reply(200, {'Success': True, 'Error': '', 'responseList': packages})


@route('POST', '/api/Data/upload')
def offline_upload(h):
    form = BytesParser().parsebytes(b'Content-Type: %s\r\n\r\n' % h.headers.get('Content-Type', '').encode() + h.body)
    fields, name, data = {}, None, b''
    for part in form.get_payload() if form.is_multipart() else []:
        if part.get_filename():
            name, data = part.get_filename(), part.get_payload(decode=True)
        else:
            fields[part.get_param('name', header='content-disposition')] = part.get_payload(decode=True).decode()
    task_id = fields.get('taskId', '')
    match = re.fullmatch(r'T(\d{4})(G\d{4})[\w.]+', name or '')
    if task_dir(task_id) is None:
        h.reply(200, {'Success': False, 'Error': 'no such task'})
        return
    if not match or int(match.group(1)) != int(task_id):
        h.reply(200, {'Success': False, 'Error': 'no file of a package of this task'})
        return
    task_id, code = str(int(task_id)), match.group(2)
    with LOCK:
        with open(server_file('offline', 'received', task_id, code, name), 'wb') as f:
            f.write(data)
        if name.endswith('.wav.enc'):
            results_name = 'offline/results/%s/%s.json' % (task_id, code)
            results = [r for r in load(results_name, []) if r['fileName'] != name]
            results.append({'fileName': name, 'status': 1, 'isEncrypt': fields.get('isEncrypt') == 'true'})
            save(results_name, results)
    h.reply(200, {'Success': True, 'Error': ''})


def main():
    global DATA
    port, DATA = int(sys.argv[1]), os.path.abspath(sys.argv[2])
    os.makedirs(DATA, exist_ok=True)
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    httpd.daemon_threads = True
    print('stub server on http://127.0.0.1:%d/ data %s' % (httpd.server_address[1], DATA), flush=True)
    httpd.serve_forever()


if __name__ == '__main__':
    main()
