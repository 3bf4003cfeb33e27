/*
 * Calls the stores and MarkdownBridge directly, with no UI, through the Robolectric application
 * context.
 */
package dev.ixnolin.basho

import androidx.test.core.app.ApplicationProvider
import dev.ixnolin.basho.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under history, saved passwords and the markdown preview. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun historyKeepsTheTenNewest() {
        // Records u0 to u11 for the same host and port; load returns u11 down to u2.
        repeat(12) { ConnectionHistoryStore.record(context, "h", 22, "u$it", false) }
        val users = ConnectionHistoryStore.load(context).map { it.username }
        assertEquals((11 downTo 2).map { "u$it" }, users)
    }

    @Test
    fun anEmptyPasswordRemovesTheSavedOne() {
        AndroidKeyStoreStub.install()
        PasswordStore.save(context, "k", "secret")
        assertEquals("secret", PasswordStore.load(context, "k"))
        // Saving an empty password deletes the entry rather than storing "", so load returns null.
        PasswordStore.save(context, "k", "")
        assertNull(PasswordStore.load(context, "k"))
    }

    @Test
    fun bridgeNormalisesCopyRestoreAndHeadings() {
        // Trailing blank lines and \r are trimmed, and text that is only a newline gives null.
        assertEquals("a\nb", MarkdownBridge.copyText("a\nb\r\n\n"))
        assertNull(MarkdownBridge.copyText("\n"))
        // 2.5 restores as 3, while negative and NaN positions give null.
        assertEquals(3, MarkdownBridge.restoreArg(2.5))
        assertNull(MarkdownBridge.restoreArg(-1.0))
        assertNull(MarkdownBridge.restoreArg(Double.NaN))
        // Only levels 1 to 4 with non-blank text survive; text is trimmed, and the index is the
        // heading's position in the input, 4 for " D ".
        val h = MarkdownBridge.headings(listOf(1 to "A", 5 to "deep", 2 to "  ", null to "x", 4 to " D "))
        assertEquals(listOf(MarkdownHeading(0, 1, "A"), MarkdownHeading(4, 4, "D")), h)
    }

    @Test
    fun scrollPositionsKeepOnePerPathNewestFirst() {
        // Saved positions are lines of position, a tab and the path, newest first; re-saving a.md
        // replaces its old line and moves it to the front.
        var raw = MarkdownScrollPositions.saved("", "a.md", 10.0)
        raw = MarkdownScrollPositions.saved(raw, "b.md", 20.0)
        raw = MarkdownScrollPositions.saved(raw, "a.md", 30.0, limit = 2)
        assertEquals("30.0\ta.md\n20.0\tb.md", raw)
        // A line whose position does not parse is skipped, so c.md has none.
        assertEquals(30.0, MarkdownScrollPositions.position(raw + "\nbad\tc.md", "a.md")!!, 0.0)
        assertNull(MarkdownScrollPositions.position(raw + "\nbad\tc.md", "c.md"))
        // limit = 1 keeps only the newest entry.
        assertEquals("1.0\tc.md", MarkdownScrollPositions.saved(raw, "c.md", 1.0, limit = 1))
    }
}
