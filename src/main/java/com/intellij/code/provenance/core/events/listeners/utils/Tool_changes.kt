/*
 * Builds and saves the records of file changes made by agents' tool calls.
 * createToolDocumentChange keeps only the VirtualFile's path, and saveToolChange appends the
 * record to the project's store. The store is a copy-on-write list fetched as a project service,
 * so there is one store per project, and it can be read or iterated while changes are being
 * appended.
 */
package com.intellij.code.provenance.core.events.listeners.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

/** One file change made by an agent's tool call. */
data class ToolDocumentChange(
  val kind: DocumentChangesKind,
  val filePath: String,
  val oldHash: String,
  val newHash: String,
  val timestamp: Long,
  val durationMs: Long,
)

/** The project's store of tool call changes, in saved order. */
class ToolChangeStore : CopyOnWriteArrayList<ToolDocumentChange>() {
  companion object {
    fun getInstance(project: Project): ToolChangeStore = project.getService(ToolChangeStore::class.java)
  }
}

fun createToolDocumentChange(
  kind: DocumentChangesKind,
  file: VirtualFile,
  oldHash: String,
  newHash: String,
  timestamp: Long,
  durationMs: Long,
) = ToolDocumentChange(kind, file.path, oldHash, newHash, timestamp, durationMs)

fun saveToolChange(project: Project, change: ToolDocumentChange) {
  ToolChangeStore.getInstance(project).add(change)
}
