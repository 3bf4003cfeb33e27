/*
 * Holds process-wide session and connection values. Fields wrapped in mutableStateOf make Compose
 * readers recompose when they change, while the plain var fields (ptr and the connection details)
 * update silently.
 */
package dev.ixnolin.basho

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * シングルトンで管理するセッション状態。
 * ptr はネイティブ側セッションのハンドル。
 */
object Session {
    var ptr:             Long  = 0L
    val screenState    = mutableStateOf<Snapshot?>(null)
    val connectionState = mutableStateOf(BashoKit.STATE_IDLE)
    val lastError      = mutableStateOf<String?>(null)
    val title          = mutableStateOf("basho")

    // 接続情報
    var connHost         = ""
    /**
     * 22 is the standard SSH port, used when no other port is set.
     */
    var connPort         = 22
    var connUser         = ""
    var connPassword:    String? = null
    var connKeyPEM:      String? = null   // 秘密鍵 PEM テキスト
    var connHomeDir      = ""

    /** クリップボードへ渡す保留中のテキスト。 */
    val pendingClipboard = mutableStateOf<String?>(null)
}
