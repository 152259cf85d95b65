/*
 * Rebuilds an HWPX zip package with a password applied. Every entry except a few fixed structural
 * files is encrypted through `HwpxEntryCrypto` and stored uncompressed. Each encrypted entry gets
 * an ODF manifest `file-entry` describing its checksum, IV, salt and key derivation. The collected
 * entries are written as `META-INF/manifest.xml` after all other entries, replacing any manifest
 * already in the input.
 */
package app.docviewer.hwp

import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.Limits
import app.docviewer.file.SafeZip

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object HwpxPassword {
    private const val ODF = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"
    private const val MANIFEST = "META-INF/manifest.xml"

    fun protect(packageBytes: ByteArray, password: CharArray): ByteArray {
        require(password.isNotEmpty())
        val limits = Limits.DEFAULT
        // The same token is passed to every encryption, so all entries share the default limits
        // and cancellation state.
        val cancel = CancelToken(limits)
        val zip = SafeZip(ByteArraySource(packageBytes), limits, cancel)
        val entryXml = StringBuilder()
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { package_ ->
            for (name in zip.entries.keys) {
                // Any existing manifest is dropped because a new one is generated from the
                // encrypted entries.
                if (name == MANIFEST) continue
                cancel.check()
                val bytes = checkNotNull(zip.read(name))
                when (name) {
                    "mimetype", "META-INF/container.xml", "version.xml", "Contents/content.hpf" ->
                        put(package_, name, bytes, stored = name == "mimetype")
                    else -> {
                        val encrypted = HwpxEntryCrypto.encrypt(bytes, password, cancel)
                        // The recorded size is the plaintext length, not the ciphertext length.
                        entryXml.append(entryXml(name, bytes.size, encrypted.parameters))
                        // Ciphertext is stored as-is since compression already happened before
                        // encryption.
                        put(package_, name, encrypted.data, stored = true)
                    }
                }
            }
            put(
                package_,
                MANIFEST,
                """<?xml version="1.0" encoding="UTF-8"?><odf:manifest xmlns:odf="$ODF">$entryXml</odf:manifest>"""
                    .toByteArray(Charsets.UTF_8),
            )
        }
        return out.toByteArray()
    }

    private fun entryXml(name: String, size: Int, parameters: HwpxEntryCrypto.Parameters): String {
        // The name is interpolated into an XML attribute unescaped, so only characters that need
        // no escaping are accepted; anything else fails the `require`.
        require(name.matches(Regex("[A-Za-z0-9_./-]+")))
        val media = when (name.substringAfterLast('.')) {
            "bmp" -> "image/bmp"; "gif" -> "image/gif"; "hpf" -> "application/hwpml-package+xml"
            "jpg" -> "image/jpeg"; "png" -> "image/png"; "txt" -> "text/plain"
            "wmf" -> "image/x-wmf"; "xml" -> "application/xml"; else -> "application/octet-stream"
        }
        // The attributes mirror what `encrypt` does: SHA-256 over 1 KB, AES-256-CBC, PBKDF2 with a
        // 32-byte key, and a SHA-256 start key.
        return """<odf:file-entry full-path="$name" media-type="$media" size="$size">""" +
            """<odf:encryption-data checksum-type="$ODF#sha256-1k" checksum="${base64(parameters.checksum)}">""" +
            """<odf:algorithm algorithm-name="http://www.w3.org/2001/04/xmlenc#aes256-cbc" initialisation-vector="${base64(parameters.iv)}"/>""" +
            """<odf:key-derivation key-derivation-name="$ODF#pbkdf2" key-size="32" iteration-count="${parameters.iterations}" salt="${base64(parameters.salt)}"/>""" +
            """<odf:start-key-generation start-key-generation-name="http://www.w3.org/2000/09/xmldsig#sha256" key-size="32"/></odf:encryption-data></odf:file-entry>"""
    }

    private fun put(zip: ZipOutputStream, name: String, data: ByteArray, stored: Boolean = false) {
        val entry = ZipEntry(name)
        // `ZipOutputStream` requires size and CRC-32 to be set before a STORED entry is opened;
        // deflated entries compute them itself.
        if (stored) {
            entry.method = ZipEntry.STORED
            entry.size = data.size.toLong()
            entry.crc = CRC32().also { it.update(data) }.value
        }
        zip.putNextEntry(entry)
        zip.write(data)
        zip.closeEntry()
    }

    private fun base64(value: ByteArray) = Base64.getEncoder().encodeToString(value)
}
