package dev.ixnolin.basho

import androidx.compose.runtime.MutableState

fun fetchHerdrPaneList(
    h: String, u: String, homeDir: String,
    port: MutableState<String>, password: MutableState<String>, keyPEM: MutableState<String>
): String {
    // Any native failure becomes "", which callers cannot tell apart from empty output. An
    // unparsable port falls back to 22.
    return try {
        BashoKit.nativeRunCommand(
            h, port.value.toIntOrNull() ?: 22, u.trim(),
            password.value.ifEmpty { null },
            keyPEM.value.ifBlank { null },
            homeDir,
            "herdr pane list"
        )
    } catch (_: Throwable) { "" }
}
