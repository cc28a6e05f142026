/*
 * Labels an MCP client's edits with a change kind by case-insensitive substring checks on the
 * client name.
 */
package com.intellij.code.provenance.core.mcp.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.mcpserver.McpCallInfo

fun detectKind(callInfo: McpCallInfo): DocumentChangesKind {
  val name = callInfo.clientInfo.name.lowercase()
  // The first match wins, so "Claude-Codex" gets the Claude kind; other names go lowercased to
  // fromAcpAgentId.
  return when {
    name.contains("claude") -> DocumentChangesKind.CLAUDE_CODE_GENERATION
    name.contains("junie") -> DocumentChangesKind.JUNIE_CODE_GENERATION
    name.contains("codex") -> DocumentChangesKind.CODEX_CODE_GENERATION
    else -> DocumentChangesKind.fromAcpAgentId(name)
  }
}
