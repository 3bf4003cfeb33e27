/*
 * BASHO_SSH_PORT is read as property basho.ssh.port first, then environment, then default.
 */
package dev.ixnolin.basho.stubs

import java.io.File

/**
 * The settings of the local host that stubs/host.sh makes (environment variables or system
 * properties, with the script's defaults), read by the tests and the start.
 */
object StubHost {
    private fun setting(name: String, default: String): String =
        System.getProperty(name.lowercase().replace('_', '.')) ?: System.getenv(name) ?: default

    val host = setting("BASHO_SSH_HOST", "127.0.0.1")
    val port = setting("BASHO_SSH_PORT", "2222").toInt()
    val user = setting("BASHO_SSH_USER", "basho")
    val password = setting("BASHO_SSH_PASSWORD", "basho-pass")
    val keyPath = setting("BASHO_SSH_KEY", "/tmp/basho-host/id_ed25519")

    val home: File get() = File("/home/$user")
    /** The herdr stand-in's state file. */
    val herdrState: File get() = File(home, ".herdr-state.json")
}
