package com.intellij.code.provenance

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** Extension point: creates a listener for a project; the caller disposes it. */
interface ProvenanceListenerProvider {
  fun createListener(project: Project, scope: CoroutineScope): Disposable
}
