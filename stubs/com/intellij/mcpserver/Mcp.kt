// Stand-in for the MCP server plugin's API that the module calls.
package com.intellij.mcpserver

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject

class ClientInfo(val name: String)

class McpCallInfo(val callId: Int, val clientInfo: ClientInfo, val rawArguments: JsonObject) :
  AbstractCoroutineContextElement(McpCallInfo) {
  companion object Key : CoroutineContext.Key<McpCallInfo>
}

fun getMcpCallInfoOrNull(context: CoroutineContext): McpCallInfo? = context[McpCallInfo]

class McpToolDescriptor

interface McpToolSideEffectEvent

class FileContentChangeEvent(val file: VirtualFile, val oldContent: String?, val newContent: String) : McpToolSideEffectEvent

interface ToolCallListener {
  fun beforeMcpToolCall(mcpToolDescriptor: McpToolDescriptor, additionalData: McpCallInfo)

  fun afterMcpToolCall(mcpToolDescriptor: McpToolDescriptor, events: List<McpToolSideEffectEvent>, error: Throwable?, callInfo: McpCallInfo)

  companion object {
    val TOPIC = Topic(ToolCallListener::class.java)
  }
}
