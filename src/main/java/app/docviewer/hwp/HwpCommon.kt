/*
 * Helpers that the HWP 5.x and HWPX contexts share: line widths, colours and table column widths.
 */
package app.docviewer.hwp

import app.docviewer.api.Border

/** The four sides of a border/fill definition and its solid fill colour (0 for none). */
internal data class HwpBorderFill(
    val left: Border?,
    val right: Border?,
    val top: Border?,
    val bottom: Border?,
    val fill: Int
)

internal object HwpCommon {
    /** HWP's line widths in mm, indexed by the width code 0..15. */
    val BORDER_MM = floatArrayOf(
        0.1f, 0.12f, 0.15f, 0.2f, 0.25f, 0.3f, 0.4f, 0.5f,
        0.6f, 0.7f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f, 5.0f
    )

    /** HWP's 0x00BBGGRR to opaque 0xFFRRGGBB. */
    fun colorRef(v: Int): Int =
        (0xFF shl 24) or ((v and 0xFF) shl 16) or (v and 0xFF00) or ((v shr 16) and 0xFF)

    /**
     * Gives every column still at 0 a width: first from the spanning cells (col, colSpan, width)
     * that cover it, whose width less the known columns is shared among the unknown ones; then an
     * equal share of what [tableWidth] leaves.
     */
    fun fillColumnWidths(widths: FloatArray, spans: List<Triple<Int, Int, Float>>, tableWidth: Float) {
        for ((col, span, w) in spans.sortedBy { it.second }) {
            val covered = (col until minOf(col + span, widths.size))
            val unknown = covered.count { widths[it] <= 0f }
            val rest = w - covered.sumOf { widths[it].toDouble() }.toFloat()
            if (unknown > 0 && rest > 0f) covered.filter { widths[it] <= 0f }.forEach { widths[it] = rest / unknown }
        }
        val unknown = widths.count { it <= 0f }
        val rest = tableWidth - widths.sum()
        if (unknown > 0 && rest > 0f) for (i in widths.indices) if (widths[i] <= 0f) widths[i] = rest / unknown
    }
}
