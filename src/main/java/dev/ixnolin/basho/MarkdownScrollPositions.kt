/*
 * Remembers a scroll offset per path inside one string, newest first: position reads a path's
 * offset, and saved returns the rewritten string, which the caller must store; both parse it
 * through entries.
 */
package dev.ixnolin.basho

/**
 * Markdown 表示の閲覧位置メモリ。
 * 「<scrollY>\t<path>」行の TSV、新しい順。
 */
object MarkdownScrollPositions {
    const val LIMIT = 50

    /** path の保存済み scrollY、未保存 null。 */
    fun position(
        raw: String,
        path: String,
    ): Double? = entries(raw).firstOrNull { it.first == path }?.second

    /** path を先頭へ、scrollY を置換、重複排除、limit まで。 */
    fun saved(
        raw: String,
        path: String,
        y: Double,
        limit: Int = LIMIT,
    ): String =
        (listOf(path to y) + entries(raw).filter { it.first != path })
            .take(limit)
            .joinToString("\n") { (p, yy) -> "$yy\t$p" }

    private fun entries(raw: String): List<Pair<String, Double>> =
        raw.split("\n").mapNotNull { line ->
            val t = line.indexOf('\t')
            if (t < 0) return@mapNotNull null
            // Splits at the first tab, so a line of 120.5, a tab, then docs/a.md yields
            // (docs/a.md, 120.5); lines with no tab or a non-numeric offset, including the one
            // line an empty string gives, are dropped.
            line.substring(0, t).toDoubleOrNull()?.let { line.substring(t + 1) to it }
        }
}
