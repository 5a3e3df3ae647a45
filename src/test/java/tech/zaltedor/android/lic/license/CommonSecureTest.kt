/*
 * Round-trips a short byte string through CommonSecure.encrypt and decrypt with a fresh random
 * 128-bit AES key per test instance. It also checks that decrypt returns null, rather than
 * throwing, when given another key or ciphertext with its last byte changed.
 */
package tech.zaltedor.android.lic.license

import javax.crypto.KeyGenerator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CommonSecureTest {
    private val secure = CommonSecure()
    private val key = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey()

    @Test
    fun decryptGivesBackWhatWasEncryptedWithTheSameKey() {
        val sealed = secure.encrypt("signature".toByteArray(), key)!!

        assertEquals("signature", secure.decrypt(sealed, key))
    }

    @Test
    fun decryptReturnsNullForAWrongKeyOrAnAlteredByte() {
        val sealed = secure.encrypt("signature".toByteArray(), key)!!
        val otherKey = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey()
        // Copied so sealed stays intact for the wrong-key check; adding one to a last byte of 127
        // wraps to -128 through toByte.
        val altered = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }

        assertNull(secure.decrypt(sealed, otherKey))
        assertNull(secure.decrypt(altered, key))
    }
}
