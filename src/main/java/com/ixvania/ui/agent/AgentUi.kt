/*
 * Chat state: messages, draft input, and a busy flag set while a reply is pending.
 */
package com.ixvania.ui.agent

import com.ixvania.data.ChatMsg

data class AgentUi(
    val messages: List<ChatMsg> = emptyList(),
    val input: String = "",
    val busy: Boolean = false,
)
