package com.ixvania.ui.producer

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Maps JS→Kotlin callbacks (e.g. token requests) back onto the producer WebView. */
object ProducerJs {
    private val waiting = ConcurrentHashMap<String, (String?) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    internal fun deliverToken(id: String, token: String) {
        // remove() hands out the callback at most once: whichever of this and the timeout takes it
        // first wins, and the other finds nothing.
        val cb = waiting.remove(id) ?: return
        // A blank token reaches the caller as null, the same as a timeout.
        main.post { cb(token.ifBlank { null }) }
    }

    /** Asks the WebView for a fresh token (returns null on timeout). */
    fun requestIdToken(web: WebView?, cb: (String?) -> Unit) {
        if (web == null) { main.post { cb(null) }; return }
        val id = UUID.randomUUID().toString()
        waiting[id] = cb
        // After 10 seconds without a reply, the caller gets null.
        main.postDelayed({ waiting.remove(id)?.invoke(null) }, 10_000)
        web.post {
            // quote() adds the surrounding quotes, so the id becomes a ready JS string literal.
            val arg = JSONObject.quote(id)
            val js = """(async function(){var t='';try{if(typeof session!=='undefined'&&session&&typeof ensureToken==='function'){t=await ensureToken();}}catch(e){}AndroidSuno.onToken($arg, String(t||''));})();"""
            web.evaluateJavascript(js, null)
        }
    }

    fun refreshBalance(web: WebView?) {
        web?.post { web.evaluateJavascript("try{refreshBalance&&refreshBalance()}catch(e){}", null) }
    }

    /** Shows a purchase progress text on the page. */
    fun sendProduct(web: WebView?, msg: String) {
        web?.post { web.evaluateJavascript("try{showPurchaseStatus&&showPurchaseStatus(${JSONObject.quote(msg)})}catch(e){}", null) }
    }

    /** Tells the page that a purchase went through, so it can activate the tariff. */
    fun pushPurchase(web: WebView?, productId: String, displayPrice: String, orderId: String, intentId: String? = null) {
        val p = JSONObject().put("productId", productId).put("displayPrice", displayPrice)
            .put("orderId", orderId).put("intentId", intentId ?: JSONObject.NULL)
        web?.post { web.evaluateJavascript("try{applyPurchase&&applyPurchase($p)}catch(e){}", null) }
    }
}
