// Мост к веб-приложению Gemini (GeminiWeb). Приложение вставляет этот скрипт при каждой загрузке
// страницы и перед каждым запуском, поэтому он ставится один раз на окно.
// __gemRun(prompt) — prompt = {id, text, tool|null, expect, clearTools}; вложения лежат в
// window.__gemUp[id] = [{name, mime, parts:[base64…]}]. Отвечает через GemBridge.
(function () {
  if (window.__gemBridgeInstalled) return;
  window.__gemBridgeInstalled = true;
  window.__gemUp = window.__gemUp || {};

  var EDITOR = 'rich-textarea .ql-editor,[contenteditable=true][role=textbox]';
  var running = null;

  function sleep(ms) { return new Promise(function (r) { setTimeout(r, ms); }); }
  function vis(e) { var r = e.getBoundingClientRect(); return r.width > 0 && r.height > 0; }
  function label(e) { return ((e.innerText || '') + ' ' + (e.getAttribute('aria-label') || '')).trim().toLowerCase(); }
  function find(sel, re) {
    var a = document.querySelectorAll(sel);
    for (var i = 0; i < a.length; i++) if (vis(a[i]) && (!re || re.test(label(a[i])))) return a[i];
    return null;
  }
  async function waitFor(fn, ms) {
    for (var t = 0; t < ms; t += 500) { var v = fn(); if (v) return v; await sleep(500); }
    return null;
  }
  function responses() { return document.querySelectorAll('model-response'); }
  function stopButton() { return find('button', /stop|остановить/); }
  function sendButton() {
    return find('button.send-button,button[aria-label]', /^send|отправить/);
  }

  /** Файлы из __gemUp вставляются в поле ввода как при вставке из буфера. */
  function attach(editor, files) {
    if (!files.length) return;
    var dt = new DataTransfer();
    files.forEach(function (f) {
      var bytes = [];
      f.parts.forEach(function (p) {
        var s = atob(p), b = new Uint8Array(s.length);
        for (var i = 0; i < s.length; i++) b[i] = s.charCodeAt(i);
        bytes.push(b);
      });
      dt.items.add(new File(bytes, f.name, { type: f.mime }));
    });
    editor.dispatchEvent(new ClipboardEvent('paste', { clipboardData: dt, bubbles: true, cancelable: true }));
  }

  /** Инструмент Gemini (картинка/видео) через меню «Инструменты»; clearTools снимает выбранные. */
  async function chooseTool(tool, clear) {
    if (clear) {
      var chip;
      while ((chip = find('button', /deselect|отменить выбор|убрать инструмент/))) { chip.click(); await sleep(300); }
    }
    if (!tool) return;
    var menu = find('button', /^tools|инструменты/);
    if (!menu) return;
    menu.click();
    await sleep(600);
    var re = tool === 'video' ? /video|видео|veo/ : /image|изображени|картин/;
    var item = find('[role=menuitem],[role=menuitemcheckbox],button', re);
    if (item) item.click();
    await sleep(400);
  }

  function blobToB64(blob) {
    return new Promise(function (resolve) {
      var rd = new FileReader();
      rd.onload = function () { resolve(String(rd.result).split(',')[1] || ''); };
      rd.onerror = function () { resolve(''); };
      rd.readAsDataURL(blob);
    });
  }

  /** Медиа ответа: blob:/data: передаются кусками base64, обычные ссылки качает приложение. */
  async function sendMedia(id, resp) {
    var els = resp.querySelectorAll('img,video'), n = 0;
    for (var i = 0; i < els.length; i++) {
      var el = els[i], kind = el.tagName === 'VIDEO' ? 'video' : 'image';
      var src = el.currentSrc || el.src || (el.querySelector && el.querySelector('source') || {}).src;
      if (!src || (kind === 'image' && el.naturalWidth && el.naturalWidth < 64)) continue;
      var index = String(n++);
      if (/^(blob|data):/.test(src)) {
        var blob = await (await fetch(src)).blob();
        var b64 = await blobToB64(blob), size = 262144, total = Math.max(1, Math.ceil(b64.length / size));
        for (var p = 0; p < total; p++)
          GemBridge.media(id, index, String(p), String(total), kind, blob.type || (kind === 'video' ? 'video/mp4' : 'image/png'), b64.slice(p * size, (p + 1) * size));
      } else {
        GemBridge.mediaUrl(id, index, kind, src);
      }
    }
    return n;
  }

  window.__gemRun = async function (prompt) {
    var id = prompt.id;
    function done(obj) { running = null; delete window.__gemUp[id]; GemBridge.result(id, JSON.stringify(obj)); }
    if (running) { GemBridge.result(id, JSON.stringify({ error: 'BUSY' })); return; }
    running = id;
    try {
      GemBridge.progress(id, 'Жду поле ввода Gemini…');
      var editor = await waitFor(function () { return document.querySelector(EDITOR); }, 30000);
      if (!editor) return done({ error: find('a,button', /^sign in|^войти/) ? 'NO_LOGIN' : 'NO_PAGE' });
      await chooseTool(prompt.tool, prompt.clearTools);
      attach(editor, window.__gemUp[id] || []);
      editor.focus();
      editor.textContent = prompt.text || '';
      editor.dispatchEvent(new InputEvent('input', { bubbles: true }));
      var before = responses().length;
      var send = await waitFor(function () { var b = sendButton(); return b && !b.disabled && b.getAttribute('aria-disabled') !== 'true' ? b : null; }, 60000);
      if (!send) return done({ error: 'NO_SEND' });
      send.click();
      GemBridge.progress(id, 'Gemini думает…');
      // Ответ готов, когда появился новый model-response, кнопка «Стоп» пропала, а текст
      // не меняется 3 с; для картинки/видео ещё ждём медиа (до 10 мин).
      var last = '', still = 0, resp = null;
      for (var t = 0; t < 660; t++) {
        await sleep(1000);
        var all = responses();
        if (all.length <= before) continue;
        resp = all[all.length - 1];
        var text = resp.innerText || '';
        still = text === last ? still + 1 : 0;
        last = text;
        var hasMedia = resp.querySelector('img,video');
        if (!stopButton() && still >= 3 && (prompt.expect === 'text' || hasMedia || t > 240)) break;
        if (t % 10 === 0) GemBridge.progress(id, 'Gemini работает… ' + t + ' с');
      }
      if (!resp) return done({ error: 'TIMEOUT' });
      GemBridge.progress(id, 'Забираю результат…');
      await sendMedia(id, resp);
      done({ text: last.trim(), chatUrl: location.href });
    } catch (e) {
      done({ error: String(e && e.message || e) });
    }
  };

  window.__gemDiag = function () {
    var e = document.querySelector(EDITOR);
    return [
      'url: ' + location.href,
      'поле ввода: ' + (e ? 'есть' : 'нет'),
      'кнопка отправки: ' + (sendButton() ? 'есть' : 'нет'),
      'ответов: ' + responses().length,
      'запуск: ' + (running || 'нет'),
      'вложений ждёт: ' + Object.keys(window.__gemUp || {}).length
    ].join('\n');
  };

  try { GemBridge.ready(location.href); } catch (e) {}
})();
