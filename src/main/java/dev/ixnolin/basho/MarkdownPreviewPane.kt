/*
 * Shows a markdown file read from the SSH host of the current Session in a WebView preview, with a
 * path bar, recent-path buttons, an error banner and a heading menu. fetchMarkdown reads the file
 * off the main thread and, on success, stores the path, restore offset and text in Compose state.
 * An effect then passes the text to the page's bashoRender once onPageFinished has marked the page
 * ready. The page reports back through the BashoAndroid interface into handleBridge, which copies
 * text, saves scroll offsets per path, lists headings, or starts sendImages to fetch images in
 * batches and inject them as data URLs. Scroll offsets and recent paths persist in one
 * SharedPreferences file.
 */
package dev.ixnolin.basho

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@Composable
fun MarkdownPreviewPane(
    initialPath: String? = null,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts with the built-in welcome text, so the page has something to render before any file
    // is opened.
    var markdown by remember { mutableStateOf(welcomeMarkdown) }
    var pathInput by remember { mutableStateOf("") }
    var isFetching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    var pageReady by remember { mutableStateOf(false) }
    // Holds the last text sent to the page. The render effect compares against it, so the same
    // text is never rendered twice in a row.
    var lastRendered by remember { mutableStateOf<String?>(null) }
    var currentPath by remember { mutableStateOf<String?>(null) }
    // Re-read when a file opens, since only successful opens change the stored list.
    var recentPaths by remember(currentPath) { mutableStateOf(loadRecentPaths(context)) }
    // Scroll offset loaded for the path just opened. It is read when the next render call is
    // built.
    var restoreY by remember { mutableStateOf<Double?>(null) }
    var headings by remember { mutableStateOf<List<MarkdownHeading>>(emptyList()) }
    var menuExpanded by remember { mutableStateOf(false) }
    // Holds the running image fetch, so a new bashoImages request can cancel the previous one.
    var imageJob by remember { mutableStateOf<Job?>(null) }

    // Runs on first composition and again whenever initialPath changes. It fills the path bar
    // first, so the field shows what is being opened.
    LaunchedEffect(initialPath) {
        if (initialPath != null) {
            pathInput = initialPath
            fetchMarkdown(scope, pathInput, { error = it }, { isFetching = it },
                context, { restoreY = it }, { currentPath = it },
                { markdown = it })
        }
    }

    // Resolves image sources against the open file's path and answers every source exactly once,
    // with either bashoSetImage or bashoImageFailed.
    fun sendImages(srcsJson: JSONArray) {
        imageJob?.cancel()
        val basePath = currentPath
        if (basePath == null) {
            // Without an open file there is no base path for relative sources, so every requested
            // source is reported as failed.
            failImages(webViewRef, List(srcsJson.length()) { srcsJson.optString(it) })
            return
        }
        imageJob = scope.launch {
            // The native plan splits the sources into "rejected" ones and "paths" to read. The
            // same plan string is later passed to readImageBatch with a start index.
            val planJson = BashoKit.nativeMarkdownImagePlan(basePath, srcsJson.toString())
            // A plan that does not parse as a JSON object ends the job here.
            val plan = try { JSONObject(planJson) } catch (_: Exception) { return@launch }
            val rejected = plan.optJSONArray("rejected") ?: JSONArray()
            failImages(webViewRef, List(rejected.length()) { rejected.optString(it) })
            val paths = plan.optJSONArray("paths")
            val total = paths?.length() ?: 0
            // Reads in steps of IMAGE_CHUNK. With 19 paths, start takes 0, 8 and 16, so there are
            // three batches.
            for (start in 0 until total step IMAGE_CHUNK) {
                val batch = withContext(Dispatchers.IO) { readImageBatch(planJson, start) }
                // This runs after every IO batch. isActive turns false when a later sendImages
                // cancels this job, and the path check covers opening a different file meanwhile.
                if (!isActive || currentPath != basePath) return@launch // navigation moved on
                // A batch that is not a JSON array, including the "" returned on a native failure,
                // produces no updates for those images.
                val results = try { JSONArray(batch) } catch (_: Exception) { JSONArray() }
                for (i in 0 until results.length()) {
                    val obj = results.optJSONObject(i) ?: continue
                    // JSONObject.quote produces a double-quoted, escaped string literal, so src
                    // and the data URL can be spliced into the JS source.
                    val src = JSONObject.quote(obj.optString("src"))
                    val js = if (obj.has("dataURL")) {
                        val dataURL = JSONObject.quote(obj.optString("dataURL"))
                        "window.bashoSetImage($src, $dataURL)"
                    } else {
                        "window.bashoImageFailed($src)"
                    }
                    webViewRef?.evaluateJavascript(js, null)
                }
            }
        }
    }

    // Receives calls from the page. jsonArg holds a single JSON value whose expected type depends
    // on name, and any mismatch returns without effect.
    fun handleBridge(name: String, jsonArg: String) {
        // nextValue yields a String, Number, JSONArray, JSONObject or Boolean, depending on the
        // first token. For example, "[\"a.png\"]" yields a JSONArray. Unparseable input drops the
        // message.
        val arg = try { JSONTokener(jsonArg).nextValue() } catch (_: Exception) { return }
        when (name) {
            "bashoCopy" -> {
                // Only a string argument is copied, and only if MarkdownBridge.copyText returns
                // non-null.
                val text = (arg as? String)?.let { MarkdownBridge.copyText(it) } ?: return
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("basho", text))
            }
            "bashoImages" -> sendImages(arg as? JSONArray ?: return)
            "bashoScroll" -> {
                val path = currentPath ?: return
                // The saved offset is stored in the one preference string that maps paths to
                // offsets, through MarkdownScrollPositions.
                val y = (arg as? Number)?.toDouble() ?: return
                saveScrollPositions(context,
                    MarkdownScrollPositions.saved(loadScrollPositions(context), path, y))
            }
            "bashoHeadings" -> {
                val items = arg as? JSONArray ?: return
                // Each item becomes a (level, text) pair. Any field that is missing or has the
                // wrong type becomes null, and MarkdownBridge.headings decides what to keep.
                headings = MarkdownBridge.headings((0 until items.length()).map { i ->
                    val obj = items.optJSONObject(i)
                    (obj?.opt("level") as? Int) to (obj?.opt("text") as? String)
                })
            }
        }
    }

    // The WebView factory runs once, so the JS interface calls through this holder to reach the
    // handleBridge of the latest composition.
    val currentBridge = rememberUpdatedState(::handleBridge)

    // Apply content changes after the page is ready.
    LaunchedEffect(markdown, pageReady) {
        // The effect is keyed only on markdown and pageReady, so it runs again when onPageFinished
        // sets pageReady.
        val wv = webViewRef ?: return@LaunchedEffect
        if (!pageReady || markdown == lastRendered) return@LaunchedEffect
        lastRendered = markdown
        wv.evaluateJavascript(renderJSCall(markdown, restoreY), null)
    }

    // The safeDrawing insets keep the bar and preview clear of system bars and cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .background(MaterialTheme.colorScheme.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close only calls onClose. No state here is saved or reset first.
            TextButton(onClick = onClose) { Text("Close") }
            // The Go key fetches even when the field is blank. fetchMarkdown then returns early on
            // the trimmed empty path.
            OutlinedTextField(
                value = pathInput,
                onValueChange = { pathInput = it },
                modifier = Modifier.weight(1f),
                enabled = !isFetching,
                placeholder = { Text("remote/path/to/file.md") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = {
                    fetchMarkdown(scope, pathInput, { error = it }, { isFetching = it },
                        context, { restoreY = it }, { currentPath = it },
                        { markdown = it })
                }),
                singleLine = true,
            )
            // This button is disabled for blank input and during a fetch, unlike the Go key.
            Button(
                onClick = {
                    fetchMarkdown(scope, pathInput, { error = it }, { isFetching = it },
                        context, { restoreY = it }, { currentPath = it },
                        { markdown = it })
                },
                modifier = Modifier.padding(start = 8.dp),
                enabled = !isFetching && pathInput.isNotBlank(),
            ) { Text(if (isFetching) "..." else "Open") }
            // The menu appears only after the page has reported at least one heading.
            if (headings.isNotEmpty()) {
                Box {
                    TextButton(onClick = { menuExpanded = true }) { Text("TOC") }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each entry is indented two spaces per level above 1. Level 3 gets four
                        // spaces, and a level of 0 or below gets none.
                        headings.forEach { heading ->
                            DropdownMenuItem(
                                text = { Text("${"  ".repeat((heading.level - 1).coerceAtLeast(0))}${heading.text}") },
                                onClick = {
                                    webViewRef?.evaluateJavascript(
                                        "window.bashoScrollToHeading(${heading.index})", null)
                                    menuExpanded = false
                                },
                            )
                        }
                    }
                }
            }
        }
        // Shows recent paths as a horizontally scrolling row, most recent first, in the order
        // pushRecent stores them.
        if (recentPaths.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (p in recentPaths) {
                    TextButton(
                        onClick = {
                            pathInput = p
                            fetchMarkdown(scope, pathInput, { error = it }, { isFetching = it },
                                context, { restoreY = it }, { currentPath = it },
                                { markdown = it })
                        },
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)),
                        enabled = !isFetching,
                    ) { Text(p, style = MaterialTheme.typography.labelMedium) }
                }
            }
        }
        // A failed fetch sets this message, and the next fetch clears it.
        error?.let { message ->
            Text(
                message,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The update block stores the created view in webViewRef, which effects and callbacks use
        // to run JS.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // JavaScript has to be enabled for bashoRender and the bridge calls to work.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // This exposes the interface to page scripts as window.BashoAndroid.
                    addJavascriptInterface(
                        MarkdownJsInterface { name, json -> currentBridge.value(name, json) },
                        "BashoAndroid",
                    )
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Nothing sets pageReady back to false, so it becomes true after the
                            // first load finishes.
                            pageReady = true
                        }
                    }
                    loadUrl("${PREVIEW_ASSET_PREFIX}index.html")
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
            update = { view -> webViewRef = view },
        )
    }
}

/**
 * Its callbacks write the pane's state, so this function can live outside the composable.
 */
private fun fetchMarkdown(
    scope: CoroutineScope,
    pathInput: String,
    setError: (String?) -> Unit,
    setFetching: (Boolean) -> Unit,
    context: Context,
    setRestoreY: (Double?) -> Unit,
    setCurrentPath: (String?) -> Unit,
    setMarkdown: (String) -> Unit,
) {
    val path = pathInput.trim()
    // A path that is empty after trimming causes no fetch, no error and no state change.
    if (path.isEmpty()) return
    setError(null)
    setFetching(true)
    scope.launch {
        // Runs the blocking native read on the IO dispatcher. setFetching(false) follows on the
        // scope's dispatcher, whether or not the read succeeded.
        val raw = withContext(Dispatchers.IO) { readMarkdownRaw(path) }
        setFetching(false)
        // An empty or malformed reply becomes an empty object, which has no "ok" and so falls into
        // the error branch.
        val obj = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
        if (obj.optBoolean("ok")) {
            // restoreY is set before the markdown, so the render call built for the new text uses
            // this path's saved offset.
            setRestoreY(MarkdownScrollPositions.position(loadScrollPositions(context), path))
            setCurrentPath(path)
            setMarkdown(obj.optString("md", ""))
            // There is no suspension between these calls, so the currentPath change re-keys
            // recentPaths at the next recomposition. apply() has already updated the in-memory
            // preferences by then, so the new path is included.
            pushRecent(context, path)
        } else {
            // When the reply has no "error" field, a fixed fallback message is shown.
            setError(obj.optString("error", "不明なエラー"))
        }
    }
}

// A native failure becomes "", as in fetchHerdrPanes.
private fun readMarkdownRaw(path: String): String = try {
    // The connection fields are read from Session each time this runs, so a fetch uses whatever
    // connection is current.
    BashoKit.nativeFetchMarkdown(Session.connHost, Session.connPort, Session.connUser,
        Session.connPassword, Session.connKeyPEM, Session.connHomeDir, path) ?: ""
} catch (_: Throwable) { "" }

/**
 * planJson and start pick which slice of the plan's paths the native side reads, with IMAGE_CHUNK
 * as the batch size.
 */
private fun readImageBatch(planJson: String?, start: Int): String = try {
    BashoKit.nativeFetchMarkdownImages(Session.connHost, Session.connPort, Session.connUser,
        Session.connPassword, Session.connKeyPEM, Session.connHomeDir, planJson, start, IMAGE_CHUNK) ?: ""
} catch (_: Throwable) { "" }

private fun failImages(webViewRef: WebView?, srcs: List<String>) {
    for (src in srcs) {
        webViewRef?.evaluateJavascript(
            "window.bashoImageFailed(${JSONObject.quote(src)})", null)
    }
}

// Builds the render call; the markdown is quoted as a JS string via a one-element JSON array.
private fun renderJSCall(markdown: String, restoreY: Double?): String {
    // For the markdown a"b, wrapped is ["a\"b"], and the substring below is "a\"b".
    val wrapped = JSONArray().put(markdown).toString()
    // If the output does not have the expected bracket shape, an empty script is returned instead.
    if (wrapped.length < 2 || !wrapped.startsWith("[") || !wrapped.endsWith("]")) return ""
    val quoted = wrapped.substring(1, wrapped.length - 1)
    // If restoreArg gives null, the page receives a single argument and no offset to restore.
    val y = MarkdownBridge.restoreArg(restoreY)
    return if (y != null) {
        "window.bashoRender($quoted, $y)"
    } else {
        "window.bashoRender($quoted)"
    }
}

/**
 * This returns "" when nothing has been stored yet.
 */
private fun loadScrollPositions(context: Context): String =
    context.getSharedPreferences(MD_PREFS, Context.MODE_PRIVATE).getString(MD_SCROLL_KEY, "") ?: ""

private fun saveScrollPositions(context: Context, raw: String) {
    context.getSharedPreferences(MD_PREFS, Context.MODE_PRIVATE).edit()
        .putString(MD_SCROLL_KEY, raw).apply()
}

private fun loadRecentPaths(context: Context): List<String> {
    val raw = context.getSharedPreferences(MD_PREFS, Context.MODE_PRIVATE).getString(MD_RECENT_KEY, "") ?: ""
    // Empty segments are dropped, so a missing or empty value gives an empty list.
    return raw.split("\n").filter { it.isNotEmpty() }
}

// Moves the path to the front and keeps at most MD_RECENT_MAX entries.
private fun pushRecent(context: Context, path: String) {
    // For stored [b, a, c], pushing a gives [a, b, c]. With 20 stored entries and a new path, the
    // oldest entry is dropped.
    val list = loadRecentPaths(context).toMutableList()
    list.remove(path)
    list.add(0, path)
    val kept = list.take(MD_RECENT_MAX)
    context.getSharedPreferences(MD_PREFS, Context.MODE_PRIVATE).edit()
        .putString(MD_RECENT_KEY, kept.joinToString("\n")).apply()
}

/**
 * Both the scroll offsets and the recent paths live in this one preference file, under separate
 * keys.
 */
private const val MD_PREFS = "basho"
private const val MD_SCROLL_KEY = "mdViewer.scrollPositions"
private const val MD_RECENT_KEY = "mdViewer.recentPaths"
private const val MD_RECENT_MAX = 20
/**
 * Number of images read per native call. Results are injected after each batch.
 */
private const val IMAGE_CHUNK = 8
private const val PREVIEW_ASSET_PREFIX = "file:///android_asset/WebResources/"

/**
 * Shown until the first successful open. It includes a mermaid block and a table, which exercise
 * the page's renderer.
 */
private val welcomeMarkdown = """
# basho markdown preview

上のバーにパスを入力して SSH 先の markdown を開く。

- `~/.claude/plans/plan-foo.md`
- `~/.claude/specs/spec-bar.md`
- `/etc/motd`

```mermaid
graph LR
  A[パス入力] --> B[SSH runCommand]
  B --> C["cat | base64"]
  C --> D[WebView 描画]
```

| 制限 | 値 |
|---|---|
| 最大サイズ | 10 MB |
| encoding | UTF-8 |
| 経路 | PTY+shell (SFTP は使わない) |
""".trimIndent()
