/*
 * Renders a native BashoKit terminal session, whose handle is Session.ptr, as a Compose screen and
 * sends touch, key and IME input back to it. A polling effect copies a new screen snapshot into
 * Session.screenState whenever the native version number changes. TerminalCanvas redraws from that
 * shared state and reads the cursor from the native side each time. Canvas gestures become grid
 * cells, and those cells become mouse clicks, wheel steps, word selection or a request to show the
 * soft keyboard, while a hidden text field forwards committed IME text. Selection, copy and paste,
 * pinch zoom with a saved font size, and a Markdown preview dialog sit on top of the grid.
 */
package dev.ixnolin.basho

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Owns all screen-level UI state. onDisconnect runs when the user taps either disconnect control,
 * or when the polling loop sees the native state become STATE_CLOSED.
 */
@Composable
fun TerminalScreen(onDisconnect: () -> Unit) {
    // Read on each composition. The polling effect is keyed on this value, so a new handle
    // restarts polling, and 0 means there is no session.
    val ptr = Session.ptr
    val context = LocalContext.current
    val density = LocalDensity.current
    val focusRequester = remember { FocusRequester() }

    // This field holds text only while an IME composition is in progress. Committed text is sent
    // at once and the field is reset to empty.
    var inputValue by remember { mutableStateOf(TextFieldValue("")) }
    // A one-shot Ctrl latch set from the toolbar. It is cleared by the next special key,
    // intercepted key or committed text.
    var stickyCtrl by remember { mutableStateOf(false) }
    var showMarkdown by remember { mutableStateOf(false) }
    var markdownPath by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Selection endpoints as (row, col). The selection menu appears only when both are set. selEnd
    // may come before selStart, so drawing and copying sort the two with min/max.
    var selStart by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var selEnd by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var rectMode by remember { mutableStateOf(false) }
    // The Markdown path the native side reports at the long-pressed cell. When it is non-null, the
    // selection menu gains an MD button.
    var hoveredPath by remember { mutableStateOf<String?>(null) }

    // Font size in sp, read from preferences with a default of 14. Pinch zoom changes it and
    // writes it back.
    var fontSize by remember { mutableStateOf(loadFontSize(context)) }

    // The bundled fonts fall back to the system monospace face. Bold falls back to the regular
    // face, so drawing always has two typefaces.
    val regularTf = remember {
        ResourcesCompat.getFont(context, R.font.sarasa_term_j_regular) ?: Typeface.MONOSPACE
    }
    val boldTf = remember {
        ResourcesCompat.getFont(context, R.font.sarasa_term_j_bold) ?: regularTf
    }
    // Converted with the current density so that the Paint text size and the cell metrics are in
    // canvas pixels.
    val fontSizePx = with(density) { fontSize.sp.toPx() }
    val composing = inputValue.composition != null
    // Non-empty only while composing. It drives the composition overlay and hides the terminal
    // cursor.
    val compositionBuf = if (composing) inputValue.text else ""

    // 画面更新ループ（50ms ごとに version を見て差分があれば転送）
    LaunchedEffect(ptr) {
        // With no session handle there is nothing to poll, so the effect ends at once.
        if (ptr == 0L) return@LaunchedEffect
        // Starts at -1 so that the first poll reads a snapshot, unless the native version is
        // itself -1.
        var lastVersion = -1
        while (true) {
            if (!isActive) return@LaunchedEffect
            // Sets the polling rate. As a suspension point, it also lets cancellation end the loop
            // when ptr changes or the screen leaves composition.
            delay(50)
            try {
                val v = BashoKit.nativeVersion(ptr)
                if (v != lastVersion) {
                    // The snapshot is copied on Dispatchers.Default to keep the copy off the main
                    // thread. lastVersion is only updated once the read has returned.
                    val data = withContext(Dispatchers.Default) { readScreen(ptr) }
                    lastVersion = v
                    // A null array, or one with fewer than two entries, is ignored, and the
                    // previous snapshot stays on screen.
                    if (data != null && data.size >= 2) {
                        Session.screenState.value = Snapshot(data)
                    }
                    // The title is refreshed only when the version changes. A null title becomes
                    // an empty string.
                    Session.title.value = BashoKit.nativeTitle(ptr) ?: ""
                }
                // 状態 3 = 切断
                if (BashoKit.nativeState(ptr) == BashoKit.STATE_CLOSED) break
            } catch (_: Exception) {
                // Any exception from a native call ends polling quietly. In that case lastError is
                // not set and onDisconnect is not called.
                return@LaunchedEffect
            }
        }
        // Reached only through the STATE_CLOSED break. lastError is stored before onDisconnect so
        // the next screen can read it, and exceptions here are swallowed.
        try {
            Session.lastError.value = BashoKit.nativeLastError(ptr)
            onDisconnect()
        } catch (_: Exception) {
        }
    }

    // Focuses the hidden text field on first composition so that hardware keys and the IME go to
    // it.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Keyed on the message, so setting a new toast restarts the 1200 ms timer. The message is then
    // cleared.
    LaunchedEffect(toast) { if (toast != null) { delay(1200); toast = null } }

    // キー送信ヘルパー
    // キーコード: 0=Enter 1=Tab 2=BS 3=Esc 4..7=↑↓←→ 10=Home 11=End 12=PgUp 13=PgDn
    // 修飾: 1=Shift 4=Ctrl
    fun sendSpecial(key: Int, extra: Int = 0) {
        // Adds the latched Ctrl to the caller's modifier bits and then releases the latch. For
        // example, ⇧Tab with the latch set sends KEY_TAB with MOD_SHIFT or MOD_CTRL.
        BashoKit.nativePressKey(ptr, key, extra or mod(stickyCtrl))
        stickyCtrl = false
    }

    // 物理キーイベントのインターセプト（特殊キー／Ctrl+文字）
    val onKeyEvent = fun (e: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Only key-down events are handled. Returning false for key-up and other actions lets them
        // reach the text field.
        val native = e.nativeKeyEvent
        if (native.action != KeyEvent.ACTION_DOWN) return false
        // Ctrl counts as held when the physical meta state reports it or when the toolbar latch is
        // set.
        val ctrl = (native.metaState and KeyEvent.META_CTRL_ON) != 0 || stickyCtrl
        val m = mod(ctrl)
        when (e.key) {
            Key.Enter -> BashoKit.nativePressKey(ptr, BashoKit.KEY_ENTER, m)
            Key.Backspace -> BashoKit.nativePressKey(ptr, BashoKit.KEY_BACKSPACE, m)
            // Tab is the only key that checks Shift. The other mapped keys send only the Ctrl bit.
            Key.Tab -> BashoKit.nativePressKey(ptr, BashoKit.KEY_TAB, if (e.isShiftPressed) BashoKit.MOD_SHIFT or m else m)
            Key.Escape -> BashoKit.nativePressKey(ptr, BashoKit.KEY_ESCAPE, m)
            Key.DirectionUp -> BashoKit.nativePressKey(ptr, BashoKit.KEY_UP, m)
            Key.DirectionDown -> BashoKit.nativePressKey(ptr, BashoKit.KEY_DOWN, m)
            Key.DirectionLeft -> BashoKit.nativePressKey(ptr, BashoKit.KEY_LEFT, m)
            Key.DirectionRight -> BashoKit.nativePressKey(ptr, BashoKit.KEY_RIGHT, m)
            Key.PageUp -> BashoKit.nativePressKey(ptr, BashoKit.KEY_PAGE_UP, m)
            Key.PageDown -> BashoKit.nativePressKey(ptr, BashoKit.KEY_PAGE_DOWN, m)
            Key.Home -> BashoKit.nativePressKey(ptr, BashoKit.KEY_HOME, m)
            Key.MoveEnd -> BashoKit.nativePressKey(ptr, BashoKit.KEY_END, m)
            else -> {
                // Unmapped keys are intercepted only with Ctrl held and only for A to Z. The
                // letter is sent in lower case with MOD_CTRL, so Ctrl+C becomes 'a' + 2 = 'c'.
                if (ctrl) {
                    val code = native.keyCode  // KEYCODE_A..Z = 29..54
                    if (code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                        val ch = ('a' + (code - KeyEvent.KEYCODE_A))
                        BashoKit.nativePressChar(ptr, ch.code, BashoKit.MOD_CTRL)
                        return true
                    }
                }
                // Any other key is not consumed, so it goes on to the text field and the IME.
                return false
            }
        }
        // Every mapped special key is consumed here, so the text field never sees it.
        return true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent {
                // The preview pass runs before the focused text field gets the event. A handled
                // key clears the latch, because these calls pass Ctrl directly instead of going
                // through sendSpecial.
                val handled = onKeyEvent(it)
                if (handled) stickyCtrl = false
                handled
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── ヘッダ ─────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the title that the polling loop writes, on a single line with an ellipsis.
            Text(
                text = Session.title.value,
                modifier = Modifier.weight(1f),
                color = defaultFg,
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Opens the Markdown preview with a null path, unlike the selection-menu MD button,
            // which passes the hovered path.
            TextButton(onClick = { markdownPath = null; showMarkdown = true }) { Text("MD") }
            TextButton(onClick = onDisconnect) { Text("切断") }
        }

        // ── ターミナル領域 ────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The canvas reports gestures as cell coordinates. These lambdas turn them into native
            // mouse events or selection state.
            TerminalCanvas(
                ptr = ptr,
                typeface = regularTf,
                boldTypeface = boldTf,
                fontSizePx = fontSizePx,
                compositionBuf = compositionBuf,
                selStart = selStart,
                selEnd = selEnd,
                rectMode = rectMode,
                onZoom = { scale ->
                    fontSize = (fontSize * scale).coerceIn(8f, 24f)
                    saveFontSize(context, fontSize)
                    toast = "${fontSize.roundToInt()} pt"
                },
                onTap = { row, col ->
                    when {
                        // A tap while a selection exists only clears the selection. No click is
                        // sent.
                        selStart != null -> { selStart = null; selEnd = null }
                        Session.ptr != 0L -> {
                            // A click is a pointer move to the cell followed by a press and
                            // release of button 1, all with no modifiers.
                            BashoKit.nativeMouseMove(Session.ptr, row, col, 0)
                            BashoKit.nativeMouseButton(Session.ptr, 1, true, 0)
                            BashoKit.nativeMouseButton(Session.ptr, 1, false, 0)
                        }
                    }
                },
                onWheel = { row, col, up ->
                    if (Session.ptr != 0L) {
                        // Moves the pointer first so the native side receives the wheel step at
                        // the finger's current cell.
                        BashoKit.nativeMouseMove(Session.ptr, row, col, 0)
                        // 4 = ホイール上, 5 = ホイール下
                        val b = if (up) 4 else 5
                        // Each wheel step is sent as a press and release of the wheel button.
                        BashoKit.nativeMouseButton(Session.ptr, b, true, 0)
                        BashoKit.nativeMouseButton(Session.ptr, b, false, 0)
                    }
                },
                onSelectStart = { row, col ->
                    val range = wordRange(Session.screenState.value, row, col)
                    selStart = range.first
                    selEnd = range.second
                    hoveredPath = if (Session.ptr != 0L) BashoKit.nativeMarkdownPathAt(Session.ptr, row, col) else null
                },
                onSelectMove = { row, col -> selEnd = Pair(row, col) },
                onSelectEnd = { /* メニュー表示は state により */ },
                focusRequester = focusRequester,
                modifier = Modifier.fillMaxSize(),
            )

            // IME 入力欄（不可視）︔ TextField onValueChange でテキスト送信
            BasicTextField(
                value = inputValue,
                onValueChange = { newValue ->
                    if (newValue.composition == null) {
                        // A commit with no text sends nothing, but the field is still reset below.
                        if (newValue.text.isNotEmpty()) {
                            if (stickyCtrl) {
                                // With the latch set, each code point of the commit is sent
                                // separately with MOD_CTRL. The latch is cleared once, after the
                                // whole commit.
                                newValue.text.codePoints().forEach { cp ->
                                    BashoKit.nativePressChar(ptr, cp, BashoKit.MOD_CTRL)
                                }
                                stickyCtrl = false
                            } else {
                                // Without the latch, the whole commit is sent as text in a single
                                // call.
                                BashoKit.nativeTypeText(ptr, newValue.text)
                            }
                        }
                        // Resetting to empty makes the next onValueChange carry only new input, so
                        // nothing is sent twice.
                        inputValue = TextFieldValue("")
                    } else {
                        // While composing, the value is kept but nothing is sent. The text reaches
                        // the canvas as compositionBuf for the overlay.
                        inputValue = newValue
                    }
                },
                modifier = Modifier
                    .padding(top = 4.dp)
                    .focusRequester(focusRequester),
                textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            )

            // トースト表示
            if (toast != null) {
                // Centred over the grid until the toast effect clears the message.
                Text(
                    text = toast ?: "",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // 選択メニュー（MD でプレビュー / コピー / 貼付 / 矩形切替）
            if (selStart != null && selEnd != null) {
                // Shown only when both endpoints are set. Every action except the mode toggle
                // clears the selection.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12.dp)
                        .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The hovered path is copied into a local so the button's lambda uses the
                    // value shown when this menu was composed.
                    val mdPath = hoveredPath
                    if (mdPath != null) {
                        // Clears the selection and opens the preview at the path found under the
                        // long-press.
                        TextButton(onClick = {
                            selStart = null; selEnd = null
                            markdownPath = mdPath
                            showMarkdown = true
                        }) { Text("MD") }
                    }
                    TextButton(onClick = {
                        val s = selStart
                        val e = selEnd
                        if (s != null && e != null) {
                            // The text comes from the current snapshot, which the polling loop may
                            // have replaced since the selection was made.
                            val text = buildSelectedText(Session.screenState.value, s, e, rectMode)
                            // An empty result copies nothing and shows no toast, but the selection
                            // is still cleared afterwards.
                            if (text.isNotEmpty()) {
                                val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cb.setPrimaryClip(ClipData.newPlainText("basho", text))
                                toast = "コピーしました"
                            }
                        }
                        selStart = null; selEnd = null
                    }) { Text("コピー") }
                    TextButton(onClick = {
                        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = cb.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
                        if (!clip.isNullOrEmpty() && Session.ptr != 0L) {
                            // Local clipboard text is typed with nativeTypeText, like keyboard
                            // input. The pending-clipboard offer below uses nativePasteText
                            // instead.
                            BashoKit.nativeTypeText(Session.ptr, clip)
                            toast = "ペーストしました"
                        }
                        selStart = null; selEnd = null
                    }) { Text("貼付") }
                    // Switches both the highlight shape and the copied text between flow and
                    // rectangle. The selection is kept.
                    TextButton(onClick = { rectMode = !rectMode }) {
                        Text(if (rectMode) "通常選択" else "矩形選択",
                            color = if (rectMode) MaterialTheme.colorScheme.primary else defaultFg)
                    }
                }
            }

            // 受信したクリップボードの貼付確認
            val pending = Session.pendingClipboard.value
            // A clipboard offer that another part of the program places in Session. It stays shown
            // until the user pastes it or closes it.
            if (pending != null) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12.dp)
                        .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Mac からコピー",
                        modifier = Modifier.padding(start = 8.dp),
                        color = defaultFg,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = {
                        if (Session.ptr != 0L) {
                            // The offer is cleared even when there is no session, so the bar never
                            // stays stuck.
                            BashoKit.nativePasteText(Session.ptr, pending)
                        }
                        Session.pendingClipboard.value = null
                    }) { Text("貼付") }
                    TextButton(onClick = { Session.pendingClipboard.value = null }) { Text("閉じる") }
                }
            }
        }

        // ── 特殊キー列 ──────────────────
        val scroll = rememberScrollState()
        // Scrolls sideways so the key row still fits on narrow screens.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scroll)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            KeyButton("Esc") { sendSpecial(BashoKit.KEY_ESCAPE) }
            KeyButton("Tab") { sendSpecial(BashoKit.KEY_TAB) }
            // Sends Tab with MOD_SHIFT. sendSpecial adds Ctrl on top if the latch is set.
            KeyButton("⇧Tab") { sendSpecial(BashoKit.KEY_TAB, BashoKit.MOD_SHIFT) }
            KeyButton("↑") { sendSpecial(BashoKit.KEY_UP) }
            KeyButton("↓") { sendSpecial(BashoKit.KEY_DOWN) }
            KeyButton("←") { sendSpecial(BashoKit.KEY_LEFT) }
            KeyButton("→") { sendSpecial(BashoKit.KEY_RIGHT) }
            // Toggles the latch instead of sending anything, and is highlighted while the latch is
            // set.
            KeyButton("Ctrl", selected = stickyCtrl) { stickyCtrl = !stickyCtrl }
            KeyButton("⏎") { sendSpecial(BashoKit.KEY_ENTER) }
            // Disconnects directly, the same as the header's disconnect button.
            KeyButton("✕", onClick = onDisconnect)
        }

        // ── Markdown プレビューダイアログ ──────────────
        if (showMarkdown) {
            // Turns off the platform default width and decor fitting so the dialog content can
            // fill the screen.
            Dialog(
                onDismissRequest = { showMarkdown = false },
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
            ) {
                // Must be composed inside the dialog content, because it finds the dialog window
                // through the local view's parent.
                FillDialogWindowToScreen()
                MarkdownPreviewPane(
                    initialPath = markdownPath,
                    onClose = { showMarkdown = false },
                )
            }
        }
    }
}

/**
 * A selected button is filled with the primary colour. An unselected one is transparent with the
 * default foreground.
 */
@Composable
private fun KeyButton(label: String, selected: Boolean = false, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else defaultFg,
        ),
    ) { Text(label) }
}

/**
 * Sizes the cells from the font, keeps the native grid size in step with the canvas, turns pointer
 * input into cell-based callbacks, and draws the current snapshot.
 */
@Composable
private fun TerminalCanvas(
    ptr: Long,
    typeface: Typeface,
    boldTypeface: Typeface,
    fontSizePx: Float,
    compositionBuf: String,
    selStart: Pair<Int, Int>?,
    selEnd: Pair<Int, Int>?,
    rectMode: Boolean,
    onZoom: (Float) -> Unit,
    onTap: (Int, Int) -> Unit,
    onWheel: (Int, Int, Boolean) -> Unit,
    onSelectStart: (Int, Int) -> Unit,
    onSelectMove: (Int, Int) -> Unit,
    onSelectEnd: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Reading the shared state through a delegate makes this composable recompose, and the canvas
    // redraw, on each new snapshot.
    val snap by Session.screenState
    val kb = LocalSoftwareKeyboardController.current
    val view = LocalView.current
    // Re-read from the native side whenever the snapshot changes. The packed Long is unpacked in
    // drawTerminalScreen.
    val cursor = remember(snap) { if (Session.ptr != 0L) BashoKit.nativeCursor(Session.ptr) else 0L }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // The last (cols, rows) sent to the native side, kept so that a size that has not changed does
    // not trigger a second resize call.
    var lastGrid by remember { mutableStateOf(Pair(0, 0)) }
    val composing = compositionBuf.isNotEmpty()
    // The pinch detector is keyed on Unit and never restarts, so it reads the latest zoom callback
    // through this wrapper.
    val currentOnZoom by rememberUpdatedState(onZoom)

    // A new Paint is made when the font size or typeface changes. Because cellW and cellH are
    // keyed on the Paint, they are measured again too.
    val paint = remember(fontSizePx, typeface) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setTypeface(typeface)
            textSize = fontSizePx
        }
    }
    // Both cell metrics are rounded up to whole pixels so the columns and rows line up. For
    // example, an 'M' advance of 23.1 px gives a 24 px cell.
    val cellW = remember(paint) { ceil(paint.measureText("M")) }
    val cellH = remember(paint) { ceil(paint.fontSpacing) }

    LaunchedEffect(canvasSize, cellW, cellH) {
        // Skips the resize until the canvas has been measured, the metrics are positive and a
        // session exists.
        if (canvasSize.width <= 0 || canvasSize.height <= 0 || cellW <= 0f || cellH <= 0f || Session.ptr == 0L) return@LaunchedEffect
        // Whole cells only, rounded down. A 1080 px wide canvas with 24 px cells gives 45 columns,
        // and the remaining 0 px is left over.
        val cols = (canvasSize.width / cellW).toInt()
        val rows = (canvasSize.height / cellH).toInt()
        // Sends a resize only for a new, non-zero grid, and records it first so later runs can
        // compare against it.
        if (cols > 0 && rows > 0 && (lastGrid.first != cols || lastGrid.second != rows)) {
            lastGrid = Pair(cols, rows)
            BashoKit.nativeResize(Session.ptr, cols, rows)
        }
    }

    Canvas(
        modifier = modifier
            .onSizeChanged { canvasSize = it }
            .pointerInput(cellW, cellH) {
                // Keyed on the cell size so that the pixel-to-cell mapping restarts with the new
                // metrics after a zoom.
                detectTerminalMouse(
                    cellW, cellH,
                    onShowKeyboard = {
                        focusRequester.requestFocus()
                        kb?.show()
                        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                    },
                    onTap = onTap,
                    onWheel = onWheel,
                    onSelectStart = onSelectStart,
                    onSelectMove = onSelectMove,
                    onSelectEnd = onSelectEnd,
                )
            }
            .pointerInput(Unit) {
                // A separate detector that reads the same events. The mouse detector gives up as
                // soon as a second pointer appears, which leaves the gesture to this one.
                detectPinch { scale -> currentOnZoom(scale) }
            },
    ) {
        drawTerminalScreen(
            snap = snap,
            cursor = cursor,
            paint = paint,
            typeface = typeface,
            boldTypeface = boldTypeface,
            cellH = cellH,
            cellW = cellW,
            composing = composing,
            compositionBuf = compositionBuf,
            selStart = selStart,
            selEnd = selEnd,
            rectMode = rectMode,
            canvasWidth = canvasSize.width,
        )
    }
}

/**
 * Draws in layers: the default background, then per cell the background, cursor and glyph, then
 * the selection highlight, and last the IME composition overlay. The shared Paint is changed for
 * each cell and reset where later layers need it.
 */
private fun DrawScope.drawTerminalScreen(
    snap: Snapshot?,
    cursor: Long,
    paint: Paint,
    typeface: Typeface,
    boldTypeface: Typeface,
    cellH: Float,
    cellW: Float,
    composing: Boolean,
    compositionBuf: String,
    selStart: Pair<Int, Int>?,
    selEnd: Pair<Int, Int>?,
    rectMode: Boolean,
    canvasWidth: Int,
) {
    // The whole canvas is cleared first. With no snapshot yet, only this background is shown.
    drawRect(color = defaultBg)
    if (snap == null) return

    val rows = snap.rows
    val cols = snap.cols
    // The cursor is packed into a Long: the row in bits 32 to 62, the column in the low 32 bits,
    // and the visible flag in the sign bit. For example, 0x80000005_0000000A means visible, row 5,
    // column 10.
    val curRow = (cursor ushr 32 and 0x7fffffffL).toInt()
    val curCol = (cursor and 0xffffffffL).toInt()
    val curVisible = (cursor and Long.MIN_VALUE) != 0L
    val canvas = drawContext.canvas.nativeCanvas

    var r = 0
    // Sets a starting typeface. Each glyph then chooses its own typeface according to the bold
    // flag.
    paint.typeface = typeface
    while (r < rows) {
        val y = r * cellH
        var c = 0
        while (c < cols) {
            val x = c * cellW
            val cp = snap.codePoint(r, c)
            val attr = snap.attrs(r, c)
            val isWide = (attr and Snapshot.ATTR_WIDE) != 0
            val isReverse = (attr and Snapshot.ATTR_REVERSE) != 0
            val isFaint = (attr and Snapshot.ATTR_DIM) != 0
            var fg = snap.fg(r, c)
            var bg = snap.bg(r, c)

            // リバース反転
            if (isReverse) {
                // Swapped before the default colour is substituted, so the default marker value
                // moves with the swap.
                val t = fg; fg = bg; bg = t
            }

            // A wide cell covers two columns. The column step at the end of the loop skips its
            // second column.
            val cellWidth = if (isWide) 2 else 1

            // 背景描画（非デフォルト bg またはリバース時のみ）
            if (bg != 0xFFFFFFFF.toInt() || isReverse) {
                // The marker value means the default colour. A reversed default background is
                // filled with the default foreground, and a non-reversed default background is
                // left as already cleared.
                paint.color = if (bg == 0xFFFFFFFF.toInt()) defaultFg.toArgb() else bg
                canvas.drawRect(x, y, x + cellWidth * cellW, y + cellH, paint)
            }
            // カーソル描画
            if (curVisible && r == curRow && c == curCol && !composing) {
                // Drawn after the cell background and before the glyph, so the text shows through.
                // It is hidden while composing because the overlay draws its own cursor.
                paint.color = CURSOR_COLOR
                canvas.drawRect(x, y, x + cellWidth * cellW, y + cellH, paint)
            }

            // テキスト描画
            if (cp != 0) {
                // toChars gives a surrogate pair for code points outside the basic plane, so these
                // draw as a single glyph.
                val ch = String(Character.toChars(cp))
                // ATTR_BOLD gives both fake bold and the bold typeface. ATTR_ITALIC skews the glyph,
                // and the skew is reset after each glyph.
                paint.isFakeBoldText = (attr and Snapshot.ATTR_BOLD) != 0
                paint.typeface = if ((attr and Snapshot.ATTR_BOLD) != 0) boldTypeface else typeface
                paint.textSkewX = if ((attr and Snapshot.ATTR_ITALIC) != 0) -0.25f else 0f
                // Under reverse video the default colours swap as well, as in the background above.
                paint.color = if (fg == 0xFFFFFFFF.toInt()) (if (isReverse) defaultBg else defaultFg).toArgb() else fg
                // The faint colour is blended toward the background the cell actually shows,
                // including the reversed default case.
                if (isFaint) {
                    // 簡易的な暗色化（前景<背景方向に50%寄せ）
                    paint.color = dimColor(paint.color, if (bg == 0xFFFFFFFF.toInt()) (if (isReverse) defaultFg else defaultBg).toArgb() else bg)
                }
                // Text is drawn with its baseline at a fixed fraction of the cell height, measured
                // from the top of the row.
                canvas.drawText(ch, x, y + cellH * 0.82f, paint)
                paint.textSkewX = 0f
            }
            c += cellWidth
        }
        r++
    }

    // 選択ハイライト
    if (selStart != null && selEnd != null) {
        // Drawn after all the cells as a translucent layer over the text.
        paint.color = SELECTION_COLOR
        if (rectMode) {
            // Rectangle mode sorts and clamps both corners into the grid, then fills every cell of
            // the block.
            val r0 = min(selStart.first, selEnd.first).coerceIn(0, rows - 1)
            val r1 = max(selStart.first, selEnd.first).coerceIn(0, rows - 1)
            val c0 = min(selStart.second, selEnd.second).coerceIn(0, cols - 1)
            val c1 = max(selStart.second, selEnd.second).coerceIn(0, cols - 1)
            for (rr in r0..r1) for (cc in c0..c1) {
                canvas.drawRect(cc * cellW, rr * cellH, cc * cellW + cellW, rr * cellH + cellH, paint)
            }
        } else {
            // Flow mode turns each endpoint into a linear index, row * cols + col. With 80
            // columns, (0,5) gives 5 and (2,10) gives 170, so the highlight runs from column 5 of
            // row 0 to column 10 of row 2.
            val s = (selStart.first * cols + selStart.second).coerceIn(0, rows * cols - 1)
            val e = (selEnd.first * cols + selEnd.second).coerceIn(0, rows * cols - 1)
            val a = min(s, e); val b = max(s, e)
            for (idx in a..b) {
                val rr = idx / cols; val cc = idx % cols
                canvas.drawRect(cc * cellW, rr * cellH, cc * cellW + cellW, rr * cellH + cellH, paint)
            }
        }
    }

    // 変換中オーバーレイ
    if (composing) {
        // Resets the bold, typeface and skew that the last drawn cell may have left on the Paint.
        paint.typeface = typeface
        paint.isFakeBoldText = false
        paint.textSkewX = 0f
        // The overlay starts at the terminal cursor cell.
        var ox = curCol * cellW
        var oy = curRow * cellH
        for (ch in compositionBuf) {
            // Each character takes a whole number of cells, at least one. A glyph 1.6 cells wide
            // takes two cells.
            val w = (ceil(paint.measureText(ch.toString()) / cellW).toInt().coerceAtLeast(1)) * cellW
            // Wraps to the next row when the character would pass the canvas width.
            if (ox + w > canvasWidth) { ox = 0f; oy += cellH }
            paint.color = COMPOSE_BG
            canvas.drawRect(ox, oy, ox + w, oy + cellH, paint)
            // 下線
            paint.color = defaultFg.toArgb()
            // A 2 px strip along the bottom of the cell, used as the underline.
            canvas.drawRect(ox, oy + cellH - 2f, ox + w, oy + cellH, paint)
            paint.color = defaultFg.toArgb()
            canvas.drawText(ch.toString(), ox, oy + cellH * 0.82f, paint)
            ox += w
        }
        // 確定前カーソル
        paint.color = CURSOR_COLOR
        // A block cursor after the last composed character, in the same colour as the terminal
        // cursor.
        canvas.drawRect(ox, oy, ox + cellW, oy + cellH, paint)
    }
}

/** 2 色の線形補間で暗色化（factor: 0..1 で背景寄せ度、1.0 が完全背景色） */
private fun dimColor(fg: Int, bg: Int, factor: Float = DIM_FACTOR): Int {
    // Blends each channel on its own and forces the alpha to opaque. With fg 200, bg 16 and factor
    // 0.5, the result is 200 + (-184 * 0.5) = 108.
    fun blend(a: Int, b: Int): Int = (a + ((b - a) * factor).toInt()).coerceIn(0, 255)
    val r = blend(fg shr 16 and 0xff, bg shr 16 and 0xff)
    val g = blend(fg shr 8 and 0xff, bg shr 8 and 0xff)
    val b = blend(fg and 0xff, bg and 0xff)
    return (0xff shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * ARGB values drawn with partial alpha over the cells.
 */
private const val SELECTION_COLOR = 0x5AA0C0FF
private const val COMPOSE_BG = 0x33FFFFFF
private const val CURSOR_COLOR = 0x60FFFFFF
private const val DIM_FACTOR = 0.5f
/**
 * Pixels of vertical drag for each wheel event sent.
 */
private const val SCROLL_STEP = 12f
/**
 * The colours used wherever a cell carries the default colour marker.
 */
private val defaultBg = Color(0xFF101010)
private val defaultFg = Color(0xFFE6E6E6)

private fun mod(stickyCtrl: Boolean): Int = if (stickyCtrl) BashoKit.MOD_CTRL else 0

/**
 * May return null. The polling loop filters out null and short arrays.
 */
private fun readScreen(ptr: Long): IntArray? = BashoKit.nativeSnapshot(ptr)

// ── 選択補助 ────────────────────────────────────────────

private fun wordRange(snap: Snapshot?, row: Int, col: Int): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    // Without a snapshot, or for a row outside the grid, the selection is the single touched cell.
    if (snap == null || row !in 0 until snap.rows) return Pair(Pair(row, col), Pair(row, col))
    val cols = snap.cols
    var left = col
    // Grows the range left and right while the neighbouring cells still belong to the word.
    while (isWordCell(cols, snap, row, left - 1)) left--
    var right = col
    while (isWordCell(cols, snap, row, right + 1)) right++
    return Pair(Pair(row, left), Pair(row, right))
}

private fun isWordCell(cols: Int, snap: Snapshot, row: Int, col: Int): Boolean {
    // Positions outside the columns end the word, so growth stops at the row edges.
    if (col !in 0 until cols) return false
    val cp = snap.codePoint(row, col)
    // An empty cell, a space or a tab ends a word.
    if (cp == 0) return false
    val ch = cp.toChar()
    return ch != ' ' && ch != '\t'
}

/**
 * Returns an empty string with no snapshot, and otherwise picks the flow or rectangle builder.
 */
private fun buildSelectedText(snap: Snapshot?, start: Pair<Int, Int>, end: Pair<Int, Int>, rect: Boolean): String {
    if (snap == null) return ""
    return if (rect) buildRectText(snap, start, end) else buildFlowText(snap, start, end)
}

/**
 * Walks the same clamped linear range as the flow highlight, so the copied text matches what is
 * highlighted.
 */
private fun buildFlowText(snap: Snapshot, start: Pair<Int, Int>, end: Pair<Int, Int>): String {
    val cols = snap.cols
    val s = (start.first * cols + start.second).coerceIn(0, snap.rows * cols - 1)
    val e = (end.first * cols + end.second).coerceIn(0, snap.rows * cols - 1)
    val a = min(s, e); val b = max(s, e)
    val sb = StringBuilder()
    var lastRow = -1
    for (idx in a..b) {
        val r = idx / cols; val c = idx % cols
        // A newline is added before the first cell of each new row. Spaces in cells are kept as
        // they are.
        if (lastRow != -1 && r != lastRow) sb.append('\n')
        val cp = snap.codePoint(r, c)
        // Cells with code point 0 add nothing to the text.
        if (cp != 0) sb.appendCodePoint(cp)
        lastRow = r
    }
    return sb.toString()
}

/**
 * Copies the same clamped block that rectangle mode highlights, row by row.
 */
private fun buildRectText(snap: Snapshot, start: Pair<Int, Int>, end: Pair<Int, Int>): String {
    val r0 = min(start.first, end.first).coerceIn(0, snap.rows - 1)
    val r1 = max(start.first, end.first).coerceIn(0, snap.rows - 1)
    val c0 = min(start.second, end.second).coerceIn(0, snap.cols - 1)
    val c1 = max(start.second, end.second).coerceIn(0, snap.cols - 1)
    val sb = StringBuilder()
    for (r in r0..r1) {
        for (c in c0..c1) {
            val cp = snap.codePoint(r, c)
            if (cp != 0) sb.appendCodePoint(cp)
        }
        // Rows are joined with newlines, with none after the last row.
        if (r != r1) sb.append('\n')
    }
    return sb.toString()
}

// ── ズーム永続化 ────────────────────────────────────────────

private fun loadFontSize(context: Context): Float =
    context.getSharedPreferences("basho", Context.MODE_PRIVATE).getFloat("fontSize", 14f)

/**
 * Saved with apply, so the write finishes in the background after this returns.
 */
private fun saveFontSize(context: Context, value: Float) {
    context.getSharedPreferences("basho", Context.MODE_PRIVATE)
        .edit().putFloat("fontSize", value).apply()
}

// ── 2点ピンチ（ズーム）───────────────────────────────────

private suspend fun PointerInputScope.detectPinch(onZoom: (Float) -> Unit) {
    // Runs once per gesture. requireUnconsumed = false lets it see presses that the mouse detector
    // also handles.
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        // -1 means there is no previous distance between two fingers.
        var lastDist = -1f
        do {
            val event = awaitPointerEvent()
            // The distance between the first two pressed pointers, or -1 when fewer than two are
            // down.
            val dist = event.changes.filter { it.pressed }.let { list ->
                if (list.size >= 2) (list[1].position - list[0].position).getDistance() else -1f
            }
            // The ratio is reported only when both distances are valid, so a finger landing or
            // lifting does not jump the size. A change from 200 px to 220 px reports 1.1, and the
            // caller turns 14 into 15.4, clamped to 8 to 24.
            if (dist > 0 && lastDist > 0) {
                onZoom(dist / lastDist)
            }
            lastDist = dist
        } while (event.changes.any { it.pressed })
    }
}

// ── 全画面化 ───────────────────────────────────────────

@Composable
private fun FillDialogWindowToScreen() {
    // Returns without doing anything unless the view sits inside a dialog window.
    val view = LocalView.current
    val window = (view.parent as? DialogWindowProvider)?.window ?: return
    SideEffect {
        // Only applies on API 30 and later, where fitInsetsTypes exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Writes only when the value is not already 0, so running the SideEffect again does
            // not reassign the window attributes.
            if (window.attributes.fitInsetsTypes != 0) {
                val lp = window.attributes
                lp.setFitInsetsTypes(0)
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                window.attributes = lp
            }
        }
    }
}

/**
 * Classifies a one-finger gesture as a tap, a long-press selection or a vertical wheel scroll,
 * using pixel-to-cell division.
 */
private suspend fun PointerInputScope.detectTerminalMouse(
    cellW: Float,
    cellH: Float,
    onShowKeyboard: () -> Unit,
    onTap: (Int, Int) -> Unit,
    onWheel: (Int, Int, Boolean) -> Unit,
    onSelectStart: (Int, Int) -> Unit,
    onSelectMove: (Int, Int) -> Unit,
    onSelectEnd: () -> Unit,
) {
    awaitEachGesture {
        // Taps and selection starts report the cell where the finger first touched.
        val down = awaitFirstDown(requireUnconsumed = false)
        val startPos = down.position
        val startRow = (startPos.y / cellH).toInt()
        val startCol = (startPos.x / cellW).toInt()
        val downTime = down.uptimeMillis
        // Movement up to this distance from the start still counts as a tap or long press.
        val touchSlop = viewConfiguration.touchSlop
        var lastY = startPos.y
        var lastCell = Pair(startRow, startCol)
        var isLongPress = false
        var isScrolling = false
        var scrollAccum = 0f
        while (true) {
            val event = awaitPointerEvent()
            // A second pointer ends the gesture with no callback, which leaves it to the pinch
            // detector.
            if (event.changes.size > 1) break
            // If the first pointer is no longer in the event, the gesture ends with no callback.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.pressed) {
                // After a long press, drags report the new cell only when it changes.
                if (isLongPress) {
                    val cell = (change.position.y / cellH).toInt() to (change.position.x / cellW).toInt()
                    if (cell != lastCell) { onSelectMove(cell.first, cell.second); lastCell = cell }
                } else {
                    val dist = (change.position - startPos).getDistance()
                    if (isScrolling) {
                        // Drag distance adds up across events. A 30 px downward drag sends two
                        // wheel-up steps and keeps 6 px for later.
                        val deltaY = change.position.y - lastY
                        lastY = change.position.y
                        scrollAccum += deltaY
                        val srow = (change.position.y / cellH).toInt()
                        val scol = (change.position.x / cellW).toInt()
                        // A downward drag (positive delta) sends wheel up, and an upward drag
                        // sends wheel down.
                        while (scrollAccum >= SCROLL_STEP) { onWheel(srow, scol, true); scrollAccum -= SCROLL_STEP }
                        while (scrollAccum <= -SCROLL_STEP) { onWheel(srow, scol, false); scrollAccum += SCROLL_STEP }
                    } else if (dist > touchSlop) {
                        lastY = change.position.y
                        isScrolling = true
                    } else {
                        // The 400 ms check runs only when an event arrives within the slop, so a
                        // perfectly still finger is recognised at its next event.
                        if (change.uptimeMillis - downTime >= 400) {
                            isLongPress = true
                            onSelectStart(startRow, startCol)
                        }
                    }
                }
            } else {
                // On release, a long press ends the selection, and a tap shows the keyboard and
                // then clicks the start cell. A scroll ends with no callback.
                if (isLongPress) onSelectEnd() else if (!isScrolling) { onShowKeyboard(); onTap(startRow, startCol) }
                break
            }
        }
    }
}
