package dev.ixnolin.basho

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheConnectScreen() {
        rule.onNodeWithText("basho").assertExists()
        for (label in listOf("ホスト", "ポート", "ユーザー名", "パスワード")) {
            rule.onNodeWithText(label).assertExists()
        }
        rule.onNodeWithText("接続").assertExists()
    }
}
