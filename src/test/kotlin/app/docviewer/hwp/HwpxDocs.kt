/*
 * Builds HWPX packages for the HWPX tests. zip writes entries in list order, p and sub wrap
 * content in paragraphs and sub-lists, and hwpxPackage puts together the manifest, spine, header,
 * two sections, a master page, two images and a chart. The sections and the assertions depend on
 * the ids defined in HEADER, so renumbering one there means changing both.
 */
package app.docviewer.hwp

import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val NS = """xmlns:hh="urn:h" xmlns:hp="urn:p" xmlns:hs="urn:s" xmlns:hc="urn:c""""

/** A zip of [entries] in order; mimetype is stored, the rest deflated with data descriptors. */
fun zip(entries: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z ->
        for ((name, data) in entries) {
            z.putNextEntry(ZipEntry(name).apply {
                // A STORED entry must have its size and CRC set before writing, because
                // ZipOutputStream writes no data descriptor for it. Deflated entries get their
                // sizes in a trailing descriptor.
                if (name == "mimetype") { method = ZipEntry.STORED; size = data.size.toLong(); crc = CRC32().also { it.update(data) }.value }
            })
            z.write(data)
            z.closeEntry()
        }
    }
}.toByteArray()

/**
 * The password reaches the engine as a char array, or null when absent. A result that is not a
 * flow document fails the cast.
 */
fun openHwpx(bytes: ByteArray, password: String? = null, limits: Limits = Limits.DEFAULT): FlowDocument =
    (HwpxEngine().open(ByteArraySource(bytes), DocumentFormat.HWPX, password?.toCharArray(), CancelToken(limits), limits)
        as OpenedDocument.Flow).document

fun p(inner: String, paraPr: Int = 0, charPr: Int = 0) =
    """<hp:p paraPrIDRef="$paraPr" styleIDRef="0"><hp:run charPrIDRef="$charPr">$inner</hp:run></hp:p>"""

fun sub(vararg paras: String) = "<hp:subList>${paras.joinToString("")}</hp:subList>"

/**
 * charPr 1 has height 1200 and text color 0000FF, which read as 12pt and opaque blue 0xFF0000FF.
 * borderFill 1 sets only the left and top borders plus a 00FF00 brush. paraPr 2 numbers its
 * paragraph at level 0.
 */
val HEADER = """<?xml version="1.0" encoding="UTF-8"?><hh:head $NS><hh:refList>
<hh:fontfaces><hh:fontface lang="HANGUL"><hh:font id="0" face="함초롬돋움"/></hh:fontface></hh:fontfaces>
<hh:borderFills><hh:borderFill id="1"><hh:leftBorder type="SOLID" width="0.12 mm" color="#FF0000"/>
<hh:topBorder type="SOLID" width="0.5 mm" color="#FF0000"/><hc:fillBrush><hc:winBrush faceColor="#00FF00"/></hc:fillBrush></hh:borderFill></hh:borderFills>
<hh:charProperties><hh:charPr id="0" height="1000"><hh:fontRef hangul="0"/></hh:charPr><hh:charPr id="1" height="1200" textColor="#0000FF"><hh:bold/></hh:charPr></hh:charProperties>
<hh:paraProperties><hh:paraPr id="0"><hh:align horizontal="JUSTIFY"/></hh:paraPr><hh:paraPr id="1"><hh:align horizontal="CENTER"/></hh:paraPr>
<hh:paraPr id="2"><hh:heading type="NUMBER" level="0"/></hh:paraPr></hh:paraProperties>
<hh:styles><hh:style id="0" name="바탕글"/></hh:styles></hh:refList></hh:head>"""

/**
 * treatAsChar 0 makes the picture float, and binaryItemIDRef names manifest item image1, whose
 * href becomes the image key.
 */
val PIC = """<hp:pic textWrap="SQUARE"><hp:sz width="3000" height="2000"/><hp:pos treatAsChar="0" vertRelTo="PARA" horzRelTo="PARA" vertOffset="0" horzOffset="100"/><hc:img binaryItemIDRef="image1"/></hp:pic>"""

/**
 * Section 0 holds, in order: page size with header and footer controls, the header carrying a
 * page-number field; text with a tab and a line break; bold centred text; a numbered paragraph; a
 * 20000-wide two-column table whose second-row cells are 5000 and unsized, giving 50 and 150pt; a
 * footnote, and a hyperlink running from field begin id 5 to its end, followed by the floating
 * picture; a header changed mid-section; and a switch whose chart case falls back to picture
 * image2.
 */
val SECTION0 = """<?xml version="1.0" encoding="UTF-8"?><hs:sec $NS>""" +
    p("""<hp:secPr><hp:pagePr width="59528" height="84186"/></hp:secPr><hp:ctrl><hp:header applyPageType="BOTH">${sub(p("<hp:t>머리말 </hp:t><hp:ctrl><hp:autoNum numType=\"PAGE\"/></hp:ctrl>"))}</hp:header>
        <hp:footer>${sub(p("<hp:t>꼬리말</hp:t>"))}</hp:footer></hp:ctrl><hp:t>첫 문단<hp:tab/>탭<hp:lineBreak/>줄</hp:t>""") +
    p("<hp:t>굵게</hp:t>", paraPr = 1, charPr = 1) +
    p("<hp:t>항목</hp:t>", paraPr = 2) +
    p("""<hp:tbl colCnt="2"><hp:sz width="20000"/>
        <hp:tr><hp:tc borderFillIDRef="1">${sub(p("<hp:t>병합</hp:t>"))}<hp:cellAddr colAddr="0"/><hp:cellSpan colSpan="2" rowSpan="1"/><hp:cellSz width="20000" height="1000"/></hp:tc></hp:tr>
        <hp:tr><hp:tc>${sub(p("<hp:t>A</hp:t>"))}<hp:cellAddr colAddr="0"/><hp:cellSz width="5000"/></hp:tc>
        <hp:tc>${sub(p("<hp:t>B</hp:t>"))}<hp:cellAddr colAddr="1"/></hp:tc></hp:tr></hp:tbl>""") +
    p("""<hp:t>본문</hp:t><hp:ctrl><hp:footNote>${sub(p("<hp:t>각주 본문</hp:t>"))}</hp:footNote></hp:ctrl>
        <hp:ctrl><hp:fieldBegin type="HYPERLINK" id="5"><hp:parameters><hp:stringParam name="Command">https\://example.com;1;0;0;</hp:stringParam></hp:parameters></hp:fieldBegin></hp:ctrl>
        <hp:t>링크</hp:t><hp:ctrl><hp:fieldEnd beginIDRef="5"/></hp:ctrl>$PIC""") +
    p("""<hp:ctrl><hp:header applyPageType="BOTH">${sub(p("<hp:t>새 머리말</hp:t>"))}</hp:header></hp:ctrl><hp:t>뒤</hp:t>""") +
    p("""<hp:switch><hp:case hp:required-namespace="http://www.hancom.co.kr/hwpml/2016/ooxmlchart"><hp:chart chartIDRef="Chart/chart1.xml"/></hp:case>
        <hp:default><hp:pic><hp:sz width="3000" height="2000"/><hc:img binaryItemIDRef="image2"/></hp:pic></hp:default></hp:switch>""") +
    "</hs:sec>"

/**
 * insertBegin and insertEnd mark a tracked insertion. The rect's drawText becomes a text box
 * anchored to the page at horzOffset 12000, which is 120pt.
 */
val SECTION1 = """<?xml version="1.0" encoding="UTF-8"?><hs:sec $NS>""" + p("""<hp:t>둘째 <hp:insertBegin Id="1"/>구역<hp:insertEnd/></hp:t>
    <hp:rect><hp:sz width="10000" height="3000"/><hp:pos treatAsChar="0" vertRelTo="PARA" horzRelTo="PAGE" horzOffset="12000"/>
    <hp:drawText>${sub(p("<hp:t>글상자</hp:t>"))}</hp:drawText></hp:rect>""") + "</hs:sec>"

/** A whole package: header, two sections (spine order 0, 1), a master page, two images and a chart. */
fun hwpxPackage(header: String? = HEADER, sections: Boolean = true): ByteArray {
    val items = listOf("header" to "Contents/header.xml", "section0" to "Contents/section0.xml", "section1" to "Contents/section1.xml",
        "masterpage0" to "Contents/masterpage0.xml", "image1" to "BinData/image1.png", "image2" to "BinData/image2.png")
    // The spine lists the header first and lists the sections only when sections is true, so
    // leaving them out gives hwpx_no_section.
    val hpf = """<?xml version="1.0" encoding="UTF-8"?><opf:package xmlns:opf="urn:o"><opf:manifest>""" +
        items.joinToString("") { (id, href) -> """<opf:item id="$id" href="$href"/>""" } +
        """</opf:manifest><opf:spine><opf:itemref idref="header"/>""" +
        (if (sections) """<opf:itemref idref="section0"/><opf:itemref idref="section1"/>""" else "") + "</opf:spine></opf:package>"
    // Passing header = null keeps the manifest item but leaves out the Contents/header.xml entry
    // itself. Kotlin's toByteArray encodes these texts as UTF-8.
    val entries = listOfNotNull(
        "mimetype" to "application/hwp+zip",
        "version.xml" to """<?xml version="1.0" encoding="UTF-8"?><hv:HCFVersion xmlns:hv="urn:v" major="5"/>""",
        "META-INF/container.xml" to """<?xml version="1.0" encoding="UTF-8"?><ocf:container xmlns:ocf="urn:ocf"/>""",
        "Contents/content.hpf" to hpf,
        header?.let { "Contents/header.xml" to it },
        if (sections) "Contents/section0.xml" to SECTION0 else null,
        if (sections) "Contents/section1.xml" to SECTION1 else null,
        "Contents/masterpage0.xml" to """<masterPage $NS>${sub(p("<hp:t>바탕쪽</hp:t>"))}</masterPage>""",
        "Chart/chart1.xml" to "<c:chartSpace xmlns:c=\"urn:chart\"/>"
    ).map { (n, t) -> n to t.toByteArray() } + listOf("BinData/image1.png" to ByteArray(1234) { 1 }, "BinData/image2.png" to ByteArray(99))
    // mimetype stays first in the archive because entries are written in list order.
    return zip(entries)
}
