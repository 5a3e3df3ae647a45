/*
 * Encrypts with AES-GCM, putting a random 12-byte IV in front of the ciphertext; decrypt expects
 * that same layout.
 */
package tech.zaltedor.android.lic.license

import java.nio.ByteBuffer
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CommonSecure {
    @Throws(Exception::class)
    fun encrypt(plaintext: ByteArray, secretKey: SecretKey): ByteArray? {
        val secureRandom = SecureRandom()
        // Generate a random IV
        val iv = ByteArray(12)
        secureRandom.nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag adds 16 bytes, so a 5-byte plaintext becomes 12 + 5 + 16 = 33 bytes after
        // the IV is joined on.
        val parameterSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec)

        val cipherText = cipher.doFinal(plaintext)

        // Combine the IV and ciphertext
        val buffer = ByteBuffer.allocate(iv.size + cipherText.size)
        buffer.put(iv)
        buffer.put(cipherText)

        return buffer.array()
    }

    fun decrypt(cipherText: ByteArray, secretKey: SecretKey): String? {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes hold the IV
            val gcmIv = GCMParameterSpec(128, cipherText, 0, 12)

            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmIv)
            // Decryption covers only the bytes after the IV. A wrong key, changed data or input
            // too short makes it throw, and the method then returns null.
            val plainText = cipher.doFinal(cipherText, 12, cipherText.size - 12)

            return String(plainText, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
