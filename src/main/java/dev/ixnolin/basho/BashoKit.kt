/*
 * Gathers the Kotlin side of the native library BashoAndroidKit: integer constants for key codes,
 * modifier bits and connection kinds, plus external functions implemented in native code. The
 * library is loaded in the object's init block, so the first use of BashoKit loads it, and a load
 * failure surfaces at that first use. Most functions take a Long handle from nativeCreate, passed
 * back on each later call until nativeDestroy. The fetch and run-command functions take no handle
 * and receive host and credentials directly instead.
 */
package dev.ixnolin.basho

object BashoKit {
    const val STATE_IDLE = 0
    const val STATE_CONNECTING = 1
    const val STATE_CONNECTED = 2
    const val STATE_CLOSED = 3

    const val KEY_ENTER = 0
    const val KEY_TAB = 1
    const val KEY_BACKSPACE = 2
    const val KEY_ESCAPE = 3
    const val KEY_UP = 4
    const val KEY_DOWN = 5
    const val KEY_LEFT = 6
    const val KEY_RIGHT = 7
    const val KEY_INSERT = 8
    const val KEY_DELETE = 9
    const val KEY_HOME = 10
    const val KEY_END = 11
    const val KEY_PAGE_UP = 12
    const val KEY_PAGE_DOWN = 13

    /**
     * Function keys sit above the named keys at an offset of 100, so F5 becomes 105 and cannot
     * collide with KEY_ values 0 to 13.
     */
    fun keyF(n: Int): Int = n + 100

    /**
     * Modifiers are separate bits meant to be combined with or, so Shift plus Ctrl is 1 or 4 = 5.
     */
    const val MOD_SHIFT = 1
    const val MOD_ALT = 2
    const val MOD_CTRL = 4

    /**
     * Passed as the kind argument of nativeConnect.
     */
    const val KIND_SSH = 0
    const val KIND_ET = 1
    const val KIND_MOSH = 2

    init {
        System.loadLibrary("BashoAndroidKit")
    }

    /**
     * The returned Long is the handle every ptr parameter below expects; pair each call with
     * nativeDestroy.
     */
    external fun nativeCreate(cols: Int, rows: Int): Long
    external fun nativeDestroy(ptr: Long)
    external fun nativeConnect(ptr: Long, host: String, port: Int, username: String,
                               password: String?, keyPEM: String?, homeDir: String,
                               kind: Int, etServerPort: Int,
                               etterminalPath: String?, startupCommand: String?)
    external fun nativeDisconnect(ptr: Long)
    external fun nativeSnapshot(ptr: Long): IntArray
    external fun nativeCursor(ptr: Long): Long
    external fun nativeVersion(ptr: Long): Int
    external fun nativeState(ptr: Long): Int
    external fun nativeLastError(ptr: Long): String?
    external fun nativeResize(ptr: Long, cols: Int, rows: Int)
    external fun nativePressKey(ptr: Long, keyId: Int, modifiers: Int)
    external fun nativePressChar(ptr: Long, codePoint: Int, modifiers: Int)
    external fun nativeTypeText(ptr: Long, text: String?)
    external fun nativePasteText(ptr: Long, text: String?)
    external fun nativeTakeClipboardText(ptr: Long): String?
    external fun nativeTakeNotifications(ptr: Long): String?
    external fun nativeFetchMarkdown(host: String, port: Int, username: String,
                                     password: String?, keyPEM: String?, homeDir: String,
                                     path: String): String?
    external fun nativeMarkdownImagePlan(markdownPath: String, sourcesJSON: String?): String?
    external fun nativeFetchMarkdownImages(host: String, port: Int, username: String,
                                           password: String?, keyPEM: String?, homeDir: String,
                                           planJSON: String?, offset: Int, count: Int): String?
    external fun nativeMarkdownPathAt(ptr: Long, row: Int, col: Int): String?
    external fun nativeMouseMove(ptr: Long, row: Int, col: Int, modifiers: Int)
    external fun nativeMouseButton(ptr: Long, button: Int, pressed: Boolean, modifiers: Int)
    external fun nativeTitle(ptr: Long): String?
    // セッションを使わずにワンショットでコマンドを実行し、その出力を返す。
    external fun nativeRunCommand(host: String, port: Int, username: String,
                                  password: String?, keyPEM: String?, homeDir: String,
                                  command: String): String
}
