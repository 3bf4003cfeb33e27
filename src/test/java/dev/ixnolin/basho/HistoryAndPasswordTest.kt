/*
 * Drives the connect screen through failing attempts to check the connection history and saved
 * passwords. attempt() fills the form for a closed local port, waits for the new history row, then
 * waits for the connect button to come back. Saved passwords are inspected directly in the
 * "basho_secrets" preferences, and the later steps recreate the activity to show they come back
 * from storage.
 */
package dev.ixnolin.basho

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ixnolin.basho.stubs.AndroidKeyStoreStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryAndPasswordTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun keystore() = AndroidKeyStoreStub.install()
    @After fun close() = closeSession()

    // Port 1 refuses at once, so each attempt ends on the connect screen.
    private fun attempt(user: String, password: String = "", save: Boolean = false) {
        rule.fill("ホスト", "127.0.0.1")
        rule.fill("ポート", "1")
        rule.fill("ユーザー名", user)
        rule.fill("パスワード", password)
        if (save) rule.onNodeWithText("パスワードを保存").performClick()
        rule.onNodeWithText("接続").performClick()
        rule.waitForText("$user@127.0.0.1:1")
        // Waits up to 15 s for the connect button, so the next attempt starts from the form.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("接続").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads the history rows in on-screen order by their shared host:port suffix.
     */
    private fun historyOrder(): List<String> =
        rule.onAllNodesWithText("@127.0.0.1:1", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }

    @Test
    fun attemptsAreRecordedNewestFirstWithoutDuplicates() {
        attempt("alice")
        attempt("bob")
        assertEquals(listOf("bob@127.0.0.1:1", "alice@127.0.0.1:1"), historyOrder())
        attempt("alice")
        // A repeated user moves to the top and is not listed twice.
        assertEquals(listOf("alice@127.0.0.1:1", "bob@127.0.0.1:1"), historyOrder())

        // The fields are cleared first, so the values asserted next can only come from tapping the
        // row.
        rule.fill("ホスト", ""); rule.fill("ポート", ""); rule.fill("ユーザー名", "")
        rule.onNodeWithText("bob@127.0.0.1:1").performClick()
        assertEquals("127.0.0.1", rule.fieldText("ホスト"))
        assertEquals("1", rule.fieldText("ポート"))
        assertEquals("bob", rule.fieldText("ユーザー名"))
    }

    @Test
    fun savedPasswordComesBackEncryptedOnlyWhenTicked() {
        attempt("plain", password = "unsaved")
        attempt("keeper", password = "s3cret-パス", save = true)
        val stored = rule.activity.getSharedPreferences("basho_secrets", Context.MODE_PRIVATE).all
        // Only the ticked attempt is stored, keyed as host|port|user.
        assertEquals(listOf("127.0.0.1|1|keeper"), stored.keys.toList())
        // The stored value never contains the plain password.
        assertFalse(stored.values.single().toString().contains("s3cret"))

        closeSession()
        // A new activity must read the password back from storage rather than from the old screen.
        rule.activityRule.scenario.recreate()
        // Cleared so the bullets that follow come only from loading the saved password.
        rule.fill("パスワード", "")
        rule.onNodeWithText("keeper@127.0.0.1:1").performClick()
        // The password field shows one bullet per character.
        assertEquals("s3cret-パス".length, rule.fieldText("パスワード").length)
        rule.onNodeWithText("plain@127.0.0.1:1").performClick()
        // A row with no saved password leaves the field empty after the keeper row filled it.
        assertEquals("", rule.fieldText("パスワード"))
    }
}
