/*
 * Opens HWP 5 files written by hwplib, both compressed and uncompressed, and checks paragraph
 * order, superscript runs, the version string and an embedded picture. A second class checks which
 * inputs are refused, with which DocError subtype and code. openHwp and texts are the helpers the
 * other HWP 5 tests share.
 */
package app.docviewer.hwp

import app.docviewer.api.Block
import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import kr.dogfoot.hwplib.`object`.docinfo.bindata.BinDataCompress
import kr.dogfoot.hwplib.tool.blankfilemaker.BlankFileMaker
import kr.dogfoot.hwplib.writer.HWPWriter
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * A result that is not a flow document throws ClassCastException at the cast.
 */
fun openHwp(bytes: ByteArray, limits: Limits = Limits.DEFAULT): FlowDocument =
    (Hwp5Engine().open(ByteArraySource(bytes), DocumentFormat.HWP, null, CancelToken(limits), limits) as OpenedDocument.Flow).document

/**
 * Only paragraphs count, and each becomes the concatenation of its Text runs, so tabs, fields and
 * images drop out.
 */
fun texts(blocks: List<Block>): List<String> = blocks.filterIsInstance<Block.Paragraph>()
    .map { p -> p.inlines.filterIsInstance<Inline.Text>().joinToString("") { it.text } }

class Hwp5EngineTest {
    /** A file from hwplib's writer, compressed and not: paragraphs in order, superscript, the version, a picture. */
    @Test
    fun opensFileFromIndependentWriter() {
        val file = BlankFileMaker.make()
        val section = file.bodyText.sectionList[0]
        for (s in listOf("첫 문단입니다", "second paragraph")) {
            val p = section.addNewParagraph()
            p.createText(); p.text.addString(s)
            // Adds one run from position 0 with char shape 0, the shape that is made superscript
            // below.
            p.createCharShape(); p.charShape.addParaCharShape(0, 0)
        }
        file.docInfo.charShapeList[0].property.isSuperScript = true
        file.binData.addNewEmbeddedBinaryData("BIN0001.png", ByteArray(5000) { it.toByte() }, BinDataCompress.ByStorageDefault)
        // The same file object is written twice with only the compressed flag changed, so the
        // inflated path and the raw path must give identical results.
        for (compressed in listOf(true, false)) {
            file.fileHeader.isCompressed = compressed
            val doc = openHwp(ByteArrayOutputStream().also { HWPWriter.toStream(file, it) }.toByteArray())
            // Empty paragraphs are filtered out, leaving just the two that were added.
            assertEquals(listOf("첫 문단입니다", "second paragraph"), texts(doc.body[0].content).filter { it.isNotEmpty() })
            val runs = doc.body[0].content.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }.filterIsInstance<Inline.Text>()
            assertTrue(runs.isNotEmpty() && runs.all { it.style.superscript && !it.style.subscript })
            // The version must be four dot-separated numbers with major 5.
            assertEquals(5, doc.meta["version"]!!.split('.').let { assertEquals(4, it.size); it[0].toInt() })
            assertEquals(ByteArray(5000) { it.toByte() }.toList(), doc.images.load("BIN0001.png")!!.toList())
        }
    }
}

class Hwp5RefusalTest {
    private fun refused(bytes: ByteArray): DocError = assertFailsWith<DocError> { openHwp(bytes) }

    @Test
    fun refusesWhatItCannotShow() {
        // A 3.x signature is recognised and refused as Unsupported with code hwp_3x, not as a
        // corrupt file.
        val v3 = refused("HWP Document File V3.00 \u001a\u0001\u0002\u0003\u0004\u0005".toByteArray() + ByteArray(100))
        assertIs<DocError.Unsupported>(v3); assertEquals("hwp_3x", v3.code)
        // Bytes that do not form a compound file are refused as Corrupted.
        assertIs<DocError.Corrupted>(refused(ByteArray(2048) { (it * 7).toByte() }))
        val docInfo = stream(para(0, "x"))
        // Property 0x2 is refused as UnsupportedEncryption, and 0x4 and 0x10 as DrmProtected. With
        // 0 the file counts as uncompressed but has no BodyText, hence hwp_no_section.
        val withProps = { props: Int -> refused(container(mapOf("FileHeader" to fileHeader(props), "DocInfo" to docInfo))) }
        assertIs<DocError.UnsupportedEncryption>(withProps(0x2))
        assertIs<DocError.DrmProtected>(withProps(0x4))
        assertIs<DocError.DrmProtected>(withProps(0x10))
        assertEquals("hwp_no_section", assertIs<DocError.Corrupted>(withProps(0)).code)
        // Property 1 claims compression, so a DocInfo made of 0xFF bytes fails to inflate.
        val notDeflate = container(mapOf("FileHeader" to fileHeader(1), "DocInfo" to ByteArray(64) { -1 }))
        assertEquals("hwp_inflate", assertIs<DocError.Corrupted>(refused(notDeflate)).code)
    }
}
