// The xStats website: reads the JSON API and draws the overview, a board, a player's page and
// search results. Everything from the API is set as textContent, never parsed as HTML.
'use strict';

const main = document.getElementById('main');
// The API's base, from config.json; empty means this origin.
let api = '';
// The /api/v1/server document: name, colours, avatar template, periods, stats.
let server;
// Counts routes, so a slow answer for a page already left is dropped.
let turns = 0;

/** An element holding the given text, with an optional class. */
function el(tag, text, cls) {
  const e = document.createElement(tag);
  if (text != null) e.textContent = text;
  if (cls) e.className = cls;
  return e;
}

function add(parent, ...children) {
  parent.append(...children);
  return parent;
}

function link(href, text, cls) {
  const a = el('a', text, cls);
  a.href = href;
  return a;
}

/** A path the server gives (leading '/') lives on the API's host. */
function url(path) {
  return path.startsWith('/') ? api + path : path;
}

async function get(path) {
  const res = await fetch(api + path);
  const body = await res.json().catch(() => ({}));
  if (!res.ok) throw new Error(body.error || 'The server answered ' + res.status + '.');
  return body;
}

const stat = id => server.stats.find(s => s.id === id) || { id, name: id, periods: false };
const periodName = id => (server.periods.find(p => p.id === id) || { name: id }).name;
const date = ms => new Date(ms).toLocaleDateString();

/** A player's head from the server's template. */
function head(uuid, name, size) {
  const img = el('img', null, 'head');
  img.src = url(server.avatar.replaceAll('{uuid}', uuid)
    .replaceAll('{name}', encodeURIComponent(name)).replaceAll('{size}', size));
  img.alt = '';
  img.width = img.height = size;
  img.loading = 'lazy';
  img.addEventListener('error', () => img.classList.add('missing'));
  return img;
}

function who(uuid, name, size) {
  return add(link('#/player/' + uuid, null, 'player'), head(uuid, name, size), el('span', name));
}

/** Links to one view per period; only 'all' when the stat has no periods. */
function tabs(href, current, all) {
  const nav = el('nav', null, 'tabs');
  for (const p of server.periods) {
    if (all || p.id === 'all') add(nav, link(href(p.id), p.name, p.id === current ? 'on' : ''));
  }
  return nav;
}

function table(entries) {
  if (!entries.length) return el('p', 'Nobody yet.', 'muted');
  const t = el('table', null, 'board');
  for (const e of entries) {
    const row = t.insertRow();
    row.insertCell().textContent = e.rank;
    row.insertCell().append(who(e.uuid, e.name, 24));
    add(row.insertCell(), e.display).className = 'value';
  }
  return t;
}

async function overview(period) {
  const data = await get('/api/v1/leaderboards/' + period);
  const totals = el('section', null, 'totals');
  for (const s of server.stats) {
    add(totals, add(el('div', null, 'card'), el('span', s.name, 'muted'), el('strong', s.totalDisplay)));
  }
  const boards = el('section', null, 'boards');
  for (const b of data.boards) {
    const title = link('#/board/' + encodeURIComponent(b.stat) + '/' + period, stat(b.stat).name);
    add(boards, add(el('div', null, 'card'), add(el('h3'), title), table(b.entries)));
  }
  if (!data.boards.length) boards.append(el('p', 'No leaderboards yet.', 'muted'));
  return [el('h2', 'Totals'), totals, el('h2', 'Leaderboards'), tabs(p => '#/' + p, period, true), boards];
}

async function board(id, period) {
  const data = await get('/api/v1/leaderboard/' + encodeURIComponent(id) + '/' + encodeURIComponent(period));
  const s = stat(id);
  return [el('h2', s.name + ' · ' + periodName(period)),
    tabs(p => '#/board/' + encodeURIComponent(id) + '/' + p, period, s.periods),
    add(el('div', null, 'card'), table(data.entries))];
}

async function player(key) {
  const p = await get('/api/v1/player/' + encodeURIComponent(key));
  const seen = p.online ? 'Online now' : p.lastSeen > 0 ? 'Last seen ' + date(p.lastSeen) : '';
  const top = add(el('div', null, 'profile'), head(p.uuid, p.name, 64),
    add(el('div'), el('h2', p.name), el('p', seen, 'muted'),
      el('p', p.firstJoin > 0 ? 'First joined ' + date(p.firstJoin) : '', 'muted')));
  const t = el('table', null, 'stats');
  const heading = t.createTHead().insertRow();
  for (const h of ['', ...server.periods.map(x => x.name)]) heading.append(el('th', h));
  const body = t.createTBody();
  for (const s of p.stats) {
    const row = body.insertRow();
    row.insertCell().textContent = stat(s.id).name;
    for (const period of server.periods) {
      const v = period.id === 'all' ? s : s.periods && s.periods[period.id];
      const cell = row.insertCell();
      if (!v) continue;
      cell.append(link('#/board/' + encodeURIComponent(s.id) + '/' + period.id, v.display));
      if (v.rank > 0) cell.append(el('span', ' #' + v.rank, 'muted'));
    }
  }
  const page = [top, add(el('div', null, 'card wide'), t)];
  for (const section of p.sections) {
    const list = el('dl');
    for (const line of section.lines) add(list, el('dt', line.label), el('dd', line.value));
    page.push(add(el('div', null, 'card'), el('h3', section.title), list));
  }
  return page;
}

async function search(q) {
  const data = await get('/api/v1/search?q=' + encodeURIComponent(q));
  const list = el('ul', null, 'results');
  for (const p of data.players) add(list, add(el('li'), who(p.uuid, p.name, 32)));
  return [el('h2', 'Players matching “' + q + '”'),
    data.players.length ? list : el('p', 'Nobody found.', 'muted')];
}

async function route() {
  const turn = ++turns;
  let page;
  try {
    const [, view = '', ...rest] = location.hash.split('/').map(decodeURIComponent);
    page = view === 'board' ? await board(rest[0], rest[1] || 'all')
      : view === 'player' ? await player(rest[0] || '')
      : view === 'search' ? await search(rest.join('/'))
      : await overview(server.periods.some(p => p.id === view) ? view : 'all');
  } catch (e) {
    page = [el('p', e.message, 'error')];
  }
  if (turn === turns) main.replaceChildren(...page);
}

/** The server's name, tagline, logo and colours. */
function brand() {
  document.title = server.name;
  document.getElementById('name').textContent = server.name;
  document.getElementById('tagline').textContent = server.tagline;
  // CSSOM, which the content security policy allows where a style attribute would not be.
  for (const [key, value] of Object.entries(server.colours)) {
    document.documentElement.style.setProperty('--' + key, value);
  }
  if (server.logo) {
    const logo = document.getElementById('logo');
    logo.src = url(server.logo);
    logo.hidden = false;
  }
  const foot = [server.players + ' players'];
  if (server.saved > 0) foot.push('updated ' + new Date(server.saved).toLocaleString());
  foot.push('xStats ' + server.version);
  document.getElementById('foot').textContent = foot.join(' · ');
}

document.getElementById('search').addEventListener('submit', event => {
  event.preventDefault();
  const q = event.target.elements.q.value.trim();
  if (q) location.hash = '#/search/' + encodeURIComponent(q);
});

(async () => {
  try {
    api = (await (await fetch('config.json')).json()).api || '';
  } catch (e) {
    api = '';
  }
  api = api.replace(/\/+$/, '');
  try {
    server = await get('/api/v1/server');
  } catch (e) {
    main.replaceChildren(el('p', e.message, 'error'));
    return;
  }
  brand();
  addEventListener('hashchange', route);
  route();
})();
