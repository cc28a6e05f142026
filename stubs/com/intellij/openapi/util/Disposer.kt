// Stand-in for the IDE's Disposer.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  @Synchronized
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.forEach(::dispose)
    disposable.dispose()
  }
}
