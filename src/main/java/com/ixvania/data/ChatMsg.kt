/*
 * An immutable chat message made of a role string and its content.
 */
package com.ixvania.data

data class ChatMsg(val role: String, val content: String)
