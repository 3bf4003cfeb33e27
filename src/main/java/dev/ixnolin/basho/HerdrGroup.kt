/*
 * Groups herdr panes under one workspace and derives a display name, a summary status and a focus
 * flag from them.
 */
package dev.ixnolin.basho

data class HerdrGroup(val workspaceId: String, val panes: List<HerdrPane>) {
    /**
     * Takes the last path segment of the first pane's cwd, so "/home/u/proj" gives "proj". No
     * panes, a null cwd or a trailing slash falls back to workspaceId.
     */
    val displayName: String get() = panes.firstOrNull()?.cwd?.substringAfterLast('/')?.ifEmpty { null } ?: workspaceId
    val status: String? get() {
        val statuses = panes.mapNotNull { it.agentStatus }
        // The order is blocked, then working, then idle; otherwise the first non-null status, or
        // null.
        return when {
            statuses.contains("blocked") -> "blocked"
            statuses.contains("working") -> "working"
            statuses.contains("idle")    -> "idle"
            else -> statuses.firstOrNull()
        }
    }
    val hasFocused: Boolean get() = panes.any { it.focused == true }
}
