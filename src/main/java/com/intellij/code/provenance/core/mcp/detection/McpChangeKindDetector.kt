package com.intellij.code.provenance.core.mcp.detection

import com.intellij.code.provenance.ChangeKindDetectorEP
import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.mcp.utils.detectKind
import com.intellij.concurrency.ThreadContext
import com.intellij.mcpserver.getMcpCallInfoOrNull
import com.intellij.openapi.editor.event.DocumentEvent

/**
 * Детектор, который определяет, является ли изменение документа результатом MCP вызова.
 *
 * Не содержит логики сохранения блоков — только принимает решение [DocumentChangesKind] на основе
 * [com.intellij.mcpserver.getMcpCallInfoOrNull]. Если в текущем контексте корутины есть
 * [com.intellij.mcpserver.McpCallInfo], конкретный вид изменения дополнительно
 * определяется функцией
 * [com.intellij.code.provenance.core.mcp.utils.detectKind].
 */
internal class McpChangeKindDetector : ChangeKindDetectorEP {

  /**
   * A null result means this detector makes no decision for the event. The event itself is never
   * inspected: only the MCP call info found in the current thread context matters.
   */
  override fun detectKind(event: DocumentEvent): DocumentChangesKind? {
    val callInfo = getMcpCallInfoOrNull(ThreadContext.currentThreadContext()) ?: return null
    return detectKind(callInfo)
  }
}
