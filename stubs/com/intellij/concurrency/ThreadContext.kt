// Stand-in for the IDE's ThreadContext.
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object ThreadContext {
  private val context = ThreadLocal.withInitial<CoroutineContext> { EmptyCoroutineContext }

  fun currentThreadContext(): CoroutineContext = context.get()

  fun <T> installThreadContext(installed: CoroutineContext, action: () -> T): T {
    val previous = context.get()
    context.set(installed)
    return try { action() } finally { context.set(previous) }
  }
}
