/*
 * An immutable record of remaining credits, the monthly limit and an optional plan.
 */
package com.ixvania.data

data class Credits(val left: Int, val monthlyLimit: Int, val plan: String?)
