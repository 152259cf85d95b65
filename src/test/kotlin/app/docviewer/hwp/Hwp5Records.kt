package app.docviewer.hwp

import app.docviewer.hwp.Hwp5Engine.Companion.CTRL_HEADER
import app.docviewer.hwp.Hwp5Engine.Companion.LIST_HEADER
import app.docviewer.hwp.Hwp5Engine.Companion.PARA_CHAR_SHAPE
import app.docviewer.hwp.Hwp5Engine.Companion.PARA_HEADER
import app.docviewer.hwp.Hwp5Engine.Companion.PARA_TEXT
import app.docviewer.hwp.Hwp5Engine.Rec
import kr.dogfoot.hwplib.org.apache.poi.poifs.filesystem.DirectoryEntry
import kr.dogfoot.hwplib.org.apache.poi.poifs.filesystem.POIFSFileSystem
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/** Little-endian payload builder for HWP records. */
class Le {
    private val out = ByteArrayOutputStream()
    fun u8(v: Int) = apply { out.write(v) }
    fun u16(v: Int) = apply { u8(v and 0xff); u8(v shr 8 and 0xff) }
    fun u32(v: Int) = apply { u16(v and 0xffff); u16(v ushr 16) }
    fun chars(s: String) = apply { s.forEach { u16(it.code) } }
    fun zeros(n: Int) = apply { repeat(n) { u8(0) } }
    fun bytes(): ByteArray = out.toByteArray()
}

fun le(f: Le.() -> Unit): ByteArray = Le().apply(f).bytes()

/** Record headers and payloads as one stream. */
fun stream(recs: List<Rec>): ByteArray = Le().apply {
    for (r in recs) {
        if (r.data.size < 0xfff) u32(r.tag or (r.level shl 10) or (r.data.size shl 20))
        else u32(r.tag or (r.level shl 10) or (0xfff shl 20)).u32(r.data.size)
        r.data.forEach { u8(it.toInt() and 0xff) }
    }
}.bytes()

fun deflate(b: ByteArray): ByteArray = ByteArrayOutputStream().also { o ->
    DeflaterOutputStream(o, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(b) }
}.toByteArray()

fun fileHeader(props: Int, version: Int = 0x05000300): ByteArray =
    "HWP Document File".toByteArray().copyOf(32) + le { u32(version).u32(props).zeros(216) }

/** A compound file holding [streams] by path, written by hwplib's POIFS. */
fun container(streams: Map<String, ByteArray>): ByteArray {
    val fs = POIFSFileSystem()
    for ((path, data) in streams) {
        var dir: DirectoryEntry = fs.root
        val parts = path.split('/')
        for (p in parts.dropLast(1)) dir = if (dir.hasEntry(p)) dir.getEntry(p) as DirectoryEntry else dir.createDirectory(p)
        dir.createDocument(parts.last(), data.inputStream())
    }
    return ByteArrayOutputStream().also { fs.writeFilesystem(it) }.toByteArray()
}

/** A paragraph at [level]: header, text and one char-shape run. Controls take 8 units each. */
fun para(level: Int, text: String, paraShape: Int = 0, charShape: Int = 0): List<Rec> = listOf(
    Rec(PARA_HEADER, level, le { u32(text.length).u32(0).u16(paraShape).u8(0).u8(0) }),
    Rec(PARA_TEXT, level + 1, le { chars(text) }),
    Rec(PARA_CHAR_SHAPE, level + 1, le { u32(0).u32(charShape) })
)

/** An extended control character (code [c]) as it stands in PARA_TEXT: 8 units. */
fun ctrl(c: Int) = "${c.toChar()}" + "\u0000".repeat(6) + "${c.toChar()}"

fun ctrlHeader(level: Int, id: Int, vararg words: Int) = Rec(CTRL_HEADER, level, le { u32(id); words.forEach { u32(it) } })

fun listHeader(level: Int, paragraphs: Int) = Rec(LIST_HEADER, level, le { u32(paragraphs).u32(0) })

/** A table cell's list header: address, spans, width in HWP units and a 1-based border fill. */
fun cell(level: Int, col: Int, row: Int, colSpan: Int, width: Int, borderFill: Int = 0) = Rec(LIST_HEADER, level, le {
    u32(1).u32(0).u16(col).u16(row).u16(colSpan).u16(1).u32(width).u32(1000).u16(141).u16(141).u16(141).u16(141).u16(borderFill)
})
