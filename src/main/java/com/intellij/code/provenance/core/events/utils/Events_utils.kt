/*
 * Helpers for recording changes: the project's directory, content hashes and the size limit.
 */
package com.intellij.code.provenance.core.events.utils

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/** Contents longer than this, in characters, are not recorded. */
const val MAX_CONTENT_LENGTH = 1_000_000

/**
 * toRealPath resolves links and throws if the base path does not exist.
 */
fun getProjectDirectory(project: Project): Path = Path.of(project.basePath).normalize().toRealPath()

/**
 * Hex SHA-256 of the UTF-8 bytes, always 64 lowercase characters.
 */
fun contentHash(content: String): String =
  HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.toByteArray()))

fun isTooBigContent(content: String): Boolean = content.length > MAX_CONTENT_LENGTH
