// Заполнение формы создания Suno из Продюсера. Запускается после шима chrome.* на каждой
// загрузке suno.com (SunoWeb); повторный запуск ничего не меняет.
(function () {
  if (window.__sunoFill) return;
  window.__sunoFill = true;

  var FRESH_MS = 10 * 60 * 1000; // сохранённый payload годен 10 минут

  function onCreate() { return location.pathname.indexOf('/create') === 0; }

  function visible(el) { return el && el.offsetParent !== null; }

  // Поле по подсказке (placeholder, aria-label, name), без учёта регистра; skip — слово-исключение.
  function field(words, skip) {
    var els = document.querySelectorAll('textarea, input[type=text], input:not([type])');
    for (var i = 0; i < els.length; i++) {
      var e = els[i];
      var hint = ((e.getAttribute('placeholder') || '') + ' ' + (e.getAttribute('aria-label') || '') + ' ' +
                  (e.getAttribute('name') || '')).toLowerCase();
      if (skip && hint.indexOf(skip) >= 0) continue;
      for (var j = 0; j < words.length; j++) if (hint.indexOf(words[j]) >= 0 && visible(e)) return e;
    }
    return null;
  }

  // Значение через родной сеттер + input, чтобы React увидел изменение.
  function put(el, value) {
    if (!el || value == null || value === '') return false;
    var proto = el.tagName === 'TEXTAREA' ? HTMLTextAreaElement.prototype : HTMLInputElement.prototype;
    Object.getOwnPropertyDescriptor(proto, 'value').set.call(el, value);
    el.dispatchEvent(new Event('input', { bubbles: true }));
    el.dispatchEvent(new Event('change', { bubbles: true }));
    return true;
  }

  function clickText(texts) {
    var bs = document.querySelectorAll('button');
    for (var i = 0; i < bs.length; i++) {
      var t = (bs[i].textContent || '').trim().toLowerCase();
      if (texts.indexOf(t) >= 0 && visible(bs[i])) { bs[i].click(); return true; }
    }
    return false;
  }

  function fillOnce(p) {
    var lyrics = field(['lyrics', 'текст песни']);
    var style = field(['style', 'стиль'], 'exclude');
    if (!lyrics && !style) {
      // Простой режим — переключаемся на Custom и пробуем снова.
      clickText(['custom', 'свой']);
      return false;
    }
    put(lyrics, p.lyrics);
    put(style, p.style);
    put(field(['exclude', 'исключ']), p.exclude);
    put(field(['title', 'название']), p.title);
    if (p.vocalGender === 'male') clickText(['male', 'мужской']);
    if (p.vocalGender === 'female') clickText(['female', 'женский']);
    return true;
  }

  // Страница — SPA: ждём, пока форма появится (до 20 с).
  function fill(p) {
    if (!p || !onCreate()) return;
    var tries = 0;
    (function attempt() {
      if (fillOnce(p)) {
        chrome.storage.local.set({ sunoPayloadUsed: p.__ts || Date.now() });
        return;
      }
      if (++tries < 40) setTimeout(attempt, 500);
    })();
  }

  chrome.storage.local.get(['sunoPayload', 'sunoPayloadTs', 'sunoPayloadUsed'], function (r) {
    var ts = r.sunoPayloadTs || 0;
    if (r.sunoPayload && Date.now() - ts < FRESH_MS && ts > (r.sunoPayloadUsed || 0)) {
      r.sunoPayload.__ts = ts;
      fill(r.sunoPayload);
    }
  });

  chrome.runtime.onMessage.addListener(function (msg) {
    if (msg && msg.type === 'suno-fill-now') fill(msg.payload);
  });
})();
