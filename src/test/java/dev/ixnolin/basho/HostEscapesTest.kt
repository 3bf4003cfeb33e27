/*
 * Checks what the app does when the remote shell prints host escape sequences, and checks the
 * foreground service that holds the session. OSC 52 writes offer the remote clipboard for pasting,
 * and OSC 777 notify posts a notification whose intent is delivered back to the activity to focus
 * a herdr pane. The last test starts ConnectionService from the intent the activity recorded and
 * follows its wake lock through disconnect and a restart with no intent.
 */
package dev.ixnolin.basho

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import dev.ixnolin.basho.stubs.StubHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class HostEscapesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun open() = rule.openShell()
    @After fun close() = closeSession()

    private fun setClipboard(text: String) =
        rule.run("printf '\\033]52;c;%s\\007' \$(printf '$text' | base64)")

    @Test
    fun remoteClipboardIsOfferedPastedAndDropped() {
        // Two writes in a row leave only the latest pending.
        setClipboard("最初")
        setClipboard("クリップ-1")
        rule.waitForText("Mac からコピー")
        rule.waitUntil(5_000) { Session.pendingClipboard.value == "クリップ-1" }
        // Typing "echo " and then pasting runs the clipboard text as an argument, so it shows up
        // as an output line.
        rule.onNode(hasSetTextAction()).performTextInput("echo ")
        rule.onNodeWithText("貼付").performClick()
        rule.onNodeWithText("⏎").performClick()
        rule.waitForLine("クリップ-1")
        // Pasting dismisses the offer.
        assertFalse(rule.has("Mac からコピー"))

        setClipboard("捨てる")
        rule.waitForText("Mac からコピー")
        // Dismissing clears the pending value as well as the banner.
        rule.onNodeWithText("閉じる").performClick()
        assertNull(Session.pendingClipboard.value)
        assertFalse(rule.has("Mac からコピー"))
    }

    private val notifications get() =
        shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications

    private fun notified(title: String): Notification {
        rule.waitUntil(10_000) { notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        // The last one with that title is taken, since earlier notifications may share it.
        return notifications.last { it.extras.getString(Notification.EXTRA_TITLE) == title }
    }

    private fun tap(n: Notification) {
        // The shadow keeps the intent the PendingIntent wraps, so the tap can be replayed without
        // a launcher.
        val intent = shadowOf(n.contentIntent).savedIntent
        val launch = rule.activity.intent
        // Delivered on the UI thread as a new intent to the running activity, as tapping a
        // notification would.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        // ActivityScenario finds its activity by the launch intent, which onNewIntent replaced.
        rule.activity.intent = launch
    }

    private fun focusedPane(): String =
        Regex("\"pane_id\":\\s*\"(\\w+)\"[^}]*\"focused\":\\s*true").find(StubHost.herdrState.readText())!!.groupValues[1]

    @Test
    fun hostNotificationsArePostedAndTheirTapFocusesHerdr() {
        writeHerdrState("""[
            {"pane_id":"p1","workspace_id":"w1","tab_id":"t1","focused":true},
            {"pane_id":"p2","workspace_id":"w1","tab_id":"t2","focused":false},
            {"pane_id":"p3","workspace_id":"w2","tab_id":"t3","focused":false}]""")
        // The OSC 777 notify fields after notify are title, body, workspace, tab and pane.
        rule.run("printf '\\033]777;notify;エージェント;完了しました;w1;t2;p2\\007'")
        val n = notified("エージェント")
        assertEquals("herdr", n.channelId)
        // The notification posts on the "herdr" channel with the body as its text.
        assertEquals("完了しました", n.extras.getString(Notification.EXTRA_TEXT))
        tap(n)
        // The tap moves herdr focus from p1 to p2.
        rule.waitUntil(10_000) { focusedPane() == "p2" }

        // An empty body and a workspace alone: the text extra is null, and the tap focuses p3, the
        // only pane in w2.
        rule.run("printf '\\033]777;notify;待機中;;w2\\007'")
        val alone = notified("待機中")
        assertNull(alone.extras.getString(Notification.EXTRA_TEXT))
        tap(alone)
        rule.waitUntil(10_000) { focusedPane() == "p3" }
    }

    @Test
    fun connectionServiceKeepsTheSessionAliveUntilDisconnect() {
        val app = shadowOf(rule.activity.application)
        // The activity started ConnectionService itself when the session opened, and the test
        // recovers that intent.
        val started = app.nextStartedService
        assertEquals(ConnectionService::class.java.name, started.component?.className)
        // Builds the service from the recorded intent and delivers one start command.
        val controller = Robolectric.buildService(ConnectionService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        // The foreground notification is ongoing, and a wake lock tagged "basho:session" is held.
        assertTrue(service.lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals("basho:session", shadowOf(lock).tag)

        // Disconnecting stops the service, and destroying it releases the lock.
        rule.onNodeWithText("切断").performClick()
        assertEquals(ConnectionService::class.java.name, app.nextStoppedService.component?.className)
        controller.destroy()
        assertFalse(lock.isHeld)

        // A sticky re-creation after the process is killed has no intent and keeps no lock.
        val restarted = Robolectric.buildService(ConnectionService::class.java).create().get()
        // onStartCommand with a null intent makes the service stop itself without taking a lock.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
