package com.intellij.code.provenance.core

/** Recording is on unless the JVM is started with `-Dcode.provenance.enabled=false`. */
object ProvenanceRegistry {
  /**
   * Read on each call, so changing the property takes effect at once. Only the exact lowercase
   * "false" turns recording off; unset or any other value keeps it on.
   */
  fun isProvenanceEnabled(): Boolean = System.getProperty("code.provenance.enabled") != "false"
}
