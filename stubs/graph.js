// Stand-in for Microsoft Graph's drive API (not the real service): an in-memory store of drives,
// items, upload sessions and copy monitors, served on 127.0.0.1. Start: node stubs/graph.js PORT
'use strict';
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8765);
let seq = 0, nextId = 1;
const drives = {}, items = {}, sessions = {}, monitors = {};

const sites = [
  { id: 'site-root', name: 'Root site', parent: null },
  { id: 'site-a', name: 'Team A', parent: 'site-root' },
  { id: 'site-b', name: 'Team B', parent: 'site-root' },
];
const memberOf = [
  { '@odata.type': '#microsoft.graph.group', id: 'group-1' },
  { '@odata.type': '#microsoft.graph.directoryRole', id: 'role-1' },
  { '@odata.type': '#microsoft.graph.group', id: 'group-2' },
];

function now() { return new Date().toISOString(); }

function newItem(driveId, parentId, name, folder, content) {
  const id = 'item-' + (nextId++);
  const t = now();
  items[id] = { id, driveId, parentId, name, folder, content: content || Buffer.alloc(0), description: '',
    created: t, modified: t, fsCreated: t, fsModified: t, version: 1, seq: ++seq, deleted: false };
  return items[id];
}

function addDrive(id, name, driveType, owner) {
  const root = newItem(id, null, 'root', true);
  drives[id] = { id, name, driveType, owner, root: root.id };
}
addDrive('drive-me', 'OneDrive', 'personal', { user: { id: 'user-1', displayName: 'Ada' } });
addDrive('drive-docs', 'Documents', 'business', { user: { id: 'user-1', displayName: 'Ada' } });
addDrive('drive-group-1', 'Group files', 'documentLibrary', { group: { id: 'group-1', displayName: 'Group one' } });
addDrive('drive-site-a', 'Site A library', 'documentLibrary', { group: { id: 'site-a', displayName: 'Team A' } });
addDrive('drive-site-root', 'Root library', 'documentLibrary', { group: { id: 'site-root', displayName: 'Root site' } });
const driveSets = { me: ['drive-me', 'drive-docs'], all: Object.keys(drives),
  'group-1': ['drive-group-1'], 'site-a': ['drive-site-a'], 'site-root': ['drive-site-root'] };

class HttpError extends Error {
  constructor(status, code, message) { super(message); this.status = status; this.code = code; }
}

function children(item) {
  return Object.values(items).filter(i => i.parentId === item.id && !i.deleted);
}
function pathOf(item) {
  const names = [];
  for (let i = item; i.parentId; i = items[i.parentId]) names.unshift(i.name);
  return names;
}
function etag(item) { return '"' + item.id + ',' + item.version + '"'; }
function touch(item) { item.version++; item.seq = ++seq; item.modified = now(); }

function itemJson(item, base) {
  const j = { id: item.id, name: item.name, eTag: etag(item), createdDateTime: item.created,
    lastModifiedDateTime: item.modified, size: item.folder ? children(item).reduce((s, c) => s + c.content.length, 0) : item.content.length,
    webUrl: base + '/view/' + item.id, fileSystemInfo: { createdDateTime: item.fsCreated, lastModifiedDateTime: item.fsModified } };
  if (item.description) j.description = item.description;
  if (item.parentId) {
    const parentPath = pathOf(items[item.parentId]);
    j.parentReference = { driveId: item.driveId, id: item.parentId, path: '/drive/root:' + parentPath.map(n => '/' + n).join('') };
  }
  if (item.folder) j.folder = { childCount: children(item).length };
  else j.file = { mimeType: 'application/octet-stream',
    hashes: { sha1Hash: crypto.createHash('sha1').update(item.content).digest('hex').toUpperCase() } };
  if (item.deleted) j.deleted = { state: 'deleted' };
  return j;
}

function driveJson(d) {
  const used = Object.values(items).filter(i => i.driveId === d.id && !i.deleted).reduce((s, i) => s + i.content.length, 0);
  return { id: d.id, name: d.name, description: d.name + ' drive', driveType: d.driveType, owner: d.owner,
    quota: { deleted: 0, remaining: 1000000 - used, state: 'normal', total: 1000000, used } };
}

// A page of values with $top / $skiptoken paging and @odata.nextLink.
function page(values, url, extra) {
  const top = Number(url.searchParams.get('$top') || 0);
  const skip = Number(url.searchParams.get('$skiptoken') || 0);
  const body = { value: top > 0 ? values.slice(skip, skip + top) : values.slice(skip) };
  if (top > 0 && skip + top < values.length) {
    const next = new URL(url.href);
    next.searchParams.set('$skiptoken', String(skip + top));
    body['@odata.nextLink'] = next.href;
  } else if (extra) Object.assign(body, extra);
  return body;
}

function findChild(parent, name) {
  return children(parent).find(c => c.name.toLowerCase() === name.toLowerCase());
}

// Resolves "/root", "/root:/a/b:", "/items/{id}", "/items/{id}:/a:" and an optional "/action".
function resolve(drive, rest) {
  let base, sub = null, action = '';
  if (rest.startsWith('/root')) { base = items[drive.root]; rest = rest.slice(5); }
  else if (rest.startsWith('/items/')) {
    const m = rest.slice(7).match(/^[^/:]+/);
    base = items[decodeURIComponent(m[0])];
    if (!base || base.deleted || base.driveId !== drive.id) throw new HttpError(404, 'itemNotFound', 'Item not found.');
    rest = rest.slice(7 + m[0].length);
  } else throw new HttpError(400, 'invalidRequest', 'Invalid request.');
  if (rest.startsWith(':')) {
    const end = rest.indexOf(':', 1);
    sub = end < 0 ? rest.slice(1) : rest.slice(1, end);
    rest = end < 0 ? '' : rest.slice(end + 1);
  }
  if (rest.startsWith('/')) action = decodeURIComponent(rest.slice(1));
  let item = base, parent = null, name = null;
  const names = (sub || '').split('/').filter(s => s).map(decodeURIComponent);
  for (let i = 0; i < names.length; i++) {
    const next = item && item.folder ? findChild(item, names[i]) : null;
    if (!next && i === names.length - 1) { parent = item; name = names[i]; item = null; break; }
    if (!next) throw new HttpError(404, 'itemNotFound', 'Item not found: ' + names.slice(0, i + 1).join('/'));
    item = next;
  }
  if (item) { parent = item.parentId ? items[item.parentId] : null; name = item.name; }
  return { item, parent, name, action };
}

function uniqueName(parent, name) {
  if (!findChild(parent, name)) return name;
  const dot = name.lastIndexOf('.');
  for (let n = 1; ; n++) {
    const candidate = dot > 0 ? name.slice(0, dot) + ' ' + n + name.slice(dot) : name + ' ' + n;
    if (!findChild(parent, candidate)) return candidate;
  }
}

// Places content under parent/name following the conflict behaviour; gives [item, created].
function putFile(drive, parent, name, existing, content, behavior) {
  if (existing && existing.folder) throw new HttpError(409, 'nameAlreadyExists', 'A folder has that name.');
  if (existing && behavior !== 'fail' && behavior !== 'rename') {
    existing.content = content; touch(existing); return [existing, false];
  }
  if (existing && behavior === 'fail') throw new HttpError(409, 'nameAlreadyExists', 'An item with that name already exists.');
  const item = newItem(drive.id, parent.id, existing ? uniqueName(parent, name) : name, false, content);
  return [item, true];
}

function checkIfMatch(req, item) {
  const want = req.headers['if-match'];
  if (want && item && want !== etag(item)) throw new HttpError(412, 'preconditionFailed', 'The eTag does not match.');
}

function deleteTree(item) {
  item.deleted = true; item.seq = ++seq;
  Object.values(items).filter(i => i.parentId === item.id && !i.deleted).forEach(deleteTree);
}

function copyTree(item, parentId, name) {
  const copy = newItem(items[parentId].driveId, parentId, name, item.folder, Buffer.from(item.content));
  copy.description = item.description;
  children(item).forEach(c => copyTree(c, copy.id, c.name));
  return copy;
}

function descendants(item) {
  return children(item).flatMap(c => [c, ...descendants(c)]);
}

function driveRequest(req, url, body, drive, rest, base) {
  const json = () => JSON.parse(body.toString() || '{}');
  const r = resolve(drive, rest);
  const m = req.method;
  if (!r.action) {
    if (!r.item) throw new HttpError(404, 'itemNotFound', 'Item not found.');
    if (m === 'GET') return [200, itemJson(r.item, base)];
    if (m === 'DELETE') { checkIfMatch(req, r.item); deleteTree(r.item); return [204]; }
    if (m === 'PATCH') {
      checkIfMatch(req, r.item);
      const p = json();
      let parent = items[r.item.parentId];
      if (p.parentReference) {
        if (p.parentReference.id) parent = items[p.parentReference.id];
        else if (p.parentReference.path) parent = resolve(drive, '/root:' + p.parentReference.path.replace(/^\/drive\/root:?/, '') + ':').item;
        if (!parent || !parent.folder || parent.deleted) throw new HttpError(404, 'itemNotFound', 'Parent not found.');
      }
      const name = p.name || r.item.name;
      const clash = parent && findChild(parent, name);
      if (clash && clash !== r.item) {
        if (p['@microsoft.graph.conflictBehavior'] === 'replace') deleteTree(clash);
        else throw new HttpError(409, 'nameAlreadyExists', 'An item with that name already exists.');
      }
      if (parent) r.item.parentId = parent.id;
      r.item.name = name;
      if (p.description !== undefined) r.item.description = p.description;
      if (p.fileSystemInfo) {
        r.item.fsCreated = p.fileSystemInfo.createdDateTime || r.item.fsCreated;
        r.item.fsModified = p.fileSystemInfo.lastModifiedDateTime || r.item.fsModified;
      }
      touch(r.item);
      return [200, itemJson(r.item, base)];
    }
  }
  const a = r.action;
  if (a === 'children' && m === 'GET') {
    if (!r.item || !r.item.folder) throw new HttpError(404, 'itemNotFound', 'Folder not found.');
    return [200, page(children(r.item).map(i => itemJson(i, base)), url)];
  }
  if (a === 'children' && m === 'POST') {
    if (!r.item || !r.item.folder) throw new HttpError(404, 'itemNotFound', 'Folder not found.');
    const p = json();
    if (!p.name) throw new HttpError(400, 'invalidRequest', 'A name is required.');
    let name = p.name;
    const behavior = p['@microsoft.graph.conflictBehavior'] || 'fail';
    const clash = findChild(r.item, name);
    if (clash && behavior === 'fail') throw new HttpError(409, 'nameAlreadyExists', 'An item with that name already exists.');
    if (clash && behavior === 'rename') name = uniqueName(r.item, name);
    if (clash && behavior === 'replace') deleteTree(clash);
    const folder = newItem(drive.id, r.item.id, name, true);
    if (p.fileSystemInfo) {
      folder.fsCreated = p.fileSystemInfo.createdDateTime || folder.fsCreated;
      folder.fsModified = p.fileSystemInfo.lastModifiedDateTime || folder.fsModified;
    }
    return [201, itemJson(folder, base)];
  }
  if (a === 'delta' && m === 'GET') {
    const token = url.searchParams.get('token');
    const deltaLink = base + '/v1.0/drives/' + drive.id + '/root/delta?token=' + seq;
    if (token === 'latest') return [200, { value: [], '@odata.deltaLink': deltaLink }];
    const since = Number(token || 0);
    const changed = Object.values(items).filter(i => i.driveId === drive.id && i.seq > since && i.parentId);
    return [200, page(changed.map(i => itemJson(i, base)), url, { '@odata.deltaLink': deltaLink })];
  }
  const search = a.match(/^search\(q='(.*)'\)$/);
  if (search && m === 'GET') {
    const q = search[1].toLowerCase();
    const found = descendants(r.item || items[drive.root]).filter(i => i.name.toLowerCase().includes(q));
    return [200, page(found.map(i => itemJson(i, base)), url)];
  }
  if (a === 'content' && m === 'GET') {
    if (!r.item || r.item.folder) throw new HttpError(404, 'itemNotFound', 'File not found.');
    const range = (req.headers.range || '').match(/^bytes=(\d*)-(\d*)$/);
    if (range) {
      const len = r.item.content.length;
      let start = range[1] === '' ? len - Number(range[2]) : Number(range[1]);
      let end = range[1] === '' || range[2] === '' ? len - 1 : Math.min(Number(range[2]), len - 1);
      if (start >= len || start > end) throw new HttpError(416, 'invalidRange', 'The range cannot be satisfied.');
      return [206, r.item.content.subarray(start, end + 1), { 'Content-Range': `bytes ${start}-${end}/${len}` }];
    }
    return [200, r.item.content];
  }
  if (a === 'content' && m === 'PUT') {
    if (!r.parent) throw new HttpError(400, 'invalidRequest', 'A file name is required.');
    checkIfMatch(req, r.item);
    const behavior = url.searchParams.get('@microsoft.graph.conflictBehavior') || 'replace';
    const [item, created] = putFile(drive, r.parent, r.name, r.item, body, behavior);
    return [created ? 201 : 200, itemJson(item, base)];
  }
  if (a === 'createLink' && m === 'POST') {
    if (!r.item) throw new HttpError(404, 'itemNotFound', 'Item not found.');
    const p = json();
    if (!['view', 'edit'].includes(p.type)) throw new HttpError(400, 'invalidRequest', 'Invalid link type.');
    return [201, { id: 'link-' + (nextId++), link: { type: p.type, scope: p.scope || 'anonymous', webUrl: base + '/s/' + r.item.id + '/' + p.type } }];
  }
  if (a === 'copy' && m === 'POST') {
    if (!r.item) throw new HttpError(404, 'itemNotFound', 'Item not found.');
    const p = json();
    const parentId = p.parentReference && p.parentReference.id || r.item.parentId;
    const parent = items[parentId];
    if (!parent || !parent.folder || parent.deleted) throw new HttpError(404, 'itemNotFound', 'Destination not found.');
    const name = p.name || r.item.name;
    if (findChild(parent, name)) throw new HttpError(409, 'nameAlreadyExists', 'An item with that name already exists.');
    const copy = copyTree(r.item, parent.id, name);
    const monitor = 'mon-' + (nextId++);
    monitors[monitor] = { resourceId: copy.id, checks: 0 };
    return [202, '', { Location: base + '/monitor/' + monitor }];
  }
  if (a === 'createUploadSession' && m === 'POST') {
    if (!r.parent && !r.item) throw new HttpError(400, 'invalidRequest', 'A file name is required.');
    checkIfMatch(req, r.item);
    const p = json().item || {};
    const behavior = p['@microsoft.graph.conflictBehavior'] || 'replace';
    if (r.item && behavior === 'fail') throw new HttpError(409, 'nameAlreadyExists', 'An item with that name already exists.');
    const sid = 'up-' + (nextId++);
    sessions[sid] = { driveId: drive.id, parentId: (r.parent || items[r.item.parentId]).id, name: r.name, behavior,
      data: Buffer.alloc(0), expires: new Date(Date.now() + 3600000).toISOString() };
    return [200, { uploadUrl: base + '/upload/' + sid, expirationDateTime: sessions[sid].expires, nextExpectedRanges: ['0-'] }];
  }
  throw new HttpError(400, 'invalidRequest', 'Unsupported request: ' + m + ' ' + a);
}

function sessionRequest(req, sid, body, base) {
  const s = sessions[sid];
  if (!s) throw new HttpError(404, 'itemNotFound', 'The upload session does not exist.');
  const state = () => ({ expirationDateTime: s.expires, nextExpectedRanges: [s.data.length + '-'] });
  if (req.method === 'GET') return [200, state()];
  if (req.method === 'DELETE') { delete sessions[sid]; return [204]; }
  if (req.method !== 'PUT') throw new HttpError(405, 'invalidRequest', 'Method not allowed.');
  const m = (req.headers['content-range'] || '').match(/^bytes (\d+)-(\d+)\/(\d+)$/);
  if (!m) throw new HttpError(400, 'invalidRange', 'A Content-Range header is required.');
  const [start, end, total] = [Number(m[1]), Number(m[2]), Number(m[3])];
  if (start !== s.data.length || end - start + 1 !== body.length || end >= total)
    throw new HttpError(416, 'invalidRange', 'Expected the range from ' + s.data.length + '.');
  s.data = Buffer.concat([s.data, body]);
  if (s.data.length < total) return [202, state()];
  delete sessions[sid];
  const parent = items[s.parentId];
  const [item, created] = putFile(drives[s.driveId], parent, s.name, findChild(parent, s.name), s.data, s.behavior);
  return [created ? 201 : 200, itemJson(item, base)];
}

function route(req, url, body) {
  const base = 'http://' + req.headers.host;
  let p = url.pathname;
  if (p.startsWith('/upload/')) return sessionRequest(req, p.slice(8), body, base);
  if (p.startsWith('/monitor/')) {
    const mon = monitors[p.slice(9)];
    if (!mon) throw new HttpError(404, 'itemNotFound', 'No such monitor.');
    if (mon.checks++ === 0) return [202, { status: 'inProgress', percentageComplete: 50.0 }];
    return [200, { status: 'completed', percentageComplete: 100.0, resourceId: mon.resourceId }];
  }
  if (!p.startsWith('/v1.0/')) throw new HttpError(404, 'notFound', 'Not found.');
  p = p.slice(5);
  const list = set => [200, page(set.map(id => driveJson(drives[id])), url)];
  if (p === '/me/drives') return list(driveSets.me);
  if (p === '/drives') return list(driveSets.all);
  let m = p.match(/^\/(groups|sites)\/([^/]+)\/drives$/);
  if (m) {
    const key = m[2] === 'root' ? 'site-root' : decodeURIComponent(m[2]);
    if (!driveSets[key]) throw new HttpError(404, 'itemNotFound', 'No such ' + m[1] + '.');
    return list(driveSets[key]);
  }
  if (p === '/sites') return [200, page(sites.map(s => ({ id: s.id, name: s.name })), url)];
  m = p.match(/^\/sites\/([^/]+)\/sites$/);
  if (m) return [200, page(sites.filter(s => s.parent === decodeURIComponent(m[1])).map(s => ({ id: s.id, name: s.name })), url)];
  if (p === '/me/memberOf') return [200, page(memberOf, url)];
  m = p.match(/^(\/me\/drive|\/drives\/([^/]+)|\/(groups|sites)\/([^/]+)\/drive)(\/.*)?$/);
  if (!m) throw new HttpError(404, 'notFound', 'Not found.');
  const driveId = m[2] ? decodeURIComponent(m[2]) : m[4] ? (driveSets[decodeURIComponent(m[4])] || [])[0] : 'drive-me';
  const drive = drives[driveId];
  if (!drive) throw new HttpError(404, 'itemNotFound', 'Drive not found.');
  if (!m[5]) return [200, driveJson(drive)];
  return driveRequest(req, url, body, drive, m[5], base);
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    let status, out, headers = {};
    try {
      const url = new URL(req.url, 'http://' + req.headers.host);
      [status, out, headers = {}] = route(req, url, Buffer.concat(chunks));
    } catch (e) {
      status = e.status || 500;
      out = { error: { code: e.code || 'generalException', message: e.message } };
    }
    if (out !== undefined && !Buffer.isBuffer(out) && typeof out !== 'string') {
      out = JSON.stringify(out);
      headers['Content-Type'] = 'application/json';
    }
    res.writeHead(status, headers);
    res.end(out === undefined ? '' : out);
  });
}).listen(port, '127.0.0.1', () => console.log('graph stand-in on 127.0.0.1:' + port));
