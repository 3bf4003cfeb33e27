/*
 * Composable label for the connect button that reads two shared MutableState flags, so it
 * recomposes when either flag changes.
 */
package dev.ixnolin.basho

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
fun RowScope.ConnectScreenButtonLabel(
    connectingState: MutableState<Boolean>,
    checkingHerdrState: MutableState<Boolean>
) {
    val isConnecting by connectingState
    val isCheckingHerdr by checkingHerdrState
    Text(
        when {
            isConnecting    -> "接続中…"
            isCheckingHerdr -> "herdr確認中…"
            else            -> "接続"
        }
    )
}
