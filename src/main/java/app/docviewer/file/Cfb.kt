/*
 * Reads streams out of a compound file (CFB, the OLE container that HWP 5.x uses). The header
 * gives the sector size, the DIFAT (109 slots in the header, then chained DIFAT sectors) gives the
 * FAT sectors, and the FAT chains give the directory and every large stream; streams under the
 * mini-stream cutoff live in the root's mini stream and chain through the mini FAT. Files come
 * from anywhere, so chains that loop or leave the file are Corrupted and streams over the entry
 * limit are ResourceLimit.
 */
package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.DocError
import app.docviewer.api.Limits

class Cfb(private val source: ByteSource, private val limits: Limits) {
    private class Entry(val name: String, val type: Int, val left: Int, val right: Int, val child: Int, val start: Int, val size: Long)

    private val sectorSize: Int
    private val miniSectorSize: Int
    private val cutoff: Long
    private val fat: IntArray
    private val miniFat: IntArray
    private val dir: List<Entry>
    private val miniStream: ByteArray by lazy { dir[0].let { chainBytes(it.start, it.size, fat, sectorSize, ::sector) } }

    init {
        if (source.size < 512) throw DocError.Corrupted("cfb_header")
        val h = source.readFully(0, 512)
        if (!h.copyOfRange(0, 8).contentEquals(SIGNATURE)) throw DocError.Corrupted("cfb_signature")
        val shift = le16(h, 0x1E)
        if (shift != 9 && shift != 12) throw DocError.Corrupted("cfb_sector_size")
        sectorSize = 1 shl shift
        miniSectorSize = 1 shl le16(h, 0x20).coerceIn(6, 12)
        cutoff = le32(h, 0x38).toLong() and 0xFFFFFFFFL

        // FAT sector numbers: the header's 109 DIFAT slots, then the chained DIFAT sectors, each
        // ending in the number of the next one.
        val fatSectors = ArrayList<Int>()
        for (i in 0 until 109) le32(h, 0x4C + i * 4).takeIf { it >= 0 }?.let { fatSectors += it }
        var difat = le32(h, 0x44)
        val seen = HashSet<Int>()
        while (difat >= 0) {
            if (!seen.add(difat)) throw DocError.Corrupted("cfb_difat_loop")
            val b = sector(difat)
            for (i in 0 until sectorSize / 4 - 1) le32(b, i * 4).takeIf { it >= 0 }?.let { fatSectors += it }
            difat = le32(b, sectorSize - 4)
        }
        val fatCount = le32(h, 0x2C).coerceIn(0, fatSectors.size)
        fat = IntArray(fatCount * sectorSize / 4)
        for (s in 0 until fatCount) {
            val b = sector(fatSectors[s])
            for (i in 0 until sectorSize / 4) fat[s * sectorSize / 4 + i] = le32(b, i * 4)
        }

        val dirBytes = chainBytes(le32(h, 0x30), -1, fat, sectorSize, ::sector)
        dir = (0 until dirBytes.size / 128).map { i ->
            val o = i * 128
            val nameLen = (le16(dirBytes, o + 0x40) / 2 - 1).coerceIn(0, 31)
            val size = if (shift == 9) le32(dirBytes, o + 0x78).toLong() and 0xFFFFFFFFL
                else (le32(dirBytes, o + 0x78).toLong() and 0xFFFFFFFFL) or (le32(dirBytes, o + 0x7C).toLong() shl 32)
            Entry(
                String(dirBytes, o, nameLen * 2, Charsets.UTF_16LE), dirBytes[o + 0x42].toInt(),
                le32(dirBytes, o + 0x44), le32(dirBytes, o + 0x48), le32(dirBytes, o + 0x4C),
                le32(dirBytes, o + 0x74), size
            )
        }
        if (dir.isEmpty() || dir[0].type != ROOT) throw DocError.Corrupted("cfb_no_root")
        val miniFatBytes = chainBytes(le32(h, 0x3C), -1, fat, sectorSize, ::sector)
        miniFat = IntArray(miniFatBytes.size / 4) { le32(miniFatBytes, it * 4) }
    }

    /**
     * The bytes of the stream at [path] ("BodyText/Section0"), walking storages by name; null when
     * a name is missing or names a storage.
     */
    fun read(path: String): ByteArray? {
        var e = dir[0]
        for (part in path.split('/')) e = find(e.child, part) ?: return null
        if (e.type != STREAM) return null
        return if (e.size < cutoff) chainBytes(e.start, e.size, miniFat, miniSectorSize, ::miniSector)
            else chainBytes(e.start, e.size, fat, sectorSize, ::sector)
    }

    /** Searches the sibling tree under [root] for [name], ignoring case as CFB does. */
    private fun find(root: Int, name: String): Entry? {
        val stack = ArrayDeque<Int>().apply { if (root >= 0) add(root) }
        var steps = 0
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            if (i >= dir.size || ++steps > dir.size) throw DocError.Corrupted("cfb_directory")
            val e = dir[i]
            if (e.name.equals(name, ignoreCase = true)) return e
            if (e.left >= 0) stack.add(e.left)
            if (e.right >= 0) stack.add(e.right)
        }
        return null
    }

    /**
     * Follows a chain from [start] through [table], joining its units; [size] -1 takes the whole
     * chain. A loop, or a chain shorter than [size], is Corrupted.
     */
    private fun chainBytes(start: Int, size: Long, table: IntArray, unit: Int, read: (Int) -> ByteArray): ByteArray {
        if (size > limits.maxEntryUncompressed) throw DocError.ResourceLimit("cfb_stream_too_large")
        val out = java.io.ByteArrayOutputStream(if (size > 0) size.toInt() else unit)
        val seen = java.util.BitSet()
        var s = start
        while (s >= 0 && (size < 0 || out.size() < size)) {
            if (s >= table.size || seen.get(s)) throw DocError.Corrupted("cfb_chain")
            seen.set(s)
            out.write(read(s))
            if (out.size() > limits.maxEntryUncompressed) throw DocError.ResourceLimit("cfb_stream_too_large")
            s = table[s]
        }
        if (size >= 0 && out.size() < size) throw DocError.Corrupted("cfb_short_chain")
        val all = out.toByteArray()
        return if (size >= 0) all.copyOf(size.toInt()) else all
    }

    private fun sector(n: Int): ByteArray {
        val offset = (n.toLong() + 1) * sectorSize
        if (offset >= source.size) throw DocError.Corrupted("cfb_sector_outside")
        // A last sector cut short by the writer is padded with zeros.
        return source.readFully(offset, minOf(sectorSize.toLong(), source.size - offset).toInt()).copyOf(sectorSize)
    }

    private fun miniSector(n: Int): ByteArray {
        val offset = n * miniSectorSize
        if (offset + miniSectorSize > miniStream.size) throw DocError.Corrupted("cfb_sector_outside")
        return miniStream.copyOfRange(offset, offset + miniSectorSize)
    }

    private companion object {
        val SIGNATURE = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())
        const val STREAM = 2
        const val ROOT = 5

        fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)
        fun le32(b: ByteArray, i: Int) = le16(b, i) or (le16(b, i + 2) shl 16)
    }
}
