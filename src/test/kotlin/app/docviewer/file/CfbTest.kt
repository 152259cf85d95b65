/*
 * Builds a compound file through hwplib holding a 100-byte stream at the root and a 10,000-byte
 * one in a storage. It then checks that Cfb reads both back by path, caps the size of one stream
 * and rejects a FAT chain that loops.
 */
package app.docviewer.file

import app.docviewer.api.ByteArraySource
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import app.docviewer.hwp.container
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class CfbTest {
    private val small = ByteArray(100) { it.toByte() }
    private val large = ByteArray(10_000) { (it * 31).toByte() }
    private val file = container(mapOf("a" to small, "dir/b" to large))

    @Test
    fun readsMiniAndLargeStreamsByPath() {
        val cfb = Cfb(ByteArraySource(file), Limits.DEFAULT)
        assertContentEquals(small, cfb.read("a"))
        // Storage names match regardless of case. A path that names a storage, or a stream that is
        // not there, gives null.
        assertContentEquals(large, cfb.read("DIR/b"))
        assertNull(cfb.read("dir/c"))
        assertNull(cfb.read("dir"))
    }

    @Test
    fun boundsStreamsAndChains() {
        // The first Limits value caps a single stream, and 5,000 is below the 10,000-byte stream.
        assertFailsWith<DocError.ResourceLimit> { Cfb(ByteArraySource(file), Limits(5_000, 1L shl 30, 1L shl 30)).read("dir/b") }
        // The directory's first sector is made to point at itself in the FAT.
        val looped = file.copyOf()
        fun le32(i: Int) = (0..3).sumOf { (looped[i + it].toInt() and 0xff) shl (8 * it) }
        val dirStart = le32(0x30)
        // Sector n begins at (n + 1) * 512, behind the 512-byte header. Offset 0x4C holds the
        // first FAT sector, and each FAT entry is 4 bytes wide.
        val at = (le32(0x4C) + 1) * 512 + dirStart * 4
        for (k in 0..3) looped[at + k] = (dirStart shr (8 * k)).toByte()
        assertEquals("cfb_chain", assertFailsWith<DocError.Corrupted> { Cfb(ByteArraySource(looped), Limits.DEFAULT) }.code)
    }
}
