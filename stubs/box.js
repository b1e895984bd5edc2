// Stand-in for the Box content API (not the real service): in-memory folders, files, trash
// and upload sessions, served over HTTPS for both api.box.com and upload.box.com.
// Start: node stubs/box.js PORT KEY.pem CERT.pem [PART_SIZE]
'use strict';
const https = require('https');
const fs = require('fs');
const crypto = require('crypto');

const [port, keyFile, certFile] = [Number(process.argv[2] || 443), process.argv[3], process.argv[4]];
const partSize = Number(process.argv[5] || 262144);
let nextId = 1;
const items = {}, sessions = {};

class BoxError extends Error {
  constructor(status, code, message) { super(message); this.status = status; this.code = code; }
}

function now() { return new Date().toISOString().replace(/\.\d+Z$/, 'Z'); }
function sha1(b) { return crypto.createHash('sha1').update(b).digest('hex'); }

function newItem(type, name, parentId, content) {
  const id = type === 'folder' && parentId === null ? '0' : String(nextId++);
  const t = now();
  items[id] = { id, type, name, parentId, content: content || Buffer.alloc(0), description: '', tags: [],
    etag: 0, version: 'v' + (nextId++), created: t, modified: t, contentCreated: t, contentModified: t,
    trashedAt: null, syncState: 'not_synced' };
  return items[id];
}
newItem('folder', 'All Files', null);

const kids = f => Object.values(items).filter(i => i.parentId === f.id && !i.trashedAt);
const find = (f, name) => kids(f).find(i => i.name.toLowerCase() === name.toLowerCase());
const user = { type: 'user', id: '11', name: 'Ada', login: 'ada@example.com' };

function json(item, fields) {
  const all = { type: item.type, id: item.id, etag: String(item.etag), name: item.name, description: item.description,
    size: item.type === 'file' ? item.content.length : kids(item).reduce((s, i) => s + (i.type === 'file' ? i.content.length : 0), 0),
    created_at: item.created, modified_at: item.modified, content_created_at: item.contentCreated,
    content_modified_at: item.contentModified, trashed_at: item.trashedAt, purged_at: null, expires_at: null,
    item_status: item.trashedAt ? 'trashed' : 'active', tags: item.tags, shared_link: null,
    created_by: user, modified_by: user, owned_by: user,
    parent: item.parentId === null ? null : { type: 'folder', id: item.parentId, name: items[item.parentId].name } };
  if (item.type === 'file') { all.sha1 = sha1(item.content); all.file_version = { type: 'file_version', id: item.version }; }
  else all.sync_state = item.syncState;
  if (!fields) return all;
  const out = { type: all.type, id: all.id, etag: all.etag };
  fields.split(',').forEach(f => { if (f in all) out[f] = all[f]; });
  return out;
}

function get(type, id, trashed) {
  const item = items[id];
  if (!item || item.type !== type) throw new BoxError(404, 'not_found', 'Not Found');
  if (!!item.trashedAt !== !!trashed) throw new BoxError(404, trashed ? 'not_trashed' : 'trashed', trashed ? 'Item is not trashed' : 'Item is trashed');
  return item;
}

function ifMatch(req, item) {
  const want = req.headers['if-match'];
  if (want && want !== String(item.etag)) throw new BoxError(412, 'precondition_failed', 'The resource has been modified. Please retrieve the resource again and retry');
}

function folderFor(id) {
  const f = items[id];
  if (!f || f.type !== 'folder' || f.trashedAt) throw new BoxError(404, 'not_found', 'Parent folder not found');
  return f;
}

function setContent(item, content) {
  item.content = content; item.etag++; item.version = 'v' + (nextId++); item.modified = item.contentModified = now();
}

function newFile(name, parentId, content, attrs) {
  if (!name) throw new BoxError(400, 'bad_request', 'A file name is required');
  const parent = folderFor(parentId);
  if (find(parent, name)) throw new BoxError(409, 'item_name_in_use', 'Item with the same name already exists');
  const f = newItem('file', name, parent.id, content);
  if (attrs && attrs.content_created_at) f.contentCreated = attrs.content_created_at;
  if (attrs && attrs.content_modified_at) f.contentModified = attrs.content_modified_at;
  return f;
}

function trash(item, direct) {
  item.trashedAt = now();
  item.trashedDirect = direct;
  Object.values(items).filter(i => i.parentId === item.id && !i.trashedAt).forEach(i => trash(i, false));
}
function purge(item) {
  Object.values(items).filter(i => i.parentId === item.id).forEach(purge);
  delete items[item.id];
}

// Splits a multipart/form-data body into { name: { filename, data } }.
function multipart(req, body) {
  const m = (req.headers['content-type'] || '').match(/boundary="?([^";]+)"?/);
  if (!m) throw new BoxError(400, 'bad_request', 'A multipart body is required');
  const sep = Buffer.from('--' + m[1]);
  const parts = {};
  let pos = body.indexOf(sep);
  while (pos >= 0) {
    const start = pos + sep.length;
    if (body.subarray(start, start + 2).toString() === '--') break;
    const next = body.indexOf(sep, start);
    const part = body.subarray(start + 2, next - 2);
    const headEnd = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, headEnd).toString();
    const name = (head.match(/name="([^"]*)"/) || [])[1];
    parts[name] = { filename: (head.match(/filename="([^"]*)"/) || [])[1], data: part.subarray(headEnd + 4) };
    pos = next;
  }
  return parts;
}

function page(entries, url, marker) {
  const limit = Number(url.searchParams.get('limit') || 100);
  const fields = url.searchParams.get('fields');
  if (marker) {
    const from = Number((url.searchParams.get('marker') || 'm0').slice(1));
    const slice = entries.slice(from, from + limit);
    return { entries: slice.map(i => json(i, fields)), limit, next_marker: from + limit < entries.length ? 'm' + (from + limit) : null };
  }
  const offset = Number(url.searchParams.get('offset') || 0);
  return { entries: entries.slice(offset, offset + limit).map(i => json(i, fields)), total_count: entries.length, offset, limit };
}

function api(req, url, body) {
  const p = url.pathname, m = req.method, fields = url.searchParams.get('fields');
  const data = () => JSON.parse(body.toString() || '{}');
  if (p === '/2.0/folders' && m === 'POST') {
    const d = data();
    if (!d.name) throw new BoxError(400, 'bad_request', 'A folder name is required');
    const parent = folderFor(d.parent && d.parent.id);
    if (find(parent, d.name)) throw new BoxError(409, 'item_name_in_use', 'Item with the same name already exists');
    return [201, json(newItem('folder', d.name, parent.id))];
  }
  if (p === '/2.0/folders/trash/items' && m === 'GET') {
    const trashed = Object.values(items).filter(i => i.trashedAt && i.trashedDirect);
    return [200, page(trashed, url, false)];
  }
  let r = p.match(/^\/2\.0\/folders\/(\w+)\/items$/);
  if (r && m === 'GET') {
    const folder = get('folder', r[1], false);
    return [200, page(kids(folder), url, url.searchParams.get('usemarker') === 'true')];
  }
  // Thumbnails are not rendered here: a file's thumbnail is answered as one still being made.
  r = p.match(/^\/2\.0\/files\/(\w+)\/thumbnail\.(jpg|png)$/);
  if (r && m === 'GET') {
    get('file', r[1], false);
    return [202, undefined, { 'Retry-After': '1' }];
  }
  r = p.match(/^\/2\.0\/(files|folders)\/(\w+)(\/trash|\/content)?$/);
  if (!r) throw new BoxError(404, 'not_found', 'Not Found');
  const type = r[1] === 'files' ? 'file' : 'folder';
  if (r[3] === '/content') {
    const item = get('file', r[2], false);
    const range = (req.headers.range || '').match(/^bytes=(\d+)-(\d*)$/);
    if (!range) return [200, item.content];
    const start = Number(range[1]), end = range[2] ? Math.min(Number(range[2]), item.content.length - 1) : item.content.length - 1;
    if (start >= item.content.length) throw new BoxError(416, 'requested_range_not_satisfiable', 'Range not satisfiable');
    return [206, item.content.subarray(start, end + 1), { 'Content-Range': `bytes ${start}-${end}/${item.content.length}` }];
  }
  const item = get(type, r[2], r[3] === '/trash');
  if (m === 'GET') return [200, json(item, fields)];
  if (m === 'DELETE') {
    ifMatch(req, item);
    if (r[3] === '/trash') { purge(item); return [204]; }
    if (item.id === '0') throw new BoxError(403, 'access_denied_insufficient_permissions', 'The root folder cannot be deleted');
    trash(item, true);
    return [204];
  }
  if (m === 'PUT' && !r[3]) {
    ifMatch(req, item);
    const d = data();
    const parent = d.parent && d.parent.id ? folderFor(d.parent.id) : items[item.parentId];
    const name = d.name || item.name;
    const clash = parent && find(parent, name);
    if (clash && clash !== item) throw new BoxError(409, 'item_name_in_use', 'Item with the same name already exists');
    if (parent && item.id !== '0') item.parentId = parent.id;
    item.name = name;
    if (d.description !== undefined) item.description = d.description;
    if (Array.isArray(d.tags)) item.tags = d.tags;
    if (d.sync_state) item.syncState = d.sync_state;
    item.etag++; item.modified = now();
    return [200, json(item, fields)];
  }
  throw new BoxError(405, 'method_not_allowed', 'Method Not Allowed');
}

function sessionJson(s, base) {
  const status = base + '/api/2.0/files/upload_sessions/' + s.id;
  return { type: 'upload_session', id: s.id, session_expires_at: s.expires, part_size: partSize,
    total_parts: Math.ceil(s.size / partSize), num_parts_processed: s.parts.length,
    session_endpoints: { upload_part: status, commit: status + '/commit', list_parts: status + '/parts', status, abort: status } };
}

function upload(req, url, body, base) {
  const p = url.pathname, m = req.method;
  let r = p.match(/^\/api\/2\.0\/files(?:\/(\w+))?\/content$/);
  if (r && m === 'POST') {
    const parts = multipart(req, body);
    if (!parts.file) throw new BoxError(400, 'bad_request', 'A file part is required');
    const md5 = req.headers['content-md5'];
    if (md5 && md5 !== sha1(parts.file.data)) throw new BoxError(400, 'sha1_mismatch', 'The Content-MD5 does not match');
    const attrs = parts.attributes ? JSON.parse(parts.attributes.data.toString()) : {};
    if (r[1]) {
      const file = get('file', r[1], false);
      ifMatch(req, file);
      setContent(file, parts.file.data);
      if (attrs.content_modified_at) file.contentModified = attrs.content_modified_at;
      return [201, { total_count: 1, entries: [json(file)] }];
    }
    return [201, { total_count: 1, entries: [json(newFile(attrs.name, attrs.parent && attrs.parent.id, parts.file.data, attrs))] }];
  }
  r = p.match(/^\/api\/2\.0\/files(?:\/(\w+))?\/upload_sessions$/);
  if (r && m === 'POST') {
    const d = JSON.parse(body.toString() || '{}');
    if (!(d.file_size > 0)) throw new BoxError(400, 'bad_request', 'file_size is required');
    const s = { id: 'S' + (nextId++), size: d.file_size, parts: [], expires: new Date(Date.now() + 86400000).toISOString() };
    if (r[1]) { ifMatch(req, get('file', r[1], false)); s.fileId = r[1]; }
    else {
      const parent = folderFor(d.folder_id);
      if (!d.file_name) throw new BoxError(400, 'bad_request', 'file_name is required');
      if (find(parent, d.file_name)) throw new BoxError(409, 'item_name_in_use', 'Item with the same name already exists');
      s.name = d.file_name; s.parentId = parent.id;
    }
    sessions[s.id] = s;
    return [201, sessionJson(s, base)];
  }
  r = p.match(/^\/api\/2\.0\/files\/upload_sessions\/(\w+)(\/parts|\/commit)?$/);
  if (!r) throw new BoxError(404, 'not_found', 'Not Found');
  const s = sessions[r[1]];
  if (!s) throw new BoxError(404, 'session_not_found', 'The upload session was not found');
  if (!r[2] && m === 'PUT') {
    const range = (req.headers['content-range'] || '').match(/^bytes (\d+)-(\d+)\/(\d+)$/);
    if (!range || Number(range[3]) !== s.size || Number(range[2]) - Number(range[1]) + 1 !== body.length)
      throw new BoxError(416, 'range_not_satisfiable', 'The Content-Range does not match the part');
    const offset = Number(range[1]);
    if (offset % partSize !== 0 || (body.length !== partSize && offset + body.length !== s.size))
      throw new BoxError(416, 'range_not_satisfiable', 'Parts must be ' + partSize + ' bytes, but for the last');
    const digest = (req.headers.digest || '').replace(/^sha=/, '');
    if (digest !== crypto.createHash('sha1').update(body).digest('base64'))
      throw new BoxError(412, 'sha1_mismatch', 'The Digest does not match the part');
    const part = { part_id: crypto.randomBytes(4).toString('hex').toUpperCase(), offset, size: body.length, sha1: sha1(body) };
    s.parts = s.parts.filter(x => x.offset !== offset).concat([part]).sort((a, b) => a.offset - b.offset);
    s.data = s.data || {};
    s.data[offset] = body;
    return [200, { part }];
  }
  if (!r[2] && m === 'GET') return [200, sessionJson(s, base)];
  if (r[2] === '/parts' && m === 'GET') {
    const limit = Number(url.searchParams.get('limit') || 2), offset = Number(url.searchParams.get('offset') || 0);
    return [200, { entries: s.parts.slice(offset, offset + limit), limit, offset, total_count: s.parts.length }];
  }
  if (r[2] === '/commit' && m === 'POST') {
    const d = JSON.parse(body.toString() || '{}');
    const listed = (d.parts || []).map(x => x.part_id).join(',');
    if (listed !== s.parts.map(x => x.part_id).join(','))
      throw new BoxError(400, 'invalid_parts', 'The parts do not match the uploaded parts');
    const content = Buffer.concat(s.parts.map(x => s.data[x.offset]));
    if (content.length !== s.size) throw new BoxError(400, 'invalid_parts', 'The parts do not cover the file');
    const digest = (req.headers.digest || '').replace(/^sha=/, '');
    if (digest !== crypto.createHash('sha1').update(content).digest('base64'))
      throw new BoxError(412, 'sha1_mismatch', 'The Digest does not match the file');
    const attrs = d.attributes || {};
    let file;
    if (s.fileId) {
      file = get('file', s.fileId, false);
      ifMatch(req, file);
      setContent(file, content);
      if (attrs.content_modified_at) file.contentModified = attrs.content_modified_at;
    } else file = newFile(s.name, s.parentId, content, attrs);
    delete sessions[s.id];
    return [201, { total_count: 1, entries: [json(file)] }];
  }
  throw new BoxError(405, 'method_not_allowed', 'Method Not Allowed');
}

https.createServer({ key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile) }, (req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    let status, out, headers = {};
    try {
      const host = (req.headers.host || '').split(':')[0];
      const url = new URL(req.url, 'https://' + req.headers.host);
      const base = 'https://' + req.headers.host;
      [status, out, headers = {}] = host === 'upload.box.com' ? upload(req, url, Buffer.concat(chunks), base) : api(req, url, Buffer.concat(chunks));
    } catch (e) {
      status = e.status || 500;
      out = { type: 'error', status, code: e.code || 'internal_server_error', message: e.message };
    }
    if (out !== undefined && !Buffer.isBuffer(out)) {
      out = JSON.stringify(out);
      headers['Content-Type'] = 'application/json';
    }
    res.writeHead(status, headers);
    res.end(out === undefined ? '' : out);
  });
}).listen(port, '127.0.0.1', () => console.log('box stand-in on 127.0.0.1:' + port));
