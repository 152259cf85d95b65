/*
 * Round-trips a package through HwpxPassword.protect and checks the manifest it writes, including
 * each entry's checksum over its deflated bytes. The right password must yield the same document
 * as the plain package. The second test covers the passwords, manifest edits and limits that are
 * refused, with their DocError subtypes and codes. withManifest rezips the locked entries with
 * only META-INF/manifest.xml rewritten.
 */
package app.docviewer.hwp

import app.docviewer.api.DocError
import app.docviewer.api.Limits
import app.docviewer.file.XmlReader
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class HwpxPasswordTest {
    private val plain = hwpxPackage()
    private val locked = HwpxPassword.protect(plain, "pässwörd".toCharArray())

    /**
     * Reads every entry in archive order together with its content.
     */
    private fun entries(bytes: ByteArray): List<Pair<ZipEntry, ByteArray>> = ZipInputStream(bytes.inputStream()).use { z ->
        generateSequence { z.nextEntry }.map { it to z.readBytes() }.toList()
    }

    private fun withManifest(edit: (String) -> String): ByteArray = zip(entries(locked).map { (e, data) ->
        e.name to if (e.name == "META-INF/manifest.xml") edit(String(data)).toByteArray() else data
    })

    @Test
    fun protectedPackageOpensWithItsPassword() {
        val zipped = entries(locked)
        assertEquals("mimetype", zipped.first().first.name)
        // Even after protection, mimetype stays first and stored.
        assertEquals(ZipEntry.STORED, zipped.first().first.method)
        val manifest = String(zipped.single { it.first.name == "META-INF/manifest.xml" }.second)
        assertTrue("""full-path="Contents/section0.xml"""" in manifest)
        val header = zipped.single { it.first.name == "Contents/header.xml" }.second
        // Decoding as ISO-8859-1 turns any bytes into a string, so the encrypted header reaches
        // the XML reader and fails as Corrupted.
        assertFailsWith<DocError.Corrupted> { XmlReader(String(header, Charsets.ISO_8859_1)).apply { while (next() != XmlReader.Ev.EOF) Unit } }
        // ODF readers check sha256-1k against the first 1K of the deflated, unencrypted entry.
        val checksum = Regex("full-path=\"Contents/header.xml\".*?checksum=\"([^\"]*)").find(manifest)!!.groupValues[1]
        // The checksum is a SHA-256 over at most the first 1024 bytes of the deflated plain
        // header, Base64-encoded.
        val deflated = deflate(HEADER.toByteArray()).let { it.copyOf(minOf(it.size, 1024)) }
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(deflated)), checksum)

        val open = openHwpx(locked, "pässwörd")
        val expected = openHwpx(plain)
        // Decryption must give the same body, metadata, charts and image bytes as opening the
        // unprotected package.
        assertEquals(expected.body, open.body)
        assertEquals(expected.meta, open.meta)
        assertEquals(expected.charts, open.charts)
        assertContentEquals(expected.images.load("BinData/image1.png"), open.images.load("BinData/image1.png"))
    }

    @Test
    fun passwordsAndManifestsThatDoNotOpen() {
        assertFailsWith<DocError.PasswordRequired> { openHwpx(locked) }
        assertFailsWith<DocError.WrongPassword> { openHwpx(locked, "wrong") }
        // A password given for an unprotected package is ignored.
        assertEquals(openHwpx(plain).body, openHwpx(plain, "anything").body)
        // Each edit changes one algorithm name or the key size, or drops the IV or the salt, and
        // every one is refused as hwpx_entry_parameters.
        for (edit in listOf<(String) -> String>(
            { it.replace("#sha256-1k", "#sha1-1k") },
            { it.replace("#pbkdf2", "#argon2") },
            { it.replace("aes256-cbc", "aes128-cbc") },
            { it.replace("""key-size="32" iteration""", """key-size="16" iteration""") },
            { it.replace(Regex(""" initialisation-vector="[^"]*""""), "") },
            { it.replace(Regex(""" salt="[^"]*""""), "") },
        )) assertEquals("hwpx_entry_parameters", assertFailsWith<DocError.UnsupportedEncryption> { openHwpx(withManifest(edit), "pässwörd") }.code)
        // Renaming the first header reference to ModifyPasswordInfo is refused with its own code.
        val modify = withManifest { it.replaceFirst("Contents/header.xml", "ModifyPasswordInfo") }
        assertEquals("hwpx_modify_password", assertFailsWith<DocError.UnsupportedEncryption> { openHwpx(modify, "pässwörd") }.code)
        // An encryption-data element outside any file entry has no path, and the file is refused
        // as Corrupted.
        val outside = withManifest { it.replace("</odf:manifest>", "<odf:encryption-data/></odf:manifest>") }
        assertEquals("hwpx_encrypted_path", assertFailsWith<DocError.Corrupted> { openHwpx(outside, "pässwörd") }.code)
        // Appending a copy of the first file entry declares one path as encrypted twice.
        val twice = withManifest { m -> m.replace("</odf:manifest>", Regex("<odf:file-entry.*?</odf:file-entry>").find(m)!!.value + "</odf:manifest>") }
        assertEquals("hwpx_encrypted_path", assertFailsWith<DocError.Corrupted> { openHwpx(twice, "pässwörd") }.code)
        // The third Limits value caps decrypted bytes, and 600 is smaller than what decrypting the
        // entries would produce.
        val budget = Limits(1L shl 20, 1L shl 20, 600)
        assertEquals("hwpx_entry_decryption_size", assertFailsWith<DocError.ResourceLimit> { openHwpx(locked, "pässwörd", budget) }.code)
    }
}
