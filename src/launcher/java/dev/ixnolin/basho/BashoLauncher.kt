/*
 * Runs MainActivity under Robolectric as an interactive phone that another process drives line by
 * line. main hands the class to JUnitCore, whose only test, run(), reads commands from standard
 * input, turns each into Compose test actions through the shared rule, and lets time pass after
 * every command. The output is an error line or, for show, the screen's text and terminal grid,
 * and it is flushed after each command so a driving process can read each answer before sending
 * the next line. Ending input or sending quit lets run() return normally, which main turns into
 * exit code 0.
 */
package dev.ixnolin.basho

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import dev.ixnolin.basho.stubs.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start, not a test: runs MainActivity under Robolectric (the tests' configuration) as the
 * phone, reads lines from standard input, performs each on the live UI and prints what the
 * screen then shows. Lines: show, fill LABEL TEXT, tap TEXT, type TEXT, key NAME, wait MS, quit.
 */
@RunWith(RobolectricTestRunner::class)
class BashoLauncher {
    /**
     * Launches MainActivity before run() starts and owns the main clock that pass() advances;
     * every lookup and gesture goes through it.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun run() {
        // Installed before the first command, so any path that reaches the keystore finds the
        // stub.
        AndroidKeyStoreStub.install()
        // Decoded as UTF-8 rather than the platform default, so Japanese labels in commands
        // compare equal to the UI text.
        val input = System.`in`.bufferedReader(Charsets.UTF_8)
        while (true) {
            // End of input ends the loop the same way quit does, so main still exits with 0.
            val raw = input.readLine() ?: break
            val line = raw.trim()
            if (line.isEmpty()) continue
            // The verb is everything before the first space; a line with no space is all verb, and
            // the "" default leaves arg empty.
            val cmd = line.substringBefore(' ')
            // type keeps its text as written after the one space that follows the verb.
            val arg = if (cmd == "type") raw.trimStart().substringAfter(' ', "") else line.substringAfter(' ', "")
            // Everything a command throws, including Compose assertion errors, is caught here, so
            // one bad line prints an error and the loop carries on.
            try {
                // quit returns before the wait below, and wait adds its own time to the 200 ms
                // every other command gets; a non-numeric wait argument throws
                // NumberFormatException and prints as an error.
                when (cmd) {
                    "quit" -> return
                    "show" -> Unit
                    "wait" -> pass(arg.toLong())
                    "tap" -> {
                        // Clickable nodes in the merged tree come first; only when none carries
                        // the text does the search fall back to the first unmerged node with it,
                        // and [0] throws when nothing matches at all.
                        val nodes = rule.onAllNodes(hasText(arg) and hasClickAction())
                        val node = if (nodes.fetchSemanticsNodes().isNotEmpty()) nodes[0]
                            else rule.onAllNodes(hasText(arg), useUnmergedTree = true)[0]
                        // A control scrolled out of view is brought into it first, as a person would.
                        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
                        node.performClick()
                    }
                    "fill" -> {
                        // The label is the longest leading run of words that names a field.
                        val words = arg.split(' ')
                        // Tries the longest prefix first but never the whole argument, so at least
                        // one word is left as text; "ET ポート 2022" tries "ET ポート" first and fills
                        // "2022". With a single word the range is empty, first throws, and an
                        // error prints.
                        val split = (words.size - 1 downTo 1).first { n ->
                            field(words.take(n).joinToString(" ")).fetchSemanticsNodes().isNotEmpty()
                        }
                        // Replacement overwrites whatever the field held, and the remaining words
                        // are rejoined with single spaces exactly as they were split.
                        field(words.take(split).joinToString(" "))[0]
                            .performTextReplacement(words.drop(split).joinToString(" "))
                    }
                    "type" -> rule.onAllNodes(hasSetTextAction())[0].performTextInput(arg)
                    "key" -> {
                        // Names must match a KEYS entry exactly, case included.
                        val key = KEYS[arg] ?: error("unknown key $arg")
                        // Like type, this goes to the first node that accepts text in tree order,
                        // whichever field has focus.
                        rule.onAllNodes(hasSetTextAction())[0].performKeyInput { pressKey(key) }
                    }
                    else -> error("unknown line: $line")
                }
                // Every command that reaches here, show included, lets 200 ms pass so the UI
                // settles before anything is read.
                pass(200)
                if (cmd == "show") show()
            } catch (e: Throwable) {
                // Only the first line of the message prints; a null message prints as "error:
                // null".
                println("error: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            // Flushed on success and on error alike, so each command gets its answer before the
            // next line is read.
            System.out.flush()
        }
    }

    /**
     * Matches editable nodes whose text equals the label exactly. fill uses it both to probe
     * candidate labels and to pick the field.
     */
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))

    /** Lets the app run for about [ms] real milliseconds, its clock moving with them. */
    private fun pass(ms: Long) {
        // The test clock moves in 20 ms steps alongside real sleeps, so app delays and background
        // I/O both see time pass. ms=50 runs three steps, about 60 ms; ms=0 runs none but still
        // waits for idle.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    private fun show() {
        // Every root, dialogs and popups included, is walked in the unmerged tree, so texts print
        // in tree order.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        // With no terminal snapshot only the texts print.
        val snap = Session.screenState.value ?: return
        // The rows belong to the terminal screen, whose header holds 切断.
        if (Session.ptr == 0L || rule.onAllNodes(hasText("切断")).fetchSemanticsNodes().isEmpty()) return
        // For example "--- terminal 80x24 ---", giving cols before rows.
        println("--- terminal ${snap.cols}x${snap.rows} ---")
        for (r in 0 until snap.rows) {
            val row = StringBuilder()
            for (c in 0 until snap.cols) {
                // A code point of 0 marks an empty cell. Example: cells [日, 0, a] with ATTR_WIDE
                // on column 0 print "日a", while an empty cell after a narrow one prints a space.
                val cp = snap.codePoint(r, c)
                // The second half of a wide character is empty and takes no column of its own.
                if (cp != 0) row.appendCodePoint(cp)
                else if (c == 0 || snap.attrs(r, c - 1) and Snapshot.ATTR_WIDE == 0) row.append(' ')
            }
            // Trailing spaces are trimmed, but blank rows still print as empty lines, so the row
            // count stays visible.
            println(row.trimEnd())
        }
    }

    private fun printTexts(node: SemanticsNode) {
        // Field contents are bracketed to set them apart from plain labels, and each Text entry
        // prints on its own line before the node's children.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { printTexts(it) }
    }

    companion object {
        private val KEYS = mapOf(
            "Enter" to Key.Enter, "Tab" to Key.Tab, "Escape" to Key.Escape,
            "Up" to Key.DirectionUp, "Down" to Key.DirectionDown,
            "Left" to Key.DirectionLeft, "Right" to Key.DirectionRight,
        )

        @JvmStatic
        fun main(args: Array<String>) {
            // Failures, such as the activity failing to launch, print their traces to stderr, and
            // exit code 1 reports them.
            val result = JUnitCore.runClasses(BashoLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
