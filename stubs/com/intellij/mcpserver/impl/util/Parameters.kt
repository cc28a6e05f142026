// Stand-in for the MCP server plugin's name of the project path argument.
package com.intellij.mcpserver.impl.util

const val projectPathParameterName = "projectPath"
