/*
 * Connects through the Mosh and Eternal Terminal switches on the connect screen. It checks that
 * Mosh skips the herdr picker and follows the phone's terminal size, and that the two switches
 * turn each other off.
 */
package dev.ixnolin.basho

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ixnolin.basho.stubs.StubHost
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoshEtTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = closeSession()

    private val mosh = "Mosh (mobile shell) で接続"
    private val et = "Eternal Terminal (ET) 経由で接続"

    @Test
    fun moshConnectsWithoutAskingHerdrAndFollowsResize() {
        // Herdr state is present, yet a Mosh connection never shows the picker (表示中).
        writeHerdrState("""[{"pane_id":"p1","workspace_id":"w1","tab_id":"t1","focused":true}]""")
        rule.onNodeWithText(mosh).performClick()
        rule.connect()
        assertFalse(rule.has("表示中"))
        // The arithmetic means "mosh-5" appears only in the output, never in the echoed command
        // line.
        rule.run("echo mosh-\$((2+3)); stty size")
        rule.waitForLine("mosh-5", timeoutMs = 30_000)
        val snap = Session.screenState.value!!
        // stty size prints rows then cols, which must match the snapshot; cols differing from 80
        // shows the remote follows the phone's size.
        rule.waitForLine("${snap.rows} ${snap.cols}")
        assertTrue(snap.cols != 80)
    }

    @Test
    fun etConnectsWithItsFieldsAndTheSwitchesExcludeEachOther() {
        // With no herdr state, connect goes straight to the terminal.
        StubHost.herdrState.delete()
        // The switches themselves, after the save-password checkbox: ET, then Mosh.
        val switches = rule.onAllNodes(isToggleable())
        switches[1].performClick()
        // Turning on Mosh (index 2) after ET (index 1) turns ET off, so the ET port field
        // disappears.
        switches[2].performClick()
        assertFalse(rule.has("ET ポート"))
        // Turning ET back on removes the mosh-server notice.
        switches[1].performClick()
        assertFalse(rule.has("接続先に mosh-server が必要です", substring = true))
        rule.fill("ET ポート", "2022")
        rule.fill("etterminal のパス", "/usr/bin/etterminal")
        rule.connect()
        rule.run("echo et-ok")
        rule.waitForLine("et-ok")
    }
}
