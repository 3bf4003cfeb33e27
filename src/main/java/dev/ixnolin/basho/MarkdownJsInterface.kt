package dev.ixnolin.basho

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * WebView の JS から name と JSON を受け取り、メインスレッドで
 * onMessage へ渡す JavascriptInterface。
 */
internal class MarkdownJsInterface(
    private val onMessage: (String, String) -> Unit,
) {
    /**
     * Bound to the main looper, so onMessage always runs on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Only methods with this annotation are reachable from page JavaScript.
     */
    @JavascriptInterface
    fun postMessage(name: String, json: String) {
        // WebView の JavascriptInterface スレッドから呼ばれるのでメインへ渡す
        main.post { onMessage(name, json) }
    }
}
