// Stand-in for the IDE's VirtualFile: only its path.
package com.intellij.openapi.vfs

class VirtualFile(val path: String)
