// Stand-in for the IDE's Application: only its message bus.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus

class Application {
  val messageBus = MessageBus()
}
