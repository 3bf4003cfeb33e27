/*
 * Exercises the live terminal over an open shell: title escapes, the Ctrl key, history recall,
 * size reporting, reverse-video drawing, selection and paste, mouse reports, and pinch zoom.
 * Screen contents are read through screenLines(), and touches are aimed at cells through
 * rule.cellCentre. Every test starts from openShell() and ends with closeSession(), so each one
 * gets a fresh remote shell.
 */
package dev.ixnolin.basho

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun open() = rule.openShell()
    @After fun close() = closeSession()

    /**
     * The line's row on screen, or -1 when absent.
     */
    private fun row(line: String) = screenLines().indexOf(line)
    private val clipboard get() = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private fun clipText() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    /** Holds still past the long-press time, nudges so the detector sees it, then drags to [to]. */
    private fun longPress(row: Int, col: Int, to: Pair<Int, Int>? = null) {
        val start = rule.cellCentre(row, col)
        rule.onRoot().performTouchInput {
            down(start); advanceEventTime(500); moveTo(start + Offset(1f, 0f))
            // 50 ms pass before the move to the target, so the drag counts as movement after the
            // press.
            if (to != null) { advanceEventTime(50); moveTo(rule.cellCentre(to.first, to.second)) }
            up()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun titleKeysAndSize() {
        // OSC 0 sets the title, which the UI shows.
        rule.run("printf '\\033]0;タイトル-1\\007'")
        rule.waitForText("タイトル-1")

        rule.run("sleep 61")
        // Waits until the sleep is really running, so Ctrl then c interrupts it rather than the
        // prompt.
        rule.waitUntil(10_000) { hostShell("pgrep -f 'sleep 6[1]' || true").isNotBlank() }
        rule.onNodeWithText("Ctrl").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("c")
        rule.run("echo after-\$((1+1))")
        rule.waitForLine("after-2", timeoutMs = 10_000)

        // Up recalls the last command, and ⏎ runs it again, so "after-2" appears twice.
        rule.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.DirectionUp) }
        rule.onNodeWithText("⏎").performClick()
        rule.waitUntil(10_000) { screenLines().count { it == "after-2" } == 2 }

        rule.run("stty size")
        val snap = Session.screenState.value!!
        rule.waitForLine("${snap.rows} ${snap.cols}")
        // The size reported must be plausible and differ from 80 columns, showing the remote
        // follows the view.
        assertTrue(snap.cols in 20..200 && snap.cols != 80)

        // A reverse-video cell in default colours is painted light with its glyph dark.
        rule.run("printf '\\033[7m%s\\033[m\\n' WWWW")
        rule.waitForLine("WWWW")
        val centre = rule.cellCentre(row("WWWW"), 1)
        val view = (rule.onRoot().fetchSemanticsNode().root as ViewRootForTest).view
        val pixels = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(pixels)) }
        // Samples the red channel over a 7 by 11 pixel box around the cell's centre; it needs both
        // a light and a dark pixel.
        val cell = (-3..3).flatMap { dx -> (-5..5).map { dy -> Color.red(pixels.getPixel(centre.x.toInt() + dx, centre.y.toInt() + dy)) } }
        assertTrue(cell.any { it > 128 } && cell.any { it < 128 })
    }

    @Test
    fun selectionCopiesWordsFlowAndRectangle() {
        rule.run("printf 'alpha beta\\ngamma delta\\n'")
        rule.waitForLine("gamma delta")
        val r = row("alpha beta")

        // Column 7 is inside "beta", so a plain long press copies that word.
        longPress(r, 7)
        rule.onNodeWithText("コピー").performClick()
        assertEquals("beta", clipText())

        // The selection starts at the pressed word and runs to column 2 of the next line
        // inclusive, giving "beta\ngam".
        longPress(r, 6, to = r + 1 to 2)
        rule.onNodeWithText("コピー").performClick()
        assertEquals("beta\ngam", clipText())

        // The rectangle starts where the pressed word "alpha" begins, column 0, and ends at column
        // 3, so each line gives four characters.
        longPress(r, 1, to = r + 1 to 3)
        rule.onNodeWithText("矩形選択").performClick()
        rule.onNodeWithText("コピー").performClick()
        assertEquals("alph\ngamm", clipText())
    }

    @Test
    fun pasteTypesTheClipboardIntoTheRemote() {
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "echo 貼り付け-ok"))
        rule.run("true")
        // Waits for the prompt line, so the long press lands on a known row.
        rule.waitForLine("$ true")
        longPress(row("$ true"), 0)
        rule.onNodeWithText("貼付").performClick()
        rule.onNodeWithText("⏎").performClick()
        rule.waitForLine("貼り付け-ok")
    }

    @Test
    fun tapAndDragReachTheRemoteAsMouseReports() {
        // Turns mouse tracking on, reads one report, then prints its button and cell bytes.
        fun probe(mark: String) {
            // Enables mouse mode 1000, prints the mark, reads the six-byte report silently, drains
            // extra bytes for up to 1 s, and prints the report from its fourth byte: button,
            // column, row.
            rule.run("printf '\\033[?1000h'; echo $mark; read -rsn6 x; read -rst1 -n99 y; printf '\\033[?1000l'; echo \"got:\${x:3}\"")
            rule.waitForLine(mark)
        }
        probe("armed-1")
        // Row 2, column 3: button 32 is a space, column 32+1+3 is $, and row 32+1+2 is #.
        rule.onRoot().performTouchInput { click(rule.cellCentre(2, 3)) }
        // X10 encoding: 32 + button (0 = left), 32 + 1 + column, 32 + 1 + row.
        rule.waitForLine("got: \$#")

        probe("armed-2")
        val from = rule.cellCentre(3, 4)
        rule.onRoot().performTouchInput {
            down(from)
            // Six 15 px steps move the finger 90 px downward.
            for (i in 1..6) { advanceEventTime(20); moveTo(from + Offset(0f, i * 15f)) }
            up()
        }
        // A downward drag scrolls up: wheel button 4 is 32 + 64.
        rule.waitUntil(10_000) { screenLines().any { it.startsWith("got:`") } }
    }

    @Test
    fun pinchZoomsWithinLimitsAndKeepsTheSize() {
        val centre = rule.cellCentre(30, 10)
        rule.onRoot().performTouchInput {
            // Spreading from 40 px apart to 500 stops at 24 pt, which is also saved as fontSize in
            // the "basho" preferences.
            pinch(centre - Offset(0f, 20f), centre - Offset(0f, 250f), centre + Offset(0f, 20f), centre + Offset(0f, 250f))
        }
        rule.waitForText("24 pt")
        val prefs = rule.activity.getSharedPreferences("basho", Context.MODE_PRIVATE)
        assertEquals(24f, prefs.getFloat("fontSize", 0f))
        rule.onRoot().performTouchInput {
            // Pinching back together stops at 8 pt, which is saved too.
            pinch(centre - Offset(0f, 250f), centre - Offset(0f, 5f), centre + Offset(0f, 250f), centre + Offset(0f, 5f))
        }
        rule.waitForText("8 pt")
        assertEquals(8f, prefs.getFloat("fontSize", 0f))
    }
}
