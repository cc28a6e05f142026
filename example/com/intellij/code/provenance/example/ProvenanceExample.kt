// Plays the IDE and its MCP server: loads the plug-in, opens a project and makes tool calls.
package com.intellij.code.provenance.example

import com.intellij.code.provenance.*
import com.intellij.code.provenance.core.blame.RecentDeltaStorage
import com.intellij.code.provenance.core.events.listeners.utils.ToolChangeStore
import com.intellij.concurrency.ThreadContext
import com.intellij.mcpserver.*
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.w3c.dom.Element

/** The extensions that plugin.xml registers, created as the IDE does. */
val extensions: List<Any> by lazy {
  // Reads plugin.xml through ChangeKindDetectorEP's class loader; the leading slash makes the
  // resource path absolute.
  val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(ChangeKindDetectorEP::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  // Takes the first extensions element and every element nested under it at any depth, because the
  // tag pattern matches all names.
  val tags = (xml.getElementsByTagName("extensions").item(0) as Element).getElementsByTagName("*")
  (0 until tags.length).map {
    // Each nested element must name, in its implementation attribute, a class with a no-argument
    // constructor. The list is lazy, so each class gets one instance, and main and the tests share
    // it.
    Class.forName((tags.item(it) as Element).getAttribute("implementation")).getDeclaredConstructor().newInstance()
  }
}

/** Runs [calls] with the project's listener, then disposes it and waits for what it saves. */
fun <T> withListener(project: Project, calls: (Disposable) -> T): T = runBlocking {
  // single() throws unless exactly one provider is registered. The listener receives the
  // runBlocking scope, so runBlocking returns only once every coroutine the listener launched
  // there has finished, which happens after disposal.
  val listener = extensions.filterIsInstance<ProvenanceListenerProvider>().single().createListener(project, this)
  calls(listener).also { Disposer.dispose(listener) }
}

/**
 * Ids start at 1 and only grow, so the test's id of -1 never matches a call published here.
 */
private var lastCallId = 0

/** Publishes one tool call; [during] runs while the call runs, with the call in the thread context. */
fun <T> mcpCall(client: String, arguments: Map<String, String>, vararg changes: FileContentChangeEvent, during: () -> T): T {
  val tool = McpToolDescriptor()
  // Each argument becomes a JSON string; for example, projectPath mapped to the directory becomes
  // {"projectPath": "<dir>"}.
  val callInfo = McpCallInfo(++lastCallId, ClientInfo(client), JsonObject(arguments.mapValues { JsonPrimitive(it.value) }))
  val publisher = application.messageBus.syncPublisher(ToolCallListener.TOPIC)
  // before must come ahead of after; the tests expect an after for a call that was never announced
  // to be ignored.
  publisher.beforeMcpToolCall(tool, callInfo)
  // The call info is a coroutine context element. Installing it lets code running in during find
  // the current call, and the previous context comes back afterwards even if during throws.
  val result = ThreadContext.installThreadContext(callInfo, during)
  // after is sent once during has returned, with the changes and no error.
  publisher.afterMcpToolCall(tool, changes.toList(), null, callInfo)
  return result
}

fun main() {
  val detector = extensions.filterIsInstance<ChangeKindDetectorEP>().single()
  val dir = Files.createTempDirectory("provenance-example")
  // Each file starts as the text old, which matches the old content of the changes below.
  val files = listOf("Main.kt", "README.md").map { Files.writeString(dir.resolve(it), "old").toString() }
  val project = Project(dir.toString())
  // DocumentEvent declares no members here, so an empty object is enough for the detector.
  val event = object : DocumentEvent {}
  withListener(project) {
    // zip pairs the first client with Main.kt and the second with README.md.
    for ((client, file) in listOf("Claude Code", "Gemini CLI").zip(files)) {
      val change = FileContentChangeEvent(VirtualFile(file), "old", "new by $client")
      val kind = mcpCall(client, mapOf("projectPath" to dir.toString()), change) { detector.detectKind(event) }
      println("Detector during the call from $client: $kind")
    }
  }
  // No call info is installed here, so null is expected.
  println("Detector outside any call: ${detector.detectKind(event)}")
  ToolChangeStore.getInstance(project).forEach { println("Saved: $it") }
  // Deltas are keyed by the same path string that the change's VirtualFile carries.
  files.forEach { println("Recent deltas of $it: ${RecentDeltaStorage.getInstance(project).getDeltas(it)}") }
}
