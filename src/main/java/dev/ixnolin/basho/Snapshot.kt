/*
 * Reads terminal cells by row and column from a flat IntArray, where each cell takes four
 * consecutive ints after a two-int header.
 */
package dev.ixnolin.basho

/**
 * Int 配列で表した端末画面のスナップショット。
 * 配列レイアウト: [rows, cols, (cp, attr, fg, bg) × rows × cols]
 */
class Snapshot(private val data: IntArray) {
    val rows   = data[0]
    val cols   = data[1]
    private val base = 2

    /**
     * For cols 80, the cell at r 1, c 2 starts at 2 + 82 × 4 = 330; r and c are not checked
     * against rows and cols.
     */
    fun codePoint(r: Int, c: Int): Int = data[base + (r * cols + c) * 4 + 0]
    fun attrs(r: Int, c: Int):     Int = data[base + (r * cols + c) * 4 + 1]
    fun fg(r: Int, c: Int):        Int = data[base + (r * cols + c) * 4 + 2]
    fun bg(r: Int, c: Int):        Int = data[base + (r * cols + c) * 4 + 3]

    companion object {
        /**
         * Each flag is a separate bit, so a cell's attrs value can combine several of them, tested
         * with and.
         */
        const val ATTR_WIDE      = 1
        const val ATTR_BOLD      = 2
        const val ATTR_ITALIC    = 4
        const val ATTR_UNDERLINE = 8
        const val ATTR_REVERSE   = 16
        const val ATTR_DIM       = 32
    }
}
