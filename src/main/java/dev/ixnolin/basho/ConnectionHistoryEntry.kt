/*
 * One remembered connection target; secretKey joins host, port and username with '|', as in
 * "h|22|u".
 */
package dev.ixnolin.basho

data class ConnectionHistoryEntry(
    val host: String,
    val port: Int,
    val username: String,
    val savePassword: Boolean = false
) {
    val displayName: String get() = "$username@$host:$port"
    val secretKey: String get() = "$host|$port|$username"
}
