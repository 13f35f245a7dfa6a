// Страница «Продюсер»: поля песни и отправка в Suno. sendToSuno() и __androidSunoResult
// подставляет приложение (ProducerWeb); здесь — то, что оно ждёт от страницы.

/** Вход в аккаунт Продюсера; null — не выполнен (тогда токена для покупок нет). */
var session = null;

/** ID-токен для оплаты (ProducerJs.requestIdToken). */
async function ensureToken() {
  return session && session.token ? session.token : '';
}

function sunoPayload() {
  function val(id) { var e = document.getElementById(id); return e ? (e.value || '').trim() : ''; }
  return {
    lyrics: val('lyricsOutput'),
    style: val('styleOutput'),
    exclude: val('excludeOutput'),
    title: val('titleOutput'),
    vocalGender: val('vocalGender')
  };
}

var toastTimer = null;
function showToast(msg) {
  if (!msg) return;
  var t = document.getElementById('toast');
  t.textContent = msg;
  t.classList.add('on');
  clearTimeout(toastTimer);
  toastTimer = setTimeout(function () { t.classList.remove('on'); }, 2600);
}

/** Тариф из последней покупки (applyPurchase). */
function refreshBalance() {
  var p = null;
  try { p = JSON.parse(localStorage.getItem('purchase') || 'null'); } catch (e) {}
  var el = document.getElementById('plan');
  el.textContent = p ? '38.PRO · ' + (p.displayPrice || '') : 'бесплатный тариф';
  el.classList.toggle('pro', !!p);
}

/** Ход покупки от приложения (ProducerJs.sendProduct). */
function showPurchaseStatus(msg) {
  document.getElementById('product').textContent = msg || '';
  showToast(msg);
}

/** Оформленная подписка от приложения (ProducerJs.pushPurchase): {productId, displayPrice, orderId, intentId}. */
function applyPurchase(obj) {
  if (!obj || !obj.productId) return;
  try { localStorage.setItem('purchase', JSON.stringify(obj)); } catch (e) {}
  document.getElementById('product').textContent = '';
  refreshBalance();
  showToast('38.PRO активирован');
}

refreshBalance();
