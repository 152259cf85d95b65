/*
 * The viewer's flow model: sections of blocks (paragraphs, tables, pictures, shapes), paragraphs
 * of inlines, and the styles they carry. Sizes are in points; colours are opaque ARGB ints, and 0
 * means none.
 */
package app.docviewer.api

/**
 * One section: its page, its body and the page furniture. [footnotes] pairs a note's mark with
 * its body. [headerEven] and [footerEven] are null unless even pages differ; [hideHeaderFirst]
 * and [hideFooterFirst] are an empty list when the first page hides them. [pageHeaderHides] pairs
 * a body block index with hide bits (1 header, 2 footer, 4 master page, 8 border, 16 fill, 32
 * page number).
 */
data class Section(
    val page: PageSetup,
    val content: List<Block>,
    val header: List<Block>,
    val footer: List<Block>,
    val footnotes: List<Pair<String, List<Block>>>,
    val headerEven: List<Block>?,
    val footerEven: List<Block>?,
    val hideHeaderFirst: List<Block>?,
    val hideFooterFirst: List<Block>?,
    val pageHeaderHides: List<Pair<Int, Int>>,
    val hfChanges: List<HfChange>,
    val master: List<Block> = emptyList()
)

/** A header or footer that takes over from body block [atParaNo]; [apply] 0 both, 1 even, 2 odd pages. */
data class HfChange(val atParaNo: Int, val isHeader: Boolean, val apply: Int, val blocks: List<Block>)

/**
 * The page: margins hold the header and footer areas, which start at [headerTop] from the top
 * edge and end at [footerBottom] from the bottom edge. The defaults are an A4 page.
 */
data class PageSetup(
    val widthPt: Float = 595.28f,
    val heightPt: Float = 841.86f,
    val marginTop: Float = 99.2f,
    val marginBottom: Float = 85.04f,
    val marginLeft: Float = 85.04f,
    val marginRight: Float = 85.04f,
    val headerTop: Float = 56.68f,
    val footerBottom: Float = 42.52f,
    /** Image id of the page background. */
    val background: String? = null,
    val pageBorder: Border? = null,
    val columns: Int = 1,
    val columnGapPt: Float = 0f,
    val columnSeparator: Boolean = false
) {
    val contentWidth: Float get() = widthPt - marginLeft - marginRight
}

sealed class Block {
    data class Paragraph(val inlines: List<Inline>, val style: ParaStyle) : Block()

    object PageBreak : Block()

    data class Image(
        val imageId: String,
        val widthPt: Float,
        val heightPt: Float,
        val align: Align = Align.LEFT,
        val place: Place = Place.BLOCK,
        val crop: Crop? = null,
        val border: Border? = null,
        val angle: Float = 0f
    ) : Block()

    data class Table(
        val rows: List<TableRow>,
        val colWidths: List<Float>,
        val indent: Float = 0f,
        val align: Align = Align.LEFT,
        /** A text box drawn as a one-cell table. */
        val decorative: Boolean = false
    ) : Block()

    /** A drawn shape; [align] places its text, [anchor] the shape itself. A group holds [group]. */
    data class Shape(
        val kind: ShapeKind,
        val widthPt: Float,
        val heightPt: Float,
        val border: Border?,
        val fill: Int,
        val text: String = "",
        val textStyle: CharStyle = CharStyle.DEFAULT,
        val align: Align = Align.CENTER,
        val place: Place = Place.BLOCK,
        val anchor: Align = Align.LEFT,
        /** A line drawn from bottom left to top right. */
        val slash: Boolean = false,
        val rotateDeg: Float = 0f,
        val flipH: Boolean = false,
        val flipV: Boolean = false,
        val shadow: Boolean = false,
        val group: List<GroupPart> = emptyList()
    ) : Block()
}

sealed class Inline {
    data class Text(val text: String, val style: CharStyle) : Inline()
    data class Image(val imageId: String, val widthPt: Float, val heightPt: Float) : Inline()
    object LineBreak : Inline()
    object Tab : Inline()
    data class NoteRef(val id: String, val style: CharStyle) : Inline()
    data class Field(val kind: FieldKind, val style: CharStyle) : Inline()
    /** An object that is not drawn, such as an equation with its [script]. */
    data class Placeholder(val label: String, val widthPt: Float, val heightPt: Float, val script: String? = null) : Inline()
}

enum class FieldKind { PAGE_NUMBER, TOTAL_PAGES }

/**
 * A run's style. [scale] is the width ratio in percent and [spacing] the letter spacing in
 * percent. [link], [clickHere] (with its guide) and [fieldText] come from the field the run lies
 * in, [field] names a bookmark, [memo] is a memo's text, [insert] and [delete] mark tracked
 * changes.
 */
data class CharStyle(
    val sizePt: Float = 10f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val color: Int = 0xFF000000.toInt(),
    val shadeColor: Int = 0,
    val scale: Int = 100,
    val spacing: Int = 0,
    val subscript: Boolean = false,
    val superscript: Boolean = false,
    val fontName: String? = null,
    val link: String? = null,
    val clickHere: String? = null,
    val clickHereGuide: String? = null,
    val fieldText: String? = null,
    val field: String? = null,
    val memo: String? = null,
    val insert: Boolean = false,
    val delete: Boolean = false
) {
    companion object {
        val DEFAULT = CharStyle()
    }
}

/**
 * A paragraph's style. [listKind] is 0 for none, 1 for a bullet and 2 for a number, at
 * [listLevel]. [outlineLevel] is 0 for body text. The column fields carry a column break or a
 * change of [columnsBefore] columns (parted when [columnsParted]) that starts at this paragraph.
 */
data class ParaStyle(
    val align: Align = Align.JUSTIFY,
    val indentLeft: Float = 0f,
    val indentRight: Float = 0f,
    val indent: Float = 0f,
    val spaceBefore: Float = 0f,
    val spaceAfter: Float = 0f,
    val lineSpacing: LineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f),
    val borderColor: Int = 0,
    val background: Int = 0,
    val keepNext: Boolean = false,
    val widowOrphan: Boolean = false,
    val tabs: List<TabStop> = emptyList(),
    val listKind: Int = 0,
    val listLevel: Int = 0,
    val styleName: String = "",
    val outlineLevel: Int = 0,
    val columnBreakBefore: Boolean = false,
    val columnsBefore: Int = 0,
    val columnsParted: Boolean = false
)

/** [value] is a percentage for PERCENT_OF_FONT and points otherwise. */
data class LineSpacing(val kind: Kind, val value: Float) {
    enum class Kind { PERCENT_OF_FONT, FIXED, AT_LEAST }
}

data class TabStop(val pos: Float, val align: Align)

enum class Align { LEFT, CENTER, RIGHT, JUSTIFY, DISTRIBUTE }

enum class VAlign { TOP, CENTER, BOTTOM }

data class Border(val widthPt: Float, val color: Int) {
    companion object {
        val THIN = Border(0.5f, 0xFF000000.toInt())
    }
}

/** Fractions of the image cut off at each edge. */
data class Crop(val l: Float, val t: Float, val r: Float, val b: Float) {
    val none: Boolean get() = l <= 0.001f && t <= 0.001f && r <= 0.001f && b <= 0.001f
}

/**
 * Where an object sits: in the flow when [wrap] is null, else floating at [dx], [dy] from the
 * paragraph, or from the paper's corner when [onPaper].
 */
data class Place(val wrap: Wrap? = null, val dx: Float = 0f, val dy: Float = 0f, val onPaper: Boolean = false) {
    val floating: Boolean get() = wrap != null

    companion object {
        val BLOCK = Place()
    }
}

enum class Wrap { SQUARE, BEHIND, FRONT }

/** One shape of a group, at [dx], [dy] from the group's corner. */
data class GroupPart(val dx: Float, val dy: Float, val shape: Block.Shape)

data class TableRow(val cells: List<TableCell>, val rowHeight: Float = 0f)

data class TableCell(
    val blocks: List<Block>,
    val col: Int,
    val colSpan: Int = 1,
    val rowSpan: Int = 1,
    val background: Int = 0,
    val top: Border? = null,
    val bottom: Border? = null,
    val left: Border? = null,
    val right: Border? = null,
    val paddingPt: Float = 1.41f,
    val vAlign: VAlign = VAlign.TOP
)

enum class ShapeKind { RECT, ROUND_RECT, ELLIPSE, LINE, ARROW, TRIANGLE, DIAMOND, STAR }

/** Lines and arrows are open: they have no inside to fill. */
val ShapeKind.open: Boolean get() = this == ShapeKind.LINE || this == ShapeKind.ARROW

object StyleNames {
    private val OUTLINE = Regex("개요\\s*(\\d{1,2})")

    /** The outline level a style name such as "개요 2" names, else 0. */
    fun outlineOf(name: String): Int =
        OUTLINE.matchEntire(name.trim())?.groupValues?.get(1)?.toInt() ?: 0
}

object ListMarks {
    private const val HANGUL = "가나다라마바사아자차카타파하"

    /** The mark of the [n]th item (from 1) at list [level] 0..6: 1. 가. 1) 가) (1) (가) ①. */
    fun number(level: Int, n: Int): String {
        val hangul = if (n in 1..HANGUL.length) HANGUL[n - 1].toString() else n.toString()
        return when (level) {
            0 -> "$n. "
            1 -> "$hangul. "
            2 -> "$n) "
            3 -> "$hangul) "
            4 -> "($n) "
            5 -> "($hangul) "
            else -> if (n in 1..20) "${'\u2460' + (n - 1)} " else "($n) "
        }
    }
}
