/*
 * Checks how HerdrGroup derives its status and display name from its panes. Every pane that
 * group() builds shares workspace "7" and one cwd.
 */
package dev.ixnolin.basho

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HerdrGroupTest {
    private fun group(vararg statuses: String?, cwd: String? = "/a/proj") =
        HerdrGroup("7", statuses.map { HerdrPane("7", cwd, false, it) })

    @Test
    fun statusTakesBlockedThenWorkingThenIdleThenAnyOther() {
        // Priority order: blocked beats working, working beats idle, idle beats any other value,
        // and a group of only null statuses has none.
        assertEquals("blocked", group("idle", "working", "blocked").status)
        assertEquals("working", group("idle", "working").status)
        assertEquals("idle", group("other", "idle").status)
        assertEquals("other", group(null, "other").status)
        assertNull(group(null).status)
    }

    @Test
    fun displayNameIsTheLastCwdSegmentElseTheWorkspaceId() {
        assertEquals("proj", group("idle").displayName)
        // A trailing slash leaves an empty last segment, so the name falls back to the workspace
        // id, as it does for a null cwd.
        assertEquals("7", group("idle", cwd = "/a/").displayName)
        assertEquals("7", group("idle", cwd = null).displayName)
    }
}
