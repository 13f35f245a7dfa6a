/*
 * In the personal flavour, FlavorHooks.onIntent takes the activity and intent and does nothing.
 */
package com.ixvania

import android.app.Activity
import android.content.Intent

// The personal flavour has no store billing: intents are handed on to nothing.
object FlavorHooks {
    fun onIntent(activity: Activity, intent: Intent?) {}
}
