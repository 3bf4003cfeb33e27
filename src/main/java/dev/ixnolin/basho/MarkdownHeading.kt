package dev.ixnolin.basho

/** 1 見出し。index は元の item 列での位置（0 始まり）。 */
data class MarkdownHeading(
    val index: Int,
    val level: Int,
    val text: String,
) {
    /** シート表示用ラベル: L1 なし、L2=1 字下げ、…、L4=3 字下げ。 */
    val label: String get() = "\u3000".repeat(level - 1) + text
}
