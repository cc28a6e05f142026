// Stand-in for the IDE's DocumentEvent: a type only.
package com.intellij.openapi.editor.event

interface DocumentEvent
