/*
 * The library's example: `dump FILE [PASSWORD]` prints what an engine makes of an .hwp or .hwpx
 * file as plain text, and `protect IN.hwpx OUT.hwpx PASSWORD` writes a password-protected copy.
 */
package app.docviewer.example

import app.docviewer.api.Block
import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.hwp.Hwp5Engine
import app.docviewer.hwp.HwpxEngine
import app.docviewer.hwp.HwpxPassword
import java.io.File
import kotlin.system.exitProcess

private const val USAGE = "usage: dump FILE [PASSWORD] | protect IN.hwpx OUT.hwpx PASSWORD"

/**
 * Picks a command from the argument count and first word; any other shape prints the usage line
 * and exits with status 2. A DocError from either command prints its class name and code and exits
 * with status 1.
 */
fun main(args: Array<String>) {
    try {
        when {
            // "dump a.hwp" has two arguments and "dump a.hwp secret" three; for the first,
            // getOrNull(2) yields a null password.
            args.size in 2..3 && args[0] == "dump" -> dump(File(args[1]), args.getOrNull(2))
            args.size == 4 && args[0] == "protect" ->
                File(args[2]).writeBytes(HwpxPassword.protect(File(args[1]).readBytes(), args[3].toCharArray()))
            else -> { System.err.println(USAGE); exitProcess(2) }
        }
    } catch (e: DocError) {
        System.err.println("${e::class.simpleName}: ${e.code}")
        exitProcess(1)
    }
}

private fun dump(file: File, password: String?) {
    // The format comes only from the file extension, ignoring case, so "A.HWPX" opens as HWPX.
    val format = when (file.extension.lowercase()) {
        "hwp" -> DocumentFormat.HWP
        "hwpx" -> DocumentFormat.HWPX
        else -> { System.err.println(USAGE); exitProcess(2) }
    }
    // Takes the first engine in the list whose formats include the chosen format.
    val engine = listOf(Hwp5Engine(), HwpxEngine()).first { format in it.formats }
    val limits = Limits.DEFAULT
    // The whole file is read into memory, and the same limits go to both the token and the engine.
    val opened = engine.open(ByteArraySource(file.readBytes()), format, password?.toCharArray(), CancelToken(limits), limits)
    // Flow is the only subclass of OpenedDocument, so this cast holds for any result.
    val doc = (opened as OpenedDocument.Flow).document
    // Gathers image ids in first-seen order, so an image that is referenced many times is loaded
    // only once in the report at the end.
    val images = LinkedHashSet<String>()

    fun text(inlines: List<Inline>): String = inlines.joinToString("") {
        when (it) {
            is Inline.Text -> it.text
            is Inline.Tab -> "\t"
            is Inline.LineBreak -> "\n"
            is Inline.Image -> { images += it.imageId; "[image ${it.imageId}]" }
            is Inline.Field -> if (it.kind == FieldKind.PAGE_NUMBER) "[page]" else "[pages]"
            is Inline.NoteRef -> "[^${it.id}]"
            is Inline.Placeholder -> "[${it.label}]"
        }
    }

    // Prints one line per table row, with cells joined by " | "; any newlines in a cell's nested
    // blocks become spaces.
    fun render(blocks: List<Block>): String = blocks.joinToString("\n") { b ->
        when (b) {
            is Block.Paragraph -> text(b.inlines)
            is Block.Table -> b.rows.joinToString("\n") { row -> row.cells.joinToString(" | ") { render(it.blocks).replace('\n', ' ') } }
            is Block.Image -> { images += b.imageId; "[image ${b.imageId} ${b.widthPt}x${b.heightPt}]" }
            is Block.Shape -> "[${b.kind} ${b.text}]"
            is Block.PageBreak -> "-".repeat(40)
        }
    }

    doc.body.forEachIndexed { i, s ->
        println("== section $i: ${s.page.widthPt}x${s.page.heightPt}pt, ${s.page.columns} column(s)")
        // A page background is not printed, but its id joins the image report.
        s.page.background?.let { images += it }
        if (s.header.isNotEmpty()) println("header: " + render(s.header))
        if (s.footer.isNotEmpty()) println("footer: " + render(s.footer))
        println(render(s.content))
        s.footnotes.forEach { (mark, body) -> println("[^$mark] " + render(body)) }
        if (s.master.isNotEmpty()) println("master: " + render(s.master))
    }
    println("warnings: ${doc.warnings.joinToString()}")
    doc.meta.forEach { (k, v) -> println("meta $k=$v") }
    println("charts: ${doc.charts.size}")
    // Each id prints the byte count the provider returns, or "missing" when load gives null.
    images.forEach { id -> println("image $id: " + (doc.images.load(id)?.let { "${it.size} bytes" } ?: "missing")) }
}
