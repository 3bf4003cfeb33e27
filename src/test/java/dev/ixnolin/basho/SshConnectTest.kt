/*
 * Connects over SSH to the stub host and checks what follows: the terminal opening, auth failures,
 * the herdr workspace picker, and the way a session ends. Herdr state is written or deleted on the
 * host to choose whether the picker appears, and the focused workspace is read back from that same
 * file. Host processes are watched with hostShell and pgrep to show that disconnecting really ends
 * the remote session.
 */
package dev.ixnolin.basho

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ixnolin.basho.stubs.StubHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SshConnectTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Without herdr state, connect lands directly in the terminal.
     */
    @Before fun noHerdr() { StubHost.herdrState.delete() }
    @After fun close() = closeSession()

    @Test
    fun goodPasswordOpensTheTerminalAndRunsTypedText() {
        rule.connect()
        // The arithmetic makes the expected line appear only as output, never as the echoed
        // command.
        rule.run("echo 日本語テキスト-\$((6*7))")
        rule.waitForLine("日本語テキスト-42")
    }

    @Test
    fun wrongPasswordShowsTheCoreError() {
        // The terminal is not awaited, since authentication fails.
        rule.connect(password = "wrong", waitForTerminal = false)
        rule.waitForText("認証に失敗しました", substring = true)
        assertTrue(rule.has("接続"))
        assertFalse(rule.has("切断"))
    }

    @Test
    fun emptyHostDoesNothing() {
        rule.fill("ユーザー名", StubHost.user)
        rule.onNodeWithText("接続").performClick()
        rule.waitForIdle()
        // With no host, nothing connects and no history row is added.
        assertEquals(0L, Session.ptr)
        assertFalse(rule.has("履歴"))
    }

    @Test
    fun keyAuthOpensTheTerminal() {
        // Key authentication, using the stub host's PEM and an empty password.
        rule.connect(password = "", keyPEM = File(StubHost.keyPath).readText())
        rule.run("echo key-ok")
        rule.waitForLine("key-ok")
    }

    private val twoWorkspaces = """[
        {"pane_id":"p1","workspace_id":"w1","tab_id":"t1","cwd":"/home/x/alpha","focused":true,"agent_status":"idle"},
        {"pane_id":"p2","workspace_id":"w2","tab_id":"t2","cwd":"/home/x/beta","focused":false,"agent_status":"working"}]"""

    private fun focusedWorkspace(): String =
        Regex("\"workspace_id\":\\s*\"(\\w+)\"[^}]*\"focused\":\\s*true").find(StubHost.herdrState.readText())!!.groupValues[1]

    @Test
    fun herdrPickerListsFocusedFirstAndFocusesTheChosenWorkspace() {
        writeHerdrState(twoWorkspaces)
        rule.connect(waitForTerminal = false)
        rule.waitForText("表示中")
        // Compares vertical positions on screen to check list order.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // The focused workspace comes first although ids otherwise sort descending.
        assertTrue(top("alpha") < top("beta"))
        // The 表示中 marker sits above the unfocused workspace.
        assertTrue(top("表示中") < top("beta"))
        rule.onNodeWithText("beta").performClick()
        rule.waitForText("切断")
        // Choosing beta opens the terminal, and herdr then focuses w2 on the host.
        rule.waitUntil(10_000) { focusedWorkspace() == "w2" }
    }

    @Test
    fun herdrPlainButtonConnectsWithoutTheStartupCommand() {
        writeHerdrState(twoWorkspaces)
        rule.connect(waitForTerminal = false)
        rule.waitForText("herdr なしで接続")
        rule.onNodeWithText("herdr なしで接続").performClick()
        rule.waitForText("切断")
        rule.run("echo plain")
        rule.waitForLine("plain")
        // Connecting without herdr leaves the focus on w1.
        assertEquals("w1", focusedWorkspace())
    }

    @Test
    fun disconnectReturnsToTheConnectScreenAndEndsTheHostSession() {
        rule.openShell()
        rule.run("sleep 4242")
        // The [2] keeps the pattern from matching the command line that carries it, and || true
        // keeps an empty result from failing hostShell.
        rule.waitUntil(10_000) { hostShell("pgrep -f 'sleep 424[2]' || true").isNotBlank() }
        rule.onNodeWithText("切断").performClick()
        rule.waitForText("接続")
        assertEquals(0L, Session.ptr)
        // The remote sleep disappears once the session is closed.
        rule.waitUntil(10_000) { hostShell("pgrep -f 'sleep 424[2]' || true").isBlank() }
    }

    @Test
    fun exitInTheShellReturnsToTheConnectScreenWithTheReason() {
        rule.openShell()
        rule.run("exit 3")
        rule.waitForText("接続")
        // The remote exit code appears in the error text.
        assertEquals("リモートのセッションが終了しました (exit 3)", Session.lastError.value)
    }
}
