/*
 * Opens the package from hwpxPackage and checks the HWPX engine's output: inline tabs and breaks,
 * both sections, the table, images keyed by package path, header, footer, footnotes, links, master
 * page, charts and tracked-change metadata. It also checks styles taken from header.xml, floating
 * objects, a header changed mid-section, and the errors for DRM, a missing header and missing
 * sections. The document is opened once per test instance, and body holds the first section's
 * blocks.
 */
package app.docviewer.hwp

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.DocError
import app.docviewer.api.Inline
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class HwpxEngineTest {
    private val doc = openHwpx(hwpxPackage())
    private val body = doc.body[0].content

    /** The whole package as the example dumps it: text, table, picture, furniture, notes, chart. */
    @Test
    fun opensPackage() {
        val first = body[0] as Block.Paragraph
        // The tab and the line break are separate inlines, while the pieces of text join into one
        // string.
        assertEquals(listOf(Inline.Tab, Inline.LineBreak), first.inlines.filter { it !is Inline.Text })
        assertEquals("첫 문단탭줄", texts(listOf(first)).single())
        assertEquals(listOf("둘째 구역"), texts(doc.body[1].content))
        val table = body.filterIsInstance<Block.Table>().single()
        assertEquals(listOf(listOf("병합"), listOf("A", "B")), table.rows.map { r -> r.cells.map { texts(it.blocks).single() } })
        assertEquals(1234, doc.images.load("BinData/image1.png")!!.size)
        val section = doc.body[0]
        assertEquals("머리말 ", texts(section.header).single())
        // The header's page-number autoNum becomes an Inline.Field, which texts leaves out.
        assertTrue((section.header.single() as Block.Paragraph).inlines.any { it is Inline.Field })
        assertEquals(listOf("꼬리말"), texts(section.footer))
        assertEquals(listOf("1" to listOf("각주 본문")), section.footnotes.map { it.first to texts(it.second) })
        assertEquals("https://example.com", body.flatMap { (it as? Block.Paragraph)?.inlines.orEmpty() }
            .filterIsInstance<Inline.Text>().single { it.text == "링크" }.style.link)
        assertEquals(listOf("바탕쪽"), texts(section.master))
        // Charts are keyed by the picture path from the switch's default branch.
        assertEquals(setOf("BinData/image2.png"), doc.charts.keys)
        // The insertBegin marks in section 1 set this metadata flag.
        assertEquals("true", doc.meta["hwpx.trackedChanges"])
    }

    @Test
    fun headerStylesReachTheRuns() {
        val bold = body[1] as Block.Paragraph
        assertEquals(Align.CENTER, bold.style.align)
        val run = bold.inlines.single() as Inline.Text
        assertTrue(run.style.bold); assertEquals(12f, run.style.sizePt); assertEquals(0xFF0000FF.toInt(), run.style.color)
        assertEquals("함초롬돋움", (body[0] as Block.Paragraph).inlines.filterIsInstance<Inline.Text>().first().style.fontName)
        assertEquals("1. 항목", texts(listOf(body[2])).single())
        val merged = body.filterIsInstance<Block.Table>().single().rows[0].cells.single()
        // borderFill 1 has no right border, so that side stays null.
        assertEquals(0xFFFF0000.toInt(), merged.top!!.color); assertEquals(null, merged.right); assertEquals(0xFF00FF00.toInt(), merged.background)
        assertEquals(listOf(50f, 150f), body.filterIsInstance<Block.Table>().single().colWidths)
    }

    @Test
    fun floatingPictureAndDeferredHeader() {
        // The floating picture is emitted as its own block just before the paragraph that anchors
        // it.
        val picture = body.indexOfFirst { it is Block.Image }
        assertTrue((body[picture] as Block.Image).place.floating)
        assertEquals("본문링크", texts(listOf(body[picture + 1])).single())
        val change = doc.body[0].hfChanges.single()
        assertTrue(change.isHeader)
        assertEquals(listOf("새 머리말"), texts(change.blocks))
        // atParaNo indexes the section's content and points at the paragraph that holds the new
        // header control.
        assertEquals("뒤", texts(listOf(body[change.atParaNo])).single())
    }

    /** A page's horizontal offset is measured from the left margin already, as floating objects read it. */
    @Test
    fun textBoxAnchoredToThePageKeepsItsOffset() {
        // The text box is represented as a one-cell table.
        val box = doc.body[1].content.filterIsInstance<Block.Table>().single()
        assertEquals(listOf("글상자"), texts(box.rows[0].cells[0].blocks))
        // horzOffset 12000 divided by 100 gives 120pt, with no page margin added.
        assertEquals(120f, box.indent)
    }

    @Test
    fun refusesWhatItCannotOpen() {
        // Adding a distributeDoc element to the header's refList makes the file DrmProtected.
        val distributed = HEADER.replace("<hh:refList>", "<hh:refList><hh:distributeDoc/>")
        assertIs<DocError.DrmProtected>(assertFailsWith<DocError> { openHwpx(hwpxPackage(header = distributed)) })
        assertEquals("hwpx_no_header", assertFailsWith<DocError.Corrupted> { openHwpx(hwpxPackage(header = null)) }.code)
        assertEquals("hwpx_no_section", assertFailsWith<DocError.Corrupted> { openHwpx(hwpxPackage(sections = false)) }.code)
        assertFailsWith<DocError.Corrupted> { openHwpx("not a zip at all, just some text".toByteArray()) }
    }
}
