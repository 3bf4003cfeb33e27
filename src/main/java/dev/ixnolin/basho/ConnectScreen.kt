/*
 * Draws the connection form for a remote terminal and starts the native session that the rest of
 * the app reaches through Session. Form values live in remembered Compose state. attemptConnect
 * validates the host and user, records the history entry and, if asked, stores the password. For
 * Mosh it then connects at once; for SSH or ET it first fetches herdr panes on an IO thread. When
 * parseHerdrGroups finds workspaces, a dialog lets the user connect into one or connect plainly.
 * performConnect replaces any earlier native session and raises the connecting flag, and an effect
 * keyed on that flag polls the native state until it reports connected or closed.
 */
package dev.ixnolin.basho

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The screen never navigates by itself: onConnected is called from the polling effect once the
 * native state reaches connected, and the caller decides what happens next.
 */
@Composable
fun ConnectScreen(onConnected: () -> Unit) {
    val context = LocalContext.current
    // This path to the app's private files directory goes to fetchHerdrPanes and nativeConnect,
    // and is stored in Session.connHomeDir.
    val homeDir = context.filesDir.absolutePath

    var host by remember { mutableStateOf("") }
    // The port is kept as text for the field. Every reader parses it with toIntOrNull and falls
    // back to 22, so an empty field connects on 22.
    var port by remember { mutableStateOf("22") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This flag decides two things: whether attemptConnect writes the password to PasswordStore,
    // and whether applyEntry reads it back for an entry.
    var savePassword by remember { mutableStateOf(false) }
    var keyPEM by remember { mutableStateOf("") }
    // The switch callbacks clear the other mode when one is turned on. If both flags are still
    // true, attemptConnect checks useMosh first, so Mosh takes precedence.
    var useET by remember { mutableStateOf(false) }   // false = SSH, true = ET
    var useMosh by remember { mutableStateOf(false) } // Mosh経由で接続
    // performConnect parses this and falls back to 2022 when the field is empty.
    var etServerPort by remember { mutableStateOf("2022") }
    var etterminalPath by remember { mutableStateOf("etterminal") }
    // This becomes true only through performConnect's setConnecting, after the native connect call
    // returns without throwing. It is the key of the polling LaunchedEffect below.
    var connecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var history by remember { mutableStateOf<List<ConnectionHistoryEntry>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // 接続前に取得したherdrのワークスペース一覧と、その選択ダイアログの状態
    var checkingHerdr by remember { mutableStateOf(false) }
    var herdrGroups by remember { mutableStateOf<List<HerdrGroup>>(emptyList()) }
    var showHerdrPicker by remember { mutableStateOf(false) }

    // Copies a history entry into the form. The password is loaded under entry.secretKey only when
    // the entry was saved with savePassword; otherwise it is cleared, so a password typed for
    // another host is not kept. keyPEM and the ET and Mosh switches are left as they are.
    fun applyEntry(entry: ConnectionHistoryEntry) {
        host = entry.host
        port = entry.port.toString()
        username = entry.username
        savePassword = entry.savePassword
        password = if (entry.savePassword) {
            PasswordStore.load(context, entry.secretKey) ?: ""
        } else {
            ""
        }
    }

    // Host and user are trimmed here. A blank field returns silently, without setting an error, so
    // the button press simply does nothing.
    fun attemptConnect() {
        val h = host.trim()
        val u = username.trim()
        if (h.isEmpty() || u.isBlank()) return

        // The list returned by record replaces history, so the history rows on screen update right
        // away.
        history = ConnectionHistoryStore.record(
            context,
            host = h,
            port = port.toIntOrNull() ?: 22,
            username = u,
            savePassword = savePassword,
        )

        // This entry is built only to derive secretKey, the same key applyEntry loads with. Its
        // port uses the same 22 fallback as record.
        val entry = ConnectionHistoryEntry(h, port.toIntOrNull() ?: 22, u)
        // The password is only ever saved here; with the box unchecked no PasswordStore call is
        // made.
        if (savePassword) {
            PasswordStore.save(context, entry.secretKey, password)
        }

        // kind: 0 = SSH, 1 = ET, 2 = Mosh
        val connectKind = if (useMosh) BashoKit.KIND_MOSH else if (useET) BashoKit.KIND_ET else BashoKit.KIND_SSH

        // Mosh skips the herdr probe entirely and connects with no startup command.
        if (connectKind == BashoKit.KIND_MOSH) {
            performConnect(
                host = host,
                port = port,
                username = username,
                password = password,
                keyPEM = keyPEM,
                homeDir = homeDir,
                kind = connectKind,
                etServerPort = etServerPort,
                etterminalPath = etterminalPath,
                startupCommand = null,
                onConnectError = { error = it },
                setConnecting = { connecting = it },
            )
            // This return keeps the herdr probe below from also running for Mosh.
            return
        }

        // SSH/ET接続時は先にherdrのペイン一覧を取得し、ワークスペースがあれば選択ダイアログを出す。
        // 無ければそのまま接続する。
        checkingHerdr = true
        // Clears any earlier error before the probe, so an old failure message does not stay on
        // screen during a new attempt.
        error = null
        // rememberCoroutineScope is tied to this composition, so the probe is cancelled if the
        // screen leaves composition.
        scope.launch {
            // fetchHerdrPanes runs on Dispatchers.IO and takes the trimmed host and user but the
            // raw port text.
            val json = withContext(Dispatchers.IO) {
                fetchHerdrPanes(h, u, homeDir, port, password, keyPEM)
            }
            // parseHerdrGroups returns an empty list for any reply without usable JSON, and that
            // sends the flow to the plain connect in the else branch.
            val groups = parseHerdrGroups(json)
            // After withContext the coroutine is back on the scope's dispatcher, so these state
            // writes happen outside the IO thread.
            checkingHerdr = false
            if (groups.isNotEmpty()) {
                herdrGroups = groups
                showHerdrPicker = true
            } else {
                performConnect(
                    host = host,
                    port = port,
                    username = username,
                    password = password,
                    keyPEM = keyPEM,
                    homeDir = homeDir,
                    kind = connectKind,
                    etServerPort = etServerPort,
                    etterminalPath = etterminalPath,
                    startupCommand = null,
                    onConnectError = { error = it },
                    setConnecting = { connecting = it },
                )
            }
        }
    }

    // 履歴を読み込み、先頭のエントリを入力欄に反映する
    LaunchedEffect(Unit) {
        // Runs once per composition of the screen: loads stored history and fills the form from
        // the first entry, if there is one.
        history = ConnectionHistoryStore.load(context)
        history.firstOrNull()?.let { applyEntry(it) }
    }

    // 接続成功の検知: 接続中は200ms間隔でnativeState()をポーリングし、
    // connected(2)になったらonConnectedを呼ぶ。失敗(3)ならエラーを表示する。
    LaunchedEffect(connecting) {
        // The effect restarts whenever connecting changes. When it is false it returns at once,
        // which is how setting it false in the closed branch ends polling.
        if (!connecting) return@LaunchedEffect
        // Waits one interval before the first read, giving nativeConnect time to move the state
        // forward.
        delay(200)
        while (true) {
            // Session.ptr is read on each pass, so polling follows whichever session
            // performConnect last created.
            val state = BashoKit.nativeState(Session.ptr)
            when (state) {
                // connectionState is written before onConnected runs. connecting stays true, so
                // the button remains disabled after a successful connect.
                BashoKit.STATE_CONNECTED -> { Session.connectionState.value = BashoKit.STATE_CONNECTED; onConnected(); return@LaunchedEffect }
                BashoKit.STATE_CLOSED -> {
                    Session.connectionState.value = BashoKit.STATE_CLOSED
                    // nativeLastError can return null, in which case a generic failure message is
                    // shown.
                    error = BashoKit.nativeLastError(Session.ptr) ?: "接続に失敗しました"
                    // Resetting connecting re-enables the button and restarts this effect, which
                    // then exits at its first check.
                    connecting = false
                    return@LaunchedEffect
                }
                else -> Unit
            }
            // Any other state keeps polling every 200 ms; there is no timeout, so this loop runs
            // until connected or closed is reported.
            delay(200)
        }
    }

    // The form scrolls vertically, so fields and the herdr dialog trigger stay reachable on short
    // screens or with the keyboard open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        Text("basho", style = MaterialTheme.typography.headlineLarge)
        Text("SSH terminal \u2014 Swift core on Android", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))

        // The history block is hidden when empty. Tapping a row only fills the form through
        // applyEntry; it does not connect.
        if (history.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("履歴", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                history.forEach { entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { applyEntry(entry) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(entry.displayName, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        OutlinedTextField(host, { host = it }, label = { Text(stringResource(R.string.connect_host)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Non-digit characters are dropped as they are typed or pasted, so "22a" becomes "22". The
        // ET port field below uses the same filter.
        OutlinedTextField(port, { port = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.connect_port)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(username, { username = it }, label = { Text(stringResource(R.string.connect_username)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it }, label = { Text(stringResource(R.string.connect_password)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        // The whole row toggles savePassword, not just the checkbox.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { savePassword = !savePassword },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = savePassword, onCheckedChange = { savePassword = it })
            Text("パスワードを保存", style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedTextField(keyPEM, { keyPEM = it }, label = { Text(stringResource(R.string.connect_key_pem)) }, modifier = Modifier.fillMaxWidth(), minLines = 3)

        // ET経由接続スイッチ
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { useET = !useET },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Switch(
                checked = useET,
                onCheckedChange = { useET = it; if (it) useMosh = false },
            )
            Text("Eternal Terminal (ET) 経由で接続", style = MaterialTheme.typography.bodyMedium)
        }
        // The ET fields are shown only while ET is on, but their values are kept while hidden and
        // are always passed to performConnect.
        if (useET) {
            OutlinedTextField(
                etServerPort,
                { etServerPort = it.filter(Char::isDigit) },
                label = { Text(stringResource(R.string.connect_et_port)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                etterminalPath,
                { etterminalPath = it },
                label = { Text(stringResource(R.string.connect_et_path)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Mosh経由接続スイッチ
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { useMosh = !useMosh },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Switch(
                checked = useMosh,
                onCheckedChange = { useMosh = it; if (it) useET = false },
            )
            Text("Mosh (mobile shell) で接続", style = MaterialTheme.typography.bodyMedium)
        }
        if (useMosh) {
            Text("接続先に mosh-server が必要です (brew install mosh)。遅い回線に強い UDP 接続になります。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        // Disabled during the probe and while connecting, so a second attempt cannot start while
        // one is in flight.
        Button(
            onClick = { attemptConnect() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !connecting && !checkingHerdr,
        ) {
            Text(
                when {
                    checkingHerdr -> stringResource(R.string.connect_checking_herdr)
                    connecting -> "接続中…"
                    else -> stringResource(R.string.connect_button)
                }
            )
        }
        if (connecting || checkingHerdr) CircularProgressIndicator()

        // Dismissing by tapping outside only closes the dialog without connecting. The dismiss
        // button connects plainly. The confirm slot is empty because tapping a workspace row is
        // the confirmation. The kind is recomputed from useET alone.
        if (showHerdrPicker) {
            AlertDialog(
                onDismissRequest = { showHerdrPicker = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = {
                        showHerdrPicker = false
                        performConnect(
                            host = host,
                            port = port,
                            username = username,
                            password = password,
                            keyPEM = keyPEM,
                            homeDir = homeDir,
                            kind = if (useET) BashoKit.KIND_ET else BashoKit.KIND_SSH,
                            etServerPort = etServerPort,
                            etterminalPath = etterminalPath,
                            startupCommand = null,
                            onConnectError = { error = it },
                            setConnecting = { connecting = it },
                        )
                    }) {
                        Text(stringResource(R.string.connect_herdr_pick_plain))
                    }
                },
                title = { Text(stringResource(R.string.connect_herdr_pick_title)) },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Rows appear in the order parseHerdrGroups returns: groups with a focused
                        // pane first, then by workspace id descending.
                        herdrGroups.forEach { group ->
                            val firstPane = group.panes.firstOrNull()
                            // The directory shown comes from the group's first pane only; it is
                            // hidden when that pane reported no cwd.
                            val cwd = firstPane?.cwd
                            // 選んだワークスペースへフォーカスしてから herdr を起動する
                            val startupCommand = "herdr workspace focus ${group.workspaceId} ; herdr"
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        showHerdrPicker = false
                                        performConnect(
                                            host = host,
                                            port = port,
                                            username = username,
                                            password = password,
                                            keyPEM = keyPEM,
                                            homeDir = homeDir,
                                            kind = if (useET) BashoKit.KIND_ET else BashoKit.KIND_SSH,
                                            etServerPort = etServerPort,
                                            etterminalPath = etterminalPath,
                                            startupCommand = startupCommand,
                                            onConnectError = { error = it },
                                            setConnecting = { connecting = it },
                                        )
                                    }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // agent_statusの色見本
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(CircleShape)
                                        .background(herdrStatusColor(group.status)),
                                )
                                Spacer(Modifier.width(10.dp))
                                // The weight lets this text column take the remaining width, which
                                // pushes the focused label to the right edge.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(group.displayName, style = MaterialTheme.typography.bodyLarge)
                                    Text(
                                        "workspace ${group.workspaceId}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    if (cwd != null) {
                                        Text(
                                            cwd,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                                // When hasFocused is true the group is also sorted first by
                                // parseHerdrGroups.
                                if (group.hasFocused) {
                                    Text("表示中", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                },
            )
        }

        // Both the polling effect and performConnect's exception path write the error shown here.
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Host and username are trimmed inside, so callers may pass raw field text. A Throwable from any
 * native call is reported as e.toString(), and connecting is then never set, so polling does not
 * start.
 */
private fun performConnect(
    host: String,
    port: String,
    username: String,
    password: String,
    keyPEM: String,
    homeDir: String,
    kind: Int,
    etServerPort: String,
    etterminalPath: String,
    startupCommand: String?,
    onConnectError: (String) -> Unit,
    setConnecting: (Boolean) -> Unit,
) {
    val h = host.trim()
    if (h.isEmpty() || username.isBlank()) return
    try {
        // 既存のネイティブセッションを破棄してから作り直す
        if (Session.ptr != 0L) {
            BashoKit.nativeDestroy(Session.ptr)
            Session.ptr = 0L
        }
        // The conn fields get the same values and fallbacks that go to nativeConnect: port falls
        // back to 22, an empty password becomes null and a blank key becomes null.
        Session.connHost = h
        Session.connPort = port.toIntOrNull() ?: 22
        Session.connUser = username.trim()
        Session.connPassword = if (password.isNotEmpty()) password else null
        Session.connKeyPEM = if (!keyPEM.isBlank()) keyPEM else null
        Session.connHomeDir = homeDir
        // The new native session starts at an 80 by 24 size.
        Session.ptr = BashoKit.nativeCreate(80, 24)
        BashoKit.nativeConnect(
            Session.ptr,
            h,
            port.toIntOrNull() ?: 22,
            username.trim(),
            if (password.isNotEmpty()) password else null,
            if (!keyPEM.isBlank()) keyPEM else null,
            homeDir,
            kind,
            etServerPort.toIntOrNull() ?: 2022,
            etterminalPath,
            startupCommand,
        )
    } catch (e: Throwable) {
        onConnectError(e.toString())
        return
    }
    // This is reached only when no exception was thrown, and it starts the polling effect in
    // ConnectScreen.
    setConnecting(true)
}

/** herdrの応答から最初の`{`〜最後の`}`をJSONとして読み、ペインをワークスペースごとにまとめる。 */
private fun parseHerdrGroups(raw: String): List<HerdrGroup> {
    // Cutting from the first brace to the last drops any non-JSON text around the reply. For
    // example, "ok {...}\n" parses only the braced part.
    val start = raw.indexOf('{')
    val end = raw.lastIndexOf('}')
    // No brace, or a last closing brace before the first opening one, yields an empty list.
    if (start < 0 || end <= start) return emptyList()
    return try {
        // The reply must have result.panes. A missing key or bad JSON throws, and the throw is
        // caught below as an empty list.
        val panesJson = JSONObject(raw.substring(start, end + 1))
            .getJSONObject("result")
            .getJSONArray("panes")
        val panes = buildList {
            for (i in 0 until panesJson.length()) {
                val obj = panesJson.getJSONObject(i)
                // A pane without workspace_id gets "", and such panes are dropped when grouping.
                val workspaceId = obj.optString("workspace_id", "")
                val cwd = obj.optString("cwd", "").takeIf { it.isNotEmpty() }
                // focused is null when the key is absent, which keeps "not reported" apart from
                // false.
                val focused = if (obj.has("focused")) obj.optBoolean("focused") else null
                val status = obj.optString("agent_status", "").takeIf { it.isNotEmpty() }
                add(HerdrPane(workspaceId, cwd, focused, status))
            }
        }
        // groupBy keeps the first-seen order of panes inside each group, so a group's first pane
        // is the earliest one in the reply.
        val grouped = panes.groupBy { it.workspaceId }.filter { it.key.isNotEmpty() }
        // Ids are compared as strings. For example, unfocused groups "10", "9" and "2" sort as
        // "9", "2", "10".
        grouped.keys
            .map { HerdrGroup(it, grouped.getValue(it)) }
            .sortedWith(compareByDescending<HerdrGroup> { it.hasFocused }.thenByDescending { it.workspaceId })
    } catch (e: Exception) {
        // Any Exception during parsing gives an empty list, which makes the caller connect without
        // the picker.
        emptyList()
    }
}

/** herdrの agent_status に対応する色。 */
private fun herdrStatusColor(status: String?): Color =
    when (status) {
        "working" -> Color(0xFFFFCA28)
        "blocked" -> Color(0xFFEF5350)
        "idle" -> Color(0xFF66BB6A)
        else -> Color(0xFF9E9E9E)
    }
