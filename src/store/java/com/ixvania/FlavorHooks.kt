package com.ixvania

import android.app.Activity
import android.content.Intent
import com.ixvania.store.StoreBilling

// MainActivity에서 받은 인텐트를 스토어 결제 처리로 전달하는 훅
object FlavorHooks {
    /**
     * Forwards the intent, which may be null, unchanged to StoreBilling.
     */
    fun onIntent(activity: Activity, intent: Intent?) {
        StoreBilling.proceedIntent(intent)
    }
}
