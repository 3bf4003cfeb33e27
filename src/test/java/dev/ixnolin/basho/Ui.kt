/*
 * Drives the app's Compose UI against the local SSH host described by StubHost. Forms are found by
 * their label text, and commands go in through the hidden input field and the key bar's ⏎. Results
 * are read back from Session.screenState rather than from the UI. Waits poll until text appears,
 * 15 s by default. Session and the herdr state file outlive a test, so closeSession and openShell
 * reset them first.
 */
package dev.ixnolin.basho

import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.res.ResourcesCompat
import dev.ixnolin.basho.stubs.StubHost
import org.junit.rules.TestRule
import kotlin.math.ceil

typealias Rule = AndroidComposeTestRule<out TestRule, out ComponentActivity>

fun Rule.fill(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

/**
 * Reads the field's EditableText property, so the label text used to find the field is not part of
 * the result.
 */
fun Rule.fieldText(label: String): String =
    onNode(hasSetTextAction() and hasText(label)).fetchSemanticsNode()
        .config[SemanticsProperties.EditableText].text

/**
 * With substring true, the text need only appear inside a node's text.
 */
fun Rule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun Rule.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = false) =
    waitUntil(timeoutMs) { has(text, substring) }

/** Fills the connect form for the local host of stubs/ and taps 接続. */
fun Rule.connect(password: String = StubHost.password, keyPEM: String = "", waitForTerminal: Boolean = true) {
    fill("ホスト", StubHost.host)
    fill("ポート", StubHost.port.toString())
    fill("ユーザー名", StubHost.user)
    fill("パスワード", password)
    fill("秘密鍵 (PEM)", keyPEM)
    onNodeWithText("接続").performClick()
    // Seeing 切断 is taken as the sign that the terminal screen is up.
    if (waitForTerminal) waitForText("切断")
}

/** The terminal's rows as text, wide characters once. */
fun screenLines(): List<String> {
    // A null snapshot means no session, so the result is empty. Cells with code point 0 add
    // nothing, and trailing spaces are trimmed, so a row holding "ready" followed by blanks
    // compares equal to "ready".
    val snap = Session.screenState.value ?: return emptyList()
    return (0 until snap.rows).map { r ->
        buildString { for (c in 0 until snap.cols) snap.codePoint(r, c).let { if (it != 0) appendCodePoint(it) } }.trimEnd()
    }
}

fun Rule.waitForLine(line: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { line in screenLines() }

/** Types a command into the terminal's input field and sends it with the key bar's ⏎. */
fun Rule.run(command: String) {
    onNode(hasSetTextAction()).performTextInput(command)
    onNodeWithText("⏎").performClick()
}

/** Connects, turns the prompt into "$ " (the shell's own prompt sets the title) and waits for it. */
fun Rule.openShell() {
    StubHost.herdrState.delete()
    connect()
    run("PS1='$ '; echo ready")
    waitForLine("ready")
}

/** The centre of a terminal cell, in root coordinates, with the app's own cell size. */
fun Rule.cellCentre(row: Int, col: Int, fontSp: Float = 14f): Offset {
    val ctx = activity
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = ResourcesCompat.getFont(ctx, R.font.sarasa_term_j_regular)
        textSize = fontSp * ctx.resources.displayMetrics.scaledDensity
    }
    val cellW = ceil(paint.measureText("M")); val cellH = ceil(paint.fontSpacing)
    // The hidden input field sits 4dp below the canvas's top left corner.
    val field = onNode(hasSetTextAction()).fetchSemanticsNode().boundsInRoot
    val origin = Offset(field.left, field.top - 4 * ctx.resources.displayMetrics.density)
    // Example: with a cell width of 9 px, column 2 is centred 22.5 px right of the origin.
    return origin + Offset((col + 0.5f) * cellW, (row + 0.5f) * cellH)
}

/** Ends any session a test left open, so the next test starts on the connect screen. */
fun closeSession() {
    // A zero pointer means no native session and is skipped, and resetting it to zero keeps a
    // second call from destroying the same session again.
    if (Session.ptr != 0L) BashoKit.nativeDestroy(Session.ptr)
    Session.ptr = 0L
    Session.screenState.value = null
    Session.pendingClipboard.value = null
    Session.connHost = ""
}

/**
 * Stderr is merged into the output, and the output is read fully before waitFor, so a full pipe
 * cannot stall the process.
 */
fun hostShell(command: String): String =
    ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start().let { p ->
        p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

fun writeHerdrState(json: String) {
    StubHost.herdrState.writeText(json)
    hostShell("chown ${StubHost.user} ${StubHost.herdrState}")
}

