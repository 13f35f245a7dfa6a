/*
 * One status row: ok true passes, false fails, null is informational.
 */
package com.ixvania.ui.settings

data class Check(val ok: Boolean?, val text: String)
