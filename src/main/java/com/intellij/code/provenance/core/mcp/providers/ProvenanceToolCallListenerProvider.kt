/*
 * Gives the provenance framework a disposable tool-call listener tied to the given project and
 * coroutine scope.
 */
package com.intellij.code.provenance.core.mcp.providers

import com.intellij.code.provenance.ProvenanceListenerProvider
import com.intellij.code.provenance.core.mcp.listeners.ProvenanceToolCallListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class ProvenanceToolCallListenerProvider : ProvenanceListenerProvider {

  override fun createListener(
    project: Project,
    scope: CoroutineScope,
  ): Disposable {
    // Each call returns a new listener instance.
    return ProvenanceToolCallListener(project, scope)
  }
}
