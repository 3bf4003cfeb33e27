/*
 * Runs "herdr pane list" as a one-shot command and returns its raw output, or an empty string on
 * any throwable.
 */
package dev.ixnolin.basho

fun fetchHerdrPanes(
    host: String, username: String, homeDir: String,
    port: String, password: String, keyPEM: String
): String {
    return try {
        // An unparsable port falls back to 22; an empty password and a blank key become null.
        BashoKit.nativeRunCommand(
            host, port.toIntOrNull() ?: 22, username.trim(),
            password.ifEmpty { null },
            keyPEM.ifBlank { null },
            homeDir,
            "herdr pane list"
        )
    } catch (_: Throwable) { "" }
}
