/*
 * A pull reader over XML text with the few rules the HWPX code relies on: local names, a depth
 * that counts the open elements (the root's START is at 1, its END at 0), text kept as written
 * (entities decoded, CDATA as text), and no DTD or external entity ever loaded. Built on the JDK's
 * StAX parser, namespace-aware and coalescing.
 */
package app.docviewer.file

import app.docviewer.api.DocError
import java.io.StringReader
import java.nio.charset.Charset
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamException

class XmlReader(text: String) {
    enum class Ev { START, END, TEXT, EOF }

    private val r = try {
        FACTORY.createXMLStreamReader(StringReader(text))
    } catch (e: XMLStreamException) {
        throw DocError.Corrupted("xml", e)
    }

    var event = Ev.EOF
        private set
    /** The local name of the element at a START or END. */
    var name = ""
        private set
    var depth = 0
        private set
    /** The text of a TEXT event. */
    var text = ""
        private set

    fun next(): Ev {
        try {
            while (r.hasNext()) {
                when (r.next()) {
                    XMLStreamConstants.START_ELEMENT -> { depth++; name = r.localName; event = Ev.START; return event }
                    XMLStreamConstants.END_ELEMENT -> { depth--; name = r.localName; event = Ev.END; return event }
                    XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE ->
                        { text = r.text; event = Ev.TEXT; return event }
                }
            }
        } catch (e: XMLStreamException) {
            throw DocError.Corrupted("xml", e)
        }
        event = Ev.EOF
        return event
    }

    /** The attribute with this local name on the current START, or null. */
    fun attr(name: String): String? {
        if (event != Ev.START) return null
        for (i in 0 until r.attributeCount) if (r.getAttributeLocalName(i) == name) return r.getAttributeValue(i)
        return null
    }

    /** At a START: the text inside the element, read up to its END. */
    fun readText(): String {
        val sb = StringBuilder()
        val d = depth
        while (next() != Ev.EOF && !(event == Ev.END && depth < d)) if (event == Ev.TEXT) sb.append(text)
        return sb.toString()
    }

    /** At a START: passes over the element's subtree to its END. */
    fun skip() {
        val d = depth
        while (next() != Ev.EOF && !(event == Ev.END && depth < d)) Unit
    }

    private companion object {
        val FACTORY: XMLInputFactory = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true)
            setProperty(XMLInputFactory.IS_COALESCING, true)
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }
    }
}

/** XML bytes to text: a BOM (UTF-8, UTF-16LE/BE) wins, then the declaration's encoding, else UTF-8. */
fun decodeXmlBytes(bytes: ByteArray): String {
    fun starts(vararg b: Int) = bytes.size >= b.size && b.indices.all { (bytes[it].toInt() and 0xff) == b[it] }
    return when {
        starts(0xEF, 0xBB, 0xBF) -> String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        starts(0xFF, 0xFE) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        starts(0xFE, 0xFF) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        else -> {
            val head = String(bytes, 0, minOf(bytes.size, 256), Charsets.ISO_8859_1)
            val declared = Regex("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']").find(head)?.groupValues?.get(1)
            String(bytes, declared?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8)
        }
    }
}
