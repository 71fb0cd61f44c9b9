/*
 * Encrypts and decrypts byte arrays with DES in CBC mode with PKCS5 padding, and the key comes
 * from the password bytes. Both public methods use the same fixed IV, so output from encrypt can
 * be decrypted by decrypt with the same password.
 */
package earth.oneclick.util.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

object DESUtil {
    private val DEFAULT_IV = "21690758".toByteArray()

    fun encrypt(dataSource: ByteArray, password: String): ByteArray? {
        return encrypt(dataSource, password, DEFAULT_IV)
    }

    /**
     * Any failure, such as a password shorter than the eight bytes DESKeySpec requires, is printed
     * and returned as null.
     */
    private fun encrypt(dataSource: ByteArray?, password: String, iv: ByteArray?): ByteArray? {
        return try {
            val desKey = DESKeySpec(password.toByteArray())
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val secretKey = keyFactory.generateSecret(desKey)
            val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
            val ivParam = IvParameterSpec(iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParam)
            cipher.doFinal(dataSource)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            null
        }
    }

    @Throws(Exception::class)
    fun decrypt(src: ByteArray, password: String): ByteArray {
        return decrypt(src, password, DEFAULT_IV)
    }

    /**
     * Unlike encrypt, errors such as a wrong password or bad padding propagate to the caller.
     */
    @Throws(Exception::class)
    private fun decrypt(src: ByteArray?, password: String, iv: ByteArray?): ByteArray {
        val dks = DESKeySpec(password.toByteArray())
        val keyFactory = SecretKeyFactory.getInstance("DES")
        val securekey = keyFactory.generateSecret(dks)
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val ivParam = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, securekey, ivParam)
        return cipher.doFinal(src)
    }
}
