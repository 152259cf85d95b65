/*
 * Opens an HWP 5.x compound file as a flow document. open first refuses 3.x signatures, wrong
 * versions and protected files, using FileHeader from the CFB container. It then turns DocInfo and
 * each numbered BodyText section into records, inflating them when the header says the file is
 * compressed. These records go, in that order, to one shared Hwp5Context. Images stay in the
 * container and are read only when the returned provider asks for one.
 */
package app.docviewer.hwp

import app.docviewer.api.Section
import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.file.Cfb
import java.util.zip.Inflater

/**
 * HWP (OLE compound format) 5.x engine. Walks the CFB tree from [Cfb], checks the
 * signature + property bits, reads the DocInfo + BodyText/SectionN streams, inflates
 * Deflate streams when flagged, then hands the decoded records to
 * [Hwp5Context]. 3.x and encrypted/DRM bodies are refused explicitly.
 */
class Hwp5Engine : DocumentEngine {
    /**
     * One record from a stream: its tag id, its nesting level and its own copy of the payload.
     */
    class Rec(val tag: Int, val level: Int, val data: ByteArray)

    override val formats = setOf(DocumentFormat.HWP)

    override fun open(
        source: ByteSource,
        format: DocumentFormat,
        password: CharArray?,
        cancel: CancelToken,
        limits: Limits
    ): OpenedDocument {
        // 3.x 파일은 별도 시그니처("HWP Document File V…")로 시작하며 본 엔진의
        // 레코드 파서로 디코딩할 수 없으므로 미지원으로 처리한다.
        val peek = source.readFully(0, minOf(source.size, 32L).toInt())
        /**
         * ISO_8859_1 maps each byte to one char, so this is a raw byte compare. peek holds fewer
         * than 32 bytes when the source is tiny.
         */
        if (String(peek, Charsets.ISO_8859_1).startsWith("HWP Document File V")) {
            throw DocError.Unsupported("hwp_3x")
        }
        val cfb = Cfb(source, limits)
        val fh = cfb.read("FileHeader") ?: throw DocError.Corrupted("hwp_no_fileheader")
        /**
         * At least 40 bytes are needed so that the words at offsets 32 and 36 are really present,
         * since le32 returns 0 when bytes are missing.
         */
        if (fh.size < 40 || !String(fh, 0, 17, Charsets.ISO_8859_1).startsWith("HWP Document File")) {
            throw DocError.Corrupted("hwp_bad_signature")
        }
        /**
         * The version packs four bytes with the major number in the top byte: 0x05000300 gives
         * major 5 and the meta string 5.0.3.0.
         */
        val version = le32(fh, 32)
        val props = le32(fh, 36)
        if ((version ushr 24) != 5) throw DocError.Unsupported("hwp_version")
        /**
         * Bit 0 decides whether DocInfo and every section are inflated, and it is the default for
         * BinData entries.
         */
        val compressed = (props and 0x1) != 0
        if ((props and 0x2) != 0) throw DocError.UnsupportedEncryption("hwp_password")
        if ((props and 0x4) != 0) throw DocError.DrmProtected("hwp_distribution")
        if ((props and 0x10) != 0 || (props and 0x400) != 0) throw DocError.DrmProtected("hwp_drm")

        val docInfoRaw = cfb.read("DocInfo") ?: throw DocError.Corrupted("hwp_no_docinfo")
        val docInfo = if (compressed) inflate(docInfoRaw, limits) else docInfoRaw
        /**
         * One context takes DocInfo first and then each section in order. Its binCompress map and
         * its warnings are read after parsing.
         */
        val ctx = Hwp5Context(cancel, version)
        ctx.parseDocInfo(records(docInfo))

        val sections = mutableListOf<Section>()
        /**
         * Sections are probed upward from Section0 and the scan stops at the first missing index,
         * so a section after a gap is never read.
         */
        var i = 0
        while (true) {
            cancel.check()
            val s = cfb.read("BodyText/Section$i") ?: break
            val data = if (compressed) inflate(s, limits) else s
            sections += ctx.parseSection(records(data))
            i++
        }
        if (sections.isEmpty()) throw DocError.Corrupted("hwp_no_section")

        /**
         * Each call reads BinData/name from the container again, so cfb stays in use after open
         * returns. A missing stream yields null.
         */
        val images = ImageProvider { name ->
            val raw = cfb.read("BinData/$name") ?: return@ImageProvider null
            // A per-entry flag overrides the file-wide one: with compressed true and
            // binCompress[name] false, the bytes are returned as stored.
            val shouldInflate = ctx.binCompress[name] ?: compressed
            // Any exception from inflate returns the raw bytes instead of failing the lookup.
            if (shouldInflate) try { inflate(raw, limits) } catch (_: Exception) { raw } else raw
        }
        return OpenedDocument.Flow(
            format, FlowDocument(
                body = sections,
                images = images,
                warnings = ctx.warnings,
                meta = mapOf(
                    "version" to "%d.%d.%d.%d".format(
                        version ushr 24, (version shr 16) and 0xff, (version shr 8) and 0xff, version and 0xff
                    )
                )
            )
        )
    }

    companion object {
        /** First tag id of the HWP record space. */
        const val TAG_BEGIN = 16
        /**
         * These are record tag ids. records() takes the tag from the low 10 bits of each header,
         * so every id here is below 1024.
         */
        const val DOCUMENT_PROPERTIES = 16
        const val ID_MAPPINGS = 17
        const val BIN_DATA = 18
        const val FACE_NAME = 19
        const val BORDER_FILL = 20
        const val CHAR_SHAPE = 21
        const val TAB_DEF = 22
        const val NUMBERING = 23
        const val BULLET = 24
        const val PARA_SHAPE = 25
        const val STYLE = 26
        const val PARA_HEADER = 66
        const val PARA_TEXT = 67
        const val PARA_CHAR_SHAPE = 68
        const val PARA_LINE_SEG = 69
        const val CTRL_HEADER = 71
        const val LIST_HEADER = 72
        const val PAGE_DEF = 73
        const val PAGE_BORDER_FILL = 75
        const val SHAPE_COMPONENT = 76
        const val TABLE = 77
        const val SHAPE_PICTURE = 85
        const val CTRL_DATA = 87
        const val EQEDIT = 88

        /**
         * Reads an unsigned 16-bit little-endian value, returning 0 when fewer than two bytes
         * remain at i.
         */
        fun le16(b: ByteArray, i: Int): Int =
            if (i + 1 < b.size) (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8) else 0

        /**
         * Combines two le16 reads and returns 0 when fewer than four bytes remain. Bytes 00 03 00
         * 05 give 0x05000300, and a set top bit makes the Int negative.
         */
        fun le32(b: ByteArray, i: Int): Int =
            if (i + 3 < b.size) le16(b, i) or (le16(b, i + 2) shl 16) else 0

        /**
         * Same result as le32, because a Kotlin Int is already signed.
         */
        fun s32(b: ByteArray, i: Int): Int = le32(b, i)

        /**
         * Inflates HWP's raw Deflate streams (no zlib wrapper, hence `Inflater(nowrap = true)`),
         * bounded by [Limits.maxEntryUncompressed].
         */
        fun inflate(b: ByteArray, limits: Limits): ByteArray {
            val inf = Inflater(true)
            inf.setInput(b)
            // The 3x size is only an initial capacity; the buffer grows as needed.
            val out = java.io.ByteArrayOutputStream(b.size * 3)
            val buf = ByteArray(64 * 1024)
            try {
                while (!inf.finished()) {
                    val n = inf.inflate(buf)
                    // The loop stops when a call produced nothing and the inflater needs more
                    // input or a dictionary. A truncated stream then returns what was produced so
                    // far instead of looping forever.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    out.write(buf, 0, n)
                    // The limit is checked after each chunk, so up to one 64 KiB chunk past the
                    // limit is produced before the throw.
                    if (out.size() > limits.maxEntryUncompressed) {
                        throw DocError.ResourceLimit("hwp_stream_too_large")
                    }
                }
            } catch (e: java.util.zip.DataFormatException) {
                throw DocError.Corrupted("hwp_inflate", e)
            } finally {
                // end() frees the native inflater state on the success, limit and corruption paths
                // alike.
                inf.end()
            }
            return out.toByteArray()
        }

        /**
         * Each header is a little-endian word: tag in bits 0-9, level in bits 10-19, size in bits
         * 20-31. For example, 0x01C00043 is tag 67, level 0, with 28 payload bytes.
         */
        fun records(d: ByteArray): List<Rec> {
            val out = mutableListOf<Rec>()
            var p = 0
            // A trailing fragment shorter than a header is ignored.
            while (p + 4 <= d.size) {
                val h = le32(d, p); p += 4
                val tag = h and 0x3ff
                val level = (h ushr 10) and 0x3ff
                var size = (h ushr 20) and 0xfff
                // Size 0xfff means the real size is in the next four bytes. If those bytes are
                // missing, parsing stops without error and keeps the earlier records.
                if (size == 0xfff) { if (p + 4 > d.size) break; size = le32(d, p); p += 4 }
                // A negative extended size, or a payload that runs past the end, rejects the whole
                // stream instead of returning a partial list.
                if (size < 0 || p + size > d.size) throw DocError.Corrupted("hwp_record_overflow")
                out += Rec(tag, level, d.copyOfRange(p, p + size))
                p += size
            }
            return out
        }

        /** Packs four characters into a big-endian control id. */
        fun ctrlId(a: Char, b: Char, c: Char, d: Char): Int =
            (a.code shl 24) or (b.code shl 16) or (c.code shl 8) or d.code

        val TBL = ctrlId('t', 'b', 'l', ' ')
        val GSO = ctrlId('g', 's', 'o', ' ')
        val SECD = ctrlId('s', 'e', 'c', 'd')
        val COLD = ctrlId('c', 'o', 'l', 'd')
        val HEAD = ctrlId('h', 'e', 'a', 'd')
        val FOOT = ctrlId('f', 'o', 'o', 't')
        val FN = ctrlId('f', 'n', ' ', ' ')
        val EN = ctrlId('e', 'n', ' ', ' ')
        val ATNO = ctrlId('a', 't', 'n', 'o')
        val PGNP = ctrlId('p', 'g', 'n', 'p')
        val PGHD = ctrlId('p', 'g', 'h', 'd')
        val EQED = ctrlId('e', 'q', 'e', 'd')
        val PIC = ctrlId('$', 'p', 'i', 'c')
        val REC = ctrlId('$', 'r', 'e', 'c')
        val CON = ctrlId('$', 'c', 'o', 'n')
        val HLK = ctrlId('%', 'h', 'l', 'k')
        val CLK = ctrlId('%', 'c', 'l', 'k')
        val BOKM = ctrlId('b', 'o', 'k', 'm')

        /** Reads a string-typed (type 1) UTF-16LE parameter, or null if absent or malformed. */
        fun paramString(d: ByteArray): String? {
            // Layout: type at offset 8, UTF-16 unit count at 10, text from 12. Data under 14 bytes
            // is rejected before either field is read.
            if (d.size < 14) return null
            val type = le16(d, 8)
            if (type != 1) return null
            val n = le16(d, 10)
            // n counts UTF-16 units, so n = 3 needs 18 bytes. n = 0 with type 1 gives an empty
            // string.
            if (12 + n * 2 > d.size) return null
            return String(d, 12, n * 2, Charsets.UTF_16LE)
        }
    }
}
