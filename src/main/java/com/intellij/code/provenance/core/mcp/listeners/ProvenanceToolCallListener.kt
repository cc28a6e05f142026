/*
 * Records file edits made by MCP tool calls against this project. Before a call, it checks that
 * the call names no project path or a path inside this project, and stores its start time by call
 * id. After the call, it takes that entry out, computes the duration, and on the IO dispatcher
 * turns each file change whose content hash differs into a saved tool change plus a recent delta.
 * A call is only processed if its call id was stored first, and both hooks do nothing while
 * provenance is disabled.
 */
package com.intellij.code.provenance.core.mcp.listeners

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.blame.RecentDeltaStorage
import com.intellij.code.provenance.core.events.listeners.utils.createToolDocumentChange
import com.intellij.code.provenance.core.events.listeners.utils.saveToolChange
import com.intellij.code.provenance.core.events.utils.contentHash
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.code.provenance.core.events.utils.isTooBigContent
import com.intellij.code.provenance.core.mcp.utils.detectKind
import com.intellij.mcpserver.FileContentChangeEvent
import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpToolDescriptor
import com.intellij.mcpserver.McpToolSideEffectEvent
import com.intellij.mcpserver.ToolCallListener
import com.intellij.mcpserver.impl.util.projectPathParameterName
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Слушатель вызовов MCP-инструментов.
 *
 * Работает на уровне миллисекунд:
 * - в `beforeMcpToolCall` сохраняет таймстамп начала вызова
 * - в `afterMcpToolCall` вычисляет `durationMs`
 * - для каждого события [FileContentChangeEvent] с изменившимся содержимым создаёт изменение
 *   через [createToolDocumentChange] и передаёт его в [saveToolChange]
 */
class ProvenanceToolCallListener(
  internal val project: Project,
  private val scope: CoroutineScope,
) : Disposable {
  /**
   * Кэш таймстампов начала MCP вызовов по идентификатору вызова
   */
  private val pendingCalls = ConcurrentHashMap<Int, McpCallEvent>()

  /**
   * Resolved once at construction and used as the prefix that calls must fall under.
   */
  private val projectPath: Path = getProjectDirectory(project)

  init {
    // The bus is application-wide, so each project's listener hears every call; the connection is
    // tied to this listener and ends when it is disposed.
    application.messageBus.connect(this).subscribe(ToolCallListener.TOPIC, createToolCallListener())
  }

  private fun createToolCallListener(): ToolCallListener {
    return object : ToolCallListener {
      override fun beforeMcpToolCall(
        mcpToolDescriptor: McpToolDescriptor,
        additionalData: McpCallInfo
      ) {
        if (!ProvenanceRegistry.isProvenanceEnabled()) return

        val projectPathFromMcpCall = findProjectPath(additionalData.rawArguments)
        if (projectPathFromMcpCall != null) {
          // If toRealPath throws, for example because the path does not exist, the call is not
          // tracked.
          val currentProjectPath = runCatching {
            Paths.get(projectPathFromMcpCall).normalize().toRealPath()
          }.getOrNull() ?: return
          // Path.startsWith compares whole name elements, so /work/app/sub matches /work/app but
          // /work/app2 does not.
          if (!currentProjectPath.startsWith(projectPath)) return
        }
        pendingCalls[additionalData.callId] = McpCallEvent()
      }

      override fun afterMcpToolCall(
        mcpToolDescriptor: McpToolDescriptor,
        events: List<McpToolSideEffectEvent>,
        error: Throwable?,
        callInfo: McpCallInfo
      ) {
        if (!ProvenanceRegistry.isProvenanceEnabled()) return
        // Removing the entry means each call id is processed at most once, and calls never stored
        // by beforeMcpToolCall are ignored.
        val callEvent = pendingCalls.remove(callInfo.callId) ?: return

        val endTimestamp = System.currentTimeMillis()
        // For example, start 1000 and end 1250 give durationMs 250, measured before any background
        // work.
        val durationMs = endTimestamp - callEvent.startTimestamp

        // The rest runs on the IO dispatcher so the hook returns at once; both timestamps were
        // already captured.
        scope.launch(Dispatchers.IO) {
          for (event in events) {
            if (event is FileContentChangeEvent) {
              // Changes with no old content are skipped.
              val oldContent = event.oldContent ?: continue
              // If either side is too big, the event is skipped before any hashing.
              if (isTooBigContent(oldContent) || isTooBigContent(event.newContent)) continue
              val oldHash = contentHash(oldContent)
              val newHash = contentHash(event.newContent)
              if (oldHash != newHash) {
                // The kind depends only on the call info, so every change in one call gets the
                // same kind.
                val kind = detectKind(callInfo)
                val documentChange = createToolDocumentChange(
                  kind = kind,
                  file = event.file,
                  oldHash = oldHash,
                  newHash = newHash,
                  timestamp = endTimestamp,
                  durationMs = durationMs,
                )
                saveToolChange(project, documentChange)
                // Gets the same kind and timestamp as the saved change, together with the full old
                // and new text.
                RecentDeltaStorage.getInstance(project).add(
                  event.file.path, kind, endTimestamp, oldContent, event.newContent
                )
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reads only the top-level project path key; a non-object, non-primitive value or JSON null
   * yields null.
   */
  private fun findProjectPath(obj: Any?): String? {
    if (obj is JsonObject && obj.containsKey(projectPathParameterName)) {
      (obj[projectPathParameterName] as? JsonPrimitive)?.contentOrNull?.let { return it }
    }
    return null
  }

  private fun findPathInJsonObjects(obj: Any?): String? {
    if (obj is JsonObject) {
      // Look for path-related keys
      obj.forEach { (key, value) ->
        if (key != projectPathParameterName) {
          if (key.lowercase().contains("path") && value is JsonPrimitive) {
            value.contentOrNull?.let { return it }
          }
        }
      }
      // Recursively search in nested objects
      obj.forEach { (_, value) ->
        findPathInJsonObjects(value)?.let { return it }
      }
    }
    return null
  }


  override fun dispose() {
    // Drops start times of calls that never reached afterMcpToolCall.
    pendingCalls.clear()
  }
}
