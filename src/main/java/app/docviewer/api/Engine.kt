/*
 * The engine surface of the viewer: what an engine is handed (bytes, limits, a cancel token) and
 * what it hands back (a flow document, or a DocError saying why it could not).
 */
package app.docviewer.api

enum class DocumentFormat { HWP, HWPX }

/** Turns the bytes of one document format into the viewer's model. */
interface DocumentEngine {
    val formats: Set<DocumentFormat>

    fun open(
        source: ByteSource,
        format: DocumentFormat,
        password: CharArray?,
        cancel: CancelToken,
        limits: Limits
    ): OpenedDocument
}

sealed class OpenedDocument {
    /** A document laid out as a flow of sections, blocks and inlines. */
    data class Flow(val format: DocumentFormat, val document: FlowDocument) : OpenedDocument()
}

class FlowDocument(
    val body: List<Section>,
    val images: ImageProvider,
    val warnings: Set<DocWarning>,
    val meta: Map<String, String>,
    /** Chart XML keyed by the image id that stands in for the chart. */
    val charts: Map<String, String> = emptyMap()
)

/** Gives the bytes of an image by the id that Inline.Image and Block.Image carry, or null. */
fun interface ImageProvider {
    fun load(id: String): ByteArray?
}

/** Random access to the document's bytes. */
interface ByteSource {
    val size: Long

    /** Exactly [length] bytes from [offset]; a range past the end is DocError.Corrupted. */
    fun readFully(offset: Long, length: Int): ByteArray
}

class ByteArraySource(private val bytes: ByteArray) : ByteSource {
    override val size: Long get() = bytes.size.toLong()

    override fun readFully(offset: Long, length: Int): ByteArray {
        if (offset < 0 || length < 0 || offset + length > bytes.size) throw DocError.Corrupted("source_range")
        return bytes.copyOfRange(offset.toInt(), offset.toInt() + length)
    }
}

/** Byte budgets that keep a hostile file from exhausting memory. */
data class Limits(
    val maxEntryUncompressed: Long,
    val maxTotalUncompressed: Long,
    val maxCacheBytes: Long
) {
    companion object {
        val DEFAULT = Limits(
            maxEntryUncompressed = 128L shl 20,
            maxTotalUncompressed = 512L shl 20,
            maxCacheBytes = 256L shl 20
        )
    }
}

/** Lets a caller stop an open that is under way; the engines call [check] as they go. */
class CancelToken(val limits: Limits) {
    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    fun check() {
        if (cancelled) throw DocError.Cancelled()
    }
}

/** Why a document could not be opened; [code] says where it was refused. */
sealed class DocError(val code: String, cause: Throwable? = null) : Exception(code, cause) {
    class Unsupported(code: String) : DocError(code)
    class Corrupted(code: String, cause: Throwable? = null) : DocError(code, cause)
    class UnsupportedEncryption(code: String) : DocError(code)
    class DrmProtected(code: String) : DocError(code)
    class PasswordRequired : DocError("password_required")
    class WrongPassword : DocError("wrong_password")
    class ResourceLimit(code: String) : DocError(code)
    class Cancelled : DocError("cancelled")
}

enum class DocWarning { UNSUPPORTED_OBJECTS, PARTIAL_FORMAT, FOOTNOTES_AT_END }
