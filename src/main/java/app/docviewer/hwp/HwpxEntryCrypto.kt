/*
 * Encrypts and decrypts single HWPX package entries using the ODF manifest scheme. `encrypt`
 * raw-deflates the entry and pads it to whole 16-byte blocks. It derives a key by hashing the
 * UTF-8 password with SHA-256 and running PBKDF2 over that hash, then encrypts with AES-CBC. It
 * returns the ciphertext together with the checksum, IV, salt and iteration count a manifest must
 * record. `decrypt` takes those recorded `Parameters` back and checks the deflated bytes (or the
 * inflated ones, as earlier builds recorded them) against the checksum. Every intermediate key and
 * plaintext buffer is zero-filled once it is no longer needed.
 */
package app.docviewer.hwp

import app.docviewer.api.CancelToken
import app.docviewer.api.DocError

import java.io.ByteArrayOutputStream
import java.nio.CharBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object HwpxEntryCrypto {
    private val random = SecureRandom()
    private const val ITERATIONS = 1024

    /**
     * Deflates an HWPX entry, pads it with random bytes to the AES block size and encrypts it
     * with ODF-style AES-256-CBC parameters.
     */
    fun encrypt(plain: ByteArray, password: CharArray, cancel: CancelToken): Encrypted {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val output = ByteArrayOutputStream()
        Deflater(Deflater.DEFAULT_COMPRESSION, true).let { deflater ->
            try {
                DeflaterOutputStream(output, deflater).use { it.write(plain) }
            } finally {
                deflater.end()
            }
        }
        val compressed = output.toByteArray()
        // The buffer is rounded up to a whole AES block and prefilled with random bytes, so any
        // tail beyond the copied data stays random: 37 compressed bytes give ((37+15)/16)*16 = 48,
        // leaving 11 random bytes that raw inflate never reads.
        val padded = ByteArray(((compressed.size + 15) / 16) * 16).also { random.nextBytes(it) }
        compressed.copyInto(padded)
        compressed.fill(0)
        // The checksum covers the deflated bytes before encryption, as ODF readers check it, and
        // `decrypt` compares it over the bytes its inflater took up.
        val parameters = Parameters(checksum(padded, compressed.size), iv, salt, ITERATIONS)
        try {
            val ciphertext = cipher(Cipher.ENCRYPT_MODE, password, parameters, "HmacSHA1", cancel)
                .doFinal(padded)
            return Encrypted(ciphertext, parameters)
        } finally {
            padded.fill(0)
        }
    }

    /**
     * Ciphertext paired with the parameters needed to describe it in a manifest entry.
     */
    data class Encrypted(val data: ByteArray, val parameters: Parameters)

    fun decrypt(
        data: ByteArray,
        password: CharArray,
        parameters: Parameters,
        limit: Long,
        cancel: CancelToken,
    ): ByteArray {
        /**
         * Parameters are rejected before any key derivation, which keeps the IV at the AES block
         * size and bounds the PBKDF2 loop at one million rounds.
         */
        if (parameters.iv.size != 16 || parameters.salt.size !in 8..64 ||
            parameters.checksum.size != 32 || parameters.iterations !in 1..1_000_000
        ) throw DocError.UnsupportedEncryption("hwpx_entry_parameters")
        /**
         * AES-CBC without padding only accepts whole 16-byte blocks.
         */
        if (data.isEmpty() || data.size % 16 != 0) throw DocError.Corrupted("hwpx_entry_ciphertext")
        /**
         * Both PRFs are tried in turn because the parameters carry no PRF choice. Either of two
         * failures moves on to the next PRF: undecodable deflate data or a checksum mismatch. Only
         * when both PRFs fail does it report a wrong password.
         */
        for (prf in listOf("HmacSHA1", "HmacSHA256")) {
            val decrypted = cipher(Cipher.DECRYPT_MODE, password, parameters, prf, cancel).doFinal(data)
            val (plain, used) = try {
                inflate(decrypted, limit, cancel)
            } catch (e: DataFormatException) {
                decrypted.fill(0)
                continue
            } catch (error: Throwable) {
                decrypted.fill(0)
                throw error
            }
            val sum = checksum(decrypted, used)
            decrypted.fill(0)
            // Packages protected by earlier builds recorded the checksum of the inflated bytes;
            // they still open.
            if (MessageDigest.isEqual(sum, parameters.checksum) || MessageDigest.isEqual(checksum(plain), parameters.checksum)) return plain
            plain.fill(0)
        }
        throw DocError.WrongPassword()
    }

    /**
     * Only the first 1024 of the first [size] bytes are hashed, so an entry shorter than that is
     * hashed whole.
     */
    private fun checksum(bytes: ByteArray, size: Int = bytes.size): ByteArray = MessageDigest.getInstance("SHA-256")
        .apply { update(bytes, 0, minOf(size, 1024)) }.digest()

    private fun cipher(
        mode: Int,
        password: CharArray,
        p: Parameters,
        prf: String,
        cancel: CancelToken,
    ): Cipher {
        // The password is encoded to UTF-8 bytes before hashing, so non-ASCII characters give the
        // same start key on both sides.
        val passwordBytes = Charsets.UTF_8.encode(CharBuffer.wrap(password))
        try {
            val startKey = MessageDigest.getInstance("SHA-256").run {
                update(passwordBytes)
                digest()
            }
            val key = try {
                deriveKey(startKey, p, prf, cancel)
            } finally {
                startKey.fill(0)
            }
            try {
                return Cipher.getInstance("AES/CBC/NoPadding").apply {
                    init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(p.iv))
                }
            } finally {
                key.fill(0)
            }
        } finally {
            if (passwordBytes.hasArray()) passwordBytes.array().fill(0)
        }
    }

    // PBKDF2 over the SHA-256 start key, producing a 32-byte AES key.
    private fun deriveKey(startKey: ByteArray, p: Parameters, prf: String, cancel: CancelToken): ByteArray {
        val mac = Mac.getInstance(prf).apply { init(SecretKeySpec(startKey, prf)) }
        val key = ByteArray(32)
        // Number of MAC-sized blocks needed for 32 key bytes: HmacSHA1 (20 bytes) needs (32+19)/20
        // = 2 blocks, HmacSHA256 (32 bytes) needs 1.
        val blocks = (key.size + mac.macLength - 1) / mac.macLength
        for (block in 1..blocks) {
            mac.update(p.salt)
            // The salt is followed by the block index as a 4-byte big-endian integer; only the low
            // byte is set, which suffices for at most two blocks.
            var previous = mac.doFinal(byteArrayOf(0, 0, 0, block.toByte()))
            val mixed = previous.copyOf()
            for (round in 1 until p.iterations) {
                // Cancellation is polled every 1024 rounds rather than every round.
                if (round % 1024 == 0) cancel.check()
                val next = mac.doFinal(previous)
                previous.fill(0)
                previous = next
                for (index in mixed.indices) mixed[index] = (mixed[index].toInt() xor next[index].toInt()).toByte()
            }
            val offset = (block - 1) * mac.macLength
            // The last block is truncated: with HmacSHA1 the second block contributes min(20,
            // 32-20) = 12 bytes at offset 20.
            mixed.copyInto(key, offset, 0, minOf(mixed.size, key.size - offset))
            mixed.fill(0)
            previous.fill(0)
        }
        return key
    }

    // Returns the inflated bytes and the number of input bytes the deflate stream took up.
    private fun inflate(data: ByteArray, limit: Long, cancel: CancelToken): Pair<ByteArray, Int> {
        val inflater = Inflater(true)
        try {
            inflater.setInput(data)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            while (!inflater.finished()) {
                cancel.check()
                val read = inflater.inflate(buffer)
                // A zero-byte read before the stream ends means the input ran out. It is reported
                // as a format error, so `decrypt` treats it like a wrong key and tries the next
                // PRF.
                if (read == 0 && !inflater.finished()) throw DataFormatException("Incomplete HWPX entry")
                // The limit is checked before each write, so output never grows past `limit`
                // bytes.
                if (out.size().toLong() + read > limit) throw DocError.ResourceLimit("hwpx_entry_decryption_size")
                out.write(buffer, 0, read)
            }
            return out.toByteArray() to inflater.bytesRead.toInt()
        } finally {
            inflater.end()
        }
    }

    /**
     * Values recorded per entry: SHA-256 of the first 1 KB of deflated data, 16-byte IV, salt and
     * PBKDF2 iteration count.
     */
    internal data class Parameters(
        val checksum: ByteArray,
        val iv: ByteArray,
        val salt: ByteArray,
        val iterations: Int,
    )
}
