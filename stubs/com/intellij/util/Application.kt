// Stand-in for the IDE's application-wide instance.
package com.intellij.util

import com.intellij.openapi.application.Application

val application = Application()
