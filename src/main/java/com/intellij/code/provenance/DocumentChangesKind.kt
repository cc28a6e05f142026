package com.intellij.code.provenance

/** Which agent a change of a document comes from. */
enum class DocumentChangesKind {
  CLAUDE_CODE_GENERATION,
  JUNIE_CODE_GENERATION,
  CODEX_CODE_GENERATION,
  ACP_AGENT_CODE_GENERATION;

  /**
   * agentId is never read, so every id gives ACP_AGENT_CODE_GENERATION.
   */
  companion object {
    /** Any agent that is not matched by name before this call counts as one other agent. */
    fun fromAcpAgentId(agentId: String): DocumentChangesKind = ACP_AGENT_CODE_GENERATION
  }
}
