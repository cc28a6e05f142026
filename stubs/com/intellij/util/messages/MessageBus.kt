// Stand-in for the IDE's message bus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  internal val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(parentDisposable: Disposable): MessageBusConnection {
    val connection = MessageBusConnection(this)
    connections.add(connection)
    Disposer.register(parentDisposable, connection)
    return connection
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      connections.forEach { it.handlers[topic]?.let { handler -> method.invoke(handler, *args.orEmpty()) } }
    }
    return topic.listenerClass.cast(proxy)
  }
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  internal val handlers = ConcurrentHashMap<Topic<*>, Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers[topic] = handler
  }

  override fun dispose() {
    bus.connections.remove(this)
  }
}
