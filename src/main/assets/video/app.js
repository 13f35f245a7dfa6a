// Страница «Клип»: промпт и вложения уходят в Gemini через AndroidGem (VideoWeb), ответ —
// текст и медиа из /gemfiles/. Приложение отвечает через __gemReply / __gemProgress.

var calls = {}, seq = 0, busy = false, chatUrl = '';

/** Вызов метода приложения; ответ приходит в __gemReply. */
function call(method, args, onProgress) {
  var id = 'c' + (++seq);
  return new Promise(function (resolve) {
    calls[id] = { resolve: resolve, progress: onProgress };
    AndroidGem.call(id, method, JSON.stringify(args || {}));
  });
}

window.__gemReply = function (id, ok, data) {
  var c = calls[id];
  if (!c) return;
  delete calls[id];
  c.resolve({ ok: ok, data: data });
};

window.__gemProgress = function (id, text) {
  var c = calls[id];
  if (c && c.progress) c.progress(text);
};

/** Gemini-оверлей закрыт (или страница открыта): спрашиваем состояние входа заново. */
window.__gemRefresh = function () {
  call('geminiState').then(function (r) {
    var s = r.data && r.data.state;
    document.getElementById('gemini').textContent =
      s === 'ok' ? 'Gemini: вход выполнен' : s === 'login' ? 'Gemini: войти' : 'Gemini: загрузка…';
  });
};

function show(tab) { call('show', { tab: tab }); }

function status(text, err) {
  var el = document.getElementById('status');
  el.textContent = text || '';
  el.classList.toggle('err', !!err);
}

var ERRORS = {
  BUSY: 'Gemini ещё занят прошлым запросом',
  TIMEOUT: 'Gemini не ответил вовремя',
  NO_PAGE: 'Страница Gemini не загрузилась',
  NO_LOGIN: 'Нужно войти в Gemini',
  NO_BRIDGE: 'Не удалось подключиться к странице Gemini',
  PAGE_CRASHED: 'Страница Gemini упала — попробуй ещё раз',
  BAD_RESULT: 'Непонятный ответ Gemini',
  DOWNLOAD_FAILED: 'Не удалось скачать файл',
  NO_DATA: 'Нечего сохранять',
  SAVE_FAILED: 'Не удалось сохранить в галерею'
};
function errText(data) {
  var e = (data && data.error) || 'ERROR';
  return ERRORS[e] || String(e);
}

/** base64 без префикса data: — кусками, кратными 4, чтобы каждый декодировался отдельно. */
function sendBlob(blob, name) {
  return new Promise(function (resolve, reject) {
    var rd = new FileReader();
    rd.onerror = function () { reject(rd.error); };
    rd.onload = function () {
      var b64 = String(rd.result).split(',')[1] || '';
      var tid = 't' + Date.now() + '_' + (++seq);
      AndroidGem.begin(tid, name, blob.type || 'application/octet-stream');
      for (var i = 0; i < b64.length; i += 262144) AndroidGem.chunk(tid, b64.slice(i, i + 262144));
      resolve(tid);
    };
    rd.readAsDataURL(blob);
  });
}

async function generate() {
  if (busy) return;
  var text = document.getElementById('prompt').value.trim();
  if (!text) { status('Напиши, что сделать', true); return; }
  var kind = document.querySelector('input[name=kind]:checked').value;
  var newChat = document.getElementById('newChat').checked;
  busy = true;
  document.getElementById('run').disabled = true;
  status('Отправляю…');
  try {
    var tids = [], list = document.getElementById('files').files;
    for (var i = 0; i < list.length; i++) tids.push(await sendBlob(list[i], list[i].name));
    var job = { text: text, tool: kind, expect: kind, clearTools: true, newChat: newChat, chatUrl: newChat ? '' : chatUrl };
    var r = await call('gemini', { job: job, files: tids }, function (p) { status(p); });
    if (!r.ok) { status(errText(r.data), true); return; }
    if (r.data.chatUrl) chatUrl = r.data.chatUrl;
    status('');
    await showAnswer(r.data);
  } catch (e) {
    status(String(e), true);
  } finally {
    busy = false;
    document.getElementById('run').disabled = false;
  }
}

/** Ответ: текст и медиа; чужие ссылки сперва скачиваются в /gemfiles/ (fetch). */
async function showAnswer(data) {
  var box = document.getElementById('answer');
  box.innerHTML = '';
  if (data.text) {
    var p = document.createElement('div');
    p.className = 'text';
    p.textContent = data.text;
    box.appendChild(p);
  }
  var media = data.media || [];
  for (var i = 0; i < media.length; i++) {
    var m = media[i], url = m.url;
    if (url.indexOf('/gemfiles/') < 0) {
      var f = await call('fetch', { url: url, mime: m.mime });
      if (!f.ok) { status(errText(f.data), true); continue; }
      url = f.data.url;
    }
    box.appendChild(mediaView(m.kind, m.mime, url));
  }
}

function mediaView(kind, mime, url) {
  var wrap = document.createElement('div');
  wrap.className = 'media';
  var el = document.createElement(kind === 'video' ? 'video' : 'img');
  el.src = url;
  if (kind === 'video') el.controls = true;
  wrap.appendChild(el);
  var row = document.createElement('div');
  row.className = 'row';
  if (kind === 'video') row.appendChild(button('В галерею', function () { save(url, mime); }));
  row.appendChild(button('Убрать', function () { call('release', { url: url }); wrap.remove(); }));
  wrap.appendChild(row);
  return wrap;
}

function button(text, onClick) {
  var b = document.createElement('button');
  b.type = 'button';
  b.textContent = text;
  b.onclick = onClick;
  return b;
}

async function save(url, mime) {
  status('Сохраняю…');
  try {
    var blob = await (await fetch(url)).blob();
    var name = 'gem-producer-' + Date.now() + '.mp4';
    var tid = await sendBlob(blob.type ? blob : new Blob([blob], { type: mime }), name);
    var r = await call('save', { tid: tid, name: name });
    status(r.ok ? 'Сохранено: ' + r.data.where : errText(r.data), !r.ok);
  } catch (e) {
    status(String(e), true);
  }
}

function diag() {
  call('diag').then(function (r) { status(r.data && r.data.text); });
}

if (window.AndroidGem) window.__gemRefresh();
