/*
 * Builds an HWP 5 compound file record by record and checks that the engine resolves char and para
 * shapes, numbering, a merged table, a header, a footnote, a hyperlink and a picture. Each test
 * instance opens the document once. Tests index the first section's content: 0 is the paragraph
 * holding only the section and header controls, 1 is the bold centred paragraph and 2 is the
 * numbered one.
 */
package app.docviewer.hwp

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.DocWarning
import app.docviewer.api.Inline
import app.docviewer.hwp.Hwp5Engine.Companion.BIN_DATA
import app.docviewer.hwp.Hwp5Engine.Companion.BORDER_FILL
import app.docviewer.hwp.Hwp5Engine.Companion.CHAR_SHAPE
import app.docviewer.hwp.Hwp5Engine.Companion.CTRL_HEADER
import app.docviewer.hwp.Hwp5Engine.Companion.FACE_NAME
import app.docviewer.hwp.Hwp5Engine.Companion.FN
import app.docviewer.hwp.Hwp5Engine.Companion.GSO
import app.docviewer.hwp.Hwp5Engine.Companion.HEAD
import app.docviewer.hwp.Hwp5Engine.Companion.HLK
import app.docviewer.hwp.Hwp5Engine.Companion.ID_MAPPINGS
import app.docviewer.hwp.Hwp5Engine.Companion.PAGE_DEF
import app.docviewer.hwp.Hwp5Engine.Companion.PARA_HEADER
import app.docviewer.hwp.Hwp5Engine.Companion.PARA_SHAPE
import app.docviewer.hwp.Hwp5Engine.Companion.PARA_TEXT
import app.docviewer.hwp.Hwp5Engine.Companion.SECD
import app.docviewer.hwp.Hwp5Engine.Companion.SHAPE_COMPONENT
import app.docviewer.hwp.Hwp5Engine.Companion.SHAPE_PICTURE
import app.docviewer.hwp.Hwp5Engine.Companion.STYLE
import app.docviewer.hwp.Hwp5Engine.Companion.TABLE
import app.docviewer.hwp.Hwp5Engine.Companion.TBL
import app.docviewer.hwp.Hwp5Engine.Rec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A compressed two-section document built record by record, reaching the parts a viewer shows. */
fun recordDocument(): ByteArray {
    // In the char shape payload, the u32 after the per-language arrays is the size in hundredths
    // of a point, so 1200 reads as 12pt. A property value of 2 marks the run bold.
    val shape = { bold: Boolean, size: Int ->
        Rec(CHAR_SHAPE, 0, le { zeros(14); repeat(7) { u8(100) }; zeros(7); repeat(7) { u8(100) }; zeros(7)
            u32(size).u32(if (bold) 2 else 0).zeros(6).u32(0xFFFFFF).zeros(8) })
    }
    // The first u32 is the property word. 3 shl 2 yields centred alignment and 2 shl 23 yields
    // numbering, as the checks on body[1] and body[2] show.
    val paraShape = { p1: Int -> Rec(PARA_SHAPE, 0, le { u32(p1).zeros(20).u32(160).zeros(22).u32(0).u32(160) }) }
    // A border side ending in color 0x0000FF comes back as opaque red 0xFFFF0000, because the low
    // byte is red. The fill color 0x00FFFF00 likewise becomes 0xFF00FFFF.
    val side = le { u8(1).u8(1).u32(0x0000FF) }
    // BIN_DATA id 1 with extension png becomes image id BIN0001.png, which matches the BinData
    // stream name.
    val docInfo = listOf(
        Rec(ID_MAPPINGS, 0, le { u32(1).u32(1) }),
        Rec(BIN_DATA, 0, le { u16(1).u16(1).u16(3).chars("png") }),
        Rec(FACE_NAME, 0, le { u8(0).u16(5).chars("함초롬바탕") }),
        Rec(BORDER_FILL, 0, le { u16(0); repeat(4) { side.forEach { u8(it.toInt() and 0xff) } }; zeros(6).u32(1).u32(0x00FFFF00).zeros(8) }),
        shape(false, 1000), shape(true, 1200),
        paraShape(0), paraShape(3 shl 2), paraShape(2 shl 23),
        Rec(STYLE, 0, le { u16(3).chars("바탕글") })
    )
    // Each extended control in PARA_TEXT takes 8 units, and its CTRL_HEADER follows in the same
    // order, so the first paragraph's 16 units are the section and header controls. Width 59528 in
    // hundredths of a point is 595.28pt. Under the 20000-wide table the second-row cells are 5000
    // and 0 wide, so the zero-width column takes the remaining 15000 and the widths come out as 50
    // and 150. The hyperlink command is read with its escaped colon restored and the fields after
    // the first semicolon dropped.
    val section0 = listOf(
        Rec(PARA_HEADER, 0, le { u32(16).u32(0).u16(0).u8(0).u8(0) }), Rec(PARA_TEXT, 1, le { chars(ctrl(2) + ctrl(16)) }),
        ctrlHeader(1, SECD, 0), Rec(PAGE_DEF, 2, le { u32(59528).u32(84186).u32(8504).u32(8504).u32(5668).u32(4252).u32(4252).u32(4252).u32(0).u32(0) }),
        ctrlHeader(1, HEAD, 0), listHeader(2, 1), *para(2, "머리말").toTypedArray(),
        *para(0, "굵게", paraShape = 1, charShape = 1).toTypedArray(),
        *para(0, "항목", paraShape = 2).toTypedArray(),
        Rec(PARA_HEADER, 0, le { u32(8).u32(0).u16(0).u8(0).u8(0) }), Rec(PARA_TEXT, 1, le { chars(ctrl(11)) }),
        ctrlHeader(1, TBL, 0, 0, 0, 20000), Rec(TABLE, 2, le { u32(0).u16(2).u16(2) }),
        cell(2, 0, 0, 2, 20000, borderFill = 1), *para(2, "병합").toTypedArray(),
        cell(2, 0, 1, 1, 5000), *para(2, "A").toTypedArray(),
        cell(2, 1, 1, 1, 0), *para(2, "B").toTypedArray(),
        Rec(PARA_HEADER, 0, le { u32(40).u32(0).u16(0).u8(0).u8(0) }),
        Rec(PARA_TEXT, 1, le { chars("본문" + ctrl(17) + ctrl(3) + "링크" + ctrl(4) + ctrl(11)) }),
        ctrlHeader(1, FN), listHeader(2, 1), *para(2, "각주 본문").toTypedArray(),
        Rec(CTRL_HEADER, 1, le { u32(HLK).u32(0).u8(0).u16(27).chars("https\\://example.com;1;0;0;") }),
        ctrlHeader(1, GSO, 1, 0, 0, 3000, 2000), Rec(SHAPE_COMPONENT, 2, ByteArray(8)), Rec(SHAPE_PICTURE, 3, le { zeros(71).u16(1) })
    )
    // Every stream except FileHeader is raw-deflated, and property 1 in FileHeader marks the file
    // as compressed. The picture loads back as its 300 plain bytes.
    return container(mapOf(
        "FileHeader" to fileHeader(1),
        "DocInfo" to deflate(stream(docInfo)),
        "BodyText/Section0" to deflate(stream(section0)),
        "BodyText/Section1" to deflate(stream(para(0, "둘째 구역"))),
        "BinData/BIN0001.png" to deflate(ByteArray(300) { 7 })
    ))
}

class Hwp5ContextTest {
    private val doc = openHwp(recordDocument())
    private val body = doc.body[0].content

    @Test
    fun charAndParaShapesAndNumbering() {
        val bold = body[1] as Block.Paragraph
        assertEquals(Align.CENTER, bold.style.align)
        val run = bold.inlines.single() as Inline.Text
        assertTrue(run.style.bold); assertEquals(12f, run.style.sizePt); assertEquals("함초롬바탕", run.style.fontName)
        // The numbering from para shape 2 puts the prefix "1. " before the text.
        assertEquals("1. 항목", texts(listOf(body[2])).single())
        assertEquals(listOf("둘째 구역"), texts(doc.body[1].content))
    }

    @Test
    fun tableWithMergedCellFillsColumnWidths() {
        val table = body.filterIsInstance<Block.Table>().single()
        assertEquals(listOf(50f, 150f), table.colWidths)
        assertEquals(listOf(listOf("병합"), listOf("A", "B")), table.rows.map { r -> r.cells.map { texts(it.blocks).single() } })
        val merged = table.rows[0].cells.single()
        // Only the merged cell names border fill 1, and that fill supplies both its top border and
        // its background.
        assertEquals(2, merged.colSpan); assertEquals(0xFFFF0000.toInt(), merged.top!!.color); assertEquals(0xFF00FFFF.toInt(), merged.background)
    }

    @Test
    fun headerFootnoteLinkAndPicture() {
        val section = doc.body[0]
        assertEquals(listOf("머리말"), texts(section.header))
        assertEquals(595.28f, section.page.widthPt)
        val inlines = (body.last() as Block.Paragraph).inlines
        // The footnote control becomes a NoteRef numbered 1 in place, and its body is collected on
        // the section.
        assertEquals("1", inlines.filterIsInstance<Inline.NoteRef>().single().id)
        assertEquals(listOf("1" to listOf("각주 본문")), section.footnotes.map { it.first to texts(it.second) })
        assertTrue(DocWarning.FOOTNOTES_AT_END in doc.warnings)
        assertEquals("https://example.com", inlines.filterIsInstance<Inline.Text>().single { it.text == "링크" }.style.link)
        // Text before the field-begin control carries no link; only the text between field begin
        // and field end does.
        assertEquals(null, inlines.filterIsInstance<Inline.Text>().single { it.text == "본문" }.style.link)
        val image = inlines.filterIsInstance<Inline.Image>().single()
        assertEquals("BIN0001.png", image.imageId)
        assertEquals(ByteArray(300) { 7 }.toList(), doc.images.load(image.imageId)!!.toList())
    }
}
