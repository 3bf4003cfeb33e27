/*
 * Immutable value record with a required workspace id and three nullable fields, compared by
 * value.
 */
package dev.ixnolin.basho

data class HerdrPane(
    val workspaceId: String,
    val cwd: String?,
    val focused: Boolean?,
    val agentStatus: String?,
)
