/*
 * Shows the single shared producer WebView in Compose and holds two page scripts. ProducerScreen
 * takes the WebView from ProducerWeb.get, detaches it from any old parent and hands it to
 * AndroidView. BRIDGE_JS gives the page a sendToSuno entry point over AndroidSuno, and
 * SCROLL_GUARD_JS keeps touch scrolls from moving range sliders or firing clicks.
 */
package com.ixvania.ui.producer

import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.ixvania.ui.components.WebHost

/**
 * The window.__androidSunoBridge flag makes a second run do nothing. sendToSuno uses the given
 * object, else the page's sunoPayload(), else the lyricsOutput, styleOutput, excludeOutput and
 * titleOutput field values. With both lyrics and style empty it only shows a toast; otherwise it
 * posts the JSON string to AndroidSuno.send. window.open returns null for URLs containing the
 * filtered domain and forwards all others.
 */
private const val BRIDGE_JS = "\n(function(){\n  if (window.__androidSunoBridge) return; window.__androidSunoBridge = true;\n  function val(id){ var e=document.getElementById(id); return e ? (e.value||'') : ''; }\n  function payload(){\n    try { if (typeof sunoPayload === 'function') return sunoPayload(); } catch(e){}\n    return { lyrics: val('lyricsOutput'), style: val('styleOutput'), exclude: val('excludeOutput'), title: val('titleOutput'), vocalGender: '' };\n  }\n  window.__androidSunoResult = function(ok, msg){ try { if (typeof showToast==='function') showToast(msg); } catch(e){} };\n  window.sendToSuno = function(custom){\n    var p = custom || payload();\n    if (!p.lyrics && !p.style) { try { showToast('\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u0433\u0435\u043d\u0435\u0440\u0438\u0440\u0443\u0439\u0442\u0435 \u043f\u0440\u043e\u043c\u043f\u0442'); } catch(e){} return; }\n    try { showToast('\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u044e \u0432 Suno\u2026'); } catch(e){}\n    AndroidSuno.send(JSON.stringify(p));\n  };\n  var _open = window.open;\n  window.open = function(u){ if (u && String(u).indexOf('suno.com')>=0) return null; return _open.apply(window, arguments); };\n})();\n"

private const val HOST = "appassets.androidplatform.net"

/**
 * While a touch that starts on a range input is unclassed, its input and change events are
 * stopped. After 8px the touch counts as horizontal when dx > 1.3·dy: dx=9, dy=6 gives 9 > 7.8, so
 * the slider moves. dx=9, dy=8 gives 9 < 10.4, so it is vertical and the touchstart value is
 * written back with letThrough set. Clicks are cancelled after more than 10px of movement or
 * within 300ms of a scroll.
 */
const val SCROLL_GUARD_JS = "\n(function(){\n  if (window.__scrollGuard) return; window.__scrollGuard = true;\n  var sx=0, sy=0, moved=false, lastScroll=0, rng=null, rv=null, mode=null, letThrough=false;\n  window.addEventListener('scroll', function(){ lastScroll=Date.now(); }, true);\n  function restore(){ if(!rng) return; letThrough=true; rng.value=rv;\n    rng.dispatchEvent(new Event('input',{bubbles:true})); rng.dispatchEvent(new Event('change',{bubbles:true})); letThrough=false; }\n  document.addEventListener('touchstart', function(e){\n    var t=e.touches[0]; sx=t.clientX; sy=t.clientY; moved=false; mode=null;\n    var el=e.target; rng=(el && el.matches && el.matches('input[type=range]')) ? el : null; rv=rng?rng.value:null;\n  }, {capture:true, passive:true});\n  document.addEventListener('touchmove', function(e){\n    var t=e.touches[0], dx=Math.abs(t.clientX-sx), dy=Math.abs(t.clientY-sy);\n    if (dx>10||dy>10) moved=true;\n    if (rng && !mode && (dx>8||dy>8)) { mode = dx>dy*1.3 ? 'h' : 'v'; if (mode==='v') restore(); }\n  }, {capture:true, passive:true});\n  document.addEventListener('touchend', function(){\n    if (rng && mode!=='h') setTimeout(restore, 0);\n    setTimeout(function(){ rng=null; mode=null; }, 50);\n  }, {capture:true, passive:true});\n  function block(e){ if (letThrough || !rng || mode==='h') return; e.stopImmediatePropagation(); }\n  document.addEventListener('input', block, true);\n  document.addEventListener('change', block, true);\n  document.addEventListener('click', function(e){\n    if (moved || Date.now()-lastScroll < 300) { e.preventDefault(); e.stopImmediatePropagation(); moved=false; }\n  }, true);\n  try { var st=document.createElement('style');\n    st.textContent='input[type=range]{touch-action:pan-y}*{-webkit-tap-highlight-color:transparent}';\n    (document.head||document.documentElement).appendChild(st); } catch(e){}\n})();\n"

private const val START_URL = "https://appassets.androidplatform.net/assets/producer/index.html"

/**
 * Adopts the shared ProducerWeb WebView here (detaching it from its previous
 * parent). `key` on producerGeneration forces a re-adopt when the WebView is rebuilt.
 */
@Composable
fun ProducerScreen() {
    val ctx = LocalContext.current
    // A changed generation value recreates the AndroidView, so the factory runs again and adopts
    // the rebuilt WebView.
    key(WebHost.producerGeneration.intValue) {
        // A View may have only one parent, and adding one that is still attached throws
        // IllegalStateException, so the factory detaches it first. There is no update block, so
        // this setup runs only when the view is created.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                val wv = ProducerWeb.get(ctx)
                (wv.parent as? ViewGroup)?.removeView(wv)
                wv
            },
        )
    }
}
