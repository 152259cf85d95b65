/*
 * Turns the record lists of one document into the viewer's block model. parseDocInfo must run
 * first, because it fills the lookup tables that parseSection later reads by index: fonts,
 * character and paragraph shapes, border fills, binary names and style names. parseSection then
 * walks a section's records with a shared Cursor through paragraphsAt, paragraph and control,
 * which recurse into tables, shapes, headers, footers, notes and master pages. Many controls write
 * their results into fields such as header, page, notes and pendingHf instead of returning them,
 * and parseSection builds the Section from those fields. Warnings, binCompress, page, list
 * counters and note numbers outlive a single section.
 */
package app.docviewer.hwp

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.Crop
import app.docviewer.api.DocWarning
import app.docviewer.api.FieldKind
import app.docviewer.api.GroupPart
import app.docviewer.api.HfChange
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.ListMarks
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Place
import app.docviewer.api.Section
import app.docviewer.api.ShapeKind
import app.docviewer.api.StyleNames
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import app.docviewer.api.open
import app.docviewer.hwp.Hwp5Engine.Companion.le16
import app.docviewer.hwp.Hwp5Engine.Companion.le32
import app.docviewer.hwp.Hwp5Engine.Companion.s32
import app.docviewer.hwp.Hwp5Engine.Rec
import app.docviewer.hwp.HwpCommon.BORDER_MM
import app.docviewer.hwp.HwpCommon.colorRef
import app.docviewer.hwp.HwpCommon.fillColumnWidths

import java.util.IdentityHashMap

import kotlin.math.abs

/**
 * Holds all parse state for one document. cancel.check runs at the start of every paragraph, so a
 * cancel request can interrupt even a single long section.
 */
internal class Hwp5Context(val cancel: CancelToken, val version: Int) {
    /**
     * Makes a single pass in record order, and each tag appends to its own list. A list's position
     * is the id that later records use, so branches still append a placeholder (null, "" or a
     * record with no fill) when a record is unreadable, to keep later ids aligned.
     */
    fun parseDocInfo(recs: List<Rec>) {
        // Only the first hangulFaceCount face-name records are kept, and that count comes from the
        // ID-mappings record. Face names seen before that record are dropped, and face lists that
        // follow the first group are ignored.
        var hangulFaceCount = 0
        val hangulFaces = mutableListOf<String>()

        for (r in recs) {
            val d = r.data
            when (r.tag) {
                // Reads the count from bytes 4..7 and only when the record has at least 8 bytes;
                // otherwise it stays 0 and no face names are kept.
                Hwp5Engine.ID_MAPPINGS -> if (d.size >= 8) hangulFaceCount = le32(d, 4)

                Hwp5Engine.FACE_NAME -> if (hangulFaces.size < hangulFaceCount) {
                    // The name length is in UTF-16 units at byte 1 and the text starts at byte 3.
                    // A length outside 1..64, or one running past the data, stores "" so the face
                    // index still lines up.
                    val len = if (d.size >= 3) le16(d, 1) else 0
                    hangulFaces.add(
                        if (len in 1..64 && 3 + len * 2 <= d.size) String(d, 3, len * 2, Charsets.UTF_16LE).trim() else ""
                    )
                }

                Hwp5Engine.BIN_DATA -> {
                    // The low 4 bits of the property select the storage type. Only types 1 and 2
                    // get a name; other types add null so that the 1-based bin ids used by
                    // pictures and fills (looked up as id - 1) stay aligned.
                    val prop = le16(d, 0); val t = prop and 0xF
                    if (t == 1 || t == 2) {
                        val id = le16(d, 2); val elen = le16(d, 4)
                        val ext = if (elen in 1..10 && 6 + elen * 2 <= d.size) String(d, 6, elen * 2, Charsets.UTF_16LE) else "bin"
                        // For example, id 0x1A with extension "png" becomes "BIN001A.png". An
                        // unreadable extension falls back to "bin".
                        val name = "BIN%04X.%s".format(id, ext)
                        binNames.add(name)
                        // Bits 4-5 of the property: 1 maps to true, 2 maps to false, and anything
                        // else stores null so the flag stays undecided here.
                        binCompress[name] = when ((prop shr 4) and 0x3) { 1 -> true; 2 -> false; else -> null }
                        // Type 2 data still gets a name, so it can be referenced, but it also
                        // flags unsupported objects.
                        if (t == 2) warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
                    } else binNames.add(null)
                }

                // The four side borders start at offsets 2, 8, 14 and 20, each as a type byte, a
                // width byte and a 4-byte color. The fill-type bit mask is at 32 and fill data
                // starts at 36.
                Hwp5Engine.BORDER_FILL -> {
                    var bgColor = 0
                    val fillType = le32(d, 32)
                    // Bit 0 marks a solid fill. A color of -1 or 0xFFFFFF is stored as 0, so white
                    // counts as no background.
                    if (fillType and 1 != 0) {
                        val colorVal = le32(d, 36)
                        bgColor = when (colorVal) {
                            -1, 0xFFFFFF -> 0
                            else -> colorRef(colorVal)
                        }
                    }
                    // A gradient is only used when no solid color was found. Its data follows the
                    // 12 solid-fill bytes when bit 0 is set. With more than 2 stops, cnt*4 bytes
                    // are skipped before the stop colors.
                    if (bgColor == 0 && fillType and 4 != 0) {
                        val posOffset = 36 + (if (fillType and 1 != 0) 12 else 0)
                        val cnt = le16(d, posOffset + 10)
                        val extra = if (cnt > 2) cnt * 4 else 0
                        val cbase = posOffset + 12 + extra
                        if (cnt in 1..16 && cbase + cnt * 4 <= d.size) {
                            val stops = (0 until cnt).map { colorRef(le32(d, cbase + it * 4)) }
                            // Averages each 8-bit channel with integer division and forces alpha
                            // to 0xFF. For example, two stops whose top channel is 0xFF and 0x00
                            // give 0x7F.
                            fun avg(sh: Int) = stops.sumOf { (it shr sh) and 0xFF } / stops.size
                            bgColor = 0xFF000000.toInt() or (avg(16) shl 16) or (avg(8) shl 8) or avg(0)
                        }
                    }

                    if (fillType and 2 != 0) {
                        // An image fill is recorded only when there is no gradient. The key is
                        // this record's 0-based index, because borderFills.size is read before the
                        // add below, and the value is the 1-based bin id.
                        val imgOffset = 36 + (if (fillType and 1 != 0) 12 else 0) + (if (fillType and 4 != 0) -1 else 0)
                        if (fillType and 4 == 0 && imgOffset + 6 <= d.size) {
                            fillImages[borderFills.size] = le16(d, imgOffset + 4)
                        }
                    }
                    // Must run after fillImages is updated above, so that the key used there
                    // matches this record's position in borderFills.
                    borderFills.add(HwpBorderFill(
                        sideBorder(d, 2), sideBorder(d, 8), sideBorder(d, 14), sideBorder(d, 20), bgColor
                    ))
                }

                // Reads the face id (u16 at 0, an index into hangulFaces), the width ratio (byte
                // 14), the spacing (byte 21), the size in hundredths of a point (42), the
                // attribute bits (46), the text color (52) and the shade color (60).
                Hwp5Engine.CHAR_SHAPE -> {
                    val size = s32(d, 42)
                    val prop = le32(d, 46)
                    val widthPct = d.getOrNull(14)?.toInt()?.and(0xFF) ?: 100
                    // Byte.toInt keeps the sign, so negative letter spacing survives until it is
                    // clamped to -50..50.
                    val spacingHan = if (d.size >= 22) d[21].toInt() else 0

                    val textColor = colorRef(le32(d, 52))
                    val shadeRaw = le32(d, 60)
                    val fontName = if (d.size >= 2) hangulFaces.getOrNull(le16(d, 0)) else null

                    // A raw size of 1000 becomes 10pt, clamped to 1..400. Attribute bit 0 means
                    // italic, bit 1 bold, bits 2-3 equal to 1 underline, any of bits 18-20 strike,
                    // bit 15 superscript and bit 16 subscript. The shade is ignored when the
                    // record is shorter than 64 bytes, and a blank font name becomes null.
                    charShapes.add(CharStyle(
                        sizePt = (size / 100f).coerceIn(1f, 400f),
                        bold = prop and 2 != 0,
                        italic = prop and 1 != 0,
                        underline = (prop shr 2) and 0x3 == 1,
                        strike = prop shr 18 and 0x7 != 0,
                        color = textColor,
                        shadeColor = if (shadeRaw == -1 || shadeRaw == 0xFFFFFF || d.size < 64) 0 else colorRef(shadeRaw),
                        scale = if (widthPct in 50..200) widthPct else 100,
                        spacing = spacingHan.coerceIn(-50, 50),
                        subscript = prop and 0x10000 != 0, superscript = prop and 0x8000 != 0,
                        fontName = fontName?.ifBlank { null }
                    ))
                }

                // Bits 2-4 of the first word select the alignment. The line-spacing type first
                // comes from the low 2 bits with its value at 24, and is replaced by a 5-bit type
                // at 46 and a value at 50 when the record is at least 54 bytes.
                Hwp5Engine.PARA_SHAPE -> {
                    val p1 = le32(d, 0)
                    val align = when ((p1 shr 2) and 0x7) {
                        1 -> Align.LEFT
                        2 -> Align.RIGHT
                        3 -> Align.CENTER
                        4, 5 -> Align.DISTRIBUTE
                        else -> Align.JUSTIFY
                    }
                    var lstT = p1 and 3
                    var lstV = s32(d, 24)
                    if (d.size >= 54) { lstT = le32(d, 46) and 0x1F; lstV = le32(d, 50) }
                    // The border-fill id at 32 is 1-based, so 0 gives getOrNull(-1), which is
                    // null: no border color and no background. The border color is the first
                    // non-null side in the order top, left, bottom, right.
                    val bf = if (d.size >= 34) borderFills.getOrNull(le16(d, 32) - 1) else null
                    val bc = bf?.let { listOfNotNull(it.top, it.left, it.bottom, it.right).firstOrNull()?.color } ?: 0
                    
                    // Indents and spacing are divided by 200, so a raw 2000 becomes 10.
                    paraShapes.add(ParaStyle(
                        align = align,
                        indentLeft = s32(d, 4) / 200f, indentRight = s32(d, 8) / 200f,
                        indent = s32(d, 12) / 200f,
                        spaceBefore = s32(d, 16) / 200f, spaceAfter = s32(d, 20) / 200f,
                        lineSpacing = when (lstT) {
                            // A fixed value of 1000 gives 10.
                            1 -> LineSpacing(LineSpacing.Kind.FIXED, lstV / 100f)
                            // The value is added on top of 100, so 500 gives 105.
                            2 -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 100f + lstV / 100f)
                            3 -> LineSpacing(LineSpacing.Kind.AT_LEAST, lstV / 100f)
                            else -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, if (lstV in 30..500) lstV.toFloat() else 160f)
                        },
                        borderColor = bc, background = bf?.fill ?: 0, keepNext = p1 and 0x20000 != 0
                    ))
                    // paraHeading and paraLevel run parallel to paraShapes and share its index.
                    // The heading kind is in bits 23-24 and the level in bits 25-27. paragraph
                    // treats kind 0 as plain, 1 as an outline heading, 3 as a bullet and any other
                    // non-zero kind as numbered.
                    paraHeading.add((p1 shr 23) and 3)
                    paraLevel.add((p1 shr 25) and 7)
                }

                // The name length is at 0 and the UTF-16 text at 2. Something is always added, so
                // the style id byte in a paragraph header indexes this list directly.
                Hwp5Engine.STYLE -> {
                    val nl = if (d.size >= 2) le16(d, 0) else 0
                    styleNames.add(if (nl in 1..80 && 2 + nl * 2 <= d.size) String(d, 2, nl * 2, Charsets.UTF_16LE).trim() else "")
                }
            }
        }
    }

    /**
     * Resets only header/footer, note, hide and master state. page, listCnt, noteNo,
     * sectionStarted and the lookup tables carry over, so numbering continues and page setup is
     * inherited unless this section defines its own.
     */
    fun parseSection(recs: List<Rec>): Section {
        header = emptyList(); footer = emptyList(); notes.clear()
        headerOdd = null; headerEven = null; footerOdd = null; footerEven = null
        hideFirst = 0; pendingHide = 0; pageHides.clear()
        topParaNo = -1; pendingHf.clear(); hfChanges.clear()
        master = emptyList()
        val c = Cursor(recs)
        // Top-level paragraphs sit at level 0, and Int.MAX_VALUE reads until the records run out.
        val blocks = paragraphsAt(c, 0, Int.MAX_VALUE)

        // If any odd- or even-specific header or footer exists, both even variants fall back to
        // the all-pages blocks. Otherwise the even variants are null, meaning even pages are not
        // distinct. The odd variant always falls back to the all-pages blocks.
        val hasElo = headerOdd != null || headerEven != null || footerOdd != null || footerEven != null
        return Section(
            page = page, content = blocks,
            header = headerOdd ?: header, footer = footerOdd ?: footer,
            footnotes = ArrayList(notes),
            headerEven = if (hasElo) (headerEven ?: header) else null,
            footerEven = if (hasElo) (footerEven ?: footer) else null,
            hideHeaderFirst = if (hideFirst and 1 != 0) emptyList() else null,
            hideFooterFirst = if (hideFirst and 2 != 0) emptyList() else null,
            pageHeaderHides = ArrayList(pageHides),
            hfChanges = ArrayList(hfChanges),
            master = master
        )
    }

    /**
     * Reads up to count paragraph-header records that sit exactly at atLevel, each together with
     * its children. It stops at a record of lower level, at a same-level record of another tag, or
     * at the end, leaving that record for the caller. Deeper stray records are skipped.
     */
    private fun paragraphsAt(c: Cursor, atLevel: Int, count: Int): List<Block> {
        val out = mutableListOf<Block>()
        var n = 0
        while (n < count) {
            val r = c.peek() ?: break
            if (r.level < atLevel) break

            when {
                r.tag == Hwp5Engine.PARA_HEADER && r.level == atLevel -> {
                    c.i++
                    val atPos = out.size
                    // Only updated at level 0, so controls inside nested cells or boxes see the
                    // number of their enclosing top-level paragraph. control compares it with 0 to
                    // decide whether a header or footer is the section default.
                    if (atLevel == 0) topParaNo = n
                    // keepCols saves the column flags before and restores them after. paragraph
                    // and nested controls overwrite those flags, and withCols must read them
                    // before the caller's own values come back.
                    out.addAll(keepCols { withCols(paragraph(c, r)) })
                    // Set only after the first paragraph returns. A column definition inside that
                    // first paragraph of the first section therefore always goes to page, not to a
                    // paragraph.
                    sectionStarted = true
                    n++
                    if (atLevel == 0 && pendingHide != 0) { pageHides.add(atPos to pendingHide); pendingHide = 0 }
                    if (atLevel == 0 && pendingHf.isNotEmpty()) {
                        pendingHf.forEach { hfChanges.add(it.copy(atParaNo = atPos)) }
                        pendingHf.clear()
                    }
                }

                // A same-level record that is not a paragraph header ends this list; a deeper one
                // is skipped.
                r.level == atLevel -> break
                else -> c.i++
            }
        }
        return out
    }

    /**
     * Reads the paragraph header: shape index (u16 at 8), style id (byte 10) and break flags (byte
     * 11). It then consumes every child record deeper than the header: text, shape runs and
     * controls at level lvl + 1, plus anything deeper left over by controls.
     */
    private fun paragraph(c: Cursor, ph: Rec): List<Block> {
        cancel.check()
        val lvl = ph.level
        val psIdx = le16(ph.data, 8)
        val breakType = if (ph.data.size >= 12) ph.data[11].toInt() else 0
        // An out-of-range shape index falls back to a default style with 160% line spacing.
        val baseStyle = paraShapes.getOrNull(psIdx) ?: ParaStyle(lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f))

        val hd = paraHeading.getOrNull(psIdx) ?: 0
        val plv = (paraLevel.getOrNull(psIdx) ?: 0).coerceIn(0, 6)
        // Headings get a 14pt hanging indent: the first line moves 14pt left and the body 14pt
        // right. listKind is 1 for bullets and 2 for numbering.
        val style = if (hd == 0) baseStyle else baseStyle.copy(
            indent = -14f, indentLeft = baseStyle.indentLeft + 14f,
            listKind = if (hd == 3) 1 else 2, listLevel = plv
        )
        
        // The style byte is read unsigned, and a header without it uses style 0.
        val nm = styleNames.getOrNull(if (ph.data.size >= 11) ph.data[10].toInt() and 0xFF else 0)
        // The fixed name in this comparison, like an empty or missing name, maps to "" so it
        // carries no style name. An outline heading at level 0 gets outline level 1.
        val namedStyle = if (nm == "바탕글" || nm.isNullOrEmpty()) "" else nm
        val resolvedStyle = style.copy(
            styleName = namedStyle,
            outlineLevel = if (hd == 1) plv + 1 else StyleNames.outlineOf(namedStyle)
        )

        var text = CharArray(0)
        // The default run list starts with shape 0 at position 0, giving splitByShape and styleAt
        // a first entry when no shape-run record exists.
        var shapes: List<Pair<Int, Int>> = listOf(0 to 0)
        val out = mutableListOf<Block>()
        val afterSide = mutableListOf<Block>()
        val beforeFloat = mutableListOf<Block>()

        // Bit 2 inserts a page break before the paragraph and bit 3 marks a column break. The
        // column fields are reset here so COLD controls in this paragraph can set them fresh.
        if (breakType and 4 != 0) out.add(Block.PageBreak)
        paraColBreak = breakType and 8 != 0
        paraHasSec = false; paraColSet = 0; paraColPar = false

        // Results are kept in record order. The text loop matches them to control characters in
        // the same order through ci.
        val ctrlResults = mutableListOf<CtrlResult>()
        while (true) {
            val r = c.peek() ?: break
            if (r.level <= lvl) break
            if (r.level == lvl + 1) {
                when (r.tag) {
                    // Each pair of bytes becomes one UTF-16 unit. Controls occupy slots in this
                    // array, so positions match the shape-run positions.
                    Hwp5Engine.PARA_TEXT -> { text = CharArray(r.data.size / 2) { i -> le16(r.data, i * 2).toChar() }; c.i++ }
                    // Each 8-byte entry holds a start position in text units and a character-shape
                    // id.
                    Hwp5Engine.PARA_CHAR_SHAPE -> { shapes = (0 until r.data.size / 8).map { le32(r.data, it * 8) to le32(r.data, it * 8 + 4) }; c.i++ } // char shape runs
                    // The cursor advances past the control header first, so control reads only
                    // that control's children.
                    Hwp5Engine.CTRL_HEADER -> { c.i++; ctrlResults.add(control(c, r)) }
                    else -> c.i++
                }
            } else c.i++
        }

        val inl = mutableListOf<Inline>()
        // Bullets always use "• ". Numbering increments the counter at its level and clears deeper
        // levels: levels 0, 1, 1, 0 yield counters 1, 1.1, 1.2 and then 2, with level 1 reset to
        // 0.
        if (hd == 3) inl.add(Inline.Text("• ", styleAt(shapes, 0)))
        else if (hd != 0) { listCnt[plv]++; for (i in plv + 1..6) listCnt[i] = 0; inl.add(Inline.Text(ListMarks.number(plv, listCnt[plv]), styleAt(shapes, 0))) }

        // sb collects plain characters, and sbStart is the text position of sb's first character,
        // so flush can split the text at shape-run boundaries.
        val sb = StringBuilder(); var sbStart = 0
        var fLink: String? = null; var fClick: String? = null; var fGuide: String? = null; var fAuto: String? = null
        
        // Emits pending text under the currently active field values, then moves sbStart to pos,
        // the first position after whatever control is being consumed.
        fun flush(pos: Int) {
            if (sb.isNotEmpty()) {
                splitByShape(sb.toString(), sbStart, shapes).forEach { (txt, id) ->
                    inl.add(Inline.Text(txt, styleWithFields(fLink, fClick, fAuto, fGuide, charShapes.getOrNull(id) ?: CharStyle.DEFAULT)))
                }
                sb.setLength(0)
            }
            sbStart = pos
        }

        // ci walks ctrlResults, tableFlushed records that a block was emitted before the trailing
        // text, and k is the position in text units.
        var ci = 0; var tableFlushed = false; var k = 0
        while (k < text.size) {
            val ch = text[k]
            when {
                // Code 13 (paragraph end) is dropped. Line breaks take one unit; a tab occupies 8
                // units like other inline controls, which keeps k aligned with the shape-run
                // positions.
                ch.code == 13 -> k += 1 
                ch.code == 10 -> { flush(k + 1); inl.add(Inline.LineBreak); k += 1 }
                ch.code == 9 -> { flush(k + 8); inl.add(Inline.Tab); k += 8 }
                // Code 24 becomes a hyphen and codes 30 and 31 become non-breaking spaces.
                ch.code == 24 -> { sb.append('-'); k += 1 }
                ch.code == 30 || ch.code == 31 -> { sb.append('\u00A0'); k += 1 }
                // Inline controls without a record take 8 units. Code 4 ends a field range by
                // clearing all field states; text before it was already flushed with the field
                // still applied.
                ch.code in intArrayOf(4, 5, 6, 7, 8, 19, 20) -> {
                    flush(k + 8)
                    if (ch.code == 4) { fLink = null; fClick = null; fAuto = null; fGuide = null }
                    k += 8
                }
                // Extended controls take 8 units and each consumes the next CtrlResult. If there
                // are fewer results than such characters, getOrNull returns null and nothing is
                // added.
                ch.code in intArrayOf(1, 2, 3, 11, 12, 14, 15, 16, 17, 18, 21, 22, 23) -> {
                    flush(k + 8)
                    val res = ctrlResults.getOrNull(ci++)
                    if (res != null) {
                        // A field stays in force for all later text until a code 4 clears it. The
                        // flush above keeps earlier text outside the field.
                        when (res.fieldKind) {
                            1 -> fLink = res.field
                            2 -> { fClick = res.field; fGuide = res.guide }
                            3 -> fAuto = res.field
                        }
                        res.inline?.let { inl.add(it) }
                        if (res.blocks.isNotEmpty()) {
                            // Floating blocks are collected for the front of the output.
                            // Block-before results close the paragraph so far and go in place,
                            // which splits text around a table. Any other blocks follow the
                            // paragraph.
                            if (res.floating) beforeFloat.addAll(res.blocks)
                            else if (res.asBlockBefore) {
                                // Inlines that are only blank text are not emitted here. They stay
                                // in inl and become part of the trailing paragraph.
                                if (inl.any { it !is Inline.Text || !it.text.isBlank() }) { out.add(Block.Paragraph(ArrayList(inl), resolvedStyle)); inl.clear() }
                                out.addAll(res.blocks); tableFlushed = true
                            } else afterSide.addAll(res.blocks)
                        }
                    }
                    k += 8
                }
                ch.code < 32 -> k += 1
                else -> { if (sb.isEmpty()) sbStart = k; sb.append(ch); k += 1 }
            }
        }
        flush(k)

        // A trailing paragraph is added when it has content or when nothing went in place. An
        // empty paragraph still yields an empty line, but a paragraph holding only a table adds no
        // blank line after it.
        if (inl.any { it !is Inline.Text || it.text.isNotEmpty() } || !tableFlushed) {
            out.add(Block.Paragraph(if (inl.isEmpty()) listOf(Inline.Text("", styleAt(shapes, 0))) else inl, resolvedStyle))
        }
        
        // Non-floating pictures that follow the paragraph may be merged into one row by
        // sideBySide.
        out.addAll(sideBySide(afterSide))
        // Floating blocks go to the front, but after a leading page break so the break stays
        // first.
        if (beforeFloat.isNotEmpty()) out.addAll(if (out.firstOrNull() is Block.PageBreak) 1 else 0, beforeFloat)
        return out
    }

    /**
     * When at least two recorded pictures sit on roughly the same line and their widths plus 6pt
     * each fit the content width, they are replaced by a borderless one-row centered table ordered
     * left to right. Otherwise side is returned unchanged. floatPos is an identity map, so only
     * the exact instances stored by gso match.
     */
    private fun sideBySide(side: List<Block>): List<Block> {
        val pics = side.filterIsInstance<Block.Image>().filter { it in floatPos }
        if (pics.size < 2) return side
        
        val top = floatPos[pics[0]]!![0]
        // Index 0 of a floatPos entry is the vertical offset and index 1 the horizontal one. With
        // heights 100 and 80 the tolerance is 40, so tops at 10 and 45 still count as one line.
        if (pics.any { abs(floatPos[it]!![0] - top) > pics.minOf { p -> p.heightPt } / 2 }) return side
        
        val total = pics.sumOf { it.widthPt + 6.0 }
        if (total > page.contentWidth) return side
        
        val ordered = pics.sortedBy { floatPos[it]!![1] }
        val cells = ordered.mapIndexed { i, img ->
            TableCell(listOf(Block.Paragraph(listOf(Inline.Image(img.imageId, img.widthPt, img.heightPt)), ParaStyle(align = Align.CENTER))), col = i,
                top = null, bottom = null, left = null, right = null, paddingPt = 1f, vAlign = VAlign.TOP)
        }
        
        val table = Block.Table(listOf(TableRow(cells)), ordered.map { it.widthPt + 6f }, 0f, Align.CENTER)
        val insertAt = side.indexOfFirst { it in pics }
        
        // Keeps every block before the first picture, drops the pictures after that point, and
        // inserts the table at the first picture's old index.
        return side.filterIndexed { i, b -> i < insertAt || b !in pics }.toMutableList().also { it.add(insertAt.coerceAtMost(it.size), table) }
    }

    /**
     * Each chunk starts at the absolute position start + i and takes the id of the last run
     * starting at or before it. It ends at the next run start or at the string end, and is at
     * least one character long. For "abcdef" at start 3 with runs (0,1) and (5,2): "ab" gets id 1
     * and "cdef" gets id 2.
     */
    private fun splitByShape(s: String, start: Int, shapes: List<Pair<Int, Int>>): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        var i = 0
        while (i < s.length) {
            val pos = start + i
            var id = shapes.first().second
            var nextPos = Int.MAX_VALUE
            for ((p, sid) in shapes) {
                if (p > pos) { nextPos = p; break }
                id = sid
            }
            val end = minOf(s.length, nextPos - start).coerceAtLeast(i + 1)
            out.add(s.substring(i, end) to id)
            i = end
        }
        return out
    }

    /**
     * inline is added at the control's spot. blocks are placed by floating or asBlockBefore,
     * otherwise after the paragraph. A non-zero fieldKind sets a field state in paragraph.
     */
    private class CtrlResult(
        val inline: Inline? = null,
        val blocks: List<Block> = emptyList(),
        val asBlockBefore: Boolean = false,
        val field: String? = null, val fieldKind: Int = 0, // 1=하이퍼링크 2=누름틀 3=날짜/경로/파일
        val guide: String? = null, val floating: Boolean = false // 떠 있는 개체: 문단 앞에 넣음
    )

    /**
     * A single shared index into the flat record list, with nesting taken from Rec.level. Every
     * reader stops without consuming a record at or below its own level, so the caller sees that
     * record next.
     */
    private class Cursor(val recs: List<Rec>) {
        var i = 0

        fun peek(): Rec? = recs.getOrNull(i)
    }

    /**
     * Dispatches on the 4-byte id at offset 0. Every branch must consume all records deeper than
     * the control header, either in its own loop or through skipChildren, so that paragraph
     * resumes at the next sibling.
     */
    private fun control(c: Cursor, ch: Rec): CtrlResult {
        val d = ch.data
        val id = le32(d, 0)
        val lvl = ch.level
        when (id) {
            // Reads the first-page hide bits at offset 4, every page definition, only the first
            // page border/fill record, and master-page lists that are direct children.
            Hwp5Engine.SECD -> {
                paraHasSec = true
                if (d.size >= 8) hideFirst = le32(d, 4) and 3
                var bgDone = false
                while (true) {
                    val r = c.peek() ?: break; if (r.level <= lvl) break
                    when {
                        r.tag == Hwp5Engine.PAGE_DEF -> { readPageDef(r.data); c.i++ }
                        r.tag == Hwp5Engine.PAGE_BORDER_FILL && !bgDone -> {
                            bgDone = true
                            if (r.data.size >= 14) {
                                val fi = le16(r.data, 12)
                                // fi is a 1-based border-fill id. fillImages maps its 0-based
                                // index to a 1-based bin id, which then names the page background.
                                // The page border is the first side found in the order top, left,
                                // bottom, right. Changes to page persist into later sections.
                                fillImages[fi - 1]?.let { binNames.getOrNull(it - 1)?.let { n -> page = page.copy(background = n) } }
                                borderFills.getOrNull(fi - 1)?.let { bf -> (bf.top ?: bf.left ?: bf.bottom ?: bf.right)?.let { page = page.copy(pageBorder = it) } }
                            }
                            c.i++
                        }
                        r.tag == Hwp5Engine.LIST_HEADER && r.level == lvl + 1 -> { // master page list
                            c.i++
                            val np = le16(r.data, 0)
                            val mb = paragraphsAt(c, r.level, np)
                            // Every master list is read to advance the cursor, but only the first
                            // non-empty one is kept.
                            if (master.isEmpty()) master = mb
                        }
                        else -> c.i++
                    }
                }
                return CtrlResult()
            }
            // The column count is in bits 2-9 and the flag stored as columnSeparator or
            // columnsParted in bits 0-1. In a paragraph without a section definition after the
            // first paragraph, it applies from this paragraph clamped to 1..4 (so 0 becomes 1).
            // Otherwise a count above 1 changes page, capped at 4, with the gap from offset 6.
            Hwp5Engine.COLD -> {
                val attr = le16(d, 4)
                val cnt = (attr shr 2) and 0xFF
                val parRight = attr and 3 == 2
                if (!paraHasSec && sectionStarted) { paraColSet = cnt.coerceIn(1, 4); paraColPar = parRight }
                else if (cnt > 1) page = page.copy(columns = cnt.coerceAtMost(4), columnGapPt = hu(le16(d, 6)), columnSeparator = parRight)
                skipChildren(c, lvl); return CtrlResult()
            }
            // The command length in UTF-16 units is at 9 and the text at 11. The last child record
            // with CTRL_DATA supplies the name.
            Hwp5Engine.HLK, Hwp5Engine.CLK -> {
                val cmdLen = if (d.size >= 11) le16(d, 9) else 0
                val cmd = if (11 + cmdLen * 2 <= d.size) String(d, 11, cmdLen * 2, Charsets.UTF_16LE) else ""
                var name: String? = null
                while (true) {
                    val r = c.peek() ?: break; if (r.level <= lvl) break
                    if (r.tag == Hwp5Engine.CTRL_DATA) name = Hwp5Engine.paramString(r.data)
                    c.i++
                }
                if (id == Hwp5Engine.HLK) {
                    val url = buildString {
                        var i = 0; while (i < cmd.length) { val x = cmd[i]
                            if (x == '\\' && i + 1 < cmd.length) { append(cmd[i + 1]); i += 2 }
                            else if (x == ';') break else { append(x); i++ } }
                    }
                    return CtrlResult(field = if (':' in url) url else "#$url", fieldKind = 1)
                }
                // The guide text is the N characters after "Direction:wstring:N:"; for example, N
                // = 5 followed by "Hello world" gives "Hello". Without a name parameter, the fixed
                // default label is used.
                val label = Regex("Direction:wstring:(\\d+):").find(cmd)?.let { m ->
                    val n = m.groupValues[1].toInt(); cmd.substring(m.range.last + 1).take(n)
                } ?: ""
                return CtrlResult(field = name ?: "누름틀", fieldKind = 2, guide = label)
            }
            // The first id yields DATE. The other yields PATH when the command contains "$P" and
            // FILE otherwise.
            627340389, 628121972 -> { // date / path fields
                val cmdLen = if (d.size >= 11) le16(d, 9) else 0
                val cmd = if (11 + cmdLen * 2 <= d.size) String(d, 11, cmdLen * 2, Charsets.UTF_16LE) else ""
                skipChildren(c, lvl)
                return CtrlResult(field = if (id == 627340389) "DATE" else if ("\$P" in cmd) "PATH" else "FILE", fieldKind = 3)
            }
            // A named bookmark becomes a zero-width space carrying the name as its field. Without
            // a name, nothing is added.
            Hwp5Engine.BOKM -> {
                var name: String? = null
                while (true) {
                    val r = c.peek() ?: break; if (r.level <= lvl) break
                    if (r.tag == Hwp5Engine.CTRL_DATA) name = Hwp5Engine.paramString(r.data)
                    c.i++
                }
                return CtrlResult(inline = name?.let { Inline.Text("\u200B", CharStyle.DEFAULT.copy(field = it)) })
            }
            // Bits 0-1 at offset 4 select even (1), odd (2) or all pages. Inside the first
            // top-level paragraph the first non-empty block list for each slot becomes the
            // default. Later ones are deferred to pendingHf and stamped with a block position by
            // paragraphsAt.
            Hwp5Engine.HEAD, Hwp5Engine.FOOT -> {
                val blocks = listBlocks(c, lvl)
                val apply = if (d.size >= 8) le32(d, 4) and 3 else 0
                if (topParaNo > 0) pendingHf.add(HfChange(atParaNo = -1, isHeader = id == Hwp5Engine.HEAD, apply = apply, blocks = blocks))
                else {
                    if (blocks.isNotEmpty()) when (id) {
                        Hwp5Engine.HEAD -> when (apply) { 1 -> if (headerEven == null) headerEven = blocks; 2 -> if (headerOdd == null) headerOdd = blocks; else -> if (header.isEmpty()) header = blocks }
                        else -> when (apply) { 1 -> if (footerEven == null) footerEven = blocks; 2 -> if (footerOdd == null) footerOdd = blocks; else -> if (footer.isEmpty()) footer = blocks }
                    }
                }
                return CtrlResult()
            }
            Hwp5Engine.FN, Hwp5Engine.EN -> {
                // Footnotes and endnotes share one counter that parseSection never resets, so
                // numbering continues across sections. All notes are collected into notes and a
                // warning says they appear at the end.
                val s = (++noteNo).toString(); notes.add(s to listBlocks(c, lvl)); warnings.add(DocWarning.FOOTNOTES_AT_END)
                return CtrlResult(inline = Inline.NoteRef(s, CharStyle.DEFAULT))
            }
            Hwp5Engine.PGHD -> {
                skipChildren(c, lvl)
                // The low byte is OR-ed into pendingHide, so several such controls in one
                // paragraph combine. paragraphsAt records the result after the top-level
                // paragraph.
                if (d.size >= 8) pendingHide = pendingHide or (le32(d, 4) and 0xFF)
                return CtrlResult()
            }
            Hwp5Engine.ATNO -> {
                skipChildren(c, lvl)
                // Low 4 bits: 0 becomes a page-number field and 6 a total-pages field; other kinds
                // produce nothing.
                return when (le32(d, 4) and 0xF) {
                    0 -> CtrlResult(inline = Inline.Field(FieldKind.PAGE_NUMBER, CharStyle.DEFAULT))
                    6 -> CtrlResult(inline = Inline.Field(FieldKind.TOTAL_PAGES, CharStyle.DEFAULT))
                    else -> CtrlResult()
                }
            }
            Hwp5Engine.PGNP -> {
                skipChildren(c, lvl)
                // Position bits 8-11: 1-3 append to the all-pages header and 4-9 to the footer;
                // any other value adds nothing. Positions 1 and 4 align left, 3 and 6 align right,
                // and the rest center.
                val pos = (le32(d, 4) shr 8) and 0xF
                val al = when (pos) { 1, 4 -> Align.LEFT; 3, 6 -> Align.RIGHT; else -> Align.CENTER }
                val pb = Block.Paragraph(listOf(Inline.Field(FieldKind.PAGE_NUMBER, CharStyle.DEFAULT)), ParaStyle(align = al))
                when (pos) { in 1..3 -> header = header + pb; in 4..9 -> footer = footer + pb }
                return CtrlResult()
            }
            Hwp5Engine.TBL -> {
                // Tables are always placed in the text flow, splitting the surrounding paragraph.
                return CtrlResult(blocks = listOf(table(c, ch)), asBlockBefore = true)
            }
            Hwp5Engine.GSO -> {
                return gso(c, ch)
            }
            Hwp5Engine.EQED -> {
                var script = ""
                while (true) { val r = c.peek() ?: break; if (r.level <= lvl) break
                    // The script comes from an EQEDIT child, with its length at 4 and UTF-16 text
                    // at 6. The placeholder size comes from 16 and 20, clamped to 4..600 and
                    // 4..400, and its label shows at most 40 characters of the script.
                    if (r.tag == Hwp5Engine.EQEDIT) { val n = le16(r.data, 4); if (6 + n * 2 <= r.data.size) script = String(r.data, 6, n * 2, Charsets.UTF_16LE) }
                    c.i++ }
                return CtrlResult(inline = Inline.Placeholder("수식: ${script.take(40)}", hu(le32(d, 16)).coerceIn(4f, 600f), hu(le32(d, 20)).coerceIn(4f, 400f), script.trim()))
            }
            else -> { skipChildren(c, lvl); return CtrlResult() }
        }
    }

    /**
     * Used for headers, footers and notes. Each child LIST_HEADER gives a paragraph count
     * at 0, and that many paragraphs at its level are appended.
     */
    private fun listBlocks(c: Cursor, lvl: Int): List<Block> {
        val out = mutableListOf<Block>()
        while (true) {
            val r = c.peek() ?: break; if (r.level <= lvl) break
            if (r.tag == Hwp5Engine.LIST_HEADER) { c.i++; out.addAll(paragraphsAt(c, r.level, le16(r.data, 0))) }
            else c.i++
        }
        return out
    }

    /**
     * Values are in hundredths of a point, so a width of 59528 becomes 595.28pt. Attribute bit 0
     * swaps width and height when width is the smaller. The content top and bottom include the
     * header and footer areas, and the gutter is added to the left margin.
     */
    private fun readPageDef(d: ByteArray) {
        var w = le32(d, 0); var h = le32(d, 4)
        fun v(o: Int) = le32(d, o)
        val left = v(8); val right = v(12); val top = v(16); val bottom = v(20)
        val header = v(24); val footer = v(28); val gutter = v(32); val attr = v(36)
        if (attr and 1 != 0 && w < h) { val t = w; w = h; h = t }
        // Replaces page with a new PageSetup, so any background, border or columns set on page
        // earlier in this section are lost. Non-positive sizes leave page unchanged.
        if (w > 0 && h > 0) page = PageSetup(
            hu(w), hu(h),
            hu(top + header), hu(bottom + footer),
            hu(left + gutter), hu(right),
            hu(top), hu(bottom))
    }

    /**
     * The table width is at 16. The table record sets the column count and resets widths. Each
     * cell list header gives its paragraph count, attributes (vertical alignment in bits 21-22),
     * column and row, spans, size, padding at 24 and a 1-based border-fill id at 32.
     */
    private fun table(c: Cursor, ch: Rec): Block.Table {
        val lvl = ch.level
        val tableW = hu(le32(ch.data, 16))
        var cols = 0; var colWidths = FloatArray(0)
        val cells = mutableListOf<Pair<Int, TableCell>>()
        val rowHeights = mutableMapOf<Int, Float>()
        val spans = mutableListOf<Triple<Int, Int, Float>>()
        
        while (true) {
            val r = c.peek() ?: break; if (r.level <= lvl) break
            when (r.tag) {
                Hwp5Engine.TABLE -> { cols = le16(r.data, 6); colWidths = FloatArray(cols); c.i++ }
                Hwp5Engine.LIST_HEADER -> { // cell list header
                    c.i++
                    val d = r.data
                    val np = le16(d, 0)
                    val attr = le32(d, 4)
                    val col = le16(d, 8); val row = le16(d, 10)
                    val cs = le16(d, 12).coerceAtLeast(1); val rs = le16(d, 14).coerceAtLeast(1)
                    val w = hu(le32(d, 16)); val h = hu(le32(d, 20))
                    val pad = hu(le16(d, 24))
                    val bfIdx = le16(d, 32)
                    val bf = borderFills.getOrNull(bfIdx - 1)
                    val vAlign = when ((attr shr 21) and 3) { 0 -> VAlign.TOP; 2 -> VAlign.BOTTOM; else -> VAlign.CENTER }
                    
                    val blocks = paragraphsAt(c, r.level, np)
                    // A cell spanning one column sets that column's width exactly, and the last
                    // such cell wins. Wider cells are kept as spans so that fillColumnWidths can
                    // derive the missing widths together with the table width.
                    if (cs == 1 && col < colWidths.size && w > 0) colWidths[col] = w
                    else if (w > 0) spans.add(Triple(col, cs, w))
                    // Only cells spanning one row affect row height, and the tallest one wins.
                    if (rs == 1) rowHeights[row] = maxOf(rowHeights[row] ?: 0f, h)
                    
                    cells.add(row to TableCell(blocks, col, cs, rs,
                        background = bf?.fill ?: 0, top = bf?.top, bottom = bf?.bottom, left = bf?.left, right = bf?.right, 
                        paddingPt = pad.coerceIn(0.5f, 10f), vAlign = vAlign))
                }
                else -> c.i++
            }
        }
        
        fillColumnWidths(colWidths, spans, tableW)
        // The row count is the highest row index plus one. Indices with no cells give empty rows,
        // and a spanning cell is listed only in its starting row.
        val rowCount = (cells.maxOfOrNull { it.first } ?: -1) + 1
        val rows = (0 until rowCount).map { ri -> TableRow(cells.filter { it.first == ri }.map { it.second }.sortedBy { it.col }, rowHeight = rowHeights[ri] ?: 0f) }
        return Block.Table(rows, colWidths.toList(), 0f, Align.LEFT)
    }

    /**
     * Tries the count at offset 50 and then at 46, skipping 2 + 48 + 96*cnt bytes to reach the
     * line block. A candidate is accepted only if cnt is at most 8, the fill type is 0..7 and the
     * width is 0..20000. Width/100 is read as millimetres, so 100 gives about 2.83pt. Returns null
     * when neither offset passes.
     */
    private fun shapeLineFill(d: ByteArray): Pair<Border?, Int>? {
        for (off in intArrayOf(50, 46)) {
            if (off + 2 > d.size) continue
            val cnt = le16(d, off); if (cnt > 8) continue
            val base = off + 2 + 48 + 96 * cnt
            if (base + 17 > d.size) continue
            val fill = le32(d, base + 13)
            if (fill !in 0..7) continue
            val attr = le32(d, base + 8); val w = le32(d, base + 4)
            if (w !in 0..20000) continue
            val line = if (attr and 0x3F == 0) null
                       else Border((w / 100f * 72f / 25.4f).coerceIn(0.25f, 6f), colorRef(le32(d, base)))
            val bg = if (fill and 1 != 0 && base + 21 <= d.size) when (val fc = le32(d, base + 17)) { -1, 0xFFFFFF -> 0; else -> colorRef(fc) } else 0
            return line to bg
        }
        return null
    }

    /**
     * off shifts every offset; group parts pass -4. Returns null when the data is too short, the
     * count exceeds 8, or the geometry maps to no known kind.
     */
    private fun drawShape(sc: ByteArray, geoTag: Int, geo: ByteArray, w0: Float, h0: Float, place0: Place, text: List<Block>? = null, off: Int = 0): Block.Shape? {
        if (sc.size < 196 + off + 17) return null
        val cnt = le16(sc, 50 + off); val li = 52 + off + 48 + 96 * cnt
        var w = w0; var h = h0; var place = place0
        val rot = le16(sc, 40 + off) % 360
        // A rotated shape takes its size from offsets 28/32. A floating top-level shape is also
        // shifted by the offsets at 8/12.
        if (rot != 0) {
            w = hu(le32(sc, 28 + off)); h = hu(le32(sc, 32 + off))
            if (off == 0 && place.floating) place = place.copy(dx = place.dx + hu(s32(sc, 8 + off)), dy = place.dy + hu(s32(sc, 12 + off)))
        }
        if (cnt > 8 || li + 17 > sc.size) return null
        val lnCol = colorRef(le32(sc, li)); val lnW = le32(sc, li + 4); val lnA = le32(sc, li + 8)
        // Here width/100 is taken directly as points, clamped to 0.25..12. Any of the low 6
        // attribute bits turns the line on.
        val ln = if (lnA and 0x3F != 0 && lnW > 0) Border((lnW / 100f).coerceIn(0.25f, 12f), lnCol) else null
        val ft = le32(sc, li + 13)
        // Unlike shapeLineFill, only -1 means no fill, so a white fill is kept.
        val fill = if (ft and 1 != 0 && li + 21 <= sc.size) when (val fc = le32(sc, li + 17)) { -1 -> 0; else -> colorRef(fc) } else 0
        val kind = when (geoTag) {
            // Bits 10-15 and 16-21 of the line attribute both zero give a plain line; otherwise
            // the shape is an arrow.
            78 -> if ((lnA shr 16) and 0x3F == 0 && (lnA shr 10) and 0x3F == 0) ShapeKind.LINE else ShapeKind.ARROW
            // A non-zero first geometry byte gives rounded corners.
            79 -> if ((geo.getOrNull(0)?.toInt() ?: 0) > 0) ShapeKind.ROUND_RECT else ShapeKind.RECT
            80 -> ShapeKind.ELLIPSE
            82 -> {
                // The point count is at 0 and 8-byte points start at 4. A repeated first point
                // closes the polygon and is not counted, so 5 points with last equal to first give
                // 4, a DIAMOND.
                val pn = if (geo.size >= 4) le32(geo, 0) else 0
                val closed = pn >= 2 && geo.size >= 4 + pn * 8 &&
                    le32(geo, 4) == le32(geo, 4 + (pn - 1) * 8) && le32(geo, 8) == le32(geo, 8 + (pn - 1) * 8)
                when (if (closed) pn - 1 else pn) { 3 -> ShapeKind.TRIANGLE; 4 -> ShapeKind.DIAMOND; 10 -> ShapeKind.STAR; else -> null }
            }
            else -> null
        } ?: return null
        var flip = false
        // Open kinds flip when the line rises left to right, e.g. from (0,100) to (100,0): y1 > y2
        // but not x1 > x2.
        if (kind.open && geo.size >= 16) {
            val x1 = s32(geo, 0); val y1 = s32(geo, 4); val x2 = s32(geo, 8); val y2 = s32(geo, 12)
            flip = (y1 > y2) != (x1 > x2)
        }
        val paras = text?.filterIsInstance<Block.Paragraph>() ?: emptyList()
        // Text-box paragraphs are joined as plain text, one line each. The style comes from the
        // first non-blank run, and alignment from the first paragraph, with JUSTIFY shown as LEFT
        // and CENTER when there is no text.
        val tx = paras.joinToString("\n") { p -> p.inlines.filterIsInstance<Inline.Text>().joinToString("") { it.text } }.trim()
        val tstyle = paras.asSequence().flatMap { it.inlines.asSequence() }.filterIsInstance<Inline.Text>().firstOrNull { it.text.isNotBlank() }?.style
        val align = paras.firstOrNull()?.style?.align?.let { if (it == Align.JUSTIFY) Align.LEFT else it } ?: Align.CENTER
        // The shadow field follows the fill block: 8 bytes on for fill type 0, 21 for type 1. Any
        // other type makes so negative, since li stays below 1000 when cnt is at most 8, so no
        // shadow is read.
        val ext = when (ft) { 0 -> 8; 1 -> 21; else -> -1000 }
        val so = li + 13 + ext
        val shadow = so > 0 && so + 4 <= sc.size && le32(sc, so) != 0
        // Lines and arrows never get a fill.
        return Block.Shape(kind = kind, widthPt = w, heightPt = h, border = ln,
            fill = if (kind.open) 0 else fill, text = tx,
            textStyle = tstyle ?: CharStyle(sizePt = 10f), align = align, place = place, flipH = flip, rotateDeg = rot.toFloat(), shadow = shadow)
    }

    /**
     * Collects the picture, text-box lists, shape components and geometry among the children, then
     * picks one result in order: grouped shapes, a drawn shape, a picture, a text box as a
     * bordered one-cell table, or nothing with a warning.
     */
    private fun gso(c: Cursor, ch: Rec): CtrlResult {
        val lvl = ch.level
        val d = ch.data
        val asChar = le32(d, 4) and 1 != 0
        val w = hu(le32(d, 16)); val h = hu(le32(d, 20))
        var pic: String? = null; var crop: Crop? = null; var text: List<Block>? = null
        var shapeLf: Pair<Border?, Int>? = null
        var scData: ByteArray? = null; var geoTag = -1; var geoData: ByteArray? = null
        val group = mutableListOf<Triple<ByteArray, Int, ByteArray>>()
        while (true) {
            val r = c.peek() ?: break; if (r.level <= lvl) break
            when (r.tag) {
                Hwp5Engine.SHAPE_PICTURE -> {
                    // The bin id at 71 is 1-based. The crop is the rectangle at 44..56 divided by
                    // the original size at 82/86, each edge clamped to 0..0.95. With an original
                    // width of 1000, left 100 and right 900, both sides crop 0.1. A crop whose
                    // edges are all near zero is dropped.
                    val bin = le16(r.data, 71)
                    pic = binNames.getOrNull(bin - 1)
                    if (r.data.size >= 90) {
                        val ow = le32(r.data, 82).toFloat(); val oh = le32(r.data, 86).toFloat()
                        val l = s32(r.data, 44).toFloat(); val t = s32(r.data, 48).toFloat()
                        val rr = s32(r.data, 52).toFloat(); val bb = s32(r.data, 56).toFloat()
                        if (ow > 0 && oh > 0 && rr > l && bb > t)
                            crop = Crop((l / ow).coerceIn(0f, 0.95f), (t / oh).coerceIn(0f, 0.95f),
                                        (1 - rr / ow).coerceIn(0f, 0.95f), (1 - bb / oh).coerceIn(0f, 0.95f))
                                .takeIf { it.l > 0.001f || it.t > 0.001f || it.r > 0.001f || it.b > 0.001f }
                    }
                    c.i++
                }
                Hwp5Engine.LIST_HEADER -> { // text box list header
                    c.i++
                    val np = le16(r.data, 0)
                    // Several lists are appended in order.
                    text = (text ?: emptyList()) + paragraphsAt(c, r.level, np)
                }
                Hwp5Engine.SHAPE_COMPONENT -> {
                    // The first component at any depth gives the fallback border and fill. The one
                    // at lvl + 1 is the object's own shape data, and those at lvl + 2 are group
                    // children waiting for geometry.
                    if (shapeLf == null) shapeLf = shapeLineFill(r.data)
                    if (scData == null && r.level == lvl + 1) scData = r.data
                    if (r.level == lvl + 2) group.add(Triple(r.data, -1, ByteArray(0)))
                    c.i++
                }
                in 78..82 -> { // line .. polygon geometry
                    // Top-level geometry sits at lvl + 2. Geometry at lvl + 3 attaches to the
                    // latest group child only if that child has none yet.
                    if (geoTag < 0 && r.level == lvl + 2) { geoTag = r.tag; geoData = r.data }
                    if (r.level == lvl + 3 && group.isNotEmpty() && group.last().second < 0) group[group.size - 1] = Triple(group.last().first, r.tag, r.data)
                    c.i++
                }
                else -> c.i++
            }
        }
        
        val attr = le32(d, 4)
        // The wrap code is in bits 21-23, and the vertical and horizontal relations in bits 3-4
        // and 8-9. Inline objects and unknown wrap codes stay in flow. Relations 1/1 add the page
        // margins to the offsets, and unmatched pairs fall back to in-flow placement.
        val wrapCode = (attr shr 21) and 7; val vRel = (attr shr 3) and 3; val hRel = (attr shr 8) and 3
        val vOff = hu(s32(d, 8)); val hOff = hu(s32(d, 12))
        val wrap = when (wrapCode) { 0 -> Wrap.SQUARE; 2 -> Wrap.BEHIND; 3 -> Wrap.FRONT; else -> null }
        val place = if (asChar || wrap == null) Place.BLOCK else when {
            vRel == 2 && (hRel == 2 || hRel == 3) -> Place(wrap, hOff, vOff)
            vRel == 0 && hRel == 0 -> Place(wrap, hOff, vOff, true)
            vRel == 1 && hRel == 1 -> Place(wrap, hOff + page.marginLeft, vOff + page.marginTop, true)
            else -> Place.BLOCK
        }
        // The caption length in UTF-16 units is at 44 and the text at 46, accepted for 1..200
        // units.
        val caption = if (d.size >= 46) { val n = le16(d, 44); if (n in 1..200 && 46 + n * 2 <= d.size) String(CharArray(n) { le16(d, 46 + it * 2).toChar() }) else "" } else ""
        // True when there is no text box or its paragraphs hold only blank text.
        val blankText = text.isNullOrEmpty() || text.none { it is Block.Paragraph && it.inlines.any { i -> i !is Inline.Text || i.text.isNotBlank() } }

        // container (grouped) shape
        if (pic == null && scData != null && scData.size >= 8 && le32(scData, 0) == Hwp5Engine.CON && group.isNotEmpty()) {
            // Children with geometry are drawn with offset -4, sized from offsets 24/28 and
            // positioned from 4/8. The group is always returned as floating and defaults to front
            // placement.
            val parts = group.filter { it.second >= 0 }.mapNotNull { (sc, gt, gd) ->
                if (sc.size < 40) null
                else drawShape(sc, gt, gd, hu(le32(sc, 24)), hu(le32(sc, 28)), Place(Wrap.FRONT), null, -4)
                    ?.let { GroupPart(hu(s32(sc, 4)), hu(s32(sc, 8)), it) }
            }
            if (parts.isNotEmpty()) {
                val g = Block.Shape(ShapeKind.RECT, w, h, null, 0, place = if (place.floating) place else Place(Wrap.FRONT), group = parts)
                return CtrlResult(blocks = listOf(g), floating = true)
            }
        }

        // Without a picture, geometry is drawn when the text box is blank or the caption starts
        // with the fixed prefix. A failed drawShape falls through to the cases below.
        if (pic == null && (blankText || caption.startsWith("모아 도형")) && scData != null && geoData != null) {
            drawShape(scData, geoTag, geoData, w, h, place, text)?.let { s ->
                return if (place.floating) CtrlResult(blocks = listOf(s), floating = true) else CtrlResult(blocks = listOf(s), asBlockBefore = true)
            }
        }

        // Inline pictures need no crop, since cropped ones become blocks. A picture that is
        // neither inline nor floating is centered and gets its offsets recorded in floatPos so
        // sideBySide can line it up with others.
        return when {
            pic != null && asChar && crop == null -> CtrlResult(inline = Inline.Image(pic, w, h))
            pic != null && asChar -> CtrlResult(blocks = listOf(Block.Image(pic, w, h, Align.LEFT, crop = crop)), asBlockBefore = true)
            pic != null && place.floating -> CtrlResult(blocks = listOf(Block.Image(pic, w, h, Align.LEFT, place = place, crop = crop)), floating = true)
            pic != null -> { warnings.add(DocWarning.PARTIAL_FORMAT); val img = Block.Image(pic, w, h, Align.CENTER, crop = crop); floatPos[img] = floatArrayOf(hu(s32(d, 8)), hu(s32(d, 12))); CtrlResult(blocks = listOf(img)) }
            text != null && text.isNotEmpty() -> {
                warnings.add(DocWarning.PARTIAL_FORMAT)
                // Without line data, the box gets a thin border and no fill, and its width is at
                // least 40pt.
                val (bd, bg) = shapeLf ?: (Border.THIN to 0)
                CtrlResult(blocks = listOf(Block.Table(listOf(TableRow(listOf(TableCell(text, 0, background = bg, top = bd, bottom = bd, left = bd, right = bd, paddingPt = 4f)))), listOf(w.coerceAtLeast(40f)), 0f, Align.LEFT)))
            }
            else -> { warnings.add(DocWarning.UNSUPPORTED_OBJECTS); CtrlResult() }
        }
    }

    /**
     * A type byte of 0 means no line. The low 4 bits of the next byte index BORDER_MM (0.12 when
     * out of range), and the result is converted from millimetres to points, so 0.12 gives about
     * 0.34pt. The color follows at o + 2.
     */
    private fun sideBorder(d: ByteArray, o: Int): Border? {
        val type = d.getOrNull(o)?.toInt()?.and(0xFF) ?: return null
        if (type == 0) return null
        val w = BORDER_MM.getOrElse(d[o + 1].toInt() and 0xF) { 0.12f }
        return Border((w * 72f / 25.4f).coerceIn(0.25f, 6f), colorRef(le32(d, o + 2)))
    }

    /**
     * Uses the same run lookup as splitByShape, but for a single position.
     */
    private fun styleAt(shapes: List<Pair<Int, Int>>, pos: Int): CharStyle {
        var id = shapes.first().second
        for ((p, sid) in shapes) {
            if (p > pos) break
            id = sid
        }
        return charShapes.getOrNull(id) ?: CharStyle.DEFAULT
    }

    private fun styleWithFields(
        fLink: String?, fClick: String?, fAuto: String?, fGuide: String?, st: CharStyle
    ): CharStyle {
        // The style is unchanged unless a link, click-here or auto field is active. Otherwise all
        // four values are copied in, so a guide only applies together with a click-here field.
        val linkUrl = fLink ?: fClick ?: fAuto
        if (linkUrl == null) return st
        return st.copy(
            link = fLink,
            clickHere = fClick,
            clickHereGuide = fGuide,
            fieldText = fAuto
        )
    }

    private fun skipChildren(c: Cursor, lvl: Int) {
        while (true) {
            val r = c.peek() ?: break
            if (r.level <= lvl) break
            c.i++
        }
    }

    /**
     * Restores the flags in finally, so an exception thrown mid-paragraph, such as a cancellation,
     * still leaves the outer values in place.
     */
    private inline fun keepCols(f: () -> List<Block>): List<Block> {
        val pcb = paraColBreak
        val phs = paraHasSec
        val pc = paraColSet
        val pcp = paraColPar
        return try {
            f()
        } finally {
            paraColBreak = pcb
            paraHasSec = phs
            paraColSet = pc
            paraColPar = pcp
        }
    }
    
    /**
     * Only the first paragraph block gets the column settings, so a leading PageBreak is skipped
     * over.
     */
    private fun withCols(bl: List<Block>): List<Block> {
        if (!paraColBreak && paraColSet == 0) return bl
        val idx = bl.indexOfFirst { it is Block.Paragraph }
        if (idx < 0) return bl
        val p = bl[idx] as Block.Paragraph
        val s = p.style
        val list = bl.toMutableList()
        list[idx] = Block.Paragraph(
            p.inlines,
            s.copy(columnBreakBefore = paraColBreak, columnsBefore = paraColSet, columnsParted = paraColPar)
        )
        return list
    }

    // HWP units (1/100 pt) to points
    private fun hu(v: Int): Float = v / 100f

    /**
     * Insertion-ordered and de-duplicated, so each warning kind is reported once, in the order
     * first seen.
     */
    val warnings = LinkedHashSet<DocWarning>()
    /**
     * charShapes, paraShapes, paraHeading, paraLevel, styleNames and borderFills are indexed by
     * the ids that records carry; borderFills is read with id - 1.
     */
    private val charShapes = mutableListOf<CharStyle>()
    private val paraShapes = mutableListOf<ParaStyle>()
    private val paraHeading = mutableListOf<Int>()
    private val paraLevel = mutableListOf<Int>()
    /**
     * Column flags for the paragraph being read. Set by paragraph and COLD, read by withCols, and
     * saved and restored around each paragraph by keepCols.
     */
    private var paraColBreak = false
    private var paraHasSec = false
    private var paraColSet = 0
    private var paraColPar = false
    private var sectionStarted = false
    private val styleNames = mutableListOf<String>()
    /**
     * One counter per list level 0..6, matching the clamp on plv. Never reset between sections.
     */
    private val listCnt = IntArray(7)
    private val borderFills = mutableListOf<HwpBorderFill>()
    /**
     * Maps a 0-based border-fill index to a 1-based bin id.
     */
    private val fillImages = HashMap<Int, Int>()
    /**
     * Position i holds the name for bin id i + 1, or null for data with no name.
     */
    private val binNames = mutableListOf<String?>()
    /**
     * Keyed by the generated BIN names. null means undecided.
     */
    val binCompress = HashMap<String, Boolean?>()
    /**
     * Carries over between sections and is replaced by readPageDef or copied by section, column
     * and page-number controls.
     */
    private var page = PageSetup()
    /**
     * All-pages header and footer. The odd and even fields below stay null unless a specific one
     * is defined.
     */
    private var header: List<Block> = emptyList()
    private var footer: List<Block> = emptyList()
    private var headerOdd: List<Block>? = null
    private var headerEven: List<Block>? = null
    private var footerOdd: List<Block>? = null
    private var footerEven: List<Block>? = null
    private var hideFirst = 0
    private var pendingHide = 0
    /**
     * Pairs of a block index and the OR-ed hide flags for that paragraph.
     */
    private val pageHides = mutableListOf<Pair<Int, Int>>()
    /**
     * -1 before any top-level paragraph; otherwise the 0-based count of the top-level paragraph
     * being read.
     */
    private var topParaNo = -1
    private val pendingHf = mutableListOf<HfChange>()
    private val hfChanges = mutableListOf<HfChange>()
    private val notes = mutableListOf<Pair<String, List<Block>>>()
    private var noteNo = 0
    private var master: List<Block> = emptyList()
    /**
     * Identity-keyed vertical and horizontal offsets of centered pictures, read by sideBySide.
     */
    private val floatPos = IdentityHashMap<Block, FloatArray>()
}
