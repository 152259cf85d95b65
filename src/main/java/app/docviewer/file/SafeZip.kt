/*
 * Reads a zip package from a ByteSource without trusting its declared sizes. The central
 * directory (found by searching back from the end for its end record) lists the entries with
 * their sizes, so entries whose local headers defer the sizes to a data descriptor read the same
 * way. Each read counts the bytes really inflated against the entry limit and, across all reads,
 * against the total limit.
 */
package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class SafeZip(private val source: ByteSource, private val limits: Limits, private val cancel: CancelToken) {
    class Entry(val name: String, val method: Int, val compressedSize: Long, val localOffset: Long)

    /** Every entry by name, in the archive's order. */
    val entries: Map<String, Entry>
    private var total = 0L

    init {
        val tailLen = minOf(source.size, 65_557L).toInt()
        if (tailLen < 22) throw DocError.Corrupted("zip_no_end")
        val tail = source.readFully(source.size - tailLen, tailLen)
        var p = tailLen - 22
        while (p >= 0 && le32(tail, p) != 0x06054b50L) p--
        if (p < 0) throw DocError.Corrupted("zip_no_end")
        val cdSize = le32(tail, p + 12); val cdOffset = le32(tail, p + 16)
        if (cdOffset + cdSize > source.size) throw DocError.Corrupted("zip_directory")
        val cd = source.readFully(cdOffset, cdSize.toInt())
        val map = LinkedHashMap<String, Entry>()
        var q = 0
        while (q + 46 <= cd.size && le32(cd, q) == 0x02014b50L) {
            val nameLen = le16(cd, q + 28)
            if (q + 46 + nameLen > cd.size) throw DocError.Corrupted("zip_directory")
            val name = String(cd, q + 46, nameLen, Charsets.UTF_8)
            map[name] = Entry(name, le16(cd, q + 10), le32(cd, q + 20), le32(cd, q + 42))
            q += 46 + nameLen + le16(cd, q + 30) + le16(cd, q + 32)
        }
        entries = map
    }

    /** The entry's bytes, inflated when deflated; null when there is no such entry. */
    fun read(name: String): ByteArray? {
        val e = entries[name] ?: return null
        cancel.check()
        if (e.localOffset + 30 > source.size) throw DocError.Corrupted("zip_local_header")
        val local = source.readFully(e.localOffset, 30)
        if (le32(local, 0) != 0x04034b50L) throw DocError.Corrupted("zip_local_header")
        val dataStart = e.localOffset + 30 + le16(local, 26) + le16(local, 28)
        if (dataStart + e.compressedSize > source.size) throw DocError.Corrupted("zip_entry_size")
        val raw = source.readFully(dataStart, e.compressedSize.toInt())
        return when (e.method) {
            0 -> raw.also { count(it.size.toLong()) }
            8 -> inflate(raw)
            else -> throw DocError.Unsupported("zip_method")
        }
    }

    /** The entry decoded as XML text by [decodeXmlBytes]. */
    fun readText(name: String): String? = read(name)?.let(::decodeXmlBytes)

    private fun inflate(raw: ByteArray): ByteArray {
        val inf = Inflater(true)
        try {
            inf.setInput(raw)
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (!inf.finished()) {
                cancel.check()
                val n = inf.inflate(buf)
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) throw DocError.Corrupted("zip_truncated")
                if (out.size() + n > limits.maxEntryUncompressed) throw DocError.ResourceLimit("zip_entry_too_large")
                count(n.toLong())
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        } catch (e: DataFormatException) {
            throw DocError.Corrupted("zip_inflate", e)
        } finally {
            inf.end()
        }
    }

    private fun count(n: Long) {
        if (n > limits.maxEntryUncompressed) throw DocError.ResourceLimit("zip_entry_too_large")
        total += n
        if (total > limits.maxTotalUncompressed) throw DocError.ResourceLimit("zip_total_too_large")
    }

    private companion object {
        fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)
        fun le32(b: ByteArray, i: Int) = (le16(b, i).toLong()) or (le16(b, i + 2).toLong() shl 16)
    }
}
