/*
 * Checks the first screen and that a session outlives its activity: after recreation the same
 * Session.ptr is shown and still runs commands.
 */
package dev.ixnolin.basho

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = closeSession()

    @Test
    fun showsTheConnectScreen() {
        rule.onNodeWithText("basho").assertExists()
        for (label in listOf("ホスト", "ポート", "ユーザー名", "パスワード")) {
            rule.onNodeWithText(label).assertExists()
        }
        rule.onNodeWithText("接続").assertExists()
    }

    @Test
    fun aNewActivityShowsTheOpenSessionWithoutConnectingAgain() {
        rule.openShell()
        val ptr = Session.ptr
        // A recreated activity must attach to the existing session, so Session.ptr stays
        // unchanged.
        rule.activityRule.scenario.recreate()
        rule.waitForText("切断")
        assertEquals(ptr, Session.ptr)
        rule.run("echo still-here")
        rule.waitForLine("still-here")
        assertTrue(rule.has("切断"))
    }
}
