/*
 * Computes an MD5 digest as lowercase hex text: the file overload opens a stream and delegates,
 * while the stream overload reads everything through a digesting wrapper and then hex-encodes the
 * 16-byte result.
 */
package com.zalmerex.ocr

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest

class MD5Hasher() {
    fun md5(file: File): String {
        return this.md5(FileInputStream(file))
    }

    fun md5(inputStream: InputStream): String {
        val md = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var read: Int
        // The wrapper updates the digest on every read, and use closes it along with the caller's
        // stream, even on failure.
        DigestInputStream(inputStream, md).use {
            do {
                read = it.read(buffer)
            } while (read >= 0)
        }
        return this.bytesToHex(md.digest())
    }

    private fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString("") { byte ->
            "%02x".format(byte)  // Formats each byte as a 2-digit hexadecimal number
        }
    }
}
