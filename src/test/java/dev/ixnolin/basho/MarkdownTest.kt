/*
 * Checks the markdown preview dialog, which hosts a WebView and talks to it in both directions.
 * The app sends window.bashoRender and related scripts into the page, and the test reads the last
 * evaluated script through the Robolectric shadow. The page's side of the exchange is played by
 * calling the MarkdownJsInterface registered as "BashoAndroid" directly. Before each test the
 * notes are written under StubHost.home and handed to the stub user, so the remote session can
 * read them.
 */
package dev.ixnolin.basho

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.geometry.Offset
import dev.ixnolin.basho.stubs.StubHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MarkdownTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The plan holds a level-1 and a level-2 heading, a fenced code block and one relative image,
     * so each bridge message below has something to act on.
     */
    private val plan = "# 計画\n\n## 手順\n\n```\ncode-line\n```\n\n![dot](img/dot.png)\n"

    @Before fun open() {
        val notes = File(StubHost.home, "notes").apply { mkdirs() }
        File(notes, "plan.md").writeText(plan)
        File(notes, "other.md").writeText("# other\n")
        File(notes, "img").mkdirs()
        // A 1x1 PNG.
        File(notes, "img/dot.png").writeBytes(android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0))
        // The files were written locally, so they are handed to the stub user before the session
        // reads them.
        hostShell("chown -R ${StubHost.user} $notes")
        rule.openShell()
    }

    @After fun close() = closeSession()

    private fun webView(): WebView {
        // Depth-first search for the first WebView under a view; the !! below fails the test when
        // the dialog holds none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val dialog = rule.onNode(isDialog()).fetchSemanticsNode().root as androidx.compose.ui.platform.ViewRootForTest
        return find(dialog.view.rootView)!!
    }

    /**
     * Calls the client's onPageFinished with the last loaded URL, which is what lets the app start
     * sending scripts.
     */
    private fun pageLoaded(wv: WebView) = rule.runOnUiThread { shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl) }
    private fun lastJs(wv: WebView): String = shadowOf(wv).lastEvaluatedJavascript ?: ""
    /**
     * Only the latest script is kept, so this polls until the most recent one has the prefix, and
     * an earlier script can be overwritten before it is seen.
     */
    private fun waitJs(wv: WebView, prefix: String) = rule.waitUntil(15_000) { lastJs(wv).startsWith(prefix) }
    private fun post(wv: WebView, name: String, json: String) {
        (shadowOf(wv).getJavascriptInterface("BashoAndroid") as MarkdownJsInterface).postMessage(name, json)
        rule.waitForIdle()
    }

    private fun openPath(path: String) {
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(path)
        rule.onNodeWithText("Open").performClick()
    }

    @Test
    fun previewFetchesRendersAndAnswersThePage() {
        rule.onNodeWithText("MD").performClick()
        val wv = webView()
        assertEquals("file:///android_asset/WebResources/index.html", shadowOf(wv).lastLoadedUrl)
        pageLoaded(wv)
        // Before any file is opened, the page renders a built-in document.
        waitJs(wv, "window.bashoRender(\"# basho markdown preview")

        openPath("~/notes/plan.md")
        waitJs(wv, "window.bashoRender(\"# 計画")
        // The recent row, beside the field, gains the path just opened.
        assertTrue(rule.onAllNodes(hasText("~/notes/plan.md") and hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())

        openPath("~/notes/none.md")
        // A missing file shows the remote error as text, and the render is not replaced.
        rule.waitForText("No such file or directory", substring = true)

        // 321 is saved for plan.md, the file open at that moment; opening it again later passes
        // 321 as the render's last argument.
        post(wv, "bashoScroll", "321")
        openPath("~/notes/other.md")
        waitJs(wv, "window.bashoRender(\"# other")
        openPath("~/notes/plan.md")
        rule.waitUntil(15_000) { lastJs(wv).startsWith("window.bashoRender(\"# 計画") && lastJs(wv).endsWith(", 321)") }

        post(wv, "bashoHeadings", """[{"level":1,"text":"計画"},{"level":2,"text":"手順"}]""")
        rule.onNodeWithText("TOC").performClick()
        // The level-2 heading is listed with two leading spaces, and tapping it scrolls to its
        // index, 1.
        rule.onNodeWithText("  手順").performClick()
        assertEquals("window.bashoScrollToHeading(1)", lastJs(wv))

        // The trailing newline of the copied code is dropped before it reaches the clipboard.
        post(wv, "bashoCopy", "\"code-line\\n\"")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("code-line", clipboard.primaryClip?.getItemAt(0)?.text)

        post(wv, "bashoImages", """["img/dot.png"]""")
        // JSONObject.quote escapes each slash.
        waitJs(wv, "window.bashoSetImage(\"img\\/dot.png\", \"data:image\\/png;base64,iVBOR")
        // An image that can't be read is answered with bashoImageFailed and its path.
        post(wv, "bashoImages", """["missing.png"]""")
        waitJs(wv, "window.bashoImageFailed(\"missing.png\")")
    }

    @Test
    fun longPressOnAMarkdownPathOpensItInThePreview() {
        // Echoing the relative path prints it on its own line, with the working directory set to
        // home.
        rule.run("cd ~; echo notes/plan.md")
        rule.waitForLine("notes/plan.md")
        val row = screenLines().indexOf("notes/plan.md")
        // Column 3 falls inside the printed path.
        val start = rule.cellCentre(row, 3)
        rule.onRoot().performTouchInput { down(start); advanceEventTime(500); moveTo(start + Offset(1f, 0f)); up() }
        // Once the long-press menu is up, two nodes read MD, and the second one is tapped.
        rule.onAllNodesWithText("MD")[1].performClick()
        val wv = webView()
        pageLoaded(wv)
        waitJs(wv, "window.bashoRender(\"# 計画")
    }
}
