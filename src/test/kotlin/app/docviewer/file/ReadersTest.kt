/*
 * Exercises XmlReader as a pull parser that tracks depth, names, attributes and text and can skip
 * subtrees. decodeXmlBytes picks a charset from a byte-order mark or from the XML declaration.
 * SafeZip reads a zip written with data descriptors, and its per-entry limit, running total and a
 * cancel token stop the reads.
 */
package app.docviewer.file

import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import app.docviewer.file.XmlReader.Ev
import app.docviewer.hwp.zip
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ReadersTest {
    @Test
    fun xmlDepthNamesTextAndSkip() {
        val x = XmlReader("""<a:r xmlns:a="urn:a"><a:p a:id="7"><a:t> </a:t><a:t>&lt;1&gt;<![CDATA[&]]></a:t></a:p><a:q><a:deep/></a:q><a:s/></a:r>""")
        assertEquals(Ev.START, x.next()); assertEquals("r", x.name); assertEquals(1, x.depth)
        x.next(); assertEquals("p", x.name); assertEquals(2, x.depth); assertEquals("7", x.attr("id"))
        // A text node made only of whitespace is still reported as TEXT, not dropped.
        x.next(); x.next(); assertEquals(Ev.TEXT, x.event); assertEquals(" ", x.text)
        x.next(); assertEquals(Ev.END, x.event); assertEquals(2, x.depth)
        // readText joins escaped text and CDATA into one string and leaves the reader on the
        // element's END event.
        x.next(); assertEquals("<1>&", x.readText()); assertEquals(Ev.END, x.event); assertEquals("t", x.name)
        x.next(); assertEquals(Ev.END, x.event); assertEquals("p", x.name); assertEquals(1, x.depth)
        // skip consumes the q subtree through its END, so the nested deep element is never
        // reported and depth is back at 1.
        x.next(); x.skip(); assertEquals("q", x.name); assertEquals(1, x.depth)
        assertEquals(Ev.START, x.next()); assertEquals("s", x.name)
        assertEquals(Ev.END, x.next()); assertEquals(Ev.END, x.next()); assertEquals(0, x.depth); assertEquals(Ev.EOF, x.next())
    }

    @Test
    fun xmlBytesAndEntitiesFromOutside() {
        // The bytes FF FE mark UTF-16LE, so the text decodes without any declaration.
        assertEquals("<a>한글</a>", decodeXmlBytes(byteArrayOf(-1, -2) + "<a>한글</a>".toByteArray(Charsets.UTF_16LE)))
        assertEquals("<?xml version=\"1.0\" encoding=\"EUC-KR\"?><a>한</a>",
            decodeXmlBytes("<?xml version=\"1.0\" encoding=\"EUC-KR\"?><a>한</a>".toByteArray(charset("EUC-KR"))))
        val external = """<!DOCTYPE a [<!ENTITY e SYSTEM "file:///etc/passwd">]><a>&e;</a>"""
        // A DOCTYPE that declares an external entity makes the pull loop throw Corrupted rather
        // than resolve the entity.
        assertFailsWith<DocError.Corrupted> { XmlReader(external).apply { while (next() != Ev.EOF) Unit } }
    }

    @Test
    fun zipReadsDescriptorEntriesWithinLimits() {
        val big = ByteArray(100_000) { (it % 7).toByte() }
        val bytes = zip(listOf("mimetype" to "x".toByteArray(), "b/big" to big, "c" to "ccc".toByteArray()))
        val open = { limits: Limits -> SafeZip(ByteArraySource(bytes), limits, CancelToken(limits)) }
        val z = open(Limits.DEFAULT)
        assertEquals(listOf("mimetype", "b/big", "c"), z.entries.keys.toList())
        assertContentEquals(big, z.read("b/big")); assertEquals("ccc", z.readText("c")); assertNull(z.read("d"))
        // 50,000 is below the 100,000-byte entry, so the first Limits value stops a single read.
        assertFailsWith<DocError.ResourceLimit> { open(Limits(50_000, 1L shl 30, 1L shl 30)).read("b/big") }
        val total = open(Limits(1L shl 20, 150_000, 1L shl 30))
        total.read("b/big")
        // The second value counts bytes across reads on one SafeZip: 100,000 and then 200,000 goes
        // past 150,000.
        assertFailsWith<DocError.ResourceLimit> { total.read("b/big") }
        val cancel = CancelToken(Limits.DEFAULT).apply { cancel() }
        // A token cancelled beforehand stops even a tiny read.
        assertFailsWith<DocError.Cancelled> { SafeZip(ByteArraySource(bytes), Limits.DEFAULT, cancel).read("c") }
    }
}
