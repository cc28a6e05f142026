/*
 * Holds the start time of one tracked call, captured when constructed.
 */
package com.intellij.code.provenance.core.mcp.listeners

internal data class McpCallEvent(
  val startTimestamp: Long = System.currentTimeMillis()
)
