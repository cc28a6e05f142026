/*
 * Keeps up to twenty deltas per file path, one deque per path, in a map guarded by the instance
 * lock: add appends and then drops the oldest once the path holds more, and getDeltas returns a
 * copy, so a caller can keep it while adds go on. getInstance gives one storage per project.
 */
package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.openapi.project.Project

/** Keeps the most recent deltas of each file of the project, the oldest dropped first. */
class RecentDeltaStorage {
  data class Delta(val kind: DocumentChangesKind, val timestamp: Long, val oldContent: String, val newContent: String)

  private val deltas = HashMap<String, ArrayDeque<Delta>>()

  @Synchronized
  fun add(path: String, kind: DocumentChangesKind, timestamp: Long, oldContent: String, newContent: String) {
    val fileDeltas = deltas.getOrPut(path) { ArrayDeque() }
    fileDeltas.addLast(Delta(kind, timestamp, oldContent, newContent))
    /**
     * Removing just one is enough because each add grows the deque by one; the 21st add leaves
     * deltas 2 through 21.
     */
    if (fileDeltas.size > MAX_DELTAS_PER_FILE) fileDeltas.removeFirst()
  }

  @Synchronized
  fun getDeltas(path: String): List<Delta> = deltas[path].orEmpty().toList()

  companion object {
    const val MAX_DELTAS_PER_FILE = 20

    fun getInstance(project: Project): RecentDeltaStorage = project.getService(RecentDeltaStorage::class.java)
  }
}
