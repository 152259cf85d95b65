/*
 * Opens an HWPX package by wrapping the source in SafeZip and decrypting any encrypted entries
 * first, so every later read prefers decrypted bytes over raw zip content. The header is parsed
 * before anything else so that a distribution flag stops the open early. Sections come from the
 * manifest spine, or from numbered Contents/section files when the spine names none. A single
 * HwpxContext carries parse state across the header, sections and master page, and it gathers the
 * warnings and image-chart links used to build the final flow document.
 */
package app.docviewer.hwp

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.api.Section
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader
import app.docviewer.file.decodeXmlBytes

/** HWPX(OWPML zip+XML) 엔진. 암호화된 zip 엔트리는 HwpxEncryptedEntries로 먼저 복호화해 두고
 *  텍스트/이미지를 읽을 때 복호화된 내용을 우선 사용한다. */
class HwpxEngine : DocumentEngine {
    override val formats = setOf(DocumentFormat.HWPX)

    override fun open(
        source: ByteSource, format: DocumentFormat, password: CharArray?,
        cancel: CancelToken, limits: Limits
    ): OpenedDocument {
        val zip = SafeZip(source, limits, cancel)
        val enc = HwpxEncryptedEntries.read(zip, password, limits, cancel)

        val ctx = HwpxContext(cancel)
        // A missing header is fatal, while a missing content.hpf only leaves the manifest and
        // spine empty.
        val header = readText(enc, zip, "Contents/header.xml")
            ?: throw DocError.Corrupted("hwpx_no_header")
        ctx.parseHeader(header)
        if (ctx.distribution) throw DocError.DrmProtected("hwpx_distribution")

        val manifest = HashMap<String, String>()
        val spine = ArrayList<String>()
        val hpf = readText(enc, zip, "Contents/content.hpf")
        if (hpf != null) {
            val r = XmlReader(hpf)
            while (r.next() != XmlReader.Ev.EOF) {
                if (r.event != XmlReader.Ev.START) continue
                when (r.name) {
                    "item" -> {
                        val id = r.attr("id"); val href = r.attr("href")
                        // Leading slashes are stripped so that hrefs line up with zip entry keys
                        // such as "Contents/section0.xml".
                        if (id != null && href != null) manifest[id] = href.trimStart('/')
                    }
                    "itemref" -> r.attr("idref")?.let { spine += it }
                }
            }
        }
        // Spine order is kept, but only hrefs containing "section" count. The fallback sorts
        // numerically, so section10 (10) comes after section2 (2), where a plain string sort would
        // put it first.
        val sectionFiles = spine.mapNotNull { manifest[it] }.filter { it.contains("section", true) }
            .ifEmpty {
                zip.entries.keys
                    .filter { it.matches(Regex("Contents/section\\d+\\.xml", RegexOption.IGNORE_CASE)) }
                    .sortedBy { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
            }
        if (sectionFiles.isEmpty()) throw DocError.Corrupted("hwpx_no_section")

        // This callback is assigned before the section loop so that it is available while sections
        // are parsed.
        ctx.imagePath = { id -> imagePath(manifest, zip, id) }
        val sections = ArrayList<Section>()
        var trackedChanges = false
        for (f in sectionFiles) {
            cancel.check()
            // Unreadable sections are skipped, and if every one is skipped, no master page gets
            // attached.
            val xml = readText(enc, zip, f) ?: continue
            // The || short-circuits, so once a marker is found, later sections are no longer
            // scanned.
            trackedChanges = trackedChanges || hasRevisionMarkers(xml, cancel)
            sections += ctx.parseSection(xml)
        }

        // 마스터 페이지를 첫 섹션에 부착
        val masterFile = manifest.entries.firstOrNull { it.key.startsWith("masterpage", true) }?.value
            ?: zip.entries.keys.firstOrNull {
                it.matches(Regex("Contents/masterpage\\d+\\.xml", RegexOption.IGNORE_CASE))
            }
        if (masterFile != null && sections.isNotEmpty()) {
            readText(enc, zip, masterFile)?.let {
                val master = ctx.parseMaster(it)
                if (master.isNotEmpty())
                    sections[0] = sections[0].copy(master = master)
            }
        }

        // Image ids are treated as entry paths, and decrypted bytes win over the raw zip entry.
        val images = ImageProvider { id -> enc[id] ?: zip.read(id) }
        val charts = ctx.imageCharts.mapNotNull { (imageId, chartPath) ->
            if (!chartPath.matches(Regex("Chart/chart[0-9]+[.]xml"))) return@mapNotNull null
            val xml = readText(enc, zip, chartPath) ?: return@mapNotNull null
            if (xml.length > 65536) null else imageId to xml
        }.toMap()
        val metadata = if (trackedChanges) mapOf("hwpx.trackedChanges" to "true") else emptyMap()
        return OpenedDocument.Flow(
            format,
            FlowDocument(sections, images, ctx.warnings, metadata, charts),
        )
    }

    private fun readText(
        enc: Map<String, ByteArray>, zip: SafeZip, path: String
    ): String? =
        enc[path]?.let(::decodeXmlBytes) ?: zip.readText(path)

    /** 이미지 id → 경로. manifest를 우선 보고, 없으면 파일명(확장자 제외)이 id와 같은 BinData 엔트리를 찾는다. */
    private fun imagePath(manifest: HashMap<String, String>, zip: SafeZip, id: String): String? =
        manifest[id] ?: zip.entries.keys.firstOrNull {
            // For example, "BinData/image1.png" matches id "image1".
            it.startsWith("BinData/") && it.substringAfterLast('/').substringBeforeLast('.') == id
        }

    private fun hasRevisionMarkers(xml: String, cancel: CancelToken): Boolean {
        // A cheap substring test runs first, and the element scan then confirms it, since the
        // words could appear in plain text.
        if (REVISION_MARKERS.none { xml.contains(it) }) return false
        val r = XmlReader(xml)
        while (r.next() != XmlReader.Ev.EOF) {
            cancel.check()
            if (r.event == XmlReader.Ev.START && r.name in REVISION_MARKERS) return true
        }
        return false
    }

    private companion object {
        val REVISION_MARKERS = setOf("insertBegin", "insertEnd", "deleteBegin", "deleteEnd")
    }
}
