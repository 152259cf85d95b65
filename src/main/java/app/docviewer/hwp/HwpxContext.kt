/*
 * Converts the header XML and section XML of a document into the viewer's block model, in one
 * forward pass over XmlReader events per part. Each element reads its own subtree in a nested loop
 * that stops at the first END event shallower than where it started. parseHeader must run first,
 * because it fills the id-keyed tables of character styles, paragraph styles, border fills, tabs
 * and fonts that parseSection and parseMaster look up while reading paragraphs. parseSection
 * clears the per-section header, footer, note and page-hiding state, then reads paragraphs
 * recursively through tables, text boxes and fields, gathering inlines into paragraphs and putting
 * pictures, shapes and floating blocks before or after them. List counters, note numbering, the
 * page setup and sectionStarted stay in the instance and carry from one section to the next.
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
import app.docviewer.api.TabStop
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import app.docviewer.api.open
import app.docviewer.file.XmlReader
import app.docviewer.file.XmlReader.Ev
import java.util.IdentityHashMap

/** HWPX 헤더·구역 XML을 문서 모델로 변환한다 */
class HwpxContext(val cancel: CancelToken) {
    /**
     * Collected across every part this instance reads; as a set it keeps each distinct warning
     * once, in the order first raised.
     */
    val warnings = LinkedHashSet<DocWarning>()
    /** 이미지 경로 → 차트 ID */
    val imageCharts = LinkedHashMap<String, String>()
    /** 배포용 문서 여부 */
    var distribution = false
    /** 바이너리 항목 ID → 이미지 경로 */
    var imagePath: (String) -> String? = { null }

    /**
     * Character styles keyed by charPr id, filled by parseHeader and looked up by each run; charPr
     * "0" also styles the page-number paragraphs.
     */
    private val charPr = HashMap<String, CharStyle>()
    /**
     * Paragraph styles by paraPr id; a paragraph whose paraPrIDRef is not found here falls back to
     * a plain style with 160% line spacing.
     */
    private val paraPr = HashMap<String, ParaStyle>()
    /**
     * Border and fill definitions by id, shared by paragraph borders, table cells and the page
     * border.
     */
    private val borderFill = HashMap<String, HwpBorderFill>()
    /**
     * Binary item id of a fill image per borderFill id; only the page background reads it,
     * resolving it through imagePath.
     */
    private val borderFillImg = HashMap<String, String>()
    /**
     * Heading type per paraPr id, which decides whether a paragraph gets a bullet, a number or no
     * marker.
     */
    private val paraHeading = HashMap<String, String>()
    /**
     * Column flags of the paragraph being read: paragraph() clears them, colPr and secPr set them,
     * withCols copies them onto the first output paragraph, and keepCols puts the outer values
     * back after each nested paragraph.
     */
    private var paraColBreak = false
    /**
     * Becomes true once a secPr is met in the current paragraph, which sends a later colPr in the
     * same paragraph to the page setup instead of the paragraph.
     */
    private var paraHasSec = false
    private var paraColSet = 0
    private var paraColPar = false
    /**
     * Set after the first paragraph has been read and never cleared, so only a colPr met before
     * that point is always treated as page-level.
     */
    private var sectionStarted = false
    /**
     * Style names by style id, used for the paragraph's styleName and, for non-outline paragraphs,
     * for its outline level.
     */
    private val styleNames = HashMap<String, String>()
    /**
     * Heading level per paraPr id, clamped to 0..6 where it is used.
     */
    private val paraLevel = HashMap<String, Int>()
    /**
     * Running numbers for list levels 0 to 6. They are not reset between sections, so numbering
     * continues through the document until a higher level restarts the deeper ones.
     */
    private val listCnt = IntArray(7)
    /**
     * Tab stops by tabPr id, already sorted by position.
     */
    private val tabPr = HashMap<String, List<TabStop>>()
    /**
     * Font face names by font id, taken only from the fontface block whose lang is HANGUL.
     */
    private val hangulFonts = HashMap<String, String>()
    /**
     * Current page setup. It is replaced whenever a secPr is read and otherwise kept from the
     * previous section; floating placement and text-box indents read its margins.
     */
    private var page = PageSetup()
    /**
     * Common header and footer of the section; pageNum paragraphs are appended to these lists too.
     */
    private var header: List<Block> = emptyList()
    private var footer: List<Block> = emptyList()
    /**
     * Odd- and even-page variants; within a section the first one of each kind met is kept.
     */
    private var headerOdd: List<Block>? = null
    private var headerEven: List<Block>? = null
    private var footerOdd: List<Block>? = null
    private var footerEven: List<Block>? = null
    /** 첫 쪽 감추기: 1=머리말, 2=꼬리말 */
    private var hideFirst = 0
    /** 다음 최상위 문단에 붙일 쪽 감추기 비트 */
    private var pendingHide = 0
    /**
     * Pairs of (first block index, hide bits) for the current section, built from pendingHide.
     */
    private val pageHides = ArrayList<Pair<Int, Int>>()
    /** subList 재귀 깊이. 머리말·꼬리말 변경과 쪽 감추기는 [listDepth]==1(본문)에서만 기록한다 */
    private var listDepth = 0
    /**
     * Index of the current top-level paragraph in the section, starting at -1, so 0 means the
     * first paragraph.
     */
    private var topParaNo = -1
    /**
     * Header and footer changes met after the first top-level paragraph, held until that paragraph
     * ends so their start block index is known.
     */
    private val pendingHf = ArrayList<HfChange>()
    /**
     * Header and footer changes with their start block index filled in, handed to the Section.
     */
    private val hfChanges = ArrayList<HfChange>()
    /**
     * Footnote and endnote bodies with their ids, all placed at the end of the section.
     */
    private val notes = ArrayList<Pair<String, List<Block>>>()
    /**
     * Note counter. It is not reset per section, so note ids stay unique across everything this
     * instance reads.
     */
    private var noteNo = 0
    /** 현재 문단의 가로 정렬(개체 배치용) */
    private var curAlign = Align.LEFT
    /** 떠 있는 표 → (top, 높이) */
    private val floatPos = IdentityHashMap<Block, FloatArray>()
    /** 글자처럼 취급하는 블록 */
    private val asCharBlocks = IdentityHashMap<Block, Boolean>()
    /** 묶음 자식 도형의 최근 오프셋 */
    private var lastOffset = floatArrayOf(0f, 0f)

    /** 블록 실행 동안 단 설정 필드를 보존한다 */
    private inline fun keepCols(f: () -> List<Block>): List<Block> {
        // The values are saved before the call and written back in finally, so a nested paragraph
        // in a table cell or text box cannot leave its own column flags for the enclosing
        // paragraph, even when reading throws.
        val cb = paraColBreak; val hs = paraHasSec; val cs = paraColSet; val cp = paraColPar
        try { return f() } finally { paraColBreak = cb; paraHasSec = hs; paraColSet = cs; paraColPar = cp }
    }

    /** 첫 문단의 스타일에 단 나누기·단 설정을 넣는다 */
    private fun withCols(bl: List<Block>): List<Block> {
        // There is nothing to carry when there is neither a column break nor a column setting.
        if (!paraColBreak && paraColSet == 0) return bl
        // The flags go on the first Paragraph, which may come after a PageBreak or a floating
        // block; if the paragraph produced no Paragraph, they are dropped.
        val i = bl.indexOfFirst { it is Block.Paragraph }
        if (i < 0) return bl
        val p = bl[i] as Block.Paragraph
        return bl.toMutableList().apply {
            this[i] = p.copy(style = p.style.copy(columnBreakBefore = paraColBreak, columnsBefore = paraColSet, columnsParted = paraColPar))
        }
    }

    // ── 1. 헤더
    private fun color(s: String?): Int? {
        // Only '#'-prefixed values of at least seven characters are read; anything else, including
        // "none", gives no colour. Example: "#FF0000" gives 0xFFFF0000.
        if (s == null || s.equals("none", true) || !s.startsWith("#") || s.length < 7) return null
        if (s.length >= 9) {  // #AARRGGBB, 알파 FF는 색 없음
            val a = s.substring(1, 3).toIntOrNull(16) ?: return null
            if (a == 0xFF) return null
            // Any alpha other than FF is dropped and the colour comes back fully opaque; for
            // example "#80112233" gives 0xFF112233.
            return ((s.substring(3, 9).toLongOrNull(16) ?: return null).toInt()) or (0xFF shl 24)
        }
        // The hex is parsed as a Long so six digits never overflow, then cut to Int, and the OR
        // forces the alpha byte to FF.
        return ((s.substring(1, 7).toLongOrNull(16) ?: return null).toInt()) or (0xFF shl 24)
    }
    /** HWPUNIT(1/100pt) → pt */
    private fun hu(s: String?) = s?.toDoubleOrNull()?.let {
        // 부호 없는 32비트로 적힌 음수를 되돌린다
        (if (it >= 2147483648.0 && it < 4294967296.0) it - 4294967296.0 else it) / 100.0
    }?.toFloat()

    /**
     * Single forward pass. Lookups into other tables happen at read time, so charPr and paraPr
     * elements only see the fontface, tabPr and borderFill entries that came before them.
     */
    fun parseHeader(t: String) {
        val x = XmlReader(t)
        while (x.next() != Ev.EOF) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "charPr" -> {
                    // Entries without an id are not stored.
                    val id = x.attr("id") ?: continue
                    // height is in hundredths of a point: a missing value gives 10pt, and 1200
                    // gives 12pt. A white shade colour counts as no highlight.
                    var st = CharStyle(
                        sizePt = (x.attr("height")?.toFloatOrNull() ?: 1000f) / 100f,
                        color = color(x.attr("textColor")) ?: 0xFF000000.toInt(),
                        shadeColor = color(x.attr("shadeColor")).let { if (it == null || it == 0xFFFFFFFF.toInt()) 0 else it },
                    )
                    // d is the charPr's own depth; the loop ends at the END event shallower than
                    // d, which is the charPr's own end.
                    val d = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        if (x.event != Ev.START) continue
                        st = when (x.name) {
                            "bold" -> st.copy(bold = true)
                            "italic" -> st.copy(italic = true)
                            "underline" -> if ((x.attr("type") ?: "NONE") != "NONE") st.copy(underline = true) else st
                            "strikeout" -> if ((x.attr("shape") ?: "NONE") != "NONE" && x.attr("shape") != "3D") st.copy(strike = true) else st
                            "subscript" -> st.copy(subscript = true)
                            "supscript" -> st.copy(superscript = true)
                            "ratio" -> x.attr("hangul")?.toIntOrNull()?.let { st.copy(scale = it) } ?: st
                            "spacing" -> st.copy(spacing = x.attr("hangul")?.toIntOrNull() ?: st.spacing)
                            // 글꼴 이름은 hangul 언어만 채용한다
                            "fontRef" -> x.attr("hangul")?.let { hangulFonts[it] }?.let { st.copy(fontName = it) } ?: st
                            else -> st
                        }
                    }
                    charPr[id] = st
                }
                "paraPr" -> {
                    // Paragraph styles without an id are not stored.
                    val id = x.attr("id") ?: continue
                    // 기본 줄 간격 160%
                    var st = ParaStyle(lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f),
                        tabs = tabPr[x.attr("tabPrIDRef")] ?: emptyList())
                    val d = x.depth
                    var inCase = false  // case 안의 여백·줄 간격 값은 무시한다
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        // Leaving a case turns the margin and spacing elements back on, so only
                        // values outside any case are kept.
                        if (x.event == Ev.END && x.name == "case") inCase = false
                        if (x.event != Ev.START) continue
                        st = when (x.name) {
                            "case" -> { inCase = true; st }
                            "align" -> st.copy(align = when (x.attr("horizontal")) {
                                "DISTRIBUTE", "DISTRIBUTE_SPACE" -> Align.DISTRIBUTE
                                "LEFT" -> Align.LEFT
                                "CENTER" -> Align.CENTER; "RIGHT" -> Align.RIGHT
                                else -> Align.JUSTIFY
                            })
                            "intent" -> if (inCase) st else st.copy(indent = hu(x.attr("value")) ?: 0f)
                            "left" -> if (inCase) st else st.copy(indentLeft = hu(x.attr("value")) ?: 0f)
                            "right" -> if (inCase) st else st.copy(indentRight = hu(x.attr("value")) ?: 0f)
                            "prev" -> if (inCase) st else st.copy(spaceBefore = hu(x.attr("value")) ?: 0f)
                            "next" -> if (inCase) st else st.copy(spaceAfter = hu(x.attr("value")) ?: 0f)
                            "heading" -> {
                                // The heading type and level go into side tables rather than the
                                // style; paragraph() joins them with the style for each paragraph.
                                paraHeading[id] = x.attr("type") ?: "NONE"
                                paraLevel[id] = x.attr("level")?.toIntOrNull() ?: 0
                                st
                            }
                            // FIXED·AT_LEAST는 pt, BETWEEN_LINES는 100%에 더하고, 그 밖은 %
                            "lineSpacing" -> if (inCase) st else {
                                // Example: FIXED 1500 gives 15pt, BETWEEN_LINES 500 gives 105%,
                                // and any other type with 150 stays 150%. A missing value reads as
                                // 160.
                                val v = x.attr("value")?.toFloatOrNull() ?: 160f
                                st.copy(lineSpacing = when (x.attr("type")) {
                                    "FIXED" -> LineSpacing(LineSpacing.Kind.FIXED, v / 100f)
                                    "AT_LEAST" -> LineSpacing(LineSpacing.Kind.AT_LEAST, v / 100f)
                                    "BETWEEN_LINES" -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 100f + v / 100f)
                                    else -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, v)
                                })
                            }
                            "breakSetting" -> if (x.attr("widowOrphan") == "1") st.copy(widowOrphan = true) else st
                            "border" -> {
                                // An unknown or missing borderFillIDRef leaves the style
                                // unchanged. Only one border colour is kept: the first defined
                                // side, in the order top, left, bottom, right.
                                val bf = borderFill[x.attr("borderFillIDRef") ?: ""]
                                if (bf == null) st else {
                                    val side = listOf(bf.top, bf.left, bf.bottom, bf.right).filterNotNull().firstOrNull()
                                    st.copy(
                                        borderColor = side?.color ?: 0,
                                        background = bf.fill,
                                    )
                                }
                            }
                            else -> st
                        }
                    }
                    paraPr[id] = st
                }
                "borderFill" -> {
                    val id = x.attr("id") ?: continue
                    val side = arrayOfNulls<Border>(4)  // left,right,top,bottom
                    // 0 means no fill; a white winBrush face colour also leaves it at 0.
                    var fill = 0
                    val d = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        if (x.event != Ev.START) continue
                        val s = when (x.name) {
                            "leftBorder" -> 0; "rightBorder" -> 1; "topBorder" -> 2; "bottomBorder" -> 3
                            else -> -1
                        }
                        // A side typed NONE, or not given at all, stays null; the width goes
                        // through mmToPt and a missing colour becomes black.
                        if (s >= 0) side[s] = if ((x.attr("type") ?: "NONE") == "NONE") null else Border(
                            mmToPt(x.attr("width")), color(x.attr("color")) ?: 0xFF000000.toInt())
                        else if (x.name == "winBrush") color(x.attr("faceColor"))?.let { if (it != 0xFFFFFFFF.toInt()) fill = it }
                        else if (x.name == "img") x.attr("binaryItemIDRef")?.let { borderFillImg[id] = it }
                    }
                    // HwpBorderFill receives the four sides in the array's order.
                    borderFill[id] = HwpBorderFill(side[0], side[1], side[2], side[3], fill)
                }
                "tabPr" -> {
                    val id = x.attr("id") ?: continue
                    val d = x.depth
                    var inCase = false
                    // base collects stops inside a case or given in HWPUNIT, fb collects the rest;
                    // base is used whenever it is non-empty.
                    val base = ArrayList<TabStop>(); val fb = ArrayList<TabStop>()
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        if (x.event == Ev.END && x.name == "case") inCase = false
                        if (x.event != Ev.START) continue
                        when (x.name) {
                            "case" -> inCase = true
                            "tabItem" -> {
                                // A tabItem without a numeric pos is skipped.
                                val u = x.attr("pos")?.toFloatOrNull() ?: continue
                                val a = when (x.attr("type")) { "RIGHT" -> Align.RIGHT; "CENTER" -> Align.CENTER; else -> Align.LEFT }
                                // case 안이나 HWPUNIT 단위는 /100, 그 밖의 기본값은 /200
                                if (!inCase && x.attr("unit") != "HWPUNIT") fb.add(TabStop(u / 200f, a))
                                else base.add(TabStop(u / 100f, a))
                            }
                        }
                    }
                    // Example: a stop at pos 4000 becomes 40pt if read into base and 20pt if read
                    // into fb.
                    tabPr[id] = (base.ifEmpty { fb }).sortedBy { it.pos }
                }
                "style" -> {
                    // Styles missing an id or a name are not recorded.
                    val sid = x.attr("id"); val nm = x.attr("name"); if (sid != null && nm != null) styleNames[sid] = nm
                }
                "docOption", "trackChangeConfig", "distributeDoc" -> if (x.name == "distributeDoc") distribution = true
                "fontface" -> {
                    // Fonts for other languages are read through but not stored.
                    val lang = x.attr("lang")
                    val d = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        if (x.event == Ev.START && x.name == "font" && lang == "HANGUL") {
                            val id = x.attr("id"); val f = x.attr("face")
                            // Blank face names are not stored, so a fontRef pointing at them
                            // leaves the style's font as it is.
                            if (id != null && !f.isNullOrBlank()) hangulFonts[id] = f
                        }
                    }
                }
            }
        }
    }

    /** "0.12 mm" 형식의 선 굵기 → pt, 0.2~6pt로 제한 */
    private fun mmToPt(s: String?): Float {
        // Example: "0.12 mm" gives 0.12 × 72 / 25.4 ≈ 0.34pt; a missing or non-numeric value gives
        // 0.4pt, and the result is always clamped to 0.2–6pt.
        val v = s?.substringBefore(' ')?.toFloatOrNull() ?: return 0.4f
        return (v * 72f / 25.4f).coerceIn(0.2f, 6f)
    }

    // ── 2. 구역 ──────────────────────────────────────────────
    fun parseSection(t: String): Section {
        // Only per-section state is cleared here. Styles, list counters, note numbering, the page
        // setup and sectionStarted carry over from earlier sections.
        header = emptyList(); footer = emptyList(); notes.clear()
        headerOdd = null; headerEven = null; footerOdd = null; footerEven = null; hideFirst = 0
        pendingHide = 0; pageHides.clear(); listDepth = 0; topParaNo = -1
        pendingHf.clear(); hfChanges.clear()
        val x = XmlReader(t)
        val blocks = ArrayList<Block>()
        while (x.next() != Ev.EOF) {
            // Only the first sec element is read. Its paragraphs become the top-level blocks, and
            // the indices stored in pageHides and hfChanges point into this list.
            if (x.event == Ev.START && x.name == "sec") { blocks.addAll(paragraphs(x)); break }
        }
        // 홀짝 머리말·꼬리말이 하나라도 있으면 짝수 쪽 것을 따로 둔다
        val split = headerOdd != null || headerEven != null || footerOdd != null || footerEven != null
        // Odd-page variants stand in for the common header and footer when present. The even-page
        // slots are non-null only when some odd or even variant exists, and then fall back to the
        // common one. A hidden first-page header or footer is passed as an empty list, otherwise
        // as null.
        return Section(page, blocks, headerOdd ?: header, footerOdd ?: footer, notes.toList(),
            if (split) headerEven ?: header else null, if (split) footerEven ?: footer else null,
            if (hideFirst and 1 != 0) emptyList() else null, if (hideFirst and 2 != 0) emptyList() else null,
            pageHides.toList(), hfChanges.toList())
    }

    /** 첫 subList의 문단을 읽는다 */
    fun parseMaster(t: String): List<Block> {
        // listDepth is set to 1 before paragraphs(), which raises it once more while reading, and
        // is set back to 0 afterwards. Only the first subList is read.
        val x = XmlReader(t)
        while (x.next() != Ev.EOF) {
            if (x.event == Ev.START && x.name == "subList") {
                listDepth = 1
                return paragraphs(x).also { listDepth = 0 }
            }
        }
        return emptyList()
    }

    /**
     * Reads the p elements under the current element until it ends. listDepth is raised so that
     * depth 1 means section-body paragraphs, and it is lowered in finally so a throw does not
     * leave it raised; curAlign is given back to the enclosing paragraph there too.
     */
    private fun paragraphs(x: XmlReader): List<Block> {
        val out = ArrayList<Block>()
        val d = x.depth
        val outerAlign = curAlign
        listDepth++
        try {
            while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                if (x.event == Ev.START && x.name == "p") {
                    // idx is where this paragraph's first block will land in out; it becomes the
                    // block index stored for page hides and header/footer changes.
                    val idx = out.size
                    if (listDepth == 1) topParaNo++
                    out.addAll(keepCols { withCols(paragraph(x)) })
                    // Marks that the body has begun; from then on, a colPr in a paragraph without
                    // a secPr becomes a paragraph-level setting.
                    sectionStarted = true
                    // Hide bits raised anywhere inside this top-level paragraph, nested content
                    // included, are recorded against its first block.
                    if (listDepth == 1 && pendingHide != 0) { pageHides.add(idx to pendingHide); pendingHide = 0 }
                    // Deferred header/footer changes receive the same start index, and the queue
                    // is then cleared for the next paragraph.
                    if (listDepth == 1 && pendingHf.isNotEmpty()) {
                        for (c in pendingHf) hfChanges.add(c.copy(atParaNo = idx))
                        pendingHf.clear()
                    }
                }
            }
        } finally { listDepth--; curAlign = outerAlign }
        return out
    }

    /** 현재 요소 안의 첫 subList를 읽는다 */
    private fun subList(x: XmlReader): List<Block> {
        // Returns an empty list when the element ends without a subList; anything after the first
        // subList is left to the caller's loop.
        val d = x.depth
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event == Ev.START && x.name == "subList") return paragraphs(x)
        }
        return emptyList()
    }

    private fun paragraph(x: XmlReader): List<Block> {
        // Cancellation is checked once per paragraph, nested ones included.
        cancel.check()
        // The style named by paraPrIDRef is extended with the list and heading data from the side
        // tables filled by parseHeader.
        val ps0 = (paraPr[x.attr("paraPrIDRef")] ?: ParaStyle(lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f)))
            .let { st ->
                // 번호·글머리표 문단은 내어쓰기와 목록 표시를 넣는다
                val h = paraHeading[x.attr("paraPrIDRef")]; val lv0 = (paraLevel[x.attr("paraPrIDRef")] ?: 0).coerceIn(0, 6)
                // NUMBER and OUTLINE paragraphs get numbers and BULLET paragraphs a bullet. A
                // marked paragraph gets a 14pt hanging indent: for example, left 20 becomes left
                // 34 with the first line at -14, so the marker sits at the old left edge.
                val marker = when (h) { "NUMBER" -> 2; "OUTLINE" -> 2; "BULLET" -> 1; else -> 0 }
                val st1 = if (marker == 0) st else st.copy(indent = -14f, indentLeft = st.indentLeft + 14f, listKind = marker, listLevel = lv0)
                // 개요 문단이 아니면 스타일 이름으로 개요 수준을 정한다
                val stName = styleNames[x.attr("styleIDRef") ?: "0"]?.takeIf { it != "바탕글" && it.isNotEmpty() } ?: ""
                // OUTLINE paragraphs use their level plus one, so level 0 becomes heading 1.
                st1.copy(styleName = stName,
                    outlineLevel = if (h == "OUTLINE") lv0 + 1 else StyleNames.outlineOf(stName))
            }
        // The page break is emitted as a block ahead of everything else from this paragraph;
        // floating blocks are later inserted just after it.
        val pageBreak = x.attr("pageBreak") == "1"
        // 개체 배치에 쓸 문단 가로 정렬
        curAlign = ps0.align.let { if (it == Align.CENTER || it == Align.RIGHT) it else Align.LEFT }
        // The column flags start fresh for every paragraph, and colPr or secPr below may set them.
        paraColBreak = x.attr("columnBreak") == "1"
        paraHasSec = false; paraColSet = 0; paraColPar = false
        val out = ArrayList<Block>()
        if (pageBreak) out.add(Block.PageBreak)
        val inl = ArrayList<Inline>()
        // A run whose charPrIDRef is not known keeps the previous run's style; reading starts from
        // a plain 10pt style.
        var cs = CharStyle(10f)
        // after: 문단 뒤에 놓을 블록, before: 문단 앞에 놓을 떠 있는 블록
        val after = ArrayList<Block>(); val before = ArrayList<Block>()
        var link: String? = null   // HYPERLINK 필드 안의 링크
        var memo: String? = null   // MEMO 필드의 본문
        var click: String? = null; var clickGuide: String? = null  // 누름틀
        var ins = false; var del = false
        var auto: String? = null   // DATE / PATH / FILE 필드
        // Ids of the open fields, compared with fieldEnd's beginIDRef to decide which state to
        // close.
        var linkId: String? = null; var autoId: String? = null; var memoId: String? = null; var clickId: String? = null
        // The marker uses the plain starting style, not the style of the paragraph's first run.
        when (ps0.listKind) {
            1 -> inl.add(Inline.Text("• ", cs))
            // The counter for this level goes up and every deeper level restarts. Example: with
            // counters 2 at level 0 and 3 at level 1, a level-0 paragraph gets 3 and level 1 goes
            // back to 0.
            2 -> { val lv = ps0.listLevel.coerceIn(0, 6); listCnt[lv]++; for (i in lv + 1..6) listCnt[i] = 0
                inl.add(Inline.Text(ListMarks.number(lv, listCnt[lv]), cs)) }
        }
        // Chart ids keyed by the depth of the enclosing switch. A chart case sets the entry, and a
        // picture two levels below the same switch, in its other branch, reads it.
        val chartCases = LinkedHashMap<Int, String>()
        val d = x.depth
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            // Closing the switch drops its entry, so a later picture at the same depth is not
            // taken for a chart.
            if (x.event == Ev.END && x.name == "switch") chartCases.remove(x.depth + 1)
            if (x.event != Ev.START) continue
            when (x.name) {
                "case" -> { // 차트 case의 차트 ID를 기억해 default의 그림과 짝짓는다
                    val d2 = x.depth
                    val isChart = x.attr("required-namespace") == "http://www.hancom.co.kr/hwpml/2016/ooxmlchart"
                    // Non-chart cases are skipped entirely, so for such a switch only its other
                    // branch is read.
                    if (!isChart) { x.skip(); continue }
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d2))
                        if (x.event == Ev.START && x.name == "chart") x.attr("chartIDRef")?.let { chartCases[d2 - 1] = it }
                }
                "run" -> cs = charPr[x.attr("charPrIDRef")] ?: cs
                "t" -> { val dT = x.depth
                    // Text and inline markers are read until the t ends; each text piece carries
                    // the field and change-tracking state open at that moment, and that state
                    // persists across t elements.
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < dT)) {
                        when (x.event) {
                            Ev.TEXT ->
                                inl.add(Inline.Text(x.text, styleWithFields(link, memo, click, ins, del, auto, clickGuide, cs)))
                            Ev.START -> when (x.name) {
                                "tab" -> inl.add(Inline.Tab)
                                "lineBreak" -> inl.add(Inline.LineBreak)
                                // 변경 추적: 삽입·삭제 구간
                                "insertBegin" -> ins = true; "insertEnd" -> ins = false
                                "deleteBegin" -> del = true; "deleteEnd" -> del = false
                                "hyphen" -> inl.add(Inline.Text("-", cs))
                                "fwSpace" -> inl.add(Inline.Text("\u00A0", cs))  // 전각 공백
                                "nbSpace" -> inl.add(Inline.Text("\u00A0", cs))
                            }
                            else -> {}
                        }
                    }
                }
                // 각주·미주는 구역 끝에 모은다
                "footNote", "endNote" -> { val id = (++noteNo).toString()
                    // The note body is read at once from the note's subList and stored in notes;
                    // the text keeps only a reference carrying the running number.
                    inl.add(Inline.NoteRef(id, cs)); notes.add(id to subList(x)); warnings.add(DocWarning.FOOTNOTES_AT_END) }
                "autoNum" -> when (x.attr("numType")) {
                    "PAGE" -> inl.add(Inline.Field(FieldKind.PAGE_NUMBER, cs))
                    "TOTAL_PAGE" -> inl.add(Inline.Field(FieldKind.TOTAL_PAGES, cs))
                }
                "header", "footer" -> {
                    // A missing applyPageType is read as BOTH.
                    val isH = x.name == "header"; val apt = x.attr("applyPageType") ?: "BOTH"
                    // 본문 중간의 머리말·꼬리말은 다음 최상위 문단부터 바꾼다
                    val defer = listDepth == 1 && topParaNo > 0
                    val content = subList(x)
                    // Kind 1 is even pages, 2 is odd pages and 0 is both.
                    if (defer) pendingHf.add(HfChange(-1, isH,
                        if (apt == "EVEN") 1 else if (apt == "ODD") 2 else 0, content))
                    else when {
                        // Odd and even variants keep the first one met. The common one is replaced
                        // by any later non-empty content, and by empty content only while it is
                        // itself still empty.
                        apt == "EVEN" -> if (isH) { if (headerEven == null) headerEven = content } else if (footerEven == null) footerEven = content
                        apt == "ODD" -> if (isH) { if (headerOdd == null) headerOdd = content } else if (footerOdd == null) footerOdd = content
                        isH -> if (header.isEmpty() || content.isNotEmpty()) header = content
                        else -> if (footer.isEmpty() || content.isNotEmpty()) footer = content
                    }
                }
                "linesegarray" -> x.skip()
                "pic" -> { val chart = chartCases[x.depth - 2]
                    picture(x, inl, after, before)?.let { p -> if (chart != null) imageCharts[p] = chart } }
                "rect", "ellipse", "line", "polygon"
                    -> shape(x, inl, after, x.name == "rect", before)
                "arc", "curve", "connectLine" -> shape(x, inl, after, false, null)
                "container" -> container(x, inl, after, before)
                "tbl" -> { flushInline(after, out, inl, cs, ps0, false); out.add(table(x)) }
                "fieldBegin" -> {
                    // A DATE field marks its text as DATE. A PATH field becomes PATH when its
                    // Command parameter contains "$P", and FILE otherwise.
                    if (x.attr("type") == "DATE" || x.attr("type") == "PATH") {
                        val t2 = x.attr("type"); autoId = x.attr("id")
                        var cmd = ""
                        val df = x.depth
                        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < df))
                            if (x.event == Ev.START && x.name == "stringParam" && x.attr("name") == "Command") cmd = x.readText()
                        auto = if (t2 == "DATE") "DATE" else if ("\$P" in cmd) "PATH" else "FILE"
                    } else if (x.attr("type") == "MEMO" || x.attr("type") == "CLICK_HERE") {
                        // 메모는 subList 본문을, 누름틀은 이름과 Direction 안내문을 쓴다
                        val ft = x.attr("type"); val fid = x.attr("id"); val name = x.attr("name") ?: ""
                        // Only the Direction parameter and the subList body are read; other
                        // parameters are passed over.
                        var guide = ""
                        var body: List<Block> = emptyList()
                        val fd = x.depth
                        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < fd)) {
                            if (x.event != Ev.START) continue
                            if (x.name == "stringParam" && x.attr("name") == "Direction") guide = x.readText()
                            else if (x.name == "subList") body = paragraphs(x)
                        }
                        if (ft == "MEMO") {
                            // The memo text is the plain text of its paragraphs, joined by
                            // newlines and trimmed, with a fixed fallback label when empty.
                            memo = body.filterIsInstance<Block.Paragraph>().joinToString("\n")
                                { p -> p.inlines.filterIsInstance<Inline.Text>().joinToString("") { it.text } }.trim()
                                .ifEmpty { "메모" }
                            memoId = fid
                        } else { click = name.ifEmpty { "누름틀" }; clickGuide = guide; clickId = fid }
                    } else if (x.attr("type") == "HYPERLINK") {
                        // The link state stays open until a fieldEnd that matches none of the
                        // other open fields.
                        linkId = x.attr("id")
                        // Path를 우선하고, 없으면 Command의 첫 부분을 \ 이스케이프를 풀어 쓴다
                        var path: String? = null; var cmd: String? = null; var category = ""
                        val fd = x.depth
                        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < fd)) {
                            if (x.event != Ev.START || x.name != "stringParam") continue
                            // Each stringParam's text is gathered across all text events inside
                            // it.
                            val n = x.attr("name"); val sb = StringBuilder(); val pd = x.depth
                            while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < pd))
                                if (x.event == Ev.TEXT) sb.append(x.text)
                            when (n) { "Command" -> cmd = sb.toString(); "Path" -> path = sb.toString()
                                "Category" -> category = sb.toString() }
                            // Stops here when the inner loop has already consumed the field's own
                            // end.
                            if (x.depth < fd) break
                        }
                        // Example: with no Path, a Command of "a\:b;x" gives "a:b", and one of "a\;b;x"
                        // gives "a;b": the first part ends at the first unescaped ';'.
                        val target = path?.takeIf { it.isNotBlank() }
                            ?: cmd?.let { Regex("""(\\.|[^\\;])*""").find(it)?.value }?.replace("\\:", ":")?.replace("\\;", ";")?.replace("\\\\", "\\")
                        // In a BOOKMARK category the target gets a leading '#' unless it already
                        // has one, so "sec2" becomes "#sec2".
                        link = target?.let {
                            if ("BOOKMARK" in category && !it.startsWith("#")) "#$it" else it }
                    }
                }
                "fieldEnd" -> { val id = x.attr("beginIDRef")
                    // An end whose id matches none of the open DATE/PATH, memo or click-here
                    // fields closes the hyperlink; an end without beginIDRef does too.
                    when {
                        id != null && id == autoId -> { auto = null; autoId = null }
                        id != null && id == memoId -> { memo = null; memoId = null }
                        id != null && id == clickId -> { click = null; clickGuide = null; clickId = null }
                        else -> { link = null; linkId = null }
                    } }
                "bookmark" -> x.attr("name")?.let { inl.add(Inline.Text("\u200B", cs.copy(field = it))) }
                "equation" -> { // 수식은 스크립트를 담은 자리표시로 둔다
                    // The default size is 80 × 18pt unless sz gives one. The label shows at most
                    // the first 40 script characters, and the full trimmed script is passed along.
                    var sc = ""; var ew = 80f; var eh = 18f; val ed = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < ed)) {
                        if (x.event == Ev.START && x.name == "script") sc = x.readText()
                        else if (x.event == Ev.START && x.name == "sz") {
                            ew = hu(x.attr("width")) ?: ew
                            eh = hu(x.attr("height")) ?: eh }
                    }
                    inl.add(Inline.Placeholder("수식: ${sc.take(40)}", ew, eh, sc.trim()))
                }
                "textart", "ole", "chart", "video" -> {
                    // Charts get their own label and everything else a generic one; the subtree is
                    // skipped after one warning.
                    inl.add(Inline.Placeholder(if (x.name == "chart") "차트" else "개체", 80f, 40f))
                    warnings.add(DocWarning.UNSUPPORTED_OBJECTS); x.skip()
                }
                "pageNum" -> { // 쪽 번호는 위치에 따라 머리말 또는 꼬리말에 Field 문단으로 넣는다
                    // A missing pos is read as BOTTOM_CENTER. The end of pos picks the alignment,
                    // and its start picks the header or the footer.
                    val pos = x.attr("pos") ?: "BOTTOM_CENTER"
                    val al = when {
                        pos.endsWith("LEFT") -> Align.LEFT; pos.endsWith("RIGHT") -> Align.RIGHT
                        else -> Align.CENTER
                    }
                    // A side character, if present, goes on both sides with a space; for example
                    // "-" gives "- N -" around the page number. The paragraph uses charPr "0", or
                    // a plain 10pt style.
                    val side = x.attr("sideChar") ?: ""
                    val ns = charPr["0"] ?: CharStyle(10f)
                    val p = Block.Paragraph(listOfNotNull(
                        side.takeIf { it.isNotEmpty() }?.let { Inline.Text("$it ", ns) },
                        Inline.Field(FieldKind.PAGE_NUMBER, ns),
                        side.takeIf { it.isNotEmpty() }?.let { Inline.Text(" $it", ns) }),
                        ParaStyle(align = al))
                    when {
                        // The paragraph is appended to the common header or footer list of the
                        // section.
                        pos.startsWith("TOP") -> header += p
                        pos == "NONE" -> {}
                        else -> footer += p
                    }
                }
                // 쪽 감추기는 다음 최상위 문단에 적용한다
                "pageHiding" -> {
                    // Example: hideHeader and hidePageNum both "1" give 1 | 32 = 33.
                    var bits = 0
                    for ((k, v) in listOf("hideHeader" to 1, "hideFooter" to 2, "hideMasterPage" to 4,
                        "hideBorder" to 8, "hideFill" to 16, "hidePageNum" to 32))
                        if (x.attr(k) == "1") bits = bits or v
                    // The bits are ORed into pendingHide, so several pageHiding elements before
                    // the paragraph ends add up.
                    pendingHide = pendingHide or bits
                }
                "colPr" -> {
                    // A missing colCount means one column; sameGap is in hundredths of a point,
                    // and a missing one gives no gap.
                    val col = x.attr("colCount")?.toIntOrNull() ?: 1
                    val par = x.attr("type") == "PARALLEL"
                    // A secPr must come before the colPr in the same paragraph to make it
                    // page-level. Before any paragraph has finished, colPr always goes to the page
                    // setup, and only when it has more than one column. Either way, colCount 6
                    // gives 4 columns.
                    if (!paraHasSec && sectionStarted) {
                        // 구역 중간의 단 설정은 문단에 붙인다
                        paraColSet = col.coerceIn(1, 4); paraColPar = par
                    } else if (col > 1) page = page.copy(columns = col.coerceAtMost(4),
                        columnGapPt = x.attr("sameGap")?.toFloatOrNull()?.let { it / 100f } ?: 0f,
                        columnSeparator = par)
                }
                "secPr" -> { paraHasSec = true; readSecPr(x) }
            }
        }
        // The final flush emits the paragraph itself, even an empty one, subject to flushInline's
        // rules.
        flushInline(after, out, inl, cs, ps0, true)
        // 구역 첫 문단에 내용이 없으면 떠 있는 표를 위쪽 여백부터 배치한다
        val near = listDepth == 1 && topParaNo == 0 && out.none { it is Block.Paragraph
            && it.inlines.any { i -> i !is Inline.Text || i.text.isNotBlank() } }
        // near is true only for the section's first top-level paragraph with no visible content,
        // so that floating boxes there are spaced from the top margin.
        arrangeFloating(after, near)
        // The resulting order is the page break, the floating before-blocks, the paragraph and any
        // tables, then the after-blocks with their spacers.
        out.addAll(after)
        // Index 1 keeps floating blocks after the page break, so they land on the new page.
        if (before.isNotEmpty()) out.addAll(if (pageBreak) 1 else 0, before)
        return out
    }

    /** 떠 있는 표를 위치 순으로 정렬하고 위쪽 간격을 빈 문단으로 채운다 */
    private fun arrangeFloating(after: MutableList<Block>, firstInSection: Boolean) {
        // Only blocks registered in floatPos, the page- or paper-anchored text boxes, are
        // reordered; the rest keep their relative order and follow them.
        val idx = after.indices.filter { floatPos.containsKey(after[it]) }
        if (idx.size < 1) return
        val fbs = idx.map { after[it] }.sortedBy { floatPos[it]!![0] }
        val others = after.filterIndexed { i, _ -> i !in idx }
        after.clear()
        // y is the lowest edge placed so far. -1 means unknown, so no spacer goes before the first
        // box unless this is the section's first paragraph.
        var y = if (firstInSection) page.marginTop else -1f
        for (b in fbs) {
            val fl = floatPos[b]!!; val top = fl[0]
            // A gap over 6pt becomes an empty 1pt-font paragraph whose spaceBefore is the gap
            // minus 2, capped at 600. Example: y 100 and a box at 160 give a 58pt spacer, while a
            // box at 104 gets none.
            if (y >= 0f && top - y > 6f)
                after.add(Block.Paragraph(listOf(Inline.Text("", CharStyle(1f))),
                    ParaStyle(spaceBefore = (top - y - 2f).coerceAtMost(600f), lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 100f))))
            // y only grows, so overlapping boxes never produce a negative gap.
            after.add(b); y = maxOf(y, top + fl[1])
        }
        after.addAll(others)
    }

    /**
     * Sizes and margins are read in HWPUNIT and divided by 100 at the end; attributes missing from
     * the XML keep the defaults below.
     */
    private fun readSecPr(x: XmlReader) {
        val d = x.depth
        // Default page size in HWPUNIT, used when pagePr lacks width or height.
        var w = 59528f; var h = 84186f; var landscape = false
        var l = 8504f; var r = 8504f; var t = 5668f; var b = 4252f; var hd = 4252f; var ft = 4252f
        var gutter = 0f; var bgFill: String? = null  // 쪽 테두리/배경(pageBorderFill)
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "pagePr" -> { w = x.attr("width")?.toFloatOrNull() ?: w
                    h = x.attr("height")?.toFloatOrNull() ?: h
                    // landscape is true only for the value NARROWLY.
                    landscape = x.attr("landscape") == "NARROWLY" }
                "margin" -> { l = x.attr("left")?.toFloatOrNull() ?: l; r = x.attr("right")?.toFloatOrNull() ?: r
                    t = x.attr("top")?.toFloatOrNull() ?: t; b = x.attr("bottom")?.toFloatOrNull() ?: b
                    hd = x.attr("header")?.toFloatOrNull() ?: hd; ft = x.attr("footer")?.toFloatOrNull() ?: ft
                    // A missing gutter resets to 0 rather than keeping an earlier value.
                    gutter = x.attr("gutter")?.toFloatOrNull() ?: 0f }
                "pageBorderFill" -> { if (bgFill == null || x.attr("type") == "BOTH") bgFill = x.attr("borderFillIDRef")
                    x.skip() }
                "visibility" -> hideFirst = (if (x.attr("hideFirstHeader") == "1") 1 else 0) or
                    (if (x.attr("hideFirstFooter") == "1") 2 else 0)
                "footNotePr", "endNotePr" -> x.skip()
            }
        }
        // The background image comes from the fill's image item, resolved through imagePath. There
        // is none when the fill has no image or the path is not known.
        val baseBg = bgFill?.let { borderFillImg[it] }.let { id -> id?.let { imagePath(it) } }
        // 가로 방향인데 너비가 높이보다 작으면 맞바꾼다
        if (landscape && w < h) { val z = w; w = h; h = z }
        val fill = bgFill?.let { borderFill[it] }
        // Top space is the top margin plus the header, bottom space is the bottom margin plus the
        // footer, and the left includes the gutter; for example, top 5668 with header 4252 gives
        // 99.2pt. The page border is the first defined side in the order top, left, bottom, right.
        page = PageSetup(w / 100f, h / 100f, (t + hd) / 100f, (b + ft) / 100f,
            (l + gutter) / 100f, r / 100f, t / 100f, b / 100f,
            background = baseBg, pageBorder = fill?.let { it.top ?: it.left ?: it.bottom ?: it.right })
    }

    // ── 3. 그림 ──────────────────────────────────────────────
    /** 그림을 읽어 배치하고 이미지 경로를 돌려준다(경로가 없으면 자리표시를 넣고 null) */
    private fun picture(x: XmlReader, inl: MutableList<Inline>, after: MutableList<Block>, before: MutableList<Block> = after): String? {
        val d = x.depth
        // The enclosing paragraph's alignment, used when an as-char picture has to become a block.
        val myAlign = curAlign
        // The wrap mode defaults to TOP_AND_BOTTOM, which floatPlace treats as a block.
        val textWrap = x.attr("textWrap") ?: "TOP_AND_BOTTOM"
        // tac defaults to true, so a picture without pos stays inline.
        var w = 0f; var h = 0f; var id: String? = null; var tac = true
        var vRel = "PARA"; var hRel = "COLUMN"; var vOff = 0f; var hOff = 0f; var clip: FloatArray? = null; var dim: FloatArray? = null
        var border: Border? = null
        var picAngle = 0f
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "curSz" -> { // sz가 없을 때만 현재 크기를 쓴다
                    val cw = hu(x.attr("width")); val ch = hu(x.attr("height"))
                    // curSz only fills a size that is still zero; a later sz replaces whatever it
                    // set.
                    if (cw != null && cw > 0f && w == 0f) w = cw
                    if (ch != null && ch > 0f && h == 0f) h = ch }
                "sz" -> { w = hu(x.attr("width")) ?: w; h = hu(x.attr("height")) ?: h }
                "imgDim" -> dim = floatArrayOf(x.attr("dimwidth")?.toFloatOrNull() ?: 0f, x.attr("dimheight")?.toFloatOrNull() ?: 0f)
                "rotationInfo" -> picAngle = x.attr("angle")?.toFloatOrNull() ?: 0f
                "imgClip" -> clip = floatArrayOf(x.attr("left")?.toFloatOrNull() ?: 0f,
                    x.attr("top")?.toFloatOrNull() ?: 0f, x.attr("right")?.toFloatOrNull() ?: 0f,
                    x.attr("bottom")?.toFloatOrNull() ?: 0f)
                "img" -> id = x.attr("binaryItemIDRef")
                "lineShape" -> {
                    // 선 종류가 있고 굵기가 0보다 클 때만 테두리를 둔다
                    val ls = x.attr("style") ?: "NONE"
                    // The border width is in hundredths of a point, clamped to 0.2–12pt; a missing
                    // colour is black.
                    if (ls != "NONE") { val ww = x.attr("width")?.toFloatOrNull() ?: 0f
                        if (ww > 0f) border = Border(
                            (x.attr("width")?.toFloatOrNull() ?: 33f).let { (it / 100f).coerceIn(0.2f, 12f) },
                            color(x.attr("color")) ?: 0xFF000000.toInt()) }
                }
                "pos" -> { tac = x.attr("treatAsChar") == "1"
                    vRel = x.attr("vertRelTo") ?: vRel; hRel = x.attr("horzRelTo") ?: hRel
                    vOff = hu(x.attr("vertOffset")) ?: 0f; hOff = hu(x.attr("horzOffset")) ?: 0f }
            }
        }
        val path = id?.let { imagePath(it) }
        // Without an image path, a placeholder of at least 40 × 30pt goes inline and null is
        // returned, so no chart link is made.
        if (path == null) { inl.add(Inline.Placeholder("그림", w.coerceAtLeast(40f), h.coerceAtLeast(30f))); return null }
        // 자르기 값(원본 치수 기준)을 비율로 바꾼다
        val crop = (clip?.let { c -> dim?.takeIf { it[0] > 0f && it[1] > 0f }?.let { dm ->
            Crop((c[0]/dm[0]).coerceIn(0f,.95f), (c[1]/dm[1]).coerceIn(0f,.95f),
                (1f-c[2]/dm[0]).coerceIn(0f,.95f), (1f-c[3]/dm[1]).coerceIn(0f,.95f)).takeIf { !it.none } } })
        // Placement from the wrap mode and anchors; it decides below between floating and block.
        val place = floatPlace(tac, textWrap, vRel, hRel, vOff, hOff)
        // Crop example: original 1000 × 800 with clip left 100, right 900, top 0, bottom 800 gives
        // insets 0.1, 0, 0.1, 0, and each inset is capped at 0.95. An as-char picture with no
        // crop, border or rotation becomes an inline image. A picture that is neither as-char nor
        // floating becomes a centred block and is flagged as partial format.
        if (tac && crop == null && border == null && picAngle == 0f) inl.add(Inline.Image(path, w, h))
        else if (tac) { // 자르기·테두리·회전이 있으면 그림 블록으로 둔다
            after.add(Block.Image(path, w, h, myAlign, crop = crop, border = border,
                angle = picAngle).also { asCharBlocks[it] = true })
        }
        else if (place.floating) before.add(Block.Image(path, w, h, Align.LEFT, place, crop, border, picAngle))
        else { after.add(Block.Image(path, w, h, Align.CENTER, crop = crop, border = border, angle = picAngle)); warnings.add(DocWarning.PARTIAL_FORMAT) }
        // The path is returned for every picture that found its image, however it was placed.
        return path
    }

    /** 배치 속성에서 떠 있는 위치를 정한다(글자처럼 취급이거나 지원하지 않는 배치면 블록) */
    private fun floatPlace(tac: Boolean, textWrap: String, vRel: String, hRel: String, vOff: Float, hOff: Float): Place {
        // As-char objects never float.
        if (tac) return Place.BLOCK
        // Square, tight and through wrapping all become square; top-and-bottom and unknown modes
        // stay blocks.
        val wrap = when (textWrap) {
            "SQUARE" -> Wrap.SQUARE; "TIGHT" -> Wrap.SQUARE; "THROUGH" -> Wrap.SQUARE
            "IN_FRONT_OF_TEXT" -> Wrap.FRONT; "BEHIND_TEXT" -> Wrap.BEHIND
            else -> return Place.BLOCK
        }
        // The anchors must pair up as paragraph/column, paper/paper or page/page, and mixed
        // anchors fall back to a block. Page anchors add the page margins, so all page-level
        // positions are measured on the paper; for example, offset 10 with a left margin of 85
        // gives 95.
        return when {
            vRel == "PARA" && (hRel == "COLUMN" || hRel == "PARA") -> Place(wrap, hOff, vOff)
            vRel == "PAPER" && hRel == "PAPER" -> Place(wrap, hOff, vOff, true)
            vRel == "PAGE" && hRel == "PAGE" -> Place(wrap, hOff + page.marginLeft, vOff + page.marginTop, true)
            else -> Place.BLOCK
        }
    }

    // ── 4. 묶음 개체(container) ─────────────
    private fun container(x: XmlReader, inl: MutableList<Inline>, after: MutableList<Block>, before: MutableList<Block>) {
        val d = x.depth
        val textWrap = x.attr("textWrap") ?: "TOP_AND_BOTTOM"
        var w = 60f; var h = 30f; var tac = true; var vRel = "PARA"; var hRel = "COLUMN"; var vOff = 0f; var hOff = 0f
        val parts = ArrayList<GroupPart>()
        // sz and pos are taken only at depth d+1, so the children's size and position do not
        // overwrite the group's.
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "sz" -> if (x.depth == d + 1) { w = hu(x.attr("width")) ?: w; h = hu(x.attr("height")) ?: h }
                "pos" -> if (x.depth == d + 1) { tac = x.attr("treatAsChar") == "1"
                    vRel = x.attr("vertRelTo") ?: vRel; hRel = x.attr("horzRelTo") ?: hRel
                    vOff = hu(x.attr("vertOffset")) ?: 0f; hOff = hu(x.attr("horzOffset")) ?: 0f }
                // 사각형·타원·선·다각형만 부분 도형으로 모은다
                "rect", "ellipse", "line",  "polygon"
                    -> { lastOffset = floatArrayOf(0f, 0f)
                        // Each child is drawn by shape() into a scratch list that also serves as
                        // its before target, so floating children are caught too.
                        val tmp = ArrayList<Block>()
                    shape(x, inl, tmp, x.name == "rect", tmp)
                    // Only the last Shape produced becomes a part, placed at the child's own
                    // offset, in front of text and left-anchored inside the group; children that
                    // turn into a table or nothing are left out.
                    val s = tmp.lastOrNull() as? Block.Shape ?: continue
                    parts.add(GroupPart(lastOffset[0], lastOffset[1],
                        s.copy(place = Place(Wrap.FRONT), anchor = Align.LEFT)))
                }
            }
        }
        // A group without drawable parts adds nothing and only warns.
        if (parts.isEmpty()) { warnings.add(DocWarning.UNSUPPORTED_OBJECTS); return }
        val place = floatPlace(tac, textWrap, vRel, hRel, vOff, hOff)
        // The group always ends up floating: when floatPlace gives no floating place, it is put in
        // front of text at its raw offsets.
        val g = Block.Shape(ShapeKind.RECT, w, h, null, 0, place = if (place.floating) place else Place(Wrap.FRONT, hOff, vOff),
            group = parts)
        before.add(g)
    }

    // ── 5. 도형·글상자 ────────────────
    private fun shape(x: XmlReader, inl: MutableList<Inline>, after: MutableList<Block>, isRect: Boolean, before: MutableList<Block>?) {
        val d = x.depth
        // Reset so that container() reads zero when the shape has no offset of its own.
        lastOffset = floatArrayOf(0f, 0f)
        val elem = x.name
        // Taken before drawText is read, because paragraphs inside the text box overwrite
        // curAlign.
        val myAlign = curAlign
        val textWrap = x.attr("textWrap") ?: "TOP_AND_BOTTOM"
        // A ratio above 0 makes a rectangle rounded.
        val ratio = x.attr("ratio")?.toIntOrNull() ?: 0
        var body: List<Block>? = null
        var w = 60f; var h = 30f
        // Defaults: a black 0.4pt outline and no fill.
        var lineNone = false; var lineColor = 0xFF000000.toInt(); var lineW = 0.4f; var fill = 0
        var arrowLine = false   // tailStyle/headStyle가 NORMAL이 아니면 화살표
        // Text-box padding when no textMargin is given; a textMargin missing some sides uses 1pt
        // for them.
        var pad = floatArrayOf(4f, 4f, 4f, 4f)
        var va = VAlign.TOP
        var tac = true; var vRel = "PARA"; var hRel = "COLUMN"; var vOff = 0f; var hOff = 0f; var hAlign = "LEFT"
        var comment = ""
        var flipV = false; var flipH = false; var angle = 0f
        var shadowOn = false
        val pts = ArrayList<Float>()
        var sp: FloatArray? = null; var ep: FloatArray? = null  // 선의 시작점·끝점
        // 회전된 도형에 쓸 원래 크기
        var orgW: Float? = null; var orgH: Float? = null
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "sz" -> { w = hu(x.attr("width")) ?: w; h = hu(x.attr("height")) ?: h }
                "orgSz" -> if (x.depth == d + 1) {
                    // orgSz counts only at the shape's own level; it overrides the size and is
                    // also kept for rotated shapes.
                    orgW = hu(x.attr("width")); orgH = hu(x.attr("height")); w = orgW ?: w; h = orgH ?: h }
                "rotationInfo" -> angle = x.attr("angle")?.toFloatOrNull() ?: 0f
                "startPt" -> sp = floatArrayOf(hu(x.attr("x")) ?: 0f, hu(x.attr("y")) ?: 0f)
                "endPt" -> ep = floatArrayOf(hu(x.attr("x")) ?: 0f, hu(x.attr("y")) ?: 0f)
                "lineShape" -> {
                    lineNone = (x.attr("style") ?: "SOLID") == "NONE"
                    lineColor = color(x.attr("color")) ?: lineColor
                    // The width is divided by a fixed factor and clamped to 0.2–6pt; a missing
                    // width gives 0.4pt.
                    lineW = (x.attr("width")?.toFloatOrNull()?.div(99.98765f) ?: 0.4f).coerceIn(0.2f, 6f)
                    arrowLine = (x.attr("tailStyle") ?: "NORMAL") != "NORMAL" ||
                        (x.attr("headStyle") ?: "NORMAL") != "NORMAL"
                }
                "offset" -> if (x.depth == d + 1) {   // 이 도형 자신의 오프셋만
                    lastOffset = floatArrayOf(hu(x.attr("x")) ?: 0f, hu(x.attr("y")) ?: 0f) }
                "winBrush" -> {   // 알파 255(완전 투명)면 채우지 않는다
                    color(x.attr("faceColor"))?.let { if ((x.attr("alpha")?.toFloatOrNull() ?: 0f) < 255f) fill = it } }
                "drawText" -> { val dd = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < dd)) {
                        if (x.event == Ev.START && x.name == "subList") {
                            // The vertical alignment comes from the subList and is used only when
                            // the shape becomes a text box.
                            va = when (x.attr("vertAlign")) { "CENTER" -> VAlign.CENTER; "BOTTOM" -> VAlign.BOTTOM; else -> VAlign.TOP }
                            body = paragraphs(x)
                        } else if (x.event == Ev.START && x.name == "textMargin") pad = floatArrayOf(
                            hu(x.attr("left")) ?: 1f, hu(x.attr("right")) ?: 1f, hu(x.attr("top")) ?: 1f, hu(x.attr("bottom")) ?: 1f)
                    }
                }
                "pic" -> picture(x, inl, after)
                "pos" -> { tac = x.attr("treatAsChar") == "1"
                    // Missing vertical or horizontal anchors keep their defaults, while the
                    // offsets reset to 0.
                    vRel = x.attr("vertRelTo") ?: vRel; hRel = x.attr("horzRelTo") ?: hRel
                    vOff = hu(x.attr("vertOffset")) ?: 0f; hOff = hu(x.attr("horzOffset")) ?: 0f; hAlign = x.attr("horzAlign") ?: "LEFT" }
                "flip" -> { flipV = x.attr("vertical") == "1"; flipH = x.attr("horizontal") == "1" }
                "shadow" -> shadowOn = (x.attr("type") ?: "NONE") != "NONE"
                "shapeComment" -> comment = x.readText()
                "pt" -> { hu(x.attr("x"))?.let { pts.add(it) } ?: pts.add(0f); hu(x.attr("y"))?.let { pts.add(it) } ?: pts.add(0f) }
            }
        }
        // 도형 설명이 "모아 도형"이면 글이 있어도 도형으로 그린다
        val moa = comment.startsWith("모아 도형")
        // A body counts as text only when some Text inline is non-blank; images or fields alone do
        // not count.
        val boxedText = body?.any { b -> b is Block.Paragraph && b.inlines.any { i -> i is Inline.Text && i.text.isNotBlank() } } == true
        // Shapes are drawn as shapes when the caller accepts them (before is not null) and they
        // are not a rectangle carrying text, unless their comment starts with the prefix checked
        // above. A rectangle with text becomes a text box instead.
        if (before != null && (!boxedText || moa || elem != "rect")) {
            val kind = when (elem) {
                "rect" -> if (ratio > 0) ShapeKind.ROUND_RECT else ShapeKind.RECT
                "ellipse" -> ShapeKind.ELLIPSE
                "line" -> if (arrowLine) ShapeKind.ARROW else ShapeKind.LINE
                // 다각형은 꼭짓점 수로 모양을 정한다(닫힌 경우 마지막 점은 빼고 센다)
                else ->
                    when ((if (pts.size >= 4 && pts[0] == pts[pts.size - 2] && pts[1] == pts[pts.size - 1]) pts.size / 2 - 1 else pts.size / 2)) {
                        // Example: four points whose last equals the first count as three and give
                        // a triangle. Any other count gives no kind and falls through to the
                        // text-box path.
                        3 -> ShapeKind.TRIANGLE; 4 -> ShapeKind.DIAMOND; 10 -> ShapeKind.STAR; else -> null }
            }
            if (kind != null) {
                // 선이 다른 대각선 방향이면 뒤집는다
                val slash = elem == "line" && sp != null && ep != null && (sp[1] > ep[1]) != (sp[0] > ep[0])
                // The shape keeps only plain text: the paragraphs joined by newlines and trimmed.
                // Other inlines in the body are not kept.
                val text = body?.filterIsInstance<Block.Paragraph>()?.joinToString("\n") { p ->
                    p.inlines.filterIsInstance<Inline.Text>().joinToString("") { it.text }
                }?.trim().orEmpty()
                // The text style is that of the first non-blank Text, or plain 10pt when there is
                // none.
                val ts = body?.filterIsInstance<Block.Paragraph>()?.flatMap { it.inlines }?.filterIsInstance<Inline.Text>()?.firstOrNull { it.text.isNotBlank() }?.style
                // The text alignment comes from the first paragraph, or is centred when there is
                // none; justify is shown as left.
                val ta = body?.filterIsInstance<Block.Paragraph>()?.firstOrNull()?.style?.align ?: Align.CENTER
                var place = floatPlace(tac, textWrap, vRel, hRel, vOff, hOff)
                // 회전된 도형은 원래 크기를 쓰고, 떠 있으면 오프셋을 더한다
                val ow = orgW; val oh = orgH
                // A rotated shape uses its pre-rotation size, and a floating one is moved by its
                // own offset. An angle such as 720 counts as unrotated.
                if (angle % 360f != 0f && ow != null && oh != null) {
                    w = ow; h = oh
                    if (place.floating) place = place.copy(dx = place.dx + lastOffset[0], dy = place.dy + lastOffset[1])
                }
                val border = if (lineNone) null else Border(lineW, lineColor)
                // Kinds marked open get no fill. An as-char shape is anchored by the paragraph's
                // alignment, other shapes by their horzAlign. Flips apply to everything but lines.
                val sh = Block.Shape(kind, w, h, border, if (kind.open) 0 else fill, text, ts ?: CharStyle(10f),
                    if (ta == Align.JUSTIFY) Align.LEFT else ta, place,
                    if (tac) myAlign else if (hAlign == "CENTER") Align.CENTER else if (hAlign == "RIGHT") Align.RIGHT else Align.LEFT,
                    slash, angle, elem != "line" && flipH, elem != "line" && flipV, shadowOn)
                // Floating shapes go before the paragraph; the others go after it, and inline ones
                // are marked as-char so flushInline can recognise them.
                if (place.floating) before.add(sh) else { after.add(sh); if (tac) asCharBlocks[sh] = true }
                return
            }
        }
        // 글상자는 한 칸짜리 표로 만든다
        if (body != null && body.isNotEmpty()) {
            // The text-box outline becomes all four cell borders, and the larger of the left and
            // top padding is used, clamped to 0.5–12pt.
            val bd = if (lineNone) null else Border(lineW, lineColor)
            val cell = TableCell(body, 0, top = bd, bottom = bd, left = bd, right = bd,
                background = fill, vAlign = va, paddingPt = pad[0].coerceAtLeast(pad[2]).coerceIn(0.5f, 12f))
            // Only non-inline boxes get an indent. A paper anchor measures from the paper's edge, so
            // offset 120 with margin 85 gives 35; other anchors, the page's included, already
            // measure from the margin and use the offset itself, never below 0.
            val indent = if (tac) 0f else if (hRel == "PAPER") (hOff - page.marginLeft).coerceAtLeast(0f) else hOff.coerceAtLeast(0f)
            val tAlign = if (!tac && hAlign == "CENTER") Align.CENTER else if (!tac && hAlign == "RIGHT") Align.RIGHT else Align.LEFT
            // The indent applies only when the box is left-aligned; a rect box is flagged
            // decorative.
            val blk = Block.Table(listOf(TableRow(listOf(cell), h)), listOf(w), if (tAlign == Align.LEFT) indent else 0f, tAlign, decorative = isRect)
            // 쪽·종이 기준 세로 위치는 arrangeFloating에서 쓴다
            if (!tac && (vRel == "PAPER" || vRel == "PAGE")) {
                // A page-anchored top adds the top margin, and a paper-anchored one is used as is;
                // the box height is kept for the spacing computed in arrangeFloating.
                floatPos[blk] = floatArrayOf(if (vRel == "PAGE") vOff + page.marginTop else vOff, h) }
            if (tac) asCharBlocks[blk] = true
            after.add(blk); warnings.add(DocWarning.PARTIAL_FORMAT)
        } else { warnings.add(DocWarning.UNSUPPORTED_OBJECTS) }
    }

    // ── 6. 표 ──────────────────────────────────────────────────
    private fun table(x: XmlReader): Block.Table {
        // Nested tables inside cells are read through the recursive paragraphs() call and never
        // reach this loop.
        val d = x.depth
        val colCnt = x.attr("colCnt")?.toIntOrNull() ?: 0
        val rows = ArrayList<TableRow>()
        // One width slot per declared column. A missing or negative colCnt gives no slots, so
        // every known cell width goes to spans.
        val widths = FloatArray(colCnt.coerceAtLeast(0))
        val spans = ArrayList<Triple<Int, Int, Float>>()  // 열 병합 셀의 (col, colSpan, width)
        var tableW = 0f
        var defPad = floatArrayOf(1.41f, 1.41f, 1.41f, 1.41f)   // <inMargin> 기본 셀 여백
        var indent = 0f; var talign = Align.LEFT
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "sz" -> tableW = hu(x.attr("width")) ?: 0f
                "inMargin" -> defPad = floatArrayOf(hu(x.attr("left")) ?: 1.41f, hu(x.attr("right")) ?: 1.41f,
                    hu(x.attr("top")) ?: 1.41f, hu(x.attr("bottom")) ?: 1.41f)
                "pos" -> if (x.attr("treatAsChar") == "0" && (x.attr("horzRelTo") ?: "COLUMN") in setOf("COLUMN", "PARA")) {
                    // 자리 배치 표는 가로 정렬을 반영하고, 왼쪽 정렬이면 가로 오프셋을 들여쓰기로 쓴다
                    talign = when (x.attr("horzAlign")) { "CENTER" -> Align.CENTER; "RIGHT" -> Align.RIGHT; else -> Align.LEFT }
                    // Example: left-aligned with horzOffset 1000 gives a 10pt indent; a negative
                    // offset gives 0.
                    if (talign == Align.LEFT) indent = (hu(x.attr("horzOffset")) ?: 0f).coerceAtLeast(0f)
                }
                "tr" -> { val rd = x.depth; val cells = ArrayList<TableCell>(); var rowH = 0f
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < rd)) {
                        // Only tc children are read; other row children are passed over.
                        if (x.event != Ev.START || x.name != "tc") continue
                        // Cell borders and fill come from the cell's borderFill; an unknown id
                        // gives no borders and no fill.
                        val bf = borderFill[x.attr("borderFillIDRef")]
                        var body: List<Block> = emptyList()
                        var col = 0; var cs = 1; var rs = 1
                        // A cell starts vertically centred with the table-wide margins.
                        var cellW = 0f; var cellH = 0f; var va = VAlign.CENTER; var pad = defPad
                        val cd = x.depth
                        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < cd)) {
                            if (x.event != Ev.START) continue
                            when (x.name) {
                                "subList" -> { va = when (x.attr("vertAlign")) { "TOP" -> VAlign.TOP; "BOTTOM" -> VAlign.BOTTOM; else -> VAlign.CENTER }
                                    body = paragraphs(x) }
                                "cellAddr" -> col = x.attr("colAddr")?.toIntOrNull() ?: 0
                                "cellSpan" -> { cs = x.attr("colSpan")?.toIntOrNull() ?: 1; rs = x.attr("rowSpan")?.toIntOrNull() ?: 1 }
                                "cellSz" -> { cellW = hu(x.attr("width")) ?: 0f; cellH = hu(x.attr("height")) ?: 0f }
                                "cellMargin" -> pad = floatArrayOf(hu(x.attr("left")) ?: pad[0], hu(x.attr("right")) ?: pad[1],
                                    hu(x.attr("top")) ?: pad[2], hu(x.attr("bottom")) ?: pad[3])
                            }
                        }
                        // A one-column cell sets its column's width, with the last such cell in
                        // that column winning. Spanning cells, and cells beyond colCnt, are kept
                        // for fillColumnWidths.
                        if (cs == 1 && col < widths.size && cellW > 0f) widths[col] = cellW
                        else if (cellW > 0f) spans.add(Triple(col, cs, cellW))
                        if (rs == 1) rowH = maxOf(rowH, cellH)  // 행 병합 셀의 높이는 행 높이에 넣지 않는다
                        // Padding is the larger of the left and top margins, clamped to 0.5–10pt.
                        cells.add(TableCell(body, col, cs, rs, bf?.fill ?: 0,
                            bf?.top, bf?.bottom, bf?.left, bf?.right,
                            paddingPt = pad[0].coerceAtLeast(pad[2]).coerceIn(0.5f, 10f), vAlign = va))
                    }
                    // The row height is that of the tallest single-row cell, or 0 when every cell
                    // spans rows.
                    rows.add(TableRow(cells, rowH)) }
            }
        }
        // 폭을 모르는 열은 병합 셀 폭과 표 너비로 채운다
        HwpCommon.fillColumnWidths(widths, spans, tableW)
        // Indent and alignment come from the pos read above; the default is left-aligned with no
        // indent.
        return Block.Table(rows, widths.toList(), indent, talign)
    }

    /**
     * Returns the run style unchanged when no field or tracked change is open, so plain text
     * shares a single style object.
     */
    private fun styleWithFields(link: String?, memo: String?, click: String?,
                            ins: Boolean, del: Boolean, auto: String?, guide: String?, c: CharStyle) =
        if (link == null && memo == null && click == null && !ins && !del && auto == null) c
        else c.copy(link = link, memo = memo, clickHere = click, clickHereGuide = guide, insert = ins, delete = del, fieldText = auto)

    /** 인라인 버퍼를 문단으로 내보낸다. 마지막(keep)에는 내용이 없어도, 앞선 문단·표가 없고 글자처럼 상자만 있는 게 아니면 빈 문단을 남긴다 */
    private fun flushInline(after: ArrayList<Block>, out: ArrayList<Block>, inl: ArrayList<Inline>,
                            cs: CharStyle, ps0: ParaStyle, keep: Boolean) {
        // flt is true when every after-block is marked as-char, such as inline pictures or boxes
        // that had to become blocks.
        val flt = after.isNotEmpty() && after.all { it in asCharBlocks }
        // Example: a paragraph holding only an as-char text box gives no empty paragraph, while a
        // paragraph with nothing at all gives one paragraph with a single empty Text in the run
        // style. Flushes before a table emit a paragraph only when there is content.
        if (if (keep) paragraphHasText(inl) || (out.none { it is Block.Paragraph || it is Block.Table } && !flt) else paragraphHasText(inl))
            // The buffer is copied before it is cleared, so the new paragraph keeps its inlines.
            out.add(Block.Paragraph(inl.ifEmpty { listOf(Inline.Text("", cs)) }.toList(), ps0))
        inl.clear()
    }

    /**
     * Any non-text inline, such as a tab, image, field or note reference, counts as content, as
     * does non-blank text.
     */
    private fun paragraphHasText(inl: List<Inline>) =
        inl.any { it !is Inline.Text || it.text.isNotBlank() }
}
