/*
 * Drives the plug-in through the example's helpers against a temporary project. Each test
 * publishes tool calls with mcpCall inside withListener, then reads what the listener saved from
 * the project's ToolChangeStore and RecentDeltaStorage, or asks the registered detector directly.
 * withListener returns only after the listener is disposed and its scope has finished, so the
 * assertions that follow see everything that was saved.
 */
package com.intellij.code.provenance.core.mcp

import com.intellij.code.provenance.ChangeKindDetectorEP
import com.intellij.code.provenance.DocumentChangesKind.*
import com.intellij.code.provenance.core.blame.RecentDeltaStorage
import com.intellij.code.provenance.core.events.listeners.utils.ToolChangeStore
import com.intellij.code.provenance.core.events.utils.*
import com.intellij.code.provenance.example.*
import com.intellij.mcpserver.*
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProvenanceToolCallListenerTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Lazy because JUnit injects the temporary directory only after the test instance is built; each
   * instance gets its own project and therefore fresh stores.
   */
  private val project by lazy { Project(dir.toString()) }

  private fun at(path: Path) = mapOf("projectPath" to path.toString())

  /**
   * A null old content stands for a file the call created.
   */
  private fun change(path: String, old: String?, new: String) = FileContentChangeEvent(VirtualFile(path), old, new)

  @Test
  fun `a call records each changed file with the client's kind, hashes, end time and duration`() {
    val start = System.currentTimeMillis()
    withListener(project) {
      // The 50 ms sleep inside the call sets the lower bound checked on the duration and the
      // timestamp.
      mcpCall("Claude Code", at(dir), change("A.kt", "a", "b"), change("B.kt", "c", "d")) { Thread.sleep(50) }
    }
    val end = System.currentTimeMillis()
    val changes = ToolChangeStore.getInstance(project)
    assertEquals(listOf("A.kt", "B.kt"), changes.map { it.filePath })
    assertEquals(listOf(contentHash("a"), contentHash("b")), listOf(changes[0].oldHash, changes[0].newHash))
    for (saved in changes) {
      assertEquals(CLAUDE_CODE_GENERATION, saved.kind)
      // The timestamp falls at least 50 ms after start, so it is expected to be taken when the
      // call ends, not when it begins.
      assertTrue(saved.durationMs >= 50 && saved.timestamp in start + 50..end, saved.toString())
    }
    // Exactly one delta, filed under the same path as the saved change.
    val delta = RecentDeltaStorage.getInstance(project).getDeltas("B.kt").single()
    assertEquals(listOf(CLAUDE_CODE_GENERATION, "c", "d"), listOf(delta.kind, delta.oldContent, delta.newContent))
  }

  @Test
  fun `only registered calls of this project that really change a file are recorded while enabled`() {
    // Every call below except the no-path one is expected to be skipped: a project path outside
    // the project or one that does not exist, an after with no before, unchanged, newly created or
    // oversized content, recording switched off, and calls that end after the listener is
    // disposed.
    withListener(project) { listener ->
      mcpCall("junie", at(dir.parent), change("outside", "a", "b")) {}
      mcpCall("junie", at(dir.resolve("missing")), change("missing", "a", "b")) {}
      // With no projectPath argument the call is expected to count as this project's call, and its
      // file is the only one recorded.
      mcpCall("junie", mapOf(), change("no-path", "a", "b")) {}
      val unregistered = McpCallInfo(-1, ClientInfo("junie"), JsonObject(mapOf()))
      application.messageBus.syncPublisher(ToolCallListener.TOPIC)
        .afterMcpToolCall(McpToolDescriptor(), listOf(change("no-before", "a", "b")), null, unregistered)
      // One character over the limit.
      val tooBig = "x".repeat(MAX_CONTENT_LENGTH + 1)
      mcpCall("junie", at(dir), change("same", "a", "a"), change("new", null, "b"), change("big", "a", tooBig)) {}
      // The property is cleared again right after, so later calls and tests record as usual.
      System.setProperty("code.provenance.enabled", "false")
      mcpCall("junie", at(dir), change("off", "a", "b")) {}
      System.clearProperty("code.provenance.enabled")
      // Disposing inside during means after arrives only once the listener is gone, so this call
      // must not be recorded even though its before was published.
      mcpCall("junie", at(dir), change("pending", "a", "b")) { Disposer.dispose(listener) }
      mcpCall("junie", at(dir), change("after-dispose", "a", "b")) {}
    }
    assertEquals(listOf("no-path"), ToolChangeStore.getInstance(project).map { it.filePath })
  }

  @Test
  fun `the registered detector answers the running call's client kind, and null outside a call`() {
    val detector = extensions.filterIsInstance<ChangeKindDetectorEP>().single()
    val event = object : DocumentEvent {}
    // The expectations imply that matching ignores case, that an unknown client falls back to the
    // ACP kind, and that a name mentioning both Claude and Codex counts as Claude.
    val expected = mapOf(
      "Claude Code" to CLAUDE_CODE_GENERATION, "JUNIE" to JUNIE_CODE_GENERATION, "codex-cli" to CODEX_CODE_GENERATION,
      "Gemini CLI" to ACP_AGENT_CODE_GENERATION, "codex via claude" to CLAUDE_CODE_GENERATION,
    )
    assertEquals(expected, expected.mapValues { mcpCall(it.key, at(dir)) { detector.detectKind(event) } })
    // After mcpCall returns, the previous thread context is back, so no call is visible.
    assertNull(detector.detectKind(event))
  }

  @Test
  fun `recent delta storage keeps only a file's newest deltas`() {
    val storage = RecentDeltaStorage.getInstance(project)
    val max = RecentDeltaStorage.MAX_DELTAS_PER_FILE
    // 22 adds with timestamps 0 to 21; the two oldest are dropped, which leaves 2 to 21.
    repeat(max + 2) { storage.add("f", CODEX_CODE_GENERATION, it.toLong(), "$it", "${it + 1}") }
    assertEquals((2L..max + 1L).toList(), storage.getDeltas("f").map { it.timestamp })
  }
}
