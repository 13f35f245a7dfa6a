/*
 * Keeps one process-wide WebView that loads the Producer page from bundled assets and connects it
 * to the app. get builds it lazily, and create serves asset URLs through WebViewAssetLoader.
 * create also registers a bridge object whose send forwards payloads to onSend and reports the
 * result back into the page, and it injects helper scripts after each page load. Links to other
 * hosts open through ACTION_VIEW intents. When the renderer dies, the cached view is dropped and
 * WebHost.producerGeneration is bumped, so the next get builds a fresh view; callers set onSend
 * and pickFile beforehand.
 */
package com.ixvania.ui.producer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.ui.graphics.toArgb
import androidx.webkit.WebViewAssetLoader

import com.ixvania.ui.components.WebHost

import com.ixvania.ui.theme.Studio
import org.json.JSONObject

/**
 * Long-lived WebView hosting the Producer page bundled in the app assets.
 *
 * The page talks to the app through the "AndroidSuno" JavaScript interface:
 * `send` hands a prompt payload to [onSend], `onToken` relays streamed tokens
 * to [ProducerJs].
 */
object ProducerWeb {

    /** Return the active Producer WebView without creating or attaching it. */
    fun peek(): WebView? = web

    /** Returns the shared Producer WebView, creating it on first use. */
    fun get(context: Context): WebView {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        val existing = web
        if (existing != null) return existing
        // create receives the application context rather than the caller's context, so the cached
        // view is not built on whatever context first asked for it.
        val created = create(context.applicationContext)
        web = created
        return created
    }

    /**
     * Returns false when no view exists yet, because the null-safe call yields null, which is not
     * equal to true.
     */
    fun canGoBack(): Boolean = web?.canGoBack() == true

    /**
     * Does nothing when no view has been created.
     */
    fun goBack() {
        web?.goBack()
    }

    /**
     * Set only by get and cleared by onRenderProcessGone, and only when the dead view is the one
     * cached here.
     */
    private var web: WebView? = null
    private fun create(context: Context): WebView {
        // A request on this domain under /assets/ is served from the app assets. For example,
        // /assets/producer/index.html resolves to producer/index.html in the assets folder.
        val loader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()

        // The WebView is built on the context wrapped by WebHost.
        val wrapped = WebHost.wrap(context)
        // The layout params fill the parent, so the host container decides the size.
        val view = WebView(wrapped).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The opaque app background, so the view shows a solid dark colour until the page
            // paints.
            setBackgroundColor(Studio.bg.toArgb())
            // The page needs JavaScript and DOM storage. Media may start without a user gesture.
            // Scripts may open windows, which is why the injected script wraps window.open.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.javaScriptCanOpenWindowsAutomatically = true

            // Registered as "AndroidSuno", the name the injected sendToSuno script calls as
            // AndroidSuno.send.
            addJavascriptInterface(object {
                // Bridge calls arrive off the main thread; hop to it before
                // calling onSend or touching the WebView.
                @JavascriptInterface
                fun send(json: String) {
                    post {
                        // onSend is read inside the posted block, so a handler set after the
                        // bridge call but before the block runs is still used.
                        val sender = onSend
                        if (sender == null) {
                            // With no handler, the page is answered at once with ok=false and a
                            // message, which the injected __androidSunoResult shows as a toast.
                            evaluateJavascript(
                                "window.__androidSunoResult(false, " +
                                    JSONObject.quote("Приложение ещё загружается, попробуй ещё раз") +
                                    ")", null
                            )
                        } else {
                            // The handler receives the raw JSON string and a completion callback.
                            // The callback posts again, so evaluateJavascript runs on the view's
                            // thread whichever thread the handler finishes on.
                            sender(json) { ok, msg ->
                                post {
                                    // ok is concatenated as the literal text true or false, which
                                    // JavaScript reads as a boolean. msg passes through
                                    // JSONObject.quote, so quotes and newlines become a valid
                                    // string literal; for example, the text say "hi" becomes "say
                                    // \"hi\"".
                                    evaluateJavascript(
                                        "window.__androidSunoResult(" + ok + ", " +
                                            JSONObject.quote(msg) + ")", null
                                    )
                                }
                            }
                        }
                    }
                }

                // Relays a streamed token for the given job id to ProducerJs.
                @JavascriptInterface
                fun onToken(id: String, token: String) {
                    // Unlike send, this does not post to the main thread before handing the token
                    // off.
                    ProducerJs.deliverToken(id, token)
                }
            }, "AndroidSuno")

            webViewClient = object : WebViewClient() {
                // For asset-domain URLs the loader returns the asset response. For any other URL
                // it returns null, and the WebView performs the request itself.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? = loader.shouldInterceptRequest(request.url)

                // Runs after every page load, so each script sets a window flag and returns early
                // if it already ran in this document; a reload installs them again. sendToSuno
                // uses its argument, else the page's sunoPayload(), else the output fields read by
                // id. It stops with a toast when lyrics and style are both empty. The scroll guard
                // resets a range input to its starting value when the swipe is mostly vertical.
                override fun onPageFinished(view: WebView, url: String?) {
                    // Installs sendToSuno / __androidSunoResult and keeps suno.com popups from opening.
                    view.evaluateJavascript(
                        "\n(function(){\n" +
                            "  if (window.__androidSunoBridge) return; window.__androidSunoBridge = true;\n" +
                            "  function val(id){ var e=document.getElementById(id); return e ? (e.value||'') : ''; }\n" +
                            "  function payload(){\n" +
                            "    try { if (typeof sunoPayload === 'function') return sunoPayload(); } catch(e){}\n" +
                            "    return { lyrics: val('lyricsOutput'), style: val('styleOutput'), exclude: val('excludeOutput'), title: val('titleOutput'), vocalGender: '' };\n" +
                            "  }\n" +
                            "  window.__androidSunoResult = function(ok, msg){ try { if (typeof showToast==='function') showToast(msg); } catch(e){} };\n" +
                            "  window.sendToSuno = function(custom){\n" +
                            "    var p = custom || payload();\n" +
                            "    if (!p.lyrics && !p.style) { try { showToast('\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u0433\u0435\u043d\u0435\u0440\u0438\u0440\u0443\u0439\u0442\u0435 \u043f\u0440\u043e\u043c\u043f\u0442'); } catch(e){} return; }\n" +
                            "    try { showToast('\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u044e \u0432 Suno\u2026'); } catch(e){}\n" +
                            "    AndroidSuno.send(JSON.stringify(p));\n" +
                            "  };\n" +
                            "  var _open = window.open;\n" +
                            "  window.open = function(u){ if (u && String(u).indexOf('suno.com')>=0) return null; return _open.apply(window, arguments); };\n" +
                            "})();\n",
                        null
                    )
                    // Swallows clicks right after scrolling and keeps vertical swipes from moving range sliders.
                    view.evaluateJavascript(
                        "\n(function(){\n" +
                            "  if (window.__scrollGuard) return; window.__scrollGuard = true;\n" +
                            "  var sx=0, sy=0, moved=false, lastScroll=0, rng=null, rv=null, mode=null, letThrough=false;\n" +
                            "  window.addEventListener('scroll', function(){ lastScroll=Date.now(); }, true);\n" +
                            "  function restore(){ if(!rng) return; letThrough=true; rng.value=rv;\n" +
                            "    rng.dispatchEvent(new Event('input',{bubbles:true})); rng.dispatchEvent(new Event('change',{bubbles:true})); letThrough=false; }\n" +
                            "  document.addEventListener('touchstart', function(e){\n" +
                            "    var t=e.touches[0]; sx=t.clientX; sy=t.clientY; moved=false; mode=null;\n" +
                            "    var el=e.target; rng=(el && el.matches && el.matches('input[type=range]')) ? el : null; rv=rng?rng.value:null;\n" +
                            "  }, {capture:true, passive:true});\n" +
                            "  document.addEventListener('touchmove', function(e){\n" +
                            "    var t=e.touches[0], dx=Math.abs(t.clientX-sx), dy=Math.abs(t.clientY-sy);\n" +
                            "    if (dx>10||dy>10) moved=true;\n" +
                            "    if (rng && !mode && (dx>8||dy>8)) { mode = dx>dy*1.3 ? 'h' : 'v'; if (mode==='v') restore(); }\n" +
                            "  }, {capture:true, passive:true});\n" +
                            "  document.addEventListener('touchend', function(){\n" +
                            "    if (rng && mode!=='h') setTimeout(restore, 0);\n" +
                            "    setTimeout(function(){ rng=null; mode=null; }, 50);\n" +
                            "  }, {capture:true, passive:true});\n" +
                            "  function block(e){ if (letThrough || !rng || mode==='h') return; e.stopImmediatePropagation(); }\n" +
                            "  document.addEventListener('input', block, true);\n" +
                            "  document.addEventListener('change', block, true);\n" +
                            "  document.addEventListener('click', function(e){\n" +
                            "    if (moved || Date.now()-lastScroll < 300) { e.preventDefault(); e.stopImmediatePropagation(); moved=false; }\n" +
                            "  }, true);\n" +
                            "  try { var st=document.createElement('style');\n" +
                            "    st.textContent='input[type=range]{touch-action:pan-y}*{-webkit-tap-highlight-color:transparent}';\n" +
                            "    (document.head||document.documentElement).appendChild(st); } catch(e){}\n" +
                            "})();\n",
                        null
                    )
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val uri = request.url
                    // Only asset-domain navigations stay inside the WebView, and returning false
                    // lets them load normally.
                    if (uri.host == "appassets.androidplatform.net") return false
                    // If no app can handle the URI, the exception is swallowed and the tap does
                    // nothing. FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that
                    // is not an Activity.
                    runCatching {
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    // Returning true cancels the WebView's own load of the external URL.
                    return true
                }

                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // The identity check keeps a newer cached view from being cleared by the death
                    // of an older one.
                    if (web === view) web = null
                    WebHost.discard(view)
                    // Incrementing the counter gives observers of WebHost.producerGeneration a new
                    // value to react to. Returning true below tells the WebView the crash was
                    // handled, so the app process is not killed.
                    WebHost.producerGeneration.intValue++
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    view: WebView,
                    cb: ValueCallback<Array<Uri>>,
                    params: FileChooserParams
                ): Boolean {
                    // Returning false when no picker is set lets the WebView cancel the chooser
                    // itself. Once true is returned, the picker owns cb and must invoke it, with
                    // null on cancel, before another chooser can open.
                    val picker = pickFile ?: return false
                    picker(cb)
                    return true
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    // Every resource the page asks for is granted without prompting the user.
                    request.grant(request.resources)
                }
            }
            // Loading through the asset domain routes this page and its relative requests through
            // shouldInterceptRequest above.
            loadUrl("https://appassets.androidplatform.net/assets/producer/index.html")
        }
        return view
    }

    /**
     * Called from JS through AndroidSuno.send with the payload JSON
     * ({lyrics, style, exclude, title, vocalGender}). Reports back via the
     * completion callback.
     */
    var onSend: ((String, (Boolean, String) -> Unit) -> Unit)? = null

    /** Opens a file picker for the page's file inputs. */
    var pickFile: ((ValueCallback<Array<Uri>>) -> Unit)? = null
}
