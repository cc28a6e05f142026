// Stand-in for the IDE's Project: base path and project-level services.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * Unlike the IDE, serves any class, registered or not.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}
