package dev.ixnolin.basho

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.rules.TestRule

typealias Rule = AndroidComposeTestRule<out TestRule, out ComponentActivity>

fun Rule.fill(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

fun Rule.fieldText(label: String): String =
    onNode(hasSetTextAction() and hasText(label)).fetchSemanticsNode()
        .config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text

fun Rule.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = false) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
