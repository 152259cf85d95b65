/*
 * Reads the ODF manifest of an HWPX zip and decrypts every entry that has an encryption-data
 * element. It returns the plaintext keyed by entry path, in manifest order. read walks the
 * manifest with one XmlReader and tracks the enclosing file-entry path. readParameters takes the
 * encryption-data children from that same reader and checks them before HwpxEntryCrypto.decrypt
 * runs. Any unsupported or missing parameter raises UnsupportedEncryption.
 */
package app.docviewer.hwp

import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader
import java.util.Base64

/**
 * Decrypts the HWPX entries listed as encrypted in the ODF manifest. Decrypted
 * output is bounded per entry and in total by [Limits].
 */
object HwpxEncryptedEntries {
    private const val MANIFEST = "META-INF/manifest.xml"
    private const val ODF = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"

    fun read(
        zip: SafeZip,
        password: CharArray?,
        limits: Limits,
        cancel: CancelToken
    ): Map<String, ByteArray> {
        // No manifest means no encrypted entries: the result is an empty map and no password is
        // asked for.
        val xmlText = zip.readText(MANIFEST) ?: return emptyMap()
        val reader = XmlReader(xmlText)
        var entryPath: String? = null
        val output = LinkedHashMap<String, ByteArray>()
        // The budget is the smaller of the total and cache limits, lowered by each plaintext. For
        // example, with a 50 MB budget and a 30 MB first entry, the next entry may produce at most
        // min(20 MB, maxEntryUncompressed).
        var budget = minOf(limits.maxTotalUncompressed, limits.maxCacheBytes)
        while (reader.next() != XmlReader.Ev.EOF) {
            cancel.check()
            // Clearing the path at the end of each file-entry makes an encryption-data element
            // outside one fail as Corrupted.
            if (reader.event == XmlReader.Ev.END && reader.name == "file-entry") entryPath = null
            if (reader.event == XmlReader.Ev.START) {
                when (reader.name) {
                    "file-entry" -> entryPath = reader.attr("full-path")
                    "encryption-data" -> {
                        val path = entryPath ?: throw DocError.Corrupted("hwpx_encrypted_path")
                        if (path == "ModifyPasswordInfo") {
                            throw DocError.UnsupportedEncryption("hwpx_modify_password")
                        }
                        // A password is needed only once an encrypted entry is found, and it is
                        // checked before the parameters are parsed.
                        val key = password ?: throw DocError.PasswordRequired()
                        // This advances the shared reader through the children of encryption-data.
                        val parameters = readParameters(reader)
                        // A path decrypted twice, or the manifest itself, is treated as a corrupt
                        // manifest.
                        if (path in output || path == MANIFEST) {
                            throw DocError.Corrupted("hwpx_encrypted_path")
                        }
                        val encrypted = zip.read(path) ?: throw DocError.Corrupted("hwpx_encrypted_entry")
                        val plain = HwpxEntryCrypto.decrypt(
                            encrypted,
                            key,
                            parameters,
                            minOf(budget, limits.maxEntryUncompressed),
                            cancel
                        )
                        // decrypt was capped at the smaller of budget and the per-entry limit, so
                        // the budget only shrinks by what was allowed.
                        budget -= plain.size
                        output[path] = plain
                    }
                }
            }
        }
        return output
    }

    private fun readParameters(reader: XmlReader): HwpxEntryCrypto.Parameters {
        // Only the sha256-1k checksum type is accepted. Any other value, or a missing attribute,
        // is refused before the children are read.
        if (reader.attr("checksum-type") !=
            "$ODF#sha256-1k"
        ) {
            unsupportedParameters()
        }
        val checksum = reader.attr("checksum").decodeBase64()
        var salt: ByteArray? = null
        var vector: ByteArray? = null
        var iterations: Int? = null
        var sha256Key = false
        val parent = reader.depth
        // The loop runs until EOF or an END event shallower than this element. Only START events
        // exactly one level below are examined, so deeper descendants are ignored.
        while (reader.next() != XmlReader.Ev.EOF && (reader.event != XmlReader.Ev.END || reader.depth >= parent)) {
            if (reader.event != XmlReader.Ev.START || reader.depth != parent + 1) continue
            when (reader.name) {
                "key-derivation" -> {
                    if (reader.attr("key-derivation-name") != "$ODF#pbkdf2" ||
                        reader.attr("key-size") != "32"
                    ) {
                        unsupportedParameters()
                    }
                    salt = reader.attr("salt").decodeBase64()
                    iterations = reader.attr("iteration-count")?.toIntOrNull() ?: unsupportedParameters()
                }
                "start-key-generation" -> sha256Key =
                    reader.attr("start-key-generation-name") == "http://www.w3.org/2000/09/xmldsig#sha256" &&
                        reader.attr("key-size") == "32"
                "algorithm" -> {
                    if (reader.attr("algorithm-name") != "http://www.w3.org/2001/04/xmlenc#aes256-cbc") {
                        unsupportedParameters()
                    }
                    vector = reader.attr("initialisation-vector").decodeBase64()
                }
            }
        }
        // The SHA-256 start key, IV, salt and iteration count must all have appeared, or the entry
        // is refused as unsupported.
        if (!sha256Key) unsupportedParameters()
        return HwpxEntryCrypto.Parameters(
            checksum = checksum,
            iv = vector ?: unsupportedParameters(),
            salt = salt ?: unsupportedParameters(),
            iterations = iterations ?: unsupportedParameters()
        )
    }

    /**
     * A missing attribute and invalid Base64 both become UnsupportedEncryption, not Corrupted.
     */
    private fun String?.decodeBase64(): ByteArray = try {
        Base64.getDecoder().decode(this ?: unsupportedParameters())
    } catch (_: IllegalArgumentException) {
        unsupportedParameters()
    }

    /**
     * Returning Nothing lets this call stand on the right of ?: in an expression of any type.
     */
    private fun unsupportedParameters(): Nothing =
        throw DocError.UnsupportedEncryption("hwpx_entry_parameters")
}
