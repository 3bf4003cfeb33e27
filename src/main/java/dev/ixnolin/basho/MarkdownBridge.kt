package dev.ixnolin.basho

object MarkdownBridge {
    /**
     * copy 受信値の解釈。
     * @param body 受信した本文。末尾の改行を落とし、空なら null を返す。
     */
    fun copyText(body: String): String? {
        return body.trimEnd('\n', '\r').ifEmpty { null }
    }

    /** restore の arg 正規化。
     *  null / 非有限 / 負数は null に倒す。 */
    fun restoreArg(y: Double?): Int? {
        if (y == null || !y.isFinite() || y < 0) return null
        // Math.round rounds half up, so 2.5 gives 3 and 2.4 gives 2.
        return Math.round(y).toInt()
    }

    /** 混在 item を正規化し型不正・欠損を除外する。 */
    fun headings(items: List<Pair<Int?, String?>>): List<MarkdownHeading> =
        items.mapIndexedNotNull { index, (level, rawTitle) ->
            when (level) {
                null -> null
                in 1..4 -> run {
                    // A null title counts as empty and is dropped. index keeps the original
                    // position, so dropped items leave gaps.
                    val trimmed = rawTitle.orEmpty().trim()
                    if (trimmed.isEmpty()) null else MarkdownHeading(index = index, level = level, text = trimmed)
                }
                else -> null
            }
        }
}
