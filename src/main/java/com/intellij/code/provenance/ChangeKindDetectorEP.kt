package com.intellij.code.provenance

import com.intellij.openapi.editor.event.DocumentEvent

/** Extension point: decides which agent a document change comes from, or null for no decision. */
interface ChangeKindDetectorEP {
  fun detectKind(event: DocumentEvent): DocumentChangesKind?
}
